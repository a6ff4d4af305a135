/*
 * A setting screen that gives the base class its title string and the service id 208.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.ucone.androidtablet.R;

public class MobilitySettingsActivity extends SettingScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.pre_mobility_settings;
    }

    @Override
    protected int getServiceId() {
        return 208;
    }
}
