/*
 * Checks where the splash screen sends the app in each start state. With no stored version code it
 * goes to onboarding. Otherwise startAsReturningMember stores the version code, and the next
 * screen is chosen by whether saved credentials exist and whether the server accepts them.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Onboarding.OnboardingActivity;
import com.calnovel.cliniquevip.Activity.Splashscreen.SplashscreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashscreenTest extends AppTestBase {

    @Test
    public void firstRunOpensOnboarding() throws Exception {
        // No version_code is written here, unlike in startAsReturningMember, which is what makes
        // this a first run.
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        assertEquals(OnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noSavedUserOpensLogin() throws Exception {
        Intent next = startAsReturningMember(null, null);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedMemberLogsInByItselfAndOpensHome() throws Exception {
        Intent next = startAsReturningMember("ana@club.example", "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After the automatic login the session is spread over four preference files; each
        // contains check looks for one known value from that file.
        assertTrue(get("Userdata", "Userdata").contains("\"email\":\"ana@club.example\""));
        assertTrue(get("Address", "Address").contains("Calle Mayor 10"));
        assertTrue(get("Memberships", "Memberships").contains("Platino"));
        assertTrue(get("Perms", "Perms").contains("lnr-diamond"));
    }

    @Test
    public void wrongSavedPasswordStoresNoSessionAndOpensLogin() throws Exception {
        Intent next = startAsReturningMember("ana@club.example", "wrong");
        // A rejected password must leave no Userdata entry at all, so get returns null rather than
        // an empty or partial value.
        assertNull(get("Userdata", "Userdata"));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
