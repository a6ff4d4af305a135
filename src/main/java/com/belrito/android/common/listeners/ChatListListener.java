package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;

/**
 * Told when a chat or the list of chats changes; called on worker threads.
 */
public interface ChatListListener {
    void onChatUpdated(ChatBean chat);

    void onChatsUpdated();
}
