/*
 * Shows program information pages in a WebView whose first address is a getinfolink request built
 * from the app code, the stored customer token and the device language. onCreate styles the action
 * bar and reads the token from the first Userdata entry stored as Gson JSON in SharedPreferences.
 * It then sets up the view so that every navigation goes through processUrl, which swaps any URL
 * containing "layout=faqs" for a getfaqlink request built the same way. From onResume until
 * onPause a connectivity receiver is registered, and it shows a dialog when the connection is
 * lost. Back and the home arrow both go to MyAccountActivity.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AboutProgramActivity extends BaseActivity {
    /**
     * Set by the network receiver on each broadcast and read by its delayed recheck.
     */
    private Context myContext;
    /**
     * Static field, assigned in onCreate and used by loadPendingUrl.
     */
    private static WebView myWebView;
    /**
     * Holds the last URL that processUrl loaded, after any FAQ replacement.
     */
    private String url_result;
    private String appcode;
    /**
     * Token of the first stored user, or an empty string when none is stored or that entry is
     * null.
     */
    private String customerToker;
    /**
     * Compares the text from NetworkUtil with three exact strings. Any other text matches neither
     * branch and does nothing.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            myContext = context;

            String status = NetworkUtil.getConnectivityStatusString(context);
            if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                Log.d("NET", "We have internet connection. Good to go.");
            } else if (status.equals("Not connected to Internet")) {
                Log.d("NET", "We have lost internet connection");
                final Dialog alertDialog = new Dialog(AboutProgramActivity.this);
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.setContentView(R.layout.custom_dialog_networkdetect);

                // The dialog is shown only while the activity is not finishing; its OK button
                // dismisses it.
                if(!AboutProgramActivity.this.isFinishing())
                {
                    //show dialog
                    alertDialog.show();
                }
                TextView buttonOk = alertDialog.findViewById(R.id.dialog_button_ok);
                buttonOk.setOnClickListener(v -> alertDialog.dismiss());

                try {
                    // The Handler uses the looper of the thread running onReceive and rechecks the
                    // status after 500 ms; a connected result is only logged.
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                        String statusRefresh = NetworkUtil.getConnectivityStatusString(myContext);

                        if (statusRefresh.equals("Wifi enabled") || statusRefresh.equals("Mobile data enabled")) {
                            Log.d("NET", "We have internet connection. Good to go.");
                        } else if (statusRefresh.equals("Not connected to Internet")) {
                        }
                    }, 500);
                }
                catch (Exception ex)
                {
                    Log.d("App", ex.getLocalizedMessage());
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads this activity's label from the package manager and shows it as a centred custom action
     * bar view; a NameNotFoundException only has its stack trace printed.
     */
    private void configurarTitulos() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_actionbar, null);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActivityInfo info = null;
        try {
            info = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = info.loadLabel(this.getPackageManager()).toString();
        TextView tv = customNav.findViewById(R.id.title);
        tv.setText(title);

        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        this.getSupportActionBar().setCustomView(customNav, params);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registers on each resume, and onPause unregisters, so network changes are observed only
        // while the screen is in the foreground.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.networkReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_about_program);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setElevation(0.0f);
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Colours the default bar title; configurarTitulos then sets the custom title view on top
        // of it.
        Spannable text = new SpannableString(this.getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        this.configurarTitulos();

        SharedPreferences sharedpref = getSharedPreferences("Userdata", MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<Userdata> opts = new ArrayList<>();
        // The "Userdata" key holds a JSON array of Userdata. When the key is absent, opts stays
        // empty and the token stays an empty string.
        String json = sharedpref.getString("Userdata", null);

        if (json != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> arrayList = gson.fromJson(json, type);
            opts.clear();
            opts.addAll(arrayList);

        }
        customerToker = "";
        // For example, a stored array whose first element has token "abc" gives customerToker
        // "abc".
        if(opts.size()>0) {
            if(opts.get(0)!= null) {
                customerToker = opts.get(0).getToken();
            }
        }
        appcode = this.getResources().getString(R.string.appcode);
        // Lifts all StrictMode thread checks on the thread running onCreate from this point on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            String apiURL = "https://api.example/apirest/mobile/customer/oauth.php?";
            // Values are appended as they are, with the language from the system configuration
            // rather than the app's own resources; appcode "A1", token "abc" and English give
            // "action=getinfolink&appcode=A1&customer_token=abc&language=en".
            apiURL += "action=getinfolink" + "&appcode=" + appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

            myWebView = this.findViewById(R.id.id_web_view);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setSaveFormData(false);
            // Lets page scripts open windows without a user gesture.
            myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    try {
                        processUrl(url, view);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });

            myWebView.loadUrl(apiURL);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }
    }

    /**
     * Records the URL in url_result. If it contains "layout=faqs", it builds a getfaqlink request
     * with the same app code, token and language and loads that instead; any other URL is loaded
     * unchanged. Exceptions are logged, not rethrown.
     */
    private void processUrl(String url, WebView view) throws IOException {
        try {

            this.url_result = url;
            Log.d("App", "Inside shouldOverrideUrlLoading with URL: " + this.url_result);

            if (this.url_result.contains("layout=faqs")) {
                String newUrl = "https://api.example/apirest/mobile/customer/oauth.php?";
                newUrl += "action=getfaqlink" + "&appcode=" + appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
                this.url_result = newUrl;

                view.loadUrl(this.url_result);
            } else {
                view.loadUrl(this.url_result);
            }


        } catch (Exception ex) {
            Log.d("App", ex.getLocalizedMessage());
        }

    }

    /**
     * Reloads whatever URL processUrl last stored in url_result.
     */
    private void loadPendingUrl() {
        Log.d("App", "Cargando url nueva: " + this.url_result);
        myWebView.loadUrl(this.url_result);
    }

    @Override
    public void onBackPressed() {

        // Back ignores the page history and always returns to MyAccountActivity.
        startActivity(new Intent(this, MyAccountActivity.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, MyAccountActivity.class);

            // NEW_TASK together with CLEAR_TASK empties the current task first, so
            // MyAccountActivity becomes its only activity.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(upIntent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
