package com.belrito.android.common.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The numbers to choose from, one row each.
 */
public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumberItem> {

    public PhoneNumberAdapter(Context context, ArrayList<PhoneNumberItem> numbers) {
        super(context, android.R.layout.simple_list_item_1, numbers);
    }
}
