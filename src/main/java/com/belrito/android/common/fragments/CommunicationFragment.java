package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.MainScreen;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listeners.BackPressListener;
import com.belrito.android.common.listeners.CommunicationListener;
import com.belrito.android.common.view.header.HeaderListener;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The communication panel: a chat, a call, or a call with its chat (ChatFragment or
 * ChatCallFragment inside), the count of other unread chats, and a room's screen share, which
 * fills the panel until back. Its arguments: "handle_xsi_call" and "handle_current_call" show the
 * current call ("EXTRA_CALL_ID" a given one, "is_all_focus" with the focus on it), "init_chat" the
 * current chat. With neither a chat nor a call left it asks the host to close it.
 */
public class CommunicationFragment extends Fragment {
    private ChatFragment chatFragment;
    private ChatListPanel chatListPanel;
    private ChatBean chat;
    private boolean callShown;
    private int callId = -1;
    private boolean focusOnCall;
    private boolean sharing;
    private final BackPressListener leaveShare = new BackPressListener() {
        @Override
        public boolean handleBackPressed() {
            sharing = false;
            if (getActivity() != null) {
                ((MainScreen) getActivity()).clearBackPressListener();
            }
            update();
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        callShown |= args.getBoolean("handle_current_call") || args.getBoolean("handle_xsi_call");
        if (callId < 0) {
            callId = args.getInt("EXTRA_CALL_ID", -1);
        }
        focusOnCall |= args.getBoolean("is_all_focus");
        if (chat == null && args.getBoolean("init_chat")) {
            chat = ChatManager.getInstance().getCurrentChat();
        }
    }

    @Override
    public void onDestroy() {
        if (sharing) {
            leaveShare.handleBackPressed();
        }
        if (isRemoving() && chat != null) { // a chat's panel closed: its chat is no longer on screen
            ((CommunicationListener) getActivity()).onCommunicationClosed();
            ChatManager.getInstance().setCurrentChat((ChatBean) null);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.communication_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatListPanel = new ChatListPanel((TextView) view.findViewById(R.id.chat_list_unread));
        update();
    }

    /** Null before the panel has its view. */
    public ChatListPanel getChatListPanel() {
        return chatListPanel;
    }

    /** The chat or chat-and-call fragment inside; null before the first is made. */
    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public boolean isChatShown() {
        return chatFragment != null && chatFragment.getChatBean() != null;
    }

    /** Whether a screen share fills the panel. */
    public boolean isFullScreen() {
        return sharing;
    }

    /** Shows the chat's screen share, if one is live, over the whole panel until back. */
    public void showScreenSharing(ChatBean shared) {
        if (shared == null) {
            return;
        }
        chat = shared;
        sharing = shared.hasActiveSession();
        if (sharing) {
            ((MainScreen) getActivity()).setBackPressListener(leaveShare);
        }
        update();
    }

    /** A call seen through XSI changed: the current call shows. */
    public void handleXsiCall() {
        showCurrentCall(false);
    }

    public void showCurrentCall(boolean focusOnCall) {
        callShown = true;
        callId = -1;
        this.focusOnCall |= focusOnCall;
        update();
    }

    /** Shows the current chat, beside the call if one shows. */
    public void initChat() {
        chat = ChatManager.getInstance().getCurrentChat();
        update();
    }

    /** The chat's session ended: its share stops and nothing more is sent in it. */
    public void onChatClosed(ChatBean closed) {
        if (closed != null && closed.equals(chat)) {
            if (sharing) {
                leaveShare.handleBackPressed();
            }
            if (chatFragment != null) {
                chatFragment.onChatClosed();
            }
        }
    }

    /** Re-reads the call, the chat's messages and the unread count. */
    public void refresh() {
        update();
    }

    /** The call shown: the given one while it lasts, else the current one, else the chat's. */
    private Call shownCall() {
        CallController calls = CallController.getInstance();
        Call call = callShown ? calls.getSipCallManager().getCall(callId) : null;
        if (call == null && callShown) {
            call = calls.getCurrentCall();
        }
        if (call == null && chat != null) {
            call = ClientCommonApplication.getInstance().getChatCallManager().getCallForChat(chat);
        }
        return call;
    }

    private void update() {
        View view = getView();
        Activity host = getActivity();
        if (view == null || host == null) {
            return;
        }
        Call call = shownCall();
        if (call == null && chat == null) {
            ((CommunicationListener) host).closeCommunication();
            return;
        }
        if (chatFragment == null || (chatFragment instanceof ChatCallFragment) != (call != null)) {
            chatFragment = call != null ? new ChatCallFragment() : new ChatFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.communication_content, chatFragment).commit();
        }
        chatFragment.setChat(chat);
        if (call != null) {
            ((ChatCallFragment) chatFragment).setCall(call.getId(), focusOnCall);
            focusOnCall = false;
        }
        chatListPanel.refreshUnreadCount();
        TextView share = (TextView) view.findViewById(R.id.share_view);
        share.setVisibility(sharing ? View.VISIBLE : View.GONE);
        share.setText(sharing ? getString(R.string.share_started) + "\n" + ChatFragment.titleOf(chat) : "");
        view.findViewById(R.id.communication_content).setVisibility(sharing ? View.GONE : View.VISIBLE);
        if (host instanceof HeaderListener && ClientCommonApplication.getInstance().isTablet()) {
            updateHeader((HeaderListener) host, call);
        }
        ((MainScreen) host).refreshOptionsMenu();
    }

    /** The tablet's header: who the panel is with, their status, a room's badge and head count. */
    private void updateHeader(HeaderListener header, Call call) {
        header.setHeaderTitle(chat != null ? ChatFragment.titleOf(chat) : call.getName());
        header.updateHeaderStatus(chat instanceof SingleChatBean ? ((SingleChatBean) chat).getContact() : null);
        header.setBadgeIcon(chat instanceof GroupChatBean ? R.drawable.tab_rooms : -1);
        MultiUserChat room = chat instanceof GroupChatBean ? ((GroupChatBean) chat).getRoom().getMultiUserChat() : null;
        header.setHeaderCount(room != null && ((GroupChatBean) chat).isJoined() ? String.valueOf(room.getOccupantsCount()) : "");
    }
}
