package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belrito.android.common.activity.base.BaseFragment;
import com.belrito.android.common.listeners.ContactActionListener;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.XsiContact;
import com.belrito.xmpp.android.model.contact.Contact;
import com.welmelin.android.common.utils.UiUtils;

/**
 * A fragment that shows one contact: it keeps which one, and tells its menu listener when that
 * contact is deleted.
 */
public abstract class BaseContactFragment extends BaseFragment {
    private ContactActionListener menuListener;
    private Object shownContact;

    protected void setMenuListener(ContactActionListener listener) {
        menuListener = listener;
    }

    protected void notifyContactShown(Contact contact) {
        shownContact = contact;
    }

    protected void notifyContactShown(XsiContact contact) {
        shownContact = contact;
    }

    protected void notifyContactShown(CallLogEntry entry) {
        shownContact = entry;
    }

    /** The shown contact was deleted: the listener hears it after the card's own back press. */
    protected void notifyContactRemoved() {
        final Object contact = shownContact;
        if (menuListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> menuListener.onContactDeleted(contact));
        }
    }

    protected void dismissMenus() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.closeOptionsMenu();
        }
    }

    protected void hideKeyboard() {
        View view = getView();
        if (getActivity() != null && view != null) {
            UiUtils.hideKeyboard(getActivity(), view);
        }
    }
}
