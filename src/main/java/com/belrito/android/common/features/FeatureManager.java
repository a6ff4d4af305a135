package com.belrito.android.common.features;

import com.belrito.android.common.core.LicenseManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Which of the app's features are on for the signed-in user.
 */
public final class FeatureManager {
    public static boolean isCallingEnabled() {
        return ClientCommonApplication.getInstance().isVoipEnabled();
    }

    public static boolean isPresenceEnabled() {
        return LicenseManager.getInstance().hasPresenceLicense();
    }
}
