/*
 * Host that handles a request to leave a group chat room.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.GroupChatBean;

public interface RoomActionListener {
    void requestLeaveRoom(GroupChatBean room);
}
