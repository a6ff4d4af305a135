/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): one entry of
 * the user's call logs. Entries are equal when their ids are.
 */
package com.belrito.android.xsilibrary.core;

import org.json.JSONObject;

import java.util.Date;

public class CallLogEntry {
    private final JSONObject entry;

    public CallLogEntry(JSONObject entry) {
        this.entry = entry;
    }

    public String getId() {
        return entry.optString("id");
    }

    public String getNumber() {
        return entry.optString("number", "");
    }

    public String getName() {
        return entry.optString("name", "");
    }

    public boolean isMissed() {
        return "missed".equals(entry.optString("type"));
    }

    public boolean isReceived() {
        return "received".equals(entry.optString("type"));
    }

    public boolean isPlaced() {
        return "placed".equals(entry.optString("type"));
    }

    /** A call to one of the user's groups. */
    public boolean isGroupCall() {
        return entry.optBoolean("groupCall");
    }

    public boolean isHuntGroupCall() {
        return entry.optBoolean("huntGroupCall");
    }

    public String getHuntGroupName() {
        return entry.optString("huntGroupName", "");
    }

    /** How a group call ended, such as "answered elsewhere". */
    public String getStatus() {
        return entry.optString("status", "");
    }

    public Date getTime() {
        return new Date(entry.optLong("time"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CallLogEntry && getId().equals(((CallLogEntry) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
