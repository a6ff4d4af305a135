/*
 * Callbacks the call views send to their host: refresh or update calls, report an ended call, and
 * open the dialpad or the history.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.calls.Call;

/**
 * The host of the call views.
 */
public interface CallActionListener {
    void refreshCalls();

    void onCallEnded();

    void onCallUpdated(Call call);

    void onCallsUpdated();

    void showDialpad();

    void showHistory();
}
