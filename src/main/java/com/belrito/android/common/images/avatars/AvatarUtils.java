/*
 * Draws placeholder avatars in code: a filled circle with white, centred initials. There are two
 * colours, one for contacts and one for directory entries. The disc fits the shorter side of the
 * bounds, and the text size and baseline scale with its radius, so one drawable suits any view
 * size.
 */
package com.belrito.android.common.images.avatars;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The placeholder avatar: a coloured disc with the contact's initials.
 */
public final class AvatarUtils {
    private static final int CONTACT_COLOR = 0xFF1565C0;
    private static final int DIRECTORY_COLOR = 0xFF00838F;

    private AvatarUtils() {
    }

    public static void setPlaceholder(ImageView view, String shortName) {
        view.setImageDrawable(new InitialsDrawable(shortName, CONTACT_COLOR));
    }

    public static void setDirectoryPlaceholder(ImageView view, String shortName) {
        view.setImageDrawable(new InitialsDrawable(shortName, DIRECTORY_COLOR));
    }

    /** Draws the initials on a disc of the given colour. */
    static final class InitialsDrawable extends Drawable {
        private final String initials;
        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        InitialsDrawable(String initials, int color) {
            // Null initials become an empty string, so draw shows just the disc.
            this.initials = initials == null ? "" : initials;
            disc.setColor(color);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // For bounds of 100 by 60 the radius is 30, the text size is 24, and the baseline sits
            // 8.4 below the centre, because drawText places text by its baseline and not by its
            // middle.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, disc);
            text.setTextSize(radius * 0.8f);
            canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() + radius * 0.28f, text);
        }

        @Override
        public void setAlpha(int alpha) {
            disc.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The colour filter tints only the disc; the initials stay white.
            disc.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the disc stay clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
