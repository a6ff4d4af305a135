/*
 * A single callback that is handed an e-mail address.
 */
package com.belrito.android.common.view.callbacks;

public interface EmailClickListener {
    void onEmailClicked(String email);
}
