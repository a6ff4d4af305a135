package com.belrito.android.common.sharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.util.Logger;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The screen share the app shows: at most one, the last one started in a room.
 */
public final class ScreenShareManager {
    private static final String logTag = Logger.getTag(ScreenShareManager.class);
    private static ScreenShareManager instance;
    private volatile GroupChatBean sharingRoom;

    private ScreenShareManager() {
    }

    public static synchronized ScreenShareManager getInstance() {
        if (instance == null) {
            instance = new ScreenShareManager();
        }
        return instance;
    }

    /** Whether the configuration lets the app show screen shares. */
    public boolean isEnabled() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        return configuration != null && configuration.isScreenSharingEnabled();
    }

    public void start(GroupChatBean room) {
        Logger.log(logTag, "[screen-sharing] started in " + room.getId());
        sharingRoom = room;
    }

    /** Whether the chat's share is the one shown and still live. */
    public boolean isSharing(ChatBean chat) {
        GroupChatBean room = sharingRoom;
        return room != null && room.equals(chat) && room.isShareActive();
    }
}
