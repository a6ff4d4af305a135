package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.listeners.CallActionListener;
import com.belrito.android.util.Logger;
import com.belrito.voipclient.IVoIPCall;

/**
 * Brings the SIP calls to the main screen: a new call shows in the call panel (an incoming one
 * with the focus, and, while the screen is in the background, by bringing it to the front), and
 * the host hears of changed and ended calls.
 */
public class CallScreenHelper implements ActiveCallsUpdateListener {
    /** Shows the call of EXTRA_CALL_ID. */
    public static final String ACTION_SHOW_CALL = "com.belrito.android.common.activity.ACTION_SHOW_CALL";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    private static final String logTag = Logger.getTag(CallScreenHelper.class);
    private static final String CHOOSER_TAG = "CONTACT_CHOOSER_FRAGMENT_TAG";
    private final MainScreen host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean paused;

    /** The host is the main screen's activity; it also takes the CallActionListener calls. */
    public CallScreenHelper(MainScreen host) {
        this.host = host;
    }

    private Activity activity() {
        return (Activity) host;
    }

    private CallActionListener calls() {
        return (CallActionListener) host;
    }

    @Override
    public void onCallAdded(final Call call) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentCalls();
                CallController.getInstance().setCurrentCall(call);
                if (!paused) {
                    host.showCurrentCall(call, call.isIncoming());
                } else if (call.isIncoming()) {
                    Activity activity = activity();
                    activity.startActivity(new Intent(activity, activity.getClass()).setAction(ACTION_SHOW_CALL)
                            .putExtra(EXTRA_CALL_ID, call.getId())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        });
    }

    @Override
    public void onCallStateChanged(final Call call) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (call.getState() == IVoIPCall.STATE_ENDED) {
                    calls().onCallEnded();
                } else {
                    calls().onCallUpdated(call);
                }
                calls().refreshCalls();
            }
        });
    }

    /** The screen's layout changed: the call views are redrawn. */
    public void onConfigurationChanged(Configuration configuration) {
        updateCurrentCalls();
    }

    /** ACTION_SHOW_CALL shows its call, if it still lasts. */
    public void handleIntent(Intent intent) {
        if (ACTION_SHOW_CALL.equals(intent.getAction())) {
            Call call = CallController.getInstance().getSipCallManager().getCall(intent.getIntExtra(EXTRA_CALL_ID, -1));
            if (call != null) {
                CallController.getInstance().setCurrentCall(call);
                host.showCurrentCall(call, true);
            }
        }
    }

    /** Removes the number chooser, whether it is the panel on top or another panel covers it. */
    public void hideChooser() {
        host.getFragmentHelper().removeFragment(CHOOSER_TAG);
    }

    /** Parks the current call: transfers it to the call-park code. Runs on a worker thread. */
    public void performCallAction() {
        CallController controller = CallController.getInstance();
        Call call = controller.getCurrentCall();
        String code = controller.getVoIPManager().getCallParkCode();
        if (call == null || TextUtils.isEmpty(code)) {
            Logger.info(logTag, "no call to park, or no call-park code");
            return;
        }
        controller.getVoIPManager().transferCallToUri(call.getId(), code);
    }

    /** The host re-reads the current calls. */
    public void updateCurrentCalls() {
        calls().refreshCalls();
        calls().onCallsUpdated();
    }

    public void onResume() {
        paused = false;
        updateCurrentCalls();
    }

    public void onPause() {
        paused = true;
    }
}
