/*
 * Stand-in for the SIP/media framework (see VoIPFactory): a client's configuration.
 */
package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

public final class BSVoIPConfig {
    private final String oid;
    private final String token;
    private final String dl;
    private final XsiSettings xsiSettings;

    /**
     * @param oid the line id, @param token the push device token (none: no VoIP push),
     * @param dl the device label, @param xsiSettings the user's account on the call server.
     */
    public BSVoIPConfig(String oid, String token, String dl, XsiSettings xsiSettings) {
        this.oid = oid;
        this.token = token;
        this.dl = dl;
        this.xsiSettings = xsiSettings;
    }

    public boolean isVoIPPushNotificationsEnabled() {
        return token != null && !token.isEmpty();
    }

    XsiSettings getXsiSettings() {
        return xsiSettings;
    }
}
