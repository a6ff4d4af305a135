/*
 * Handles OK on the own-number dialog. The typed number is stripped of separators, saved to call
 * settings and shown at once. When call settings report a version above 21 and dual persona is
 * configured, a new thread looks up the mobile identity for that number. It copies the identity's
 * enabled flag into call settings, or posts a toast when none matches, and the persona dialog may
 * open straight away.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.common.push.PushRegistration;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.welmelin.android.common.util.ErrorUtil;

final class OwnNumberSaveListener implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final EditText numberEdit;
    final Activity activity;
    final boolean openPersonaDialog;

    OwnNumberSaveListener(CallSettingsFragment fragment, EditText numberEdit, Activity activity, boolean openPersonaDialog) {
        this.fragment = fragment;
        this.numberEdit = numberEdit;
        this.activity = activity;
        this.openPersonaDialog = openPersonaDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Separators are stripped before saving, so "555 0100" is stored as "5550100".
        final String ownPhoneNumber = PhoneNumberUtils.stripSeparators(numberEdit.getText().toString());
        // Saved and shown before the server lookup. An unmatched number stays stored, and only a
        // toast follows.
        fragment.callSettings.setOwnPhoneNumber(ownPhoneNumber);
        fragment.rebuildSettingsList();
        dialog.dismiss();
        // When either condition fails, nothing more happens after the save and openPersonaDialog
        // is ignored.
        if (fragment.callSettings.isBroadWorksVersionAbove21() && fragment.app.getConfiguration().isDualPersonaEnabled()) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // This server lookup runs on the new thread, and null means no identity
                        // has that number.
                        MobileIdentity mobileIdentity = PushRegistration.findMobileIdentity(ownPhoneNumber);
                        if (mobileIdentity == null) {
                            fragment.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(fragment.app,
                                            R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            // This is set from the worker thread, not posted to the handler.
                            fragment.callSettings.setIdentityEnabled(mobileIdentity.isEnabled());
                        }
                    } catch (XsiException e) {
                        // showError posts its toast to the activity's UI thread, so calling it
                        // here off the UI thread works.
                        ErrorUtil.showError(activity, e);
                    }
                }
            }).start();
            // Opens without waiting for the identity lookup above, and only for a non-empty
            // number.
            if (openPersonaDialog && !TextUtils.isEmpty(ownPhoneNumber)) {
                CallSettingsFragment.showPersonaDialog(fragment);
            }
        }
    }
}
