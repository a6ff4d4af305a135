/*
 * Builds one mixed list of rows for the contacts tab and routes taps to the hosting activity,
 * which must implement each listener interface the code casts it to. showRows fills the rows from
 * the last directory search, or else from the address book's groups plus a sorted list of its
 * contacts and the roster buddies it lacks. Every change to what is shown (a search, a mode
 * change, an address-book callback) ends in refresh, which posts showRows to the UI thread, so
 * rows and directoryResults are only changed there. The fragment registers as an address-book
 * listener when its view is built and unregisters in release.
 */
package com.welmelin.android.common.tabs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrito.android.common.fragments.ContactListFragment;
import com.belrito.android.common.listeners.AddressBookListener;
import com.belrito.android.common.listeners.ContactGroupListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.extended.AddressBook;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.model.contact.Contact;
import com.welmelin.android.common.utils.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contacts tab: the address book's groups and contacts, and the roster's buddies it lacks, or
 * the directory entries a search found. A tap hands a contact or entry to the main screen; a group
 * offers group chat, edit and delete. In chooser mode only contacts and entries are shown.
 */
public class ContactsTabFragment extends TabFragment implements AddressBookListener {
    private static final String LOG_TAG = Logger.getTag(ContactsTabFragment.class);
    /**
     * Holds ContactGroup, XsiContact and Contact objects; showRow and onRowTapped tell them apart
     * by type, checking for groups and entries first and treating anything else as a Contact.
     */
    private final List<Object> rows = new ArrayList<>();
    private ArrayAdapter<Object> adapter;
    private EditText searchText;
    private View newGroupButton;
    private boolean chooserMode;
    /** The entries of the directory search shown; null while the address book is shown. */
    private List<XsiContact> directoryResults;

    /** The main screen's part in the tab. */
    public interface Listener {
        void createContactGroup();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_tab_fragment, container, false);
        chooserMode = isHostInChooserMode();
        searchText = (EditText) view.findViewById(R.id.search_text);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // The listener acts on the search action or on any key-down, such as Enter from a
            // hardware keyboard; it returns false for other events so the system handles them.
            if (actionId != EditorInfo.IME_ACTION_SEARCH
                    && (event == null || event.getAction() != KeyEvent.ACTION_DOWN)) {
                return false;
            }
            search(searchText.getText().toString().trim());
            return true;
        });
        newGroupButton = view.findViewById(R.id.new_group_button);
        // The activity must implement Listener, or this cast throws when the button is tapped.
        newGroupButton.setOnClickListener(v -> ((Listener) getActivity()).createContactGroup());
        adapter = showList(view, rows, this::showRow,
                (parent, row, position, id) -> onRowTapped(rows.get(position), row));
        // Registered here and removed in release, so each view build must be matched by a call to
        // release.
        ClientCommonApplication.getInstance().getXmppContactManager().addAddressBookListener(this);
        // Called directly rather than through refresh because onCreateView already runs on the UI
        // thread; the adapter and newGroupButton must be set first, since showRows uses both.
        showRows();
        return view;
    }

    @Override
    public void release() {
        ClientCommonApplication.getInstance().getXmppContactManager().removeAddressBookListener(this);
    }

    private void showRow(Object item, TextView name, TextView detail) {
        if (item instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) item;
            name.setText(group.getName());
            detail.setText(getString(R.string.contact_group_members, group.getContacts().size()));
        } else if (item instanceof XsiContact) {
            name.setText(((XsiContact) item).getName());
            detail.setText(((XsiContact) item).getNumber());
        } else {
            name.setText(ContactUtils.getDisplayName((Contact) item));
            detail.setText(((Contact) item).getNumber());
        }
    }

    private void onRowTapped(Object item, View row) {
        if (item instanceof ContactGroup) {
            showGroupMenu((ContactGroup) item, row);
        } else if (item instanceof XsiContact) {
            ((ContactListFragment.Listener) getActivity()).onDirectoryEntrySelected((XsiContact) item);
        } else {
            ((ContactSelectionListener) getActivity()).onContactSelected((Contact) item);
        }
    }

    private void showGroupMenu(final ContactGroup group, View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        // The click listener below switches on item ids 0, 1 and 2; any id other than 0 or 1
        // deletes.
        menu.getMenu().add(0, 0, 0, R.string.group_start_chat);
        menu.getMenu().add(0, 1, 1, R.string.group_edit);
        menu.getMenu().add(0, 2, 2, R.string.group_delete);
        menu.setOnMenuItemClickListener(item -> {
            ContactGroupListener host = (ContactGroupListener) getActivity();
            if (item.getItemId() == 0) {
                host.startGroupChat(group);
            } else if (item.getItemId() == 1) {
                host.editGroup(group);
            } else {
                host.deleteGroup(group);
            }
            return true;
        });
        menu.show();
    }

    /** Searches the directory for the text; an empty text shows the address book again. */
    private void search(final String text) {
        // An empty search leaves search mode: directoryResults goes back to null and the address
        // book is shown.
        if (StringUtils.isEmpty(text)) {
            directoryResults = null;
            refresh();
            return;
        }
        final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        // Without a call-server client the search does nothing, and the current rows stay.
        if (xsi == null) {
            return;
        }
        runInBackground("directory-search", () -> {
            try {
                final List<XsiContact> found = xsi.searchDirectory(text);
                // The results are stored on the UI thread, where showRows reads them.
                runOnUiThread(() -> {
                    directoryResults = found;
                    refresh();
                });
            } catch (XsiException e) {
                Logger.error(LOG_TAG, "directory search failed", e);
                // On failure the previous rows stay and the user gets a message.
                runOnUiThread(() -> MessageUtils.showMessage(getActivity(), getString(R.string.connectionlost)));
            }
        });
    }

    /** In chooser mode (a number is chosen for a call) the groups and their actions are left out. */
    public void setChooserMode(boolean chooserMode) {
        this.chooserMode = chooserMode;
        refresh();
    }

    /** Back on the first tab: a directory search shown is closed first; true when one was. */
    public boolean handleBackPressed() {
        // Back only closes a search; while the address book is shown this returns false so the
        // caller handles the key.
        if (directoryResults == null) {
            return false;
        }
        // The field is cleared so it matches the list going back to the address book.
        searchText.setText("");
        search("");
        return true;
    }

    /** Shows the list anew, the contact's row in its place in the order. */
    public void updateContact(final Contact contact) {
        // The contact itself is not looked up; the whole list is rebuilt and re-sorted, which puts
        // its changed row in place.
        refresh();
    }

    /** Shows the directory entry's row anew, if the search shows it. */
    public void updateDirectoryEntry(final XsiContact entry) {
        runOnUiThread(() -> {
            // XsiContact rows come only from directoryResults, so a match here means a search is
            // shown. The new object replaces the old one in both lists, so a later showRows shows
            // it too.
            int index = rows.indexOf(entry);
            if (index >= 0) {
                rows.set(index, entry);
                directoryResults.set(directoryResults.indexOf(entry), entry);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Reads the address book (or shows the search's entries) again; any thread may call it. */
    public void refresh() {
        runOnUiThread(this::showRows);
    }

    private void showRows() {
        // The new-group button is hidden in chooser mode and while search results are shown, since
        // neither view lists groups.
        newGroupButton.setVisibility(chooserMode || directoryResults != null ? View.GONE : View.VISIBLE);
        rows.clear();
        if (directoryResults != null) {
            rows.addAll(directoryResults);
        } else {
            AddressBook book = ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook();
            if (!chooserMode) {
                // Groups come first, in the book's order, unsorted.
                rows.addAll(book.getGroups());
            }
            List<Contact> contacts = new ArrayList<>(book.getContacts());
            for (XmppContact buddy : ClientCommonApplication.getInstance().getXmppContactManager().getContacts()) {
                // A roster buddy is added only when no address-book contact has its JID (compared
                // ignoring case), so a person is not listed twice.
                if (book.findByJid(buddy.getJid()) == null) {
                    contacts.add(buddy);
                }
            }
            // Contacts and buddies are sorted together by display name, ignoring case, below the
            // groups.
            Collections.sort(contacts, (a, b) -> ContactUtils.getDisplayName(a).compareToIgnoreCase(ContactUtils.getDisplayName(b)));
            rows.addAll(contacts);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void reloadTab() {
        refresh();
    }

    @Override
    public void onAddressBookChanged() {
        // Address-book callbacks may come on any thread; refresh posts the work to the UI thread.
        refresh();
    }

    @Override
    public void onAddressBookReset() {
        refresh();
    }
}
