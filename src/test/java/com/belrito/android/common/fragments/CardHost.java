/*
 * A test activity that hosts contact card fragments in its content view and acts as their chat,
 * contact and call-log listener. openChat, onContactDeleted and onCallLogRemoved append their
 * argument to `received` in arrival order, and the other callbacks do nothing. start() builds the
 * activity through Robolectric, and show() then adds each fragment synchronously.
 */
package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.xmpp.android.model.contact.Contact;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** A plain host for the contact views that records what they hand on. */
public class CardHost extends FragmentActivity implements ChatActionListener, ContactActionListener,
        CallLogChangedListener {
    /**
     * Index 0 holds the first thing handed on. This is a plain ArrayList, so it is read and
     * written without synchronization.
     */
    final List<Object> received = new ArrayList<>();

    static CardHost start() {
        // setup() takes the activity through creation to a resumed, visible state before it is
        // returned.
        return Robolectric.buildActivity(CardHost.class).setup().get();
    }

    <T extends Fragment> T show(T fragment) {
        // commitNow commits at once, so the fragment's view exists when this returns. Each call
        // adds another fragment to the same container and leaves earlier ones in place.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Override
    public void openChat(ChatBean chat) {
        received.add(chat);
    }

    @Override
    public void openSingleChatChooser() {
    }

    @Override
    public void openGroupChatChooser(ChatBean currentChat) {
    }

    @Override
    public void inviteToChat(String roomId, ArrayList<String> participants) {
    }

    @Override
    public void onBuddySelected(String jid) {
    }

    @Override
    public void openChatWithContact(Contact contact) {
    }

    @Override
    public void addContact(String phoneNumber) {
    }

    @Override
    public void onContactDeleted(Object contact) {
        received.add(contact);
    }

    @Override
    public void onCallLogRemoved(CallLogEntry entry) {
        received.add(entry);
    }
}
