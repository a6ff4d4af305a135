package com.belrito.android.common.chat;

import com.belrito.android.common.sharing.ScreenShareManager;
import com.belrito.xmpp.android.data.ChatMessage;

import java.util.Date;

/**
 * A chat the user has open: with one contact or in a room. Its id is the contact's or the room's
 * JID; two chats are equal when their kind and id are.
 */
public abstract class ChatBean {
    private final String id;
    private int unreadCount;
    private volatile Date lastActivity;
    private volatile ChatMessage lastMessage;
    private volatile String lastSentText;

    protected ChatBean(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** 1 a single chat, 2 a group chat. */
    public abstract int getChatType();

    /** Whether a screen share runs in this chat. */
    public boolean hasActiveSession() {
        return ScreenShareManager.getInstance().isSharing(this);
    }

    /** Whether the chat is not the one on screen. */
    public boolean isNotDisplayed() {
        return !equals(ChatManager.getInstance().getCurrentChat());
    }

    public synchronized int getUnreadCount() {
        return unreadCount;
    }

    public synchronized void incrementUnreadCount() {
        unreadCount++;
    }

    /** Marks every message read; returns how many were unread. */
    synchronized int clearUnreadCount() {
        int count = unreadCount;
        unreadCount = 0;
        return count;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** The time of the last message; null before the first. */
    public Date getLastMessageDate() {
        ChatMessage message = lastMessage;
        return message == null ? null : new Date(message.getTimestamp());
    }

    public String getLastSentText() {
        return lastSentText;
    }

    public void setLastSentText(String lastSentText) {
        this.lastSentText = lastSentText;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ChatBean) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
