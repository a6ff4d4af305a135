package com.welmelin.android.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belrito.android.groupchat.PresenceManager;

/**
 * Presence status texts and icons. (Interim: the panels part of the main screen brings the full
 * class.)
 */
public final class PresenceUtils {

    private PresenceUtils() {
    }

    public static CharSequence getStatusText(Context context, int presence) {
        switch (presence) {
            case PresenceManager.STATUS_AVAILABLE:
                return "Available";
            case PresenceManager.STATUS_AWAY:
                return "Away";
            case PresenceManager.STATUS_BUSY:
                return "Busy";
            default:
                return "Offline";
        }
    }

    public static Drawable getStatusIcon(int presence, int variant) {
        return null;
    }
}
