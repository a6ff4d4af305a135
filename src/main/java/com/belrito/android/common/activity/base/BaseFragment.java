package com.belrito.android.common.activity.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A panel fragment: it names the view that takes focus when it resumes and refreshes its menu.
 */
public abstract class BaseFragment extends Fragment {

    /** The view that takes focus for keyboard use; null for none. */
    protected abstract View getFocusView();

    /** Brings the options menu in step with what the fragment shows. */
    public abstract void refreshData();

    @Override
    public void onResume() {
        super.onResume();
        View focusView = getFocusView();
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    /** Runs the task on the UI thread; dropped once the fragment has left its activity. */
    protected void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
