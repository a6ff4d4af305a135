package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.listeners.ChatListListener;
import com.belrito.android.common.listeners.ConnectionCallback;
import com.belrito.android.common.sharing.ScreenShareManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.data.ChatMessage;
import com.belrito.xmpp.android.model.Room;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's open chats by id (the contact's or room's JID), the one on screen, unread counts,
 * and the listeners of the chat lists.
 */
public final class ChatManager {
    private static ChatManager instance;
    private final Map<String, ChatBean> chats = new LinkedHashMap<>();
    private final List<ChatListListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionCallback> waiting = new ArrayList<>();
    private volatile ChatBean currentChat;
    private final List<GroupChatBean> pendingRooms = new CopyOnWriteArrayList<>();
    private volatile String myRoomName;

    private ChatManager() {
    }

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /** The chat with this id; null when there is none. */
    public synchronized ChatBean getChat(String id) {
        return chats.get(id);
    }

    /** The chat with this contact, made when there is none; null without a chat address. */
    public synchronized ChatBean getChat(XmppContact contact) {
        if (contact == null || TextUtils.isEmpty(contact.getJid())) {
            return null;
        }
        ChatBean chat = chats.get(contact.getJid());
        if (chat == null) {
            chat = new SingleChatBean(contact);
            chats.put(chat.getId(), chat);
            notifyChatsChanged();
        }
        return chat;
    }

    /** The open chats, in the order they were opened. */
    public synchronized ArrayList<ChatBean> getChats() {
        return new ArrayList<>(chats.values());
    }

    /** The room's chat; null when the room has none. */
    public synchronized GroupChatBean getRoomChat(Room room) {
        ChatBean chat = chats.get(room.getJid());
        return chat instanceof GroupChatBean ? (GroupChatBean) chat : null;
    }

    /** The calls with the chat's party: none, or the one the chat call manager finds. */
    public List<Call> getActiveCalls(ChatBean chat) {
        List<Call> calls = new ArrayList<>();
        Call call = ClientCommonApplication.getInstance().getChatCallManager().getCallForChat(chat);
        if (call != null) {
            calls.add(call);
        }
        return calls;
    }

    /** A room the user left: its chat closes, and it is no longer waiting to be joined again. */
    public void removeRoomChat(ChatBean chat) {
        pendingRooms.remove(chat);
        removeChat(chat);
    }

    /** The rooms being joined again in the background (see reloadChats), not opened on joining. */
    public ArrayList<GroupChatBean> getPendingRooms() {
        return new ArrayList<>(pendingRooms);
    }

    public void removePendingRoom(GroupChatBean room) {
        pendingRooms.remove(room);
    }

    /**
     * The user's own room: the room name (the configured default until another is set) with the
     * user's login id, on the configured conference service; null before sign-in.
     */
    public String getMyRoomJid() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UcConfiguration configuration = app.getConfiguration();
        String user = app.getSettings().getUsername();
        if (configuration == null || TextUtils.isEmpty(user)) {
            return null;
        }
        String name = myRoomName != null ? myRoomName : configuration.getMyRoomDefault();
        return name + "-" + user + "@" + configuration.getConferenceService();
    }

    /** My room takes this name from now on. */
    public void resetMyRoom(String roomName) {
        myRoomName = roomName;
    }

    /** Whether the user is in my room. */
    public boolean isMyRoomJoined() {
        String jid = getMyRoomJid();
        ChatBean chat = jid == null ? null : getChat(jid);
        return chat instanceof GroupChatBean && ((GroupChatBean) chat).isJoined();
    }

    /**
     * Joins again, in the background, the rooms whose chats are open but no longer joined; the
     * lists are told the chats changed.
     */
    public void reloadChats() {
        for (ChatBean chat : getChats()) {
            if (chat instanceof GroupChatBean && !((GroupChatBean) chat).isJoined() && !pendingRooms.contains(chat)) {
                pendingRooms.add((GroupChatBean) chat);
                ClientCommonApplication.getInstance().getXmppService().joinRoom(chat.getId());
            }
        }
        notifyChatsChanged();
    }

    /** The main screen is back: the chat on screen counts as read. */
    public void onResume() {
        setCurrentChat(currentChat);
    }

    public synchronized void addChat(ChatBean chat) {
        chats.put(chat.getId(), chat);
    }

    public void removeChat(ChatBean chat) {
        removeChat(chat.getId());
    }

    public void removeChat(String id) {
        synchronized (this) {
            ChatBean chat = chats.remove(id);
            if (chat == null) {
                return;
            }
            if (chat.equals(currentChat)) {
                currentChat = null;
            }
        }
        notifyChatsChanged();
    }

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(String id) {
        setCurrentChat(getChat(id));
    }

    /** Puts the chat on screen; its messages count as read. */
    public void setCurrentChat(ChatBean chat) {
        currentChat = chat;
        if (chat != null && chat.clearUnreadCount() > 0) {
            ClientCommonApplication.getInstance().getNotifier().onChatRead(chat);
        }
    }

    /** The number of chats with unread messages. */
    public synchronized int getUnreadCount() {
        int count = 0;
        for (ChatBean chat : chats.values()) {
            if (chat.getUnreadCount() > 0) {
                count++;
            }
        }
        return count;
    }

    /** Marks the chat unread. */
    public void addUnreadChat(String id) {
        ChatBean chat = getChat(id);
        if (chat != null && chat.getUnreadCount() == 0) {
            chat.incrementUnreadCount();
        }
    }

    /** Makes the room's live share the one the app shows. */
    public void startScreenShare(GroupChatBean room) {
        ScreenShareManager.getInstance().start(room);
    }

    public void addListener(ChatListListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChatListListener listener) {
        listeners.remove(listener);
    }

    public void notifyChatsChanged() {
        for (ChatListListener listener : listeners) {
            listener.onChatsUpdated();
        }
    }

    /** A message (null for a notice stored as read) reached the chat. */
    public void onMessage(ChatBean chat, ChatMessage message) {
        for (ChatListListener listener : listeners) {
            listener.onChatUpdated(chat);
        }
    }

    /** Runs the callback now when XMPP is connected, else once it connects. */
    public void runWhenConnected(ConnectionCallback callback) {
        synchronized (waiting) {
            if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                waiting.add(callback);
                return;
            }
        }
        callback.onConnected();
    }

    /** XMPP connected: runs the waiting callbacks. */
    public void onConnected() {
        List<ConnectionCallback> ready;
        synchronized (waiting) {
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (ConnectionCallback callback : ready) {
            callback.onConnected();
        }
    }

    /** Sign-out: every chat closes. */
    public void clear() {
        synchronized (this) {
            chats.clear();
            currentChat = null;
            pendingRooms.clear();
        }
        notifyChatsChanged();
    }
}
