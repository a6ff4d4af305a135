/*
 * Part of the replacement for the call server's XSI client library (see XsiClient): a refused or
 * failed request, with its HTTP-like status.
 */
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {
    private final int status;

    public XsiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
