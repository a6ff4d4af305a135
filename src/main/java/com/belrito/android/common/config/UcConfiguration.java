/*
 * Parses the bundled JSON configuration once, then answers feature and server questions by reading
 * that parsed JSON on each call. Top-level switches live under "features" and go through
 * isFeatureEnabled. Chat settings live under "xmpp" and go through xmpp(), which supplies an empty
 * object when that section is missing. String getters return the empty string and boolean getters
 * false for a missing key, since they use org.json's opt methods.
 */
package com.belrito.android.common.config;

import android.content.Context;

import com.belrito.ucone.androidtablet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The feature switches and servers of the app's configuration (res/raw/configuration.json),
 * loaded at sign-in. A switch that the file leaves out is off.
 */
public final class UcConfiguration {
    /**
     * The whole parsed file; it is never replaced, so one instance keeps the values it was loaded
     * with.
     */
    private final JSONObject values;

    /**
     * Package-private: outside this package, instances come only from load.
     */
    UcConfiguration(JSONObject values) {
        this.values = values;
    }

    /**
     * Reads the raw resource fully into memory, decodes it as UTF-8 and parses it; a read or parse
     * error becomes an unchecked IllegalStateException carrying the cause, so callers never
     * receive a half-read configuration.
     */
    public static UcConfiguration load(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.configuration)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new UcConfiguration(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("configuration", e);
        }
    }

    /** A switch of the configuration's "features"; off when left out. */
    public boolean isFeatureEnabled(String feature) {
        // optBoolean gives false when the key is absent, which is how a left-out switch reads as
        // off.
        return values.optJSONObject("features").optBoolean(feature);
    }

    public String getXsiServerUrl() {
        // Empty string, not null, when the file has no server URL.
        return values.optString("xsiServerUrl");
    }

    public boolean isVoipEnabled() {
        return isFeatureEnabled("voip");
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return isFeatureEnabled("videoRemoteViewZoom");
    }

    public boolean isDndEnabled() {
        return isFeatureEnabled("dnd");
    }

    public boolean isPersonalAssistantEnabled() {
        return isFeatureEnabled("personalAssistant");
    }

    public boolean isCallForwardAlwaysEnabled() {
        return isFeatureEnabled("callForwardAlways");
    }

    public boolean isCallForwardBusyEnabled() {
        return isFeatureEnabled("callForwardBusy");
    }

    public boolean isCallForwardNoAnswerEnabled() {
        return isFeatureEnabled("callForwardNoAnswer");
    }

    public boolean isCallForwardNotReachableEnabled() {
        return isFeatureEnabled("callForwardNotReachable");
    }

    public boolean isRemoteOfficeEnabled() {
        return isFeatureEnabled("remoteOffice");
    }

    public boolean isDualPersonaEnabled() {
        return isFeatureEnabled("dualPersona");
    }

    public boolean isHideNumberEnabled() {
        return isFeatureEnabled("hideNumber");
    }

    public boolean isBroadWorksAnywhereEnabled() {
        return isFeatureEnabled("broadWorksAnywhere");
    }

    public boolean isMobilityEnabled() {
        return isFeatureEnabled("mobility");
    }

    public boolean isOutgoingCallOptionsEnabled() {
        return isFeatureEnabled("outgoingCallOptions");
    }

    public boolean isSimRingEnabled() {
        return isFeatureEnabled("simRing");
    }

    public boolean isCallWaitingEnabled() {
        return isFeatureEnabled("callWaiting");
    }

    public boolean isOwnPhoneNumberEnabled() {
        return isFeatureEnabled("ownPhoneNumber");
    }

    public boolean isAutoProvisioningEnabled() {
        return isFeatureEnabled("autoProvisioning");
    }

    public boolean isMyRoomEnabled() {
        return isFeatureEnabled("myRoom");
    }

    public boolean isMobileCallOptionEnabled() {
        return isFeatureEnabled("mobileCallOption");
    }

    public boolean isCellularCallingEnabled() {
        return isFeatureEnabled("cellularCalling");
    }

    public boolean isCallThroughOptionEnabled() {
        return isFeatureEnabled("callThroughOption");
    }

    public boolean isCallBackOptionEnabled() {
        return isFeatureEnabled("callBackOption");
    }

    public boolean isVoipCallOptionEnabled() {
        return isFeatureEnabled("voipCallOption");
    }

    public boolean isAskCallOptionEnabled() {
        return isFeatureEnabled("askCallOption");
    }

    /** "user-control" lets the user choose whether VoIP calls may use the cellular network. */
    public String getVoipOverCellularMode() {
        // Empty string when the key is missing, which matches no mode.
        return values.optString("voipOverCellularMode");
    }

    /** The access number that call-through dials; empty when there is none. */
    public String getCallThroughNumber() {
        return values.optString("callThroughNumber");
    }

    public boolean isEmergencyLocationEnabled() {
        return isFeatureEnabled("emergencyLocation");
    }

    private JSONObject xmpp() {
        JSONObject xmpp = values.optJSONObject("xmpp");
        // Falling back to an empty object lets every xmpp getter run without a null check: with no
        // "xmpp" section, isXmppEnabled is false, getXmppHost is "" and getXmppPort is 5222.
        return xmpp != null ? xmpp : new JSONObject();
    }

    public boolean isXmppEnabled() {
        return xmpp().optBoolean("enabled");
    }

    public String getXmppHost() {
        return xmpp().optString("host");
    }

    public int getXmppPort() {
        // 5222 is used when "port" is missing or cannot be read as a number.
        return xmpp().optInt("port", 5222);
    }

    public String getXmppDomain() {
        return xmpp().optString("domain");
    }

    /** The multi-user chat service that new rooms are made on. */
    public String getConferenceService() {
        // Forms the part after "@" in ChatManager.getMyRoomJid.
        return xmpp().optString("conferenceService");
    }

    public boolean isScreenSharingEnabled() {
        return xmpp().optBoolean("screenSharing");
    }

    /** Whether every group-chat message raises the unread count, even in the chat on screen. */
    public boolean isGroupChatNotifyAlways() {
        return xmpp().optBoolean("groupChatNotifyAlways");
    }

    public boolean isVoicemailSettingsEnabled() {
        return isFeatureEnabled("voicemailSettings");
    }

    public boolean isCallCenterEnabled() {
        return isFeatureEnabled("callCenter");
    }

    public boolean isTestCallEnabled() {
        return isFeatureEnabled("testCall");
    }

    public boolean isOnlineHelpEnabled() {
        return isFeatureEnabled("onlineHelp");
    }

    public boolean isChatRoomSearchEnabled() {
        return isFeatureEnabled("chatRoomSearch");
    }

    public boolean isAnywhereDialogEnabled() {
        return isFeatureEnabled("anywhereDialog");
    }

    public boolean isWelcomeDialogEnabled() {
        return isFeatureEnabled("welcomeDialog");
    }

    public boolean isIncomingCallsWarningEnabled() {
        return isFeatureEnabled("incomingCallsWarning");
    }

    /** The tag of the tab shown first. */
    public String getDefaultTab() {
        // Empty string when no default tab is configured.
        return values.optString("defaultTab");
    }

    /** The tabs in their configured order; null for the default order. */
    public ArrayList<TabInfo> getOrderedTabs() {
        // optJSONArray gives null when "tabs" is missing or not an array, which callers take as
        // the default order; an empty array instead yields an empty list.
        JSONArray tags = values.optJSONArray("tabs");
        if (tags == null) {
            return null;
        }
        ArrayList<TabInfo> tabs = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            // Order is kept: ["calls", "chat"] gives two TabInfo objects with tags "calls" then
            // "chat".
            tabs.add(new TabInfo(tags.optString(i)));
        }
        return tabs;
    }

    /** The room the user's "my room" is reset to: its name on the conference service. */
    public String getMyRoomDefault() {
        // ChatManager builds my room's JID as this name, "-", the login id, "@" and the conference
        // service: default "room", user "user1" and service "conference" give
        // "room-user1@conference".
        return values.optString("myRoomDefault");
    }

    public String getOnlineHelpUrl() {
        return values.optString("onlineHelpUrl");
    }
}
