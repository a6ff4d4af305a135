package com.welmelin.android.common.ui.setting;

/**
 * Closes the shared progress dialog if it is showing.
 */
final class CallSettingsFragment$13 implements Runnable {
    final CallSettingsFragment fragment;

    CallSettingsFragment$13(CallSettingsFragment this$0) {
        this.fragment = this$0;
    }

    @Override
    public final void run() {
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
    }
}
