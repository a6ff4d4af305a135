package com.belrito.android.common.manager;

/**
 * Where the configuration came from. It ships with the app: nothing is provisioned automatically.
 */
public final class ProvisioningManager {
    private static final ProvisioningManager instance = new ProvisioningManager();

    public static ProvisioningManager getInstance() {
        return instance;
    }

    public boolean isAutoProvisioned() {
        return false;
    }
}
