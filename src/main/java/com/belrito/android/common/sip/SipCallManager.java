package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SIP calls that have not ended, in the order they started.
 */
public final class SipCallManager {
    private final Map<Integer, Call> calls = new LinkedHashMap<>();

    public synchronized ArrayList<Call> getCalls() {
        return new ArrayList<>(calls.values());
    }

    public synchronized Call getCall(int callId) {
        return calls.get(callId);
    }

    public synchronized void addCall(IVoIPCall call, boolean clir) {
        calls.put(call.getCallId(), new Call(call, clir));
    }

    public void onCallReceived(IVoIPCall call, boolean clir) {
        addCall(call, clir);
    }

    public synchronized void onCallStateChanged(IVoIPCall call) {
        if (call.getCallState() == IVoIPCall.STATE_ENDED) {
            calls.remove(call.getCallId());
        }
    }
}
