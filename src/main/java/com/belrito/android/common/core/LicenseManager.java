/*
 * A single shared instance that answers each feature question by asking LicenseServer about one
 * fixed feature key. Nothing is cached here, so every call returns the server's current answer.
 */
package com.belrito.android.common.core;

import com.belrito.android.license.LicenseServer;

/**
 * The features this installation is licensed for, as the licence server grants them.
 */
public final class LicenseManager {
    /**
     * Created when the class loads; the class holds no state of its own.
     */
    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    public boolean hasPresenceLicense() {
        return LicenseServer.isLicensed("presence");
    }

    public boolean hasCallCenterLicense() {
        return LicenseServer.isLicensed("call-center");
    }

    public boolean hasBasicCallLogs() {
        return LicenseServer.isLicensed("basic-call-logs");
    }

    public boolean hasEnhancedCallLogs() {
        return LicenseServer.isLicensed("enhanced-call-logs");
    }

    public boolean isVideoEnabled() {
        return LicenseServer.isLicensed("video");
    }
}
