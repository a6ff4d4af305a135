package com.belrito.android.testing;

import static org.junit.Assert.fail;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.xsilibrary.exception.XsiException;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waiting for the app's worker threads, and signing in (the app, or a second SIP client) as a user of the XSI data file. */
public final class TestSupport {
    public static final String ALICE = "alice";
    public static final String ALICE_PASSWORD = "alice-secret";
    public static final String BOB = "bob";
    public static final String BOB_PASSWORD = "bob-secret";

    private TestSupport() {
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds; fails after
     * ten seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Bob signed in to the chat server with a client of his own, the other party of chat tests. */
    public static XMPPConnection connectBob() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection bob = new XMPPConnection(config);
        bob.connect();
        bob.login(BOB, BOB_PASSWORD, "test");
        return bob;
    }

    /**
     * A second SIP client in this process, signing in with another account of the data file; the
     * saved session stays alice's.
     */
    public static VoIPManager secondPhone(String user, String password) {
        UserPreferences.saveSession(user, password);
        VoIPManager phone = new VoIPManager();
        phone.initSip(user, null, "second device");
        UserPreferences.saveSession(ALICE, ALICE_PASSWORD);
        phone.connectSip();
        return phone;
    }

    public static void loginAlice() throws XsiException {
        LoginManager.login(ALICE, ALICE_PASSWORD);
    }

    /** The first view under root that shows this text; null when none does. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first list under root; null when there is none. */
    public static ListView findListView(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
