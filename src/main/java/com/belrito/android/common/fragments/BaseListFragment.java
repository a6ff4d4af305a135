package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A fragment whose layout holds a list with the id android.R.id.list.
 */
public abstract class BaseListFragment extends Fragment {
    private ListView listView;

    protected ListView findListView() {
        listView = (ListView) getView().findViewById(android.R.id.list);
        return listView;
    }

    protected void attachAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /** Runs the task on the UI thread; dropped once the fragment has left its activity. */
    protected void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
