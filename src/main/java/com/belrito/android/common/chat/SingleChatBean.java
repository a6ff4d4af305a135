/*
 * Ties a chat to one XMPP contact, taking the contact's JID as the chat id, so ChatManager keys it
 * and ChatBean compares it by that JID.
 */
package com.belrito.android.common.chat;

import com.belrito.android.groupchat.XmppContact;

/**
 * A chat with one contact.
 */
public class SingleChatBean extends ChatBean {
    private final XmppContact contact;

    public SingleChatBean(XmppContact contact) {
        super(contact.getJid());
        this.contact = contact;
    }

    public XmppContact getContact() {
        return contact;
    }

    @Override
    public int getChatType() {
        return 1;
    }
}
