/*
 * Fetches mobility settings from the call server directly in run, then posts the UI work through
 * the fragment's handler. On success it records under setting 208 whether mobility is enabled,
 * closes the progress dialog and opens the outgoing call options dialog. On an XSI failure it
 * shows the error and reveals the error layout instead of the dialog.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.view.View;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ErrorUtil;

/**
 * Reads the mobility state that the outgoing call options depend on, then shows their dialog.
 */
final class OutgoingCallOptionsLoader implements Runnable {
    final CallSettingsFragment fragment;

    OutgoingCallOptionsLoader(CallSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            final boolean mobilityEnabled = fragment.xsiService.getMobilitySettings(true).isMobilityEnabled();
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    fragment.settingsData.setActive(208, mobilityEnabled);
                    CallSettingsFragment.dismissProgressDialog(fragment);
                    CallSettingsFragment.showOutgoingCallOptionsDialog(fragment);
                }
            });
        } catch (XsiException e) {
            Activity activity = fragment.getActivity();
            // The error is shown only while the fragment still has an activity and is not
            // detached, since the toast needs that activity.
            if (activity != null && !fragment.isDetached()) {
                ErrorUtil.showError(activity, e);
            }
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    CallSettingsFragment.dismissProgressDialog(fragment);
                    fragment.errorMessageLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
