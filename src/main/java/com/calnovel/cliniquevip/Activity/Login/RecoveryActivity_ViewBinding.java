/*
 * Fills RecoveryActivity's email field and button from the layout, searching the window decor view
 * unless another root is given, and sets both to null in unbind; a second unbind throws
 * IllegalStateException.
 */
package com.calnovel.cliniquevip.Activity.Login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class RecoveryActivity_ViewBinding implements Unbinder {
    private RecoveryActivity target;

    public RecoveryActivity_ViewBinding(RecoveryActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public RecoveryActivity_ViewBinding(RecoveryActivity target, View source) {
        this.target = target;

        // Each lookup throws when the id is absent or the view is not of the stated type, naming
        // the field in the message.
        target._emailText = Utils.findRequiredViewAsType(source, R.id.input_register_email, "field '_emailText'", EditText.class);
        target._signupButton = Utils.findRequiredViewAsType(source, R.id.btn_register_signup, "field '_signupButton'", Button.class);
    }

    @Override
    public void unbind() {
        RecoveryActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._emailText = null;
        target._signupButton = null;
    }
}
