package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.notifications.AppNotificationManager;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipConnectionManager;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.util.Logger;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The app's calls: owns the SIP framework wrapper and the managers that its events reach.
 */
public final class CallController {
    private static final String logTag = Logger.getTag(CallController.class);
    private static CallController instance;
    private final VoIPManager voipManager = new VoIPManager();
    private final SipConnectionManager sipConnectionManager = new SipConnectionManager();
    private final SipCallManager sipCallManager = new SipCallManager();
    private final AppNotificationManager appNotificationManager = new AppNotificationManager();

    private CallController() {
    }

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController();
        }
        return instance;
    }

    public VoIPManager getVoIPManager() {
        return voipManager;
    }

    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    public AppNotificationManager getAppNotificationManager() {
        return appNotificationManager;
    }

    public ArrayList<Call> getAllCalls() {
        return sipCallManager.getCalls();
    }

    /** Places a call through the SIP framework; null when it cannot be placed. */
    public Call startCall(String number, boolean video) {
        IVoIPCall call = voipManager.startCall(number, video);
        if (call == null) {
            return null;
        }
        sipCallManager.addCall(call, false);
        return sipCallManager.getCall(call.getCallId());
    }

    /** The server signed this client out: the whole app signs out. */
    public void onForceLogout() {
        Logger.info(logTag, "forced logout");
        LoginManager.logout();
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration != null && configuration.isVideoRemoteViewZoomEnabled();
    }
}
