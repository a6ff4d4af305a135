package com.belrito.android.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.belrito.ucone.androidtablet.R;
import com.welmelin.android.common.ui.setting.SettingScreenActivity;

/**
 * The call-center agent screen; the drawer offers it only with a call-center licence. Its switch
 * is the agent's availability: the call-center service on the call server is on while available.
 */
public class CallCenterActivity extends SettingScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.setting_switch)).setText(R.string.agent_available);
    }

    @Override
    protected int getTitleId() {
        return R.string.menu_call_center;
    }

    @Override
    protected int getServiceId() {
        return 216;
    }
}
