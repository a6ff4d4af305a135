/*
 * Shows the sign-in form and runs sign-in and sign-out on new background threads, posting results
 * back through runOnUiThread. A sign-in attempt disables the button until it finishes. On success
 * it opens the main screen and closes this one; on an XsiException it shows the exception's
 * message in the error text. With the logout action, onCreate starts the sign-out at once and
 * hides the progress screen when it is done, while the form is already usable.
 */
package com.belrito.android.common.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.base.IntentFactory;
import com.belrito.android.common.activity.BaseActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.session.LoginManager;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.ucone.androidtablet.R;

/**
 * The sign-in form. Started with ACTION_LOGOUT it first signs everything out and forgets the
 * saved session.
 */
public class LoginActivity extends BaseActivity {
    public static final String ACTION_LOGOUT = "com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT";
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        errorView = (TextView) findViewById(R.id.login_error);
        final EditText user = (EditText) findViewById(R.id.login_user);
        final EditText password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed, but the password is passed exactly as typed.
                signIn(user.getText().toString().trim(), password.getText().toString());
            }
        });
        if (ACTION_LOGOUT.equals(getIntent().getAction())) {
            // Sign-out runs off the UI thread, and the form stays usable while it runs.
            new Thread() {
                @Override
                public void run() {
                    LoginManager.logout();
                    ProgressActivity.hide(LoginActivity.this);
                }
            }.start();
        }
    }

    /** Signs in off the UI thread; the main screen follows, or the reason shows. */
    void signIn(final String user, final String password) {
        // Blank fields stop here before any thread starts; a name made only of spaces counts as
        // blank after the trim.
        if (user.isEmpty() || password.isEmpty()) {
            errorView.setText(R.string.login_fields_required);
            return;
        }
        // Disabling the button blocks a second attempt while one is running; it is enabled again
        // on both success and failure.
        findViewById(R.id.login_button).setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                String failure = null;
                try {
                    LoginManager.login(user, password);
                } catch (XsiException e) {
                    // The exception's message becomes the reason shown in the form.
                    failure = e.getMessage();
                }
                // Copied to a final local so that the inner Runnable can read it.
                final String reason = failure;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.login_button).setEnabled(true);
                        if (reason == null) {
                            startActivity(IntentFactory.createIntent(LoginActivity.this, MainActivity.class));
                            // finish keeps the form out of the back stack once the main screen
                            // opens.
                            finish();
                        } else {
                            errorView.setText(getString(R.string.login_failed, reason));
                        }
                    }
                });
            }
        }.start();
    }
}
