/*
 * Shows the contact form full-screen and gives it the launching intent's extras as its arguments.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.ucone.androidtablet.R;

/**
 * Hosts the form that adds or edits an address-book contact.
 */
public class ContactAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.contact_profile);
        // Only on first creation: after recreation the fragment manager restores the form, and
        // replacing it again would build a second one.
        if (savedInstanceState == null) {
            ContactAddFragment form = new ContactAddFragment();
            form.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, form).commit();
        }
    }
}
