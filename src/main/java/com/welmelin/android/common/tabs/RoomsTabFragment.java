/*
 * Shows the user's own room with a join-or-open button and a guest-link button, a room search
 * whose results join on tap, and the pending guests. The my-room and search sections are hidden
 * when the configuration turns them off or is absent. Both lists are ArrayAdapters over the
 * fragment's own lists, so each change clears and refills the list on the UI thread, then notifies
 * the adapter. The fragment registers with ChatManager when its view is built and unregisters in
 * release. Chat updates for my room, or for all chats, redraw the room state and guest list. Room
 * search runs on a worker thread and posts its results back.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.ChatListListener;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.groupchat.XmppService;
import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooms tab: my room (join it, open it once joined, copy its guest link), the search of the
 * conference service's rooms where configured (a tap joins the room), and the guests waiting in
 * the user's rooms.
 */
public class RoomsTabFragment extends TabFragment implements ChatListListener {
    private static final String LOG_TAG = Logger.getTag(RoomsTabFragment.class);
    /**
     * Backing list of roomsAdapter, changed only on the UI thread; a tapped row's position indexes
     * into it.
     */
    private final List<String> foundRooms = new ArrayList<>();
    /**
     * Backing list of guestsAdapter, refilled from the XMPP service each time guests are shown.
     */
    private final List<String> guests = new ArrayList<>();
    private ArrayAdapter<String> roomsAdapter;
    private ArrayAdapter<String> guestsAdapter;
    private TextView myRoomState;
    private Button myRoomButton;
    private View guestLinkButton;
    private View guestsTitle;
    private ListView guestList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rooms_tab_fragment, container, false);
        UcConfiguration configuration = ClientCommonApplication.getInstance().getConfiguration();
        // A null configuration hides both optional sections, the same as when they are disabled.
        boolean myRoom = configuration != null && configuration.isMyRoomEnabled();
        boolean search = configuration != null && configuration.isChatRoomSearchEnabled();
        view.findViewById(R.id.my_room_layout).setVisibility(myRoom ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.room_search_layout).setVisibility(search ? View.VISIBLE : View.GONE);
        myRoomState = (TextView) view.findViewById(R.id.my_room_state);
        myRoomButton = (Button) view.findViewById(R.id.my_room_button);
        myRoomButton.setOnClickListener(v -> onMyRoomTapped());
        guestLinkButton = view.findViewById(R.id.guest_link_button);
        guestLinkButton.setOnClickListener(v -> {
            // The link is built from my room's JID, e.g. room@host gives "xmpp:room@host?join". It
            // goes to the host with the user name, the JID and action code 0.
            String jid = ChatManager.getInstance().getMyRoomJid();
            ((GuestLinkListener) getActivity()).onGuestLinkAction("xmpp:" + jid + "?join",
                    ClientCommonApplication.getInstance().getSettings().getUsername(), jid, 0);
        });
        final EditText searchText = (EditText) view.findViewById(R.id.room_search_text);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Searches on the keyboard's search action or on any key-down event from the editor;
            // other events, such as key-up, are not consumed.
            if (actionId != EditorInfo.IME_ACTION_SEARCH
                    && (event == null || event.getAction() != KeyEvent.ACTION_DOWN)) {
                return false;
            }
            searchRooms(searchText.getText().toString().trim());
            return true;
        });
        // The adapter reads foundRooms directly, so changes to that list show after
        // notifyDataSetChanged.
        roomsAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, foundRooms);
        ListView roomList = (ListView) view.findViewById(R.id.room_list);
        roomList.setAdapter(roomsAdapter);
        // The row position is the index into foundRooms, as the adapter lists that same list.
        roomList.setOnItemClickListener((parent, row, position, id) -> join(foundRooms.get(position)));
        guestsTitle = view.findViewById(R.id.pending_guests_title);
        guestsAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, guests);
        guestList = (ListView) view.findViewById(R.id.pending_guest_list);
        guestList.setAdapter(guestsAdapter);
        // Paired with removeListener in release, which the base class also calls from
        // onDestroyView.
        ChatManager.getInstance().addListener(this);
        // Both first draws run only after every widget and adapter has been assigned.
        showMyRoom();
        showPendingGuestList();
        return view;
    }

    @Override
    public void release() {
        ChatManager.getInstance().removeListener(this);
    }

    private void onMyRoomTapped() {
        String jid = ChatManager.getInstance().getMyRoomJid();
        // Nothing happens while no room JID is known.
        if (jid != null) {
            join(jid);
        }
    }

    /**
     * Opens a room the user is in; joins any other through the XMPP service, and the main screen
     * hears when it is joined.
     */
    private void join(String roomJid) {
        ChatBean chat = ChatManager.getInstance().getChat(roomJid);
        // Only a group chat that is already joined is opened; a chat that is not joined, or
        // absent, falls through to the join attempt.
        if (chat instanceof GroupChatBean && ((GroupChatBean) chat).isJoined()) {
            ((ChatActionListener) getActivity()).openChat(chat);
        } else if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            // Without an XMPP connection the join is not attempted, and a message shows instead.
            MessageUtils.showMessage(getActivity(), getString(R.string.connectionlost));
        } else {
            ClientCommonApplication.getInstance().getXmppService().joinRoom(roomJid);
        }
    }

    private void searchRooms(final String text) {
        // Fetched on the UI thread and captured, so the worker only calls searchRooms on it.
        final XmppService xmpp = ClientCommonApplication.getInstance().getXmppService();
        runInBackground("room-search", () -> {
            try {
                final List<String> found = xmpp.searchRooms(text);
                runOnUiThread(() -> {
                    // The previous results are replaced wholesale, so an empty result empties the
                    // list.
                    foundRooms.clear();
                    foundRooms.addAll(found);
                    roomsAdapter.notifyDataSetChanged();
                });
            } catch (Exception e) {
                // Any exception, including a runtime one, is logged, and the old results stay
                // listed.
                Logger.error(LOG_TAG, "room search failed", e);
            }
        });
    }

    private void showMyRoom() {
        boolean joined = ChatManager.getInstance().isMyRoomJoined();
        // Text, button label and link button follow one joined flag: before joining, the button
        // joins and the guest link is disabled.
        myRoomState.setText(joined ? R.string.my_room_joined : R.string.my_room_not_joined);
        myRoomButton.setText(joined ? R.string.my_room_open : R.string.join_room);
        guestLinkButton.setEnabled(joined);
    }

    private void showPendingGuestList() {
        guests.clear();
        // Re-read from the XMPP service rather than merged, so guests no longer pending drop out.
        guests.addAll(ClientCommonApplication.getInstance().getXmppService().getPendingGuests());
        guestsAdapter.notifyDataSetChanged();
        // Title and list share one visibility, e.g. zero guests hides both.
        int visibility = guests.isEmpty() ? View.GONE : View.VISIBLE;
        guestsTitle.setVisibility(visibility);
        guestList.setVisibility(visibility);
    }

    /** Brings the waiting guests into view. */
    public void showPendingGuests() {
        runOnUiThread(() -> {
            showPendingGuestList();
            // Focus moves to the title after the list is refilled, bringing the section into view.
            guestsTitle.requestFocus();
        });
    }

    /** Shows my room's state and the waiting guests anew; any thread may call it. */
    public void refresh() {
        runOnUiThread(() -> {
            showMyRoom();
            showPendingGuestList();
        });
    }

    public void refreshPendingGuests() {
        // Redraws only the guests and leaves the room state as it is.
        runOnUiThread(this::showPendingGuestList);
    }

    @Override
    protected void reloadTab() {
        // Redraws directly, without the UI-thread posting that refresh uses.
        showMyRoom();
        showPendingGuestList();
    }

    @Override
    public void onChatUpdated(ChatBean chat) {
        // Only updates to my room matter here; a chat with an empty id is skipped before the
        // comparison.
        if (!StringUtils.isEmpty(chat.getId()) && chat.getId().equals(ChatManager.getInstance().getMyRoomJid())) {
            refresh();
        }
    }

    @Override
    public void onChatsUpdated() {
        // A bulk change may touch my room or the guests, so both are redrawn.
        refresh();
    }
}
