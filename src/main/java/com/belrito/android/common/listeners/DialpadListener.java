package com.belrito.android.common.listeners;

/**
 * The host of the dialpad.
 */
public interface DialpadListener {
    void onNumberSelected(String phoneNumber);

    /** 0 call pull, 1 call park retrieve, 2 the call action. */
    void handleCallCommand(int type);
}
