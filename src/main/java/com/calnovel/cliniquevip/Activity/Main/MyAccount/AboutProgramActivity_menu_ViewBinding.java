/*
 * Binds AboutProgramActivity_menu's views for ButterKnife: the nav_logout view is both stored as
 * target.logOut and given a debounced click listener that calls target.onClick. unbind clears the
 * field and the listener, and it can run only once per binding.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class AboutProgramActivity_menu_ViewBinding implements Unbinder {
  private AboutProgramActivity_menu target;

  /**
   * Keeps the nav_logout view so that unbind can detach its click listener.
   */
  private View view7f0801a8;

  @UiThread
  public AboutProgramActivity_menu_ViewBinding(AboutProgramActivity_menu target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutProgramActivity_menu_ViewBinding(final AboutProgramActivity_menu target, View source) {
    this.target = target;

    View view;
    // A single lookup covers both the field and the click handler, and it throws if nav_logout is
    // missing.
    view = Utils.findRequiredView(source, R.id.nav_logout, "field 'logOut' and method 'onClick'");
    // castView throws if the view found is not a TextView, naming the logOut field in the message.
    target.logOut = Utils.castView(view, R.id.nav_logout, "field 'logOut'", TextView.class);
    view7f0801a8 = view;
    // The debouncing listener ignores rapid repeat clicks, so a quick double tap calls onClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutProgramActivity_menu target = this.target;
    // Once target is cleared, a second call throws instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logOut = null;

    // Removes the listener so the view no longer calls into the released activity.
    view7f0801a8.setOnClickListener(null);
    view7f0801a8 = null;
  }
}
