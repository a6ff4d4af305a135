package com.belrito.android.common.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.data.ChatMessage;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the user and the app's screens about chat messages: an Android notification per chat
 * (tagged with the chat's id) that opens the chat, and the registered listeners.
 */
public final class NotificationCenter {
    public static final String ACTION_MESSAGE = "action_xmpp_message";
    public static final String EXTRA_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";
    static final String CHANNEL_ID = "chat";
    static final int CHAT_ID = 2;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** What the screens are told; called on worker threads. */
    public interface Listener {
        void onMessageArrived();

        void onChatMessageArrived(ChatBean chat);

        void onMessageRead();

        void onVoicemailArrived(int count);

        void onVoicemailRead();

        void onMissedCall();

        void onMissedCallRead();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** A message arrived in a chat not on screen. */
    public void notifyMessage(ChatBean chat) {
        ChatMessage message = chat.getLastMessage();
        post(chat, message == null ? "" : message.getFrom() + ": " + message.getBody());
        for (Listener listener : listeners) {
            listener.onMessageArrived();
        }
    }

    /** Screen sharing started in a room not on screen. */
    public void notifyScreenShare(ChatBean chat) {
        post(chat, ClientCommonApplication.getInstance().getString(R.string.share_started));
    }

    public void refreshCurrentChat() {
        ChatBean chat = ChatManager.getInstance().getCurrentChat();
        if (chat != null) {
            refreshChat(chat);
        }
    }

    /** The chat got a message while on screen: the listeners hear it on the main thread. */
    public void refreshChat(ChatBean chat) {
        for (Listener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onChatMessageArrived(chat));
        }
    }

    /** The chat's messages were read: its notification goes. */
    public void onChatRead(ChatBean chat) {
        manager().cancel(chat.getId(), CHAT_ID);
        for (Listener listener : listeners) {
            listener.onMessageRead();
        }
    }

    /** A call was missed. */
    public void notifyMissedCall() {
        for (Listener listener : listeners) {
            listener.onMissedCall();
        }
    }

    /** The missed calls were seen. */
    public void notifyMissedCallRead() {
        for (Listener listener : listeners) {
            listener.onMissedCallRead();
        }
    }

    /** More voice messages wait than before: count in all. */
    public void notifyVoicemailArrived(int count) {
        for (Listener listener : listeners) {
            listener.onVoicemailArrived(count);
        }
    }

    /** Fewer voice messages wait than before. */
    public void notifyVoicemailRead() {
        for (Listener listener : listeners) {
            listener.onVoicemailRead();
        }
    }

    private static NotificationManager manager() {
        Context context = ClientCommonApplication.getInstance();
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void post(ChatBean chat, String text) {
        Context context = ClientCommonApplication.getInstance();
        NotificationManager manager = manager();
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.chat_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(ACTION_MESSAGE).setClassName(context, "com.belrito.android.common.activity.MainActivity")
                .putExtra(EXTRA_CONTACT_URI, chat.getId()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String id = chat.getId();
        manager.notify(id, CHAT_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(id.indexOf('@') > 0 ? id.substring(0, id.indexOf('@')) : id)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
