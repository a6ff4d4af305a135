/*
 * Hosts CallSettingsFragment as the whole content of the activity.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the call settings list.
 */
public class CallSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding one again would give a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CallSettingsFragment()).commit();
        }
    }
}
