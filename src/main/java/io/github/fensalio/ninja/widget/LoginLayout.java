/*
 * Exposes the current text of the user name and password fields it finds in onFinishInflate. The
 * getters therefore need the layout to have been inflated from XML with both fields present.
 */
package io.github.fensalio.ninja.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.github.fensalio.Ninja.R;

/**
 * User name and password fields for an HTTP authentication request.
 */
public class LoginLayout extends LinearLayout {

    private EditText usernameEdit;
    private EditText passwordEdit;

    public LoginLayout(Context context) {
        super(context);
    }

    public LoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        usernameEdit = findViewById(R.id.login_username);
        passwordEdit = findViewById(R.id.login_password);
    }

    /**
     * Reads the field at call time, so the value reflects whatever the user has typed so far.
     */
    public String getUsername() {
        return usernameEdit.getText().toString();
    }

    public String getPassword() {
        return passwordEdit.getText().toString();
    }
}
