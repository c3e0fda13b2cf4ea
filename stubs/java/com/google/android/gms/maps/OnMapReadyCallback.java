/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the real map is drawn by Google Play
 * services, which no machine here has. Only what the app calls; the map keeps markers and camera.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
