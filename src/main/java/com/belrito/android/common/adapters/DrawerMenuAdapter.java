/*
 * Turns a list of menu ids into one text row each, with title picking each row's label. A position
 * maps to the same id through getMenuItem, getItem and getItemId, so a click handler reads the
 * same id whichever of them it uses.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.ucone.androidtablet.R;

import java.util.ArrayList;

/**
 * The drawer's menu items, by id: 3 test call, 4 call settings, 5 preferences, 6 call center,
 * 7 about, 8 open-source licences, 9 emergency location, 10 online help.
 */
public class DrawerMenuAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds the drawer rows in position order; each value is also that row's item id.
     */
    private final ArrayList<Integer> menuIds;

    public DrawerMenuAdapter(Context context, ArrayList<Integer> menuIds) {
        this.context = context;
        this.menuIds = menuIds;
    }

    public int getMenuItem(int position) {
        return menuIds.get(position);
    }

    @Override
    public int getCount() {
        return menuIds.size();
    }

    @Override
    public Object getItem(int position) {
        return menuIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return menuIds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, else simple_list_item_1 is inflated; either way the
        // row must be a TextView for the cast.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(title(menuIds.get(position)));
        return row;
    }

    private static int title(int menuId) {
        switch (menuId) {
            case 3:
                return R.string.menu_test_call;
            case 4:
                return R.string.menu_call_settings;
            case 5:
                return R.string.menu_preferences;
            case 6:
                return R.string.menu_call_center;
            case 7:
                return R.string.menu_about;
            case 8:
                return R.string.open_source_licenses;
            case 9:
                return R.string.menu_emergency_location;
            // Any id outside 3 to 9 lands here, so 10 and also an unknown id such as 42 show the
            // online-help label.
            default:
                return R.string.menu_online_help;
        }
    }
}
