package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.fragments.ChatCallFragment;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.FragmentHelper;
import com.belrito.android.common.listeners.BackPressListener;
import com.belrito.android.common.listeners.CallActionListener;
import com.belrito.android.common.listeners.CommunicationListener;
import com.belrito.ucone.androidtablet.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;
import java.util.Vector;

/**
 * The main screen's layout with its panels, hosted as MainActivity hosts them; it records what it is told.
 * Its CallScreenHelper hears of calls once a test adds it to the CallController.
 */
public class PanelHost extends AppCompatActivity implements MainScreen, CallActionListener, CommunicationListener {
    /**
     * A Vector, whose methods are synchronized. Entries read "showCurrentCall <id>", "onCallEnded"
     * or "requestCloseChat <id>".
     */
    public final List<String> told = new Vector<>();
    /**
     * Built with this activity when the activity is constructed; it gets resume and pause only
     * through the two lifecycle methods below.
     */
    public final CallScreenHelper calls = new CallScreenHelper(this);
    /**
     * Stays null until onCreate runs, so communication() and getFragmentHelper() cannot be used
     * before then.
     */
    public FragmentHelper panels;
    public View tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tabs = findViewById(R.id.pager);
        // The last argument is the negation of isTablet(), so a non-tablet build passes true.
        panels = new FragmentHelper(getSupportFragmentManager(), findViewById(R.id.left_panel),
                findViewById(R.id.right_panel), !ClientCommonApplication.getInstance().isTablet());
        panels.showFragment(FragmentHelper.WELCOME);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after super, so the activity is already resumed when the call helper resumes and
        // then the panels.
        calls.onResume();
        panels.onResume();
    }

    @Override
    protected void onPause() {
        // The mirror of onPostResume: both helpers pause before super.onPause().
        calls.onPause();
        panels.onPause();
        super.onPause();
    }

    public CommunicationFragment communication() {
        // Callers here test the result for null and treat null as the communication panel being
        // absent.
        return (CommunicationFragment) panels.getFragment(FragmentHelper.COMMUNICATION);
    }

    @Override
    public void showCurrentCall(Call call, boolean focusOnCall) {
        // Recorded before the panels change, so the entry is present even if showing the panel
        // fails.
        told.add("showCurrentCall " + call.getId());
        // An existing panel is reused and told directly. Otherwise the panel is created from
        // arguments: for call id 7 without focus, the bundle holds handle_current_call=true,
        // is_all_focus=false and EXTRA_CALL_ID=7.
        if (communication() != null) {
            panels.showFragment(FragmentHelper.COMMUNICATION);
            communication().showCurrentCall(focusOnCall);
        } else {
            Bundle args = new Bundle();
            args.putBoolean("handle_current_call", true);
            args.putBoolean("is_all_focus", focusOnCall);
            args.putInt("EXTRA_CALL_ID", call.getId());
            panels.showFragment(FragmentHelper.COMMUNICATION, args);
        }
    }

    @Override
    public void onCallEnded() {
        told.add("onCallEnded");
        if (communication() != null) {
            // Only a chat fragment of the call type has a call view to stop; other chat panels are
            // just refreshed.
            if (communication().getChatFragment() instanceof ChatCallFragment) {
                ((ChatCallFragment) communication().getChatFragment()).stopCallView();
            }
            communication().refresh();
        }
    }

    @Override
    public void closeCommunication() {
        // Unlike the other callbacks, this one is not recorded in `told`.
        panels.removeFragment(FragmentHelper.COMMUNICATION);
    }

    @Override
    public void requestCloseChat(ChatBean chat) {
        told.add("requestCloseChat " + chat.getId());
    }

    /**
     * From here on the methods are no-ops, apart from isChooserMode, which always returns false,
     * and getFragmentHelper, which returns the panels built in onCreate.
     */
    public void refreshOptionsMenu() {}
    public boolean isChooserMode() { return false; }
    public void setBackPressListener(BackPressListener listener) {}
    public void clearBackPressListener() {}
    public void refreshChatLists() {}
    public FragmentHelper getFragmentHelper() {
        return panels;
    }
    public void refreshCalls() {}
    public void onCallUpdated(Call call) {}
    public void onCallsUpdated() {}
    public void showDialpad() {}
    public void showHistory() {}
    public void onCommunicationClosed() {}
    public void addChatParticipants(ChatBean chat) {}
    public void openDialpad() {}
}
