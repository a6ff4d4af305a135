package com.belrito.android.common.calls;

import com.belrito.voipclient.IVoIPCall;

/**
 * One call of the user's, as the SIP framework reports it.
 */
public class Call {
    private final IVoIPCall voipCall;
    private final boolean callerIdRestricted;

    public Call(IVoIPCall voipCall, boolean callerIdRestricted) {
        this.voipCall = voipCall;
        this.callerIdRestricted = callerIdRestricted;
    }

    public int getId() {
        return voipCall.getCallId();
    }

    public String getNumber() {
        return voipCall.getRemoteUri().getAddress();
    }

    /** The other party's name; a restricted caller id shows the number only. */
    public String getName() {
        return callerIdRestricted ? getNumber() : voipCall.getRemoteUri().getDisplayName();
    }

    public boolean isIncoming() {
        return voipCall.isIncoming();
    }

    public boolean isVideo() {
        return voipCall.isVideo();
    }

    public int getState() {
        return voipCall.getCallState();
    }

    public boolean isHeld() {
        return voipCall.getCallState() == IVoIPCall.STATE_HELD;
    }
}
