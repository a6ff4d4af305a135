/*
 * A setting screen that gives the base class its title string and the service id 207.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.ucone.androidtablet.R;

public class BroadWorksAnywhereActivity extends SettingScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.callsettings_broadworks_anywhere;
    }

    @Override
    protected int getServiceId() {
        return 207;
    }
}
