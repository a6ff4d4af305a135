package com.belrito.android.common.config;

/**
 * One tab of the configured tab order.
 */
public class TabInfo {
    private final String tag;

    public TabInfo(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
