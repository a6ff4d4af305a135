package com.welmelin.android.common.ui.setting;

import com.belrito.ucone.androidtablet.R;

public class MyRoomCallBridgeCredentialsActivity extends SettingScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.my_room;
    }
}
