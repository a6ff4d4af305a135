/*
 * Shows a full-screen spinner between show and hide; the static hidden flag and current instance,
 * guarded by the class lock, let hide close the screen whether it is already up or still starting.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A screen that blocks the app while a long operation runs. hide may be called from any thread,
 * also before the screen has come up.
 */
public class ProgressActivity extends Activity {
    private static ProgressActivity current;
    /**
     * Lets a hide that comes before onCreate still close the screen, because onCreate then
     * finishes at once.
     */
    private static boolean hidden;

    public static synchronized void show(Context context) {
        hidden = false;
        context.startActivity(new Intent(context, ProgressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static synchronized void hide(Context context) {
        hidden = true;
        if (current != null) {
            final ProgressActivity activity = current;
            // finish is posted to the UI thread since hide may run on any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        synchronized (ProgressActivity.class) {
            if (hidden) {
                finish();
            } else {
                current = this;
            }
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (ProgressActivity.class) {
            // Cleared only if it still points here, so a newer instance from a later show stays
            // registered.
            if (current == this) {
                current = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // the operation cannot be left
    }
}
