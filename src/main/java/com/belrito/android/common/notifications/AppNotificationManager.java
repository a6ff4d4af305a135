/*
 * Posts one missed-call notification whose badge counts the calls missed since markMissedCallsRead
 * last ran, and passes each change on to the app's notifier so the screens can update. Both
 * methods are synchronized, so the count and the notification change together. Every post uses the
 * same id, so each new missed call replaces the shown notification rather than adding another.
 */
package com.belrito.android.common.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Posts the app's Android notifications and counts the missed calls they announce; the screens
 * hear of a missed call through the notification center.
 */
public final class AppNotificationManager {
    static final String CHANNEL_ID = "calls";
    static final int MISSED_CALL_ID = 1;
    /**
     * Guarded by the object's lock; only markMissedCallsRead resets it.
     */
    private int missedCallCount;

    public synchronized int getMissedCallCount() {
        return missedCallCount;
    }

    public synchronized void showMissedCallNotification(String displayName) {
        // Incremented before the notification is built, so the first missed call shows 1, the
        // second 2.
        missedCallCount++;
        Context context = ClientCommonApplication.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating a channel with the same id on every call is
        // allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.missed_call_label), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(MISSED_CALL_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle(context.getString(R.string.missed_call_label))
                .setContentText(displayName)
                .setNumber(missedCallCount)
                .setAutoCancel(true)
                .build());
        ClientCommonApplication.getInstance().getNotifier().notifyMissedCall();
    }

    /** The missed calls were seen: the count and the notification clear, and the screens hear of it. */
    public synchronized void markMissedCallsRead() {
        missedCallCount = 0;
        Context context = ClientCommonApplication.getInstance();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MISSED_CALL_ID);
        ClientCommonApplication.getInstance().getNotifier().notifyMissedCallRead();
    }
}
