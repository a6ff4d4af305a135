/*
 * Setting screen titled with the sim ringing string, whose switch in the base screen reads and
 * sets XSI service 211.
 */
package com.welmelin.android.common.ui.setting;

import com.belrito.ucone.androidtablet.R;

public class SimRingActivity extends SettingScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.callsettings_sim_ringing;
    }

    @Override
    protected int getServiceId() {
        return 211;
    }
}
