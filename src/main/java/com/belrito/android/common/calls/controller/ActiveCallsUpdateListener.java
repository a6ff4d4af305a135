package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Told when the SIP calls change; called on the SIP thread or on the thread that placed the call.
 */
public interface ActiveCallsUpdateListener {
    /** A call was placed or came in. */
    void onCallAdded(Call call);

    /** A call changed state; an ended call is no longer among the calls. */
    void onCallStateChanged(Call call);
}
