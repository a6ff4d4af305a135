/*
 * Dialog OK handler for the feature dialog that the fragment shares between services. It reads the
 * widgets handed to it, builds one ServiceData and passes it, with the position, to saveSetting.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.telephony.PhoneNumberUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrito.android.xsilibrary.core.ServiceData;

/**
 * OK action for the shared feature dialog: saves the fields of the service at position (its
 * childId). Only no-answer forwarding (3) carries a ring count: the spinner index plus 2.
 */
final class FeatureSaveListener implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final CheckBox chkBoxEnabled;
    final EditText numberEdit;
    final CheckBox chkBoxPlaySplash;
    final Spinner numberOfRingsSpinner;
    final int position;
    final Activity activity;

    FeatureSaveListener(CallSettingsFragment fragment, CheckBox chkBoxEnabled, EditText numberEdit,
            CheckBox chkBoxPlaySplash, Spinner numberOfRingsSpinner, int position, Activity activity) {
        this.fragment = fragment;
        this.chkBoxEnabled = chkBoxEnabled;
        this.numberEdit = numberEdit;
        this.chkBoxPlaySplash = chkBoxPlaySplash;
        this.numberOfRingsSpinner = numberOfRingsSpinner;
        this.position = position;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Separators such as spaces and dashes are removed, e.g. "555 123-4567" becomes
        // "5551234567".
        String number = PhoneNumberUtils.stripSeparators(numberEdit.getText().toString());
        // Spinner index 0 gives 2 rings and index 3 gives 5; every other service gets -1.
        int rings = position == fragment.forwardNoAnswerSlot ? numberOfRingsSpinner.getSelectedItemPosition() + 2 : -1;
        // All widget values are read before the dialog is dismissed.
        dialog.dismiss();
        fragment.saveSetting(position, new ServiceData(chkBoxEnabled.isChecked(), number,
                chkBoxPlaySplash.isChecked(), rings));
    }
}
