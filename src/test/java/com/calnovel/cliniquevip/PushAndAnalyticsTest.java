/*
 * Feeds push messages to FireMsgService and checks which notifications appear and which reports
 * reach the stub server, then checks the screen-view hit a screen sends when it starts. deliver()
 * wraps the notification and data JSON strings in a Bundle, hands it to the service as a
 * RemoteMessage, and returns the notifications the shadowed NotificationManager holds afterwards.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.SettingsActivity;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import stub.LoyaltyServer;

public class PushAndAnalyticsTest extends AppTestBase {

    /**
     * Title, body, icon and sound of the notification payload; tests make variants by string
     * replacement, such as an empty title or no sound key.
     */
    private static final String NOTIFICATION = "{\"title\":\"Doble de puntos\",\"body\":\"Solo este fin de semana\",\"icon\":\"star\",\"sound\":\"default\"}";

    /**
     * Data payload in which only the brand varies: "01" is shown and "02" is not.
     */
    private static String data(String brand) {
        return "{\"campaign\":\"navidad\",\"customer\":\"all\",\"brand\":\"" + brand + "\",\"extra\":\"\",\"param1\":\"p1\"}";
    }

    /** Delivers a data message to the service as Firebase does, and returns the notifications shown. */
    private java.util.List<Notification> deliver(String notification, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("notification", notification);
        bundle.putString("data", data);
        Robolectric.setupService(FireMsgService.class).onMessageReceived(new RemoteMessage(bundle));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void brandPushIsReportedThenShown() throws Exception {
        loggedIn();
        // Push is switched on in preferences before delivery; "nop" later stands for off.
        put("push", "push", "on");
        java.util.List<Notification> shown = deliver(NOTIFICATION, data("01"));
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Doble de puntos", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Solo este fin de semana", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Exactly one report reaches the stub, carrying the data payload's campaign.
        assertEquals(1, LoyaltyServer.pushReports.size());
        assertEquals("navidad", LoyaltyServer.pushReports.get(0).getAsJsonObject("data").get("campaign").getAsString());

        // An empty title falls back to "Push Notification".
        assertEquals("Push Notification", deliver(NOTIFICATION.replace("Doble de puntos", ""), data("01")).get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void otherBrandPushOffOrAMissingFieldShowsNothing() throws Exception {
        loggedIn();
        put("push", "push", "on");
        assertTrue(deliver(NOTIFICATION, data("02")).isEmpty());
        // A payload without the sound key shows nothing.
        assertTrue(deliver(NOTIFICATION.replace(",\"sound\":\"default\"", ""), data("01")).isEmpty());
        put("push", "push", "nop");
        assertTrue(deliver(NOTIFICATION, data("01")).isEmpty());
        // None of the rejected messages is reported to the server.
        assertTrue(LoyaltyServer.pushReports.isEmpty());
    }

    @Test
    public void everyScreenStartSendsItsScreenViewWithTheMembersId() throws Exception {
        loggedIn();
        put("user_batman", "user_batman", "ana@club.example");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Tracker tracker = ((AnalyticsApplication) app).getDefaultTracker();
        // Reads the last hit the tracker recorded: the screen name is the activity's simple class
        // name, the hit type is a screen view, and the member id is sent both as CustomID and as
        // the client id.
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("SettingsActivity", hit.get("&cd"));
        assertEquals("screenview", hit.get("&t"));
        assertEquals("ana@club.example", hit.get("CustomID"));
        assertEquals("ana@club.example", hit.get("&cid"));
    }
}
