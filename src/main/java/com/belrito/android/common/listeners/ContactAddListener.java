/*
 * Told once a contact has been added.
 */
package com.belrito.android.common.listeners;

public interface ContactAddListener {
    void onContactAdded();
}
