/*
 * Builds a three-field form, fills it from the arguments, and on save writes the contact into the
 * application's address book before it closes the host activity. In edit mode the contact is
 * looked up by id in the address book. In add mode, or when the lookup gives null, the fields take
 * the name and number passed in and save makes a new contact. The contact field set in
 * onCreateView is what save later checks to choose between adding and editing.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.android.contacts.XmppContactManager;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds an address-book contact, or edits one: name, work number and chat address. The arguments
 * are the starting intent's extras.
 */
public class ContactAddFragment extends Fragment {
    public static final String EXTRA_MODE = "extra_mode";
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    /** The number to start with. */
    public static final String KEY = "extra_number";
    private EditText nameField;
    private EditText numberField;
    private EditText addressField;
    private ExtendedContact contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
        nameField = (EditText) view.findViewById(R.id.contact_name);
        numberField = (EditText) view.findViewById(R.id.contact_number);
        addressField = (EditText) view.findViewById(R.id.contact_im_address);
        // Without arguments, an empty bundle makes the mode default to add, and the name and
        // number fields get null, which shows as empty text.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AddressBook book = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook();
        // When findById gives null for this id, contact stays null and the form behaves exactly as
        // in add mode.
        contact = args.getInt(EXTRA_MODE, MODE_ADD) == MODE_EDIT ? book.findById(args.getInt("extra_contact_id")) : null;
        if (contact != null) {
            nameField.setText(contact.getDisplayName());
            // Only the first work number and the first chat address show here, and save clears all
            // work numbers before adding this one, so an edit keeps at most one work number.
            numberField.setText(contact.getWorkNumbers().isEmpty() ? "" : contact.getWorkNumbers().get(0).getNumber());
            addressField.setText(contact.getJids().isEmpty() ? "" : contact.getJids().get(0));
        } else {
            nameField.setText(args.getString("extra_name"));
            numberField.setText(args.getString(KEY));
        }
        view.findViewById(R.id.contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // save runs on the UI thread and returns before the host activity is finished.
                getActivity().finish();
            }
        });
        return view;
    }

    /** Saves the contact to the address book; a new one with a chat address joins the roster too. */
    void save() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // added is fixed before anything is changed, so it still tells a new contact from an
        // edited one at the roster step below.
        boolean added = contact == null;
        ExtendedContact saved = added ? new ExtendedContact() : contact;
        saved.setDisplayName(nameField.getText().toString());
        saved.getWorkNumbers().clear();
        if (!TextUtils.isEmpty(numberField.getText())) {
            saved.addWorkNumber(new ContactNumber(numberField.getText().toString()));
        }
        // The chat address is trimmed, while the name and the number are stored as typed.
        String address = addressField.getText().toString().trim();
        // Chat addresses are replaced only when the typed one isn't already among them. For
        // example, addresses [a, b] with field b keep both, field c leaves [c], and an empty field
        // clears them.
        if (!saved.getJids().contains(address)) {
            saved.getJids().clear();
            if (!address.isEmpty()) {
                saved.addJid(address);
            }
        }
        app.getXmppService().saveContact(saved, app.getXmppContactManager().getAddressBook());
        // Only a newly added contact that has a chat address goes to the roster; an edit that adds
        // or changes an address does not.
        if (added && !address.isEmpty()) {
            app.getXmppService().addContact(XmppContactManager.fromExtendedContact(saved));
        }
    }
}
