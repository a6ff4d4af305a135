/*
 * Runs the XMPP service's addContact off the UI thread and, once it has finished, tells whichever
 * listener is set at that moment.
 */
package com.belrito.android.common.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.belrito.android.common.listeners.ContactAddListener;
import com.belrito.android.groupchat.XmppContact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds a chat contact by address: to the roster, and to the address book when missing.
 */
public class AddContactTask extends AsyncTask<Void, Void, Void> {
    private final String address;
    private final String name;
    /**
     * onPostExecute reads it once into a local, so a null set by cancelTask between the check and
     * the call cannot throw.
     */
    private volatile ContactAddListener listener;

    public AddContactTask(Activity activity, String address, String name) {
        this.address = address;
        this.name = name;
    }

    public void setListener(ContactAddListener listener) {
        this.listener = listener;
    }

    /** Stops the task; its listener hears nothing more. */
    public void cancelTask() {
        listener = null;
        // Once the task is cancelled, AsyncTask skips onPostExecute, though an addContact call
        // already under way may still complete.
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        ClientCommonApplication.getInstance().getXmppService().addContact(new XmppContact(address, name));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ContactAddListener added = listener;
        if (added != null) {
            added.onContactAdded();
        }
    }
}
