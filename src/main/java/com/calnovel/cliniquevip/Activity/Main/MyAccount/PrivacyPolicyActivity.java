/*
 * Shows a privacy page in a WebView. The request URL is built from the app code resource, the
 * saved user's token and the device language. onCreate sets the layout, then InitializeUI styles
 * the action bar, loosens the StrictMode thread policy and calls RetrievePrivacyLayout. That
 * method reads the token from the "Userdata" preferences into a field, builds the query, sets up
 * the WebView and starts the load.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrivacyPolicyActivity extends BaseActivity {

    //TOKEN
    private String customerToker ="";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shows the manifest label of this activity as a centred custom action bar view, and the new
     * display options replace every earlier flag.
     */
    private void configurarTitulos(){
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        PackageManager pm = getPackageManager();
        ActivityInfo activityInfo = null;
        try {
            activityInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, only the exception message is logged.
            Log.d("App", e.getLocalizedMessage());
        }
        String title = activityInfo.loadLabel(pm).toString();

        ((TextView)v.findViewById(R.id.title)).setText(title);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(v, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_personal_privacy);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.InitializeUI();
    }



    private void InitializeUI() {
        //SET THE NAVIGATION BAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        Drawable drawable = ContextCompat.getDrawable(PrivacyPolicyActivity.this, R.drawable.chevron_left);
        drawable.setColorFilter(ContextCompat.getColor(PrivacyPolicyActivity.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(PrivacyPolicyActivity.this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        this.configurarTitulos();

        // permitAll turns off every StrictMode thread check for the main thread from this point
        // on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.RetrievePrivacyLayout();
    }


    private void RetrievePrivacyLayout(){

        //GET THE LIST
        SharedPreferences prefs_data = getSharedPreferences("Userdata", MODE_PRIVATE);
        ArrayList<Userdata> userdataList = new ArrayList<Userdata>();
        String serializedObject = prefs_data.getString("Userdata", null);
        if (serializedObject != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {}.getType();
            Gson gson = new Gson();
            List<Userdata> _objects = gson.fromJson(serializedObject, type);
            userdataList.clear();
            userdataList.addAll(_objects);
        }
        // Gson maps a JSON null entry to a null element, so both the size and the first entry are
        // checked.
        if (!userdataList.isEmpty() && userdataList.get(0)!=null){
            customerToker = userdataList.get(0).getToken();
        }

        // The language comes from Resources.getSystem(), so it follows the device locale (for
        // example "en") rather than any locale set for the app alone.
        String url = "https://apicore.loyaltyhost.example/apirest/mobile/customer/oauth.php?action=getprivacylink&appcode=" + this.getResources().getString(R.string.appcode) + "&customer_token=" + customerToker +"&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();


        WebView wb = findViewById(R.id.id_web_view);
        // JavaScript is on, form data is not saved, and scripts may open windows without a user
        // gesture.
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setSaveFormData(false);
        wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Returning true after loadUrl keeps every link the page follows inside this WebView
        // instead of handing it to another app.
        wb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // Both page callbacks only pass on to the default WebViewClient behaviour.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

            }
        });

        // Starts loading asynchronously, so the page appears after this method has returned.
        wb.loadUrl(url);


    }

    @Override
    public void onBackPressed(){
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
