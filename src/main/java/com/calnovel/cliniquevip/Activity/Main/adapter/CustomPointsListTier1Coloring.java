/*
 * Defers one colorTier1 call on a CustomPointsList. The constructor captures the adapter and
 * eleven values by reference without checking them, and run forwards them in the same order, so
 * the moment of the call is set by whoever runs this.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Runnable that keeps the values it is built with and, when run, hands them to
 * colorTier1 on the held CustomPointsList.
 */
public final class CustomPointsListTier1Coloring implements Runnable {
    /**
     * A strong reference, so the adapter stays reachable while this runnable is pending.
     */
    private final CustomPointsList adapter;
    private final Drawable defaultLayer;
    private final String colorDefault;
    private final Drawable activatedLayer;
    private final String colorActivated;
    private final String label;
    private final TextView tierLabel;
    /**
     * Boxed bounds are kept as given; a null reaches colorTier1 untouched.
     */
    private final Integer minVal;
    private final Integer maxVal;
    private final TextView tierLevel;
    private final Integer order;
    private final ImageView knob;

    public CustomPointsListTier1Coloring(CustomPointsList adapter, Drawable defaultLayer, String colorDefault, Drawable activatedLayer, String colorActivated, String label, TextView tierLabel, Integer minVal, Integer maxVal, TextView tierLevel, Integer order, ImageView knob) {
        this.adapter = adapter;
        this.defaultLayer = defaultLayer;
        this.colorDefault = colorDefault;
        this.activatedLayer = activatedLayer;
        this.colorActivated = colorActivated;
        this.label = label;
        this.tierLabel = tierLabel;
        this.minVal = minVal;
        this.maxVal = maxVal;
        this.tierLevel = tierLevel;
        this.order = order;
        this.knob = knob;
    }

    @Override
    public final void run() {
        // Order matches the constructor minus the adapter; keep it matched to colorTier1's
        // parameters.
        this.adapter.colorTier1(this.defaultLayer, this.colorDefault, this.activatedLayer, this.colorActivated, this.label, this.tierLabel, this.minVal, this.maxVal, this.tierLevel, this.order, this.knob);
    }
}
