package com.belrito.android.common.calls;

import android.app.Activity;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.calls.CallInfo;
import com.belrito.ucone.androidtablet.R;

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

    /** A room call to the number looked up for its bridge. */
    public void makeVoiceCall(String number, CallInfo callInfo) {
        call(number, false);
    }

    /** A room call to the room's SIP address. */
    public void makeVoiceCallToURL(String sipUri, CallInfo callInfo) {
        call(sipUri, false);
    }

    private void call(String number, boolean video) {
        if (CallController.getInstance().startCall(number, video) == null) {
            MessageUtils.showMessage(activity, activity.getString(R.string.calls_unavailable));
        }
    }
}
