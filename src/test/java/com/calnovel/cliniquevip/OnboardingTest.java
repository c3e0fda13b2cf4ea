/*
 * Walks first-run onboarding: the pager has three pages with a visible indicator, skip opens the
 * login screen and stores version code 61 under "version_code" in "my_preferences", and a later
 * splash-screen start goes straight to login with onboarding already done.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Onboarding.OnboardingActivity;
import com.calnovel.cliniquevip.Activity.Splashscreen.SplashscreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnboardingTest extends AppTestBase {

    @Test
    public void pagesThenSkipMarksOnboardingDoneAndOpensLogin() throws Exception {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(3, ((ViewPager) onboarding.findViewById(R.id.id_onboard_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.id_onboard_indicator).getVisibility());

        onboarding.findViewById(R.id.id_btn_onboard_skip).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // 0 is only the fallback for a missing key, so this fails if skip stored nothing.
        assertEquals(61, app.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).getInt("version_code", 0));
        // The next start skips onboarding.
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
