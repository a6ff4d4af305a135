/*
 * Stand-in for the SIP/media framework (see VoIPFactory): a call and, within this process, its other
 * leg. No media flows; states change as the framework's would and are reported to the delegate.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

final class VoIPCall implements IVoIPConferenceCall {
    private final VoIPClient client;
    private final int callId;
    private final boolean incoming;
    private final List<IUri> participants = new ArrayList<>();
    private final List<VoIPCall> legs = new ArrayList<>();
    private IUri remote;
    private VoIPCall peer;
    private volatile int state;
    private boolean video;
    private boolean videoMuted;
    private boolean audioMuted;
    private boolean recording;
    private boolean conference;

    VoIPCall(VoIPClient client, IUri remote, boolean incoming, boolean video, boolean videoMuted) {
        this.client = client;
        this.callId = client.newCallId();
        this.remote = remote;
        this.incoming = incoming;
        this.video = video;
        this.videoMuted = videoMuted;
        this.state = incoming ? STATE_RINGING : STATE_DIALING;
    }

    static VoIPCall conference(VoIPClient client, boolean video) {
        VoIPCall call = new VoIPCall(client, new Uri("conference", "conference"), false, video, false);
        call.conference = true;
        call.state = STATE_ACTIVE;
        return call;
    }

    void link(VoIPCall other) {
        peer = other;
        other.peer = this;
    }

    /** A party outside this process answers at once. */
    void answerLater() {
        client.getDelegate().post(() -> {
            if (state == STATE_DIALING) {
                setState(STATE_ACTIVE);
            }
        });
    }

    private void setState(int newState) {
        state = newState;
        if (newState == STATE_ENDED) {
            client.remove(this);
        }
        client.getDelegate().dispatch(IVoIPDelegate.CallStateChangedHandler.class, h -> h.onCallStateChanged(this));
    }

    @Override
    public int getCallId() {
        return callId;
    }

    @Override
    public int getCallState() {
        return state;
    }

    @Override
    public IUri getRemoteUri() {
        return remote;
    }

    @Override
    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public boolean isVideo() {
        return video;
    }

    @Override
    public boolean isAudioMuted() {
        return audioMuted;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void muteVideo() {
        videoMuted = true;
    }

    @Override
    public void unmuteVideo() {
        videoMuted = false;
    }

    @Override
    public void swapCamera() {
        // no media: the camera in use is not modelled
    }

    /** Blind transfer: the other party is called from its side to the target, this leg ends. */
    @Override
    public void transferCallToUri(IUri uri) {
        if (state != STATE_ACTIVE && state != STATE_HELD) {
            return;
        }
        VoIPCall other = peer;
        endLeg();
        if (other != null) {
            other.peer = null;
            other.endLeg();
            other.client.startCallWithUri(uri.getAddress(), other.video ? 1 : 0);
        }
    }

    /** Attended transfer: the parties of both calls are joined (a target outside the process is called as by the direct transfer), both local legs end. */
    @Override
    public void transferCallToCall(IVoIPCall call) {
        VoIPCall target = (VoIPCall) call;
        if (target == null || state == STATE_ENDED || target.state == STATE_ENDED) {
            return;
        }
        VoIPCall first = peer;
        VoIPCall second = target.peer;
        peer = null;
        target.peer = null;
        endLeg();
        target.endLeg();
        if (first != null && second != null) {
            first.link(second);
            first.remote = second.client.ownUri();
            second.remote = first.client.ownUri();
            first.setState(first.state);
            second.setState(second.state);
        } else if (first != null) {
            first.peer = null;
            first.endLeg();
            first.client.startCallWithUri(target.remote.getAddress(), first.video ? 1 : 0);
        } else if (second != null) {
            second.endCall();
        }
    }

    @Override
    public void holdCall(HoldResumeFinish finish) {
        boolean done = state == STATE_ACTIVE;
        if (done) {
            setState(STATE_HELD);
        }
        finished(finish, done);
    }

    @Override
    public void resumeCall(HoldResumeFinish finish) {
        boolean done = state == STATE_HELD;
        if (done) {
            setState(STATE_ACTIVE);
        }
        finished(finish, done);
    }

    private void finished(final HoldResumeFinish finish, final boolean done) {
        if (finish != null) {
            client.getDelegate().post(() -> finish.onHoldResumeFinished(this, done));
        }
    }

    @Override
    public void acceptCall(int callType) {
        if (state != STATE_RINGING) {
            return;
        }
        video = callType == 1;
        setState(STATE_ACTIVE);
        if (peer != null) {
            peer.setState(STATE_ACTIVE);
        }
    }

    @Override
    public void rejectCall() {
        if (state == STATE_RINGING) {
            endCall();
        }
    }

    @Override
    public void muteAudio() {
        audioMuted = true;
    }

    @Override
    public void unmuteAudio() {
        audioMuted = false;
    }

    @Override
    public void sendDtmfSymbol(char symbol) {
        // no media: the tone goes nowhere
    }

    @Override
    public boolean rotateCamera(int degrees) {
        return video && degrees % 90 == 0;
    }

    @Override
    public void downgradeCallToAudio() {
        video = false;
    }

    @Override
    public void upgradeCallToVideo() {
        if (state == STATE_ACTIVE) {
            video = true;
        }
    }

    /** Ends this leg and the other party's; a call still ringing there is missed. */
    @Override
    public void endCall() {
        if (state == STATE_ENDED) {
            return;
        }
        VoIPCall other = peer;
        peer = null;
        endLeg();
        for (VoIPCall leg : legs) {
            leg.endCall();
        }
        if (other != null) {
            other.peer = null;
            if (other.state == STATE_RINGING) {
                final IUri caller = other.remote;
                other.client.getDelegate().dispatch(IVoIPDelegate.MissedCallHandler.class, h -> h.onMissedCall(caller));
            }
            other.endLeg();
        }
    }

    private void endLeg() {
        if (state != STATE_ENDED) {
            recording = false;
            setState(STATE_ENDED);
        }
    }

    @Override
    public void setLocalViewHolder(RelativeLayout holder) {
        // no media: no local video is drawn
    }

    @Override
    public void setRemoteViewHolder(RelativeLayout holder) {
        // no media: no remote video is drawn
    }

    @Override
    public void setRemoteViewClickListener(View.OnClickListener listener) {
        // no media: no remote video view to click
    }

    @Override
    public void setRemoteViewZoomEnabled(boolean enabled) {
        // no media: no remote video view to zoom
    }

    @Override
    public void startCallRecording() {
        if (state == STATE_ACTIVE || state == STATE_HELD) {
            recording = true;
        }
    }

    @Override
    public void stopCallRecording() {
        recording = false;
    }

    @Override
    public void pauseCallRecording() {
        recording = false;
    }

    @Override
    public void resumeCallRecording() {
        if (state == STATE_ACTIVE || state == STATE_HELD) {
            recording = true;
        }
    }

    @Override
    public void addParticipantToConferenceWithCalls(IVoIPCall[] calls) {
        for (IVoIPCall call : calls) {
            VoIPCall leg = (VoIPCall) call;
            if (leg != null && leg.state != STATE_ENDED) {
                legs.add(leg);
                participants.add(leg.remote);
                leg.client.remove(leg);
            }
        }
        setState(state);
    }

    @Override
    public void addParticipantToConferenceWithUris(IUri[] uris) {
        for (IUri uri : uris) {
            IVoIPCall leg = client.startCallWithUri(uri.getAddress(), video ? 1 : 0);
            if (leg != null) {
                addParticipantToConferenceWithCalls(new IVoIPCall[] {leg});
            }
        }
    }

    @Override
    public IUri[] getParticipants() {
        return participants.toArray(new IUri[0]);
    }
}
