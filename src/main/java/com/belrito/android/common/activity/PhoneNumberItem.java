/*
 * Holds one number; toString returns it, and that text is what an ArrayAdapter row shows.
 */
package com.belrito.android.common.activity;

/**
 * A number offered for choosing.
 */
public class PhoneNumberItem {
    private final String number;

    public PhoneNumberItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
