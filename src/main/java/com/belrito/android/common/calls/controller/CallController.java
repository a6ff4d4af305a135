package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.base.IntentFactory;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.core.LicenseManager;
import com.belrito.android.common.notifications.AppNotificationManager;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipConnectionManager;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.util.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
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
    private volatile ICallRequestMode chooserMode = new ChooserMode();
    private int unreadVoicemailCount;
    /** The call the user last had shown (a new one, or a tapped row); -1 for none. */
    private volatile int shownCallId = -1;
    /** The session the voicemail count was read for. */
    private XsiClient voicemailSession;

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

    /** The current call: the one last shown while it lasts, else the first active one, else the latest; null without calls. */
    public Call getCurrentCall() {
        Call current = sipCallManager.getCall(shownCallId);
        if (current != null) {
            return current;
        }
        for (Call call : getAllCalls()) {
            if (call.getState() == IVoIPCall.STATE_ACTIVE) {
                return call;
            }
            current = call;
        }
        return current;
    }

    /** The call is shown to the user: it becomes the current call. */
    public void setCurrentCall(Call call) {
        shownCallId = call.getId();
    }

    public boolean isCurrentCall(int callId) {
        Call current = getCurrentCall();
        return current != null && current.getId() == callId;
    }

    /** Other SIP calls exist beside the one a number is chosen for. */
    public boolean hasBackgroundCalls() {
        return getAllCalls().size() > 1;
    }

    /**
     * Other calls of the user that the call server shows (XSI) beside the one a number is chosen
     * for. The server shows this device's calls too, and the user has no other device here.
     */
    public boolean hasBackgroundXsiCalls() {
        return hasBackgroundCalls();
    }

    /** The listener hears when calls come, go or change. */
    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        sipCallManager.addListener(listener);
    }

    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        sipCallManager.removeListener(listener);
    }

    /** The voice messages not yet listened to, as checkVoiceMail last read them for this session. */
    public synchronized int getUnreadVoicemailCount() {
        return voicemailSession == ClientCommonApplication.getInstance().getXsiClient() ? unreadVoicemailCount : 0;
    }

    /**
     * Reads the unread voicemail count from XSI on a worker thread and tells the notification
     * listeners when it rose (voicemail arrived) or fell (voicemail read).
     */
    public void checkVoiceMail() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        final XsiClient client = app.getXsiClient();
        if (client == null) {
            return;
        }
        new Thread("voicemail") {
            @Override
            public void run() {
                int count;
                int previous;
                try {
                    count = client.getUnreadVoicemailCount();
                } catch (XsiException e) {
                    Logger.error(logTag, "cannot read the voicemail count", e);
                    return;
                }
                synchronized (CallController.this) {
                    previous = voicemailSession == client ? unreadVoicemailCount : 0;
                    voicemailSession = client;
                    unreadVoicemailCount = count;
                }
                if (count > previous) {
                    app.getNotifier().notifyVoicemailArrived(count);
                } else if (count < previous) {
                    app.getNotifier().notifyVoicemailRead();
                }
            }
        }.start();
    }

    public void endCall(int callId) {
        voipManager.endCall(callId);
    }

    /** Video calls need VoIP and a video licence. */
    public boolean isVideoEnabled() {
        return ClientCommonApplication.getInstance().isVoipEnabled() && LicenseManager.getInstance().isVideoEnabled();
    }

    /** The pending request for a number; "not choosing" when there is none or its call is gone. */
    public ICallRequestMode getChooserMode() {
        if (chooserMode.isModeChooser() && sipCallManager.getCall(chooserMode.getCallId()) == null) {
            chooserMode = new ChooserMode();
        }
        return chooserMode;
    }

    /** The request is left without a number (the chooser closed), unless another one took its place. */
    public void cancelChooserMode(ICallRequestMode request) {
        if (chooserMode == request) {
            chooserMode = new ChooserMode();
        }
    }

    /** Asks for a number for the current call: 1 a new call, 2 a transfer, 3 a conference. */
    public void startChooserMode(int requestType) {
        Call call = getCurrentCall();
        if (call != null) {
            chooserMode = new ChooserMode(requestType, ICallRequestMode.CALL_TYPE_SIP, call.getId());
        }
    }

    /** Takes the pending request's call id and leaves chooser mode. */
    private int takeChooserCallId() {
        int callId = chooserMode.getCallId();
        chooserMode = new ChooserMode();
        return callId;
    }

    /** A number chosen for the pending request, as that request asks. */
    public void onNumberChosen(Activity activity, String number, String name) {
        switch (chooserMode.getRequestType()) {
            case ICallRequestMode.REQUEST_TRANSFER:
                if (ClientCommonApplication.getInstance().getSettings().isTransferDirectEnabled()) {
                    onNumberChosenTransferDirect(activity, number);
                } else {
                    onNumberChosenTransferTalkFirst(activity, number);
                }
                break;
            case ICallRequestMode.REQUEST_CONFERENCE:
                onNumberChosenConference(activity, number);
                break;
            default:
                onNumberChosenNewVoiceCall(activity, number);
                break;
        }
    }

    public void onNumberChosenNewVoiceCall(Activity activity, String number) {
        takeChooserCallId();
        startCall(number, false);
    }

    public void onNumberChosenNewVideoCall(Activity activity, String number) {
        takeChooserCallId();
        startCall(number, true);
    }

    /** Blind transfer of the request's call to the number. */
    public void onNumberChosenTransferDirect(Activity activity, String number) {
        voipManager.transferCallToUri(takeChooserCallId(), number);
    }

    /** The request's call is held and the number called; once it answers, the call is transferred to it. */
    public void onNumberChosenTransferTalkFirst(Activity activity, String number) {
        int callId = takeChooserCallId();
        voipManager.holdCall(callId, null);
        Call consultation = startCall(number, false);
        if (consultation != null) {
            sipCallManager.transferWhenAnswered(callId, consultation.getId());
        }
    }

    public void onNumberChosenConference(Activity activity, String number) {
        sipCallManager.addToConference(takeChooserCallId(), number);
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

    /** The server signed this client out: the whole app signs out and the sign-in form shows. */
    public void onForceLogout() {
        Logger.info(logTag, "forced logout");
        LoginManager.logout();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.startActivity(IntentFactory.createIntent(app, LoginActivity.class).setAction(LoginActivity.ACTION_LOGOUT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration != null && configuration.isVideoRemoteViewZoomEnabled();
    }
}
