package com.belrito.android.common.listeners;

import com.belrito.android.groupchat.XmppContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

/**
 * Told when a roster contact (its subscription or presence) or an address-book contact changes;
 * called on worker threads.
 */
public interface XmppContactListener {
    void onXmppContactChanged(XmppContact contact);

    void onExtendedContactChanged(ExtendedContact contact);
}
