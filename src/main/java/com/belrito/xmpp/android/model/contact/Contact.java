package com.belrito.xmpp.android.model.contact;

/**
 * A contact of the user's: an address-book entry or a roster entry.
 */
public abstract class Contact {

    /** The address-book id; 0 when the contact has no address-book entry. */
    public abstract int getId();

    /** The number to call; null when the contact has none. */
    public abstract String getNumber();

    public abstract String getDisplayName();
}
