/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): an e-mail
 * address of a directory entry.
 */
package com.belrito.android.xsilibrary.core;

public class EmailAddress {
    private final String address;

    public EmailAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
