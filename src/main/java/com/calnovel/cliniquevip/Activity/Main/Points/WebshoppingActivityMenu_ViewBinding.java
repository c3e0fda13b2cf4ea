/*
 * Binds the logout entry of a WebshoppingActivityMenu: the constructor looks up the nav_logout
 * view under the given root, stores it in the target's logOut field and sends its clicks to
 * target.onClick(); unbind() later clears that field and the listener, and may run only once.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class WebshoppingActivityMenu_ViewBinding implements Unbinder {
  private WebshoppingActivityMenu target;

  private View logOutView;

  public WebshoppingActivityMenu_ViewBinding(WebshoppingActivityMenu target) {
    // With no root view given, the search runs over the window's decor view, so the target's
    // layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public WebshoppingActivityMenu_ViewBinding(final WebshoppingActivityMenu target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.nav_logout, "field 'logOut' and method 'onClick'");
    target.logOut = Utils.castView(view, R.id.nav_logout, "field 'logOut'", TextView.class);
    logOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    WebshoppingActivityMenu target = this.target;
    // A second call throws here, because the first call nulls target just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logOut = null;

    logOutView.setOnClickListener(null);
    logOutView = null;
  }
}
