package com.belrito.android.groupchat;

/**
 * Told how signing in to XMPP went and when the connection's state changes; called on worker
 * threads.
 */
public interface XmppConnectionListener {
    void onXmppConnected();

    void onXmppConnectionFailed();

    /** Connecting started, or the connection closed. */
    void onXmppStateChanged();

    /** The chats of the session were loaded again. */
    void reloadChats();
}
