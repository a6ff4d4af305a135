package com.belrito.android.common.listeners;

import com.belrito.android.common.view.callbacks.EmailClickListener;

/**
 * Told about taps on the directory details of a contact.
 */
public interface UserDirectoryListener extends EmailClickListener {
}
