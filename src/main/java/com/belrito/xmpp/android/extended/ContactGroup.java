/*
 * A named list of address-book contacts without duplicates; getContacts hands out the live list,
 * so changes made through it reach the group.
 */
package com.belrito.xmpp.android.extended;

import java.util.ArrayList;

/**
 * A named group of address-book contacts.
 */
public class ContactGroup {
    private final int id;
    private final String name;
    private final ArrayList<ExtendedContact> contacts = new ArrayList<>();

    public ContactGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ExtendedContact> getContacts() {
        return contacts;
    }

    public void addContact(ExtendedContact contact) {
        // Duplicates are found by ExtendedContact.equals, so a second contact with the same id is
        // not added.
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
    }

    public void removeContact(ExtendedContact contact) {
        contacts.remove(contact);
    }
}
