/*
 * Robolectric tests of the call and chat panels hosted by PanelHost, run with Alice signed in
 * through TestSupport and SIP and chat servers answering. open signs in, waits for SIP
 * registration, builds the host and registers its calls listener with the shared CallController;
 * close undoes this in reverse, ending every remaining call and waiting until none is left before
 * Bob's client is released and Alice signed out. Callbacks from the code under test are captured
 * as strings, either in the host's told list or, through recorder proxies, in this class's told
 * list, and tests poll them with await.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.fragments.FragmentHelper;
import com.belrito.android.common.listeners.ConnectionStateListener;
import com.belrito.android.common.notifications.NotificationCenter;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.testing.TestSupport;
import com.belrito.ucone.androidtablet.R;
import com.belrito.voipclient.IVoIPCall;
import com.welmelin.android.common.tabs.CallLogTabFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class CallPanelTest {
    /**
     * A Vector, so appends made from callback threads and the contains checks made by await's
     * polls are synchronized.
     */
    private final List<String> told = new Vector<>();
    private final CallController calls = CallController.getInstance();
    private ClientCommonApplication app;
    private ActivityController<PanelHost> screen;
    private PanelHost host;
    private VoIPManager bob;

    @Before
    public void open() throws Exception {
        TestSupport.loginAlice();
        app = ClientCommonApplication.getInstance();
        // The screen is built only after SIP registration, so every test starts with calls
        // possible.
        await("SIP signed in", app::isVoipRegistered);
        screen = Robolectric.buildActivity(PanelHost.class).setup();
        host = screen.get();
        calls.addActiveCallsUpdateListener(host.calls);
    }

    @After
    public void close() {
        // The listener is removed before the screen is torn down, so no call updates reach a
        // destroyed host.
        calls.removeActiveCallsUpdateListener(host.calls);
        screen.pause().stop().destroy();
        // The await after the loop waits until the controller lists no calls, so the next test
        // starts without any.
        for (Call call : calls.getAllCalls()) {
            calls.endCall(call.getId());
        }
        await("calls ended", () -> calls.getAllCalls().isEmpty());
        // bob is set only when a test had Bob call, so the other tests skip the release.
        if (bob != null) {
            bob.releaseClients();
        }
        LoginManager.logout();
    }

    /** Bob's SIP client in this process calls the number. */
    private IVoIPCall bobCalls(String number) {
        // Kept in the field so close releases Bob's clients even when the test fails afterwards.
        bob = TestSupport.secondPhone(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        await("bob signed in", bob::isSipConnected);
        return bob.startCall(number, false);
    }

    /** A listener of the type that records the calls it gets. */
    private <T> T recorder(Class<T> type) {
        // Each call on the proxy appends the method name, plus a space and the first argument when
        // there are arguments; e.g. onVoicemailArrived(2) becomes "onVoicemailArrived 2" and a
        // no-argument onMissedCall becomes "onMissedCall". Returning null suits methods that
        // return void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            told.add(method.getName() + (args == null ? "" : " " + args[0]));
            return null;
        }));
    }

    private View panel(int id) {
        // Looks inside the chat fragment of the communication panel; it throws
        // NullPointerException while that panel or its view is absent, which is why tests await
        // the panel first.
        return host.communication().getChatFragment().getView().findViewById(id);
    }

    @Test
    public void anIncomingCallShowsInThePanelToBeAnsweredTransferredAndEnded() {
        bobCalls("5550101");
        // Bob's call arrives asynchronously, so the panel, its chat fragment and the fragment's
        // view are all awaited before panel() is used.
        await("call panel", () -> host.communication() != null && host.communication().getChatFragment() != null
                && host.communication().getChatFragment().getView() != null);
        // The only call at this point, so index 0 is Bob's.
        Call call = calls.getAllCalls().get(0);
        assertTrue(host.told.contains("showCurrentCall " + call.getId()));
        panel(R.id.call_answer).performClick();
        // The transfer button becoming visible is taken as the sign that answering completed.
        await("answered", () -> panel(R.id.call_transfer).getVisibility() == View.VISIBLE);
        panel(R.id.call_transfer).performClick();
        // Tapping Transfer puts the controller into transfer chooser mode and starts an activity
        // with the action checked below; the test then supplies the number directly instead of
        // running a chooser.
        assertTrue(calls.getChooserMode().getRequestType() == ICallRequestMode.REQUEST_TRANSFER);
        assertEquals("ACTION_REQUESTN_NUMBER", shadowOf(host).getNextStartedActivity().getAction());
        calls.onNumberChosenTransferDirect(host, "5550177");
        // After the direct transfer the call list empties, the communication panel goes and the
        // host hears onCallEnded.
        await("transferred, panel closed", () -> calls.getAllCalls().isEmpty() && host.communication() == null
                && host.told.contains("onCallEnded"));
    }

    @Test
    public void callCommandsDialFeatureCodesAndTheRowsShowTheCalls() {
        // Four calls are started in this order: call pull, park retrieval, a link call with a
        // video parameter, and the test call.
        CallHelper helper = new CallHelper(host);
        helper.handleCallPull();
        helper.handleCallParkRetrieve();
        helper.makeUrlSchemeCall("5550199", Collections.singletonMap("video", "true"));
        helper.handleTestCall();
        CurrentCallsAdapter rows = new CurrentCallsAdapter(host);
        String numbers = "";
        for (int i = 0; i < rows.getCount(); i++) {
            numbers += rows.getItem(i).getNumber() + (rows.getItem(i).isVideo() ? "v " : " ");
        }
        // Each row adds its number followed by "v " for video or a space, so the expected string
        // lists the four calls in the order they were started, none marked as video.
        assertEquals("*11 *88 5550199 5550101 ", numbers);
        await("answered", () -> calls.getCurrentCall().getState() == IVoIPCall.STATE_ACTIVE);
        Call parked = calls.getCurrentCall();
        // performCallAction runs on its own thread while the test thread polls for the park below.
        new Thread(host.calls::performCallAction).start();
        // The call counts as parked once the SIP call manager no longer knows its id.
        await("parked", () -> calls.getSipCallManager().getCall(parked.getId()) == null);
        // After refreshing, the adapter is expected to hold three rows, and tapping the first must
        // make the host show that row's call.
        rows.refresh();
        rows.getView(0, null, new ListView(host)).performClick();
        assertTrue(rows.getCount() == 3 && host.told.contains("showCurrentCall " + rows.getItem(0).getId()));
    }

    @Test
    public void missedCallsVoicemailAndSipStateReachTheirListeners() {
        // Both recorders append to told, so one list gathers missed-call, voicemail and
        // connection-state callbacks.
        app.addNotificationListener(recorder(NotificationCenter.Listener.class));
        app.getConnectionManager().registerListener(recorder(ConnectionStateListener.class));
        // Taken as a baseline, so the check below needs only an increase of one.
        int missed = app.getMissedCallCount();
        IVoIPCall ringing = bobCalls("101");
        await("ringing", () -> calls.getAllCalls().size() == 1);
        // Bob hangs up while the call is still ringing, which must leave a missed call for Alice.
        bob.endCall(ringing.getCallId());
        await("missed", () -> told.contains("onMissedCall") && app.getMissedCallCount() == missed + 1);
        // Selecting the call log tab must mark missed calls read: the listener hears
        // onMissedCallRead, the count falls to zero and no notification is left.
        new CallLogTabFragment().onTabSelected();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(told.contains("onMissedCallRead") && app.getMissedCallCount() == 0 && shadowOf(notifications).size() == 0);
        calls.checkVoiceMail();
        // The voicemail check must report two messages, both to the listener and in the unread
        // count.
        await("voicemail", () -> told.contains("onVoicemailArrived 2") && app.getUnreadVoicemailCount() == 2);
        calls.getVoIPManager().disconnectSip();
        // With SIP disconnected the listener must hear refreshCallState, and
        // areAllServicesAvailable turns false because its VoIP clause fails while VoIP is enabled.
        await("SIP state told", () -> told.contains("refreshCallState") && !app.areAllServicesAvailable());
    }

    @Test
    public void aRoomChatShowsItsMessagesAndSendsOne() {
        // The nanosecond suffix gives each run its own room, so no other test's messages share it.
        String room = "panels-" + System.nanoTime() + "@conference.localhost";
        app.getXmppService().joinRoom(room);
        await("joined", () -> ChatManager.getInstance().getChat(room) != null
                && ((GroupChatBean) ChatManager.getInstance().getChat(room)).getRoom().getMultiUserChat().isJoined());
        // The room is made current before the panel is shown with init_chat set, so the panel
        // opens that chat.
        ChatManager.getInstance().setCurrentChat(room);
        Bundle args = new Bundle();
        args.putBoolean("init_chat", true);
        host.panels.showFragment(FragmentHelper.COMMUNICATION, args);
        await("chat panel", () -> host.communication().isChatShown()
                && host.communication().getChatFragment().getView() != null);
        ((TextView) panel(R.id.chat_input)).setText("hello room");
        panel(R.id.chat_send).performClick();
        ListView messages = (ListView) panel(R.id.chat_messages);
        // A sent message shows as one row, "alice: hello room", the sender's name followed by the
        // text.
        await("sent and shown", () -> messages.getCount() == 1 && "alice: hello room".equals(messages.getItemAtPosition(0)));
        panel(R.id.chat_close).performClick();
        // Closing is reported to the host as requestCloseChat with the room's id.
        assertTrue(host.told.contains("requestCloseChat " + room));
    }

    @Test
    public void theOwnStatusIsEdited() {
        PresenceEditActivity edit = Robolectric.setupActivity(PresenceEditActivity.class);
        ((RadioButton) edit.findViewById(R.id.presence_away)).setChecked(true);
        edit.findViewById(R.id.presence_save).performClick();
        // Saving must finish the edit screen and store away as Alice's own status in the presence
        // manager.
        assertTrue(edit.isFinishing() && app.getPresenceManager().getOwnStatus() == PresenceManager.STATUS_AWAY);
    }
}
