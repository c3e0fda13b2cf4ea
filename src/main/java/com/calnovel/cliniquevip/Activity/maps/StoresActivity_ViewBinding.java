/*
 * Connects a StoresActivity to its views: the constructor looks up the logout and my-location
 * views under a root view, stores the logout one in target.logOut, and routes taps on both to the
 * activity's onClick and onClickMyLocation. unbind undoes this once, clearing the field and both
 * listeners.
 */
package com.calnovel.cliniquevip.Activity.maps;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class StoresActivity_ViewBinding implements Unbinder {
  private StoresActivity target;

  private View view7f0801a8;

  private View view7f080118;

  @UiThread
  public StoresActivity_ViewBinding(StoresActivity target) {
    // Searches the whole window through its decor view, so the activity's content must already be
    // set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StoresActivity_ViewBinding(final StoresActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the view is absent, and the description string feeds that error message.
    view = Utils.findRequiredView(source, R.id.nav_logout, "field 'logOut' and method 'onClick'");
    target.logOut = Utils.castView(view, R.id.nav_logout, "field 'logOut'", TextView.class);
    view7f0801a8 = view;
    // The debounced listener ignores rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.id_my_location, "method 'onClickMyLocation'");
    view7f080118 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMyLocation();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StoresActivity target = this.target;
    // A second call fails here, since target is nulled just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logOut = null;

    view7f0801a8.setOnClickListener(null);
    view7f0801a8 = null;
    view7f080118.setOnClickListener(null);
    view7f080118 = null;
  }
}
