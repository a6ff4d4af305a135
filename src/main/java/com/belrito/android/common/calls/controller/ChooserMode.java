/*
 * Holds one fixed request for a number: what it is for, which call type and which call, plus
 * whether a chooser is open. Values are set once through the constructors and only read back
 * through ICallRequestMode.
 */
package com.belrito.android.common.calls.controller;

/**
 * A chooser request; made with no arguments it is "not choosing".
 */
public class ChooserMode implements ICallRequestMode {
    private final int requestType;
    private final int callType;
    private final int callId;
    private final boolean modeChooser;

    public ChooserMode() {
        this(0, 0, 0, false);
    }

    public ChooserMode(int requestType, int callType, int callId) {
        this(requestType, callType, callId, true);
    }

    /**
     * Both public constructors end here; only the three-argument one sets the chooser flag to
     * true.
     */
    private ChooserMode(int requestType, int callType, int callId, boolean modeChooser) {
        this.requestType = requestType;
        this.callType = callType;
        this.callId = callId;
        this.modeChooser = modeChooser;
    }

    @Override
    public int getRequestType() {
        return requestType;
    }

    @Override
    public int getCallType() {
        return callType;
    }

    @Override
    public int getCallId() {
        return callId;
    }

    @Override
    public boolean isModeChooser() {
        return modeChooser;
    }
}
