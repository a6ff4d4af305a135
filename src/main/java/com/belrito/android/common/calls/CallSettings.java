/*
 * Keeps per-device call settings in the private call_settings preferences file and reads it afresh
 * on each call. It also combines them with the app configuration and VoIP state to say which
 * outgoing call methods are possible.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's local call settings, stored on the device.
 */
public final class CallSettings {
    /**
     * These are the keys in the call_settings file. Each setter writes with apply, so the value
     * reads back at once while the disk write happens later.
     */
    private static final String OWN_PHONE_NUMBER = "own_phone_number";
    private static final String OUTGOING_CALL_OPTION = "outgoing_call_option";
    private static final String REMOTE_OFFICE = "remote_office";
    private static final String IDENTITY_ENABLED = "identity_enabled";
    private static final String SERVER_VERSION = "server_version";
    private static CallSettings instance;

    private CallSettings() {
    }

    /**
     * The instance is made lazily under the class lock; it holds no state, and all values live in
     * preferences.
     */
    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        return ClientCommonApplication.getInstance().getSharedPreferences("call_settings", Context.MODE_PRIVATE);
    }

    /** The user's own (personal) number as entered on this device; null when not set. */
    public String getOwnPhoneNumber() {
        return preferences().getString(OWN_PHONE_NUMBER, null);
    }

    public void setOwnPhoneNumber(String number) {
        preferences().edit().putString(OWN_PHONE_NUMBER, number).apply();
    }

    /** The call server's version, as read at sign-in. */
    public void setServerVersion(String version) {
        preferences().edit().putString(SERVER_VERSION, version).apply();
    }

    public boolean isBroadWorksVersionAbove21() {
        // Takes the digits before the first dot. "22.0" gives 22 and true, and "21.5" gives 21 and
        // false. "R22" fails the digit check and gives false, as does an unset version.
        String version = preferences().getString(SERVER_VERSION, "");
        String major = version.contains(".") ? version.substring(0, version.indexOf('.')) : version;
        return major.matches("\\d+") && Integer.parseInt(major) > 21;
    }

    /** 0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask. */
    public int getOutgoingCallOption() {
        // An unset option reads as 4, the ask option.
        return preferences().getInt(OUTGOING_CALL_OPTION, 4);
    }

    public void setOutgoingCallOption(int option) {
        preferences().edit().putInt(OUTGOING_CALL_OPTION, option).apply();
    }

    public String getVOIPOverCellularState(Context context) {
        // Reads UserPreferences, not this file, and returns the on or off label string.
        return context.getString(UserPreferences.isVoipOverCellularEnabled() ? R.string.call_setting_on
                : R.string.call_setting_off);
    }

    /** Lets VoIP calls use the cellular network, or keeps them to Wi-Fi. */
    public void setVOIPOverCellularState(boolean enabled) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The setting is only pushed while signed in with VoIP on; otherwise the call does
        // nothing. The VoIP manager takes the inverse, Wi-Fi only.
        if (app.isLoggedIn() && app.isVoipEnabled()) {
            CallController.getInstance().getVoIPManager().setWifiOnlyCalls(!enabled);
        }
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        preferences().edit().putBoolean(REMOTE_OFFICE, hasRemoteOffice).apply();
    }

    public void setIdentityEnabled(boolean enabled) {
        preferences().edit().putBoolean(IDENTITY_ENABLED, enabled).apply();
    }

    /** Call-through dials the configured access number. */
    public boolean canCallThrough() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        // A missing configuration or an empty access number both give false.
        return configuration != null && !TextUtils.isEmpty(configuration.getCallThroughNumber());
    }

    /** Call-back rings the user's own number. */
    public boolean canCallBack() {
        // False when no own number was stored or it is empty.
        return !TextUtils.isEmpty(getOwnPhoneNumber());
    }
}
