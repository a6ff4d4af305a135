/*
 * Answers by asking the package manager for the system telephony feature. Nothing is cached, so
 * each call queries again.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device can do for calls.
 */
public final class TelephonyUtil {

    private TelephonyUtil() {
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
