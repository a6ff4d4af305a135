package com.belrito.android.common.calls.controller;

/**
 * A request for a number during a call: what the chosen number is for, and which call it is for.
 */
public interface ICallRequestMode {
    int REQUEST_NEW_CALL = 1;
    int REQUEST_TRANSFER = 2;
    int REQUEST_CONFERENCE = 3;
    int CALL_TYPE_XSI = 1;
    int CALL_TYPE_SIP = 2;

    /** 1 new call, 2 transfer, 3 conference. */
    int getRequestType();

    /** 1 a call seen through XSI, 2 a SIP call of this device. */
    int getCallType();

    int getCallId();

    boolean isModeChooser();
}
