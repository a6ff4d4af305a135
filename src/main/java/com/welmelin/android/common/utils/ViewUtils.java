package com.welmelin.android.common.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.TextView;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Icons in the app's colours, and the presence line of a contact.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(app, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(app, colorRes));
        return drawable;
    }

    /**
     * Shows the presence status (PresenceManager.STATUS_ values) as text, with its icon in the
     * given size when wanted. False, with the view hidden, when there is no presence to show.
     */
    public static boolean showStatus(Integer presence, TextView view, int size, boolean withIcon) {
        if (presence == null) {
            view.setVisibility(View.GONE);
            return false;
        }
        view.setText(PresenceUtils.getStatusText(view.getContext(), presence));
        view.setCompoundDrawablesWithIntrinsicBounds(withIcon ? PresenceUtils.getStatusIcon(presence, size) : null,
                null, null, null);
        view.setVisibility(View.VISIBLE);
        return true;
    }
}
