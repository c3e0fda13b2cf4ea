package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovel.cliniquevip.Activity.maps.StoresActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.LoyaltyServer;

public class StoresTest extends AppTestBase {

    private StoresActivity stores;
    private RecyclerView list;

    private Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Opens the stores screen and waits until the map is ready and the list is filled. */
    private void open() throws InterruptedException {
        StoresActivity.mMap = null;
        stores = Robolectric.buildActivity(StoresActivity.class).setup().get();
        list = stores.findViewById(R.id.content_list_stores);
        assertTrue(await(() -> StoresActivity.mMap != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void onSol() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(40.4168, -3.7038));
    }

    @Test
    public void storesShowAsMarkersAndAListSortedByDistance() throws Exception {
        loggedIn();
        onSol();
        open();
        GoogleMap map = StoresActivity.mMap;
        assertEquals(4, map.markers.size());
        Marker granVia = map.markers.get(0);
        assertEquals("Gran Vía", granVia.getTitle());
        assertEquals("Gran Vía 32\n910000001", granVia.getSnippet());
        assertNotNull(granVia.getIcon().bitmap);
        android.widget.LinearLayout info = (android.widget.LinearLayout) map.getInfoWindowAdapter().getInfoContents(granVia);
        assertEquals("Gran Vía", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals(40.4203, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(map.isMyLocationEnabled());

        String[] order = {"Gran Vía", "Colón", "Sierpes", "Paseo de Gracia"};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], text(row(i), R.id.id_mapa_name));
        }
        assertTrue(text(row(0), R.id.id_mapa_distancia).matches("\\d+ m"));
        assertTrue(text(row(1), R.id.id_mapa_distancia).matches("\\d+ Km"));
        assertEquals(" 910 000 001", text(row(0), R.id.id_mapa_phone));

        // A new location reloads and re-sorts them.
        stores.onLocationChanged(at(41.39, 2.17));
        assertEquals("Paseo de Gracia", text(row(0), R.id.id_mapa_name));
    }

    @Test
    public void listTapSearchAndMyLocationMoveTheMap() throws Exception {
        loggedIn();
        onSol();
        open();
        TabHost tabs = stores.findViewById(R.id.tabhost);
        tabs.setCurrentTab(1);
        row(3).findViewById(R.id.id_points_layout_right).performClick();
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(41.3925, StoresActivity.mMap.getCameraPosition().target.latitude, 1e-6);

        ((SearchView) stores.findViewById(R.id.search_view)).setQuery("sevilla", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sierpes", text(row(0), R.id.id_mapa_name));
        assertEquals(37.3925, StoresActivity.mMap.getCameraPosition().target.latitude, 1e-6);

        stores.findViewById(R.id.id_my_location).performClick();
        assertEquals(40.4168, StoresActivity.mMap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void withoutPermissionTheStoresComeInTheServersOrder() throws Exception {
        loggedIn();
        open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(stores).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, stores.findViewById(R.id.id_my_location).getVisibility());
        assertEquals("Gran Vía", text(row(0), R.id.id_mapa_name));
        assertEquals("Paseo de Gracia", text(row(1), R.id.id_mapa_name));
        assertEquals("", text(row(1), R.id.id_mapa_distancia));
    }

    @Test
    public void unknownTokenLogsInAgainAndLoadsTheStores() throws Exception {
        loggedIn();
        LoyaltyServer.reset();
        open();
        assertEquals(4, StoresActivity.mMap.markers.size());
    }
}
