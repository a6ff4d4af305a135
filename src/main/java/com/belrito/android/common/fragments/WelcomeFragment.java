/*
 * Shows a centred text view built in code, with the welcome title and message from resources on
 * two lines; no layout is inflated.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.ucone.androidtablet.R;

/**
 * The tablet's right panel while no other panel shows: a greeting.
 */
public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        // getString needs the fragment to be attached, which holds while onCreateView runs.
        view.setText(getString(R.string.welcome_title) + "\n" + getString(R.string.welcome_message));
        return view;
    }
}
