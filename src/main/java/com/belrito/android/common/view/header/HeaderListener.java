package com.belrito.android.common.view.header;

import com.belrito.android.groupchat.XmppContact;

/**
 * The tablet's header over the right panel.
 */
public interface HeaderListener {
    void updateHeaderStatus(XmppContact contact);

    /** -1 hides the badge. */
    void setBadgeIcon(int resId);

    void setHeaderTitle(String title);

    /** An empty count hides it. */
    void setHeaderCount(String count);
}
