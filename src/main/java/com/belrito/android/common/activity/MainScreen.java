package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.fragments.FragmentHelper;
import com.belrito.android.common.listeners.BackPressListener;

/**
 * The main screen as its panels and tabs see it.
 */
public interface MainScreen {
    void showCurrentCall(Call call, boolean focusOnCall);

    void refreshOptionsMenu();

    boolean isChooserMode();

    void setBackPressListener(BackPressListener listener);

    void clearBackPressListener();

    /** The chat and room lists redraw. */
    void refreshChatLists();

    /** The panel fragments. */
    FragmentHelper getFragmentHelper();
}
