package com.belrito.android.common.listeners;

/**
 * Work that waits for the XMPP connection.
 */
public interface ConnectionCallback {
    void onConnected();
}
