/*
 * Stand-in for Google Maps' Marker: its place, texts and icon.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    /** The stand-in draws no info window. */
    public void showInfoWindow() {
    }
}
