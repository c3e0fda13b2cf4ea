/*
 * Binds SettingsActivity's _changePasswordButton to its view and releases it again. The
 * one-argument constructor searches the window's decor view. The lookup throws if the id is
 * missing or the view is not a Button.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target._changePasswordButton = Utils.findRequiredViewAsType(source, R.id.id_change_pass_button, "field '_changePasswordButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind call throws because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._changePasswordButton = null;
  }
}
