/*
 * Receives the contact that was picked.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.model.contact.Contact;

public interface ContactSelectionListener {
    void onContactSelected(Contact contact);
}
