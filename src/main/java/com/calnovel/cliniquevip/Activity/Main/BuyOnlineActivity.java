/*
 * Shows the web store inside an embedded WebView, loading the fixed address held in the
 * web_store_link string resource. onCreate runs three steps in a fixed order: InitializeUI styles
 * the action bar and builds the progress dialog, LoadWebView attaches a client that uses that
 * dialog and starts loading, and configurarTitulos puts the activity label into a custom centred
 * title. Links stay inside the view, and the dialog is shown from each page start until that page
 * finishes. Back first goes back through the page history; after that, back and the home arrow
 * both return to MainActivity with a fade.
 */
package com.calnovel.cliniquevip.Activity.Main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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

import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BuyOnlineActivity extends BaseActivity {

    /**
     * Set in LoadWebView; onBackPressed relies on it to check whether there is page history left.
     */
    private WebView myWebView;
    /**
     * Created in InitializeUI and then used by the WebViewClient callbacks and by onDestroy.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {

        // Routes this activity's view inflation through ViewPump by wrapping the base context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Loads this activity's label from the package manager, places it in the custom_actionbar
     * title view and installs that view as the action bar content. A NameNotFoundException is only
     * logged.
     */
    private void configurarTitulos() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.custom_actionbar, null);

        // The custom title wraps its width, fills the bar's height and is centred with
        // Gravity.CENTER.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActivityInfo info = null;
        try {
            info = this.getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        String title = info.loadLabel(this.getPackageManager()).toString();
        TextView tv = customNav.findViewById(R.id.title);
        tv.setText(title);

        // DISPLAY_SHOW_CUSTOM makes the bar draw the custom view set next, while HOME and
        // HOME_AS_UP keep the up arrow shown.
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        this.getSupportActionBar().setCustomView(customNav, params);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_webshopping);

        // InitializeUI has to run before LoadWebView, since the WebViewClient attached there shows
        // and dismisses the dialog created here.
        this.InitializeUI();
        this.LoadWebView();

        this.configurarTitulos();
    }

    private void InitializeUI(){
        // Keeps the soft keyboard hidden when this window gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        // SRC_ATOP colours only the drawn pixels of the chevron, leaving its background
        // transparent.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setElevation(0.0f);
        this.progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog);
        // For API 19 and older, the dialog is given a transparent window background.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // An indeterminate dialog has no percentage; it only signals that a page is loading.
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage("Loading...");
    }

    private void LoadWebView()
    {
        this.myWebView = this.findViewById(R.id.id_webshopping_view);
        this.myWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled for the store pages, form input is not saved, and the app cache is
        // turned on.
        this.myWebView.getSettings().setSaveFormData(false);
        this.myWebView.getSettings().setAppCacheEnabled(true);
        this.myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads each followed link in this view and returns true, so no other app is asked
                // to open it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Called at every page start, redirects included; onPageFinished below hides the
                // dialog again.
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }
        });
        // The store address comes from resources rather than the intent, so every launch opens the
        // same page.
        String web_store = this.getString(R.string.web_store_link);
        this.myWebView.loadUrl(web_store);
    }

    @Override
    public void onBackPressed() {
        // Walks back through pages opened in the view before leaving this screen.
        if (this.myWebView.canGoBack()) {
            this.myWebView.goBack();

        } else {
            // With no page history left, starts MainActivity with a fade and finishes this
            // activity.
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home arrow skips the page history and always returns to MainActivity.
        if (id == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before destruction, in case a page was still loading.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
