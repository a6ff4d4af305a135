/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): an entry of the
 * enterprise or group directory, or a conference bridge. Entries are equal when their ids are.
 */
package com.belrito.android.xsilibrary.directory;

import com.belrito.android.xsilibrary.core.EmailAddress;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class XsiContact {
    private final JSONObject entry;

    public XsiContact(JSONObject entry) {
        this.entry = entry;
    }

    private String text(String key) {
        return entry.optString(key, "");
    }

    public String getId() {
        return text("id");
    }

    public String getName() {
        return text("name");
    }

    /** The entry's directory number. */
    public String getNumber() {
        return text("number");
    }

    public NumberInfo getDirectoryNumber() {
        return getNumber().isEmpty() ? null : new NumberInfo(getNumber(), "");
    }

    public String getWorkNumber() {
        return text("workNumber");
    }

    public NumberInfo getWorkNumberInfo() {
        return new NumberInfo(getWorkNumber(), text("workLabel"));
    }

    public String getMobileNumber() {
        return text("mobileNumber");
    }

    public String getExtension() {
        return text("extension");
    }

    /** From the enterprise directory, with its full details. */
    public boolean isEnterprise() {
        return entry.optBoolean("enterprise");
    }

    public String getEmail() {
        return text("email");
    }

    public ArrayList<EmailAddress> getEmails() {
        ArrayList<EmailAddress> emails = new ArrayList<>();
        JSONArray addresses = entry.optJSONArray("emails");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            emails.add(new EmailAddress(addresses.optString(i)));
        }
        return emails;
    }

    public String getImAddress() {
        return text("imAddress");
    }

    public String getBridgeId() {
        return text("bridgeId");
    }

    public String getRoomId() {
        return text("roomId");
    }

    public String getAvatarId() {
        return text("avatarId");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XsiContact && getId().equals(((XsiContact) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
