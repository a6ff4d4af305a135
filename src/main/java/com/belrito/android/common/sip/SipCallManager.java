package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SIP calls that have not ended, in the order they started.
 */
public final class SipCallManager {
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final Set<Integer> conferences = new HashSet<>();
    /** Consultation call id to the id of the call it takes over once answered. */
    private final Map<Integer, Integer> pendingTransfers = new HashMap<>();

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

    public void onCallStateChanged(IVoIPCall call) {
        Integer transferred = null;
        synchronized (this) {
            if (call.getCallState() == IVoIPCall.STATE_ENDED) {
                calls.remove(call.getCallId());
                conferences.remove(call.getCallId());
                pendingTransfers.remove(call.getCallId());
            } else if (call.getCallState() == IVoIPCall.STATE_ACTIVE) {
                transferred = pendingTransfers.remove(call.getCallId());
            }
        }
        if (transferred != null) {
            voip().transferCallToCall(transferred, call.getCallId());
        }
    }

    private static VoIPManager voip() {
        return CallController.getInstance().getVoIPManager();
    }

    /** Transfers the call to the consultation call as soon as the latter is answered. */
    public synchronized void transferWhenAnswered(int callId, int consultationCallId) {
        pendingTransfers.put(consultationCallId, callId);
    }

    /** Adds the number to the call's conference, turning the call into one first. */
    public void addToConference(int callId, String number) {
        IUri[] uris = new IUri[] {voip().createUri(number)};
        synchronized (this) {
            Call call = calls.get(callId);
            if (conferences.contains(callId)) {
                voip().addUrisToConference(callId, uris);
            } else if (call != null) {
                IVoIPCall conference = voip().startConferenceWithUris(callId, uris, call.isVideo());
                calls.remove(callId);
                calls.put(conference.getCallId(), new Call(conference, false));
                conferences.add(conference.getCallId());
            }
        }
    }
}
