/*
 * Adds a call view to ChatFragment: bind redraws the chat first, then the call. The host picks the
 * call with setCall or clears it with stopCallView. From onStart to onStop the fragment listens to
 * CallController, and each call event is posted to the main thread before bindCall runs. A focus
 * request is kept until a bind that finds both a view and a call.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.CurrentCallsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.ucone.androidtablet.R;
import com.belrito.voipclient.IVoIPCall;

/**
 * A call, and the chat that goes with it if any, in the communication panel. A ringing incoming
 * call can be answered; any call ended. Transfer, conference and new call ask the host for a
 * number: chooser mode, then ACTION_REQUESTN_NUMBER to the hosting activity.
 */
public class ChatCallFragment extends ChatFragment implements ActiveCallsUpdateListener {
    public static final String ACTION_REQUEST_NUMBER = "ACTION_REQUESTN_NUMBER";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * -1 until setCall; stopCallView puts it back to -1.
     */
    private int callId = -1;
    /**
     * A pending focus request. It is OR-ed in, so a later false does not cancel an earlier true,
     * and only bindCall clears it.
     */
    private boolean focus;

    /** Shows the call of this id; focus moves the input focus to it. */
    void setCall(int callId, boolean focus) {
        this.callId = callId;
        this.focus |= focus;
        bindCall();
    }

    /** The call is no longer shown. */
    public void stopCallView() {
        callId = -1;
        bindCall();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final CallController calls = CallController.getInstance();
        // Each lambda reads callId when clicked, so the buttons act on whichever call is shown at
        // that moment.
        view.findViewById(R.id.call_answer).setOnClickListener(v -> calls.getVoIPManager().acceptPrimaryAudioCall(callId));
        view.findViewById(R.id.call_end).setOnClickListener(v -> calls.endCall(callId));
        view.findViewById(R.id.call_transfer).setOnClickListener(v -> requestNumber(ICallRequestMode.REQUEST_TRANSFER));
        view.findViewById(R.id.call_conference).setOnClickListener(v -> requestNumber(ICallRequestMode.REQUEST_CONFERENCE));
        view.findViewById(R.id.call_new).setOnClickListener(v -> requestNumber(ICallRequestMode.REQUEST_NEW_CALL));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are only received while started. onStop removes the listener before super.
        CallController.getInstance().addActiveCallsUpdateListener(this);
    }

    @Override
    public void onStop() {
        CallController.getInstance().removeActiveCallsUpdateListener(this);
        super.onStop();
    }

    @Override
    void bind() {
        super.bind();
        bindCall();
    }

    private void bindCall() {
        View view = getView();
        if (view == null) {
            return;
        }
        // A call that no longer exists hides the call view and leaves any focus request pending.
        Call call = CallController.getInstance().getSipCallManager().getCall(callId);
        view.findViewById(R.id.call_view).setVisibility(call == null ? View.GONE : View.VISIBLE);
        if (call == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.call_name)).setText(call.getName());
        ((TextView) view.findViewById(R.id.call_state)).setText(
                CurrentCallsAdapter.getStateText(view.getContext(), call) + "  " + call.getNumber());
        // Only an incoming ringing call can be answered. An outgoing call that is ringing shows
        // neither answer nor the connected buttons.
        boolean ringing = call.isIncoming() && call.getState() == IVoIPCall.STATE_RINGING;
        // A held call counts as connected, so transfer, conference and new call stay available
        // while on hold.
        boolean connected = call.getState() == IVoIPCall.STATE_ACTIVE || call.isHeld();
        view.findViewById(R.id.call_answer).setVisibility(ringing ? View.VISIBLE : View.GONE);
        for (int id : new int[] {R.id.call_transfer, R.id.call_conference, R.id.call_new}) {
            view.findViewById(id).setVisibility(connected ? View.VISIBLE : View.GONE);
        }
        if (focus) {
            focus = false;
            // The focus goes to answer while ringing, otherwise to end.
            view.findViewById(ringing ? R.id.call_answer : R.id.call_end).requestFocus();
        }
    }

    /** Enters chooser mode for the current call and asks the hosting activity for a number. */
    private void requestNumber(int requestType) {
        // Chooser mode is set before the activity is started, so the host sees the request type
        // when the intent arrives.
        CallController.getInstance().startChooserMode(requestType);
        Activity activity = getActivity();
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to the running activity through onNewIntent
        // when it is on top, instead of stacking a new copy.
        activity.startActivity(new Intent(activity, activity.getClass()).setAction(ACTION_REQUEST_NUMBER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void onCallAdded(Call call) {
        // bindCall touches views, so the event is posted to the main looper whatever thread it
        // arrives on.
        ui.post(this::bindCall);
    }

    @Override
    public void onCallStateChanged(Call call) {
        ui.post(this::bindCall);
    }
}
