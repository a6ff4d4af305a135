package com.belrito.android.common.listeners;

/**
 * Gets the first say on the back key.
 */
public interface BackPressListener {
    /** True when back was used up here. */
    boolean handleBackPressed();
}
