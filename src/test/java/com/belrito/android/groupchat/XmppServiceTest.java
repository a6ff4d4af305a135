/*
 * Tests of XmppService and the chat managers with Alice signed in, while Bob is a plain Smack
 * connection. roomWithBob has the service create a group chat with Bob invited, waits for his
 * invitation, and joins the room as Bob. The other helpers read Alice's side: the ChatManager's
 * chat for the room, the messages stored under the room JID, and active notifications tagged with
 * that JID. Teardown disconnects Bob, if he was connected, before Alice logs out.
 */
package com.belrito.android.groupchat;

import static com.belrito.android.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.testing.TestSupport;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.data.ChatMessage;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The XMPP layer against the prosody of build/prosody.sh; Bob is a raw Smack client. */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {
    /**
     * Bob's bare JID, used both for invitations and for roster requests.
     */
    private static final String BOB_JID = TestSupport.BOB + "@localhost";
    private ClientCommonApplication app;
    private XmppService service;
    private XMPPConnection bob;

    @Before
    public void signIn() throws Exception {
        TestSupport.loginAlice();
        app = ClientCommonApplication.getInstance();
        service = app.getXmppService();
    }

    @After
    public void signOut() {
        if (bob != null) {
            bob.disconnect();
        }
        LoginManager.logout();
    }

    /**
     * Each call opens a new connection for Bob and keeps it in the field, so that teardown
     * disconnects it.
     */
    private XMPPConnection bob() throws Exception {
        bob = TestSupport.connectBob();
        return bob;
    }

    /** Alice creates a room with Bob invited; Bob accepts. Returns Bob's side of the room. */
    private MultiUserChat roomWithBob(String name) throws Exception {
        BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        // The listener is added before the room is created, so the invitation cannot arrive before
        // anyone is listening; only the room JID is queued.
        MultiUserChat.addInvitationListener(bob(), (c, room, inviter, reason, password, m) -> invitations.add(room));
        service.createGroupChat(name, new ArrayList<>(Collections.singletonList(BOB_JID)));
        // The wait for the invitation lasts up to ten seconds; null means none came, and the
        // assertion fails.
        String room = invitations.poll(10, TimeUnit.SECONDS);
        assertNotNull("invited", room);
        MultiUserChat chat = new MultiUserChat(bob, room);
        chat.join(TestSupport.BOB);
        return chat;
    }

    private GroupChatBean chat(MultiUserChat room) {
        return (GroupChatBean) ChatManager.getInstance().getChat(room.getRoom());
    }

    private List<ChatMessage> stored(MultiUserChat room) {
        return app.getMessageStore().getMessages(room.getRoom());
    }

    private List<String> bodies(MultiUserChat room) {
        return stored(room).stream().map(ChatMessage::getBody).collect(Collectors.toList());
    }

    private int notifications(MultiUserChat room) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int count = 0;
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            // equals is called on the room JID, so a notification without a tag simply does not
            // count.
            count += room.getRoom().equals(notification.getTag()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void signInConnectsXmpp() {
        assertTrue(app.isXmppConnected());
        assertEquals(PresenceManager.STATUS_AVAILABLE, app.getPresenceManager().getOwnStatus());
    }

    @Test
    public void aGroupChatIsCreatedWithTheOtherUserInvited() throws Exception {
        MultiUserChat room = roomWithBob("");
        assertNotNull(chat(room));
        // Alice is looked up in the room under her user name as the nickname.
        await("Alice in the room", () -> room.getOccupant(room.getRoom() + "/" + TestSupport.ALICE) != null);
    }

    @Test
    public void aMessageOfTheOtherUserInMyRoomIsStoredAsTheirsAndRaisesTheUnreadCount() throws Exception {
        service.joinRoom(ChatManager.getInstance().getMyRoomJid());
        await("in my room", () -> ChatManager.getInstance().isMyRoomJoined());
        MultiUserChat room = new MultiUserChat(bob(), ChatManager.getInstance().getMyRoomJid());
        // Joining is retried until it stops throwing, because Bob can only get in once Alice's
        // room is unlocked.
        await("Bob in, once the room is unlocked", () -> {
            try {
                room.join(TestSupport.BOB);
                return true;
            } catch (XMPPException e) {
                return false;
            }
        });
        room.sendMessage("hello");
        // The notification is awaited first, so by then the message has been stored.
        await("notified", () -> notifications(room) == 1);
        ChatMessage message = stored(room).get(0);
        assertEquals("hello", message.getBody());
        assertEquals(TestSupport.BOB, message.getFrom());
        assertTrue(message.isFromOther());
        assertFalse(message.isRead());
        // Both the room's own unread count and the overall count reach 1 from this single message.
        assertEquals(1, chat(room).getUnreadCount());
        assertEquals(1, ChatManager.getInstance().getUnreadCount());
    }

    @Test
    public void aDelayedMessageNotNewerThanTheLastStoredOneIsDroppedInAChatMadeAnew() throws Exception {
        MultiUserChat room = roomWithBob("");
        room.sendMessage("one");
        await("stored", () -> bodies(room).contains("one"));
        // Alice leaves, and her chat is removed, so the rejoin builds a new chat. The history the
        // room replays must then not store "one" again, which leaves exactly "one", "two".
        service.leaveRoom(room.getRoom());
        ChatManager.getInstance().removeRoomChat(chat(room));
        await("Alice gone", () -> room.getOccupantsCount() == 1);
        service.joinRoom(room.getRoom());
        await("Alice back", () -> room.getOccupantsCount() == 2);
        room.sendMessage("two");
        await("stored", () -> bodies(room).contains("two"));
        assertEquals(List.of("one", "two"), bodies(room));
    }

    @Test
    public void aPrivateMessageFromARoomsOccupantStaysOutOfTheRoom() throws Exception {
        MultiUserChat room = roomWithBob("");
        // A chat-type message to Alice's nickname in the room is private; the test expects only
        // the room message sent after it to be stored.
        Message aside = new Message(room.getRoom() + "/" + TestSupport.ALICE, Message.Type.chat);
        aside.setBody("psst");
        bob.sendPacket(aside);
        room.sendMessage("all");
        await("stored", () -> bodies(room).contains("all"));
        assertEquals(List.of("all"), bodies(room));
    }

    @Test
    public void theUsersOwnMessageDoesNotNotify() throws Exception {
        MultiUserChat room = roomWithBob("");
        // The message is sent through Alice's own MultiUserChat, so it comes back as hers: not
        // from another user, nothing unread, and no notification.
        chat(room).getRoom().getMultiUserChat().sendMessage("mine");
        await("stored", () -> bodies(room).contains("mine"));
        ChatMessage message = stored(room).get(0);
        assertEquals(TestSupport.ALICE, message.getFrom());
        assertFalse(message.isFromOther());
        assertEquals("mine", chat(room).getLastSentText());
        assertEquals(0, chat(room).getUnreadCount());
        assertEquals(0, notifications(room));
    }

    @Test
    public void anEmptyBodyWithAUserUpdateGoesToTheStore() throws Exception {
        // Creating the room with a name produces a stored message of type TYPE_ROOM_UPDATE before
        // any text is sent.
        MultiUserChat room = roomWithBob("Team");
        await("update stored", () -> !stored(room).isEmpty());
        assertEquals(ChatMessage.TYPE_ROOM_UPDATE, stored(room).get(0).getType());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aScreenShareNoticeIsStoredAsRead() throws Exception {
        MultiUserChat room = roomWithBob("");
        // A body holding the screen-share markup is stored as TYPE_SHARE_STARTED, with the
        // share_started string as its text, marked read, and it marks the chat as having an active
        // session.
        room.sendMessage("<uss-share><room-ip>192.0.2.1</room-ip></uss-share>");
        await("stored", () -> !stored(room).isEmpty());
        ChatMessage message = stored(room).get(0);
        assertEquals(ChatMessage.TYPE_SHARE_STARTED, message.getType());
        assertEquals(app.getString(R.string.share_started), message.getBody());
        assertTrue(message.isRead());
        assertTrue(chat(room).hasActiveSession());
    }

    @Test
    public void leavingARoomLeavesItOnTheServer() throws Exception {
        MultiUserChat room = roomWithBob("");
        await("Alice in the room", () -> room.getOccupantsCount() == 2);
        chat(room).leave();
        await("Alice gone", () -> room.getOccupantsCount() == 1);
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheRoster() throws Exception {
        // Bob accepts every subscription request, so Alice's subscribe completes without a manual
        // reply.
        bob().getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        XmppContactManager contacts = app.getXmppContactManager();
        service.subscribe(BOB_JID);
        await("subscribed", () -> contacts.getContact(BOB_JID) != null && !contacts.getContact(BOB_JID).isUnsubscribed());
        service.unsubscribe(BOB_JID);
        await("unsubscribed", () -> contacts.getContact(BOB_JID).isUnsubscribed());
    }

    @Test
    public void aFavouriteIsStillOneAfterSigningInAgain() throws Exception {
        service.addContact(XmppContactManager.createContact(BOB_JID));
        AddressBook book = app.getXmppContactManager().getAddressBook();
        await("in the address book", () -> book.findByJid(BOB_JID) != null);
        ExtendedContact contact = book.findByJid(BOB_JID).get(0);
        // The contact is marked as a favourite, added to the favourites list, and saved through
        // the service before Alice signs out and in again.
        contact.setFavorite(true);
        book.getFavorites().addContact(contact);
        service.saveFavorites(book.getFavorites(), book);
        LoginManager.logout();
        TestSupport.loginAlice();
        AddressBook stored = app.getXmppContactManager().getAddressBook();
        assertTrue(stored.findByJid(BOB_JID).get(0).isFavorite());
        // contains compares with the contact held before signing out, so the result depends on how
        // ExtendedContact defines equality.
        assertTrue(stored.getFavorites().getContacts().contains(contact));
    }
}
