/*
 * Drives the points screens against the stub loyalty server under Robolectric: the points card
 * with its levels and history, the full history list, the order detail and both web shop screens.
 * points() opens MyPointsActivity, waits until the list's first row has bound its history
 * RecyclerView, and keeps that row in card, which text() and activatedColor() read from. Tests log
 * in through the inherited helpers, may edit the stub's member data before opening a screen, and
 * read each started screen back through nextStarted().
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.DetailsHistorialActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.HistorialActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.MyPointsActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.WebshoppingActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.WebshoppingActivityMenu;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.LoyaltyServer;

public class PointsTest extends AppTestBase {

    /**
     * The first row of the points list, set by each points() call; after a second call it belongs
     * to the newer screen, so older screens' views are not read through it.
     */
    private View card;

    /** Opens the points screen and waits until its card has drawn the levels and the history. */
    private MyPointsActivity points() throws Exception {
        MyPointsActivity screen = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.content_list_points);
        // The card the list itself shows, once it has drawn the levels and the history.
        assertTrue(await(() -> list.getChildCount() > 0
                && ((RecyclerView) list.getChildAt(0).findViewById(R.id.content_list_historial)).getAdapter() != null));
        // Taken only after the wait, so it is the row the list really laid out and bound rather
        // than a fresh getView result.
        card = list.getChildAt(0);
        return screen;
    }

    /**
     * Reads the text of the TextView with this id under the given parent, as a plain String for
     * comparison.
     */
    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the colour of the PorterDuffColorFilter on layer 1 of a level bar's progress
     * drawable, which is how the card's level colours are checked.
     */
    private int activatedColor(int bar) {
        LayerDrawable layers = (LayerDrawable) ((ProgressBar) card.findViewById(bar)).getProgressDrawable();
        return ((PorterDuffColorFilter) layers.getDrawable(1).getColorFilter()).getColor();
    }

    @Test
    public void pointsCardLevelsAndHistory() throws Exception {
        loggedIn();
        points();
        assertEquals("2750", text(card, R.id.id_points_total));
        assertEquals("Caducan el 31/12/2027", text(card, R.id.points_expire));
        assertEquals("120 puntos pendientes", text(card, R.id.pending_points));
        assertEquals("15/12/2026", text(card, R.id.id_date_layout));
        assertEquals("Plata", text(card, R.id.textViewMembresia1));
        assertEquals("Platino", text(card, R.id.textViewMembresia3));
        assertEquals(Color.parseColor("#8E8E8E"), activatedColor(R.id.progressBar1));
        assertEquals(Color.parseColor("#5B7083"), activatedColor(R.id.progressBar3));
        assertEquals("3", text(card, R.id.tier_level));
        assertEquals("PLATINO", text(card, R.id.level_text));
        // At the top level there is no next level to name, so the hint stays GONE; the lower-level
        // test checks the opposite case.
        assertEquals(View.GONE, card.findViewById(R.id.next_level).getVisibility());
        rebindWhileAnimating((ListView) card.getParent());

        RecyclerView history = card.findViewById(R.id.content_list_historial);
        // Five transactions, one of each kind: earned, pending, redeemed, cancelled and expired;
        // the last two show "-" as their amount and the redeemed one "0 €".
        assertEquals(5, history.getAdapter().getItemCount());
        String[][] rows = {{"Puntos ganados", "+ 850", "20/11/2026", "85 €"}, {"Puntos pendientes", "+ 120", "01/12/2026", "12 €"},
                {"Puntos canjeados", "- 500", "05/10/2026", "0 €"}, {"Puntos cancelados", "- 50", "14/09/2026", "-"}, {"Puntos caducados", "- 100", "31/08/2026", "-"}};
        for (int i = 0; i < rows.length; i++) {
            // Creates and binds a holder for each position directly, so every row is checked
            // whatever the RecyclerView has room to lay out; view type 0 is the only type asked
            // for.
            RecyclerView.ViewHolder holder = history.getAdapter().createViewHolder(history, 0);
            ((RecyclerView.Adapter) history.getAdapter()).bindViewHolder(holder, i);
            assertEquals(rows[i][0], text(holder.itemView, R.id.id_historial_action));
            assertEquals(rows[i][1], text(holder.itemView, R.id.id_historial_points));
            assertEquals(rows[i][2], text(holder.itemView, R.id.id_historial_date));
            assertEquals(rows[i][3], text(holder.itemView, R.id.id_historial_amount));
            // Only the first row's tap is checked: it must open the order detail with that
            // transaction's order id "1001".
            if (i == 0) {
                holder.itemView.findViewById(R.id.id_historial_layout).performClick();
                Intent detail = nextStarted();
                assertEquals(DetailsHistorialActivity.class.getName(), detail.getComponent().getClassName());
                assertEquals("1001", detail.getStringExtra("order"));
            }
        }
        // The card's button opens the web shop.
        card.findViewById(R.id.appCompatButton_points).performClick();
        assertEquals(WebshoppingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void lowerLevelShowsThePointsToTheNextLevel() throws Exception {
        // Signs in a different member with email and password; their card has no expiry line and
        // sits below the top level.
        startAsReturningMember("luis@club.example", "clave22");
        points();
        assertEquals(View.GONE, card.findViewById(R.id.points_expire).getVisibility());
        assertEquals("PLATA", text(card, R.id.level_text));
        assertEquals("Te faltan 599 puntos para ORO", text(card, R.id.next_level));
    }

    @Test
    public void offlineShowsTheCachedCardWithTheNetworkDialog() throws Exception {
        loggedIn();
        points();
        // The first points() loads the card online so there is data to keep; with the network off,
        // the second screen must show the same total, level and five rows and also raise a dialog.
        network(false);
        MyPointsActivity offline = points();
        assertEquals("2750", text(card, R.id.id_points_total));
        assertEquals("Platino", text(card, R.id.textViewMembresia3));
        assertEquals(5, ((RecyclerView) card.findViewById(R.id.content_list_historial)).getAdapter().getItemCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back from the offline screen starts MainActivity.
        offline.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unknownTokenLogsInAgainAndLoadsTheirOwnData() throws Exception {
        loggedIn();
        // Reset after login, so the stub no longer holds the app's session; the expected 2750
        // shows the screen still reaches this member's own data.
        LoyaltyServer.reset();
        points();
        assertEquals("2750", text(card, R.id.id_points_total));

        // Reset again before the full history screen so it too starts from a session the stub does
        // not know.
        LoyaltyServer.reset();
        HistorialActivity historial = Robolectric.buildActivity(HistorialActivity.class).setup().get();
        assertEquals(5, ((ListView) historial.findViewById(R.id.content_list_historial)).getAdapter().getCount());
    }

    @Test
    public void fullHistoryOpensOrderDetailsAndTheShop() throws Exception {
        loggedIn();
        // Makes the first transaction a purchase in "usd" on the stub, so row 0 is in another
        // currency; the recycled-row check below relies on it.
        LoyaltyServer.member("ana@club.example").getAsJsonArray("loyalty_transactions").get(0).getAsJsonObject().addProperty("currency", "usd");
        HistorialActivity historial = Robolectric.buildActivity(HistorialActivity.class).setup().get();
        ListView list = historial.findViewById(R.id.content_list_historial);
        assertEquals(5, list.getAdapter().getCount());
        // Inflates the redeemed row fresh, with no view to recycle; the same view is then passed
        // back as the recycled view for row 0.
        View redeemed = list.getAdapter().getView(2, null, list);
        assertEquals("Puntos canjeados", text(redeemed, R.id.id_historial_action));
        assertEquals("05/10/2026", text(redeemed, R.id.id_historial_date));
        assertEquals("0 €", text(redeemed, R.id.id_historial_amount));
        // Recycled for a purchase in another currency, the row shows no amount.
        assertEquals("", text(list.getAdapter().getView(0, redeemed, list), R.id.id_historial_amount));
        // Position 2 and id 2 are the redeemed row, whose order id is "1003".
        list.performItemClick(redeemed, 2, 2);
        Intent detail = nextStarted();
        assertEquals("1003", detail.getStringExtra("order"));
        // The catalogue button on the history screen opens the web shop.
        historial.findViewById(R.id.id_clinique_catalog).performClick();
        assertEquals(WebshoppingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void orderDetailShowsTheOrderAndItsProducts() throws Exception {
        loggedIn();
        // The detail screen learns which order to show only from the "order" extra.
        ActivityController<DetailsHistorialActivity> detailScreen = Robolectric.buildActivity(DetailsHistorialActivity.class,
                new Intent(app, DetailsHistorialActivity.class).putExtra("order", "1001")).setup();
        DetailsHistorialActivity detail = detailScreen.get();
        assertEquals("1001", text(detail.getWindow().getDecorView(), R.id.id_detail_id));
        assertEquals("20-11-2026", text(detail.getWindow().getDecorView(), R.id.id_detail_date));
        assertEquals("2", text(detail.getWindow().getDecorView(), R.id.id_detail_num_prod));
        assertEquals("85€", text(detail.getWindow().getDecorView(), R.id.id_detail_import));
        assertEquals("Gran Vía", text(detail.getWindow().getDecorView(), R.id.id_detail_store));
        assertEquals("850", text(detail.getWindow().getDecorView(), R.id.id_detail_total_points));
        ListView products = detail.findViewById(R.id.id_detail_products);
        assertEquals(2, products.getAdapter().getCount());
        View product = products.getAdapter().getView(0, null, products);
        assertEquals("Crema hidratante", text(product, R.id.detail_product_name));
        // Spaces are stripped so the check holds whatever spacing sits between the sign and the
        // number.
        assertEquals("+600", text(product, R.id.detail_product_points).replace(" ", ""));

        // Recreated (rotation, or back after the process was dropped), it shows the same order.
        detailScreen.recreate();
        assertEquals("1001", text(detailScreen.get().getWindow().getDecorView(), R.id.id_detail_id));

        // An order with no product lines shows its one blank row.
        LoyaltyServer.member("ana@club.example").getAsJsonObject("orders").getAsJsonObject("1002").add("products", new JsonArray());
        DetailsHistorialActivity empty = Robolectric.buildActivity(DetailsHistorialActivity.class,
                new Intent(app, DetailsHistorialActivity.class).putExtra("order", "1002")).setup().get();
        assertEquals("1002", text(empty.getWindow().getDecorView(), R.id.id_detail_id));
        // With an empty products array the list still lays out one row.
        assertEquals(1, ((ListView) empty.findViewById(R.id.id_detail_products)).getChildCount());
    }

    @Test
    public void shopOpensWithTheMembersTokenAndWalksItsOwnHistory() throws Exception {
        loggedIn();
        // Location permission is granted so each shop screen can register itself for location
        // updates, which the first assertion in the loop checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Runs every step against both shop screens; the network is switched back on at the end of
        // each pass so the next screen class starts online.
        for (Class<? extends androidx.appcompat.app.AppCompatActivity> screen : java.util.List.of(WebshoppingActivity.class, WebshoppingActivityMenu.class)) {
            ActivityController<? extends androidx.appcompat.app.AppCompatActivity> opened = Robolectric.buildActivity(screen).setup();
            androidx.appcompat.app.AppCompatActivity shop = opened.get();
            assertTrue(shadowOf(location).getLocationUpdateListeners().contains(shop));
            WebView web = shop.findViewById(R.id.id_webshopping_view);
            String start = shadowOf(web).getLastLoadedUrl();
            // The URL is the failure message; the start page must carry a token, brand 01 and the
            // signed-in member.
            assertTrue(start, start.startsWith("https://store.example/?token=") && start.contains("&brand=01&user=ana@club.example"));
            assertNotNull(LoyaltyServer.member("ana@club.example"));

            WebViewClient client = shadowOf(web).getWebViewClient();
            // Calling the client's callbacks directly stands in for the WebView navigating to the
            // cart, which switches the action bar title to the nav_prize string.
            client.shouldOverrideUrlLoading(web, "https://store.example/?mod=cart");
            client.onPageStarted(web, "https://store.example/?mod=cart", null);
            assertEquals(app.getString(R.string.nav_prize), text(shop.getSupportActionBar().getCustomView(), R.id.title));
            // The first back returns to the start URL and keeps the screen open; only the second
            // back, with no more history, finishes it.
            shop.onBackPressed();
            assertEquals(start, shadowOf(web).getLastLoadedUrl());
            assertTrue(!shop.isFinishing());
            shop.onBackPressed();
            assertTrue(shop.isFinishing());
            // Leaving while a page loads releases the location updates and the loading dialog.
            client.onPageStarted(web, start, null);
            // Destroyed while a page is still loading, the screen must stop location updates and
            // leave no loading dialog showing.
            opened.pause().stop().destroy();
            assertFalse(shadowOf(location).getLocationUpdateListeners().contains(shop));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // A page reached by a form post is not in the shop's own history.
            androidx.appcompat.app.AppCompatActivity posted = Robolectric.buildActivity(screen).setup().get();
            ((WebView) posted.findViewById(R.id.id_webshopping_view)).loadUrl("https://store.example/?mod=catalogue&layout=shipping_address");
            posted.onBackPressed();
            assertTrue(posted.isFinishing());

            // Opened offline, no page loaded; back once the network is back closes the shop.
            network(false);
            androidx.appcompat.app.AppCompatActivity offline = Robolectric.buildActivity(screen).setup().get();
            network(true);
            offline.onBackPressed();
            assertTrue(offline.isFinishing());
        }
    }
}
