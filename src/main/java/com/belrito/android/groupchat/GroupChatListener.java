package com.belrito.android.groupchat;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.xmpp.android.model.Room;

/**
 * Told about the user's rooms: joined, not joined, closed, and screen sharing in them.
 */
public interface GroupChatListener {
    void onRoomJoined(Room room);

    void onGroupChatJoinFailed(boolean isForbiddenToCreateGroupOnServer);

    void onRoomClosed(GroupChatBean room);

    void onScreenSharingInfoReceived(ChatBean chat);
}
