package com.belrito.android.common.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.config.UserPreferences;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Date;

/**
 * The signed-in user's settings: the login id, the chat address and domain, and when the chats
 * were last in step with the server.
 */
public final class AppSettings {
    private static final String SYNC_TIMESTAMP = "sync_timestamp";

    private static SharedPreferences preferences() {
        return ClientCommonApplication.getInstance().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** The login id; null when nobody is signed in. */
    public String getUsername() {
        return UserPreferences.getUserName();
    }

    /** The configured XMPP domain; null before the configuration is loaded. */
    public String getXmppDomain() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration == null ? null : configuration.getXmppDomain();
    }

    /** The user's own chat address, login id at the XMPP domain; null when either is missing. */
    public String getImAddress() {
        String user = getUsername();
        String domain = getXmppDomain();
        return user == null || domain == null ? null : user + "@" + domain;
    }

    /**
     * The last time (XEP-0082) the app stopped receiving chat messages; room history up to it was
     * received already. Null when it never did.
     */
    public String getSyncTimestamp() {
        return preferences().getString(SYNC_TIMESTAMP, null);
    }

    public void setSyncTimestamp(Date time) {
        preferences().edit().putString(SYNC_TIMESTAMP, StringUtils.formatXEP0082Date(time)).apply();
    }

    private static boolean isEnabled(String feature) {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration != null && configuration.isFeatureEnabled(feature);
    }

    /** Whether call-log cards name the hunt group a call came through. */
    public boolean isHuntGroupNameEnabled() {
        return isEnabled("huntGroupName");
    }

    /** Whether a call server (XSI) is configured. */
    public boolean isXsiEnabled() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration != null && !configuration.getXsiServerUrl().isEmpty();
    }

    /** Whether address-book contacts are checked against the directory when shown. */
    public boolean isContactValidationEnabled() {
        return isEnabled("contactValidation");
    }

    public boolean isTransferTalkFirstEnabled() {
        return isEnabled("transferTalkFirst");
    }

    public boolean isTransferDirectEnabled() {
        return isEnabled("transferDirect");
    }
}
