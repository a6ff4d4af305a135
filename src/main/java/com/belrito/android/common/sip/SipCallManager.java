/*
 * Tracks the live SIP calls by framework call id in the order they started, along with which of
 * them are conferences and which consultation calls wait to complete a transfer. The framework's
 * call-state callbacks drive it: an ended call is dropped from all three collections, and an
 * answered consultation call triggers its pending transfer. The maps change only under the
 * object's lock, while listener callbacks run outside it.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP calls that have not ended, in the order they started; tells its listeners when calls
 * come, go or change.
 */
public final class SipCallManager {
    /**
     * LinkedHashMap keeps insertion order, so getCalls lists the oldest call first; a call
     * replaced by a conference moves to the end.
     */
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final Set<Integer> conferences = new HashSet<>();
    /** Consultation call id to the id of the call it takes over once answered. */
    private final Map<Integer, Integer> pendingTransfers = new HashMap<>();
    private final CopyOnWriteArrayList<ActiveCallsUpdateListener> listeners = new CopyOnWriteArrayList<>();

    /** A listener added twice is told once. */
    public void addListener(ActiveCallsUpdateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ActiveCallsUpdateListener listener) {
        listeners.remove(listener);
    }

    public synchronized ArrayList<Call> getCalls() {
        return new ArrayList<>(calls.values());
    }

    public synchronized Call getCall(int callId) {
        return calls.get(callId);
    }

    public void addCall(IVoIPCall call, boolean clir) {
        Call added = new Call(call, clir);
        synchronized (this) {
            // A call id already present is replaced but keeps its place in the order.
            calls.put(call.getCallId(), added);
        }
        tellAdded(added);
    }

    private void tellAdded(Call call) {
        for (ActiveCallsUpdateListener listener : listeners) {
            listener.onCallAdded(call);
        }
    }

    public void onCallReceived(IVoIPCall call, boolean clir) {
        addCall(call, clir);
    }

    public void onCallStateChanged(IVoIPCall call) {
        Integer transferred = null;
        Call changed;
        synchronized (this) {
            changed = calls.get(call.getCallId());
            // An ended call is forgotten entirely, including a transfer that was waiting for it to
            // be answered.
            if (call.getCallState() == IVoIPCall.STATE_ENDED) {
                calls.remove(call.getCallId());
                conferences.remove(call.getCallId());
                pendingTransfers.remove(call.getCallId());
            } else if (call.getCallState() == IVoIPCall.STATE_ACTIVE) {
                // Removing the pending entry means a second ACTIVE report for the same call does
                // not transfer again.
                transferred = pendingTransfers.remove(call.getCallId());
            }
        }
        if (transferred != null) {
            voip().transferCallToCall(transferred, call.getCallId());
        }
        // Listeners hear only of calls this manager knew; for an ended call they get the Call
        // object just removed.
        if (changed != null) {
            for (ActiveCallsUpdateListener listener : listeners) {
                listener.onCallStateChanged(changed);
            }
        }
    }

    private static VoIPManager voip() {
        return CallController.getInstance().getVoIPManager();
    }

    /** Transfers the call to the consultation call as soon as the latter is answered. */
    public void transferWhenAnswered(int callId, int consultationCallId) {
        synchronized (this) {
            Call consultation = calls.get(consultationCallId);
            // Example: with call 7 not yet active, transferWhenAnswered(3, 7) stores 7 to 3, and
            // the transfer runs when call 7 reports ACTIVE; if call 7 is already active, it runs
            // at once.
            if (consultation == null || consultation.getState() != IVoIPCall.STATE_ACTIVE) {
                pendingTransfers.put(consultationCallId, callId);
                return;
            }
        }
        voip().transferCallToCall(callId, consultationCallId);
    }

    /** Adds the number to the call's conference, turning the call into one first. */
    public void addToConference(int callId, String number) {
        IUri[] uris = new IUri[] {voip().createUri(number)};
        Call started = null;
        synchronized (this) {
            Call call = calls.get(callId);
            // The number is added to a call already marked as a conference. Otherwise the call is
            // replaced by a new conference call under its new id, which is marked so that later
            // additions go to it. An unknown call id does nothing.
            if (conferences.contains(callId)) {
                voip().addUrisToConference(callId, uris);
            } else if (call != null) {
                IVoIPCall conference = voip().startConferenceWithUris(callId, uris, call.isVideo());
                calls.remove(callId);
                started = new Call(conference, false);
                calls.put(conference.getCallId(), started);
                conferences.add(conference.getCallId());
            }
        }
        if (started != null) {
            tellAdded(started);
        }
    }
}
