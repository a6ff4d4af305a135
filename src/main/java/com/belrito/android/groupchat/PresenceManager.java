/*
 * Tracks the user's own presence and mirrors roster contacts into the contact manager. onSignedIn
 * stores the connection, marks the user available, registers this object as the Smack roster
 * listener, then pushes each roster entry through update. Later roster and presence events take
 * the same path. setOwnPresence sends a presence packet and records the new values only once it
 * has been sent. After onSignedOut clears the connection, setOwnPresence does nothing and update
 * returns early.
 */
package com.belrito.android.groupchat;

import android.text.TextUtils;

import com.belrito.android.contacts.XmppContactManager;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Presence: the user's own (status, location, personal message) and that of the roster's
 * contacts, which it mirrors into the contact manager while signed in.
 */
public final class PresenceManager implements org.jivesoftware.smack.RosterListener {
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_AWAY = 2;
    public static final int STATUS_BUSY = 3;
    /** The location travels in presence as a XEP-0080 element with a text child. */
    static final String GEOLOC = "http://jabber.org/protocol/geoloc";
    /**
     * Copy-on-write, so listeners added or removed while entriesDeleted loops over them do not
     * disturb the loop, which works on a snapshot.
     */
    private final List<RosterListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null while signed out. Methods copy it into a local once, so a concurrent sign-out cannot
     * null it between the check and the use.
     */
    private volatile XMPPConnection connection;
    private volatile int ownStatus = STATUS_OFFLINE;
    private volatile String ownLocation;
    private volatile String ownMessage;

    public void addListener(RosterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RosterListener listener) {
        listeners.remove(listener);
    }

    public int getOwnStatus() {
        return ownStatus;
    }

    public String getOwnLocation() {
        return ownLocation;
    }

    public String getOwnMessage() {
        return ownMessage;
    }

    /** Tells the user's contacts the new status, location and message. */
    public void setOwnPresence(int status, final String location, String message) {
        // With no connection nothing is sent, and the stored own presence stays unchanged.
        XMPPConnection c = connection;
        if (c == null) {
            return;
        }
        // The type is always available, with priority 0. STATUS_AWAY maps to away, STATUS_BUSY to
        // dnd, and any other value, STATUS_OFFLINE included, to available.
        Presence presence = new Presence(Presence.Type.available, message, 0,
                status == STATUS_AWAY ? Presence.Mode.away : status == STATUS_BUSY ? Presence.Mode.dnd
                        : Presence.Mode.available);
        if (!TextUtils.isEmpty(location)) {
            // Only a non-empty location adds the geoloc element. Its text is XML-escaped, so a
            // location such as A&B is sent as A&amp;B.
            presence.addExtension(new PacketExtension() {
                @Override
                public String getElementName() {
                    return "geoloc";
                }

                @Override
                public String getNamespace() {
                    return GEOLOC;
                }

                @Override
                public String toXML() {
                    return "<geoloc xmlns=\"" + GEOLOC + "\"><text>" + StringUtils.escapeForXML(location)
                            + "</text></geoloc>";
                }
            });
        }
        c.sendPacket(presence);
        // Stored only after sendPacket returns, so if sending throws, the old values remain.
        ownStatus = status;
        ownLocation = location;
        ownMessage = message;
    }

    static int statusOf(Presence presence) {
        // A null presence, or any type other than available such as unavailable, counts as
        // offline.
        if (presence == null || presence.getType() != Presence.Type.available) {
            return STATUS_OFFLINE;
        }
        Presence.Mode mode = presence.getMode();
        // Both away and extended away become STATUS_AWAY, and dnd becomes STATUS_BUSY. Any other
        // mode, including no mode at all, becomes STATUS_AVAILABLE.
        return mode == Presence.Mode.away || mode == Presence.Mode.xa ? STATUS_AWAY
                : mode == Presence.Mode.dnd ? STATUS_BUSY : STATUS_AVAILABLE;
    }

    /** Signed in (Smack announced the user available): loads the roster. */
    void onSignedIn(XMPPConnection c) {
        // The connection is set before the listener is added, so update can find it for events
        // that arrive during the loop.
        connection = c;
        ownStatus = STATUS_AVAILABLE;
        Roster roster = c.getRoster();
        roster.addRosterListener(this);
        for (RosterEntry entry : roster.getEntries()) {
            update(entry.getUser());
        }
    }

    void onSignedOut() {
        connection = null;
        ownStatus = STATUS_OFFLINE;
        ownLocation = null;
        ownMessage = null;
    }

    private void update(String jid) {
        XMPPConnection c = connection;
        // Presence senders carry a resource, so the jid is cut to its bare address before lookup;
        // for example, ann@h/phone becomes ann@h.
        String bare = StringUtils.parseBareAddress(jid);
        RosterEntry entry = c == null ? null : c.getRoster().getEntry(bare);
        // Jids missing from the roster are ignored, and so is every jid while signed out.
        if (entry == null) {
            return;
        }
        XmppContactManager contacts = ClientCommonApplication.getInstance().getXmppContactManager();
        XmppContact contact = contacts.getContact(bare);
        if (contact == null) {
            // A contact the manager lacks is created from the roster name and then handed to
            // onContactChanged like any other.
            contact = new XmppContact(bare, entry.getName());
        }
        contact.update(entry, c.getRoster().getPresence(bare));
        contacts.onContactChanged(contact);
    }

    @Override
    public void entriesAdded(Collection<String> jids) {
        // Added entries get the same refresh as updated ones.
        entriesUpdated(jids);
    }

    @Override
    public void entriesUpdated(Collection<String> jids) {
        for (String jid : jids) {
            update(jid);
        }
    }

    @Override
    public void entriesDeleted(Collection<String> jids) {
        for (String jid : jids) {
            XmppContact removed = ClientCommonApplication.getInstance().getXmppContactManager().onContactRemoved(jid);
            for (RosterListener listener : listeners) {
                // Every listener gets a contact: when the manager had none, a new one with the jid
                // and no name is passed.
                listener.onContactRemoved(removed != null ? removed : new XmppContact(jid, null));
            }
        }
    }

    @Override
    public void presenceChanged(Presence presence) {
        // A presence change refreshes only its sender's contact.
        entriesUpdated(Collections.singleton(presence.getFrom()));
    }
}
