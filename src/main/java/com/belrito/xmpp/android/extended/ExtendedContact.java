/*
 * Holds one address-book contact in the shape the AddressBook XML stores it: text fields by
 * attribute name, chat addresses, and one number list per kind. The field and number maps are
 * package-visible so AddressBook can write and read them directly, in insertion order. The primary
 * number, the contact type and the list of all numbers are each worked out by walking the number
 * lists in KINDS order.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.model.contact.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An address-book contact: names, addresses, chat addresses (JIDs) and numbers by kind. Two
 * contacts are equal when their ids are.
 */
public class ExtendedContact extends Contact {
    /** The number kinds, in the order the primary number is looked for. */
    static final String[] KINDS = {"work", "extension", "mobile", "home", "other", "conference"};
    /**
     * Zero until AddressBook.addContact assigns an id or the parser reads the stored one; equality
     * and hashing use it alone.
     */
    private int id;
    /**
     * Set by the address-book parser for favourites members; toXML writes the favourites from the
     * group, not from this flag.
     */
    private boolean favorite;
    /**
     * Kept in the order added; AddressBook.findByJid compares them ignoring case.
     */
    private final ArrayList<String> jids = new ArrayList<>();
    /** The text fields by the attribute name the address book stores them under. */
    final Map<String, String> fields = new LinkedHashMap<>();
    /**
     * Every kind gets its list up front, so the per-kind getters never return null and both maps
     * iterate in KINDS order.
     */
    final Map<String, ArrayList<ContactNumber>> numbers = new LinkedHashMap<>();

    public ExtendedContact() {
        for (String kind : KINDS) {
            numbers.put(kind, new ArrayList<>());
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public ArrayList<String> getJids() {
        return jids;
    }

    public void addJid(String jid) {
        jids.add(jid);
    }

    /**
     * These getters return the live lists, and the add methods below append to them.
     */
    public ArrayList<ContactNumber> getWorkNumbers() {
        return numbers.get("work");
    }

    public ArrayList<ContactNumber> getExtensionNumbers() {
        return numbers.get("extension");
    }

    public ArrayList<ContactNumber> getMobileNumbers() {
        return numbers.get("mobile");
    }

    public ArrayList<ContactNumber> getHomeNumbers() {
        return numbers.get("home");
    }

    public ArrayList<ContactNumber> getOtherNumbers() {
        return numbers.get("other");
    }

    public ArrayList<ContactNumber> getConferenceNumbers() {
        return numbers.get("conference");
    }

    public void addWorkNumber(ContactNumber number) {
        getWorkNumbers().add(number);
    }

    public void addExtensionNumber(ContactNumber number) {
        getExtensionNumbers().add(number);
    }

    public void addMobileNumber(ContactNumber number) {
        getMobileNumbers().add(number);
    }

    public void addHomeNumber(ContactNumber number) {
        getHomeNumbers().add(number);
    }

    public void addOtherNumber(ContactNumber number) {
        getOtherNumbers().add(number);
    }

    public void addConferenceNumber(ContactNumber number) {
        getConferenceNumbers().add(number);
    }

    /** Every number, kind by kind. */
    public ArrayList<ContactNumber> getAllNumbers() {
        // Conference numbers are included, last: one work number W and one conference number C
        // give [W, C].
        ArrayList<ContactNumber> all = new ArrayList<>();
        for (ArrayList<ContactNumber> kind : numbers.values()) {
            all.addAll(kind);
        }
        return all;
    }

    /** The first personal number (work, extension, mobile, home, other); null without one. */
    public String getPrimaryNumber() {
        // Kinds are tried in KINDS order, skipping conference. With a mobile number M and a home
        // number H the result is M; with only conference numbers it is null.
        for (String kind : KINDS) {
            if (!"conference".equals(kind) && !numbers.get(kind).isEmpty()) {
                return numbers.get(kind).get(0).getNumber();
            }
        }
        return null;
    }

    @Override
    public String getNumber() {
        return getPrimaryNumber();
    }

    private String get(String name) {
        return fields.get(name);
    }

    private void set(String name, String value) {
        // A null value removes the field, so toXML writes no attribute for it; an empty string is
        // kept and written.
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, value);
        }
    }

    @Override
    public String getDisplayName() {
        return get("displayName");
    }

    public void setDisplayName(String value) {
        set("displayName", value);
    }

    public String getNickname() {
        return get("nickname");
    }

    public void setNickname(String value) {
        set("nickname", value);
    }

    public String getFirstName() {
        return get("firstName");
    }

    public void setFirstName(String value) {
        set("firstName", value);
    }

    public String getLastName() {
        return get("lastName");
    }

    public void setLastName(String value) {
        set("lastName", value);
    }

    public String getTitle() {
        return get("title");
    }

    public void setTitle(String value) {
        set("title", value);
    }

    public String getEmail() {
        return get("email");
    }

    public void setEmail(String value) {
        set("email", value);
    }

    public String getCompany() {
        return get("company");
    }

    public void setCompany(String value) {
        set("company", value);
    }

    public String getDepartment() {
        return get("department");
    }

    public void setDepartment(String value) {
        set("department", value);
    }

    public String getStreet() {
        return get("street");
    }

    public void setStreet(String value) {
        set("street", value);
    }

    public String getCity() {
        return get("city");
    }

    public void setCity(String value) {
        set("city", value);
    }

    public String getState() {
        return get("state");
    }

    public void setState(String value) {
        set("state", value);
    }

    public String getZipCode() {
        return get("zipCode");
    }

    public void setZipCode(String value) {
        set("zipCode", value);
    }

    public String getCountry() {
        return get("country");
    }

    public void setCountry(String value) {
        set("country", value);
    }

    public String getWebUrl() {
        return get("webUrl");
    }

    public void setWebUrl(String value) {
        set("webUrl", value);
    }

    public String getNote() {
        return get("note");
    }

    public void setNote(String value) {
        set("note", value);
    }

    @Override
    public boolean equals(Object other) {
        // Two contacts that both still have id 0 are equal, so the contains and remove calls in
        // the book and its groups match on id alone.
        return other instanceof ExtendedContact && ((ExtendedContact) other).id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares ids only.
        return id;
    }

    /**
     * Volatile, so a number picked on one thread is seen on others; it is not in fields, so it is
     * never written to the address book.
     */
    private volatile String selectedNumber;

    /** The number the user last picked for this contact; not stored in the address book. */
    public String getSelectedNumber() {
        return selectedNumber;
    }

    public void setSelectedNumber(String number) {
        selectedNumber = number;
    }

    /** "conference" for a dial-in entry, which has conference numbers only; else "person". */
    public String getContactType() {
        // Mobile and conference numbers give person, only conference numbers give conference, and
        // no numbers at all give person.
        for (String kind : KINDS) {
            if (!"conference".equals(kind) && !numbers.get(kind).isEmpty()) {
                return "person";
            }
        }
        return numbers.get("conference").isEmpty() ? "person" : "conference";
    }
}
