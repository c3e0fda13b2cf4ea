/*
 * Reads the member's token from the saved profile list and builds the FAQ request from the app
 * code, that token and the device language. The request is loaded in a WebView with JavaScript on.
 * Nothing is cached, so each time the screen is created the page is fetched again.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The programme's FAQ page, as the server serves it for the member, in a WebView.
 */
public class FAQActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_personal_terms);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stays empty when no profile is saved or the saved list is empty, so the request then
        // carries an empty customer_token.
        String customerToker = "";
        SharedPreferences sp = getSharedPreferences("Userdata", MODE_PRIVATE);
        String userdataString = sp.getString("Userdata", null);
        if (userdataString != null) {
            // The preference holds a JSON array of Userdata, and only its first entry is used.
            List<Userdata> usersdata = new Gson().fromJson(userdataString, new TypeToken<ArrayList<Userdata>>(){}.getType());
            if (!usersdata.isEmpty()) {
                customerToker = usersdata.get(0).getToken();
            }
        }
        WebView webView = findViewById(R.id.id_web_view);
        // Lets the served page run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebView without a client of its own hands link navigations to another app, while this
        // client keeps them inside the view.
        webView.setWebViewClient(new WebViewClient());
        // Resources.getSystem() gives the device's language, such as "es" or "en", not a language
        // the app may set for itself.
        webView.loadUrl("https://api.example/apirest/mobile/customer/oauth.php?action=getfaqlink&appcode=" + getResources().getString(R.string.appcode)
                + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
