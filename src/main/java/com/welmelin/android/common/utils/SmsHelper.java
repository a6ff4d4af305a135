package com.welmelin.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Opens the messaging app to write an SMS.
 */
public final class SmsHelper {

    private SmsHelper() {
    }

    public static void sendSms(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    /** To the contact's numbers, through an app picker titled with the contact's name. */
    public static void sendSms(Context context, ArrayList<String> numbers, String name) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        context.startActivity(Intent.createChooser(intent, name));
    }
}
