/*
 * Handles a choice in the persona dialog. The hide-number service is saved as on for the
 * hidden-number choice and off for every other choice. Business and personal then go to
 * updatePersona, while hidden number and always ask store persona option 2 or 3. Finally the
 * dialog is closed and the list rebuilt.
 */
package com.welmelin.android.common.ui.setting;

import android.widget.RadioGroup;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.ucone.androidtablet.R;

final class PersonaChangeListener implements RadioGroup.OnCheckedChangeListener {
    final CallSettingsFragment fragment;

    PersonaChangeListener(CallSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // The hide-number save runs for every choice, so picking any other option turns number
        // hiding off.
        if (checkedId == R.id.persona_management_hidden_number) {
            CallSettingsFragment.saveHideNumber(fragment, true);
        } else {
            CallSettingsFragment.saveHideNumber(fragment, false);
        }
        switch (checkedId) {
            case R.id.persona_management_business:
                CallSettingsFragment.updatePersona(fragment, false);
                break;
            case R.id.persona_management_personal:
                CallSettingsFragment.updatePersona(fragment, true);
                break;
            case R.id.persona_management_hidden_number:
                // 2 and 3 match the hidden-number and always-ask cases in buildPersonaLabel and
                // showPersonaDialog.
                UserPreferences.setPersonaOption(2);
                break;
            case R.id.persona_management_always_ask:
                UserPreferences.setPersonaOption(3);
                break;
            default:
                break;
        }
        // The dialog closes right away, without waiting for the background saves; their progress
        // dialog reports them.
        fragment.dialog.dismiss();
        fragment.rebuildSettingsList();
    }
}
