/*
 * Handles OK on the VoIP over cellular dialog. It writes the checked choice to UserPreferences,
 * copies the stored value into the fragment's call settings and logs it, then dismisses the dialog
 * and rebuilds the settings list.
 */
package com.welmelin.android.common.ui.setting;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.util.Logger;
import com.belrito.ucone.androidtablet.R;

final class VoipOverCellularSaveListener implements DialogInterface.OnClickListener {
    final CallSettingsFragment fragment;
    final RadioGroup group;

    VoipOverCellularSaveListener(CallSettingsFragment fragment, RadioGroup group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // This returns -1 when no button is checked, and -1 matches neither branch below.
        int checkedRadioButtonId = group.getCheckedRadioButtonId();
        // With neither button checked, the stored preference is kept. CallSettings is synced from
        // the stored value either way.
        if (checkedRadioButtonId == R.id.voip_over_cellular_off) {
            UserPreferences.setVoipOverCellularEnabled(false);
        } else if (checkedRadioButtonId == R.id.voip_over_cellular_on) {
            UserPreferences.setVoipOverCellularEnabled(true);
        }
        // Reading back from UserPreferences rather than from the button keeps call settings equal
        // to the stored preference.
        fragment.callSettings.setVOIPOverCellularState(UserPreferences.isVoipOverCellularEnabled());
        Logger.info(fragment.logTag, "VoIP over cellular enabled: " + UserPreferences.isVoipOverCellularEnabled());
        dialog.dismiss();
        fragment.rebuildSettingsList();
    }
}
