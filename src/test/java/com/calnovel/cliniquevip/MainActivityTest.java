/*
 * Checks the home screen after a login made through the splash screen. It covers the drawer header
 * and menu, the list of banner blocks, where each menu row and banner leads, and the screen's
 * behaviour offline or with a token the server no longer knows. It also covers logout from every
 * screen that has the drawer, and the two web screens. Views are read by asking adapters for fresh
 * rows, and navigation by the intents the app starts. LoyaltyServer.reset after login makes the
 * stored token unknown, so a screen has to log in again with the saved user and password.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.BannerWebElementOnlineActivity;
import com.calnovel.cliniquevip.Activity.Main.BuyOnlineActivity;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.AboutProgramActivity_menu;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.MyPointsActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.WebshoppingActivityMenu;
import com.calnovel.cliniquevip.Activity.maps.StoresActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stub.LoyaltyServer;

public class MainActivityTest extends AppTestBase {

    private MainActivity home() throws InterruptedException {
        // loggedIn consumes the screen the splash screen starts, so the queue of started intents
        // is empty when the test begins.
        loggedIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View row(MainActivity home, int position) {
        ListView list = home.findViewById(R.id.list);
        // Builds a new view for the banner row through the adapter, passing no view to reuse, so
        // the row can be read whether or not the list has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private String started() throws InterruptedException {
        Intent next = nextStarted();
        // Returns null instead of throwing when no screen of the app starts within nextStarted's
        // wait.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void homeShowsTheMemberHerMenuAndTheBanners() throws Exception {
        MainActivity home = home();
        View header = ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // The full name is shown with a trailing space.
        assertEquals("Ana Garcia Lopez ", ((TextView) header.findViewById(R.id.id_text_namesurname)).getText().toString());
        assertEquals("ana@club.example", ((TextView) header.findViewById(R.id.id_text_email)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.id_profile_img_circle).getVisibility());

        ListView menu = home.findViewById(R.id.listaElementos);
        // Six menu rows. The first is INICIO with its icon-font character, and the fifth is MIS
        // REGALOS.
        assertEquals(6, menu.getAdapter().getCount());
        View first = menu.getAdapter().getView(0, null, menu);
        assertEquals("INICIO", ((TextView) first.findViewById(R.id.element_text)).getText().toString());
        assertEquals("\ue800", ((TextView) first.findViewById(R.id.element_icon)).getText().toString());
        assertEquals("MIS REGALOS", ((TextView) menu.getAdapter().getView(4, null, menu).findViewById(R.id.element_text)).getText().toString());

        // Three banner blocks. The first holds two pages and shows its page indicator; the second
        // keeps its indicator invisible.
        assertEquals(3, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount());
        ViewPager pager = row(home, 0).findViewById(R.id.block_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.id_onboard_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(home, 1).findViewById(R.id.id_onboard_indicator).getVisibility());

        JsonObject ana = LoyaltyServer.member("ana@club.example");
        // After login the app sends the Firebase token to the server. String.valueOf turns a null
        // token into the text null, which the comparison then expects the server to hold.
        assertEquals(String.valueOf(FirebaseInstanceId.getInstance().getToken()), ana.get("push_token").getAsString());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        MainActivity home = home();
        ListView menu = home.findViewById(R.id.listaElementos);
        // Menu rows and screens are paired by index; the first row starts MainActivity again.
        Class<?>[] screens = {MainActivity.class, MyAccountActivity.class, MyPointsActivity.class, StoresActivity.class,
                AboutProgramActivity_menu.class, WebshoppingActivityMenu.class};
        for (int i = 0; i < screens.length; i++) {
            // The click goes to each row's elementView.
            menu.getAdapter().getView(i, null, menu).findViewById(R.id.elementView).performClick();
            assertEquals(screens[i].getName(), started());
        }
    }

    @Test
    public void bannersOpenTheirLinksAndScreens() throws Exception {
        MainActivity home = home();
        ViewPager pager = row(home, 0).findViewById(R.id.block_pager);
        // instantiateItem builds the first block's page 0 directly, so its views can be clicked
        // without the pager laying them out.
        View right = (View) pager.getAdapter().instantiateItem(pager, 0);
        TextView button = right.findViewById(R.id.appCompatButtonDetails);
        assertEquals("Ver más", button.getText().toString());
        button.performClick();
        Intent banner = nextStarted();
        assertEquals(BannerWebElementOnlineActivity.class.getName(), banner.getComponent().getClassName());
        // The details button passes the banner's link to the in-app web screen as the link extra.
        assertEquals("https://store.example/promo/navidad", banner.getStringExtra("link"));

        // The same page's background image opens MyPointsActivity instead, so the button and the
        // image have separate targets.
        right.findViewById(R.id.id_background_banner_img).performClick();
        assertEquals(MyPointsActivity.class.getName(), started());
        View left = (View) pager.getAdapter().instantiateItem(pager, 1);
        left.findViewById(R.id.id_background_banner_img).performClick();
        // The second page's image leaves the app with an ACTION_VIEW intent carrying the link as
        // data. That intent has no component, which nextStarted would skip, so it is read straight
        // from the queue.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.example/promo/regalo", browser.getDataString());

        ViewPager stores = row(home, 1).findViewById(R.id.block_pager);
        ((View) stores.getAdapter().instantiateItem(stores, 0)).findViewById(R.id.id_background_banner_img).performClick();
        // The first pages of the second and third blocks open the stores screen and the
        // about-program screen.
        assertEquals(StoresActivity.class.getName(), started());
        ViewPager about = row(home, 2).findViewById(R.id.block_pager);
        ((View) about.getAdapter().instantiateItem(about, 0)).findViewById(R.id.id_background_banner_img).performClick();
        assertEquals(AboutProgramActivity_menu.class.getName(), started());
    }

    @Test
    public void offlineShowsTheCachedBannersAndTheNetworkDialog() throws Exception {
        home();
        network(false);
        // The first, online home stored what it loaded; a second home built offline still shows
        // three blocks from it.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((ListView) offline.findViewById(R.id.list)).getAdapter().getCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The offline dialog is the one with an OK button.
        assertTrue(dialog.findViewById(R.id.dialog_button_ok) != null);
    }

    @Test
    public void unknownTokenLogsInAgainAndLoadsTheBanners() throws Exception {
        loggedIn();
        String stale = get("Userdata", "Userdata");
        // After the reset the stored token is unknown to the server.
        LoyaltyServer.reset();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building home makes the app log in again, which replaces Userdata, and the banners still
        // load.
        assertNotEquals(stale, get("Userdata", "Userdata"));
        assertEquals(3, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void logoutClearsTheLoginAndOpensLogin() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.nav_logout).performClick();
        // Cancel in the logout question keeps the saved user.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
        assertEquals("ana@club.example", get("Usuario", "Usuario"));

        // Every screen with the drawer logs out the same way. Each round logs in again, because
        // the previous round cleared the saved login.
        for (Class<? extends Activity> screen : List.of(MainActivity.class, MyAccountActivity.class, MyPointsActivity.class,
                StoresActivity.class, AboutProgramActivity_menu.class, WebshoppingActivityMenu.class)) {
            loggedIn();
            Activity open = Robolectric.buildActivity(screen).setup().get();
            // Drains the intents the screen started while opening, so nextStarted below sees the
            // login screen.
            while (shadowOf(app).getNextStartedActivity() != null) { }
            open.findViewById(R.id.nav_logout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_yes).performClick();
            // 1.5 seconds of looper time lets the logout's posted steps finish before the
            // preferences are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertNull(get("Usuario", "Usuario"));
            assertNull(get("Password", "Password"));
            // Login starts a new task, so Back can't reach the member's screens.
            Intent login = nextStarted();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // Only the two task flags are compared, so other flags on the intent don't affect the
            // check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Test
    public void webScreensLoadTheirPageAndGoBackHome() throws Exception {
        loggedIn();
        ActivityController<BannerWebElementOnlineActivity> banner = Robolectric.buildActivity(BannerWebElementOnlineActivity.class,
                new Intent(app, BannerWebElementOnlineActivity.class).putExtra("link", "https://store.example/promo/navidad")).setup();
        // The link extra is loaded as given.
        assertEquals("https://store.example/promo/navidad", shadowOf((WebView) banner.get().findViewById(R.id.id_webshopping_view)).getLastLoadedUrl());
        backWhileLoading(banner);

        BannerWebElementOnlineActivity other = Robolectric.buildActivity(BannerWebElementOnlineActivity.class,
                new Intent(app, BannerWebElementOnlineActivity.class).putExtra("link", "javascript:alert(1)")).setup().get();
        // A javascript: link gets no load at all.
        assertNull(shadowOf((WebView) other.findViewById(R.id.id_webshopping_view)).getLastLoadedUrl());

        ActivityController<BuyOnlineActivity> shop = Robolectric.buildActivity(BuyOnlineActivity.class).setup();
        // BuyOnlineActivity takes no extra and loads the web_store_link string resource.
        assertEquals(app.getString(R.string.web_store_link), shadowOf((WebView) shop.get().findViewById(R.id.id_webshopping_view)).getLastLoadedUrl());
        backWhileLoading(shop);
    }

    /** Backs out of a web screen home while its page still loads; the loading dialog closes with the screen. */
    private void backWhileLoading(ActivityController<? extends Activity> screen) throws InterruptedException {
        WebView page = screen.get().findViewById(R.id.id_webshopping_view);
        // Robolectric's WebView does not load pages, so onPageStarted is called by hand to make
        // the screen show its loading dialog.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Back goes to MainActivity rather than only finishing the web screen.
        screen.get().onBackPressed();
        assertEquals(MainActivity.class.getName(), started());
        screen.pause().stop().destroy();
        // The dialog is checked only after the whole pause, stop and destroy sequence has run.
        assertFalse(loading.isShowing());
    }
}
