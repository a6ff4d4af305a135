/*
 * Each test builds a fresh Host activity, mounts one of the main screen's tab fragments into it
 * with Host.show, drives the tab through taps, text and its own methods, and then checks what the
 * tab handed on by reading the objects Host appended to its got list. Most tests sign alice in
 * first, and the contacts, dialpad, call log and rooms tests wait with await for server replies
 * before asserting. After each test, signOut puts back the default XMPP listener, signs out and
 * empties the chat manager, so shared app state doesn't carry into the next test. The row and tap
 * helpers find list rows by the text shown in them.
 */
package com.welmelin.android.common.tabs;

import static com.belrito.android.testing.TestSupport.await;
import static com.belrito.android.testing.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactGroupActivity;
import com.belrito.android.common.adapters.TabsAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.fragments.ContactListFragment;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.CallLogListener;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.ContactGroupListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.common.listeners.DialpadListener;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.groupchat.DefaultXmppListener;
import com.belrito.android.groupchat.GroupChatListener;
import com.belrito.android.groupchat.XmppConnectionListener;
import com.belrito.android.testing.TestSupport;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.model.Room;
import com.belrito.xmpp.android.model.contact.Contact;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen's tabs, each hosted in a screen that records what the tab hands on. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own Host;
     * setup() takes it through create, start and resume before the test body runs.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();
    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * The listener is reset first because the rooms test makes Host the XMPP listener, and a
     * finished Host must not keep receiving callbacks once the next test starts.
     */
    @After
    public void signOut() {
        app.getXmppService().setListener(DefaultXmppListener.getInstance());
        LoginManager.logout();
        ChatManager.getInstance().clear();
    }

    /**
     * Looked up again on each call, so it returns the list of whichever tab is currently shown in
     * Host.
     */
    private ListView list() {
        return (ListView) host.findViewById(android.R.id.list);
    }

    /**
     * Each row is built fresh with getView(i, null, list) rather than taken from the list's
     * children, so rows that were never laid out are still searched. It returns -1 when no row
     * shows the text: with rows "Ann" and "Zed Tester", row(list, "Zed Tester") is 1 and row(list,
     * "Bob") is -1.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findText(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The click passes a null view and uses the position as the item id, which is enough for
     * listeners that only read the position.
     */
    private static void tap(ListView list, String text) {
        int position = row(list, text);
        assertTrue(text + " listed", position >= 0);
        list.performItemClick(null, position, position);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been recorded, so a tab that handed
     * nothing on fails the test at this call.
     */
    private Object last() {
        return host.got.get(host.got.size() - 1);
    }

    @Test
    public void theAdapterBuildsTheTabsSelectsTheDefaultAndFollowsThePager() {
        // The TabLayout gets its context wrapped in the app theme, which it takes its styling
        // from; the pager and the root view use the bare activity.
        TabLayout tabLayout = new TabLayout(new ContextThemeWrapper(host, R.style.AppTheme));
        ViewPager pager = new ViewPager(host);
        // The pager needs a real view id because its fragments are added into the container with
        // that id.
        pager.setId(View.generateViewId());
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tabLayout);
        // -1 is MATCH_PARENT for the width, and the fixed 600-pixel height gives the pager room to
        // lay out its pages.
        root.addView(pager, -1, 600);
        host.setContentView(root);
        TabsAdapter tabs = new TabsAdapter(host, tabLayout, pager);
        Class<?>[] classes = {ContactsTabFragment.class, DialpadTabFragment.class, ChatTabFragment.class};
        // Before each tag's tab is added, getTabCount() is 0, 1 and then 2, which pairs contacts
        // with ContactsTabFragment, call with DialpadTabFragment and im with ChatTabFragment. The
        // adapter's addTab must therefore run before the layout's addTab.
        for (String tag : new String[] {"contacts", "call", "im"}) {
            tabs.addTab(tag, classes[tabLayout.getTabCount()]);
            tabLayout.addTab(tabLayout.newTab().setTag(tag));
        }
        // "call" is the second tag, so the default page is at position 1, as the two assertions
        // below check.
        tabs.setDefaultTab("call");
        tabs.build();
        await("pages made", () -> tabs.getFragments().size() == 3);
        assertEquals(1, tabLayout.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getFragment("call") instanceof DialpadTabFragment);
        // Moves only the pager; the next assertion checks that the tab layout's selection follows
        // it to the im tab.
        pager.setCurrentItem(2);
        assertSame(tabs.getTab("im"), tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
        Fragment call = tabs.getFragment("call");
        // After clear() the call fragment is no longer added, which shows that the adapter removes
        // the fragments it created.
        tabs.clear();
        assertFalse(call.isAdded());
    }

    @Test
    public void theContactsTabHandsATappedContactOnAndSearchesTheDirectoryUntilBack() throws Exception {
        TestSupport.loginAlice();
        // The contact is added straight to the address book, so the tab lists it without any
        // server round trip.
        ExtendedContact zed = new ExtendedContact();
        zed.setDisplayName("Zed Tester");
        app.getXmppContactManager().getAddressBook().addContact(zed);
        ContactsTabFragment tab = host.show(new ContactsTabFragment());
        ListView list = list();
        tap(list, "Zed Tester");
        assertSame(zed, last());
        EditText search = (EditText) host.findViewById(R.id.search_text);
        search.setText("baker");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for the directory search to end with exactly one row, which must be Bob Baker.
        await("found", () -> list.getAdapter().getCount() == 1 && row(list, "Bob Baker") == 0);
        tap(list, "Bob Baker");
        // A directory hit is handed on as an XsiContact rather than as a Contact; its id comes
        // from the XSI data file.
        assertEquals("d2", ((XsiContact) last()).getId());
        // The first back press leaves the search and returns true, and the address book entries
        // show again. The second press has nothing left to undo, so it returns false.
        assertTrue(tab.handleBackPressed());
        assertTrue(row(list, "Zed Tester") >= 0);
        assertFalse(tab.handleBackPressed());
    }

    @Test
    public void aContactGroupMadeOfCheckedContactsIsSavedAndListed() throws Exception {
        TestSupport.loginAlice();
        AddressBook book = app.getXmppContactManager().getAddressBook();
        ExtendedContact zed = new ExtendedContact();
        zed.setDisplayName("Zed Tester");
        book.addContact(zed);
        host.show(new ContactsTabFragment());
        host.findViewById(R.id.new_group_button).performClick();
        // The button only tells Host to create a group, so the group screen is built separately
        // below, as the app would start it.
        assertEquals("new group", last());
        ContactGroupActivity screen = Robolectric.buildActivity(ContactGroupActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.group_name)).setText("Testers");
        ListView members = (ListView) screen.findViewById(android.R.id.list);
        members.setItemChecked(row(members, "Zed Tester"), true);
        screen.findViewById(R.id.done_button).performClick();
        // The group is awaited in Host's contact list, which shows that the saved group reaches
        // the tab.
        await("listed", () -> row(list(), "Testers") >= 0);
        // The new group is taken to be the last one in the address book's group list.
        ContactGroup group = book.getGroups().get(book.getGroups().size() - 1);
        assertEquals(List.of(zed), group.getContacts());
        // The group and the contact are deleted so that later tests see the address book as it
        // was.
        app.getXmppService().deleteGroup(group, book);
        app.getXmppService().deleteContact(zed, book);
    }

    @Test
    public void theDialpadHandsTheNumberOnInChooserModeAndCallsOtherwise() throws Exception {
        TestSupport.loginAlice();
        DialpadTabFragment tab = host.show(new DialpadTabFragment());
        TextView voicemail = (TextView) host.findViewById(R.id.voicemail_text);
        // The voicemail count comes from the server, so the keys are pressed only after it shows.
        await("voicemails", () -> "2 new voicemails".contentEquals(voicemail.getText()));
        tab.setChooserMode(true);
        for (char key : "5550177".toCharArray()) {
            // Each key is found as the view under the keypad whose text is that digit.
            findText(host.findViewById(R.id.keypad), String.valueOf(key)).performClick();
        }
        host.findViewById(R.id.call_button).performClick();
        // In chooser mode the number goes to onNumberSelected, which Host records with a "number "
        // prefix, and no call is placed.
        assertEquals("number 5550177", last());
        tab.setChooserMode(false);
        host.findViewById(R.id.call_button).performClick();
        // With chooser mode off, the same button places a call to the typed number and then
        // empties the number field.
        assertEquals("5550177", CallController.getInstance().getAllCalls().get(0).getNumber());
        assertEquals(0, ((EditText) host.findViewById(R.id.number_text)).length());
    }

    @Test
    public void theCallLogTabListsTheLogsAndDeletesARemovedEntryOnTheServer() throws Exception {
        TestSupport.loginAlice();
        XsiClient xsi = app.getXsiClient();
        // The expected row count is read from the server first, so the test doesn't depend on how
        // many logs the data file holds.
        int count = xsi.getCallLogs().size();
        CallLogTabFragment tab = host.show(new CallLogTabFragment());
        ListView list = list();
        await("listed", () -> list.getAdapter().getCount() == count);
        CallLogEntry entry = (CallLogEntry) list.getAdapter().getItem(count - 1);
        list.performItemClick(null, count - 1, count - 1);
        assertSame(entry, last());
        // onCallLogEntrySelected records the listener and then the entry, so the item just before
        // the last is the listener, here the tab itself.
        assertSame(tab, host.got.get(host.got.size() - 2));
        // The tab is told of the removal directly; it has to drop the row and also delete the
        // entry on the server, as the last assertion checks.
        tab.onCallLogRemoved(entry);
        await("gone from the list", () -> list.getAdapter().getCount() == count - 1);
        assertFalse(xsi.getCallLogs().contains(entry));
    }

    @Test
    public void theChatTabListsAChatWithItsUnreadCountAndOpensIt() {
        // No sign-in is needed: the chat is created through the chat manager, and one unread
        // message is added before the tab is shown.
        ChatBean chat = ChatManager.getInstance().getChat(XmppContactManager.createContact("bob@localhost"));
        chat.incrementUnreadCount();
        host.show(new ChatTabFragment());
        // The row's label is expected to join the contact's name and its unread count, here "bob
        // (1)".
        tap(list(), "bob (1)");
        assertSame(chat, last());
    }

    @Test
    public void theRoomsTabJoinsMyRoomAndThenOpensIt() throws Exception {
        TestSupport.loginAlice();
        // Host becomes the XMPP listener so onRoomJoined records the joined Room; signOut puts the
        // default listener back.
        app.getXmppService().setListener(host);
        host.show(new RoomsTabFragment());
        TextView button = (TextView) host.findViewById(R.id.my_room_button);
        button.performClick();
        String jid = ChatManager.getInstance().getMyRoomJid();
        // Joining is complete once the button reads "Open" and a Room has been recorded; only then
        // is the same button's second tap expected to open the room's chat.
        await("joined", () -> "Open".contentEquals(button.getText()) && host.got.stream().anyMatch(o -> o instanceof Room));
        assertEquals(jid, ((Room) last()).getJid());
        button.performClick();
        assertEquals(jid, ((GroupChatBean) last()).getId());
        host.findViewById(R.id.guest_link_button).performClick();
        // The guest link handed on is the room's jid, prefixed with "xmpp:" and followed by
        // "?join".
        assertEquals("xmpp:" + jid + "?join", last());
    }

    /** Records what the tabs hand on. */
    public static class Host extends FragmentActivity implements ContactSelectionListener,
            ContactListFragment.Listener, ContactsTabFragment.Listener, ContactGroupListener, DialpadListener,
            CallLogListener, ChatActionListener, GuestLinkListener, XmppConnectionListener, GroupChatListener {
        /**
         * A copy-on-write list lets callbacks append from other threads while an await condition
         * streams over the list.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        <T extends Fragment> T show(T tab) {
            // commitNow runs the transaction at once, so the tab's views exist by the time show
            // returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            return tab;
        }

        public void onContactSelected(Contact contact) { got.add(contact); }
        public void onDirectoryEntrySelected(XsiContact entry) { got.add(entry); }
        public void createContactGroup() { got.add("new group"); }
        public void startGroupChat(ContactGroup group) { got.add(group); }
        public void editGroup(ContactGroup group) { got.add(group); }
        public void deleteGroup(ContactGroup group) { got.add(group); }
        public void onNumberSelected(String number) { got.add("number " + number); }
        public void handleCallCommand(int type) { got.add(type); }
        /**
         * Adds two items in one call; the call log test relies on this order.
         */
        public void onCallLogEntrySelected(CallLogChangedListener listener, CallLogEntry entry) {
            got.addAll(List.of(listener, entry));
        }
        /**
         * The empty callbacks only satisfy the listener interfaces; none of these tests checks
         * them.
         */
        public void onCallLogAdded(CallLogEntry a) { }
        public void onCallLogsUpdated() { }
        public void openChat(ChatBean chat) { got.add(chat); }
        public void openSingleChatChooser() { }
        public void openGroupChatChooser(ChatBean a) { }
        public void inviteToChat(String a, ArrayList<String> b) { }
        public void onBuddySelected(String a) { }
        public void onGuestLinkAction(String data, String user, String roomId, int action) { got.add(data); }
        public void onPendingGuestsChanged() { }
        public void onXmppConnected() { }
        public void onXmppConnectionFailed() { }
        public void onXmppStateChanged() { }
        public void reloadChats() { }
        public void onRoomJoined(Room room) { got.add(room); }
        public void onGroupChatJoinFailed(boolean a) { }
        public void onRoomClosed(GroupChatBean a) { }
        public void onScreenSharingInfoReceived(ChatBean a) { }
    }
}
