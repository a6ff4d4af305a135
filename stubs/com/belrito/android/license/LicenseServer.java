/*
 * Stand-in for the licence server, which cannot be had. It always refuses: no feature is licensed.
 */
package com.belrito.android.license;

public final class LicenseServer {

    private LicenseServer() {
    }

    public static boolean isLicensed(String feature) {
        return false;
    }
}
