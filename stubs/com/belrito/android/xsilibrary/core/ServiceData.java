/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): the state of
 * one service.
 */
package com.belrito.android.xsilibrary.core;

public class ServiceData {
    private final boolean active;
    private final String number;
    private final boolean ringSplash;
    private final int numberOfRings;

    public ServiceData(boolean active, String number, boolean ringSplash, int numberOfRings) {
        this.active = active;
        this.number = number;
        this.ringSplash = ringSplash;
        this.numberOfRings = numberOfRings;
    }

    public boolean isActive() {
        return active;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public int getNumberOfRings() {
        return numberOfRings;
    }
}
