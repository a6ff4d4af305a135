/*
 * Shows a placeholder at once, then fetches the avatar's bytes from the XMPP service on a new
 * thread for each request, decodes them, and posts the bitmap to the view. The view's tag acts as
 * a guard: the bitmap is set only if the tag still equals the requested jid, so a reused view
 * keeps the newest contact's image. The listeners kept here are told when avatars may have
 * changed. loadOwnAvatar builds the signed-in user's initials and sets the tag itself before
 * loading.
 */
package com.belrito.android.common.images.avatars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.groupchat.RosterListener;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the avatars that contacts publish on the chat server (their vCards). The placeholder shows
 * at once; the avatar replaces it when it arrives and the view still waits for that contact (its
 * tag).
 */
public class AvatarLoader {
    /**
     * A copy-on-write list lets notifyAvatarChanged iterate while listeners add or remove
     * themselves.
     */
    private final List<RosterListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(RosterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RosterListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that avatars may have changed, as when chat signs in. */
    public void notifyAvatarChanged() {
        for (RosterListener listener : listeners) {
            listener.onAvatarChanged();
        }
    }

    public void loadAvatar(final String jid, final ImageView view, String shortName) {
        AvatarUtils.setPlaceholder(view, shortName);
        // An empty jid leaves just the placeholder. Callers must set the view's tag to the jid
        // themselves, or the loaded bitmap is dropped.
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                byte[] avatar = ClientCommonApplication.getInstance().getXmppService().loadAvatar(jid);
                // BitmapFactory gives null for bytes it can't decode, so missing or broken data
                // leaves the placeholder in place.
                final Bitmap image = avatar == null ? null : BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                if (image != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs on the view's thread, after any rebinding that
                            // changed the tag while the load was running.
                            if (jid.equals(view.getTag())) {
                                view.setImageBitmap(image);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    public void loadOwnAvatar(ImageView view) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String jid = app.getSettings().getImAddress();
        UserProfileData profile = app.getUserProfileData();
        // For example, first name "jo" and last name "ng" give "JN"; without a profile the disc
        // shows no text.
        String initials = profile == null ? "" : initial(profile.getFirstName()) + initial(profile.getLastName());
        // Setting the tag before the load makes the guard in loadAvatar accept this jid's bitmap.
        view.setTag(jid);
        loadAvatar(jid, view, initials);
    }

    private static String initial(String name) {
        return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
    }
}
