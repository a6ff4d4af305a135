/*
 * Keeps the notice type in a static field shared by all instances: an intent carrying a type
 * records it, and one without a type shows the recorded type again. Dismissing clears the field
 * and closes the activity, and hasPendingDialog lets other screens read whether a type is
 * recorded.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.belrito.ucone.androidtablet.R;

/**
 * Shows a one-time notice over whatever screen is up: "ANYWHERE DIALOG" or "WELCOME_DIALOG". A
 * notice stays pending until the user closes it, so the main screen shows it again if it comes
 * back first.
 */
public class DialogActivity extends Activity {
    static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";
    private static String pendingType;

    public static synchronized boolean hasPendingDialog() {
        return pendingType != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
        synchronized (DialogActivity.class) {
            if (type != null) {
                pendingType = type;
            } else {
                // A launch without the extra shows the recorded notice again, or finishes at once
                // if none is recorded.
                type = pendingType;
            }
        }
        if (type == null) {
            finish();
            return;
        }
        // Any type other than "ANYWHERE DIALOG" shows the welcome texts.
        boolean anywhere = "ANYWHERE DIALOG".equals(type);
        new AlertDialog.Builder(this)
                .setTitle(anywhere ? R.string.callsettings_broadworks_anywhere : R.string.welcome_title)
                .setMessage(anywhere ? R.string.anywhere_dialog_message : R.string.welcome_message)
                .setPositiveButton(R.string.call_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (DialogActivity.class) {
                            // Cleared on every dismissal, including the back key, not only on the
                            // OK button.
                            pendingType = null;
                        }
                        finish();
                    }
                }).show();
    }
}
