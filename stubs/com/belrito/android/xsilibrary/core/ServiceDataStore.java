/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): services by id,
 * with whether each is assigned, active, and its last loaded data.
 */
package com.belrito.android.xsilibrary.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceDataStore {
    private final Set<Integer> assigned = new HashSet<>();
    private final Set<Integer> active = new HashSet<>();
    private final Map<Integer, ServiceData> data = new HashMap<>();

    public boolean isAssigned(int serviceId) {
        return assigned.contains(serviceId);
    }

    public void setAssigned(int serviceId, boolean isAssigned) {
        if (isAssigned) {
            assigned.add(serviceId);
        } else {
            assigned.remove(serviceId);
        }
    }

    public boolean isActive(int serviceId) {
        return active.contains(serviceId);
    }

    public void setActive(int serviceId, boolean isActive) {
        if (isActive) {
            active.add(serviceId);
        } else {
            active.remove(serviceId);
        }
    }

    /** Null until the service has loaded. */
    public Object getData(int serviceId) {
        return data.get(serviceId);
    }

    public void setData(int serviceId, ServiceData serviceData) {
        data.put(serviceId, serviceData);
    }
}
