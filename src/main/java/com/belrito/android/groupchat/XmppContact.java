package com.belrito.android.groupchat;

import com.belrito.android.common.config.UcConfiguration;

import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.model.contact.Contact;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

import java.util.List;

/**
 * A chat contact by its bare JID, as the roster knows it: name, subscription and presence.
 * A contact made from an address alone is unsubscribed and offline.
 */
public class XmppContact extends Contact {
    private final String jid;
    private volatile String name;
    private volatile boolean subscribed;
    private volatile int status = PresenceManager.STATUS_OFFLINE;
    private volatile String location;
    private volatile String personalMessage;

    public XmppContact(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public String getDisplayName() {
        return name != null && !name.isEmpty() ? name : jid.indexOf('@') > 0 ? jid.substring(0, jid.indexOf('@')) : jid;
    }

    private ExtendedContact bookEntry() {
        List<ExtendedContact> entries =
                ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().findByJid(jid);
        return entries == null ? null : entries.get(0);
    }

    /** The id of the contact's address-book entry; 0 when it has none. */
    @Override
    public int getId() {
        ExtendedContact entry = bookEntry();
        return entry == null ? 0 : entry.getId();
    }

    /** The primary number of the contact's address-book entry; null when there is none. */
    @Override
    public String getNumber() {
        ExtendedContact entry = bookEntry();
        return entry == null ? null : entry.getPrimaryNumber();
    }

    /** Whether the user does not receive the contact's presence. */
    public boolean isUnsubscribed() {
        return !subscribed;
    }

    /** One of the PresenceManager STATUS_ values. */
    public int getStatus() {
        return status;
    }

    public boolean isOnline() {
        return status != PresenceManager.STATUS_OFFLINE;
    }

    public boolean isAway() {
        return status == PresenceManager.STATUS_AWAY;
    }

    public String getLocation() {
        return location;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }

    void update(RosterEntry entry, Presence presence) {
        name = entry.getName();
        subscribed = entry.getType() == RosterPacket.ItemType.to || entry.getType() == RosterPacket.ItemType.both;
        status = PresenceManager.statusOf(presence);
        personalMessage = presence.getStatus();
        PacketExtension geoloc = presence.getExtension("geoloc", PresenceManager.GEOLOC);
        location = geoloc instanceof DefaultPacketExtension ? ((DefaultPacketExtension) geoloc).getValue("text") : null;
    }

    /** The contact's own room, named as ChatManager names the user's: the room name, then its login id. */
    public String getRoomId() {
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        if (configuration == null || !configuration.isMyRoomEnabled() || jid.indexOf('@') <= 0) {
            return null;
        }
        return configuration.getMyRoomDefault() + "-" + jid.substring(0, jid.indexOf('@'));
    }
}
