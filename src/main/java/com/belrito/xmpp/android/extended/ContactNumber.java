package com.belrito.xmpp.android.extended;

/**
 * One phone number of an address-book contact; its kind is the list that holds it.
 */
public class ContactNumber {
    private final String number;

    public ContactNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
