package com.belrito.xmpp.android.model;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A multi-user chat room the app has joined (or left), by its JID.
 */
public class Room {
    private final String jid;
    private volatile Connection connection;
    private volatile MultiUserChat multiUserChat;
    private volatile PacketListener messageListener;

    public Room(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    /** The room on the connection it was last joined on; null before the first join. */
    public MultiUserChat getMultiUserChat() {
        return multiUserChat;
    }

    /**
     * Routes the room's group-chat messages on this connection to the listener, those without a
     * body too (which MultiUserChat's own message listeners do not get).
     */
    public void attach(Connection connection, MultiUserChat chat, PacketListener listener) {
        detach();
        this.connection = connection;
        multiUserChat = chat;
        messageListener = listener;
        connection.addPacketListener(listener,
                new AndFilter(new FromMatchesFilter(jid), new MessageTypeFilter(Message.Type.groupchat)));
    }

    /** Stops routing the room's messages; the room stays known. */
    public void detach() {
        if (connection != null && messageListener != null) {
            connection.removePacketListener(messageListener);
        }
        messageListener = null;
    }
}
