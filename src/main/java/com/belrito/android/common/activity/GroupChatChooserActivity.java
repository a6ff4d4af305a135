package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.utils.MessageUtils;
import com.belrito.ucone.androidtablet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the roster contacts to chat with in a group: a new group chat, or the chat given (its id
 * in SESSION_ID_EXTRA, empty for a new one). The result holds their JIDs in SELECTED_BUDDIES_EXTRA.
 */
public class GroupChatChooserActivity extends BaseActivity {
    private static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";

    /** The chooser for the chat's room, or for a new group chat when the chat is null. */
    public static Intent createIntent(Context context, ChatBean currentChat) {
        return new Intent(context, GroupChatChooserActivity.class)
                .putExtra(SESSION_ID_EXTRA, currentChat == null ? "" : currentChat.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_chooser_activity);
        setTitle(R.string.new_chat_group);
        final List<XmppContact> contacts = SingleChatChooserActivity.rosterContacts();
        final ListView list = (ListView) findViewById(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                SingleChatChooserActivity.names(contacts)));
        findViewById(R.id.done_button).setOnClickListener(v -> {
            ArrayList<String> jids = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < contacts.size(); i++) {
                if (checked.get(i)) {
                    jids.add(contacts.get(i).getJid());
                }
            }
            if (jids.isEmpty()) {
                MessageUtils.showMessage(GroupChatChooserActivity.this, getString(R.string.choose_contacts));
                return;
            }
            String sessionId = getIntent().getStringExtra(SESSION_ID_EXTRA);
            setResult(RESULT_OK, new Intent().putExtra(SESSION_ID_EXTRA, sessionId == null ? "" : sessionId)
                    .putStringArrayListExtra("SELECTED_BUDDIES_EXTRA", jids));
            finish();
        });
    }
}
