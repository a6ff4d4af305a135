/*
 * Caches whether the personal assistant service is active for the signed-in user. refresh reads it
 * from the call server through the app's XSI client, and isEnabled returns the last value read,
 * which is false until a read succeeds.
 */
package com.belrito.android.common.manager;

import com.belrito.android.util.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The state of the personal assistant service (XSI service 222).
 */
public final class PersonalAssistantManager {
    private static final String logTag = Logger.getTag(PersonalAssistantManager.class);
    private static final int SERVICE_ID = 222;
    private static PersonalAssistantManager instance;
    /**
     * Volatile, so a value that refresh writes on a worker thread is seen by isEnabled on other
     * threads.
     */
    private volatile boolean enabled;

    public static synchronized PersonalAssistantManager getInstance() {
        if (instance == null) {
            instance = new PersonalAssistantManager();
        }
        return instance;
    }

    /** Reads the state from the server; blocks. A failure keeps the last state. */
    public void refresh() {
        XsiClient client = ClientCommonApplication.getInstance().getXsiClient();
        try {
            // When the app has no client, nothing is read and the state stays as it was.
            if (client != null) {
                enabled = client.getServiceData(SERVICE_ID).isActive();
            }
        } catch (XsiException e) {
            Logger.error(logTag, "personal assistant not read", e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
