/*
 * Dialog OK handler that closes the dialog and saves the checkbox state as the call waiting
 * setting.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.belrito.android.xsilibrary.core.ServiceData;

/**
 * OK action for call waiting: saves its on/off state through childId 12.
 */
final class CallWaitingSaveListener implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final CheckBox chkBoxEnabled;

    CallWaitingSaveListener(CallSettingsFragment fragment, CheckBox chkBoxEnabled) {
        this.fragment = fragment;
        this.chkBoxEnabled = chkBoxEnabled;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only the enabled flag comes from the dialog; the other fields are fixed as no number,
        // splash off and ring count -1.
        fragment.saveSetting(fragment.callWaitingSlot, new ServiceData(chkBoxEnabled.isChecked(), null, false, -1));
    }
}
