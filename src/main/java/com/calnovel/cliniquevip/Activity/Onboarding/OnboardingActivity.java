/*
 * Shows the introduction as a swipeable pager, then records the app's version code and moves to
 * the login screen. onCreate inflates and binds the views, builds the pager adapter, wires the
 * page and button listeners, and stores default push and location preferences, in that order. The
 * page count depends on Utils.isEstee(): three pages when it is true, one otherwise. The button
 * finishes onboarding from any page. The stored version code makes the splash screen skip this
 * activity on later launches.
 */
package com.calnovel.cliniquevip.Activity.Onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.BuildConfig;
import com.calnovel.cliniquevip.Fragment.Onboarding.OnboardingFragment1;
import com.calnovel.cliniquevip.Fragment.Onboarding.OnboardingFragment2;
import com.calnovel.cliniquevip.Fragment.Onboarding.OnboardingFragment3;
import com.calnovel.cliniquevip.R;
import com.calnovel.cliniquevip.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class OnboardingActivity extends FragmentActivity {

    @BindView(R.id.id_onboard_pager)
    ViewPager pager;
    @BindView(R.id.id_onboard_indicator)
    SmartTabLayout indicator;
    @BindView(R.id.id_btn_onboard_skip)
    TextView skip;

    /**
     * Wraps the base context with ViewPump so that view inflation in this activity passes through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // setView must run first because it binds the pager, indicator and skip fields that the
        // next two calls use.
        setView();
        setUIAdapters();
        setUIListeners();
        setNotificationAndGPSSettings();
    }

    private void setView() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_onboarding_main);
        // Fills the annotated fields from the inflated layout; before this call they are null.
        ButterKnife.bind(this);
    }

    private void setUIAdapters() {
        skip.setText(getResources().getString(R.string.onboarding_button_text_skip));
        // The adapter creates pages on demand through getItem and asks only for positions below
        // getCount().
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new OnboardingFragment1();
                    // When isEstee() is false, case 1 breaks and case 2 falls out of the switch,
                    // so both return null. getCount() then returns 1, so the pager never asks for
                    // those positions.
                    case 1:
                        if(Utils.isEstee()){
                            return new OnboardingFragment2();
                        } else {
                            break;
                        }
                    case 2:
                        if(Utils.isEstee()){
                            return new OnboardingFragment3();
                        }
                }
                return null;
            }
            @Override
            public int getCount() {
                return Utils.isEstee() ? 3 : 1;
            }
        };
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // The dot indicator shows only when there is more than one page; INVISIBLE still keeps its
        // space in the layout.
        if(adapter.getCount() > 1) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        }
        else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    private void setUIListeners() {
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selection first sets the label to next. In the three-page flow, page 0
                // switches back to skip, so swiping from page 1 to page 0 shows skip again.
                skip.setText(getResources().getString(R.string.onboarding_button_text_next));
                if(Utils.isEstee()){
                    if(position >= 1){
                        skip.setText(getResources().getString(R.string.onboarding_button_text_next));
                    } else {
                        skip.setText(getResources().getString(R.string.onboarding_button_text_skip));
                    }
                }
            }
        });
        // The button ends onboarding whatever its label says, so next on a middle page goes
        // straight to login instead of advancing the pager.
        skip.setOnClickListener(view -> finishOnboarding());
    }

    /**
     * Runs on every creation of this activity and overwrites any earlier push and location values
     * with nop and on.
     */
    private void setNotificationAndGPSSettings() {
        SharedPreferences.Editor pushEditor = getSharedPreferences("push", Context.MODE_PRIVATE).edit();
        pushEditor.putString("push", "nop");
        pushEditor.apply();
        SharedPreferences.Editor locationEditor = getSharedPreferences("ubicacion", Context.MODE_PRIVATE).edit();
        locationEditor.putString("ubicacion", "on");
        locationEditor.apply();
    }

    private void finishOnboarding(){
        // The splash screen shows onboarding only while the stored version code is lower than the
        // build's code, so this write hides the intro until the version code rises.
        getSharedPreferences("my_preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("version_code", BuildConfig.VERSION_CODE)
                .apply();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes onboarding from the back stack, so pressing back on the login screen
        // does not return here.
        this.finish();
    }
}
