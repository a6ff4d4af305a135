package com.belrito.android.common.chat;

import com.belrito.android.common.config.UcConfiguration;
import com.belrito.xmpp.android.model.Room;

import org.belrito.common.application.ClientCommonApplication;

/**
 * A chat in a multi-user room, with the room's screen-share notice.
 */
public class GroupChatBean extends ChatBean {
    private final Room room;
    private volatile String shareInfo;

    public GroupChatBean(Room room) {
        super(room.getJid());
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }

    @Override
    public int getChatType() {
        return 2;
    }

    /** Whether the user is in the room: the XMPP service still holds it. */
    public boolean isJoined() {
        return ClientCommonApplication.getInstance().getXmppService().holdsRoom(room.getJid());
    }

    /** Leaves the room on the server. */
    public void leave() {
        ClientCommonApplication.getInstance().getXmppService().leaveRoom(room.getJid());
    }

    /** The room was joined again in the background: the chat lists show it anew. */
    public void onPendingJoinCompleted() {
        ChatManager.getInstance().onMessage(this, null);
    }

    /** The room's last screen-share notice: {@code <uss-share><room-ip>address</room-ip>...}. */
    public void setShareInfo(String shareInfo) {
        this.shareInfo = shareInfo;
    }

    /** A share is live while its notice names an address to view it at. */
    public boolean isShareActive() {
        String info = shareInfo;
        int start = info == null ? -1 : info.indexOf("<room-ip>");
        int end = info == null ? -1 : info.indexOf("</room-ip>");
        return start >= 0 && end > start + "<room-ip>".length();
    }

    /** Whether every message notifies, even in the chat on screen (a configuration switch). */
    public boolean isNotifyAlways() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration != null && configuration.isGroupChatNotifyAlways();
    }
}
