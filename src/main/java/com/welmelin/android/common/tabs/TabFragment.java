package com.welmelin.android.common.tabs;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainScreen;
import com.welmelin.android.common.utils.UiUtils;

import java.util.List;

/**
 * A tab of the main screen. The main screen tells it when it is selected, left, shown again on
 * resume, and dropped (release); the tab reaches the main screen through its listener interfaces.
 */
public abstract class TabFragment extends Fragment {

    /** The tab became the selected one: it shows its data anew. */
    public void onTabSelected() {
        if (isAdded() && getView() != null) {
            reloadTab();
        }
    }

    /** Another tab was selected: the keyboard this tab opened closes. */
    public void onTabUnselected() {
        if (getActivity() != null) {
            UiUtils.hideKeyboard(getActivity(), getView());
        }
    }

    /** The main screen resumed with this tab selected. */
    public void onTabResumed() {
        onTabSelected();
    }

    /** The main screen drops the tab: it stops listening to the app. */
    public void release() {
    }

    /** A tab whose view goes also stops listening. */
    @Override
    public void onDestroyView() {
        release();
        super.onDestroyView();
    }

    /** Whether the main screen chooses a number for a call: a tab built then starts in chooser mode. */
    protected boolean isHostInChooserMode() {
        return getActivity() instanceof MainScreen && ((MainScreen) getActivity()).isChooserMode();
    }

    /** Shows the tab's data anew; called only while the tab shows its view. */
    protected abstract void reloadTab();

    /** Runs the task on the UI thread while the tab shows its view; dropped otherwise. */
    protected void runOnUiThread(final Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded() && getView() != null) {
                    task.run();
                }
            });
        }
    }

    /** Shows an item in a row's two lines. */
    protected interface RowBinder<T> {
        void bind(T item, TextView name, TextView detail);
    }

    /** Lists the items in two-line rows in the view's list (with its empty view); a tap goes to onTap. */
    protected <T> ArrayAdapter<T> showList(View view, List<T> items, final RowBinder<T> binder,
            AdapterView.OnItemClickListener onTap) {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(view.getContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                binder.bind(getItem(position), (TextView) row.findViewById(android.R.id.text1),
                        (TextView) row.findViewById(android.R.id.text2));
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setEmptyView(view.findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(onTap);
        return adapter;
    }

    /** Runs the task on a worker thread (for calls to the servers). */
    protected static void runInBackground(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
