package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;

/**
 * The host of the communication panel (chat and call).
 */
public interface CommunicationListener {
    void onCommunicationClosed();

    void closeCommunication();

    void requestCloseChat(ChatBean chat);

    void addChatParticipants(ChatBean chat);

    void openDialpad();
}
