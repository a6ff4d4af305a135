/*
 * Lists every address-book contact as a checkable row, fills in the name and ticks of an existing
 * group from the intent, and on Done builds a ContactGroup from the checked rows and hands it to
 * the XMPP service. Row positions follow the contacts list read at creation, and that order is
 * what maps checks back to contacts.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.text.StringUtils;
import com.belrito.android.utils.MessageUtils;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a contact group of address-book contacts, or edits the one of GROUP_ID_EXTRA (its
 * members' ids in IN_GROUP_BUDDIES); the group is saved to the address book through the XMPP
 * service.
 */
public class ContactGroupActivity extends BaseActivity {
    private AddressBook book;
    private List<ExtendedContact> contacts;
    private EditText nameText;
    private ListView list;
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_chooser_activity);
        setTitle(R.string.new_contact_group);
        book = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook();
        contacts = book.getContacts();
        List<String> names = new ArrayList<>();
        for (ExtendedContact contact : contacts) {
            String name = contact.getDisplayName();
            // The label is the display name, else the first JID, else, when there are no JIDs, the
            // number.
            names.add(name != null ? name
                    : contact.getJids().isEmpty() ? contact.getNumber() : contact.getJids().get(0));
        }
        nameText = (EditText) findViewById(R.id.group_name);
        nameText.setVisibility(View.VISIBLE);
        list = (ListView) findViewById(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // 0 marks a new group, for which save() asks the book for a fresh id.
        groupId = getIntent().getIntExtra("GROUP_ID_EXTRA", 0);
        // The name is filled in only when a group matches this id; with no match the field stays
        // empty.
        for (ContactGroup group : book.getGroups()) {
            if (group.getId() == groupId) {
                nameText.setText(group.getName());
            }
        }
        ArrayList<Integer> members = getIntent().getIntegerArrayListExtra("IN_GROUP_BUDDIES");
        for (int i = 0; members != null && i < contacts.size(); i++) {
            // Ticks by contact id, not by position, so a contact listed in IN_GROUP_BUDDIES is
            // ticked wherever its row sits; with no extra, nothing is ticked.
            list.setItemChecked(i, members.contains(contacts.get(i).getId()));
        }
        findViewById(R.id.done_button).setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameText.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            MessageUtils.showMessage(this, getString(R.string.group_name_missing));
            return;
        }
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            MessageUtils.showMessage(this, getString(R.string.connectionlost));
            return;
        }
        // A positive id rewrites that group; 0 or a negative id gets nextGroupId().
        ContactGroup group = new ContactGroup(groupId > 0 ? groupId : book.nextGroupId(), name);
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            // get(i) is false for rows never touched, so those contacts are left out.
            if (checked.get(i)) {
                group.addContact(contacts.get(i));
            }
        }
        ClientCommonApplication.getInstance().getXmppService().saveGroup(group, book);
        finish();
    }
}
