/*
 * Builds a two-line screen in code, with the contact's name in large text above the full message,
 * both read from the launching intent.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a contact's whole personal message.
 */
public class ExpandedIMStatusActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        // A missing extra yields null, which leaves that line blank.
        name.setText(getIntent().getCharSequenceExtra("extra_contact_name"));
        name.setTextSize(20);
        TextView status = new TextView(this);
        status.setText(getIntent().getCharSequenceExtra("extra_contact_status"));
        content.addView(name);
        content.addView(status);
        setContentView(content);
    }
}
