/*
 * Holds the address book in memory and turns it to and from the XML element stored on the server.
 * Mutating and reading methods synchronize on the book, and the list getters hand out copies so
 * callers can iterate outside the lock. toXML writes every contact before the groups and
 * favourites, which refer to contacts only by id. The Provider relies on that order, resolving
 * each member id through findById against the contacts read so far. A parsed book keeps the
 * version it was stored with, so isSchemaValid can reject another schema.
 */
package com.belrito.xmpp.android.extended;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * The user's address book: contacts, groups and favourites, kept in the user's private XML
 * storage on the XMPP server (XEP-0049) as one element that carries its schema version.
 */
public class AddressBook implements PrivateData {
    public static final String ELEMENT = "address-book";
    public static final String NAMESPACE = "urn:belrito:address-book";
    /** The schema this app reads and writes. */
    public static final String SCHEMA_VERSION = "1";
    /** The stored schema version; null when nothing was stored yet. */
    private final String version;
    private final ArrayList<ExtendedContact> contacts = new ArrayList<>();
    private final ArrayList<ContactGroup> groups = new ArrayList<>();
    /**
     * The favourites are kept apart from the groups list, so getGroups, nextGroupId and putGroup
     * never see them; toXML writes them as their own favorites element.
     */
    private final FavoritesGroup favorites = new FavoritesGroup();

    /** An empty book, as for a user who has none stored. */
    public AddressBook() {
        this(null);
    }

    AddressBook(String version) {
        this.version = version;
    }

    /** Whether the stored book is one this app reads (an empty store counts as one). */
    public boolean isSchemaValid() {
        // A stored book without a version attribute also parses to null here, so it is read like
        // an empty store.
        return version == null || SCHEMA_VERSION.equals(version);
    }

    public FavoritesGroup getFavorites() {
        return favorites;
    }

    /** The contacts with this chat address; null when there is none. */
    public synchronized ArrayList<ExtendedContact> findByJid(String jid) {
        ArrayList<ExtendedContact> found = new ArrayList<>();
        for (ExtendedContact contact : contacts) {
            for (String own : contact.getJids()) {
                // Matching ignores case, and the break adds each contact at most once even if it
                // lists the address twice; a null jid matches nothing.
                if (own.equalsIgnoreCase(jid)) {
                    found.add(contact);
                    break;
                }
            }
        }
        // Callers test for null rather than for an empty list; ContactsTabFragment uses that to
        // find roster buddies without an entry.
        return found.isEmpty() ? null : found;
    }

    public synchronized ExtendedContact findById(int id) {
        for (ExtendedContact contact : contacts) {
            if (contact.getId() == id) {
                return contact;
            }
        }
        return null;
    }

    public synchronized boolean containsContact(ExtendedContact contact) {
        return contacts.contains(contact);
    }

    /** Adds the contact; one without an id gets the next free one. */
    public synchronized void addContact(ExtendedContact contact) {
        // A positive id is kept as given. Zero or a negative id is replaced by one past the
        // highest in the book: ids 3 and 7 give 8, and an empty book gives 1.
        if (contact.getId() <= 0) {
            int max = 0;
            for (ExtendedContact other : contacts) {
                max = Math.max(max, other.getId());
            }
            contact.setId(max + 1);
        }
        contacts.add(contact);
    }

    /** Removes the contact from the book, its groups and the favourites. */
    public synchronized void removeContact(ExtendedContact contact) {
        // This removal and the group removals go by equals, that is by id, so any object with the
        // same id is removed.
        contacts.remove(contact);
        favorites.removeContact(contact);
        for (ContactGroup group : groups) {
            group.removeContact(contact);
        }
    }

    public synchronized void removeGroup(ContactGroup group) {
        // Only the group goes; its members stay in the book and in any other group.
        groups.remove(group);
    }

    /** The contacts, in the order they were added. */
    public synchronized ArrayList<ExtendedContact> getContacts() {
        // A shallow copy: the caller may iterate or change the list outside the lock, but the
        // contacts in it are the book's own objects.
        return new ArrayList<>(contacts);
    }

    public synchronized ArrayList<ContactGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    /** The id a new group gets: one past the highest. */
    public synchronized int nextGroupId() {
        // The favourites (id 0) are not in groups, so a book without groups gives 1, and ids 2 and
        // 5 give 6.
        int max = 0;
        for (ContactGroup group : groups) {
            max = Math.max(max, group.getId());
        }
        return max + 1;
    }

    /** Adds the group, in place of the one with its id if there is one. */
    public synchronized void putGroup(ContactGroup group) {
        // A group with a known id takes the old one's place in the order, so replacing a group
        // does not move it to the end.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId() == group.getId()) {
                groups.set(i, group);
                return;
            }
        }
        groups.add(group);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public synchronized String toXML() {
        // The version attribute is always this app's schema, not the version read, so saving a
        // parsed book writes it as SCHEMA_VERSION.
        StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\" version=\""
                + SCHEMA_VERSION + "\">");
        for (ExtendedContact contact : contacts) {
            xml.append("<contact id=\"").append(contact.getId()).append('"');
            // Each text field becomes an attribute named by its key, next to id; the Provider
            // reads every attribute other than id back into fields.
            for (Map.Entry<String, String> field : contact.fields.entrySet()) {
                xml.append(' ').append(field.getKey()).append("=\"")
                        .append(StringUtils.escapeForXML(field.getValue())).append('"');
            }
            xml.append('>');
            for (String jid : contact.getJids()) {
                xml.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
            }
            // Numbers go kind by kind in the map's order, each tagged with its kind so the
            // Provider can file it back into the same list.
            for (Map.Entry<String, ArrayList<ContactNumber>> kind : contact.numbers.entrySet()) {
                for (ContactNumber number : kind.getValue()) {
                    xml.append("<number kind=\"").append(kind.getKey()).append("\">")
                            .append(StringUtils.escapeForXML(number.getNumber())).append("</number>");
                }
            }
            xml.append("</contact>");
        }
        for (ContactGroup group : groups) {
            xml.append("<group id=\"").append(group.getId()).append("\" name=\"")
                    .append(StringUtils.escapeForXML(group.getName())).append("\">");
            appendMembers(xml, group).append("</group>");
        }
        xml.append("<favorites>");
        return appendMembers(xml, favorites).append("</favorites></" + ELEMENT + ">").toString();
    }

    private static StringBuilder appendMembers(StringBuilder xml, ContactGroup group) {
        for (ExtendedContact member : group.getContacts()) {
            xml.append("<member>").append(member.getId()).append("</member>");
        }
        return xml;
    }

    /** Reads a stored book; Smack's private data manager hands it the element. */
    public static final class Provider implements PrivateDataProvider {
        @Override
        public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
            AddressBook book = new AddressBook(parser.getAttributeValue("", "version"));
            // The parser stands on the address-book start tag. The loop ends at the first end tag
            // back at this depth, which is its own; end tags of nested elements are deeper and
            // keep it going.
            int depth = parser.getDepth();
            ExtendedContact contact = null;
            ContactGroup group = null;
            for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "contact":
                        contact = new ExtendedContact();
                        // The id attribute is parsed as a number; every other attribute is kept as
                        // a text field under its name.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("id".equals(parser.getAttributeName(i))) {
                                contact.setId(Integer.parseInt(parser.getAttributeValue(i)));
                            } else {
                                contact.fields.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                        }
                        // The contact is added straight to the list, not through addContact, so
                        // stored ids are kept as read.
                        book.contacts.add(contact);
                        break;
                    case "jid":
                        contact.addJid(parser.nextText());
                        break;
                    case "number":
                        ArrayList<ContactNumber> kind = contact.numbers.get(parser.getAttributeValue("", "kind"));
                        // The text is read before the kind is checked, so the parser moves past
                        // the element either way. A kind not in ExtendedContact.KINDS has no list,
                        // and its number is dropped.
                        String number = parser.nextText();
                        if (kind != null) {
                            kind.add(new ContactNumber(number));
                        }
                        break;
                    case "group":
                        group = new ContactGroup(Integer.parseInt(parser.getAttributeValue("", "id")),
                                parser.getAttributeValue("", "name"));
                        book.groups.add(group);
                        break;
                    case "favorites":
                        // Member elements that follow now go to the favourites instead of the last
                        // group read.
                        group = book.favorites;
                        break;
                    case "member":
                        // An id not among the contacts read so far gives null, and that member is
                        // skipped.
                        ExtendedContact member = book.findById(Integer.parseInt(parser.nextText()));
                        if (member != null) {
                            group.addContact(member);
                            // The flag only ever turns on, so a favourite stays one when it also
                            // appears in a later group.
                            member.setFavorite(member.isFavorite() || group == book.favorites);
                        }
                        break;
                    default:
                        break;
                }
            }
            return book;
        }
    }
}
