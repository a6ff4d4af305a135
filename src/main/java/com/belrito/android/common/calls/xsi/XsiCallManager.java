package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.xsicore.XsiSettings;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's calls as the call server's XSI interface sees them.
 */
public final class XsiCallManager {

    private XsiCallManager() {
    }

    /** The XSI settings of the signed-in user: the configured server and the saved account. */
    public static XsiSettings createXsiSettings() {
        return new XsiSettings(ClientCommonApplication.getInstance().getConfiguration().getXsiServerUrl(),
                UserPreferences.getUserName(), UserPreferences.getPassword());
    }
}
