package com.belrito.android.common.listeners;

/**
 * Told when the app's connections or its configuration change.
 */
public interface ConnectionStateListener {
    void onXmppStateChanged();

    void refreshCallState();

    void onConfigurationUpdated();
}
