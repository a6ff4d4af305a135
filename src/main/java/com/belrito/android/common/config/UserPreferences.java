package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's stored session and preferences.
 */
public final class UserPreferences {
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String PERSONA_OPTION = "persona_option";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String VOIP_OVER_CELLULAR = "voip_over_cellular";

    private UserPreferences() {
    }

    private static SharedPreferences preferences() {
        return ClientCommonApplication.getInstance().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    public static boolean hasSavedSession() {
        return preferences().contains(USER_NAME);
    }

    public static void saveSession(String userName, String password) {
        preferences().edit().putString(USER_NAME, userName).putString(PASSWORD, password).apply();
    }

    public static void clearSession() {
        preferences().edit().remove(USER_NAME).remove(PASSWORD).apply();
    }

    public static String getUserName() {
        return preferences().getString(USER_NAME, null);
    }

    public static String getPassword() {
        return preferences().getString(PASSWORD, null);
    }

    /** 0 business, 1 personal, 2 hidden number, 3 always ask. */
    public static int getPersonaOption() {
        return preferences().getInt(PERSONA_OPTION, 3);
    }

    public static void setPersonaOption(int option) {
        preferences().edit().putInt(PERSONA_OPTION, option).apply();
    }

    public static boolean isPushEnabled() {
        return preferences().getBoolean(PUSH_ENABLED, false);
    }

    public static boolean isVoipOverCellularEnabled() {
        return preferences().getBoolean(VOIP_OVER_CELLULAR, false);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        preferences().edit().putBoolean(VOIP_OVER_CELLULAR, enabled).apply();
    }
}
