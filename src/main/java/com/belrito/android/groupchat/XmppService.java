package com.belrito.android.groupchat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.contacts.XmppContactManager;
import com.belrito.android.util.Logger;
import com.belrito.xmpp.android.data.ChatMessage;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.FavoritesGroup;
import com.belrito.xmpp.android.model.Room;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The XMPP side of the app (Smack): signs in and out, joins, creates and leaves rooms, edits the
 * roster and saves the address book to the server. Requests from the screens run in order on one
 * worker thread; their failures are logged.
 */
public class XmppService {
    private static final String logTag = Logger.getTag(XmppService.class);
    private static final String MUC_REQUEST = "http://jabber.org/protocol/muc#request";
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "xmpp");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Set<String> pendingGuests = ConcurrentHashMap.newKeySet();
    private volatile XmppConnectionListener listener = DefaultXmppListener.getInstance();
    private volatile XMPPConnection connection;
    private volatile boolean connecting;
    private volatile String conferenceService;

    static {
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        PrivateDataManager.addPrivateDataProvider(AddressBook.ELEMENT, AddressBook.NAMESPACE,
                new AddressBook.Provider());
    }

    private interface Task {
        void run() throws Exception;
    }

    /** The listener, when it also hears of the user's rooms; null when it does not. */
    GroupChatListener getGroupChatListener() {
        XmppConnectionListener current = listener;
        return current instanceof GroupChatListener ? (GroupChatListener) current : null;
    }

    public void setListener(XmppConnectionListener listener) {
        this.listener = listener;
    }

    /** The listener stops hearing events; the default one takes its place. */
    public void removeListener(XmppConnectionListener listener) {
        if (this.listener == listener) {
            this.listener = DefaultXmppListener.getInstance();
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Signs in to the configured server as the user; blocks. The listener hears the outcome. */
    public void connect(String user, String password, UcConfiguration configuration) {
        await(worker.submit(() -> signIn(user, password, configuration)));
    }

    /** Leaves the rooms and signs out; blocks. */
    public void disconnect() {
        await(worker.submit(() -> {
            XMPPConnection c = connection;
            if (c != null) {
                onClosed(c);
                c.disconnect();
            }
        }));
    }

    private static void await(Future<?> done) {
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Logger.error(logTag, "XMPP sign-in or sign-out failed", e);
        }
    }

    private void signIn(String user, String password, UcConfiguration configuration) {
        connecting = true;
        listener.onXmppStateChanged();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ConnectionConfiguration config = new ConnectionConfiguration(configuration.getXmppHost(),
                configuration.getXmppPort(), configuration.getXmppDomain());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(config);
        try {
            c.connect();
            c.addPacketListener(this::onChatMessage, new MessageTypeFilter(Message.Type.chat));
            c.login(user, password, "android");
            c.addConnectionListener(new ConnectionListener() {
                @Override
                public void connectionClosed() {
                    listener.onXmppStateChanged();
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    Logger.error(logTag, "XMPP connection lost", e);
                    onClosed(c);
                    listener.onXmppStateChanged();
                }

                @Override
                public void reconnectingIn(int seconds) {
                }

                @Override
                public void reconnectionSuccessful() {
                }

                @Override
                public void reconnectionFailed(Exception e) {
                }
            });
            c.addPacketListener(this::onVoiceRequest, new PacketExtensionFilter("x", "jabber:x:data"));
            conferenceService = configuration.getConferenceService();
            app.getPresenceManager().onSignedIn(c);
            app.getXmppContactManager().setAddressBook((AddressBook) new PrivateDataManager(c)
                    .getPrivateData(AddressBook.ELEMENT, AddressBook.NAMESPACE));
            connection = c;
        } catch (Exception e) {
            Logger.error(logTag, "XMPP sign-in failed", e);
            c.disconnect();
        } finally {
            connecting = false;
        }
        if (connection == c) {
            listener.onXmppConnected();
            ChatManager.getInstance().onConnected();
            app.getAvatarLoader().notifyAvatarChanged();
        } else {
            listener.onXmppConnectionFailed();
        }
    }

    /** The connection ends: the rooms, roster, address book and chats go with it. */
    private synchronized void onClosed(XMPPConnection c) {
        if (connection != c) {
            return;
        }
        connection = null;
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.getSettings().setSyncTimestamp(new Date());
        for (Room room : rooms.values()) {
            room.detach();
        }
        rooms.clear();
        pendingGuests.clear();
        app.getPresenceManager().onSignedOut();
        app.getXmppContactManager().clear();
        ChatManager.getInstance().clear();
    }

    /** A voice request (XEP-0045) from a room the user moderates: the guest waits for approval. */
    private void onVoiceRequest(Packet packet) {
        Form form = Form.getFormFrom(packet);
        FormField type = form == null ? null : form.getField("FORM_TYPE");
        FormField guest = form == null ? null : form.getField("muc#jid");
        Iterator<String> types = type == null ? null : type.getValues();
        boolean changed = false;
        if (types != null && guest != null && types.hasNext() && MUC_REQUEST.equals(types.next())) {
            for (Iterator<String> jids = guest.getValues(); jids.hasNext();) {
                changed |= pendingGuests.add(jids.next());
            }
        }
        if (changed && listener instanceof GuestLinkListener) {
            ((GuestLinkListener) listener).onPendingGuestsChanged();
        }
    }

    /**
     * A contact's message: stored in the chat with the sender, made when there is none. A room
     * occupant's private message is not the room's, and is not stored.
     */
    private void onChatMessage(Packet packet) {
        Message message = (Message) packet;
        String jid = StringUtils.parseBareAddress(message.getFrom());
        if (holdsRoom(jid)) {
            return;
        }
        XmppContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(jid);
        if (!TextUtils.isEmpty(message.getBody())) {
            store(ChatManager.getInstance().getChat(contact != null ? contact : XmppContactManager.createContact(jid)),
                    message, StringUtils.parseName(jid), true);
        }
    }

    /** Sends the text to the contact of a single chat and stores it as the user's own. */
    public void sendMessage(ChatBean chat, String text) {
        run("send to " + chat.getId(), () -> {
            Message message = new Message(chat.getId(), Message.Type.chat);
            message.setBody(text);
            connection.sendPacket(message);
            chat.setLastSentText(text);
            store(chat, message, ClientCommonApplication.getInstance().getSettings().getUsername(), false);
        });
    }

    /**
     * Stores a single chat's message; one from the contact raises the unread count and notifies
     * while the chat is not on screen or the app is in the background, else refreshes the chat.
     */
    private void store(ChatBean chat, Message message, String from, boolean fromOther) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ChatMessage stored = MessageStore.createMessage(message.getBody(), from, fromOther, null,
                message.getPacketID(), false, 0, false);
        app.getMessageStore().save(stored, chat.getId());
        chat.setLastActivity(new Date(stored.getTimestamp()));
        chat.setLastMessage(stored);
        if (fromOther && (chat.isNotDisplayed() || !app.hasFocus())) {
            chat.incrementUnreadCount();
            app.getNotifier().notifyMessage(chat);
        } else if (fromOther) {
            app.getNotifier().refreshChat(chat);
        }
        ChatManager.getInstance().notifyChatsChanged();
        ChatManager.getInstance().onMessage(chat, stored);
    }

    /** Whether the user is in the room: joined, and not left, closed or put out since. */
    public boolean holdsRoom(String roomJid) {
        return rooms.containsKey(roomJid);
    }

    /** The guests who asked to speak in the user's rooms since sign-in. */
    public Collection<String> getPendingGuests() {
        return new ArrayList<>(pendingGuests);
    }

    /** Runs the request on the worker once it is its turn, if signed in then. */
    private void run(String what, Task task) {
        worker.execute(() -> {
            if (connection == null) {
                Logger.info(logTag, "not signed in to XMPP: cannot " + what);
                return;
            }
            try {
                task.run();
            } catch (Exception e) {
                Logger.error(logTag, "cannot " + what, e);
            }
        });
    }

    /**
     * Creates a room with a new name on the configured conference service, named for people as
     * given (when not empty), and invites the JIDs. Joining creates the room; the owner's form
     * unlocks it.
     */
    public void createGroupChat(String name, ArrayList<String> jids) {
        run("create a group chat", () -> {
            MultiUserChat muc = join("chat-" + UUID.randomUUID().toString().substring(24) + "@" + conferenceService);
            Form form = new Form(Form.TYPE_SUBMIT);
            if (!TextUtils.isEmpty(name)) {
                FormField type = new FormField("FORM_TYPE");
                type.setType(FormField.TYPE_HIDDEN);
                type.addValue("http://jabber.org/protocol/muc#roomconfig");
                form.addField(type);
                FormField title = new FormField("muc#roomconfig_roomname");
                title.addValue(name);
                form.addField(title);
            }
            muc.sendConfigurationForm(form);
            for (String jid : jids) {
                if (!TextUtils.isEmpty(jid)) {
                    muc.invite(jid, "");
                }
            }
        });
    }

    /**
     * Joins a room by JID, or by name on the configured conference service; a room that the join
     * makes is unlocked.
     */
    public void joinRoom(String roomId) {
        String roomJid = roomId.indexOf('@') < 0 ? roomId + "@" + conferenceService : roomId;
        run("join " + roomJid, () -> {
            boolean exists = rooms.containsKey(roomJid) || roomExists(roomJid);
            MultiUserChat muc = join(roomJid);
            if (!exists) {
                muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            }
        });
    }

    private boolean roomExists(String roomJid) {
        try {
            MultiUserChat.getRoomInfo(connection, roomJid);
            return true;
        } catch (XMPPException e) {
            return false;
        }
    }

    /** The JIDs of the rooms on the conference service whose name or JID holds the text; blocks. */
    public List<String> searchRooms(String text) throws XMPPException {
        XMPPConnection c = connection;
        List<String> found = new ArrayList<>();
        if (c == null) {
            return found;
        }
        String wanted = text.toLowerCase();
        for (HostedRoom room : MultiUserChat.getHostedRooms(c, conferenceService)) {
            String name = room.getName() == null ? "" : room.getName();
            if (name.toLowerCase().contains(wanted) || room.getJid().toLowerCase().contains(wanted)) {
                found.add(room.getJid());
            }
        }
        return found;
    }

    /** Joins with the login id as nickname; the room's messages go to its chat from then on. */
    private MultiUserChat join(String roomJid) throws Exception {
        Room joined = rooms.get(roomJid);
        if (joined != null) {
            return joined.getMultiUserChat();
        }
        ChatManager chats = ChatManager.getInstance();
        ChatBean known = chats.getChat(roomJid);
        GroupChatBean chat = known instanceof GroupChatBean ? (GroupChatBean) known : new GroupChatBean(new Room(roomJid));
        if (chat != known) { // a new chat starts from the room's last stored message
            for (ChatMessage message : ClientCommonApplication.getInstance().getMessageStore().getMessages(roomJid)) {
                if (!message.isRead()) {
                    chat.setLastMessage(message);
                }
            }
        }
        MultiUserChat muc = new MultiUserChat(connection, roomJid);
        chat.getRoom().attach(connection, muc, new GroupChatPacketListener(muc));
        chats.addChat(chat);
        GroupChatListener roomListener = getGroupChatListener();
        try {
            muc.join(ClientCommonApplication.getInstance().getSettings().getUsername());
        } catch (Exception e) {
            chat.getRoom().detach();
            if (known == null) {
                chats.removeChat(chat);
            }
            if (roomListener != null) {
                XMPPError error = e instanceof XMPPException ? ((XMPPException) e).getXMPPError() : null;
                int code = error != null ? error.getCode() : 0;
                String condition = error != null ? error.getCondition() : null;
                roomListener.onGroupChatJoinFailed(code == 403 || code == 407
                        || "registration-required".equals(condition) || "forbidden".equals(condition));
            }
            throw e;
        }
        rooms.put(roomJid, chat.getRoom());
        muc.addParticipantListener(packet -> onRoomPresence(chat, muc, (Presence) packet));
        chats.notifyChatsChanged();
        if (roomListener != null) {
            roomListener.onRoomJoined(chat.getRoom());
        }
        return muc;
    }

    /** The user is out of a room without having left it (closed, kicked, banned): the listener hears it on the main thread. */
    private void onRoomPresence(GroupChatBean chat, MultiUserChat muc, Presence presence) {
        String own = muc.getRoom() + "/" + muc.getNickname();
        if (presence.getType() == Presence.Type.unavailable && own.equals(presence.getFrom())
                && rooms.remove(muc.getRoom()) != null) {
            chat.getRoom().detach();
            GroupChatListener roomListener = getGroupChatListener();
            if (roomListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> roomListener.onRoomClosed(chat));
            }
        }
    }

    public void leaveRoom(String roomJid) {
        run("leave " + roomJid, () -> {
            Room room = rooms.remove(roomJid);
            if (room != null) {
                room.detach();
                room.getMultiUserChat().leave();
            }
        });
    }

    /** Closes a chat: a room's is left; a single chat holds nothing on the server. */
    public void closeChat(String chatId) {
        if (rooms.containsKey(chatId)) {
            leaveRoom(chatId);
        }
    }

    /** Asks for the contact's presence, adding the contact to the roster if it is not there. */
    public void subscribe(String jid) {
        run("subscribe to " + jid, () -> {
            Roster roster = connection.getRoster();
            if (roster.getEntry(jid) == null) {
                roster.createEntry(jid, null, null);
            } else {
                sendPresence(Presence.Type.subscribe, jid);
            }
        });
    }

    /** Stops receiving the contact's presence; the roster keeps the contact. */
    public void unsubscribe(String jid) {
        run("unsubscribe from " + jid, () -> sendPresence(Presence.Type.unsubscribe, jid));
    }

    private void sendPresence(Presence.Type type, String jid) {
        Presence presence = new Presence(type);
        presence.setTo(jid);
        connection.sendPacket(presence);
    }

    /** Removes the JID from the roster (see XmppContactManager.removeContact). */
    public void removeRosterEntry(String jid) {
        run("remove " + jid, () -> {
            RosterEntry entry = connection.getRoster().getEntry(jid);
            if (entry != null) {
                connection.getRoster().removeEntry(entry);
            }
        });
    }

    /** Adds the contact to the roster (asking for its presence) and, if missing, the address book. */
    public void addContact(XmppContact contact) {
        run("add " + contact.getJid(), () -> {
            Roster roster = connection.getRoster();
            if (roster.getEntry(contact.getJid()) == null) {
                roster.createEntry(contact.getJid(), contact.getDisplayName(), null);
            }
            XmppContactManager contacts = ClientCommonApplication.getInstance().getXmppContactManager();
            AddressBook book = contacts.getAddressBook();
            if (book.findByJid(contact.getJid()) == null && book.isSchemaValid()) {
                ExtendedContact entry = XmppContactManager.createExtendedContact(contact, contact.getJid());
                book.addContact(entry);
                save(book);
                contacts.onExtendedContactChanged(entry);
            }
        });
    }

    /** Saves the book without the contact. */
    public void deleteContact(ExtendedContact contact, AddressBook book) {
        run("delete a contact", () -> {
            book.removeContact(contact);
            save(book);
        });
    }

    /** Adds the contact to the book if it is new there, and saves the book. */
    public void saveContact(ExtendedContact contact, AddressBook book) {
        run("save a contact", () -> {
            if (!book.containsContact(contact)) {
                book.addContact(contact);
            }
            save(book);
            ClientCommonApplication.getInstance().getXmppContactManager().onExtendedContactChanged(contact);
        });
    }

    /** Saves the book with its favourites. */
    public void saveFavorites(FavoritesGroup favorites, AddressBook book) {
        run("save the favourites", () -> save(book));
    }

    /** Saves the book without the group. */
    public void deleteGroup(ContactGroup group, AddressBook book) {
        run("delete a group", () -> {
            book.removeGroup(group);
            save(book);
            ClientCommonApplication.getInstance().getXmppContactManager().notifyContactsChanged();
        });
    }

    /** Saves the book with the group, in place of the one with its id if there is one. */
    public void saveGroup(ContactGroup group, AddressBook book) {
        run("save a group", () -> {
            book.putGroup(group);
            save(book);
            ClientCommonApplication.getInstance().getXmppContactManager().notifyContactsChanged();
        });
    }

    /** Writes the book to the user's private storage, unless it is one this app cannot read. */
    private void save(AddressBook book) throws Exception {
        if (!book.isSchemaValid()) {
            Logger.info(logTag, "the stored address book has another schema: not overwritten");
            return;
        }
        new PrivateDataManager(connection).setPrivateData(book);
    }

    /** The avatar the contact publishes in its vCard; null when none or not signed in. */
    public byte[] loadAvatar(String jid) {
        XMPPConnection c = connection;
        if (c == null) {
            return null;
        }
        try {
            org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
            card.load(c, jid);
            return card.getAvatar();
        } catch (org.jivesoftware.smack.XMPPException e) {
            return null;
        }
    }
}
