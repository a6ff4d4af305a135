package com.belrito.android.common.activity;

import static com.belrito.android.testing.TestSupport.await;
import static com.belrito.android.testing.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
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
import com.belrito.android.common.fragments.InCallContactChooserFragment;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.testing.TestSupport;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ClientCommonApplication app;
    private XMPPConnection bob;

    @Before
    public void application() {
        app = ClientCommonApplication.getInstance();
    }

    @After
    public void signOut() {
        for (ActivityController<?> screen : started) {
            if (!screen.get().isFinishing()) {
                screen.pause().stop();
            }
            screen.destroy();
        }
        if (bob != null) {
            bob.disconnect();
        }
        LoginManager.logout();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    private MainActivity signedIn() throws Exception {
        TestSupport.loginAlice();
        await("SIP and chat", () -> app.isVoipRegistered() && app.isXmppConnected());
        return start(MainActivity.class, null);
    }

    private static Fragment panel(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void signInThroughTheLauncher() {
        LoginActivity login = next(start(LauncherActivity.class, null), LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Enter your user name and password.",
                ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        ((EditText) login.findViewById(R.id.login_user)).setText(TestSupport.ALICE);
        ((EditText) login.findViewById(R.id.login_password)).setText(TestSupport.ALICE_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        await("signed in", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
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
    public void aSavedSessionReconnectsAndWithoutOneTheLauncherTakesOver() {
        UserPreferences.saveSession(TestSupport.ALICE, TestSupport.ALICE_PASSWORD);
        start(MainActivity.class, null);
        await("reconnected", () -> app.isLoggedIn());
        LoginManager.logout();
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
        for (int position = 1; position < drawer.getAdapter().getCount(); position++) {
            drawer.performItemClick(null, position, 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            opened.add(started == null ? null : started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getDataString());
        }
        assertTrue(opened.contains(CallSettingsActivity.class.getName()));
        assertTrue(opened.contains(PreferencesActivity.class.getName()));
        assertTrue(opened.contains(AboutActivity.class.getName()));
        assertTrue(opened.contains("http://localhost/help"));
        assertEquals("the test call", "5550101", CallController.getInstance().getAllCalls().get(0).getNumber());
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        await("sign-out screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, LoginActivity.class);
        await("session gone", () -> !app.isLoggedIn() && !UserPreferences.hasSavedSession());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aContactTapOpensItsCardAndANotificationOpensItsChat() throws Exception {
        MainActivity main = signedIn();
        ExtendedContact contact = new ExtendedContact();
        contact.setDisplayName("Panel Contact");
        contact.addWorkNumber(new ContactNumber("5550177"));
        main.onContactSelected(contact);
        await("card", () -> panel(main, "CONTACT_DETAIL_FRAGMENT_TAG") instanceof ContactCardFragment);
        ChatManager.getInstance().getChat(new XmppContact("bob@localhost", "Bob"));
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
        MultiUserChat.addInvitationListener(bob, (c, room, inviter, reason, password, m) -> invitations.add(room));
        ArrayList<String> buddies = new ArrayList<>();
        buddies.add("bob@localhost");
        main.onActivityResult(2678, Activity.RESULT_OK, new Intent().putExtra("SESSION_ID_EXTRA", "")
                .putStringArrayListExtra("SELECTED_BUDDIES_EXTRA", buddies));
        String roomJid = invitations.poll(10, TimeUnit.SECONDS);
        assertTrue(ChatManager.getInstance().getChat(roomJid) instanceof GroupChatBean);
        await("room opened", () -> ChatManager.getInstance().getCurrentChat() != null
                && roomJid.equals(ChatManager.getInstance().getCurrentChat().getId()));
        ChatManager.getInstance().setCurrentChat(ChatManager.getInstance().getChat(new XmppContact("bob@localhost", "Bob")));
        MultiUserChat room = new MultiUserChat(bob, roomJid);
        room.join(TestSupport.BOB);
        room.sendMessage("hello");
        TextView badge = (TextView) main.tabsAdapter.getTab("im").getCustomView().findViewById(R.id.tab_badge);
        await("chat badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aDialledCallIsTransferredToAContactChosenInChooserModeAndBackLeavesIt() throws Exception {
        MainActivity main = signedIn();
        main.tabsAdapter.selectTab("call");
        View dialpad = main.tabsAdapter.getFragment("call").getView();
        ((EditText) dialpad.findViewById(R.id.number_text)).setText("5550188");
        dialpad.findViewById(R.id.call_button).performClick();
        Call call = CallController.getInstance().getAllCalls().get(0);
        await("current call shown", () -> call.getState() == IVoIPCall.STATE_ACTIVE
                && main.currentCallsLayout.getVisibility() == View.VISIBLE);
        await("call panel", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") != null
                && findText(panel(main, "COMMUNICATION_FRAGMENT_TAG").getView(), "Transfer") != null);
        findText(panel(main, "COMMUNICATION_FRAGMENT_TAG").getView(), "Transfer").performClick();
        main.onNewIntent(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isChooserMode());
        await("chooser", () -> panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG") != null
                && panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG").getView() != null);
        assertNull("no chat tab while choosing", main.tabsAdapter.getTab("im"));
        ExtendedContact contact = new ExtendedContact();
        contact.setDisplayName("Transfer Target");
        contact.addWorkNumber(new ContactNumber("5550177"));
        main.onContactSelected(contact);
        InCallContactChooserFragment chooser =
                (InCallContactChooserFragment) panel(main, "CONTACT_CHOOSER_FRAGMENT_TAG");
        chooser.getView().findViewById(R.id.first_accept_button).performClick();
        await("transferred", () -> CallController.getInstance().getAllCalls().isEmpty());
        assertFalse(main.isChooserMode());
        assertTrue(main.tabsAdapter.getTab("im") != null);
    }

    private static List<Object> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        Object[] rows = new Object[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = adapter.getItem(i);
        }
        return Arrays.asList(rows);
    }

    /** With the chat tab shown, Alice opens a chat with Bob as his card does; they talk; back closes it. */
    private void chatWithBob() throws Exception {
        MainActivity main = signedIn();
        bob = TestSupport.connectBob();
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        main.tabsAdapter.selectTab("im");
        ExtendedContact contact = new ExtendedContact();
        contact.addJid("bob@localhost");
        main.openChatWithContact(contact);
        ListView chats = (ListView) main.tabsAdapter.getFragment("im").getView().findViewById(android.R.id.list);
        await("chat listed and shown", () -> chats.getAdapter().getCount() == 1
                && panel(main, "COMMUNICATION_FRAGMENT_TAG") != null && panel(main, "COMMUNICATION_FRAGMENT_TAG").getView() != null);
        View chat = panel(main, "COMMUNICATION_FRAGMENT_TAG").getView();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("hello");
        chat.findViewById(R.id.chat_send).performClick();
        assertEquals("hello", ((Message) toBob.nextResult(10000)).getBody());
        ListView messages = (ListView) chat.findViewById(R.id.chat_messages);
        await("sent", () -> List.of("alice: hello").equals(rows(messages)));
        Message reply = new Message("alice@localhost/android", Message.Type.chat);
        reply.setBody("hi");
        bob.sendPacket(reply);
        await("answered", () -> List.of("alice: hello", "bob: hi").equals(rows(messages)));
        assertEquals(0, ChatManager.getInstance().getUnreadCount());
        main.onBackPressed();
        await("closed", () -> panel(main, "COMMUNICATION_FRAGMENT_TAG") == null);
        assertEquals(app.isTablet(), ChatManager.getInstance().getChat("bob@localhost") != null);
        bob.sendPacket(reply);
        TextView badge = (TextView) main.tabsAdapter.getTab("im").getCustomView().findViewById(R.id.tab_badge);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("badge and notification", () -> "1".contentEquals(badge.getText())
                && shadowOf(notifications).getNotification("bob@localhost", 2) != null);
    }

    @Test
    public void aChatWithAContactSendsReceivesAndAfterBackNotifiesOnAPhone() throws Exception {
        chatWithBob();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aChatWithAContactSendsReceivesAndAfterBackNotifiesOnATablet() throws Exception {
        chatWithBob();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aRoomFromTheRoomsTabClosesWhenAliceIsPutOutIsJoinedAgainRefusesAsPrivateAndAGuestShowsOnTheBadge() throws Exception {
        MainActivity main = signedIn();
        bob = TestSupport.connectBob();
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
        for (int i = 0; i < 2; i++) {
            found.performItemClick(null, 0, 0);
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
        found.performItemClick(null, 0, 0);
        await("private", () -> app.getString(R.string.group_chat_join_private_error).equals(ShadowToast.getTextOfLatestToast()));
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
    public void theBannerShowsWhenChatIsDown() throws Exception {
        MainActivity main = signedIn();
        app.getXmppService().disconnect();
        main.onXmppStateChanged();
        TextView banner = (TextView) main.findViewById(R.id.connectivity_label);
        await("banner", () -> "Chat is not available.".contentEquals(banner.getText()));
    }
}
