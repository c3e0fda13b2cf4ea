/*
 * Connects LoginActivity's five view fields to their layout views when constructed and clears them
 * all again in unbind, which may run only once.
 */
package com.calnovel.cliniquevip.Activity.Login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    public LoginActivity_ViewBinding(LoginActivity target) {
        // The window's decor view is used as the search root, so the activity's content view must
        // be set before this runs.
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(LoginActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type, and
        // names the field in the message.
        target._emailText = Utils.findRequiredViewAsType(source, R.id.input_email, "field '_emailText'", EditText.class);
        target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", EditText.class);
        target._loginButton = Utils.findRequiredViewAsType(source, R.id.btn_login, "field '_loginButton'", Button.class);
        target._recoverPass = Utils.findRequiredViewAsType(source, R.id.link_recover_pass, "field '_recoverPass'", TextView.class);
        target._signupLink = Utils.findRequiredViewAsType(source, R.id.btn_signup, "field '_signupLink'", Button.class);
    }

    @Override
    public void unbind() {
        LoginActivity target = this.target;
        // A second unbind throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._emailText = null;
        target._passwordText = null;
        target._loginButton = null;
        target._recoverPass = null;
        target._signupLink = null;
    }
}
