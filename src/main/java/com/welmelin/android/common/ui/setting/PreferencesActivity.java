/*
 * Builds its whole screen in code as a single checkbox. The box is filled from the stored push
 * preference, and every change is written straight back to UserPreferences.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belrito.android.common.activity.BaseActivity;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.ucone.androidtablet.R;

/**
 * The user's preferences on this device.
 */
public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_preferences);
        CheckBox push = new CheckBox(this);
        push.setText(R.string.push_notifications);
        push.setChecked(UserPreferences.isPushEnabled());
        // The listener is attached after setChecked, so filling in the stored value does not write
        // it back again.
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                UserPreferences.setPushEnabled(checked);
            }
        });
        setContentView(push);
    }
}
