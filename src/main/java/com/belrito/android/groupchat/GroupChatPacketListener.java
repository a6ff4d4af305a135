/*
 * Handles every packet that arrives for one multi-user chat room and turns groupchat messages into
 * stored chat messages for the room's GroupChatBean, looked up in ChatManager by the room address.
 * Each message is first sorted: an empty body may only signal a user update, screen-share bodies
 * are either replaced by a localized notice or dropped, and the sender is worked out from the
 * packet's from address. Delayed history that is not newer than the room's last message and the
 * sync timestamp is dropped. The rest is saved through the MessageStore, after which the shared
 * room bean, the unread count, the notifier and ChatManager are updated in that order.
 */
package com.belrito.android.groupchat;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.sharing.ScreenShareManager;
import com.belrito.android.util.Logger;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.data.ChatMessage;
import com.belrito.xmpp.android.data.TimeUtils;

import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Processes group chat message events.
 *
 */
public class GroupChatPacketListener implements org.jivesoftware.smack.PacketListener {

    /**
     * Tag for every Logger call here, including the screen-sharing traces.
     */
    private static final String logTag = Logger.getTag(GroupChatPacketListener.class);
    /**
     * This room.
     */
    private org.jivesoftware.smackx.muc.MultiUserChat room;

    /**
     * Create a new instance.
     * @param room which room.
     */
    public GroupChatPacketListener(final org.jivesoftware.smackx.muc.MultiUserChat room) {
        super();
        // The room's address from room.getRoom() is the key used to find the bean, to save
        // messages and to cut the sender out of the from address, so the room must not be null.
        this.room = room;

    }

    /**
     * Packets that are not Messages, messages that are not of type groupchat, and messages for a
     * room with no bean in ChatManager are all ignored without any effect.
     */
    @Override
    public final void processPacket(final org.jivesoftware.smack.packet.Packet packet) {

        if (packet instanceof org.jivesoftware.smack.packet.Message) {

            final org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

            // The chat stored under the room address is expected to be a GroupChatBean; a null
            // result drops the packet.
            final GroupChatBean roomBean = (GroupChatBean) ChatManager.getInstance().getChat(room.getRoom());
            if (roomBean != null) {

                // Compared below with the sender's resource to recognise this user's own messages;
                // equals is called on it, so it must not be null.
                final String loginId =
                    ClientCommonApplication.getInstance().getSettings().getUsername();
                // Not final because the screen-share branches replace the raw body with a
                // localized notice before it is saved.
                String msgStr = message.getBody();

                // Read once up front, so the notify and unread decisions further down all use the
                // same focus state.
                final boolean appHasFocus =
                    ClientCommonApplication.getInstance().hasFocus();

                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                    // Defaults describe a plain text message that may notify and stays unread;
                    // only the screen-share branches change them.
                    boolean iShouldNotify = true;
                    boolean iShouldMarkAsRead = false;
                    int msgType = ChatMessage.TYPE_TEXT;
                    // An empty body is never saved. It only signals a room user update when the
                    // muc#user extension and its getStatus().getCode() value are present.
                    if (TextUtils.isEmpty(msgStr)) {
                        // The extension is looked up by the muc#user namespace and cast to
                        // MUCUser.
                        final org.jivesoftware.smackx.packet.MUCUser mucUser =
                            (org.jivesoftware.smackx.packet.MUCUser) message
                                .getExtension("http://jabber.org/protocol/muc#user");
                        if (mucUser != null && mucUser.getStatus() != null
                                && mucUser.getStatus().getCode() != null) {
                              ClientCommonApplication.getInstance().getMessageStore()
                                  .onRoomUserUpdate(roomBean.getId());

                        }
                    } else {
                        // On a tablet with screen sharing enabled, the room's share info is
                        // updated and only an active share is stored, as a read notice.
                        // Otherwise an empty room-ip is dropped and any other share becomes a read
                        // error notice that does not notify.
                        if (msgStr.startsWith("<uss-share><room-ip>")) {
                            // Both conditions are needed; a phone, or a tablet with sharing
                            // disabled, takes the error-notice branch instead.
                            if (ClientCommonApplication.getInstance().isTablet()
                                    && ScreenShareManager.getInstance().isEnabled()) {
                                Logger.log(logTag, 
                                    ("[screen-sharing]"
                                    + " groupChat processPacket tablet"));
                                // The raw share body is stored on the bean before the listener is
                                // told, so a listener reading the bean sees the new info.
                                roomBean.setShareInfo(msgStr);
                                GroupChatListener roomListener = ClientCommonApplication.getInstance()
                                        .getXmppService().getGroupChatListener();
                                if (roomListener != null) {
                                    roomListener.onScreenSharingInfoReceived(roomBean);
                                }

                                // An active share is saved as a share-started notice marked as
                                // read, and ChatManager starts the screen share for this room.
                                if (roomBean.isShareActive()) {
                                    iShouldMarkAsRead = true;
                                    msgType = ChatMessage.TYPE_SHARE_STARTED;
                                    Logger.log(logTag,
                                            "[screen-sharing]"
                                    + " groupChat processPacket tablet started");
                                    msgStr = ClientCommonApplication
                                            .getInstance().getString(
                                                    R.string.share_started);
                                    ChatManager.getInstance().startScreenShare(roomBean);

                                    // No notification is raised when the app is focused and this
                                    // room is the chat currently shown.
                                    if (appHasFocus
                                            && roomBean.equals(ChatManager.getInstance()
                                                    .getCurrentChat())) {
                                        iShouldNotify = false;
                                    }
                                } else {
                                    Logger.log(logTag,
                                            "[screen-sharing] groupChat processPacket tablet"
                                    + " skipped");
                                    // The listener has already been told, but nothing is saved or
                                    // counted for an inactive share.
                                    return;
                                }
                            } else {
                                // An empty room-ip carries no share address, so nothing is saved.
                                if (msgStr.contains("<room-ip></room-ip>")) {

                                    return;
                                }
                                iShouldMarkAsRead = true;
                                msgType = ChatMessage.TYPE_SHARE_ERROR;
                                iShouldNotify = false;

                                msgStr =
                                    ClientCommonApplication
                                        .getInstance().getString(
                                                R.string.share_error);

                            }
                        } else if (msgStr.startsWith("<share>")) {
                            // Bodies starting with "<share>" are never stored or shown.
                            return;
                        }

                        // Assigned on every path that reaches the save; the path that leaves it
                        // unset returns first.
                        String from;
                        boolean fromOther = true;
                         // A message whose sender's nickname is the login id is this user's. Such
                         // messages never notify and become the room's last sent text.
                         if (loginId.equals(org.jivesoftware.smack.util.StringUtils.parseResource(message.getFrom()))) {
                            from = loginId;
                            fromOther = false;
                            iShouldNotify = false;
                            // Takes msgStr after any share replacement, so it can be the localized
                            // notice rather than the raw body.
                            roomBean.setLastSentText(msgStr);
                        } else {
                            // A value equal to room.getRoom(), with no sender part after it, is dropped
                            // without being saved.
                            if (message.getFrom().equals(room.getRoom())) {
                                return;
                            } else if (message.getFrom().contains(room.getRoom())) {
                                // The sender is the text after the first occurrence of room.getRoom()
                                // plus one separator character. For example, if room.getRoom() is
                                // "r@h" and message.getFrom() is "r@h/ann", the index 0 + 3 + 1 = 4
                                // gives "ann".
                                from =
                                    message
                                    .getFrom()
                                    .substring(
                                            message.getFrom().indexOf(
                                                    room.getRoom())
                                            + room.getRoom().length() + 1);
                            } else {
                                // When the room address is not part of it, the whole from address
                                // is kept as the sender.
                                from = message.getFrom();
                            }

                        }

                         // filter past message
                         Date serverDate = null;
                         // The newer urn:xmpp:delay stamp is preferred; the older jabber:x:delay
                         // stamp is used only when the first is absent.
                         try {
                             org.jivesoftware.smackx.packet.DelayInfo delayInfo =
                                             (org.jivesoftware.smackx.packet.DelayInfo) message.getExtension("urn:xmpp:delay");
                             if (delayInfo != null) {
                                 serverDate = delayInfo.getStamp();
                             } else {
                                 org.jivesoftware.smackx.packet.DelayInformation delayInformation =
                                                 (org.jivesoftware.smackx.packet.DelayInformation) message.getExtension("jabber:x:delay");
                                 if (delayInformation != null) {
                                     serverDate = delayInformation.getStamp();
                                 }
                             }
                         } catch (Exception e) {
                             // a missing or malformed delay leaves the message undated
                         }

                         // Only messages carrying a delay stamp are filtered; live messages
                         // without one are always kept.
                         if (serverDate != null) {

                             try {
                                boolean ignore = false;
                                 Date maxMsgTime = roomBean.getLastMessageDate();
                                 // With no last message the bound is 0, so only the sync timestamp
                                 // limits. Example: last message at 1000 ms and sync at 500 ms
                                 // drops a stamp of 1000 (not strictly greater) and keeps 1001.
                                 long lastMessageTime = 0;
                                 if (maxMsgTime != null) {
                                     lastMessageTime = maxMsgTime.getTime();
                                 }
                                 if (!(serverDate.getTime() > lastMessageTime
                                         && serverDate.getTime() > TimeUtils
                                               .toMillis(ClientCommonApplication
                                               .getInstance().getSettings().getSyncTimestamp()))) {
                                     ignore = true;
                                 }
                                 if (ignore) {
                                     return;
                                 }
                             } catch (Exception e) {
                                 // the message is kept if the check fails
                             }
                         }

                         // serverDate may be null here; the stamp is applied separately below.
                         ChatMessage dbMessage =
                            MessageStore.createMessage(
                                    msgStr, from, fromOther,
                                    serverDate, message.getPacketID(),
                                    iShouldMarkAsRead, msgType, false);


                            MessageStore messageStore = ClientCommonApplication
                                .getInstance().getMessageStore();

                            // The server stamp replaces whatever timestamp createMessage set, so
                            // history keeps its original time.
                            if (serverDate != null) {
                                dbMessage.setTimestamp(serverDate.getTime());
                            }
                            messageStore.save(dbMessage, room.getRoom());
                             Logger.log(logTag,
                                 "[screen-sharing] groupChat processPacket dbMessage "
                                    + dbMessage.getBody());

                             // Read-marked share notices leave the room's last activity and last
                             // message untouched.
                             if (!iShouldMarkAsRead) {
                                roomBean.setLastActivity(new Date(dbMessage.getTimestamp()));
                                roomBean.setLastMessage(dbMessage);
                            }

                             // True when a call exists for this room; it widens when the unread
                             // count rises and, on phones, switches the current chat.
                             boolean currentCall =
                                ClientCommonApplication
                                    .getInstance().getChatCallManager()
                                        .getCallForChat(roomBean) != null;
                             // A room that is not displayed always warrants a notification.
                             boolean okToReplace =
                                roomBean.isNotDisplayed();
                            // Room update notices never notify or raise the unread count.
                            boolean canShow = iShouldNotify
                                    && dbMessage.getType() != ChatMessage.TYPE_ROOM_UPDATE;
                            // mustShow holds when the room is not on screen or the app is in the
                            // background.
                            boolean mustShow = okToReplace || !appHasFocus;

                            // The count rises only for a notifiable message and only if mustShow,
                            // a call, or notify-always holds. Example: app focused, room shown, no
                            // call, notify-always off gives no increment.
                            if (canShow) {
                                if (mustShow || currentCall
                                        || roomBean.isNotifyAlways()) {
                                    roomBean.incrementUnreadCount();
                                }
                            }

                             // Logs the notify flag before room-update notices are excluded, so it
                             // can differ from canShow.
                             Logger.log(logTag, ("[screens-sharing-notify] notifyUI: " + iShouldNotify));

                             // mustShow raises a system notice, screen-share or message; otherwise
                             // a phone with a call makes this room current and refreshes it, a
                             // tablet refreshes the room's chat, and a phone without a call does
                             // nothing more.
                             if (canShow) {

                                 if (mustShow) {

                                     if (iShouldMarkAsRead) {
                                         ClientCommonApplication.getInstance().getNotifier()
                                             .notifyScreenShare(roomBean);
                                     } else {
                                         ClientCommonApplication.getInstance().getNotifier()
                                             .notifyMessage(roomBean);
                                     }
                                 } else if (currentCall
                                     && !ClientCommonApplication
                                     .getInstance().isTablet()) {
                                     ChatManager.getInstance()
                                     .setCurrentChat(roomBean.getId());
                                     ClientCommonApplication
                                         .getInstance().getNotifier().refreshCurrentChat();
                                 } else if (ClientCommonApplication
                                     .getInstance().isTablet()) {
                                     ClientCommonApplication.getInstance()
                                     .getNotifier().refreshChat(roomBean);
                                 }
                             }
                            // Runs for every saved message, whether or not anything was notified.
                            ChatManager.getInstance()
                                .notifyChatsChanged();


                           // Read-marked share notices reach ChatManager with a null message
                           // instead of the saved one.
                           if (iShouldMarkAsRead) {
                                ChatManager.getInstance()
                                    .onMessage(roomBean, null);

                            } else {
                                ChatManager.getInstance()
                                    .onMessage(roomBean, dbMessage);
                            }

                        }
                }
            }
        }

    }

}
