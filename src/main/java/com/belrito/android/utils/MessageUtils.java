/*
 * Wraps Toast.makeText with LENGTH_SHORT and shows it at once; no Toast handle is kept for
 * cancelling.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
