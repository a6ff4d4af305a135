/*
 * Keeps the registered connection-state listeners and runs two background jobs that end by
 * notifying them. reconnect signs in again with the saved user name and password on a new thread.
 * refreshConnection first refreshes the SIP registration on the caller's thread, then re-reads
 * service 200 on a new thread into the incomingCallsBlocked flag. Both jobs call
 * onConnectionStateChanged from their worker thread, so listeners hear those calls off the UI
 * thread.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.listeners.ConnectionStateListener;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.util.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's connections as a whole: restores a saved session and tells its listeners about
 * changes.
 */
public class ConnectionManager {
    private static final String logTag = Logger.getTag(ConnectionManager.class);
    /**
     * Iteration works on a snapshot, so worker threads can walk the list while other threads
     * register or unregister without a ConcurrentModificationException.
     */
    private final List<ConnectionStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by the refreshConnection worker thread and read from any thread, so it is volatile;
     * false until the first successful read.
     */
    private volatile boolean incomingCallsBlocked;

    /** A listener registered twice is told once. */
    public void registerListener(ConnectionStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ConnectionStateListener listener) {
        listeners.remove(listener);
    }

    /** Signs in with the saved session in the background, unless signed in or signing in. */
    public void reconnect() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Returns at once if already signed in, if a sign-in is running, or if there is no saved
        // session to use.
        if (app.isLoggedIn() || LoginManager.isLoginInProgress() || !UserPreferences.hasSavedSession()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // If login throws, the configuration update below is skipped, but the state
                    // change after the catch still runs.
                    LoginManager.login(UserPreferences.getUserName(), UserPreferences.getPassword());
                    for (ConnectionStateListener listener : listeners) {
                        listener.onConfigurationUpdated();
                    }
                } catch (XsiException e) {
                    Logger.error(logTag, "reconnect failed", e);
                }
                // Runs after success and after failure alike, so listeners re-read the state
                // either way.
                onConnectionStateChanged();
            }
        }.start();
    }

    /** Re-registers SIP if needed and re-reads whether incoming calls are blocked. */
    public void refreshConnection() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (!app.isLoggedIn()) {
            return;
        }
        // Happens on the caller's thread, before the worker starts.
        CallController.getInstance().getSipConnectionManager().refreshRegistration();
        new Thread() {
            @Override
            public void run() {
                XsiClient client = app.getXsiClient();
                try {
                    // With no client the flag keeps its previous value.
                    if (client != null) {
                        incomingCallsBlocked = client.getServiceData(200).isActive();
                    }
                } catch (XsiException e) {
                    // A failed read counts as not blocked, so calls still ring.
                    incomingCallsBlocked = false;
                }
                onConnectionStateChanged();
            }
        }.start();
    }

    /** Tells the listeners that a connection came or went. */
    public void onConnectionStateChanged() {
        // Each listener hears both callbacks, in this order, on the calling thread.
        for (ConnectionStateListener listener : listeners) {
            listener.onXmppStateChanged();
            listener.refreshCallState();
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) ClientCommonApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return network != null && network.isConnected();
    }

    /** Do not disturb is on, so incoming calls do not ring. */
    public boolean isIncomingCallsBlocked() {
        return incomingCallsBlocked;
    }
}
