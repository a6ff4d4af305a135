package com.belrito.android.common.fragments;

import android.text.TextUtils;

import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.model.contact.Contact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

/**
 * One contact as the contact views show it, whatever its kind: an address-book contact, a roster
 * contact, a directory entry or a call-log entry. Text getters give "" where the kind has nothing.
 */
public class ContactDetails {
    /** The id of the address-book entry made up for a roster contact not in the book. */
    static final int PLACEHOLDER_ID = -10000000;
    private Object contact;

    public ContactDetails(Contact contact) {
        this.contact = contact;
    }

    public ContactDetails(XsiContact contact) {
        this.contact = contact;
    }

    public ContactDetails(CallLogEntry contact) {
        this.contact = contact;
    }

    /** The contact itself, as it was given. */
    public Object getContact() {
        return contact;
    }

    public void setContact(Contact newContact) {
        contact = newContact;
    }

    private static String first(ArrayList<ContactNumber> numbers) {
        return numbers.isEmpty() ? "" : numbers.get(0).getNumber();
    }

    /** A conference number dials the bridge, then after pauses (',') its id and its PIN. */
    private String conferencePart(int index) {
        String[] parts = getConferenceDialString().split(",+");
        return index < parts.length ? parts[index].replace("#", "") : "";
    }

    private String getConferenceDialString() {
        return contact instanceof ExtendedContact ? first(((ExtendedContact) contact).getConferenceNumbers()) : "";
    }

    public boolean hasConference() {
        return !getConferenceDialString().isEmpty();
    }

    public String getConferenceNumber() {
        return conferencePart(0);
    }

    public String getConferenceId() {
        return conferencePart(1);
    }

    public String getSecurityPin() {
        return conferencePart(2);
    }

    public String getHomeNumber() {
        return contact instanceof ExtendedContact ? first(((ExtendedContact) contact).getHomeNumbers()) : "";
    }

    /** The work number; for a directory entry without one, its directory number. */
    public String getWorkNumber() {
        if (contact instanceof ExtendedContact) {
            return first(((ExtendedContact) contact).getWorkNumbers());
        } else if (contact instanceof XmppContact) {
            return text(((XmppContact) contact).getNumber());
        } else if (contact instanceof XsiContact) {
            XsiContact entry = (XsiContact) contact;
            return !TextUtils.isEmpty(entry.getWorkNumber()) ? entry.getWorkNumber() : entry.getNumber();
        } else if (contact instanceof CallLogEntry) {
            return ((CallLogEntry) contact).getNumber();
        }
        return "";
    }

    public String getMobileNumber() {
        if (contact instanceof ExtendedContact) {
            return first(((ExtendedContact) contact).getMobileNumbers());
        }
        return contact instanceof XsiContact ? ((XsiContact) contact).getMobileNumber() : "";
    }

    public String getExtension() {
        if (contact instanceof ExtendedContact) {
            return first(((ExtendedContact) contact).getExtensionNumbers());
        }
        return contact instanceof XsiContact ? ((XsiContact) contact).getExtension() : "";
    }

    /** The roster entry of a chat contact, or of an address-book contact's first chat address. */
    private XmppContact rosterEntry() {
        if (contact instanceof XmppContact) {
            return (XmppContact) contact;
        }
        String jid = contact instanceof ExtendedContact ? getImAddress() : null;
        return TextUtils.isEmpty(jid) ? null : ClientCommonApplication.getInstance().getXmppContactManager().getContact(jid);
    }

    public String getPersonalMessage() {
        XmppContact entry = rosterEntry();
        return entry == null ? "" : text(entry.getPersonalMessage());
    }

    public String getLocation() {
        XmppContact entry = rosterEntry();
        return entry == null ? "" : text(entry.getLocation());
    }

    /** The presence status (PresenceManager.STATUS_ values); null for contacts without presence. */
    public Integer getPresence() {
        XmppContact entry = rosterEntry();
        return entry == null ? null : entry.getStatus();
    }

    public String getImAddress() {
        if (contact instanceof ExtendedContact) {
            ArrayList<String> jids = ((ExtendedContact) contact).getJids();
            return jids.isEmpty() ? "" : jids.get(0);
        } else if (contact instanceof XmppContact) {
            return ((XmppContact) contact).getJid();
        }
        return contact instanceof XsiContact ? ((XsiContact) contact).getImAddress() : "";
    }

    public String getHuntGroupName() {
        return contact instanceof CallLogEntry ? ((CallLogEntry) contact).getHuntGroupName() : null;
    }

    /** Whether the contact has a number to send an SMS to. */
    public boolean canSendSms() {
        if (contact instanceof ExtendedContact) {
            return !((ExtendedContact) contact).getAllNumbers().isEmpty();
        }
        return !getWorkNumber().isEmpty() || !getMobileNumber().isEmpty() || !getExtension().isEmpty();
    }

    public boolean isPlaceholder() {
        return contact instanceof ExtendedContact && ((ExtendedContact) contact).getId() == PLACEHOLDER_ID;
    }

    /** A chat contact's avatar is the one its chat address publishes; null without an address. */
    public String getAvatarId() {
        String jid = contact instanceof Contact ? getImAddress() : null;
        return TextUtils.isEmpty(jid) ? null : jid;
    }

    /** The chat contact's own room; null when it has none. */
    public String getRoomId() {
        XmppContact entry = rosterEntry();
        return entry == null ? null : entry.getRoomId();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
