/*
 * Signs in to the configured call server over XSI, stores the token and session, and hands the
 * client to the application. It then brings up SIP when VoIP is enabled and chat when XMPP is
 * enabled. logout tears these down and clears the stored session last. loginInProgress stays set
 * for the whole of a login attempt, whether it succeeds or fails.
 */
package com.belrito.android.common.session;

import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.auth.AuthTokenHolder;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.util.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.XsiSettings;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Signs the user in to the call server, SIP and chat, and out again.
 */
public final class LoginManager {
    private static final String logTag = Logger.getTag(LoginManager.class);
    /**
     * Volatile so threads polling isLoginInProgress see the change; it only reports a login and
     * does not stop a second one from running at the same time.
     */
    private static volatile boolean loginInProgress;

    private LoginManager() {
    }

    public static boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * Signs in and saves the session. It blocks: call it off the UI thread. An empty field or an
     * account the server refuses throws.
     */
    public static void login(String userName, String password) throws XsiException {
        // Checked before the flag is set, so an empty field throws without a login ever being
        // reported as in progress.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            throw new XsiException(400, "User name and password are required");
        }
        loginInProgress = true;
        try {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            UcConfiguration configuration = UcConfiguration.load(app);
            XsiClient xsiClient = new XsiClient(new XsiSettings(configuration.getXsiServerUrl(), userName, password));
            // From here on, any XsiException propagates to the caller once the finally block has
            // cleared the flag; steps already done, such as the stored token, are not undone.
            AuthTokenHolder.setAuthToken(xsiClient.login());
            UserPreferences.setTokenExpiration(xsiClient.getTokenExpiration());
            UserPreferences.saveSession(userName, password);
            CallSettings.getInstance().setServerVersion(xsiClient.getServerVersion());
            app.onLoggedIn(xsiClient, xsiClient.getUserProfile(), configuration);
            if (app.isVoipEnabled()) {
                VoIPManager voipManager = CallController.getInstance().getVoIPManager();
                // When initSip returns false, the SIP connection is skipped, but chat sign-in
                // still goes ahead.
                if (voipManager.initSip(userName, null, Build.MODEL)) {
                    voipManager.setWifiOnlyCalls(!UserPreferences.isVoipOverCellularEnabled());
                    voipManager.connectSip();
                }
            }
            if (configuration.isXmppEnabled()) {
                app.getXmppService().connect(userName, password, configuration);
            }
            Logger.info(logTag, "signed in as " + userName);
        } finally {
            loginInProgress = false;
        }
    }

    /** Signs out of everything and forgets the saved session. */
    public static void logout() {
        VoIPManager voipManager = CallController.getInstance().getVoIPManager();
        // The SIP clients are disconnected and released before the connection manager hears of it,
        // and the token and saved session are cleared last.
        voipManager.disconnectSip();
        voipManager.disconnectRegLess();
        voipManager.releaseClients();
        CallController.getInstance().getSipConnectionManager().onDisconnected();
        ClientCommonApplication.getInstance().getXmppService().disconnect();
        ClientCommonApplication.getInstance().onLoggedOut();
        AuthTokenHolder.setAuthToken(null);
        UserPreferences.clearSession();
        Logger.info(logTag, "signed out");
    }
}
