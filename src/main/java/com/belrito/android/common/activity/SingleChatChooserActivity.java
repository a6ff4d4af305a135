/*
 * Lists the roster's contacts by name, returns the tapped contact's JID to the caller and closes.
 * The row position indexes both the name list and the contact list, which share one sorted order.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.groupchat.XmppContact;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the chat contact of a new chat among the roster's contacts; the result (RESULT_OK) holds
 * its JID in SELECTED_BUDDY_EXTRA.
 */
public class SingleChatChooserActivity extends BaseActivity {

    /** The roster's contacts by display name. */
    static List<XmppContact> rosterContacts() {
        List<XmppContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
        // Sorts case-insensitively by display name, so "bob" comes before "Carol".
        Collections.sort(contacts, (a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        return contacts;
    }

    static List<String> names(List<XmppContact> contacts) {
        // Built in the same order as contacts, so row i shows contacts.get(i).
        List<String> names = new ArrayList<>();
        for (XmppContact contact : contacts) {
            names.add(contact.getDisplayName());
        }
        return names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_chooser_activity);
        setTitle(R.string.new_chat_single);
        // A single tap picks a contact and finishes, so the done button is not needed.
        findViewById(R.id.done_button).setVisibility(View.GONE);
        final List<XmppContact> contacts = rosterContacts();
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names(contacts)));
        list.setOnItemClickListener((parent, row, position, id) -> {
            // position maps straight into contacts because the adapter's rows were built by names
            // from this same list.
            setResult(RESULT_OK, new Intent().putExtra("SELECTED_BUDDY_EXTRA", contacts.get(position).getJid()));
            finish();
        });
    }
}
