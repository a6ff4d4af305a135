/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): the mobility
 * service's state.
 */
package com.belrito.android.xsilibrary.core;

public class MobilitySettings {
    private final boolean mobilityEnabled;

    public MobilitySettings(boolean mobilityEnabled) {
        this.mobilityEnabled = mobilityEnabled;
    }

    public boolean isMobilityEnabled() {
        return mobilityEnabled;
    }
}
