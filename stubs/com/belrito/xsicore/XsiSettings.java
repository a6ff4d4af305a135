/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): where the
 * server is and whose account is used.
 */
package com.belrito.xsicore;

public final class XsiSettings {
    private final String serverUrl;
    private final String userId;
    private final String password;

    public XsiSettings(String serverUrl, String userId, String password) {
        this.serverUrl = serverUrl;
        this.userId = userId;
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
