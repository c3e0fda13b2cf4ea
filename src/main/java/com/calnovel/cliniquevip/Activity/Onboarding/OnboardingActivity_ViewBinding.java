/*
 * Binds and releases the three view fields of OnboardingActivity for ButterKnife. The constructors
 * look up each view by id in a source view and cast it to the field's type, and unbind clears them
 * again. unbind may be called only once per binding.
 */
package com.calnovel.cliniquevip.Activity.Onboarding;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.calnovel.cliniquevip.R;

public class OnboardingActivity_ViewBinding implements Unbinder {
    private OnboardingActivity target;

    public OnboardingActivity_ViewBinding(OnboardingActivity target) {
        // With no source view given, lookups run against the window's decor view, which holds the
        // content layout once setContentView has run.
        this(target, target.getWindow().getDecorView());
    }

    public OnboardingActivity_ViewBinding(OnboardingActivity target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field if the id is missing or the view has a
        // different type, instead of leaving the field null.
        target.pager = Utils.findRequiredViewAsType(source, R.id.id_onboard_pager, "field 'pager'", ViewPager.class);
        target.indicator = Utils.findRequiredViewAsType(source, R.id.id_onboard_indicator, "field 'indicator'", SmartTabLayout.class);
        target.skip = Utils.findRequiredViewAsType(source, R.id.id_btn_onboard_skip, "field 'skip'", TextView.class);
    }

    @Override
    public void unbind() {
        OnboardingActivity target = this.target;
        // A second call throws here because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pager = null;
        target.indicator = null;
        target.skip = null;
    }
}
