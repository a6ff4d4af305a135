package com.belrito.android.common.fragments;

import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.ucone.androidtablet.R;

/**
 * The communication panel's line about the other chats: how many have unread messages.
 */
public class ChatListPanel {
    private final TextView view;

    ChatListPanel(TextView view) {
        this.view = view;
    }

    /** Shows the count of chats with unread messages; hidden when there are none. */
    public void refreshUnreadCount() {
        int count = ChatManager.getInstance().getUnreadCount();
        view.setText(view.getContext().getString(R.string.panel_unread_chats, count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
