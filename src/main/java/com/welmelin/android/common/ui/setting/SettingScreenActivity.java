package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import com.belrito.android.common.activity.BaseActivity;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.ServiceData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.welmelin.android.common.util.ErrorUtil;

import org.belrito.common.application.ClientCommonApplication;

/**
 * A screen that a call settings row opens: its toolbar shows the screen's title and leads back, and
 * its switch turns the screen's service on the call server on and off.
 */
public abstract class SettingScreenActivity extends BaseActivity {

    protected abstract int getTitleId();

    /** The XSI service that the switch shows and sets. */
    protected abstract int getServiceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_toolbar);
        toolbar.setTitle(getTitleId());
        toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        new Thread(() -> {
            try {
                load(ClientCommonApplication.getInstance().getXsiClient());
            } catch (XsiException e) {
                ErrorUtil.showError(this, e);
            }
        }).start();
    }

    /**
     * Reads the screen's state off the UI thread and shows it: here the service's state on the
     * switch, which saves a change.
     */
    protected void load(final XsiClient xsi) throws XsiException {
        final boolean active = xsi.getServiceData(getServiceId()).isActive();
        final CompoundButton toggle = (CompoundButton) findViewById(R.id.setting_switch);
        runOnUiThread(() -> {
            toggle.setChecked(active);
            toggle.setVisibility(View.VISIBLE);
            toggle.setOnCheckedChangeListener((button, on) -> new Thread(() -> {
                try {
                    xsi.setServiceData(getServiceId(), new ServiceData(on, null, false, -1));
                } catch (XsiException e) {
                    ErrorUtil.showError(this, e);
                }
            }).start());
        });
    }
}
