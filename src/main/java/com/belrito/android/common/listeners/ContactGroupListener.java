/*
 * Host actions on a contact group: start a group chat with it, edit it or delete it.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.extended.ContactGroup;

public interface ContactGroupListener {
    void startGroupChat(ContactGroup group);

    void editGroup(ContactGroup group);

    void deleteGroup(ContactGroup group);
}
