/*
 * Asks the Xsi service off the UI thread which service ids are assigned. On the fragment's
 * handler, it then marks each one assigned, rebuilds the list and starts loading every setting. On
 * an XsiException it shows the error, reveals the error layout and reports the load finished to
 * the fragment.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.view.View;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ErrorUtil;

import java.util.List;

/**
 * The initial load: reads which services are assigned, then loads each of them.
 */
final class AssignedServicesLoader implements Runnable {
    final CallSettingsFragment fragment;

    AssignedServicesLoader(CallSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            // The server call runs on the calling thread; only the results touch the fragment's
            // data, and that on the handler.
            final List<Integer> assigned = fragment.xsiService.getAssignedServices();
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (int serviceId : assigned) {
                        fragment.settingsData.setAssigned(serviceId, true);
                    }
                    fragment.rebuildSettingsList();
                    // The settings load starts only after the assigned flags are set and the list
                    // is rebuilt.
                    CallSettingsFragment.loadAllSettings(fragment);
                }
            });
        } catch (XsiException e) {
            Activity activity = fragment.getActivity();
            // The error is shown only while the fragment still has an activity and is not
            // detached.
            if (activity != null && !fragment.isDetached()) {
                ErrorUtil.showError(activity, e);
            }
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    fragment.errorMessageLayout.setVisibility(View.VISIBLE);
                }
            });
            // Reported as done here, because the failure path starts none of the per-setting
            // loads.
            fragment.onSettingLoaded();
        }
    }
}
