package com.belrito.android.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.belrito.ucone.androidtablet.R;

/**
 * The call-center agent screen; the drawer offers it only with a call-center licence.
 */
public class CallCenterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.menu_call_center);
        setContentView(title);
    }
}
