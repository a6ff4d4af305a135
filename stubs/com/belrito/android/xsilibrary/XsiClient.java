/*
 * Replacement for the call server's XSI client library, which cannot be had. It answers from the
 * server state that XsiServer keeps in memory (seeded from xsi-server.json); writes change that
 * state. Only the members the project calls.
 */
package com.belrito.android.xsilibrary;

import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilitySettings;
import com.belrito.android.xsilibrary.core.ServiceData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.XsiSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class XsiClient {
    private final XsiSettings settings;
    private volatile long tokenExpiration;

    public XsiClient(XsiSettings settings) {
        this.settings = settings;
    }

    /**
     * Checks the account and hands out a session token, which lives for the user's tokenLifetime
     * (seconds); a wrong user or password throws.
     */
    public String login() throws XsiException {
        tokenExpiration = System.currentTimeMillis() / 1000 + XsiServer.user(settings).optLong("tokenLifetime");
        return UUID.randomUUID().toString();
    }

    /** When the token that login handed out expires, in epoch seconds. */
    public long getTokenExpiration() {
        return tokenExpiration;
    }

    public UserProfileData getUserProfile() throws XsiException {
        synchronized (XsiServer.class) {
            JSONObject user = XsiServer.user(settings);
            return new UserProfileData(settings.getUserId(), user.optString("firstName"), user.optString("lastName"),
                    user.optString("phoneNumber"), user.optString("extension"));
        }
    }

    public Map<String, String> getFeatureAccessCodes() throws XsiException {
        synchronized (XsiServer.class) {
            JSONObject codes = XsiServer.data().optJSONObject("featureAccessCodes");
            XsiServer.user(settings);
            Map<String, String> result = new HashMap<>();
            for (Iterator<String> names = codes.keys(); names.hasNext();) {
                String name = names.next();
                result.put(name, codes.optString(name));
            }
            return result;
        }
    }

    public List<String> getSecurityClassifications() throws XsiException {
        synchronized (XsiServer.class) {
            JSONArray levels = XsiServer.user(settings).optJSONArray("securityClassifications");
            List<String> result = new ArrayList<>();
            for (int i = 0; levels != null && i < levels.length(); i++) {
                result.add(levels.optString(i));
            }
            return result;
        }
    }

    /** The server's version, such as "22.0". */
    public String getServerVersion() throws XsiException {
        XsiServer.user(settings);
        return XsiServer.data().optString("serverVersion");
    }

    /** The ids of the services assigned to the user. */
    public List<Integer> getAssignedServices() throws XsiException {
        synchronized (XsiServer.class) {
            List<Integer> ids = new ArrayList<>();
            for (Iterator<String> keys = XsiServer.user(settings).optJSONObject("services").keys(); keys.hasNext();) {
                ids.add(Integer.valueOf(keys.next()));
            }
            return ids;
        }
    }

    public ServiceData getServiceData(int serviceId) throws XsiException {
        synchronized (XsiServer.class) {
            JSONObject service = service(serviceId);
            return new ServiceData(service.optBoolean("active"), service.optString("number", null),
                    service.optBoolean("ringSplash"), service.optInt("numberOfRings", -1));
        }
    }

    /**
     * Writes a service. Forwarding and remote office need a number to be turned on, and a ring
     * count lies in 2..20; a null number or a ring count of -1 keeps the stored one.
     */
    public void setServiceData(int serviceId, ServiceData data) throws XsiException {
        synchronized (XsiServer.class) {
            JSONObject service = service(serviceId);
            String number = data.getNumber() != null ? data.getNumber() : service.optString("number", "");
            boolean needsNumber = serviceId >= 201 && serviceId <= 205;
            if (data.isActive() && needsNumber && number.isEmpty()) {
                throw new XsiException(400, "A phone number is required");
            }
            int rings = data.getNumberOfRings();
            if (rings != -1 && (rings < 2 || rings > 20)) {
                throw new XsiException(400, "The number of rings must lie between 2 and 20");
            }
            try {
                service.put("active", data.isActive()).put("number", number).put("ringSplash", data.isRingSplash());
                if (rings != -1) {
                    service.put("numberOfRings", rings);
                }
            } catch (org.json.JSONException e) {
                throw new XsiException(500, e.getMessage());
            }
        }
    }

    public MobilitySettings getMobilitySettings(boolean refresh) throws XsiException {
        synchronized (XsiServer.class) {
            return new MobilitySettings(service(208).optBoolean("active"));
        }
    }

    public List<MobileIdentity> getMobileIdentities() throws XsiException {
        synchronized (XsiServer.class) {
            JSONArray identities = XsiServer.user(settings).optJSONArray("mobileIdentities");
            List<MobileIdentity> result = new ArrayList<>();
            for (int i = 0; identities != null && i < identities.length(); i++) {
                JSONObject identity = identities.optJSONObject(i);
                result.add(new MobileIdentity(identity.optString("phoneNumber"), identity.optString("url"),
                        identity.optBoolean("enabled")));
            }
            return result;
        }
    }

    public void setMobileIdentityEnabled(String url, boolean enabled) throws XsiException {
        synchronized (XsiServer.class) {
            JSONArray identities = XsiServer.user(settings).optJSONArray("mobileIdentities");
            for (int i = 0; identities != null && i < identities.length(); i++) {
                JSONObject identity = identities.optJSONObject(i);
                if (identity.optString("url").equals(url)) {
                    try {
                        identity.put("enabled", enabled);
                    } catch (org.json.JSONException e) {
                        throw new XsiException(500, e.getMessage());
                    }
                    return;
                }
            }
            throw new XsiException(404, "No mobile identity at " + url);
        }
    }

    /** The directory entry with this IM address; null when there is none. */
    public XsiContact getDirectoryEntry(String imAddress) throws XsiException {
        for (XsiContact entry : directory("")) {
            if (entry.getImAddress().equalsIgnoreCase(imAddress)) {
                return entry;
            }
        }
        return null;
    }

    /** The directory entries whose name or number contains the text, ignoring case. */
    public List<XsiContact> searchDirectory(String text) throws XsiException {
        return directory(text.toLowerCase());
    }

    private List<XsiContact> directory(String text) throws XsiException {
        synchronized (XsiServer.class) {
            XsiServer.user(settings);
            JSONArray entries = XsiServer.data().optJSONArray("directory");
            List<XsiContact> found = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry.optString("name").toLowerCase().contains(text) || entry.optString("number").contains(text)) {
                    found.add(new XsiContact(entry));
                }
            }
            return found;
        }
    }

    /** The conference bridge with this id; an unknown bridge is not found. */
    public XsiContact getBridgeInfo(String bridgeId) throws XsiException {
        synchronized (XsiServer.class) {
            XsiServer.user(settings);
            JSONObject bridge = XsiServer.data().optJSONObject("bridges").optJSONObject(bridgeId);
            if (bridge == null) {
                throw new XsiException(404, "No bridge " + bridgeId);
            }
            return new XsiContact(bridge);
        }
    }

    /** The user's call logs, newest first. */
    public List<CallLogEntry> getCallLogs() throws XsiException {
        synchronized (XsiServer.class) {
            JSONArray logs = XsiServer.user(settings).optJSONArray("callLogs");
            List<CallLogEntry> entries = new ArrayList<>();
            for (int i = 0; logs != null && i < logs.length(); i++) {
                entries.add(new CallLogEntry(logs.optJSONObject(i)));
            }
            return entries;
        }
    }

    public void deleteCallLog(CallLogEntry entry) throws XsiException {
        synchronized (XsiServer.class) {
            JSONArray logs = XsiServer.user(settings).optJSONArray("callLogs");
            for (int i = 0; logs != null && i < logs.length(); i++) {
                if (logs.optJSONObject(i).optString("id").equals(entry.getId())) {
                    logs.remove(i);
                    return;
                }
            }
            throw new XsiException(404, "No call log " + entry.getId());
        }
    }

    /** The number of voice messages not yet listened to. */
    public int getUnreadVoicemailCount() throws XsiException {
        synchronized (XsiServer.class) {
            return XsiServer.user(settings).optInt("unreadVoicemails");
        }
    }

    /** An assigned service of the user; any other id is not found. */
    private JSONObject service(int serviceId) throws XsiException {
        JSONObject service = XsiServer.user(settings).optJSONObject("services").optJSONObject(String.valueOf(serviceId));
        if (service == null) {
            throw new XsiException(404, "Service " + serviceId + " is not assigned");
        }
        return service;
    }
}
