/*
 * Stores chat messages in one SQLite table keyed by chat id. createMessage builds an unsaved
 * ChatMessage, save inserts it as a row, and getMessages reads a chat's rows back in time order.
 * onRoomUserUpdate records a room change as an empty, already-read row of the room-update type.
 * The helper opens the database lazily, on the first save or read.
 */
package com.belrito.android.groupchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.xmpp.android.data.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The chats' messages, kept in the app's SQLite database by chat id.
 */
public class MessageStore {
    private final SQLiteOpenHelper helper;

    public MessageStore(Context context) {
        helper = new SQLiteOpenHelper(context, "messages.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Booleans are stored as 0 or 1 integers and timestamp as epoch milliseconds. The
                // autoincrementing _id lets getMessages break timestamp ties by insertion order.
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id TEXT NOT NULL,"
                        + " body TEXT, sender TEXT, from_other INTEGER, packet_id TEXT, is_read INTEGER,"
                        + " type INTEGER, pending INTEGER, timestamp INTEGER)");
            }

            // With the version fixed at 1 this is not reached; a higher version would pass through
            // with the table unchanged.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * A message not yet stored, stamped with the server's time when it has one, else now.
     *
     * @param pending an outgoing message not yet sent
     */
    public static ChatMessage createMessage(String body, String from, boolean fromOther, Date serverDate,
            String packetId, boolean read, int type, boolean pending) {
        // For example, a null serverDate stamps the message with the device's current time.
        return new ChatMessage(body, from, fromOther, packetId, read, type, pending,
                serverDate != null ? serverDate.getTime() : System.currentTimeMillis());
    }

    public void save(ChatMessage message, String chatId) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chatId);
        values.put("body", message.getBody());
        values.put("sender", message.getFrom());
        values.put("from_other", message.isFromOther() ? 1 : 0);
        values.put("packet_id", message.getPacketId());
        values.put("is_read", message.isRead() ? 1 : 0);
        values.put("type", message.getType());
        values.put("pending", message.isPending() ? 1 : 0);
        values.put("timestamp", message.getTimestamp());
        // Each call adds a new row. Nothing but _id is unique, so saving the same message twice
        // stores it twice.
        helper.getWritableDatabase().insert("messages", null, values);
    }

    /** The room's occupants or settings changed: a read notice goes into its messages. */
    public void onRoomUserUpdate(String chatId) {
        save(createMessage("", null, true, null, null, true, ChatMessage.TYPE_ROOM_UPDATE, false), chatId);
    }

    /** The chat's messages, oldest first. */
    public List<ChatMessage> getMessages(String chatId) {
        List<ChatMessage> messages = new ArrayList<>();
        // Ordering by timestamp and then _id keeps rows with equal times in insertion order.
        // Try-with-resources closes the cursor even if reading fails.
        try (Cursor row = helper.getReadableDatabase().query("messages", new String[] {"body", "sender",
                "from_other", "packet_id", "is_read", "type", "pending", "timestamp"}, "chat_id = ?",
                new String[] {chatId}, null, null, "timestamp, _id")) {
            while (row.moveToNext()) {
                // The column indexes follow the projection order above, so the two must change
                // together.
                messages.add(new ChatMessage(row.getString(0), row.getString(1), row.getInt(2) != 0,
                        row.getString(3), row.getInt(4) != 0, row.getInt(5), row.getInt(6) != 0, row.getLong(7)));
            }
        }
        return messages;
    }
}
