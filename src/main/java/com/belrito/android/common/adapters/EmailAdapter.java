/*
 * Fills one text row per address and forwards a tap on a row to the EmailClickListener with that
 * row's address string.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belrito.android.common.view.callbacks.EmailClickListener;
import com.belrito.android.xsilibrary.core.EmailAddress;

import java.util.ArrayList;

/**
 * One row per e-mail address; a tap hands the address to the listener.
 */
public class EmailAdapter extends ArrayAdapter<EmailAddress> {
    private final EmailClickListener listener;

    public EmailAdapter(Context context, ArrayList<EmailAddress> emails, EmailClickListener listener) {
        super(context, android.R.layout.simple_list_item_1, emails);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final String address = getItem(position).getAddress();
        ((android.widget.TextView) row).setText(address);
        // A new listener is set on each bind and replaces the one a recycled row carried, so a tap
        // reports the address the row now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmailClicked(address);
            }
        });
        return row;
    }
}
