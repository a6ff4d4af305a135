package com.belrito.android.common.config;

/**
 * Switches fixed when the app is built.
 */
public final class FeatureFlags {
    /** Offer the Wi-Fi settings when Wi-Fi may sleep, which would drop VoIP registration. */
    public static final boolean CHECK_WIFI_SLEEP_POLICY = true;

    private FeatureFlags() {
    }
}
