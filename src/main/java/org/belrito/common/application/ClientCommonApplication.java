/*
 * Holds the application-wide state: the signed-in call-server session (client, profile and
 * configuration), a foreground flag, and managers for chat, presence, messages, notifications,
 * settings and images that are built on first request. onCreate stores the instance for the static
 * getInstance and isXmppEnabled, loads a configuration, and registers a connectivity receiver that
 * passes each network change to the VoIP manager. onLoggedIn and onLoggedOut set and clear the
 * session that isLoggedIn and the availability checks read. The lazy getters share the instance's
 * monitor, so each manager is built at most once however many threads ask for it.
 */
package org.belrito.common.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.belrito.android.common.activity.MainActivity;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatCallManager;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.core.LicenseManager;
import com.belrito.android.common.core.UrlSchemeEvent;
import com.belrito.android.common.display.images.DirectoryImageLoader;
import com.belrito.android.common.images.avatars.AvatarLoader;
import com.belrito.android.common.notifications.NotificationCenter;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.groupchat.MessageStore;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.groupchat.XmppService;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucone.androidtablet.R;

/**
 * The application: holds the signed-in session and the app-wide managers.
 */
public class ClientCommonApplication extends Application {
    /**
     * Set in onCreate and never cleared, so getInstance and isXmppEnabled see null only before the
     * application object has been created.
     */
    private static ClientCommonApplication instance;
    private final ActivityTracker activityTracker = new ActivityTracker();
    /**
     * The session fields are volatile because onLoggedIn and onLoggedOut write them while other
     * threads read them without a lock.
     */
    private volatile XsiClient xsiClient;
    private volatile UserProfileData userProfileData;
    private volatile UcConfiguration configuration;

    /** Whether one of the app's screens is in the foreground. */
    public static final class ActivityTracker {
        /**
         * Written by onActivityResumed, onActivityStopped and setInBackground with no lock;
         * volatile makes each write visible to hasFocus on any thread, and the latest write
         * decides.
         */
        private volatile boolean inForeground;

        public void onActivityResumed() {
            inForeground = true;
        }
    }

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Loaded at start-up so isConfigurationLoaded and isVoipEnabled can answer before any
        // sign-in; onLoggedIn later replaces it with the session's configuration.
        configuration = UcConfiguration.load(this);
        // The returned controller is discarded; the call is made for whatever
        // CallController.getInstance does on first use, before the receiver below or any getter
        // reaches it.
        CallController.getInstance();
        // The SIP layer hears of each change of the network; it tells the app when it lost or regained it.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread for each CONNECTIVITY_ACTION broadcast; since that
                // broadcast is sticky, registering also delivers the current one at once.
                CallController.getInstance().getVoIPManager().forceNetworkUpdate();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public CallController getCallController() {
        return CallController.getInstance();
    }

    public void onLoggedIn(XsiClient client, UserProfileData profile, UcConfiguration uc) {
        configuration = uc;
        userProfileData = profile;
        // The client is written last: isLoggedIn tests it, and a thread whose volatile read sees
        // the new client also sees the configuration and profile written before it.
        xsiClient = client;
    }

    public void onLoggedOut() {
        // Clearing the client first turns isLoggedIn false before the profile goes; the
        // configuration is kept, so isVoipEnabled, isXmppEnabled and isConfigurationLoaded still
        // answer from the last session after sign-out.
        xsiClient = null;
        userProfileData = null;
    }

    public boolean isLoggedIn() {
        return xsiClient != null;
    }

    public boolean isConfigurationLoaded() {
        return configuration != null;
    }

    public XsiClient getXsiClient() {
        return xsiClient;
    }

    public UserProfileData getUserProfileData() {
        return userProfileData;
    }

    public UcConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isVoipEnabled() {
        return configuration != null && configuration.isVoipEnabled();
    }

    public boolean isVoipRegistered() {
        // Asks the SIP connection manager directly, so this can be true even when the
        // configuration disables VoIP; isVoipAvailable combines both checks.
        return CallController.getInstance().getSipConnectionManager().isConnected();
    }

    public boolean isVoipAvailable() {
        return isVoipEnabled() && isVoipRegistered();
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public void onActivityStopped() {
        // Clears the flag that onActivityResumed sets; no count of open screens is kept, so
        // whichever of the two calls came last decides what hasFocus returns.
        activityTracker.inForeground = false;
    }

    public boolean hasFocus() {
        return activityTracker.inForeground;
    }

    /**
     * Each of these is built by its synchronized getter on first request and kept afterwards; the
     * fields are only read and written under the instance's monitor.
     */
    private XmppService xmppService;
    private XmppContactManager xmppContactManager;
    private PresenceManager presenceManager;
    private MessageStore messageStore;
    private NotificationCenter notifier;
    private ChatCallManager chatCallManager;
    private AppSettings settings;

    /** Whether the configuration of the signed-in session enables chat (XMPP). */
    public static boolean isXmppEnabled() {
        // Reads the instance once into a local, so the null check and the use refer to the same
        // object; answers false before onCreate or when no configuration is loaded.
        ClientCommonApplication app = instance;
        return app != null && app.configuration != null && app.configuration.isXmppEnabled();
    }

    public boolean isXmppConnected() {
        // Goes through getXmppService, so asking the state creates the service if none exists yet
        // rather than failing on null.
        return getXmppService().isConnected();
    }

    public boolean isXmppConnecting() {
        return getXmppService().isConnecting();
    }

    /**
     * Check and create happen under the instance's monitor, so two threads asking at once still
     * receive the same single service.
     */
    public synchronized XmppService getXmppService() {
        if (xmppService == null) {
            xmppService = new XmppService();
        }
        return xmppService;
    }

    public synchronized XmppContactManager getXmppContactManager() {
        if (xmppContactManager == null) {
            xmppContactManager = new XmppContactManager();
        }
        return xmppContactManager;
    }

    public synchronized PresenceManager getPresenceManager() {
        if (presenceManager == null) {
            presenceManager = new PresenceManager();
        }
        return presenceManager;
    }

    public synchronized MessageStore getMessageStore() {
        if (messageStore == null) {
            messageStore = new MessageStore(this);
        }
        return messageStore;
    }

    public synchronized NotificationCenter getNotifier() {
        if (notifier == null) {
            notifier = new NotificationCenter();
        }
        return notifier;
    }

    /**
     * Goes through getNotifier, so a listener can be added before anything else has asked for the
     * notification center.
     */
    public void addNotificationListener(NotificationCenter.Listener listener) {
        getNotifier().addListener(listener);
    }

    public void removeNotificationListener(NotificationCenter.Listener listener) {
        getNotifier().removeListener(listener);
    }

    public synchronized ChatCallManager getChatCallManager() {
        if (chatCallManager == null) {
            chatCallManager = new ChatCallManager();
        }
        return chatCallManager;
    }

    public synchronized AppSettings getSettings() {
        if (settings == null) {
            settings = new AppSettings();
        }
        return settings;
    }

    /** Tablets (smallest width 600dp and more) show two panels. */
    public boolean isTablet() {
        // Read from a boolean resource, so the device's resource qualifiers choose the value, not
        // code here.
        return getResources().getBoolean(R.bool.is_tablet);
    }

    private AvatarLoader avatarLoader;
    private DirectoryImageLoader directoryImageLoader;

    public synchronized AvatarLoader getAvatarLoader() {
        if (avatarLoader == null) {
            avatarLoader = new AvatarLoader();
        }
        return avatarLoader;
    }

    public synchronized DirectoryImageLoader getDirectoryImageLoader() {
        if (directoryImageLoader == null) {
            directoryImageLoader = new DirectoryImageLoader();
        }
        return directoryImageLoader;
    }

    public LicenseManager getLicense() {
        return LicenseManager.getInstance();
    }

    private final ConnectionManager connectionManager = new ConnectionManager();
    private volatile UrlSchemeEvent pendingUrlSchemeEvent;

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public int getUnreadVoicemailCount() {
        return CallController.getInstance().getUnreadVoicemailCount();
    }

    public int getMissedCallCount() {
        return CallController.getInstance().getAppNotificationManager().getMissedCallCount();
    }

    /**
     * VoIP is registered if enabled, XMPP connected if enabled, and incoming calls not blocked where
     * their warning is enabled.
     */
    public boolean areAllServicesAvailable() {
        // A disabled service counts as fine; e.g. VoIP enabled and registered with XMPP enabled
        // but not connected gives true && false, so false. The last clause fails only when the
        // warning is enabled and the connection manager reports incoming calls blocked.
        return (!isVoipEnabled() || isVoipRegistered()) && (!isXmppEnabled() || isXmppConnected())
                && !(configuration.isIncomingCallsWarningEnabled()
                        && connectionManager.isIncomingCallsBlocked());
    }

    public void setInBackground(boolean inBackground) {
        // Writes the same flag as the tracker: setInBackground(true) stores false, so hasFocus
        // then reports false until a screen resumes.
        activityTracker.inForeground = !inBackground;
    }

    /** A call asked for through a link, waiting for the main screen; null when none waits. */
    public UrlSchemeEvent getPendingUrlSchemeEvent() {
        return pendingUrlSchemeEvent;
    }

    public void setPendingUrlSchemeEvent(UrlSchemeEvent event) {
        // Volatile, so an event stored on one thread is seen by whichever thread reads it later;
        // passing null clears it.
        pendingUrlSchemeEvent = event;
    }

    private static volatile MainActivity mainActivity;

    /** The main screen now showing; null before it starts. */
    public static void setMainActivity(MainActivity activity) {
        // Static and volatile, so the screen stored last is visible to every thread; each call
        // replaces the previous one.
        mainActivity = activity;
    }
}
