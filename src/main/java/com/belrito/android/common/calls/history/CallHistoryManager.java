package com.belrito.android.common.calls.history;

import android.widget.ImageView;

import com.belrito.android.common.images.avatars.AvatarUtils;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.welmelin.android.common.utils.ContactUtils;

/**
 * The user's call history as the views show it.
 */
public final class CallHistoryManager {

    private CallHistoryManager() {
    }

    /** A call-log entry shows the placeholder with the other party's initials. */
    public static void populateAvatar(CallLogEntry entry, ImageView view) {
        view.setTag(null);
        AvatarUtils.setPlaceholder(view, ContactUtils.getShortName(entry));
    }
}
