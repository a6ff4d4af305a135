/*
 * Each loadImage call starts its own thread, which opens the URL, decodes the stream and posts the
 * bitmap to the view's UI thread. Nothing is cached, so the same URL is downloaded again on each
 * call.
 */
package com.belrito.android.common.display.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.images.avatars.AvatarUtils;
import com.belrito.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads directory photos: the placeholder shows at once, the photo replaces it when it arrives
 * and the view still waits for that URL (its tag).
 */
public class DirectoryImageLoader {
    private static final String logTag = Logger.getTag(DirectoryImageLoader.class);

    public void loadImage(final String url, final ImageView view, String shortName) {
        // The placeholder is set first, so a view with no URL still shows it.
        AvatarUtils.setDirectoryPlaceholder(view, shortName);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Try-with-resources closes the stream whether or not decoding succeeds.
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap photo = BitmapFactory.decodeStream(in);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Undecodable data gives a null bitmap. The tag check drops a photo
                            // whose view has since been given another URL, for example a reused
                            // list row, so callers must set the view's tag to the URL.
                            if (photo != null && url.equals(view.getTag())) {
                                view.setImageBitmap(photo);
                            }
                        }
                    });
                } catch (IOException e) {
                    // On failure the placeholder stays.
                    Logger.error(logTag, "no photo at " + url, e);
                }
            }
        }.start();
    }
}
