package org.belrito.common.application;

import android.app.Application;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;

/**
 * The application: holds the signed-in session and the app-wide managers.
 */
public class ClientCommonApplication extends Application {
    private static ClientCommonApplication instance;
    private final ActivityTracker activityTracker = new ActivityTracker();
    private volatile XsiClient xsiClient;
    private volatile UserProfileData userProfileData;
    private volatile UcConfiguration configuration;

    /** Whether one of the app's screens is in the foreground. */
    public static final class ActivityTracker {
        private volatile boolean inForeground;

        public void onActivityResumed() {
            inForeground = true;
        }
    }

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CallController.getInstance();
    }

    public CallController getCallController() {
        return CallController.getInstance();
    }

    public void onLoggedIn(XsiClient client, UserProfileData profile, UcConfiguration uc) {
        configuration = uc;
        userProfileData = profile;
        xsiClient = client;
    }

    public void onLoggedOut() {
        xsiClient = null;
        userProfileData = null;
    }

    public boolean isLoggedIn() {
        return xsiClient != null;
    }

    public boolean isConfigurationLoaded() {
        return configuration != null;
    }

    public XsiClient getXsiClient() {
        return xsiClient;
    }

    public UserProfileData getUserProfileData() {
        return userProfileData;
    }

    public UcConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isVoipEnabled() {
        return configuration != null && configuration.isVoipEnabled();
    }

    public boolean isVoipRegistered() {
        return CallController.getInstance().getSipConnectionManager().isConnected();
    }

    public boolean isVoipAvailable() {
        return isVoipEnabled() && isVoipRegistered();
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public void onActivityStopped() {
        activityTracker.inForeground = false;
    }

    public boolean hasFocus() {
        return activityTracker.inForeground;
    }
}
