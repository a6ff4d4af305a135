/*
 * Replacement for the call server's XSI client library, which cannot be had. It answers from the
 * server state that XsiServer keeps in memory (seeded from xsi-server.json); writes change that
 * state. Only the members the project calls.
 */
package com.belrito.android.xsilibrary;

import com.belrito.android.xsilibrary.core.UserProfileData;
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

    public XsiClient(XsiSettings settings) {
        this.settings = settings;
    }

    /** Checks the account and hands out a session token; a wrong user or password throws. */
    public String login() throws XsiException {
        XsiServer.user(settings);
        return UUID.randomUUID().toString();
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
}
