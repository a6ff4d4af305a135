package com.welmelin.android.common.tabs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listeners.ChatActionListener;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.data.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The chat tab: the open chats, the latest first, with their unread counts and last messages. A
 * tap opens the chat on the main screen; its menu starts a single or a group chat (the main
 * screen handles the items).
 */
public class ChatTabFragment extends TabFragment {
    private final List<ChatBean> chats = new ArrayList<>();
    private ArrayAdapter<ChatBean> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_tab, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_list_fragment, container, false);
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.chat_tab_empty);
        adapter = showList(view, chats, this::showRow, (parent, row, position, id) ->
                ((ChatActionListener) getActivity()).openChat(chats.get(position)));
        readChats();
        return view;
    }

    private void showRow(ChatBean chat, TextView name, TextView detail) {
        String title = chat instanceof SingleChatBean ? ((SingleChatBean) chat).getContact().getDisplayName()
                : roomName((GroupChatBean) chat);
        int unread = chat.getUnreadCount();
        name.setText(unread > 0 ? getString(R.string.chat_unread, title, unread) : title);
        ChatMessage last = chat.getLastMessage();
        detail.setText(last == null ? "" : last.getBody());
    }

    private static String roomName(GroupChatBean chat) {
        String jid = chat.getId();
        return jid.indexOf('@') < 0 ? jid : jid.substring(0, jid.indexOf('@'));
    }

    /** Reads the chats again (after a room was joined or left). */
    public void refresh() {
        reload();
    }

    /** Shows the chats' rows anew (counts and last messages), without reading them again. */
    public void refreshList() {
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    /** Shows the chat's row anew; a chat not listed yet brings the list anew. */
    public void updateChat(final ChatBean chat) {
        runOnUiThread(() -> {
            if (chats.contains(chat)) {
                adapter.notifyDataSetChanged();
            } else {
                readChats();
            }
        });
    }

    /** Reads the chats from the chat manager, the latest activity first; any thread may call it. */
    public void reload() {
        runOnUiThread(this::readChats);
    }

    private void readChats() {
        chats.clear();
        chats.addAll(ChatManager.getInstance().getChats());
        Collections.sort(chats, (a, b) -> Long.compare(time(b.getLastActivity()), time(a.getLastActivity())));
        adapter.notifyDataSetChanged();
    }

    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }

    @Override
    protected void reloadTab() {
        reload();
    }
}
