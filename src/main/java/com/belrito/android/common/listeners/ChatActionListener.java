package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;

import java.util.ArrayList;

/**
 * The host that opens chats and starts group chats.
 */
public interface ChatActionListener {
    void openChat(ChatBean chat);

    void openSingleChatChooser();

    void openGroupChatChooser(ChatBean currentChat);

    /** Invites the participants into the room; an empty room id makes a new group chat. */
    void inviteToChat(String roomId, ArrayList<String> participants);

    void onBuddySelected(String jid);
}
