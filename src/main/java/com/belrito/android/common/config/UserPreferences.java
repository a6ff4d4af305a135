/*
 * Reads and writes the user's session and settings in one private SharedPreferences file, fetching
 * it on every call rather than caching it. Each getter supplies its own default for a missing key.
 * Each setter commits with apply, which updates memory at once and writes to disk in the
 * background. Sign-in data lives under the user name and password keys; the rest are independent
 * flags and values.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.ucone.androidtablet.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's stored session and preferences.
 */
public final class UserPreferences {
    /**
     * Stored key names: changing one leaves existing saved values unreachable.
     */
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String PERSONA_OPTION = "persona_option";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String VOIP_OVER_CELLULAR = "voip_over_cellular";
    private static final String ANYWHERE_DIALOG_SHOWN = "anywhere_dialog_shown";
    private static final String WELCOME_DIALOG_SHOWN = "welcome_dialog_shown";
    private static final String TOKEN_EXPIRATION = "token_expiration";
    private static final String EMERGENCY_ADDRESS = "emergency_address";
    private static final String EMERGENCY_LOCATION = "emergency_location";

    private UserPreferences() {
    }

    private static SharedPreferences preferences() {
        return ClientCommonApplication.getInstance().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    public static boolean hasSavedSession() {
        // Only the user name decides whether a session is saved; the password is not checked.
        return preferences().contains(USER_NAME);
    }

    public static void saveSession(String userName, String password) {
        preferences().edit().putString(USER_NAME, userName).putString(PASSWORD, password).apply();
    }

    public static void clearSession() {
        // Removes just the session; persona, push, dialog and emergency values stay.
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
        // Defaults to 3, so a user who never chose is asked each time.
        return preferences().getInt(PERSONA_OPTION, 3);
    }

    public static void setPersonaOption(int option) {
        preferences().edit().putInt(PERSONA_OPTION, option).apply();
    }

    public static boolean isPushEnabled() {
        return preferences().getBoolean(PUSH_ENABLED, false);
    }

    public static boolean isVoipOverCellularEnabled() {
        // VoIP over cellular is on until the user turns it off.
        return preferences().getBoolean(VOIP_OVER_CELLULAR, true);
    }

    public static void setVoipOverCellularEnabled(boolean enabled) {
        preferences().edit().putBoolean(VOIP_OVER_CELLULAR, enabled).apply();
    }

    public static void setPushEnabled(boolean enabled) {
        preferences().edit().putBoolean(PUSH_ENABLED, enabled).apply();
    }

    /** The licences of the open-source libraries the app ships with. */
    public static String getOpenSourceLicenses() {
        // Loads the whole licence text from a raw resource as UTF-8 on each call; a read error
        // gives an empty string instead of an exception.
        try (InputStream in = ClientCommonApplication.getInstance().getResources()
                .openRawResource(R.raw.open_source_licenses)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean shouldShowAnywhereDialog() {
        // Inverted flag: true until setAnywhereDialogShown has stored the shown mark, after which
        // it stays false, since clearSession does not remove it.
        return !preferences().getBoolean(ANYWHERE_DIALOG_SHOWN, false);
    }

    public static void setAnywhereDialogShown() {
        preferences().edit().putBoolean(ANYWHERE_DIALOG_SHOWN, true).apply();
    }

    public static boolean shouldShowWelcomeDialog() {
        return !preferences().getBoolean(WELCOME_DIALOG_SHOWN, false);
    }

    public static void setWelcomeDialogShown() {
        preferences().edit().putBoolean(WELCOME_DIALOG_SHOWN, true).apply();
    }

    /** When the sign-in token expires, in epoch seconds; -1 when it does not. */
    public static long getTokenExpiration() {
        // Stored as a long; the -1 default lets callers tell a missing expiry from a real epoch
        // time.
        return preferences().getLong(TOKEN_EXPIRATION, -1);
    }

    public static void setTokenExpiration(long epochSeconds) {
        preferences().edit().putLong(TOKEN_EXPIRATION, epochSeconds).apply();
    }

    public static String getEmergencyAddress() {
        // Empty, not null, when unset, which Call911Manager reads as no address kept.
        return preferences().getString(EMERGENCY_ADDRESS, "");
    }

    public static String getEmergencyLocation() {
        return preferences().getString(EMERGENCY_LOCATION, "");
    }

    public static void setEmergencyAddress(String address, String location) {
        // Address and location are written in one edit, so they are applied together.
        preferences().edit().putString(EMERGENCY_ADDRESS, address).putString(EMERGENCY_LOCATION, location).apply();
    }
}
