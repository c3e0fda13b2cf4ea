/*
 * Shows a terms-and-conditions page in a WebView whose address is fetched from a server when the
 * activity is created. onCreate sets the layout and calls InitializeUI, which styles the action
 * bar, swaps in a custom title view labelled from the manifest, and finally calls
 * RetrieveTermsLink. That method takes the customer token from the user list stored in shared
 * preferences. It sends the token with the app code and device language in a blocking HTTP request
 * on the calling thread, then loads the response body into the WebView as a URL. Back and the
 * toolbar home arrow both close the activity with a fade.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TermsConditionsActivity extends BaseActivity {
    /**
     * Token sent in the terms request; it stays empty when no stored user is found, so the
     * customer_token parameter is then sent with no value.
     */
    private String customerToker = "";
    //================================================================================
    //  Contexto de ejecucion
    //================================================================================
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
    //================================================================================
    //  Titulo
    //================================================================================
    private void configurarTitulos(){
        // Inflates the custom title view without a parent; the layout params center it and let it
        // fill the bar's height.
        LayoutInflater inflater = LayoutInflater.from(this);
        View customActionbar = inflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams layout =  new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        PackageManager manager = this.getPackageManager();
        ActivityInfo info = null;
        try {
            // Looks up this activity's manifest entry so its label can serve as the visible title.
            info = manager.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        String title = info.loadLabel(manager).toString();
        TextView titleactionBar = customActionbar.findViewById(R.id.title);
        titleactionBar.setText(title);
        // setDisplayOptions replaces every option at once, and DISPLAY_SHOW_TITLE is not among
        // them, so the green standard title set in InitializeUI is hidden and only the custom view
        // and the up arrow show.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(customActionbar,layout);
    }
    //================================================================================
    //  Estado de la vista
    //================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades in on entry; the same animation pair is set again when the activity closes.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_personal_terms);
        InitializeUI();
    }
    //================================================================================
    //  Inicializacion
    //================================================================================

    private void InitializeUI() {
        // Keeps the soft keyboard hidden when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        // Tints the chevron with the app green using SRC_ATOP, so only the drawable's opaque
        // pixels take the color.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        upArrow.setColorFilter(ContextCompat.getColor(this,R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Colors the whole standard title green; configurarTitulos then hides it and shows the
        // custom view instead.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        configurarTitulos();
        // Runs after setContentView in onCreate because it looks up the WebView from that layout.
        RetrieveTermsLink();
    }
    //================================================================================
    //  Vista Terminos y Condiciones
    //================================================================================
    private void RetrieveTermsLink() {
        // Lets this thread perform the blocking network call below without a StrictMode rejection;
        // the policy stays set on the thread afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            SharedPreferences sp = this.getSharedPreferences("Userdata", MODE_PRIVATE);
            List<Userdata> usersdata = new ArrayList<Userdata>();
            // The value is a JSON array of Userdata, stored under "Userdata" in a private
            // preferences file of the same name; it is null when nothing has been saved, which
            // leaves the list empty.
            String userdataString = sp.getString("Userdata", null);
            if (userdataString != null) {
                Type type = new TypeToken<ArrayList<Userdata>>(){}.getType();
                List<Userdata> temp = new Gson().fromJson(userdataString, type);
                usersdata.clear();
                usersdata.addAll(temp);
            }
            // Only the first stored user supplies the token; an empty list or a null first entry
            // leaves customerToker unchanged.
            if (usersdata.size() > 0 && usersdata.get(0) != null) {
                customerToker = usersdata.get(0).getToken();
            }
            String appcode = getResources().getString(R.string.appcode);
            // The language comes from the system configuration rather than the app's resources, so
            // it is the device language code, such as "es" or "en".
            String languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
            // Parameters are joined into the query as they are, with no URL encoding.
            URL url = new URL("https://api.example/apirest/mobile/customer/oauth.php?action=gettermslink&appcode="+appcode+"&customer_token="+customerToker+"&language="+languageCode);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            // Writes a fixed text body and closes the writer before any response is read.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write("Resource content");
            wr.close();

            // A status of 400 or above makes getInputStream throw an IOException, which lands in
            // the handler below and leaves the WebView with nothing loaded.
            conn.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line terminators, so a body spread over several lines is joined into
            // one string without separators.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // The response body is the terms page URL
            String termsUrl = String.valueOf(response);

            WebView webView = findViewById(R.id.id_web_view);
            // JavaScript is enabled for the loaded page, and form data saving is turned off.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSaveFormData(false);

            webView.setWebViewClient(new WebViewClient() {

                // Every link followed from the page loads in this same WebView; returning true
                // tells WebView the navigation has been handled here.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                // Both page callbacks only delegate to the superclass.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

            });

            // Loads the body exactly as received; an empty body gives an empty URL.
            webView.loadUrl(termsUrl);

        } catch (MalformedURLException e) {
            // Each failure is only logged; the activity stays open with an empty WebView.
            Log.d("App", e.getLocalizedMessage());
        } catch (ProtocolException e) {
            Log.d("App", e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }
    //================================================================================
    //  Interaccion Topbar
    //================================================================================
    @Override
    public void onBackPressed() {
        // Finishes directly, without calling super.onBackPressed, so the fade pair applies to the
        // exit.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the activity the same way back does; any other item goes to
        // the superclass.
        if (id ==  android.R.id.home){
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
