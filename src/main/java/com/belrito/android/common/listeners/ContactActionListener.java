package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.model.contact.Contact;

/**
 * The host of the contact views: chats with contacts, adds numbers, hears of deleted contacts.
 */
public interface ContactActionListener {
    void openChatWithContact(Contact contact);

    void addContact(String phoneNumber);

    /** The contact (an address-book, roster or directory contact, or a call-log entry) was deleted. */
    void onContactDeleted(Object contact);
}
