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
    private final JSONObject values;

    UcConfiguration(JSONObject values) {
        this.values = values;
    }

    public static UcConfiguration load(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.configuration)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new UcConfiguration(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("configuration", e);
        }
    }

    private boolean isEnabled(String feature) {
        return values.optJSONObject("features").optBoolean(feature);
    }

    public String getXsiServerUrl() {
        return values.optString("xsiServerUrl");
    }

    public boolean isVoipEnabled() {
        return isEnabled("voip");
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return isEnabled("videoRemoteViewZoom");
    }

    public boolean isDndEnabled() {
        return isEnabled("dnd");
    }

    public boolean isPersonalAssistantEnabled() {
        return isEnabled("personalAssistant");
    }

    public boolean isCallForwardAlwaysEnabled() {
        return isEnabled("callForwardAlways");
    }

    public boolean isCallForwardBusyEnabled() {
        return isEnabled("callForwardBusy");
    }

    public boolean isCallForwardNoAnswerEnabled() {
        return isEnabled("callForwardNoAnswer");
    }

    public boolean isCallForwardNotReachableEnabled() {
        return isEnabled("callForwardNotReachable");
    }

    public boolean isRemoteOfficeEnabled() {
        return isEnabled("remoteOffice");
    }

    public boolean isDualPersonaEnabled() {
        return isEnabled("dualPersona");
    }

    public boolean isHideNumberEnabled() {
        return isEnabled("hideNumber");
    }

    public boolean isBroadWorksAnywhereEnabled() {
        return isEnabled("broadWorksAnywhere");
    }

    public boolean isMobilityEnabled() {
        return isEnabled("mobility");
    }

    public boolean isOutgoingCallOptionsEnabled() {
        return isEnabled("outgoingCallOptions");
    }

    public boolean isSimRingEnabled() {
        return isEnabled("simRing");
    }

    public boolean isCallWaitingEnabled() {
        return isEnabled("callWaiting");
    }

    public boolean isOwnPhoneNumberEnabled() {
        return isEnabled("ownPhoneNumber");
    }

    public boolean isAutoProvisioningEnabled() {
        return isEnabled("autoProvisioning");
    }

    public boolean isMyRoomEnabled() {
        return isEnabled("myRoom");
    }

    public boolean isMobileCallOptionEnabled() {
        return isEnabled("mobileCallOption");
    }

    public boolean isCellularCallingEnabled() {
        return isEnabled("cellularCalling");
    }

    public boolean isCallThroughOptionEnabled() {
        return isEnabled("callThroughOption");
    }

    public boolean isCallBackOptionEnabled() {
        return isEnabled("callBackOption");
    }

    public boolean isVoipCallOptionEnabled() {
        return isEnabled("voipCallOption");
    }

    public boolean isAskCallOptionEnabled() {
        return isEnabled("askCallOption");
    }

    /** "user-control" lets the user choose whether VoIP calls may use the cellular network. */
    public String getVoipOverCellularMode() {
        return values.optString("voipOverCellularMode");
    }

    /** The access number that call-through dials; empty when there is none. */
    public String getCallThroughNumber() {
        return values.optString("callThroughNumber");
    }

    public boolean isEmergencyLocationEnabled() {
        return isEnabled("emergencyLocation");
    }

    private JSONObject xmpp() {
        JSONObject xmpp = values.optJSONObject("xmpp");
        return xmpp != null ? xmpp : new JSONObject();
    }

    public boolean isXmppEnabled() {
        return xmpp().optBoolean("enabled");
    }

    public String getXmppHost() {
        return xmpp().optString("host");
    }

    public int getXmppPort() {
        return xmpp().optInt("port", 5222);
    }

    public String getXmppDomain() {
        return xmpp().optString("domain");
    }

    /** The multi-user chat service that new rooms are made on. */
    public String getConferenceService() {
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
        return isEnabled("voicemailSettings");
    }

    public boolean isCallCenterEnabled() {
        return isEnabled("callCenter");
    }

    public boolean isTestCallEnabled() {
        return isEnabled("testCall");
    }

    public boolean isOnlineHelpEnabled() {
        return isEnabled("onlineHelp");
    }

    public boolean isChatRoomSearchEnabled() {
        return isEnabled("chatRoomSearch");
    }

    public boolean isAnywhereDialogEnabled() {
        return isEnabled("anywhereDialog");
    }

    public boolean isWelcomeDialogEnabled() {
        return isEnabled("welcomeDialog");
    }

    public boolean isIncomingCallsWarningEnabled() {
        return isEnabled("incomingCallsWarning");
    }

    /** The tag of the tab shown first. */
    public String getDefaultTab() {
        return values.optString("defaultTab");
    }

    /** The tabs in their configured order; null for the default order. */
    public ArrayList<TabInfo> getOrderedTabs() {
        JSONArray tags = values.optJSONArray("tabs");
        if (tags == null) {
            return null;
        }
        ArrayList<TabInfo> tabs = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            tabs.add(new TabInfo(tags.optString(i)));
        }
        return tabs;
    }

    /** The room the user's "my room" is reset to: its name on the conference service. */
    public String getMyRoomDefault() {
        return values.optString("myRoomDefault");
    }

    public String getOnlineHelpUrl() {
        return values.optString("onlineHelpUrl");
    }
}
