/*
 * Stand-in for Google Maps' UiSettings: the stand-in map draws no controls, so the settings
 * change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
