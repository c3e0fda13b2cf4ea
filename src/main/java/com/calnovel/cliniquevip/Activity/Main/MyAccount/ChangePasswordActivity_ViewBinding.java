/*
 * Looks up the change-password screen's button and three text fields by id and assigns them to the
 * activity's fields. unbind() sets them back to null.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class ChangePasswordActivity_ViewBinding implements Unbinder {
  private ChangePasswordActivity target;

  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, when the id is missing or the view
    // has another type.
    target._passwordButton = Utils.findRequiredViewAsType(source, R.id.id_change_pass_button, "field '_passwordButton'", Button.class);
    target._oldpassword = Utils.findRequiredViewAsType(source, R.id.id_old_password, "field '_oldpassword'", EditText.class);
    target._newpasswordText = Utils.findRequiredViewAsType(source, R.id.id_new_password, "field '_newpasswordText'", EditText.class);
    target._verifynewpasswordText = Utils.findRequiredViewAsType(source, R.id.id_verify_password, "field '_verifynewpasswordText'", EditText.class);
  }

  @Override
  public void unbind() {
    ChangePasswordActivity target = this.target;
    // A second unbind() throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._passwordButton = null;
    target._oldpassword = null;
    target._newpasswordText = null;
    target._verifynewpasswordText = null;
  }
}
