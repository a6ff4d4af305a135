/*
 * Checks the fragment's progress dialog for null and for showing before dismissing it. It can
 * therefore be posted even when no dialog was ever opened or the dialog is already closed.
 */
package com.welmelin.android.common.ui.setting;

/**
 * Closes the shared progress dialog if it is showing.
 */
final class ProgressDialogDismisser implements Runnable {
    final CallSettingsFragment fragment;

    ProgressDialogDismisser(CallSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
    }
}
