/*
 * A row, hidden by default, that shows a contact's e-mail only for a non-enterprise XsiContact
 * with a non-empty address. A tap forwards the shown text to the listener.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.fragments.ContactDetails;
import com.belrito.android.common.listeners.UserDirectoryListener;
import com.belrito.android.xsilibrary.directory.XsiContact;

/**
 * The directory details of a contact that the card shows nowhere else: the e-mail address of a
 * group directory entry. A tap on it goes to the listener.
 */
public class UserDirectoryInfo extends LinearLayout {
    private final TextView emailView;
    private UserDirectoryListener listener;

    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        emailView = new TextView(context);
        addView(emailView);
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setListener, or after the listener is set to null, are ignored.
                if (listener != null) {
                    listener.onEmailClicked(emailView.getText().toString());
                }
            }
        });
        setVisibility(GONE);
    }

    public void setListener(UserDirectoryListener listener) {
        this.listener = listener;
    }

    public void setContactDetails(ContactDetails details) {
        Object contact = details == null ? null : details.getContact();
        // Any other contact type, null details or an enterprise entry yield null, which empties
        // the text and hides the row.
        String email = contact instanceof XsiContact && !((XsiContact) contact).isEnterprise()
                ? ((XsiContact) contact).getEmail() : null;
        emailView.setText(email);
        setVisibility(TextUtils.isEmpty(email) ? GONE : VISIBLE);
    }
}
