/*
 * Told when one contact, one directory entry, or the contacts as a whole change.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.xmpp.android.model.contact.Contact;

public interface ContactChangeListener {
    void onContactUpdated(Contact contact);

    void onDirectoryEntryUpdated(XsiContact entry);

    void onContactsUpdated();
}
