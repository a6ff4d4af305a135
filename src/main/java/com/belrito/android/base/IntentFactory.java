/*
 * Builds explicit intents that name the screen's class directly, so that exact component is
 * started.
 */
package com.belrito.android.base;

import android.content.Context;
import android.content.Intent;

/**
 * Explicit intents for the app's screens.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    public static Intent createIntent(Context context, Class<?> screen) {
        return new Intent(context, screen);
    }
}
