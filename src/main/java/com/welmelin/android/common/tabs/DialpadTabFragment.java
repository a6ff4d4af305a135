/*
 * Builds a twelve-key pad whose buttons insert their character at the cursor of the number field.
 * The call button then either places a voice call through CallHelper or, in chooser mode, passes
 * the trimmed number to the host through DialpadListener. The chooserMode flag is read from the
 * host when the view is built and can be changed later through setChooserMode. The call menu
 * disables its button for item 2 until the host calls onCallActionDone. The voicemail count is
 * fetched on a worker thread and applied on the UI thread, again each time the tab is reloaded.
 */
package com.welmelin.android.common.tabs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listeners.DialpadListener;
import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The dialpad tab: a number is keyed in and called, or in chooser mode handed to the main screen.
 * Its call menu asks the main screen for call pull (0), park retrieve (1) or the call action (2);
 * the voicemail indicator shows the call server's count of unheard messages.
 */
public class DialpadTabFragment extends TabFragment {
    private static final String LOG_TAG = Logger.getTag(DialpadTabFragment.class);
    /**
     * Each character becomes one button, added to the keypad in this order.
     */
    private static final String KEYS = "123456789*0#";
    private EditText numberText;
    private TextView voicemailText;
    private Button callButton;
    private View callMenuButton;
    /**
     * Kept so dismissCallMenu can close the open menu; null when none has been shown or after
     * dismissal.
     */
    private PopupMenu callMenu;
    /**
     * Decides whether the call button dials or hands the number to the host; overwritten from the
     * host in onCreateView.
     */
    private boolean chooserMode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_tab_fragment, container, false);
        // Read before the widgets exist, so a tab built while the host is choosing starts in
        // chooser mode.
        chooserMode = isHostInChooserMode();
        numberText = (EditText) view.findViewById(R.id.number_text);
        voicemailText = (TextView) view.findViewById(R.id.voicemail_text);
        GridLayout keypad = (GridLayout) view.findViewById(R.id.keypad);
        for (int i = 0; i < KEYS.length(); i++) {
            // One-character string captured by the click lambda, e.g. i = 9 gives "*".
            final String key = KEYS.substring(i, i + 1);
            Button button = new Button(inflater.getContext());
            button.setText(key);
            button.setOnClickListener(
                    v -> numberText.getText().insert(Math.max(0, numberText.getSelectionStart()), key));
            keypad.addView(button);
        }
        view.findViewById(R.id.delete_button).setOnClickListener(v -> {
            // Removes the one character before the cursor; at position 0, or -1 with no cursor,
            // nothing is deleted.
            int end = numberText.getSelectionStart();
            if (end > 0) {
                numberText.getText().delete(end - 1, end);
            }
        });
        callButton = (Button) view.findViewById(R.id.call_button);
        callButton.setOnClickListener(v -> call());
        callMenuButton = view.findViewById(R.id.call_menu_button);
        callMenuButton.setOnClickListener(v -> showCallMenu());
        // Must run after callButton and callMenuButton are assigned, because showChooserMode uses
        // both.
        showChooserMode();
        updateVoicemailIndicator();
        return view;
    }

    private void call() {
        // Trimmed, so a field of only spaces counts as empty and shows the reminder instead of
        // dialing.
        String number = numberText.getText().toString().trim();
        if (StringUtils.isEmpty(number)) {
            MessageUtils.showMessage(getActivity(), getString(R.string.numberremind));
        } else if (chooserMode) {
            ((DialpadListener) getActivity()).onNumberSelected(number);
        } else {
            new CallHelper(getActivity()).makeVoiceCall(number);
            // Cleared only after a real call; in chooser mode the number stays in the field.
            numberText.setText("");
        }
    }

    private void showCallMenu() {
        // A new menu on each tap; the field holds the latest so it can be dismissed.
        callMenu = new PopupMenu(getActivity(), callMenuButton);
        // Item ids 0, 1 and 2 are the command codes passed straight to handleCallCommand, and the
        // order argument equals the id, so they show in that order.
        callMenu.getMenu().add(0, 0, 0, R.string.call_pull);
        callMenu.getMenu().add(0, 1, 1, R.string.park_retrieve);
        callMenu.getMenu().add(0, 2, 2, R.string.call_action);
        callMenu.setOnMenuItemClickListener(item -> {
            // The call action runs on a worker thread; the menu waits for it (onCallActionDone).
            if (item.getItemId() == 2) {
                // Stays disabled until onCallActionDone posts the re-enable.
                callMenuButton.setEnabled(false);
            }
            ((DialpadListener) getActivity()).handleCallCommand(item.getItemId());
            return true;
        });
        callMenu.show();
    }

    /** In chooser mode the number is chosen for the call under way, and there is no call menu. */
    public void setChooserMode(boolean chooserMode) {
        this.chooserMode = chooserMode;
        // Before onCreateView has run, the widgets are null, so only the flag is stored.
        if (callButton != null) {
            showChooserMode();
        }
    }

    private void showChooserMode() {
        // Both widgets switch together: chooser mode relabels the call button and hides the menu
        // button, and normal mode restores both.
        callButton.setText(chooserMode ? R.string.dialpad_choose : R.string.text_call);
        callMenuButton.setVisibility(chooserMode ? View.GONE : View.VISIBLE);
    }

    public void dismissCallMenu() {
        if (callMenu != null) {
            callMenu.dismiss();
            callMenu = null;
        }
    }

    /** The call action finished (on a worker thread): the call menu can be used again. */
    public void onCallActionDone() {
        // Goes through the tab's runOnUiThread, so it is dropped if the view is gone by the time
        // the worker finishes.
        runOnUiThread(() -> callMenuButton.setEnabled(true));
    }

    /** Reads the count of unheard voice messages off the UI thread, and shows it. */
    public void updateVoicemailIndicator() {
        final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        // Nothing is fetched without a client or before onCreateView has found the indicator.
        if (xsi == null || voicemailText == null) {
            return;
        }
        runInBackground("voicemail-count", () -> {
            try {
                final int count = xsi.getUnreadVoicemailCount();
                // The count is applied on the UI thread; 3 shows the plural text with 3 and makes
                // it visible, while 0 hides the indicator.
                runOnUiThread(() -> {
                    voicemailText.setText(
                            getResources().getQuantityString(R.plurals.voicemail_count, count, count));
                    voicemailText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                });
            } catch (XsiException e) {
                // On failure the indicator keeps its previous text and visibility.
                Logger.error(LOG_TAG, "voicemail count not read", e);
            }
        });
    }

    public void focusDialpad() {
        if (numberText != null) {
            numberText.requestFocus();
        }
    }

    @Override
    protected void reloadTab() {
        // Selecting the tab again re-reads the voicemail count.
        updateVoicemailIndicator();
    }

    @Override
    public void release() {
        // Closes any open call menu so it does not outlive the tab.
        dismissCallMenu();
    }
}
