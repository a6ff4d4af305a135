package com.belrito.android.contacts;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.common.listeners.AddressBookListener;
import com.belrito.android.common.listeners.ContactChangeListener;
import com.belrito.android.common.listeners.XmppContactListener;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's chat contacts: the roster's entries by bare JID, and the address book loaded at
 * sign-in from the server. Its listeners hear of changes to either.
 */
public final class XmppContactManager {
    private final Map<String, XmppContact> contacts = new ConcurrentHashMap<>();
    private final List<XmppContactListener> contactListeners = new CopyOnWriteArrayList<>();
    private final List<AddressBookListener> bookListeners = new CopyOnWriteArrayList<>();
    private final List<ContactChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private volatile AddressBook addressBook = new AddressBook();

    private static String key(String jid) {
        return jid.toLowerCase(Locale.ROOT);
    }

    public AddressBook getAddressBook() {
        return addressBook;
    }

    /** The roster's contacts. */
    public ArrayList<XmppContact> getContacts() {
        return new ArrayList<>(contacts.values());
    }

    /** The roster's contact with this bare JID; null when the roster has none. */
    public XmppContact getContact(String jid) {
        return jid == null ? null : contacts.get(key(jid));
    }

    /** The roster's contact whose address-book entry has this number; null when none has. */
    public XmppContact findContactByNumber(String number) {
        for (XmppContact contact : contacts.values()) {
            if (PhoneNumberUtils.compare(contact.getNumber(), number)) {
                return contact;
            }
        }
        return null;
    }

    /** A new address-book entry for a chat contact. */
    public static ExtendedContact createExtendedContact(XmppContact contact, String jid) {
        ExtendedContact entry = new ExtendedContact();
        entry.addJid(jid);
        entry.setDisplayName(contact.getDisplayName());
        return entry;
    }

    /** A contact for a chat address the roster may not hold. */
    public static XmppContact createContact(String jid) {
        return new XmppContact(jid, null);
    }

    /** The chat contact of an address-book entry's first JID; null when it has no JID. */
    public static XmppContact fromExtendedContact(ExtendedContact contact) {
        return contact.getJids().isEmpty() ? null : new XmppContact(contact.getJids().get(0), contact.getDisplayName());
    }

    public void addXmppContactListener(XmppContactListener listener) {
        contactListeners.add(listener);
    }

    public void removeXmppContactListener(XmppContactListener listener) {
        contactListeners.remove(listener);
    }

    public void addAddressBookListener(AddressBookListener listener) {
        bookListeners.add(listener);
    }

    public void removeAddressBookListener(AddressBookListener listener) {
        bookListeners.remove(listener);
    }

    public void addContactChangeListener(ContactChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeContactChangeListener(ContactChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void notifyContactsChanged() {
        for (AddressBookListener listener : bookListeners) {
            listener.onAddressBookChanged();
        }
    }

    /** Removes the contact from the roster on the server, which also ends both subscriptions. */
    public void removeContact(String jid) {
        ClientCommonApplication.getInstance().getXmppService().removeRosterEntry(jid);
    }

    /** The roster's entry for the contact was added or changed. */
    public void onContactChanged(XmppContact contact) {
        contacts.put(key(contact.getJid()), contact);
        for (XmppContactListener listener : contactListeners) {
            listener.onXmppContactChanged(contact);
        }
        for (ContactChangeListener listener : changeListeners) {
            listener.onContactUpdated(contact);
        }
    }

    /** The roster's entry went; returns the contact it held, if any. */
    public XmppContact onContactRemoved(String jid) {
        XmppContact removed = contacts.remove(key(jid));
        for (ContactChangeListener listener : changeListeners) {
            listener.onContactsUpdated();
        }
        return removed;
    }

    public void onExtendedContactChanged(ExtendedContact contact) {
        for (XmppContactListener listener : contactListeners) {
            listener.onExtendedContactChanged(contact);
        }
        for (ContactChangeListener listener : changeListeners) {
            listener.onContactUpdated(contact);
        }
    }

    /** Another address book (loaded at sign-in, emptied at sign-out) replaces the current one. */
    public void setAddressBook(AddressBook book) {
        addressBook = book;
        for (AddressBookListener listener : bookListeners) {
            listener.onAddressBookReset();
        }
    }

    /** Sign-out: no roster, an empty address book. */
    public void clear() {
        contacts.clear();
        setAddressBook(new AddressBook());
    }
}
