package com.calnovel.cliniquevip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import com.calnovel.cliniquevip.Activity.Splashscreen.SplashscreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stub.LoyaltyServer;

/**
 * Base of the tests that run the app against the stand-in server: the server is started once
 * for the run and its data is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void startServer() throws Exception {
        LoyaltyServer.start();
        app = RuntimeEnvironment.getApplication();
        // A phone creates the manifest's content providers when the app starts (the Facebook SDK
        // initialises itself in one); Robolectric creates them only on first use.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        network(true);
        // An installed app is signed; Robolectric's own package has no signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a8")};
    }

    /**
     * Runs what the test left posted, as a phone would (ButterKnife re-enables its clicks in a post);
     * then checks that no password or token went to the server over plain HTTP.
     */
    @After
    public void finishPosted() {
        ShadowLooper.idleMainLooper();
        for (String query : LoyaltyServer.cleartextQueries) {
            assertFalse(query, query.matches("(.*&)?(pass|customer_token|fb_token)=.*"));
        }
    }

    /**
     * Sets the device's network and sends the system's sticky connectivity broadcast, which a
     * receiver registered later also gets, as on a phone.
     */
    protected void network(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? info : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }

    protected void put(String file, String key, String value) {
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected String get(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /** Waits for the app's own screen that it starts next, from any thread, up to three seconds. */
    protected Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            if (intent == null) {
                Thread.sleep(50);
            }
        }
        return null;
    }

    /** Runs the main looper, and lets the app's background threads work, until the condition holds (up to five seconds). */
    protected boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /**
     * Binds the list's first row again while its tier bar still animates, as a list does on another
     * layout pass, then runs the animation's pending steps.
     */
    protected void rebindWhileAnimating(ListView list) throws InterruptedException {
        list.getAdapter().getView(0, null, list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(100);
        list.getAdapter().getView(0, null, list);
        ShadowLooper.idleMainLooper();
    }

    /** Logs ana in through the app's own start, so that her session is stored as the app stores it. */
    protected void loggedIn() throws InterruptedException {
        startAsReturningMember("ana@club.example", "secret1");
    }

    /** Starts the app as a returning member whose user and password are saved, as the splash screen finds them. */
    protected Intent startAsReturningMember(String user, String password) throws InterruptedException {
        app.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).edit().putInt("version_code", 61).commit();
        if (user != null) {
            put("Usuario", "Usuario", user);
            put("Password", "Password", password);
        }
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        Intent next = nextStarted();
        assertNotNull(next);
        return next;
    }
}
