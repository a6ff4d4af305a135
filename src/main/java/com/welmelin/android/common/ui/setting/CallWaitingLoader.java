/*
 * Fetches service 212 on its own thread. On the fragment's handler it then stores the service's
 * active flag and data and rebuilds the list. On an XsiException it shows the error and the error
 * layout. Either way it reports its slot finished through onSettingLoaded.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.view.View;

import com.belrito.android.xsilibrary.core.ServiceData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ErrorUtil;

/**
 * Loads call waiting (212) and settles its slot of the initial load.
 */
final class CallWaitingLoader extends Thread {
    final CallSettingsFragment fragment;

    CallWaitingLoader(CallSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            final ServiceData data = fragment.xsiService.getServiceData(212);
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The active flag and full data are both stored before the rebuild that reads
                    // them.
                    fragment.settingsData.setActive(212, data.isActive());
                    fragment.settingsData.setData(212, data);
                    fragment.rebuildSettingsList();
                }
            });
        } catch (XsiException e) {
            Activity activity = fragment.getActivity();
            if (activity != null && !fragment.isDetached()) {
                ErrorUtil.showError(activity, e);
            }
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    fragment.errorMessageLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        // Reached after success and after failure, so the initial load counts this slot finished
        // in both cases.
        fragment.onSettingLoaded();
    }
}
