package com.welmelin.android.common.utils;

import android.app.Activity;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.push.PushRegistration;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Work done once the main screen has started, off the UI thread.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /** Registers the user's business number for call pushes when push is on. */
    public static void initialize(Activity activity) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (UserPreferences.isPushEnabled() && app.getUserProfileData() != null) {
            PushRegistration.register(app.getUserProfileData().getOwnPhoneNumber());
        }
    }
}
