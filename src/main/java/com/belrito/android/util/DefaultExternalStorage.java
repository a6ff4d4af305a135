/*
 * Backs the SIP framework's get/put with an app-private SharedPreferences file, named "voip_" plus
 * the client name, one file per name.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrito.voipclient.IExternalStorage;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The SIP framework's persistent store, one per client name, kept in shared preferences.
 */
public class DefaultExternalStorage implements IExternalStorage {
    private final String name;

    public DefaultExternalStorage(String name) {
        this.name = name;
    }

    private SharedPreferences preferences() {
        return ClientCommonApplication.getInstance().getSharedPreferences("voip_" + name, Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        // An unset key yields null.
        return preferences().getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        // apply() writes to disk in the background; a get right after still sees the value in
        // memory.
        preferences().edit().putString(key, value).apply();
    }
}
