/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): the details of
 * a call to place, such as a room call through a bridge.
 */
package com.belrito.android.xsilibrary.calls;

public class CallInfo {
    private String callType;
    private String bridgeId;
    private String roomId;
    private String dialNumber;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getDialNumber() {
        return dialNumber;
    }

    public void setDialNumber(String dialNumber) {
        this.dialNumber = dialNumber;
    }

    /** What to dial: the dial number, else the bridge. */
    public String getDestination() {
        return dialNumber != null && !dialNumber.isEmpty() ? dialNumber : bridgeId;
    }
}
