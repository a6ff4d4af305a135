/*
 * Stand-in for the SIP/media framework (see VoIPFactory): a registered or registration-less client.
 * Connection states: 0 idle, 1 signing in, 2 signed in, 3 failed or no network, 4 signing out.
 */
package com.belrito.voipclient;

import java.util.HashMap;

public interface IVoIPClient {
    int getConnectionState();

    String getFACNumber(String serviceName);

    void updateConfig(BSVoIPConfig config);

    void release();

    void setReglessInvites(int mode);

    boolean signIn();

    boolean signOut();

    boolean handlePushNotification(HashMap<String, String> payload);

    IUri createUri(String address);

    void setLMAuthToken(String token);

    void setStartVideoCallMuted(boolean muted);

    IVoIPCall getCall(int callId);

    IVoIPCall startCallWithUri(String uri, int callType);

    IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video);

    IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] calls, boolean video);

    void changeSecurityClassificationLevel(String level);

    String[] getSecurityClassificationAllowedLevels();

    String getSecurityClassificationLevel();

    void refreshRenderers();

    void setNextCallIsEcho(boolean echo);

    void setCallsOnWiFiOnly(boolean wifiOnly);

    void forceUpdateNetworkState();
}
