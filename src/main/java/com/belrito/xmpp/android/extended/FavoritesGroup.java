package com.belrito.xmpp.android.extended;

/**
 * The user's favourite contacts: the one group every address book has.
 */
public class FavoritesGroup extends ContactGroup {

    public FavoritesGroup() {
        super(0, "favorites");
    }
}
