/*
 * A single shared connection listener whose callbacks only write an info log line for each
 * connection, sign-in failure, state change or chat reload event, and it keeps no state.
 */
package com.belrito.android.groupchat;

import com.belrito.android.util.Logger;

/**
 * The XMPP service's listener while no screen listens: it logs the events.
 */
public final class DefaultXmppListener implements XmppConnectionListener {
    private static final String logTag = Logger.getTag(DefaultXmppListener.class);
    /**
     * Created eagerly when the class loads, and the private constructor stops other classes from
     * making more.
     */
    private static final DefaultXmppListener instance = new DefaultXmppListener();

    private DefaultXmppListener() {
    }

    public static DefaultXmppListener getInstance() {
        return instance;
    }

    @Override
    public void onXmppConnected() {
        Logger.info(logTag, "XMPP connected");
    }

    @Override
    public void onXmppConnectionFailed() {
        Logger.info(logTag, "XMPP sign-in failed");
    }

    @Override
    public void onXmppStateChanged() {
        Logger.info(logTag, "XMPP state changed");
    }

    @Override
    public void reloadChats() {
        Logger.info(logTag, "chats reloaded");
    }
}
