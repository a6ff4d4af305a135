/*
 * Carries out a business or personal persona choice against the call server and reports back
 * through the fragment's handler. run looks up the identity URL for the own number held by
 * CallSettings and sets it enabled or disabled. The posted runnable then stores the persona code,
 * closes the progress dialog, hides the error layout and rebuilds the list. An XSI failure in
 * either server call instead shows the error, closes the dialog and shows the error layout.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.welmelin.android.common.util.ErrorUtil;

/**
 * On a worker thread, turns the mobile identity matching the own number on for personal or off for
 * business. The persona option is stored only after that call succeeds. An unmatched number shows
 * a toast and leaves the option unchanged.
 */
final class PersonaUpdateTask implements Runnable {
    /**
     * This is set before the post, so the posted runnable can tell whether a URL was found.
     */
    boolean identityFound;
    final CallSettingsFragment fragment;
    final boolean personal;

    PersonaUpdateTask(CallSettingsFragment fragment, boolean personal) {
        this.fragment = fragment;
        this.personal = personal;
    }

    @Override
    public final void run() {
        try {
            String mobileIdentityUrl = CallSettingsFragment.findMobileIdentityUrl(fragment,
                    CallSettings.getInstance().getOwnPhoneNumber());
            // A null or empty URL counts as no match, so nothing is sent to the server and the
            // toast follows.
            if (!TextUtils.isEmpty(mobileIdentityUrl)) {
                identityFound = true;
                fragment.xsiService.setMobileIdentityEnabled(mobileIdentityUrl, personal);
            }
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (!identityFound) {
                        Toast.makeText(fragment.app, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG)
                                .show();
                    } else if (personal) {
                        // The stored codes are 1 for personal and 0 for business, while
                        // PersonaChangeListener stores 2 and 3 for hidden and always ask.
                        UserPreferences.setPersonaOption(1);
                    } else {
                        UserPreferences.setPersonaOption(0);
                    }
                    // Both outcomes dismiss the progress dialog that updatePersona opened.
                    CallSettingsFragment.dismissProgressDialog(fragment);
                    fragment.errorMessageLayout.setVisibility(View.GONE);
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
                    CallSettingsFragment.dismissProgressDialog(fragment);
                    fragment.errorMessageLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
