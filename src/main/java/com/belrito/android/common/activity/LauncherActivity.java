package com.belrito.android.common.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.base.IntentFactory;
import com.belrito.android.common.config.UserPreferences;
import com.belrito.android.common.core.UrlSchemeEvent;
import com.belrito.android.common.login.LoginActivity;

import org.belrito.common.application.ClientCommonApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: with a saved session the main screen (which reconnects), else the sign-in
 * screen. A call link that started the app waits for the main screen to place it.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        if (link != null && link.isHierarchical()) {
            Map<String, String> parameters = new HashMap<>();
            for (String name : link.getQueryParameterNames()) {
                parameters.put(name, link.getQueryParameter(name));
            }
            ClientCommonApplication.getInstance().setPendingUrlSchemeEvent(
                    new UrlSchemeEvent(link.getHost() + link.getPath(), parameters));
        } else if (link != null) {
            ClientCommonApplication.getInstance().setPendingUrlSchemeEvent(
                    new UrlSchemeEvent(link.getSchemeSpecificPart(), new HashMap<String, String>()));
        }
        startActivity(IntentFactory.createIntent(this,
                UserPreferences.hasSavedSession() ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
