/*
 * Shows an XSI exception's message as a long toast, posted through the activity's runOnUiThread.
 * The activity must not be null, since it is used before anything else.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.widget.Toast;

import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * Shows call-server errors; callable from any thread.
 */
public final class ErrorUtil {

    private ErrorUtil() {
    }

    public static void showError(final Activity activity, final XsiException e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
