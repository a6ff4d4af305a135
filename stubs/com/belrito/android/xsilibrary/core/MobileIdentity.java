/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): one of the
 * user's mobile numbers known to the mobility service.
 */
package com.belrito.android.xsilibrary.core;

public class MobileIdentity {
    private final String phoneNumber;
    private final String url;
    private final boolean enabled;

    public MobileIdentity(String phoneNumber, String url, boolean enabled) {
        this.phoneNumber = phoneNumber;
        this.url = url;
        this.enabled = enabled;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
