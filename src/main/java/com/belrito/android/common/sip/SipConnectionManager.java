package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.Logger;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Keeps the SIP registration state that the framework reports, and tells the app's connection
 * listeners when it changes.
 */
public final class SipConnectionManager {
    private static final String logTag = Logger.getTag(SipConnectionManager.class);
    private volatile boolean connected;
    private volatile int signInFailCode;

    public boolean isConnected() {
        return connected;
    }

    /** The code of the last failed sign-in, 0 after a successful one. */
    public int getSignInFailCode() {
        return signInFailCode;
    }

    /** Signed in, or the network came back: a client that is not signed in signs in again first. */
    public void onConnected() {
        if (!CallController.getInstance().getVoIPManager().isSipConnected()) {
            refreshRegistration();
            return;
        }
        connected = true;
        signInFailCode = 0;
        Logger.info(logTag, "SIP connected");
        changed();
    }

    public void onSignInFailed(int failCode) {
        connected = false;
        signInFailCode = failCode;
        Logger.info(logTag, "SIP sign-in failed: " + failCode);
        changed();
    }

    public void onDisconnected() {
        connected = false;
        Logger.info(logTag, "SIP disconnected");
        changed();
    }

    private static void changed() {
        ClientCommonApplication.getInstance().getConnectionManager().onConnectionStateChanged();
    }

    /** Signs in again unless signed in or busy signing in or out. */
    public void refreshRegistration() {
        CallController.getInstance().getVoIPManager().ensureSignedIn();
    }
}
