/*
 * Shows one line of text: the app name followed by the version read from the package manager.
 */
package com.belrito.android.common.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.belrito.ucone.androidtablet.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_about);
        TextView text = new TextView(this);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        // A failed package lookup and an unset versionName both leave only the app name and a
        // trailing space.
        text.setText(getString(R.string.app_name) + " " + (version == null ? "" : version));
        setContentView(text);
    }
}
