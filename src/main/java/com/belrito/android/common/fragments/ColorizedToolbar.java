/*
 * A Toolbar whose colours come from the ControlBackground and PrimaryText colour resources.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.belrito.ucone.androidtablet.R;

/**
 * A toolbar in the app's colours.
 */
public class ColorizedToolbar extends Toolbar {

    public ColorizedToolbar(Context context) {
        super(context);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Neither constructor calls this, so the colours apply only when callers invoke it.
     */
    public void applyTheme() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ControlBackground));
        setTitleTextColor(ContextCompat.getColor(getContext(), R.color.PrimaryText));
    }
}
