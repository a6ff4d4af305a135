/*
 * Prompts the user for the emergency address and location and stores them through UserPreferences.
 * checkEmergencyCalling decides whether to prompt on its own, using the configuration switch, a
 * per-process flag and the stored address. updateEmeregencyLocationOnDemand builds and shows the
 * dialog, and can also be called directly with prefilled values.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.AppDialog;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The address that emergency calls report, kept by the user.
 */
public final class Call911Manager {
    /**
     * Static, so it lasts only as long as the process; a new run may ask again.
     */
    private static boolean askedThisRun;

    private Call911Manager() {
    }

    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        // False while the configuration is not loaded yet, as well as when the switch is off.
        return configuration != null && configuration.isEmergencyLocationEnabled();
    }

    /** Asks once per run for the emergency address while none is kept. */
    public static void checkEmergencyCalling(Activity activity) {
        if (shouldShowEmergencyLocationUpdateAtWill() && !askedThisRun
                && TextUtils.isEmpty(UserPreferences.getEmergencyAddress())) {
            // Set before the dialog shows, so cancelling still counts as asked for this run;
            // saving an empty address means the next run asks again.
            askedThisRun = true;
            updateEmeregencyLocationOnDemand(activity, "", "");
        }
    }

    /** Lets the user change the address and location that emergency calls report. */
    public static void updateEmeregencyLocationOnDemand(Activity activity, String address, String location) {
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText addressField = new EditText(activity);
        addressField.setHint(R.string.emergency_address);
        addressField.setText(address);
        final EditText locationField = new EditText(activity);
        locationField.setHint(R.string.personal_location);
        locationField.setText(location);
        fields.addView(addressField);
        fields.addView(locationField);
        // Both fields sit in a vertical layout used as the dialog's view. Only OK stores values,
        // taking both fields' current text even if empty; Cancel just dismisses and leaves the
        // stored address unchanged.
        new AppDialog.Builder(activity).setTitle(R.string.menu_emergency_location).setView(fields)
                .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPreferences.setEmergencyAddress(addressField.getText().toString(),
                                locationField.getText().toString());
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
