package com.belrito.android.common.fragments;

import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.xmpp.android.model.contact.Contact;

/**
 * Holds the contract of the contacts list with its screen: the contacts tab hands the contact or
 * directory entry tapped to the main screen through it.
 */
public final class ContactListFragment {

    private ContactListFragment() {
    }

    /** The screen that hosts the contacts list. */
    public interface Listener {
        void onContactSelected(Contact contact);

        void onDirectoryEntrySelected(XsiContact entry);
    }
}
