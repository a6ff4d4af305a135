/*
 * Tests of VoIPManager and SipConnectionManager, both taken from CallController after Alice signs
 * in. Setup waits until both report the SIP connection. Extra clients made by signInOther are kept
 * in `others` and released before logout in teardown. The tests cover sign-out and sign-in again,
 * a refused sign-in, incoming and missed calls, hold, resume, transfer and end, conferences, a
 * forced sign-out, network changes, the cellular setting, a talk-first transfer, unknown call ids,
 * and account values. Most checks poll with await because SIP events arrive asynchronously.
 */
package com.belrito.android.common.sip;

import static com.belrito.android.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.testing.TestSupport;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPConferenceCall;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoIPManagerTest {
    /**
     * Second clients made by signInOther are kept here so that teardown can release them before
     * logging Alice out.
     */
    private final List<VoIPManager> others = new ArrayList<>();
    private CallController controller;
    private VoIPManager voip;
    private SipConnectionManager connection;

    @Before
    public void signIn() throws Exception {
        TestSupport.loginAlice();
        controller = CallController.getInstance();
        voip = controller.getVoIPManager();
        connection = controller.getSipConnectionManager();
        // Both the connection manager and VoIPManager must report connected, because tests use
        // either one.
        await("SIP signed in", () -> connection.isConnected() && voip.isSipConnected());
    }

    @After
    public void signOut() {
        for (VoIPManager other : others) {
            other.releaseClients();
        }
        LoginManager.logout();
    }

    /** A second SIP client in this process, signed in with another account of the data file. */
    private VoIPManager signInOther(String user, String password) {
        VoIPManager other = TestSupport.secondPhone(user, password);
        others.add(other);
        return other;
    }

    @Test
    public void signOutReachesTheConnectionManager() {
        // disconnectSip returns true, and the sign-out shows up in the connection manager that the
        // controller holds.
        assertTrue(voip.disconnectSip());
        await("SIP signed out", () -> !connection.isConnected());
        voip.ensureSignedIn();
        await("SIP signed in again", connection::isConnected);
    }

    @Test
    public void aRefusedSignInPassesItsCodeOn() {
        // With the wrong password saved as the session, initSip and connectSip still return true;
        // the refusal arrives later as fail code 401, and the client stays signed out.
        UserPreferences.saveSession(TestSupport.ALICE, "wrong");
        assertTrue(voip.initSip(TestSupport.ALICE, null, "device"));
        assertTrue(voip.connectSip());
        await("sign-in failed", () -> connection.getSignInFailCode() == 401);
        assertFalse(voip.isSipConnected());
    }

    @Test
    public void anIncomingCallReachesTheCallManager() {
        // Bob's client calls 5550101, and the test expects that call to be the only one Alice's
        // controller sees.
        VoIPManager bob = signInOther(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        await("bob signed in", bob::isSipConnected);
        assertNotNull(bob.startCall("5550101", false));
        await("incoming call", () -> controller.getAllCalls().size() == 1);
        Call call = controller.getAllCalls().get(0);
        assertTrue(call.isIncoming());
        assertEquals("Bob Baker", call.getName());
        // The call is answered by the id that the controller's Call reports.
        voip.acceptPrimaryAudioCall(call.getId());
        await("answered", () -> call.getState() == IVoIPCall.STATE_ACTIVE);
    }

    @Test
    public void aCallerHangingUpBeforeAnswerPostsAMissedCall() {
        // The starting count is read first, so the check below asks for exactly one more missed
        // call, however many there were before.
        int missed = controller.getAppNotificationManager().getMissedCallCount();
        VoIPManager bob = signInOther(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        await("bob signed in", bob::isSipConnected);
        IVoIPCall outgoing = bob.startCall("101", false);
        await("ringing", () -> controller.getAllCalls().size() == 1);
        bob.endCall(outgoing.getCallId());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification must be posted after Bob hangs up before answer, and only then is the
        // call list expected to empty.
        await("missed-call notification", () -> shadowOf(notifications).size() == 1);
        await("missed call gone", () -> controller.getAllCalls().isEmpty());
        assertEquals(missed + 1, controller.getAppNotificationManager().getMissedCallCount());
    }

    @Test
    public void aPlacedCallIsHeldResumedTransferredAndEnded() {
        Call call = controller.startCall("5550188", false);
        await("answered", () -> call.getState() == IVoIPCall.STATE_ACTIVE);
        // A one-element array lets the lambda store the callback's success flag; "held" is reached
        // only when the call is held and the callback reported success.
        final boolean[] finished = new boolean[1];
        voip.holdCall(call.getId(), (c, success) -> finished[0] = success);
        await("held", () -> call.isHeld() && finished[0]);
        // resumeCall accepts a null callback; the resume is seen through the call state.
        voip.resumeCall(call.getId(), null);
        await("resumed", () -> call.getState() == IVoIPCall.STATE_ACTIVE);
        voip.transferCallToUri(call.getId(), "5550177");
        await("transferred", () -> controller.getAllCalls().isEmpty());
        Call second = controller.startCall("5550166", false);
        await("answered", () -> second.getState() == IVoIPCall.STATE_ACTIVE);
        voip.endCall(second.getId());
        await("ended", () -> controller.getAllCalls().isEmpty());
    }

    @Test
    public void aConferenceIsStartedAndExtended() {
        Call call = controller.startCall("5550155", false);
        IUri second = voip.createUri("5550144");
        // The existing call plus one added address gives two participants.
        IVoIPConferenceCall conference = voip.startConferenceWithUris(call.getId(), new IUri[] {second}, false);
        assertEquals(2, conference.getParticipants().length);
        voip.addUrisToConference(conference.getCallId(), new IUri[] {voip.createUri("5550133")});
        // The added address becomes the third participant, at index 2.
        assertEquals("5550133", conference.getParticipants()[2].getAddress());
    }

    @Test
    public void aForcedSignOutSignsTheAppOut() {
        // A second client signs in with Alice's own account, and the app is then expected to sign
        // out and clear its saved session.
        signInOther(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        await("app signed out, session cleared",
                () -> !ClientCommonApplication.getInstance().isLoggedIn() && !UserPreferences.hasSavedSession());
    }

    @Test
    public void networkChangesReachSipWhichSignsInAgainEvenAfterASignInFailedWithoutNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Removing the active network and broadcasting CONNECTIVITY_ACTION makes SIP disconnect;
        // the same intent is broadcast again once the network is restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
        await("disconnected", () -> !connection.isConnected());
        // Without a network startCall returns null, and signing in fails with code 503.
        assertNull(voip.startCall("5550122", false));
        assertTrue(voip.initSip(TestSupport.ALICE, null, "device"));
        voip.connectSip();
        await("sign-in failed", () -> connection.getSignInFailCode() == 503);
        shadowOf(manager).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
        // The call park code coming back as well as the connection shows that the account's values
        // were loaded on the new sign-in.
        await("signed in again", () -> connection.isConnected() && "*68".equals(voip.getCallParkCode()));
    }

    @Test
    public void signingInWithVoipOverCellularOffKeepsCallsOffTheMobileNetwork() throws Exception {
        // The setting is changed before signing in again, so the new session starts with calls
        // kept off the mobile network and startCall returns null until setWifiOnlyCalls(false).
        UserPreferences.setVoipOverCellularEnabled(false);
        TestSupport.loginAlice();
        await("SIP signed in", () -> connection.isConnected() && voip.isSipConnected());
        assertNull(voip.startCall("5550122", false));
        voip.setWifiOnlyCalls(false);
        assertNotNull(voip.startCall("5550122", false));
    }

    @Test
    public void aTalkFirstTransferPutsTheCallerThroughToANumberOutside() {
        VoIPManager bob = signInOther(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        await("bob signed in", bob::isSipConnected);
        bob.startCall("5550101", false);
        await("incoming call", () -> controller.getAllCalls().size() == 1);
        Call call = controller.getAllCalls().get(0);
        voip.acceptPrimaryAudioCall(call.getId());
        await("answered", () -> call.getState() == IVoIPCall.STATE_ACTIVE);
        // Chooser mode must be started before the talk-first choice; no host is passed.
        controller.startChooserMode(2);
        controller.onNumberChosenTransferTalkFirst(null, "5550166");
        await("handed over", () -> controller.getAllCalls().isEmpty());
        IUri[] through = new IUri[1];
        await("bob talks to 5550166", () -> {
            // Bob's call id is not known to the test, so it tries holding ids from Alice's call id
            // through four above it. The callback records the remote address of whichever hold
            // succeeds, and the wait ends when that address is 5550166.
            for (int id = call.getId(); id < call.getId() + 5; id++) {
                bob.holdCall(id, (held, done) -> through[0] = done ? held.getRemoteUri() : through[0]);
            }
            return through[0] != null && "5550166".equals(through[0].getAddress());
        });
    }

    @Test
    public void callsThatNoLongerExistAreIgnored() {
        // Id 9999 belongs to no call, so these requests change nothing; rotateCamera returns false
        // and no call appears.
        voip.holdCall(9999, null);
        voip.endCall(9999);
        assertFalse(voip.rotateCamera(9999, 90));
        voip.startCallRecording(9999);
        assertTrue(controller.getAllCalls().isEmpty());
    }

    @Test
    public void featureCodesPushAndSecurityLevelsComeFromTheServerAccount() {
        assertEquals("*68", voip.getCallParkCode());
        assertEquals("*88", voip.getCallParkRetrieveCode());
        // An empty map is not handled; after updateConfig with a push token, a map with an event
        // of "call" is.
        assertFalse(voip.handlePushNotification(new HashMap<>()));
        voip.updateConfig(TestSupport.ALICE, "push-token", "device");
        assertTrue(voip.handlePushNotification(new HashMap<>(java.util.Map.of("event", "call"))));
        // "Secret" is not taken, so the level stays null; "Confidential" is taken, and two levels
        // are allowed in all.
        voip.changeSecurityClassificationLevel("Secret");
        assertNull(voip.getSecurityLevel());
        voip.changeSecurityClassificationLevel("Confidential");
        assertEquals("Confidential", voip.getSecurityLevel());
        assertEquals(2, voip.getAllowedSecurityLevels().length);
    }
}
