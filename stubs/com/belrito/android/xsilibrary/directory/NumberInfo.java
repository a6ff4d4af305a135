/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): a directory
 * number with its label.
 */
package com.belrito.android.xsilibrary.directory;

public class NumberInfo {
    private final String number;
    private final String label;

    public NumberInfo(String number, String label) {
        this.number = number;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }
}
