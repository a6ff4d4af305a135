package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;

/**
 * "Set number" action of the number-not-set prompt: opens the own-number dialog.
 */
final class CallSettingsFragment$9 implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final boolean openPersonaDialog;

    CallSettingsFragment$9(CallSettingsFragment this$0, boolean openPersonaDialog) {
        this.fragment = this$0;
        this.openPersonaDialog = openPersonaDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CallSettingsFragment.showOwnPhoneNumberDialog(fragment, openPersonaDialog);
    }
}
