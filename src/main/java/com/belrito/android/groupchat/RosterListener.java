package com.belrito.android.groupchat;

import com.belrito.xmpp.android.model.contact.Contact;

/**
 * Told when a contact leaves the user's roster; called on worker threads.
 */
public interface RosterListener {
    void onContactRemoved(Contact contact);

    /** A contact's avatar, or the user's own, changed. */
    void onAvatarChanged();
}
