/*
 * Stand-in for the SIP/media framework (see VoIPFactory): one client with its connection state,
 * its calls by id and an in-process registrar shared by all clients.
 */
package com.belrito.voipclient;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class VoIPClient implements IVoIPClient {
    static final int FAIL_UNAUTHORIZED = 401;
    static final int FAIL_NO_NETWORK = 503;
    private static final Map<String, VoIPClient> registrar = new HashMap<>();
    private static final AtomicInteger nextCallId = new AtomicInteger(1);

    private final Delegate delegate;
    private boolean handlePush;
    private final IExternalStorage storage;
    private final Map<Integer, VoIPCall> calls = new ConcurrentHashMap<>();
    private BSVoIPConfig config;
    private UserProfileData profile;
    private Map<String, String> featureAccessCodes = new HashMap<>();
    private List<String> securityLevels = new ArrayList<>();
    private volatile int state = 0;
    private boolean regless;
    private volatile boolean released;
    private String authToken;
    private boolean startVideoMuted;
    private boolean nextCallIsEcho;
    private boolean wifiOnly;
    private boolean networkAvailable = true;

    VoIPClient(BSVoIPConfig config, boolean handlePush, Delegate delegate, IExternalStorage storage) {
        this.config = config;
        this.handlePush = handlePush;
        this.delegate = delegate;
        this.storage = storage;
        this.networkAvailable = readNetwork(false);
    }

    Delegate getDelegate() {
        return delegate;
    }

    void remove(VoIPCall call) {
        calls.remove(call.getCallId());
    }

    void add(VoIPCall call) {
        calls.put(call.getCallId(), call);
    }

    int newCallId() {
        return nextCallId.getAndIncrement();
    }

    IUri ownUri() {
        return new Uri(profile.getOwnPhoneNumber(), displayName());
    }

    private String displayName() {
        return (profile.getFirstName() + " " + profile.getLastName()).trim();
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public String getFACNumber(String serviceName) {
        return featureAccessCodes.get(serviceName);
    }

    @Override
    public void updateConfig(BSVoIPConfig newConfig) {
        synchronized (registrar) {
            boolean registered = registrar.containsValue(this);
            unregister();
            config = newConfig;
            handlePush = newConfig.isVoIPPushNotificationsEnabled();
            if (registered && authenticate()) {
                register();
            }
        }
    }

    @Override
    public void release() {
        released = true;
        endAllCalls();
        unregister();
        state = 0;
    }

    @Override
    public void setReglessInvites(int mode) {
        regless = true;
    }

    @Override
    public boolean signIn() {
        if (released || state == 1 || state == 2) {
            return false;
        }
        state = 1;
        delegate.post(new Runnable() {
            @Override
            public void run() {
                // A client released or signed out before its sign-in ran stays out.
                if (released || state != 1) {
                    return;
                }
                if (!networkAvailable) {
                    failSignIn(FAIL_NO_NETWORK);
                } else if (!authenticate()) {
                    failSignIn(FAIL_UNAUTHORIZED);
                } else {
                    synchronized (registrar) {
                        if (released || state != 1) {
                            return;
                        }
                        if (!regless) {
                            register();
                        }
                        state = 2;
                    }
                    delegate.dispatch(IVoIPDelegate.AllSignInOutHandler.class, h -> h.onSignIn(VoIPClient.this));
                }
            }
        });
        return true;
    }

    /** The server checks the account of the configuration and hands out its profile. */
    private boolean authenticate() {
        try {
            XsiClient xsi = new XsiClient(config.getXsiSettings());
            profile = xsi.getUserProfile();
            featureAccessCodes = xsi.getFeatureAccessCodes();
            securityLevels = xsi.getSecurityClassifications();
            return true;
        } catch (XsiException e) {
            return false;
        }
    }

    private void failSignIn(final int code) {
        state = 3;
        delegate.dispatch(IVoIPDelegate.AllSignInOutHandler.class, h -> h.onSignInFailed(VoIPClient.this, code));
    }

    @Override
    public boolean signOut() {
        if (state != 1 && state != 2) {
            return false;
        }
        state = 4;
        delegate.post(new Runnable() {
            @Override
            public void run() {
                endAllCalls();
                unregister();
                state = 0;
                delegate.dispatch(IVoIPDelegate.AllSignInOutHandler.class, h -> h.onSignOut(VoIPClient.this));
            }
        });
        return true;
    }

    /** Another client registered the same user: this one is signed out by the registrar. */
    private void forceSignOut(final int reason) {
        endAllCalls();
        state = 0;
        delegate.dispatch(IVoIPDelegate.AllSignInOutHandler.class, h -> h.onForcedSignOut(VoIPClient.this, reason));
    }

    private void register() {
        synchronized (registrar) {
            VoIPClient previous = registrar.get(key(profile.getUserId()));
            if (previous != null && previous != this) {
                previous.unregister();
                previous.forceSignOut(0);
            }
            for (String address : new String[] {profile.getUserId(), profile.getOwnPhoneNumber(), profile.getExtension()}) {
                if (address != null && !address.isEmpty()) {
                    registrar.put(key(address), this);
                }
            }
        }
    }

    private void unregister() {
        synchronized (registrar) {
            registrar.values().removeIf(client -> client == this);
        }
    }

    private void endAllCalls() {
        for (VoIPCall call : calls.values()) {
            call.endCall();
        }
    }

    static String key(String address) {
        String user = address.replaceFirst("^(sip|tel):", "");
        int at = user.indexOf('@');
        if (at >= 0) {
            user = user.substring(0, at);
        }
        String digits = user.replaceAll("[\\s().-]", "");
        return digits.matches("\\+?\\d+") ? digits : user.toLowerCase();
    }

    @Override
    public boolean handlePushNotification(HashMap<String, String> payload) {
        if (!handlePush || payload == null || payload.isEmpty()) {
            return false;
        }
        if (state == 0 || state == 3) {
            signIn();
        }
        return true;
    }

    @Override
    public IUri createUri(String address) {
        synchronized (registrar) {
            VoIPClient client = registrar.get(key(address));
            return client != null ? new Uri(address, client.displayName())
                    : new Uri(address, address);
        }
    }

    @Override
    public void setLMAuthToken(String token) {
        authToken = token;
    }

    @Override
    public void setStartVideoCallMuted(boolean muted) {
        startVideoMuted = muted;
    }

    @Override
    public IVoIPCall getCall(int callId) {
        return calls.get(callId);
    }

    @Override
    public IVoIPCall startCallWithUri(String uri, int callType) {
        if (state != 2 || (wifiOnly && !readNetwork(true))) {
            return null;
        }
        VoIPCall call = new VoIPCall(this, createUri(uri), false, callType == 1, startVideoMuted);
        add(call);
        VoIPClient callee;
        synchronized (registrar) {
            callee = nextCallIsEcho ? null : registrar.get(key(uri));
        }
        nextCallIsEcho = false;
        if (callee != null && callee != this && callee.state == 2) {
            VoIPCall incoming = new VoIPCall(callee, ownUri(), true, callType == 1, callee.startVideoMuted);
            call.link(incoming);
            callee.add(incoming);
            callee.delegate.dispatch(IVoIPDelegate.CallReceivedHandler.class, h -> h.onCallReceived(incoming, false));
        } else {
            call.answerLater();
        }
        return call;
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall call, IUri[] uris, boolean video) {
        VoIPCall conference = VoIPCall.conference(this, video);
        add(conference);
        conference.addParticipantToConferenceWithCalls(new IVoIPCall[] {call});
        conference.addParticipantToConferenceWithUris(uris);
        return conference;
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall call, IVoIPCall[] others, boolean video) {
        VoIPCall conference = VoIPCall.conference(this, video);
        add(conference);
        conference.addParticipantToConferenceWithCalls(new IVoIPCall[] {call});
        conference.addParticipantToConferenceWithCalls(others);
        return conference;
    }

    @Override
    public void changeSecurityClassificationLevel(String level) {
        if (securityLevels.contains(level)) {
            storage.put("securityClassificationLevel", level);
        }
    }

    @Override
    public String[] getSecurityClassificationAllowedLevels() {
        return securityLevels.toArray(new String[0]);
    }

    @Override
    public String getSecurityClassificationLevel() {
        return storage.get("securityClassificationLevel");
    }

    @Override
    public void refreshRenderers() {
        // no media: there is nothing to render
    }

    @Override
    public void setNextCallIsEcho(boolean echo) {
        nextCallIsEcho = echo;
    }

    @Override
    public void setCallsOnWiFiOnly(boolean onlyOnWifi) {
        wifiOnly = onlyOnWifi;
    }

    @Override
    public void forceUpdateNetworkState() {
        final boolean available = readNetwork(false);
        if (available == networkAvailable) {
            return;
        }
        networkAvailable = available;
        if (!available && state == 2) {
            state = 3;
        }
        delegate.dispatch(IVoIPDelegate.ConnectivityChangedHandler.class,
                h -> h.onConnectivityChanged(VoIPClient.this, available));
    }

    /** The device's network as Android reports it; with wifi, only a Wi-Fi network counts. */
    private static boolean readNetwork(boolean wifi) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && (!wifi || info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
