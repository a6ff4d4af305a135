package com.welmelin.android.common.tabs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.listeners.CallLogChangedListener;
import com.belrito.android.common.listeners.CallLogListener;
import com.belrito.android.text.StringUtils;
import com.belrito.android.util.Logger;
import com.belrito.android.utils.MessageUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;
import com.welmelin.android.common.utils.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab: the user's call logs on the call server, newest first. A tap hands the entry
 * to the main screen (its card, or the chooser); an entry removed there is deleted on the server
 * and from the list. In chooser mode only entries with a number are listed.
 */
public class CallLogTabFragment extends TabFragment implements CallLogChangedListener {
    private static final String LOG_TAG = Logger.getTag(CallLogTabFragment.class);
    /** The logs as the server gave them, and those added since. */
    private final List<CallLogEntry> logs = new ArrayList<>();
    private final List<CallLogEntry> shown = new ArrayList<>();
    private ArrayAdapter<CallLogEntry> adapter;
    private boolean chooserMode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_list_fragment, container, false);
        chooserMode = isHostInChooserMode();
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.call_log_empty);
        adapter = showList(view, shown, this::showRow, (parent, row, position, id) ->
                ((CallLogListener) getActivity()).onCallLogEntrySelected(this, shown.get(position)));
        refresh();
        return view;
    }

    private void showRow(CallLogEntry entry, TextView name, TextView detail) {
        name.setText(ContactUtils.getDisplayName(entry));
        int kind = entry.isMissed() ? R.string.missed_call_label
                : entry.isReceived() ? R.string.incoming_call_label : R.string.outgoing_call_label;
        detail.setText(getString(kind) + ", " + DateUtils.formatDateTime(getActivity(), entry.getTime().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    private void showLogs() {
        shown.clear();
        for (CallLogEntry entry : logs) {
            if (!chooserMode || !StringUtils.isEmpty(entry.getNumber())) {
                shown.add(entry);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Selecting the history tab marks the missed calls read. */
    @Override
    public void onTabSelected() {
        super.onTabSelected();
        CallController.getInstance().getAppNotificationManager().markMissedCallsRead();
    }

    /** In chooser mode a number is chosen for a call: entries without one are left out. */
    public void setChooserMode(boolean chooserMode) {
        this.chooserMode = chooserMode;
        runOnUiThread(this::showLogs);
    }

    /** A call just logged goes on top. */
    public void addCallLog(final CallLogEntry entry) {
        runOnUiThread(() -> {
            if (!logs.contains(entry)) {
                logs.add(0, entry);
                showLogs();
            }
        });
    }

    /** Reads the call logs from the call server, off the UI thread. */
    public void refresh() {
        final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        if (xsi == null) {
            return;
        }
        runInBackground("call-logs", () -> {
            try {
                final List<CallLogEntry> read = xsi.getCallLogs();
                runOnUiThread(() -> {
                    logs.clear();
                    logs.addAll(read);
                    showLogs();
                });
            } catch (XsiException e) {
                Logger.error(LOG_TAG, "call logs not read", e);
            }
        });
    }

    /** Deletes the entry on the call server, then from the list; says so when it cannot. */
    @Override
    public void onCallLogRemoved(final CallLogEntry entry) {
        final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        if (xsi == null) {
            return;
        }
        runInBackground("call-log-delete", () -> {
            try {
                xsi.deleteCallLog(entry);
                runOnUiThread(() -> {
                    logs.remove(entry);
                    showLogs();
                });
            } catch (XsiException e) {
                Logger.error(LOG_TAG, "call log not deleted", e);
                runOnUiThread(() ->
                        MessageUtils.showMessage(getActivity(), getString(R.string.call_log_not_deleted)));
            }
        });
    }

    @Override
    protected void reloadTab() {
        refresh();
    }
}
