package com.belrito.xmpp.android.data;

/**
 * One message of a chat as the message store keeps it.
 */
public class ChatMessage {
    /** A text message. */
    public static final int TYPE_TEXT = 0;
    /** A notice that the room's occupants or settings changed; it never notifies. */
    public static final int TYPE_ROOM_UPDATE = 2;
    /** A notice that screen sharing started in the room. */
    public static final int TYPE_SHARE_STARTED = 4;
    /** A notice that a screen share could not be shown. */
    public static final int TYPE_SHARE_ERROR = 7;
    private final String body;
    private final String from;
    private final boolean fromOther;
    private final String packetId;
    private final boolean read;
    private final int type;
    private final boolean pending;
    private long timestamp;

    /**
     * @param pending an outgoing message not yet sent
     */
    public ChatMessage(String body, String from, boolean fromOther, String packetId, boolean read, int type,
            boolean pending, long timestamp) {
        this.body = body;
        this.from = from;
        this.fromOther = fromOther;
        this.packetId = packetId;
        this.read = read;
        this.type = type;
        this.pending = pending;
        this.timestamp = timestamp;
    }

    public String getBody() {
        return body;
    }

    /** The sender: a nickname in a room, else a chat address. */
    public String getFrom() {
        return from;
    }

    public boolean isFromOther() {
        return fromOther;
    }

    public String getPacketId() {
        return packetId;
    }

    public boolean isRead() {
        return read;
    }

    public int getType() {
        return type;
    }

    public boolean isPending() {
        return pending;
    }

    /** Milliseconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
