package com.belrito.android.common.listeners;

/**
 * The host of the room guest views.
 */
public interface GuestLinkListener {
    /** Action 0 copies the guest link to the clipboard. */
    void onGuestLinkAction(String guestLinkData, String userName, String roomId, int action);

    void onPendingGuestsChanged();
}
