package com.belrito.android.common.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The app's screens: they tell the application when they come and go, and any screen but the
 * home screen closes on the toolbar's up arrow.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected boolean isHomeActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().getActivityTracker().onActivityResumed();
    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().onActivityStopped();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !isHomeActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
