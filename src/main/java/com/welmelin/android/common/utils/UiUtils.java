/*
 * Stateless helpers that take an activity or context. They hide the soft keyboard, read a
 * dimension in pixels, and show the open-source licences in an alert dialog.
 */
package com.welmelin.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.ucone.androidtablet.R;

/**
 * Small screen helpers.
 */
public final class UiUtils {

    private UiUtils() {
    }

    public static void hideKeyboard(Activity activity, View view) {
        // A null view is ignored, since the keyboard is hidden through that view's window token.
        if (view != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getDimensionPixelSize(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static void showOpenSourceLicenses(Activity activity) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(R.string.open_source_licenses)
                .setMessage(UserPreferences.getOpenSourceLicenses())
                .setPositiveButton(R.string.call_ok, null).show();
    }
}
