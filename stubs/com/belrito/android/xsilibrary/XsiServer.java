/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): the server's
 * side, held in memory and seeded from xsi-server.json. Every request checks the user's password.
 */
package com.belrito.android.xsilibrary;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.XsiSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class XsiServer {
    private static JSONObject data;

    private XsiServer() {
    }

    static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = XsiServer.class.getResourceAsStream("xsi-server.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                data = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("xsi-server.json", e);
            }
        }
        return data;
    }

    /** The account of these settings; a wrong user or password is refused with 401. */
    static synchronized JSONObject user(XsiSettings settings) throws XsiException {
        JSONObject user = settings.getUserId() == null ? null
                : data().optJSONObject("users").optJSONObject(settings.getUserId());
        if (user == null || !user.optString("password").equals(settings.getPassword())) {
            throw new XsiException(401, "Unauthorized");
        }
        return user;
    }
}
