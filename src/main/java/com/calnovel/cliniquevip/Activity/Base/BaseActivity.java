/*
 * Base activity that reports a screen view to the app's default Analytics tracker each time a
 * subclass starts, and tags that hit with a stored user id when one exists.
 */
package com.calnovel.cliniquevip.Activity.Base;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calnovel.cliniquevip.AnalyticsApplication;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();
        Tracker t = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        /* To set user id with tracker */
        SharedPreferences prefs = getSharedPreferences("user_batman", Context.MODE_PRIVATE);
        // The id is saved under a key with the same name as the preferences file; null means
        // nothing was saved, and then no user fields are set on the tracker or Firebase.
        String userId = prefs.getString("user_batman", null);
        if (userId != null) {
            t.set("CustomID", userId);
            t.setClientId(userId);

            AnalyticsApplication.mFirebaseAnalytics.setUserProperty("CustomID", userId);
        }
        // getClass() returns the running subclass, so each screen reports under its own simple
        // class name, for example RecoveryActivity.
        t.setScreenName(BaseActivity.this.getClass().getSimpleName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
