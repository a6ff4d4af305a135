package com.welmelin.android.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Shows a presence status (one of the PresenceManager STATUS_ values): a coloured dot and a word.
 */
public final class PresenceUtils {
    /** Dot colours by status: offline grey, available green, away amber, busy red. */
    private static final int[] COLORS = {0xFF9E9E9E, 0xFF2E7D32, 0xFFF9A825, 0xFFC62828};
    private static final int[] TEXTS = {R.string.presence_offline, R.string.presence_available,
            R.string.presence_away, R.string.presence_busy};

    private PresenceUtils() {
    }

    private static int index(int presence) {
        return presence >= 0 && presence < COLORS.length ? presence : PresenceManager.STATUS_OFFLINE;
    }

    /** The status dot; variant 1 is the small one of headers and menus, any other a larger one. */
    public static Drawable getStatusIcon(int presence, int variant) {
        float density = ClientCommonApplication.getInstance().getResources().getDisplayMetrics().density;
        int size = Math.round((variant == 1 ? 10 : 14) * density);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(COLORS[index(presence)]);
        dot.setSize(size, size);
        dot.setBounds(0, 0, size, size);
        return dot;
    }

    public static CharSequence getStatusText(Context context, int presence) {
        return context.getString(TEXTS[index(presence)]);
    }

    /**
     * Puts the contact's status in the view, with its dot when withIcon is set. False, leaving the
     * view alone, when the user does not receive the contact's presence.
     */
    public static boolean showStatus(XmppContact contact, TextView view, int variant, boolean withIcon) {
        if (contact == null || contact.isUnsubscribed()) {
            return false;
        }
        return ViewUtils.showStatus(contact.getStatus(), view, variant, withIcon);
    }
}
