package com.belrito.android.common.push;

import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Registers the user's numbers for incoming-call pushes through their mobile identities.
 */
public final class PushRegistration {
    private static final String logTag = Logger.getTag(PushRegistration.class);

    private PushRegistration() {
    }

    /** Turns on the mobile identity of the number, in the background. */
    public static void register(final String number) {
        new Thread() {
            @Override
            public void run() {
                try {
                    MobileIdentity identity = findMobileIdentity(number);
                    if (identity != null) {
                        ClientCommonApplication.getInstance().getXsiClient().setMobileIdentityEnabled(identity.getUrl(), true);
                    }
                } catch (XsiException e) {
                    Logger.error(logTag, "push registration failed", e);
                }
            }
        }.start();
    }

    /** The user's mobile identity with this number; null when there is none. */
    public static MobileIdentity findMobileIdentity(String phoneNumber) throws XsiException {
        for (MobileIdentity identity : ClientCommonApplication.getInstance().getXsiClient().getMobileIdentities()) {
            if (StringUtils.areEqual(identity.getPhoneNumber(), phoneNumber)) {
                return identity;
            }
        }
        return null;
    }
}
