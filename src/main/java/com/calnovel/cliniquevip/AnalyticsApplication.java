package com.calnovel.cliniquevip;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application: starts Firebase and holds the analytics that every screen reports to.
 */
public class AnalyticsApplication extends Application {
    public static FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * The tracker for the app's Google Analytics property, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
