/*
 * Binds MainActivity's views for ButterKnife: the constructor stores the logoutView layout in
 * target.logOut and attaches a debounced click listener to nav_logout that calls target.onClick,
 * and unbind undoes both steps. Each binding can be cleared only once.
 */
package com.calnovel.cliniquevip.Activity.Main;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Holds the nav_logout view so that unbind can remove its click listener.
   */
  private View view7f0801a8;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set
    // when this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // Throws if logoutView is missing or is not a LinearLayout; the quoted text names the field in
    // the error message.
    target.logOut = Utils.findRequiredViewAsType(source, R.id.logoutView, "field 'logOut'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.nav_logout, "method 'onClick'");
    view7f0801a8 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so onClick runs once for a quick double
    // tap.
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
    MainActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logOut = null;

    view7f0801a8.setOnClickListener(null);
    view7f0801a8 = null;
  }
}
