package com.belrito.android.common.config;

import android.content.Context;

import com.belrito.ucone.androidtablet.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The feature switches and servers of the app's configuration (res/raw/configuration.json),
 * loaded at sign-in. A switch that the file leaves out is off.
 */
public final class UcConfiguration {
    private final JSONObject values;

    UcConfiguration(JSONObject values) {
        this.values = values;
    }

    public static UcConfiguration load(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.configuration)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new UcConfiguration(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("configuration", e);
        }
    }

    private boolean isEnabled(String feature) {
        return values.optJSONObject("features").optBoolean(feature);
    }

    public String getXsiServerUrl() {
        return values.optString("xsiServerUrl");
    }

    public boolean isVoipEnabled() {
        return isEnabled("voip");
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return isEnabled("videoRemoteViewZoom");
    }
}
