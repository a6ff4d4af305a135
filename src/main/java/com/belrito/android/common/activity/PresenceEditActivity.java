/*
 * Loads the user's current status, location and message from the presence manager into a radio
 * group and two text fields. Save works only while XMPP is connected: it maps the checked button
 * back to a status constant and sends all three values, trimmed.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.utils.MessageUtils;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's own presence: status, location and personal message, told to the contacts on save.
 */
public class PresenceEditActivity extends BaseActivity {
    /**
     * Indexed by getOwnStatus(), which must lie in 0 to 3; indexes 0 and 1 both check the
     * available button.
     */
    private static final int[] BUTTONS = {R.id.presence_available, R.id.presence_available, R.id.presence_away,
            R.id.presence_busy};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.presence_edit_title);
        setContentView(R.layout.presence_edit);
        final PresenceManager presence = ClientCommonApplication.getInstance().getPresenceManager();
        final RadioGroup status = (RadioGroup) findViewById(R.id.presence_status);
        final EditText location = (EditText) findViewById(R.id.presence_location);
        final EditText message = (EditText) findViewById(R.id.presence_message);
        status.check(BUTTONS[presence.getOwnStatus()]);
        location.setText(presence.getOwnLocation());
        message.setText(presence.getOwnMessage());
        findViewById(R.id.presence_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved while offline, and the activity stays open so the edits are
                // kept.
                if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                    MessageUtils.showMessage(PresenceEditActivity.this, getString(R.string.chat_unavailable));
                    return;
                }
                int checked = status.getCheckedRadioButtonId();
                // Only away and busy map to their own constants; any other checked id, including
                // -1 when nothing is checked, saves as available.
                presence.setOwnPresence(checked == R.id.presence_away ? PresenceManager.STATUS_AWAY
                        : checked == R.id.presence_busy ? PresenceManager.STATUS_BUSY : PresenceManager.STATUS_AVAILABLE,
                        location.getText().toString().trim(), message.getText().toString().trim());
                finish();
            }
        });
    }
}
