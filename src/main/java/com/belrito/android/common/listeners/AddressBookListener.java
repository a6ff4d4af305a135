package com.belrito.android.common.listeners;

/**
 * Told when the address book changes, or is replaced by another one (at sign-in and sign-out).
 */
public interface AddressBookListener {
    void onAddressBookChanged();

    void onAddressBookReset();
}
