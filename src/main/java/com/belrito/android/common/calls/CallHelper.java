package com.belrito.android.common.calls;

import android.app.Activity;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.calls.CallInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.Map;

/**
 * Places the calls a screen asks for; says so when a call cannot be placed.
 */
public class CallHelper {
    private final Activity activity;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    public void makeVoiceCall(String number) {
        call(number, false);
    }

    public void makeVideoCall(String number) {
        call(number, true);
    }

    /** A room call to the number looked up for its bridge, carrying the room id as the room's SIP address does. */
    public void makeVoiceCall(String number, CallInfo callInfo) {
        call(TextUtils.isEmpty(callInfo.getRoomId()) ? number : number + ";roomid=" + callInfo.getRoomId(), false);
    }

    /** A room call to the room's SIP address. */
    public void makeVoiceCallToURL(String sipUri, CallInfo callInfo) {
        call(sipUri, false);
    }

    /** A call another app asked for through a link; the parameter video=true asks for video, where licensed. */
    public void makeUrlSchemeCall(String uri, Map<String, String> parameters) {
        boolean video = parameters != null && "true".equals(parameters.get("video"));
        call(uri, video && CallController.getInstance().isVideoEnabled());
    }

    /** Pulls the user's call from another of the user's phones: dials the call-retrieve code. */
    public void handleCallPull() {
        callFeature(voip().getCallRetrieveCode());
    }

    /** Takes back a parked call: dials the call-park-retrieve code. */
    public void handleCallParkRetrieve() {
        callFeature(voip().getCallParkRetrieveCode());
    }

    /** An echo call to the user's own number: the framework plays the user's voice back. */
    public void handleTestCall() {
        UserProfileData profile = ClientCommonApplication.getInstance().getUserProfileData();
        if (profile != null && ClientCommonApplication.getInstance().isVoipAvailable()) {
            voip().enableNextCallEcho();
        }
        call(profile == null ? null : profile.getOwnPhoneNumber(), false);
    }

    private static VoIPManager voip() {
        return CallController.getInstance().getVoIPManager();
    }

    private void callFeature(String code) {
        if (TextUtils.isEmpty(code)) {
            MessageUtils.showMessage(activity, activity.getString(R.string.feature_not_supported));
        } else {
            call(code, false);
        }
    }

    private void call(String number, boolean video) {
        if (TextUtils.isEmpty(number) || !ClientCommonApplication.getInstance().isVoipAvailable()
                || CallController.getInstance().startCall(number, video) == null) {
            MessageUtils.showMessage(activity, activity.getString(R.string.calls_unavailable));
        }
    }
}
