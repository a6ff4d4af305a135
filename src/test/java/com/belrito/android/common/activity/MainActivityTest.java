/*
 * End-to-end Robolectric tests of MainActivity and the screens it opens, run with Alice, and in
 * some tests Bob, as users from TestSupport while SIP, chat and call servers answer. start builds
 * an activity through setup and records its controller, next follows the intent a screen started
 * and checks its class, and signedIn signs Alice in and waits for SIP and chat before starting the
 * main screen; panel finds a fragment by tag. signOut tears every recorded screen down, closes
 * Bob's chat connection and phone when a test made them, and signs out, so tests do not carry
 * state into each other. Tests with the TABLET qualifier run the same flows in the tablet layout.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.testing.TestSupport.await;
import static com.belrito.android.testing.TestSupport.findListView;
import static com.belrito.android.testing.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.testing.TestSupport;
import com.belrito.android.xsilibrary.core.ServiceData;
import com.belrito.ucone.androidtablet.R;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    /**
     * Every screen started through start, in order, so signOut can destroy each; started.get(0) is
     * the main screen in tests that begin with signedIn.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ClientCommonApplication app;
    private XMPPConnection bob;
    private VoIPManager bobPhone;

    @Before
    public void application() {
        app = ClientCommonApplication.getInstance();
    }

    @After
    public void signOut() {
        for (ActivityController<?> screen : started) {
            // A screen that is already finishing is destroyed directly, without pause and stop.
            if (!screen.get().isFinishing()) {
                screen.pause().stop();
            }
            screen.destroy();
        }
        if (bob != null) {
            bob.disconnect();
        }
        if (bobPhone != null) {
            bobPhone.releaseClients();
        }
        LoginManager.logout();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start, resume and visible, as a screen the user
        // sees.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // Removes and returns the oldest started intent not yet taken, so a second call returns
        // the next one; when nothing was started it is null and the line below throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Starting with the same intent carries its action and extras into the new screen.
        return start(expected, intent);
    }

    private MainActivity signedIn() throws Exception {
        TestSupport.loginAlice();
        // Both services are awaited, so the main screen starts with SIP and chat already
        // connected.
        await("SIP and chat", () -> app.isVoipRegistered() && app.isXmppConnected());
        return start(MainActivity.class, null);
    }

    private static Fragment panel(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void signInThroughTheLauncher() {
        // With no session, the launcher starts the login screen, which next then builds.
        LoginActivity login = next(start(LauncherActivity.class, null), LoginActivity.class);
        // Tapping sign-in with empty fields must show the prompt below rather than sign in.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Enter your user name and password.",
                ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        ((EditText) login.findViewById(R.id.login_user)).setText(TestSupport.ALICE);
        ((EditText) login.findViewById(R.id.login_password)).setText(TestSupport.ALICE_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so next can still take it.
        await("signed in", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        // After sign-in the contacts tab is selected and the call, chat and room tabs exist, while
        // the history tab is left out.
        assertTrue(main.tabsAdapter.getTab("contacts").isSelected());
        for (String tag : new String[] {"call", "im", "rooms"}) {
            assertTrue(tag, main.tabsAdapter.getTab(tag) != null);
        }
        assertNull("no call-log licence", main.tabsAdapter.getTab("history"));
    }

    @Test
    public void signingInThroughTheLauncherShowsTheConfiguredTabsOnAPhone() {
        signInThroughTheLauncher();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void signingInThroughTheLauncherShowsTheConfiguredTabsOnATablet() {
        signInThroughTheLauncher();
    }

    @Test
    public void aSavedSessionReconnectsAndWithoutOneTheLauncherTakesOver() throws Exception {
        UserPreferences.saveSession(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        // Holding the monitor of XsiServer's class object blocks any code that synchronizes on
        // that class until the main screen has been built; the monitor is released on leaving the
        // block.
        synchronized (Class.forName("com.belrito.android.xsilibrary.XsiServer")) {
            start(MainActivity.class, null); // the call server answers after the screen is built
        }
        // The screen signs in from the saved session.
        await("reconnected", () -> app.isLoggedIn());
        LoginManager.logout();
        // With no session, the main screen finishes at once and hands over to the launcher.
        MainActivity main = start(MainActivity.class, null);
        assertTrue(main.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerOpensItsScreensAndSigningOutEndsTheSession() throws Exception {
        MainActivity main = signedIn();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        ArrayList<String> opened = new ArrayList<>();
        // Position 0 is skipped; each other row is tapped once and what it started is recorded: a
        // screen's class name, the data of an intent without a component such as the help link, or
        // null when nothing started.
        for (int position = 1; position < drawer.getAdapter().getCount(); position++) {
            drawer.performItemClick(null, position, 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            opened.add(started == null ? null : started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getDataString());
        }
        assertTrue(opened.contains(CallSettingsActivity.class.getName()));
        assertTrue(opened.contains(PreferencesActivity.class.getName()));
        assertTrue(opened.contains(AboutActivity.class.getName()));
        // The About screen is also started on its own here to check its version text.
        assertTrue(findText(start(AboutActivity.class, null).getWindow().getDecorView(), "Tablet Client 1.0") != null);
        assertTrue(opened.contains("http://localhost/help"));
        // One of the drawer rows placed a call, seen as the first call with number 5550101.
        assertEquals("the test call", "5550101", CallController.getInstance().getAllCalls().get(0).getNumber());
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        // Signing out starts the login screen and then the progress screen; the login intent is
        // taken first, then next takes the progress one.
        await("sign-out screen", () -> shadowOf(main).peekNextStartedActivity().getComponent()
                .getClassName().equals(LoginActivity.class.getName()));
        Intent logout = shadowOf(main).getNextStartedActivity();
        ProgressActivity spinner = next(main, ProgressActivity.class);
        // The login screen is started with that intent; the await then checks that the session and
        // the saved one are gone and that the spinner is finishing.
        start(LoginActivity.class, logout);
        await("session gone, spinner closed",
                () -> !app.isLoggedIn() && !UserPreferences.hasSavedSession() && spinner.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aContactTapOpensItsCardAndANotificationOpensItsChat() throws Exception {
        MainActivity main = signedIn();
        ExtendedContact contact = new ExtendedContact();
        contact.setDisplayName("Panel Contact");
        contact.addWorkNumber(new ContactNumber("5550177"));
        main.onContactSelected(contact);
        // On a tablet the card is shown as the main screen's contact detail fragment.
        await("card", () -> panel(main, "CONTACT_DETAIL_FRAGMENT_TAG") instanceof ContactCardFragment);
        // Called for its effect with the result discarded, so a chat with Bob is present before
        // the notification intent names him.
        ChatManager.getInstance().getChat(new XmppContact("bob@localhost", "Bob"));
        // The intent carries the action and contact extra of a chat-message notification;
        // onNewIntent is called directly, as when the notification is tapped.
        main.onNewIntent(new Intent("action_xmpp_message")
                .putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", "bob@localhost"));
        await("chat", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") != null);
        assertEquals("bob@localhost", ChatManager.getInstance().getCurrentChat().getId());
    }

    @Test
    public void aGroupChatFromTheChooserResultGetsItsMessagesCountedOnTheChatTab() throws Exception {
        MainActivity main = signedIn();
        bob = TestSupport.connectBob();
        BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        // Collects each room Bob is invited to, so the room the main screen creates can be read
        // back.
        MultiUserChat.addInvitationListener(bob, (c, room, inviter, reason, password, m) -> invitations.add(room));
        ArrayList<String> buddies = new ArrayList<>();
        buddies.add("bob@localhost");
        // Hands the main screen the result a buddy chooser returns: an empty session id and Bob as
        // the only selected buddy.
        main.onActivityResult(2678, Activity.RESULT_OK, new Intent().putExtra("SESSION_ID_EXTRA", "")
                .putStringArrayListExtra("SELECTED_BUDDIES_EXTRA", buddies));
        // Waits up to ten seconds for the invitation; null when none came.
        String roomJid = invitations.poll(10, TimeUnit.SECONDS);
        assertTrue(ChatManager.getInstance().getChat(roomJid) instanceof GroupChatBean);
        await("room opened", () -> ChatManager.getInstance().getCurrentChat() != null
                && roomJid.equals(ChatManager.getInstance().getCurrentChat().getId()));
        // Alice switches to her one-to-one chat with Bob, so the room message that follows arrives
        // for a chat not shown and counts as unread.
        ChatManager.getInstance().setCurrentChat(ChatManager.getInstance().getChat(new XmppContact("bob@localhost", "Bob")));
        MultiUserChat room = new MultiUserChat(bob, roomJid);
        room.join(TestSupport.BOB);
        room.sendMessage("hello");
        TextView badge = (TextView) main.tabsAdapter.getTab("im").getCustomView().findViewById(R.id.tab_badge);
        // One unread room message must put "1" on the chat tab's badge.
        await("chat badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
    }

    /** Dials the number on the dialpad tab; the call shows in the call panel once answered. */
    private Call dial(MainActivity main, String number) {
        main.tabsAdapter.selectTab("call");
        View dialpad = main.tabsAdapter.getFragment("call").getView();
        ((EditText) dialpad.findViewById(R.id.number_text)).setText(number);
        dialpad.findViewById(R.id.call_button).performClick();
        // Index 0 is the dialled call when no other call existed before dialling.
        Call call = CallController.getInstance().getAllCalls().get(0);
        // Waits until the call is active and the main screen shows its current-calls layout.
        await("current call shown", () -> call.getState() == IVoIPCall.STATE_ACTIVE
                && main.currentCallsLayout.getVisibility() == View.VISIBLE);
        // The call panel counts as ready once its Transfer text is found.
        await("call panel", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") != null
                && findText(panel(main, "COMMUNICATION_FRAGMENT_TAG").getView(), "Transfer") != null);
        return call;
    }

    /** Transfer (or New call) in the call panel: the main screen goes into chooser mode and shows the chooser. */
    private View requestNumber(MainActivity main, String button) {
        // The intent that the button started is handed to onNewIntent, as the system does for a
        // running screen, which puts the main screen into chooser mode.
        findText(panel(main, "COMMUNICATION_FRAGMENT_TAG").getView(), button).performClick();
        main.onNewIntent(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isChooserMode());
        await("chooser", () -> panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG") != null
                && panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG").getView() != null);
        return panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG").getView();
    }

    /** The tab's view, once the pager has made it. */
    private static View tab(MainActivity main, String tag) {
        // Selecting the tab makes the pager create its fragment, which is awaited along with its
        // view.
        main.tabsAdapter.selectTab(tag);
        await(tag + " tab", () -> main.tabsAdapter.getFragment(tag) != null && main.tabsAdapter.getFragment(tag).getView() != null);
        return main.tabsAdapter.getFragment(tag).getView();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aDialledCallIsTransferredToANumberChosenOnTheDialpadInChooserMode() throws Exception {
        MainActivity main = signedIn();
        dial(main, "5550188");
        View chooser = requestNumber(main, "Transfer");
        // While a number is being chosen, the chat tab is removed.
        assertNull("no chat tab while choosing", main.tabsAdapter.getTab("im"));
        View dialpad = tab(main, "call");
        ((EditText) dialpad.findViewById(R.id.number_text)).setText("5550177");
        TextView choose = (TextView) dialpad.findViewById(R.id.call_button);
        // In chooser mode the dialpad's button reads Choose and picks the number instead of
        // calling: the call count stays at one.
        assertEquals("Choose", choose.getText().toString());
        choose.performClick();
        assertEquals(1, CallController.getInstance().getAllCalls().size());
        // Accepting in the chooser transfers the call to the chosen number; the call list empties
        // and chooser mode ends, bringing the chat tab back.
        chooser.findViewById(R.id.first_accept_button).performClick();
        await("transferred", () -> CallController.getInstance().getAllCalls().isEmpty());
        assertFalse(main.isChooserMode());
        assertTrue(main.tabsAdapter.getTab("im") != null);
        menuOpensTheDrawer(main);
    }

    /** Once the drawer is free, the menu button opens it; its slide goes on frame by frame, as drawing does. */
    private static void menuOpensTheDrawer(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The menu is pressed only once the drawer is unlocked, as a locked drawer does not open.
        await("drawer free", () -> drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
        // android.R.id.home is the action bar's home button.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        await("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void aCallsEndKeepsTheTabShownAndEndsARequestForANumber() throws Exception {
        MainActivity main = signedIn();
        CallController calls = CallController.getInstance();
        // Ending the dialled call must close the call panel.
        calls.endCall(dial(main, "5550188").getId());
        await("panel closed", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") == null);
        // Moves the main looper one second ahead so tasks posted with a delay after the call's end
        // have run before the tab is checked.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue("still on the dialpad", main.tabsAdapter.getTab("call").isSelected());
        Call call = dial(main, "5550188");
        requestNumber(main, "New call");
        // Ending the call during a New call request must end the request: chooser mode off,
        // chooser fragment removed and the chat tab back.
        calls.endCall(call.getId());
        await("out of chooser mode", () -> !main.isChooserMode() && panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG") == null);
        assertTrue(main.tabsAdapter.getTab("im") != null);
    }

    private static ListView contacts(MainActivity main) {
        // The list view of the contacts tab's fragment.
        return (ListView) main.tabsAdapter.getFragment("contacts").getView().findViewById(android.R.id.list);
    }

    /** Taps the contacts tab's row that shows the text, once it shows. */
    private static void tapContact(MainActivity main, String text) {
        ListView list = contacts(main);
        await(text + " listed", () -> findText(list, text) != null);
        // The row's position comes from the view holding the text, and it is passed as both
        // position and id.
        int position = list.getPositionForView(findText(list, text));
        list.performItemClick(null, position, position);
    }

    private static ContactCardFragment card(MainActivity main) {
        await("card", () -> panel(main, "CONTACT_DETAIL_FRAGMENT_TAG") instanceof ContactCardFragment
                && panel(main, "CONTACT_DETAIL_FRAGMENT_TAG").getView() != null);
        return (ContactCardFragment) panel(main, "CONTACT_DETAIL_FRAGMENT_TAG");
    }

    private void fillContactForm(MainActivity main, String name, String address) {
        // The form is the next screen the main screen started.
        ContactAddActivity form = next(main, ContactAddActivity.class);
        ((EditText) form.findViewById(R.id.contact_name)).setText(name);
        ((EditText) form.findViewById(R.id.contact_im_address)).setText(address);
        form.findViewById(R.id.contact_save).performClick();
    }

    private static List<Object> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Copies the adapter's items into a list, so all rows can be compared at once with
        // List.of.
        Object[] rows = new Object[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = adapter.getItem(i);
        }
        return Arrays.asList(rows);
    }

    /**
     * With the chat tab shown, Alice opens a chat with Bob as his card does; they talk; back closes
     * it; Bob's next message is unread until Alice opens the chat from its row.
     */
    private ListView chatWithBob(MainActivity main) throws Exception {
        bob = TestSupport.connectBob();
        // Captures chat messages that reach Bob, to check what Alice sends.
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        main.tabsAdapter.selectTab("im");
        ExtendedContact contact = new ExtendedContact();
        contact.addJid("bob@localhost");
        main.openChatWithContact(contact);
        ListView chats = (ListView) main.tabsAdapter.getFragment("im").getView().findViewById(android.R.id.list);
        // One row in the chat tab and a shown chat panel mean the chat opened.
        await("chat listed and shown", () -> chats.getAdapter().getCount() == 1
                && panel(main, "COMMUNICATION_FRAGMENT_TAG") != null && panel(main, "COMMUNICATION_FRAGMENT_TAG").getView() != null);
        View chat = panel(main, "COMMUNICATION_FRAGMENT_TAG").getView();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("hello");
        chat.findViewById(R.id.chat_send).performClick();
        // Bob must receive "hello" within ten seconds; nextResult takes milliseconds.
        assertEquals("hello", ((Message) toBob.nextResult(10000)).getBody());
        ListView messages = (ListView) chat.findViewById(R.id.chat_messages);
        await("sent", () -> List.of("alice: hello").equals(rows(messages)));
        // Bob's reply is addressed to Alice's full address with resource android.
        Message reply = new Message("alice@localhost/android", Message.Type.chat);
        reply.setBody("hi");
        bob.sendPacket(reply);
        await("answered", () -> List.of("alice: hello", "bob: hi").equals(rows(messages)));
        // The chat is open, so nothing counts as unread.
        assertEquals(0, ChatManager.getInstance().getUnreadCount());
        main.onBackPressed();
        await("closed", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") == null);
        // After back, the chat remains only on a tablet: a chat for Bob must exist exactly when
        // isTablet is true.
        assertEquals(app.isTablet(), ChatManager.getInstance().getChat("bob@localhost") != null);
        // The same reply sent again arrives with the chat closed, so it counts as unread and
        // raises a notification.
        bob.sendPacket(reply);
        TextView badge = (TextView) main.tabsAdapter.getTab("im").getCustomView().findViewById(R.id.tab_badge);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag bob@localhost and id 2.
        await("badge and notification", () -> "1".contentEquals(badge.getText())
                && shadowOf(notifications).getNotification("bob@localhost", 2) != null);
        // Tapping the row reopens the chat and marks it read, which hides the badge.
        chats.performItemClick(null, 0, 0);
        await("reopened, read", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") != null
                && panel(main, "COMMUNICATION_FRAGMENT_TAG").getView() != null && badge.getVisibility() != View.VISIBLE);
        return chats;
    }

    @Test
    public void aChatWithAContactSendsReceivesAfterBackNotifiesAndItsCloseGivesTheDrawerBackOnAPhone() throws Exception {
        MainActivity main = signedIn();
        chatWithBob(main);
        // On a phone, closing the chat must free the drawer again.
        panel(main, "COMMUNICATION_FRAGMENT_TAG").getView().findViewById(R.id.chat_close).performClick();
        menuOpensTheDrawer(main);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aChatWithAContactSendsReceivesAfterBackNotifiesAndOnceReadItsRowShowsNoCountOnATablet() throws Exception {
        MainActivity main = signedIn();
        ListView chats = chatWithBob(main);
        // Once read, the row shows Bob's name with no count.
        await("row read", () -> findText(chats, "bob") != null);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aRoomFromTheRoomsTabClosesWhenAliceIsPutOutIsJoinedAgainTakesNoInputOnceLeftRefusesAsPrivateAndAGuestShowsOnTheBadge() throws Exception {
        MainActivity main = signedIn();
        bob = TestSupport.connectBob();
        // The name is unique per run; the configuration makes the room public so the rooms tab's
        // search can find it.
        String name = "out" + System.nanoTime();
        MultiUserChat room = new MultiUserChat(bob, name + "@conference.localhost");
        room.join(TestSupport.BOB);
        Form listed = room.getConfigurationForm().createAnswerForm();
        listed.setAnswer("muc#roomconfig_publicroom", true);
        room.sendConfigurationForm(listed);
        View tab = main.tabsAdapter.getFragment("rooms").getView();
        EditText search = (EditText) tab.findViewById(R.id.room_search_text);
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = (ListView) tab.findViewById(R.id.room_list);
        await("found", () -> found.getAdapter().getCount() == 1);
        // The room is joined twice: in the first round Bob kicks Alice, in the second he makes the
        // room members-only, which removes her as a non-member; both times her panel must close.
        for (int i = 0; i < 2; i++) {
            found.performItemClick(null, 0, 0);
            // Two occupants, Alice and Bob, show that the join went through.
            await("shown", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") != null && room.getOccupantsCount() == 2);
            if (i == 0) {
                room.kickParticipant(TestSupport.ALICE, "");
            } else {
                Form form = room.getConfigurationForm().createAnswerForm();
                form.setAnswer("muc#roomconfig_membersonly", true);
                room.sendConfigurationForm(form);
            }
            await("closed", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") == null);
        }
        // The room stays on the chat tab after Alice was removed; reopening it shows its name but
        // neither an input row nor a header count.
        ListView chats = (ListView) tab(main, "im").findViewById(android.R.id.list);
        chats.performItemClick(null, 0, 0);
        await("opened from the chat tab", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") != null
                && findText(panel(main, "COMMUNICATION_FRAGMENT_TAG").getView(), name) != null);
        assertFalse("no input", panel(main, "COMMUNICATION_FRAGMENT_TAG").getView().findViewById(R.id.chat_input_row).isShown());
        assertFalse("no head count", main.findViewById(R.id.header_count).isShown());
        // The room is now members-only, so joining from the search results must be refused with
        // the private-room toast.
        found.performItemClick(null, 0, 0);
        await("private", () -> app.getString(R.string.group_chat_join_private_error).equals(ShadowToast.getTextOfLatestToast()));
        // Bob sends Alice a voice-request data form of the multi-user chat protocol naming
        // himself; the rooms tab badge must count it as one guest waiting.
        Form request = new Form(Form.TYPE_SUBMIT);
        for (String[] field : new String[][] {{"FORM_TYPE", "http://jabber.org/protocol/muc#request"}, {"muc#jid", "bob@localhost"}}) {
            FormField value = new FormField(field[0]);
            value.addValue(field[1]);
            request.addField(value);
        }
        Message voice = new Message("alice@localhost/android");
        voice.addExtension(request.getDataFormToSend());
        bob.sendPacket(voice);
        TextView badge = (TextView) main.tabsAdapter.getTab("rooms").getCustomView().findViewById(R.id.tab_badge);
        await("a guest waits", () -> "1".contentEquals(badge.getText()));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theContactsTabShowsAddedNamelessAndEditedContactsInOrderAnEmptiedChatAddressGoesAndRemovingOneClosesItsCardOnce() throws Exception {
        MainActivity main = signedIn();
        // Each addContact starts the add form, which fillContactForm fills and saves; the third
        // contact has no number, only a chat address.
        main.addContact("5550166");
        fillContactForm(main, "Abe Added", "");
        main.addContact("5550167");
        fillContactForm(main, "", "");
        main.addContact(null);
        fillContactForm(main, "", "zoe@localhost");
        // A contact with no name is listed by its number, expected directly before Abe Added.
        await("the nameless one by its number, first", () -> names(main).contains("5550167")
                && names(main).indexOf("5550167") == names(main).indexOf("Abe Added") - 1);
        tapContact(main, "5550167");
        // Editing from the card renames the contact and gives it a chat address, which must move
        // it after Abe Added.
        card(main).onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        fillContactForm(main, "Zed Edited", "zed@localhost");
        await("moved to its place", () -> names(main).indexOf("Zed Edited") > names(main).indexOf("Abe Added"));
        card(main).onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        // Editing again with an empty chat address must remove that address from the address book.
        fillContactForm(main, "Zed Edited", "");
        assertNull("its chat address emptied", app.getXmppContactManager().getAddressBook().findByJid("zed@localhost"));
        started.get(0).pause().resume(); // back from the form, the card shows the contact again
        assertFalse("no Chat", card(main).getView().findViewById(R.id.chat_layout).isShown());
        // Each of the three contacts is removed through its card and the OK of the confirmation
        // dialog; the card must close and the row go before the next one.
        for (String name : new String[] {"Zed Edited", "Abe Added", "zoe@localhost"}) {
            tapContact(main, name);
            card(main).onOptionsItemSelected(new RoboMenuItem(R.id.remove));
            findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
            await("removed", () -> panel(main, "CONTACT_DETAIL_FRAGMENT_TAG") == null && findText(contacts(main), name) == null);
        }
        // Removing contacts must not move the app into the background.
        assertFalse("the main screen stays", shadowOf(main).isTaskMovedToBack());
    }

    /** The first lines of the contacts tab's rows, in order. */
    private static List<String> names(MainActivity main) {
        ListView list = contacts(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew from the adapter with no view to reuse, and its first text
            // line read.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void aRosterBuddyOutsideTheAddressBookIsListedOpensItsCardAndGoesWithItsEntry() throws Exception {
        MainActivity main = signedIn();
        // Subscribing adds dora to the roster, and the contacts tab must list her by name though
        // she is not in the address book.
        app.getXmppService().subscribe("dora@localhost");
        tapContact(main, "dora");
        TextView name = (TextView) card(main).getView().findViewById(R.id.name_view);
        await("named", () -> "dora".contentEquals(name.getText()));
        // Removing the roster entry must remove her row.
        app.getXmppService().removeRosterEntry("dora@localhost");
        await("gone", () -> !names(main).contains("dora"));
    }

    @Test
    public void backOnTheContactsTabClosesADirectorySearchFirstThenPutsTheAppBehind() throws Exception {
        MainActivity main = signedIn();
        EditText search = (EditText) tab(main, "contacts").findViewById(R.id.search_text);
        search.setText("baker");
        // Runs the search as when the keyboard's search key is pressed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await("found", () -> findText(contacts(main), "Bob Baker") != null);
        // The first back must close the directory search rather than leave the screen.
        main.onBackPressed();
        assertFalse("the search closes", shadowOf(main).isTaskMovedToBack());
        await("search closed", () -> findText(contacts(main), "Bob Baker") == null);
        // With no search open, back moves the task behind.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void onAPhoneTheTabsStayToChooseFromAndACancelledRequestIsGone() throws Exception {
        MainActivity main = signedIn();
        CallController calls = CallController.getInstance();
        dial(main, "5550188");
        // Cancel in the chooser drops the request: chooser mode ends and the chooser fragment
        // goes.
        findText(requestNumber(main, "Transfer"), "Cancel").performClick();
        await("request dropped", () -> !calls.getChooserMode().isModeChooser()
                && panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG") == null);
        View chooser = requestNumber(main, "Transfer");
        // On a phone the chooser's title and the tab pager show together, so the tabs stay usable;
        // the contacts tab hides its new-group button and the dialpad button reads Choose.
        assertTrue(chooser.findViewById(R.id.title_mode).isShown() && main.findViewById(R.id.pager).isShown());
        assertFalse(tab(main, "contacts").findViewById(R.id.new_group_button).isShown());
        assertEquals("Choose", ((TextView) tab(main, "call").findViewById(R.id.call_button)).getText().toString());
        ExtendedContact contact = new ExtendedContact();
        contact.setDisplayName("Transfer Target");
        contact.addWorkNumber(new ContactNumber("5550177"));
        contact.addMobileNumber(new ContactNumber("5559177"));
        // A contact with two numbers opens a dialog to pick one; the second row is tapped, the
        // dialog must close and the call go to that number.
        main.onContactSelected(contact);
        Dialog numbers = ShadowDialog.getLatestDialog();
        findListView(numbers.getWindow().getDecorView()).performItemClick(null, 1, 1);
        assertFalse(numbers.isShowing());
        await("transferred", () -> calls.getAllCalls().isEmpty());
        menuOpensTheDrawer(main);
    }

    /** Bob, a second SIP client in this process, calls alice. */
    private void bobCalls() {
        // Kept in bobPhone so signOut releases Bob's clients.
        bobPhone = TestSupport.secondPhone(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        await("bob signed in", bobPhone::isSipConnected);
        bobPhone.startCall("5550101", false);
    }

    @Test
    public void aCallThatComesInDuringANewCallRequestTakesTheChooserAwayOnAPhone() throws Exception {
        MainActivity main = signedIn();
        dial(main, "5550188");
        requestNumber(main, "New call");
        // An incoming call during a New call request must end the request and remove the chooser.
        bobCalls();
        await("the chooser gone", () -> !main.isChooserMode() && panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG") == null);
        // All calls are ended before the drawer is checked.
        for (Call call : CallController.getInstance().getAllCalls()) {
            CallController.getInstance().endCall(call.getId());
        }
        menuOpensTheDrawer(main);
    }

    /** Bob calls alice while her first call lasts. */
    private void aSecondCallRingsInThePanelAndEachRowShowsItsCall() throws Exception {
        MainActivity main = signedIn();
        Call first = dial(main, "5550188");
        bobCalls();
        // The panel's view is taken once; the awaits below check its contents as they change.
        View call = panel(main, "COMMUNICATION_FRAGMENT_TAG").getView();
        await("bob rings in the panel", () -> call.findViewById(R.id.call_answer).isShown()
                && findText(call, "Bob Baker") != null);
        call.findViewById(R.id.call_answer).performClick();
        // Index 1 is Bob's call, listed after the dialled one.
        Call second = CallController.getInstance().getAllCalls().get(1);
        await("answered", () -> second.getState() == IVoIPCall.STATE_ACTIVE);
        ListView rows = (ListView) main.findViewById(R.id.current_calls);
        // Tapping the first row of current calls switches the panel to the first call.
        rows.getAdapter().getView(0, null, rows).performClick();
        await("the first call shows", () -> findText(call, "5550188") != null);
        // Ending from the panel ends the call it shows, the first one, while Bob's stays active.
        call.findViewById(R.id.call_end).performClick();
        await("the first call ended", () -> first.getState() == IVoIPCall.STATE_ENDED && second.getState() == IVoIPCall.STATE_ACTIVE);
    }

    @Test
    public void aSecondCallIsAnsweredOnAPhone() throws Exception {
        aSecondCallRingsInThePanelAndEachRowShowsItsCall();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aSecondCallIsAnsweredOnATablet() throws Exception {
        aSecondCallRingsInThePanelAndEachRowShowsItsCall();
    }

    @Test
    public void theBannerWarnsOfDoNotDisturbChatDownAndAnExpiringSignIn() throws Exception {
        MainActivity main = signedIn();
        TextView banner = (TextView) main.findViewById(R.id.connectivity_label);
        // The service data is set on the call-server client, and the pause and resume make the
        // main screen show the do-not-disturb banner.
        app.getXsiClient().setServiceData(200, new ServiceData(true, null, false, -1));
        started.get(0).pause().resume();
        await("do-not-disturb banner", () -> "Incoming calls are not available.".contentEquals(banner.getText()));
        // With chat disconnected, onXmppStateChanged is called directly and the banner must then
        // name chat too.
        app.getXmppService().disconnect();
        main.onXmppStateChanged();
        await("chat banner", () -> "Chat and incoming calls are not available.".contentEquals(banner.getText()));
        // The service data is set back before signing out.
        app.getXsiClient().setServiceData(200, new ServiceData(false, null, false, -1));
        LoginManager.logout();
        // Bob's session must show the expiry warning on a new main screen.
        LoginManager.login(TestSupport.BOB, TestSupport.BOB_PASSWORD);
        await("SIP and chat", () -> app.isVoipRegistered() && app.isXmppConnected());
        TextView bobs = (TextView) start(MainActivity.class, null).findViewById(R.id.connectivity_label);
        await("expiry banner", () -> "Your sign-in expires tomorrow.".contentEquals(bobs.getText()));
    }
}
