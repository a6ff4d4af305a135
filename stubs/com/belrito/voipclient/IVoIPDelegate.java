/*
 * Stand-in for the SIP/media framework (see VoIPFactory): the event dispatcher bound to a Looper.
 */
package com.belrito.voipclient;

import android.os.Looper;

public interface IVoIPDelegate {

    /** The handler is called for each handler interface below that it implements. */
    void registerHandler(Object handler);

    interface AllSignInOutHandler {
        void onSignIn(IVoIPClient voipClient);

        void onSignInFailed(IVoIPClient voipClient, int failCode);

        void onSignOut(IVoIPClient voipClient);

        void onForcedSignOut(IVoIPClient voipClient, int forceReason);
    }

    interface CallReceivedHandler {
        void onCallReceived(IVoIPCall call, boolean clir);
    }

    interface ConnectivityChangedHandler {
        void onConnectivityChanged(IVoIPClient voipClient, boolean networkAvailable);
    }

    interface MissedCallHandler {
        void onMissedCall(IUri uri);
    }

    /** A call was answered, held, resumed or ended, on either side. */
    interface CallStateChangedHandler {
        void onCallStateChanged(IVoIPCall call);
    }

    final class Factory {
        private Factory() {
        }

        public static IVoIPDelegate createDelegate(Looper looper) {
            return new Delegate(looper);
        }
    }
}
