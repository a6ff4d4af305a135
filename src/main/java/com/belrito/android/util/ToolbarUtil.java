package com.belrito.android.util;

import android.app.Activity;
import android.view.View;

/**
 * Keeps a screen in step with its own toolbar.
 */
public final class ToolbarUtil {

    private ToolbarUtil() {
    }

    /** The window takes the toolbar's title, which accessibility services announce. */
    public static void adjustForToolbar(Activity activity, View root, CharSequence title) {
        if (activity != null && root != null) {
            activity.setTitle(title);
        }
    }
}
