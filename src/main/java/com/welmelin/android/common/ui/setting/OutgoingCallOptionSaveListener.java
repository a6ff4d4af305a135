/*
 * Handles the OK button of the outgoing call options dialog. It maps the checked radio button to a
 * numeric option code and stores it on the fragment's call settings, then dismisses the dialog and
 * rebuilds the settings list so the row shows the new choice.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.belrito.ucone.androidtablet.R;

/**
 * OK action for outgoing call options. Stores the code matching the checked button.
 */
final class OutgoingCallOptionSaveListener implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final RadioGroup group;

    OutgoingCallOptionSaveListener(CallSettingsFragment fragment, RadioGroup group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The codes do not run in button order: mobile gives 2, callback 1, VoIP 3 and
        // call-through 0.
        int selectedId = this.group.getCheckedRadioButtonId();
        if (selectedId == R.id.mobility_mobile) {
            this.fragment.callSettings.setOutgoingCallOption(2);
        } else if (selectedId == R.id.mobility_callback) {
            this.fragment.callSettings.setOutgoingCallOption(1);
        } else if (selectedId == R.id.mobility_voip) {
            this.fragment.callSettings.setOutgoingCallOption(3);
        } else if (selectedId == R.id.mobility_callthrough) {
            this.fragment.callSettings.setOutgoingCallOption(0);
        } else {
            // Any unrecognised result, including none checked (-1), falls back to 4, "ask".
            this.fragment.callSettings.setOutgoingCallOption(4);
        }
        dialog.dismiss();
        // The list is rebuilt only after the code is stored, so it reads the new value.
        this.fragment.rebuildSettingsList();
    }
}
