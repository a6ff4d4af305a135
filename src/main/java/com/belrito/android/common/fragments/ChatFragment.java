/*
 * Displays one ChatBean. The host calls setChat and onChatClosed, which update the state and call
 * bind. bind rebuilds the title, the input row and the whole message list from the message store
 * each time. From onStart to onStop the fragment listens to ChatManager and re-binds on the main
 * thread when the shown chat changes. send does not add the typed text to the list; it appears on
 * a later bind once the store holds it.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listeners.ChatListListener;
import com.belrito.android.common.listeners.CommunicationListener;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.ucone.androidtablet.R;
import com.belrito.xmpp.android.data.ChatMessage;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A chat in the communication panel: its messages from the message store, kept current while
 * shown, and a line to send one. Closing the chat and adding people go to the host.
 */
public class ChatFragment extends Fragment implements ChatListListener {
    private static final String logTag = Logger.getTag(ChatFragment.class);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Null means nothing is shown and the chat view is hidden.
     */
    private ChatBean chat;
    /**
     * Reset by setChat when the chat changes or becomes null. Setting an equal chat again keeps
     * it, so a closed chat stays closed.
     */
    private boolean closed;
    private ArrayAdapter<String> messages;

    public ChatBean getChatBean() {
        return chat;
    }

    /** Shows the chat; null shows none. */
    void setChat(ChatBean chat) {
        if (chat == null || !chat.equals(this.chat)) {
            closed = false;
        }
        this.chat = chat;
        bind();
    }

    /** The chat's session ended: nothing more can be sent in it. */
    void onChatClosed() {
        closed = true;
        bind();
    }

    /** The chat's name: the contact's, or the room's. */
    static String titleOf(ChatBean chat) {
        if (chat instanceof SingleChatBean) {
            return ((SingleChatBean) chat).getContact().getDisplayName();
        }
        // For a room id such as "team@host" the title is "team". An id with no '@', or one that
        // starts with '@', is shown whole.
        int at = chat.getId().indexOf('@');
        return at > 0 ? chat.getId().substring(0, at) : chat.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before the bind call below, because bind clears and refills it.
        messages = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(messages);
        view.findViewById(R.id.chat_send).setOnClickListener(v -> send());
        // Both buttons assume the host activity implements CommunicationListener; otherwise the
        // cast in host() fails on click.
        view.findViewById(R.id.chat_add).setOnClickListener(v -> host().addChatParticipants(chat));
        view.findViewById(R.id.chat_close).setOnClickListener(v -> host().requestCloseChat(chat));
        bind();
    }

    private CommunicationListener host() {
        return (CommunicationListener) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        ChatManager.getInstance().addListener(this);
        // Binds again on start to pick up messages stored while the fragment was stopped.
        bind();
    }

    @Override
    public void onStop() {
        // After this, chat updates no longer re-bind the fragment.
        ChatManager.getInstance().removeListener(this);
        super.onStop();
    }

    /** Shows the chat's title and messages, and the line to send one while the chat is open (a room, joined). */
    void bind() {
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.chat_view).setVisibility(chat == null ? View.GONE : View.VISIBLE);
        if (chat == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.chat_title)).setText(titleOf(chat));
        // Input shows only when not closed, and, for a room, only once it is joined.
        view.findViewById(R.id.chat_input_row).setVisibility(
                !closed && (!(chat instanceof GroupChatBean) || ((GroupChatBean) chat).isJoined()) ? View.VISIBLE : View.GONE);
        // A full rebuild. Messages with an empty body are skipped; the others show as "sender:
        // body".
        messages.clear();
        for (ChatMessage message : ClientCommonApplication.getInstance().getMessageStore().getMessages(chat.getId())) {
            if (!TextUtils.isEmpty(message.getBody())) {
                messages.add(message.getFrom() + ": " + message.getBody());
            }
        }
    }

    /** Sends the typed text to the contact, or to the room, whose echo of it lands in the store. */
    private void send() {
        EditText input = (EditText) getView().findViewById(R.id.chat_input);
        // Trimmed, so text that is all whitespace sends nothing.
        final String text = input.getText().toString().trim();
        final MultiUserChat room = chat instanceof GroupChatBean ? ((GroupChatBean) chat).getRoom().getMultiUserChat() : null;
        if (text.isEmpty()) {
            return;
        }
        // A single chat with XMPP connected goes through the service. A single chat without a
        // connection falls through with room null and gets the chat-unavailable message.
        if (chat instanceof SingleChatBean && ClientCommonApplication.getInstance().isXmppConnected()) {
            input.setText("");
            ClientCommonApplication.getInstance().getXmppService().sendMessage(chat, text);
            return;
        }
        // A room that is not joined, or a chat of neither kind, is refused with a message and the
        // input is kept.
        if (room == null || !((GroupChatBean) chat).isJoined()) {
            MessageUtils.showMessage(getActivity(), getString(R.string.chat_unavailable));
            return;
        }
        input.setText("");
        // The room send runs off the UI thread. The input is already cleared, so a failure is only
        // logged and the text is lost.
        new Thread("send") {
            @Override
            public void run() {
                try {
                    room.sendMessage(text);
                } catch (XMPPException e) {
                    Logger.error(logTag, "cannot send to " + room.getRoom(), e);
                }
            }
        }.start();
    }

    @Override
    public void onChatUpdated(ChatBean updated) {
        // Updates for other chats are ignored. Matching ones are posted, because the callback may
        // arrive off the main thread.
        if (updated != null && updated.equals(chat)) {
            ui.post(this::bind);
        }
    }

    @Override
    public void onChatsUpdated() {
        // the list of chats is not shown here
    }
}
