package com.calnovel.cliniquevip.Activity.Login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook access token and the Facebook user's info in the "facebook" preferences.
 * The constructor only keeps the activity, since LoginActivity makes this before it has a context.
 */
public class PrefUtil {
    private final Activity activity;

    public PrefUtil(Activity activity) {
        this.activity = activity;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("facebook", Context.MODE_PRIVATE);
    }

    public void saveAccessToken(String token) {
        prefs().edit().putString("fb_access_token", token).apply();
    }

    public void clearToken() {
        prefs().edit().clear().apply();
    }

    public void saveFacebookUserInfo(String first_name, String last_name, String email, String gender, String profileURL) {
        prefs().edit()
                .putString("fb_first_name", first_name)
                .putString("fb_last_name", last_name)
                .putString("fb_email", email)
                .putString("fb_gender", gender)
                .putString("fb_profileURL", profileURL)
                .apply();
    }
}
