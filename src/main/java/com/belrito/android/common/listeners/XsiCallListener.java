package com.belrito.android.common.listeners;

/**
 * Told when a call seen through the call server's XSI interface changes.
 */
public interface XsiCallListener {
    void onXsiCallChanged();
}
