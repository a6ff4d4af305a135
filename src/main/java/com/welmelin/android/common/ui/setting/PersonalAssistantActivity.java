/*
 * Setting screen for the personal assistant, whose switch in the base screen reads and sets XSI
 * service 222.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.ucone.androidtablet.R;

public class PersonalAssistantActivity extends SettingScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.personal_assitant;
    }

    @Override
    protected int getServiceId() {
        return 222;
    }
}
