/*
 * Stand-in for the SIP/media framework (see VoIPFactory): one call. No media flows.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

public interface IVoIPCall {
    int STATE_RINGING = 0;
    int STATE_DIALING = 1;
    int STATE_ACTIVE = 2;
    int STATE_HELD = 3;
    int STATE_ENDED = 4;

    /** Called when a hold or resume request has finished. */
    interface HoldResumeFinish {
        void onHoldResumeFinished(IVoIPCall call, boolean success);
    }

    int getCallId();

    int getCallState();

    IUri getRemoteUri();

    boolean isIncoming();

    boolean isVideo();

    boolean isAudioMuted();

    boolean isRecording();

    void muteVideo();

    void unmuteVideo();

    void swapCamera();

    void transferCallToUri(IUri uri);

    void transferCallToCall(IVoIPCall call);

    void holdCall(HoldResumeFinish finish);

    void resumeCall(HoldResumeFinish finish);

    void acceptCall(int callType);

    void rejectCall();

    void muteAudio();

    void unmuteAudio();

    void sendDtmfSymbol(char symbol);

    boolean rotateCamera(int degrees);

    void downgradeCallToAudio();

    void upgradeCallToVideo();

    void endCall();

    void setLocalViewHolder(RelativeLayout holder);

    void setRemoteViewHolder(RelativeLayout holder);

    void setRemoteViewClickListener(View.OnClickListener listener);

    void setRemoteViewZoomEnabled(boolean enabled);

    void startCallRecording();

    void stopCallRecording();

    void pauseCallRecording();

    void resumeCallRecording();
}
