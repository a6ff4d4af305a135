/*
 * Keeps its own copy of the call controller's calls and draws each as a two-line row. refresh and
 * reload copy the whole list again, while updateCall patches one entry in place and leaves the
 * notify to the caller. Tapping a row makes that call current and asks the host, which must be a
 * MainScreen, to show it with focus.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.ucone.androidtablet.R;
import com.belrito.voipclient.IVoIPCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's current calls, one row each (who, state, number); a tap shows the call.
 */
public class CurrentCallsAdapter extends BaseAdapter {
    /**
     * Looked up by the call's state number, so this order must match the state values;
     * getStateText uses the entry at STATE_ENDED for any state outside 0 to 4.
     */
    private static final int[] STATES = {R.string.panel_call_ringing, R.string.panel_call_dialing,
            R.string.panel_call_active, R.string.panel_call_held, R.string.panel_call_ended};
    private final Activity host;
    private final List<Call> calls = new ArrayList<>();

    public CurrentCallsAdapter(Activity host) {
        this.host = host;
        calls.addAll(CallController.getInstance().getAllCalls());
    }

    /** The call's state in words. */
    public static String getStateText(Context context, Call call) {
        int state = call.getState();
        return context.getString(STATES[state >= 0 && state < STATES.length ? state : IVoIPCall.STATE_ENDED]);
    }

    /** Re-reads the calls. */
    public void refresh() {
        read();
        notifyDataSetChanged();
    }

    /** Re-reads the calls and rebuilds the rows. */
    public void reload() {
        read();
        // notifyDataSetInvalidated tells the list the old data is gone, so it rebuilds its rows
        // instead of only redrawing them.
        notifyDataSetInvalidated();
    }

    private void read() {
        calls.clear();
        calls.addAll(CallController.getInstance().getAllCalls());
    }

    /** Puts the call in its row, adds it if new, or drops it if it ended; the caller notifies. */
    public void updateCall(Call call) {
        boolean ended = call.getState() == IVoIPCall.STATE_ENDED;
        for (int i = 0; i < calls.size(); i++) {
            // Calls are matched by id: an ended call that is listed is removed, an ended unknown
            // one is ignored, and a live unknown one is added at the end.
            if (calls.get(i).getId() == call.getId()) {
                if (ended) {
                    calls.remove(i);
                } else {
                    calls.set(i, call);
                }
                return;
            }
        }
        if (!ended) {
            calls.add(call);
        }
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Call getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return calls.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the click listener of its previous call, so each bind sets a
        // new one for this position's call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(host).inflate(android.R.layout.simple_list_item_2, parent, false);
        final Call call = calls.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(call.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(getStateText(host, call) + "  " + call.getNumber());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallController.getInstance().setCurrentCall(call);
                ((MainScreen) host).showCurrentCall(call, true);
            }
        });
        return row;
    }
}
