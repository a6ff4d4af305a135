/*
 * Passes the openPersonaDialog flag through to the own-number dialog. Whether the persona dialog
 * follows the number is decided where this prompt's listener is built.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;

/**
 * "Set number" action of the number-not-set prompt: opens the own-number dialog.
 */
final class SetNumberListener implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final boolean openPersonaDialog;

    SetNumberListener(CallSettingsFragment fragment, boolean openPersonaDialog) {
        this.fragment = fragment;
        this.openPersonaDialog = openPersonaDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CallSettingsFragment.showOwnPhoneNumberDialog(fragment, openPersonaDialog);
    }
}
