package com.belrito.android.common.calls.xsi;

import com.belrito.android.common.config.UserPreferences;
import com.belrito.xsicore.XsiSettings;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The user's calls as the call server's XSI interface sees them.
 */
public final class XsiCallManager {
    private static final List<String> calls = new ArrayList<>();

    private XsiCallManager() {
    }

    /** The ids of the user's calls that XSI last reported, on any of the user's phones. */
    public static synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /** What XSI reports: the ids of the user's calls now. */
    public static synchronized void setCalls(Collection<String> callIds) {
        calls.clear();
        calls.addAll(callIds);
    }

    /** The XSI settings of the signed-in user: the configured server and the saved account. */
    public static XsiSettings createXsiSettings() {
        return new XsiSettings(ClientCommonApplication.getInstance().getConfiguration().getXsiServerUrl(),
                UserPreferences.getUserName(), UserPreferences.getPassword());
    }
}
