/*
 * Binds MyPointsActivity's logout TextView and sends its clicks to target.onClick through a
 * debouncing listener. The one-argument constructor searches from the window's decor view. unbind
 * clears the field and detaches the listener, and throws if the bindings were already cleared.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class MyPointsActivity_ViewBinding implements Unbinder {
    private MyPointsActivity target;
    private View logOutView;
    public MyPointsActivity_ViewBinding(MyPointsActivity target) {
        this(target, target.getWindow().getDecorView());
    }
    public MyPointsActivity_ViewBinding(final MyPointsActivity target, View source) {
        this.target = target;
        View view;
        view = Utils.findRequiredView(source, R.id.nav_logout, "field 'logOut' and method 'onClick'");
        target.logOut = Utils.castView(view, R.id.nav_logout, "field 'logOut'", TextView.class);
        // Kept so unbind can remove the click listener even after the target's field has been set
        // to null.
        logOutView = view;
        // The debouncing listener filters out rapid repeated clicks before calling target.onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick();
            }
        });
    }
    @Override
    public void unbind() {
        MyPointsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.logOut = null;
        logOutView.setOnClickListener(null);
        logOutView = null;
    }
}
