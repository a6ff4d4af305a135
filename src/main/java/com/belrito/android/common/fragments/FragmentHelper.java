package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.ucone.androidtablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen's panel fragments, held by tag; the one shown last is on top and back removes
 * it. A tablet shows them in the right panel, over a welcome fragment that stays; a phone shows
 * them over the left panel's own content (the tabs), which is hidden meanwhile, but the in-call chooser
 * above the tabs, which stay to choose from. Any thread may ask;
 * the fragments change on the UI thread, and not while the screen is paused.
 */
public class FragmentHelper {
    public static final String WELCOME = "WELCOME_FRAGMENT_TAG";
    public static final String COMMUNICATION = "COMMUNICATION_FRAGMENT_TAG";
    private static final String CHOOSER = "CONTACT_CHOOSER_FRAGMENT_TAG";
    private final FragmentManager manager;
    private final View leftPanel;
    private final View rightPanel;
    private final boolean singlePane;
    private final List<View> leftContent = new ArrayList<>();
    /** The held panel fragments, the one on top last. */
    private final LinkedHashMap<String, Fragment> held = new LinkedHashMap<>();
    /** The fragments added to the manager, by tag. */
    private final Map<String, Fragment> added = new HashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Fragment welcome;
    private boolean paused;

    public FragmentHelper(FragmentManager manager, View leftPanel, View rightPanel, boolean singlePane) {
        this.manager = manager;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.singlePane = singlePane;
        for (int i = 0; leftPanel instanceof ViewGroup && i < ((ViewGroup) leftPanel).getChildCount(); i++) {
            leftContent.add(((ViewGroup) leftPanel).getChildAt(i));
        }
    }

    /**
     * Puts the held fragment of the tag on top and returns it; null when none is held. On a tablet
     * the welcome fragment is made when asked for; it shows whenever no other panel does.
     */
    public synchronized Fragment showFragment(String tag) {
        if (WELCOME.equals(tag)) {
            if (welcome == null && !singlePane) {
                welcome = new WelcomeFragment();
                sync();
            }
            return welcome;
        }
        Fragment fragment = held.get(tag);
        return fragment == null ? null : showFragment(tag, fragment);
    }

    /** Makes the fragment of the tag from the arguments and puts it on top. */
    public Fragment showFragment(String tag, Bundle args) {
        if (!COMMUNICATION.equals(tag)) {
            throw new IllegalArgumentException("no panel fragment is made for " + tag);
        }
        Fragment fragment = new CommunicationFragment();
        fragment.setArguments(args);
        return showFragment(tag, fragment);
    }

    /** Puts the fragment on top under the tag, in place of any held under it. */
    public synchronized Fragment showFragment(String tag, Fragment fragment) {
        held.remove(tag);
        held.put(tag, fragment);
        sync();
        return fragment;
    }

    public synchronized boolean isFragmentShown(String tag) {
        return WELCOME.equals(tag) ? welcome != null && held.isEmpty() : tag.equals(top());
    }

    public synchronized boolean containsFragment(String tag) {
        return getFragment(tag) != null;
    }

    /** The held fragment of the tag; null when none is. */
    public synchronized Fragment getFragment(String tag) {
        return WELCOME.equals(tag) ? welcome : held.get(tag);
    }

    public synchronized void removeFragment(String tag) {
        if (WELCOME.equals(tag) ? welcome != null : held.containsKey(tag)) {
            if (WELCOME.equals(tag)) {
                welcome = null;
            }
            held.remove(tag);
            sync();
        }
    }

    /** Removes the fragment on top; false when no panel fragment was left to remove. */
    public synchronized boolean goBack() {
        String top = top();
        if (top == null) {
            return false;
        }
        removeFragment(top);
        return true;
    }

    /** Whether a panel fragment (not the welcome one) shows. */
    public synchronized boolean hasVisibleFragment() {
        return !held.isEmpty();
    }

    /** Removes every panel fragment but the welcome one. */
    public synchronized void clearFragments() {
        held.clear();
        sync();
    }

    public synchronized void onResume() {
        paused = false;
        apply();
    }

    public synchronized void onPause() {
        paused = true;
    }

    private String top() {
        String top = null;
        for (String tag : held.keySet()) {
            top = tag;
        }
        return top;
    }

    private void sync() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply();
        } else {
            ui.post(this::apply);
        }
    }

    /** Brings the fragment manager in line with the held fragments; later if paused. */
    private synchronized void apply() {
        if (paused || manager.isDestroyed() || manager.isStateSaved()) {
            return;
        }
        Map<String, Fragment> wanted = new LinkedHashMap<>();
        if (welcome != null) {
            wanted.put(WELCOME, welcome);
        }
        wanted.putAll(held);
        FragmentTransaction transaction = manager.beginTransaction();
        for (Map.Entry<String, Fragment> entry : new ArrayList<>(added.entrySet())) {
            if (wanted.get(entry.getKey()) != entry.getValue()) {
                transaction.remove(entry.getValue());
                added.remove(entry.getKey());
            }
        }
        Fragment top = null;
        for (Fragment fragment : wanted.values()) {
            top = fragment;
        }
        for (Map.Entry<String, Fragment> entry : wanted.entrySet()) {
            if (!added.containsKey(entry.getKey())) {
                transaction.add(!singlePane ? rightPanel.getId()
                        : CHOOSER.equals(entry.getKey()) ? R.id.chooser_panel : leftPanel.getId(), entry.getValue(), entry.getKey());
                added.put(entry.getKey(), entry.getValue());
            }
            if (entry.getValue() == top) {
                transaction.show(top);
            } else {
                transaction.hide(entry.getValue());
            }
        }
        transaction.commit();
        for (View view : leftContent) {
            view.setVisibility(singlePane && !held.isEmpty() && !CHOOSER.equals(top()) ? View.GONE : View.VISIBLE);
        }
    }
}
