package com.welmelin.android.common.ui.setting;

import android.widget.TextView;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

public class MyRoomCallBridgeCredentialsActivity extends SettingScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.my_room;
    }

    /** None: the screen shows the number and id of the user's room instead. */
    @Override
    protected int getServiceId() {
        return 0;
    }

    /** The user's directory entry holds the room's id and bridge; the bridge's number dials it. */
    @Override
    protected void load(XsiClient xsi) throws XsiException {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XsiContact entry = xsi.getDirectoryEntry(app.getUserProfileData().getUserId() + "@"
                + app.getConfiguration().getXmppDomain());
        final String credentials = getString(R.string.my_room_credentials,
                xsi.getBridgeInfo(entry.getBridgeId()).getWorkNumber(), entry.getRoomId());
        final TextView text = (TextView) findViewById(R.id.setting_text);
        runOnUiThread(() -> text.setText(credentials));
    }
}
