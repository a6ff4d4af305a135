package com.welmelin.android.common.utils;

import android.text.TextUtils;

import com.belrito.android.common.fragments.ContactDetails;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.model.contact.Contact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The names contacts are shown with, and their initials for placeholder avatars.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    public static String getDisplayName(ContactDetails details) {
        Object contact = details.getContact();
        if (contact instanceof Contact) {
            return getDisplayName((Contact) contact);
        } else if (contact instanceof XsiContact) {
            return getDisplayName((XsiContact) contact);
        } else if (contact instanceof CallLogEntry) {
            return getDisplayName((CallLogEntry) contact);
        }
        return "";
    }

    /**
     * An address-book contact's display name, else its first and last name, else its number, else
     * its first chat address.
     */
    public static String getDisplayName(Contact contact) {
        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name) && contact instanceof ExtendedContact) {
            ExtendedContact entry = (ExtendedContact) contact;
            name = join(entry.getFirstName(), entry.getLastName());
            if (name.isEmpty() && TextUtils.isEmpty(entry.getNumber()) && !entry.getJids().isEmpty()) {
                name = entry.getJids().get(0);
            }
        }
        return TextUtils.isEmpty(name) ? text(contact.getNumber()) : name;
    }

    public static String getDisplayName(XsiContact entry) {
        return TextUtils.isEmpty(entry.getName()) ? entry.getNumber() : entry.getName();
    }

    /** A call-log entry's name, else its number, else the unknown-caller text. */
    public static String getDisplayName(CallLogEntry entry) {
        String name = TextUtils.isEmpty(entry.getName()) ? entry.getNumber() : entry.getName();
        return TextUtils.isEmpty(name) ? ClientCommonApplication.getInstance().getString(R.string.unknown_caller) : name;
    }

    public static String getDisplayName(UserProfileData profile) {
        return join(profile.getFirstName(), profile.getLastName());
    }

    public static String getShortName(ContactDetails details) {
        return initials(getDisplayName(details));
    }

    public static String getShortName(XsiContact entry) {
        return initials(getDisplayName(entry));
    }

    public static String getShortName(Contact contact) {
        return initials(getDisplayName(contact));
    }

    public static String getShortName(CallLogEntry entry) {
        return initials(entry.getName());
    }

    /**
     * Whether the address-book contact still stands in the directory: it has an entry there and,
     * when strict, under the same name.
     */
    public static boolean isValidContact(boolean strict, ExtendedContact contact, XsiContact entry) {
        return entry != null && (!strict || getDisplayName(contact).equalsIgnoreCase(entry.getName()));
    }

    /** The first letters of the first two words, in capitals: "Ann Lee" gives "AL". */
    private static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        for (String word : text(name).trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2 && Character.isLetterOrDigit(word.charAt(0))) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    private static String join(String first, String last) {
        return (text(first) + " " + text(last)).trim();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
