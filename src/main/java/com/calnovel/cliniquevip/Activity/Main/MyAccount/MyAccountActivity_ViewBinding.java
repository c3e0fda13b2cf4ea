/*
 * Fills MyAccountActivity's menu rows and its logout view from the layout, and wires a logout tap
 * to the activity's onClick. Unbind undoes both. The logout view is kept in a field of its own, so
 * unbind can still remove the listener after the activity's fields are cleared; a binding can be
 * unbound only once.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class MyAccountActivity_ViewBinding implements Unbinder {
    private MyAccountActivity target;
    private View logOutView;
    /**
     * Searches the full window, so the content view must already be set.
     */
    public MyAccountActivity_ViewBinding(MyAccountActivity target) {
        this(target, target.getWindow().getDecorView());
    }
    public MyAccountActivity_ViewBinding(final MyAccountActivity target, View source) {
        this.target = target;
        View view;
        target.personalInformation = Utils.findRequiredViewAsType(source, R.id.id_personal_information, "field 'personalInformation'", LinearLayout.class);
        target.settings = Utils.findRequiredViewAsType(source, R.id.id_settings, "field 'settings'", LinearLayout.class);
        target.contactus = Utils.findRequiredViewAsType(source, R.id.id_terms_contactus, "field 'contactus'", LinearLayout.class);
        target.aboutProgram = Utils.findRequiredViewAsType(source, R.id.id_about_the_program, "field 'aboutProgram'", LinearLayout.class);
        // The view is found as a plain View first, so it can be cast for the field and also get
        // the click listener; the message names both uses in the error raised when the id is
        // missing.
        view = Utils.findRequiredView(source, R.id.nav_logout, "field 'logOut' and method 'onClick'");
        target.logOut = Utils.castView(view, R.id.nav_logout, "field 'logOut'", TextView.class);
        logOutView = view;
        // The debouncing listener ignores taps that arrive before the main thread has handled the
        // first one, so a quick double tap calls onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick();
            }
        });
    }
    @Override
    public void unbind() {
        MyAccountActivity target = this.target;
        // Throws on a second call, since target is set to null right below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.personalInformation = null;
        target.settings = null;
        target.contactus = null;
        target.aboutProgram = null;
        target.logOut = null;
        // Removing the listener drops its reference to the activity, which the view would
        // otherwise keep.
        logOutView.setOnClickListener(null);
        logOutView = null;
    }
}
