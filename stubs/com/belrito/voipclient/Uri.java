/*
 * Stand-in for the SIP/media framework (see VoIPFactory): an address with its display name.
 */
package com.belrito.voipclient;

final class Uri implements IUri {
    private final String address;
    private final String displayName;

    Uri(String address, String displayName) {
        this.address = address;
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getAddress() {
        return address;
    }
}
