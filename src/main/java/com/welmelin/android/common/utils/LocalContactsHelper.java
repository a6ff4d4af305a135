package com.welmelin.android.common.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's own contacts: finding a number there, and adding or viewing a contact.
 */
public final class LocalContactsHelper {

    private LocalContactsHelper() {
    }

    /** The phone contact with this number; null when there is none or it cannot be read. */
    public static Uri findLocalContact(Context context, String number) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(lookup,
                new String[] {ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            }
        }
        return null;
    }

    /** Views the phone contact with this number, or opens the form to add one. */
    public static void addOrViewContact(Context context, String number, String name, String email) {
        Uri contact = findLocalContact(context, number);
        Intent intent;
        if (contact != null) {
            intent = new Intent(Intent.ACTION_VIEW, contact);
        } else {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        context.startActivity(intent);
    }
}
