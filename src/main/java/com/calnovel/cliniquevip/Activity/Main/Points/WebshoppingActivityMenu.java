/*
 * Shows the customer's web store in a WebView, inside a screen with a navigation drawer whose
 * header carries the profile and whose menu buttons come from stored permissions. On creation it
 * reads cached user data from SharedPreferences and refreshes profile, memberships, address and
 * permissions from the server with blocking calls on the main thread. When the server answers
 * "invalid_token" it logs in again with the saved credentials. It then builds the store URL from
 * token, language, email and, when allowed, the last known network location. A list of visited
 * URLs drives a custom back navigation and the choice between two toolbar layouts. A connectivity
 * receiver, active between onResume and onPause, warns when the connection is lost.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomListaElementos;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.Net.Utils.CircleImageView;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that it can receive the updates requested in InitializeUI.
 * onDestroy removes them.
 */
public class WebshoppingActivityMenu extends BaseActivity implements LocationListener {

    /**
     * Set on every connectivity broadcast so that the delayed re-check inside the receiver has a
     * context to query.
     */
    private Context myContext;
    private DrawerLayout drawer;
    private CircleImageView avatarMenu;
    /**
     * email, name, surname, avatar and customerToker are filled from the first stored Userdata by
     * RetrieveUserData. The token-refresh path in obtenerDatosPerfilConToken also overwrites name,
     * surname and email.
     */
    private String email;
    private String name;
    private String surname;
    private String avatar;
    private String customerToker;
    /**
     * Holds the last request URL built here. llamadaLogin sets it to the authentication URL, and
     * InitializeUI and the token-refresh path overwrite it with the banners URL.
     */
    private String jsonURl;

    @BindView(R.id.nav_logout)
    TextView logOut;

    /**
     * Created in InitializeUI and read by canGoBack, so canGoBack needs InitializeUI to have run
     * first.
     */
    private WebView myWebView;
    private Location locationValue;
    /**
     * Shown in onPageStarted and dismissed in onPageFinished and onDestroy, so one instance serves
     * every page load.
     */
    private ProgressDialog progressDialog;

    /**
     * Navigation history of the WebView. The first entry is the initial store URL,
     * shouldOverrideUrlLoading appends each link followed, and canGoBack removes the last entry
     * when it steps back. A size above one selects the gift toolbar in onPageStarted.
     */
    private ArrayList<String> urls = new ArrayList<>();

    /**
     * Registered for CONNECTIVITY_ACTION in onResume and unregistered in onPause. It runs on the
     * main thread, and NetworkUtil's status strings are compared against exact literals.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myContext = context;
            String status = NetworkUtil.getConnectivityStatusString(context);

            // A dialog appears only when the status is neither Wifi nor mobile data and equals
            // "Not connected to Internet". Any other status string falls through without a dialog
            // or log.
            if (!(status.equals("Wifi enabled") || status.equals("Mobile data enabled"))) {
                if (status.equals("Not connected to Internet")) {
                    Log.d("NET", "We have lost internet connection");
                    final Dialog dialog = new Dialog(WebshoppingActivityMenu.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog_networkdetect);
                    // Showing a dialog on a finishing activity makes the window manager throw, so
                    // the show is skipped in that case. The button below is still wired because
                    // the content view is already set.
                    if(! isFinishing())
                    {
                        dialog.show();
                    }
                    TextView dialogButtonOk = dialog.findViewById(R.id.dialog_button_ok);
                    dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        // Checks the connection again after 500 ms. Both outcomes only log or do
                        // nothing, so the dialog stays until the user dismisses it.
                        new Handler().postDelayed(() -> {
                            String status1 = NetworkUtil.getConnectivityStatusString(myContext);
                            if ((status1.equals("Wifi enabled") || status1.equals("Mobile data enabled"))) {
                                Log.d("NET", "We have internet connection. Good to go.");
                            } else if (status1.equals("Not connected to Internet")) {
                            }
                        }, 500);
                    }catch (Exception ex){
                        Log.d("App",ex.getLocalizedMessage());
                    }

                }
            }else {
                Log.d("NET", "We have internet connection. Good to go.");
            }
        }
    };


    /**
     * Asks for logout confirmation. On "yes" it closes the drawer, shows a progress dialog, signs
     * out of the Facebook SDK session and, after 1500 ms, runs ProceedWithLogoutLogic. "Cancel"
     * only dismisses the confirmation.
     */
    @OnClick(R.id.nav_logout)
    public void onClick() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_logout);
        dialog.show();
        TextView dialogButtonOk = dialog.findViewById(R.id.dialog_button_yes);
        dialogButtonOk.setOnClickListener(view -> {
            dialog.dismiss();
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

            final ProgressDialog progressDialog = new ProgressDialog(WebshoppingActivityMenu.this,
                    R.style.Theme_AppCompat_DayNight_Dialog);
            // On API 19 (KitKat) and below the progress dialog window gets a transparent
            // background. Newer versions keep the theme's background.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_log_out));

            if(! isFinishing())
            {
                progressDialog.show();
            }
            LoginManager.getInstance().logOut();

            // The same progressDialog instance is passed in so that the delayed step can dismiss
            // exactly the dialog shown here.
            new Handler().postDelayed(
                    () -> ProceedWithLogoutLogic(progressDialog),
                    1500);
        });

        TextView dialogButtonCancel = dialog.findViewById(R.id.dialog_button_cancel);
        // if button is clicked, close the custom dialog
        dialogButtonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Dismisses the progress dialog and sets firstlogin_complete to false. It then clears the
     * Usuario and Password preference files and starts LoginActivity. The Userdata, Perms, Address
     * and Memberships files are left as they are.
     */
    private void ProceedWithLogoutLogic(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        SharedPreferences.Editor editor = getSharedPreferences("my_preferences", MODE_PRIVATE).edit();
        editor.putBoolean("firstlogin_complete", false);
        editor.apply();

        // Borro las SharedPreferences de usuario y contraseña
        SharedPreferences usuario = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        usuario.edit().clear().apply();
        SharedPreferences pass = getSharedPreferences("Password", Context.MODE_PRIVATE);
        pass.edit().clear().apply();

        Intent intent = new Intent(WebshoppingActivityMenu.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the current task, this activity included, so
        // back from the login screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Metodo utilizado para el cambio de fuente
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Metodo que permite sustituir titulo de la toolbar por una vista personalizada.
     * Tambien controla el evento del boton del toolbar para volver atras.
     */
    private void configurarTitulos() {
        // Inflate your custom layout
        final View actionBarLayout = getLayoutInflater().inflate(R.layout.custom_actionbar, null);

        // Set up your ActionBar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Default toolbar: a custom centered title from nav_rewards, the hamburger icon as the
        // home indicator, and the drawer unlocked. It is reapplied whenever navigation returns to
        // the first store page.
        String actionBarText = getResources().getString(R.string.nav_rewards);
        ((TextView) actionBarLayout.findViewById(R.id.title)).setText(actionBarText);

        // Sets an untinted hamburger icon, which replaces the tinted one that InitializeUI
        // installed earlier.
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(actionBarLayout, params);

        // findViewById returns null when the layout has no back view, and the cast call would then
        // throw. The catch only logs, so the toolbar stays usable without the back handler.
        try {
            // Evento del boton back del toolbar
            ((ImageView) actionBarLayout.findViewById(R.id.back)).setOnClickListener(v->{
                configurarTitulos();
                onBackPressed();
            });
        }catch (Exception ex){
            Log.d("App",ex.getLocalizedMessage());
        }

        // Lets the user swipe the drawer open again after configurarTitulosRegalo locked it
        // closed.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    /**
     * Alternate toolbar used deeper in the store, such as cart and checkout. It shows a full-width
     * custom view with the nav_prize title, and only DISPLAY_SHOW_CUSTOM so the home/up indicator
     * is hidden. The drawer is locked closed so it cannot be swiped open.
     */
    private void configurarTitulosRegalo() {
        // Inflate your custom layout
        final View actionBarLayout = getLayoutInflater().inflate(R.layout.custom_actionbar_menu, null);

        // Set up your ActionBar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        String actionBarText = getResources().getString(R.string.nav_prize);
        ((TextView) actionBarLayout.findViewById(R.id.title)).setText(actionBarText);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(actionBarLayout, params);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Evento del boton back del toolbar
        ((ImageView) actionBarLayout.findViewById(R.id.back)).setOnClickListener(v->{
            // Restores the default toolbar before going back. canGoBack may switch to the gift
            // layout again when more history remains.
            configurarTitulos();
            onBackPressed();
        });
    }

    // Evento para el header del view cuando lo clicas.
    private void navigationHeaderToMyAccount(NavigationView navigationView) {
        // The header view at index 0 is the drawer's only header in this layout. A tap opens
        // MyAccountActivity and finishes this activity instead of stacking it.
        LinearLayout headerProfile = navigationView.getHeaderView(0).
                findViewById(R.id.id_nav_header_my_account);
        headerProfile.setOnClickListener(v -> {
            Intent intent = new Intent(this, MyAccountActivity.class);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            startActivity(intent);
            finish();
        });
    }

    // Evento para cargar todos los botones de la vista.
    private void menuButtons() {
        // Closes the drawer and builds the menu buttons from the stored Perms list. The list is
        // read back with a TypeToken because the generic type is erased at runtime.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Cargo la clase Perms desde el sharedpreferences para obtener los menuitems.
        SharedPreferences prefs = this.getSharedPreferences("Perms", Context.MODE_PRIVATE);
        ArrayList<Perms> list = new ArrayList<>();
        String json = prefs.getString("Perms", null);
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Perms>>() {
            }.getType();
            List<Perms> perms = gson.fromJson(json, type);
            list.clear();
            list.addAll(perms);
        }
        // Extraigo el array de menuitems de la clase perms y lo paso al custom adapter para los botones.
        JSONArray menuItems;
        // Relies on at least one stored Perms entry. InitializeUI arranges this by calling
        // obtenerDatosPerfilConToken before menuButtons. With an empty list, get(0) throws
        // IndexOutOfBoundsException.
        if (list.get(0) != null) {
            menuItems = list.get(0).getMenuItems();
            ListView listaElementos = findViewById(R.id.listaElementos);
            CustomListaElementos listAdapter = new CustomListaElementos(this, menuItems);
            listaElementos.setAdapter(listAdapter);
        }

    }

    // Lanza el endpoint de Login para comprobar token y cargar las SharedPreferences.
    private void llamadaLogin() throws IOException {

        // Missing username or password become empty strings. Each preference is read twice, once
        // to test for null and once to take the value.
        SharedPreferences prefs = this.getSharedPreferences("Usuario",
                Context.MODE_PRIVATE);

        String usuario = "";

        if (prefs.getString("Usuario", null) != null) {
            usuario = prefs.getString("Usuario", null);
        }

        prefs = this.getSharedPreferences("Password",
                Context.MODE_PRIVATE);

        String pass = "";

        if (prefs.getString("Password", null) != null) {
            pass = prefs.getString("Password", null);
        }

        String appcode = getResources().getString(R.string.appcode);
        // Uri.encode escapes characters such as '&' and '=' so the credentials cannot split the
        // query string.
        jsonURl = getResources().getString(R.string.authentication_request_url) + Uri.encode(usuario) + "&pass=" + Uri.encode(pass)
                + "&action=oauth&appcode=" + appcode;

        // Guardo los datos en el Sharedpreferences para el usuario
        SharedPreferences settings = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        // Writes the same values back; when nothing was stored before, empty strings are stored.
        // commit is synchronous, so later reads in the same call chain see the values.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Usuario", usuario);
        editor.commit();
        settings = getSharedPreferences("Password", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("Password", pass);
        editor.commit();


        // Llamada al endpoint de autenticación
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
                Builder()
                .permitAll().build();
        // permitAll removes the StrictMode network check, so the blocking request below can run on
        // the main thread without NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(policy);

        URL url = new URL(jsonURl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }
        String repuesta = null;
        String resultado = result.toString();
        // Each line read gets a '\n' appended, so this drops the final one. Max(0, …) keeps an
        // empty body at substring(0, 0). For example, a body "abc" becomes "abc\n" and then "abc"
        // again.
        repuesta = resultado.substring(0, Math.max(0, resultado.length() - 1));
        urlConnection.disconnect();
        JSONObject obj;
        try {
            // A body of 25 characters or fewer counts as a refused login and raises IOException
            // for the caller. Longer bodies are parsed as JSON.
            if (repuesta.length() > 25) {
                obj = new JSONObject(repuesta);

                // Perfil de usuario
                JSONObject usrdata = obj.getJSONObject("userdata");
                // Cargar en un array las membresías del usuario.
                ArrayList<Membership> memberslist = ParseMemberships(obj);
                // Direcciones del usuario
                ArrayList<Address> addresslist = SaveMembershipsParseAddress(obj, memberslist);
                // Guardo perfil y direcciones en Sharedpreferences.
                SaveUserdataAndPerms(obj, SaveAddressParseUserdata(usrdata, addresslist));
            } else {
                // A refused login: the caller's retry with the same token would only be refused again
                throw new IOException("login refused");
            }
        } catch (JSONException ex) {
            Log.d("App",ex.getLocalizedMessage());
        }
    }

    private ArrayList<Membership> ParseMemberships(JSONObject obj) throws JSONException {

        // Every membership needs all five keys. getInt and getString throw JSONException on a
        // missing key, which aborts the whole parse. An empty array yields an empty list.
        JSONArray membershipsArray = obj.getJSONArray("memberships");
        ArrayList<Membership> membershipsList = new ArrayList<>();
        for (int i = 0; i < membershipsArray.length(); i++) {

            JSONObject membershipJson = membershipsArray.getJSONObject(i);
             Integer brandID = membershipJson.getInt("brandID");
             String membership_name = membershipJson.getString("membership_name");
             String modify_date = membershipJson.getString("modify_date");
             String last_level = membershipJson.getString("last_level");
             String level = membershipJson.getString("level");

             membershipsList.add(new Membership(    brandID,
                     membership_name,
                     modify_date,
                     last_level,
                     level)
            );
        }
        return membershipsList;
    }


    /**
     * Saves the memberships first, so they persist even when the address object is missing or
     * malformed. It then wraps the single address object in a one-element list.
     */
    private ArrayList<Address> SaveMembershipsParseAddress(JSONObject obj, ArrayList<Membership> memberslist) throws JSONException {
        SaveMemberships(memberslist);
        ArrayList<Address> addresslist = new ArrayList<>();
        JSONObject address = obj.getJSONObject("address");
        addresslist.add(new Address(
                address.getString("address"),
                address.getString("country"),
                address.getString("state"),
                address.getString("city"),
                address.getInt("zipcode")
        ));
        return addresslist;
    }


    /**
     * Stores the address list, then builds one Userdata from the profile object. Only avatar is
     * optional and defaults to an empty string; every other key is required.
     */
    private ArrayList<Userdata> SaveAddressParseUserdata(JSONObject usrdata, ArrayList<Address> addresslist) throws JSONException {
        SharedPreferences.Editor editor;
        SharedPreferences settings;
        settings = getSharedPreferences("Address", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("Address", new Gson().toJson(addresslist));
        editor.commit();
        ArrayList<Userdata> userdatalist = new ArrayList<>();
        String avatar = "";
        if(usrdata.has("avatar")){
            avatar = usrdata.getString("avatar");
        }
        userdatalist.add(new Userdata(
                usrdata.getString("token"),
                usrdata.getString("email"),
                usrdata.getString("name"),
                usrdata.getString("surname"),
                usrdata.getString("birthday"),
                usrdata.getString("phone"),
                usrdata.getString("date_added"),
                usrdata.getString("status"),
                usrdata.getString("default_language"),
                avatar
        ));
        return userdatalist;
    }

    /**
     * Stores the userdata, then the perms. Here menu_items must be present, because getJSONArray
     * throws when it is missing, unlike the optJSONArray used in obtenerDatosPerfilConToken.
     */
    private void SaveUserdataAndPerms(JSONObject obj, ArrayList<Userdata> userdatalist) throws JSONException {
        SharedPreferences.Editor editor;
        SharedPreferences settings;
        settings = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("Userdata", new Gson().toJson(userdatalist));
        editor.commit();
        // Guardar Perms en Sharedpreferences //
        ArrayList<Perms> permslist = new ArrayList<>();
        // The key max-transactions contains a hyphen and must be read by that exact name.
        JSONObject perms = obj.getJSONObject("perms");
        // Parametros para ordenar el menú de la app.
        SavePerms(permslist, perms.getJSONArray("menu_items")
                , perms.getString("shopping_mode")
                , perms.getInt("notifications")
                , perms.getInt("location")
                , perms.getInt("max-transactions"));
    }

    /**
     * Fetches the profile for the given token with a blocking GET on the main thread. It stores
     * perms, memberships, address and userdata, in that order. An "invalid_token" answer triggers
     * a login with the saved credentials and a refetch with the new token.
     */
    private void obtenerDatosPerfilConToken(String appcode, String tok) throws IOException {
        // Cargar datos del perfil desde el endpoint
        String jsonStr2 = getResources().getString(R.string.get_users_request_url);

        // Uses the device system locale, not the app's configuration. Only "es" is sent as is; any
        // other language, for example "fr", is sent as "en".
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (language.equals("es")) {
            jsonStr2 = jsonStr2 + appcode + "&customer_token=" + tok + "&action=get_profile&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            jsonStr2 = jsonStr2 + appcode + "&customer_token=" + tok + "&action=get_profile&language=en";
        }
        StrictMode.ThreadPolicy policy2 = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy2);
        URL url2 = new URL(jsonStr2);
        HttpURLConnection urlConnection2 = (HttpURLConnection) url2.openConnection();
        JSONObject jsonObject;
        InputStream in2 = new BufferedInputStream(urlConnection2.getInputStream());
        BufferedReader reader2 = new BufferedReader(new InputStreamReader(in2, StandardCharsets.UTF_8));
        StringBuilder result2 = new StringBuilder();
        String line2;
        while ((line2 = reader2.readLine()) != null) {
            result2.append(line2).append('\n');
        }
        String resultado2 = result2.toString();
        resultado2 = resultado2.substring(0, Math.max(0, resultado2.length() - 1));

        // Si da Invalid token lo refrescamos y llamamos al metodo de nuevo.
        if(resultado2.equals("invalid_token")){
            try{
                // A refused login throws IOException, which the catch below logs. In that case the
                // reload and both refetches are skipped.
                llamadaLogin();
                SharedPreferences prefs = getSharedPreferences("Userdata",
                        Context.MODE_PRIVATE);
                ArrayList<Userdata> list = new ArrayList<>();
                String json = prefs.getString("Userdata", null);
                if (json != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Userdata>>() {
                    }.getType();
                    List<Userdata> userdatalist = gson.fromJson(json, type);
                    list.clear();
                    list.addAll(userdatalist);
                }
                    // Only a non-empty list updates the fields and token. Otherwise the refetch
                    // reuses the token that was just rejected.
                    if (list.size() > 0 && list.get(0) != null) {
                    name = list.get(0).getName();
                    surname = list.get(0).getSurname();
                    email = list.get(0).getEmail();
                    tok = list.get(0).getToken();
                }
                appcode = getResources().getString(R.string.appcode);

                    try {
                        // Refetches with the refreshed token. A further "invalid_token" answer
                        // repeats the login and refetch inside that nested call.
                        obtenerDatosPerfilConToken(appcode, tok);
                    }catch (IOException ex){
                    Log.d("App",ex.getLocalizedMessage());
                    }

                // The banners URL built here puts in the raw system language, with no "es"/"en"
                // mapping.
                jsonURl = getResources().getString(R.string.banners_request_url) + appcode + "&customer_token=" + tok + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

                // A second refetch with the same token, this time with its IOException handled by
                // the surrounding catch.
                obtenerDatosPerfilConToken(appcode, tok);

            }catch (IOException ex){
                Log.d("App",ex.getLocalizedMessage());
            }

        }
        // After a refresh the outer call still parses its own body. For "invalid_token" the
        // JSONObject constructor throws, the exception is printed, and the stored data is what the
        // nested calls saved.
        urlConnection2.disconnect();
        try {
            jsonObject = new JSONObject(resultado2);
            JSONObject userdata = jsonObject.getJSONObject("userdata");
            // Cargar en un array las membresías del usuario.
            ArrayList<Membership> memberslist = ParseMemberships(jsonObject);
            // Perms de usuario
            JSONObject perms = jsonObject.getJSONObject("perms");
            ArrayList<Perms> permslist = new ArrayList<>();
            // optJSONArray returns null when menu_items is missing, so the stored Perms may then
            // hold no menu items.
            SavePerms(permslist, perms.optJSONArray("menu_items")
                    , perms.getString("shopping_mode")
                    , perms.getInt("notifications")
                    , perms.getInt("location")
                    , perms.getInt("max-transactions"));
            // Membership del usuario
            SaveMemberships(memberslist);
            // Direcciones del usuario
            ArrayList<Address> addresslist = new ArrayList<>();
            // The address is stored before the profile. A malformed address object therefore
            // leaves the previously stored Userdata in place.
            SaveAddressForUser(jsonObject, addresslist);
            // Perfil de usuario
            ArrayList<Userdata> userdatalist = new ArrayList<>();
            SaveUserDataList(userdata, userdatalist);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Userdata from the profile object, with the avatar defaulting to an empty string,
     * and replaces the whole stored Userdata list with it.
     */
    private void SaveUserDataList(JSONObject userdata, ArrayList<Userdata> userdatalist) throws JSONException {
        String avatar = "";
        if (userdata.has("avatar")) {
            avatar = userdata.getString("avatar");
        }
        userdatalist.add(new Userdata(
                userdata.getString("token"),
                userdata.getString("email"),
                userdata.getString("name"),
                userdata.getString("surname"),
                userdata.getString("birthday"),
                userdata.getString("phone"),
                userdata.getString("date_added"),
                userdata.getString("status"),
                userdata.getString("default_language"),
                avatar
        ));
        SharedPreferences.Editor editor;
        SharedPreferences settings;
        settings = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("Userdata", new Gson().toJson(userdatalist));
        editor.commit();
    }

    /**
     * Reads the single address object and replaces the stored Address list with a one-element
     * list. zipcode follows the same getInt rule as in SaveMembershipsParseAddress.
     */
    private void SaveAddressForUser(JSONObject jsonObject, ArrayList<Address> addresslist) throws JSONException {
        JSONObject address = jsonObject.getJSONObject("address");
        addresslist.add(new Address(
                address.getString("address"),
                address.getString("country"),
                address.getString("state"),
                address.getString("city"),
                address.getInt("zipcode")
        ));
        SharedPreferences settings = getSharedPreferences("Address", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Address", new Gson().toJson(addresslist));
        editor.commit();
    }

    /**
     * Serializes the whole list with Gson under the key Memberships, replacing any earlier value.
     * commit blocks until the write finishes.
     */
    private void SaveMemberships(ArrayList<Membership> memberslist) {
        SharedPreferences settings = getSharedPreferences("Memberships", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Memberships", new Gson().toJson(memberslist));
        editor.commit();
    }

    /**
     * Appends one Perms to the given list and stores the whole list. Callers pass a new empty
     * list, so the stored list has exactly one element, the one menuButtons reads at index 0.
     */
    private void SavePerms(ArrayList<Perms> permslist, JSONArray menuItems, String shopping_mode, Integer notifications, Integer location, Integer max_transactions) {
        permslist.add(new Perms(
                menuItems,
                shopping_mode,
                notifications,
                location,
                max_transactions));
        SharedPreferences settings = getSharedPreferences("Perms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Perms", new Gson().toJson(permslist));
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilterNet = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration is paired with the unregister in onPause. CONNECTIVITY_ACTION is a sticky
        // broadcast, so registering delivers the current state at once, and the offline dialog can
        // appear on each resume while disconnected.
        registerReceiver(networkReceiver, intentFilterNet);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Dismissing a still-showing dialog before super.onDestroy avoids leaking its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_webshopping_menu);
        // Keeps the soft keyboard hidden when the screen opens, even if a field would take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InitializeUI();
    }

    /**
     * Order matters here. The drawer field must be set before configurarTitulos, and
     * RetrieveUserData must fill customerToker before the profile fetch. The profile fetch stores
     * the Perms that menuButtons then reads.
     */
    private void InitializeUI() {
        ButterKnife.bind(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        // The span covers the whole title, so the entire text takes the verde_texto_hello color.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's home icon. Both accessibility descriptions use the
        // same string.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.nada_en_absoluto, R.string.nada_en_absoluto);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable drawableNew = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        drawableNew.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawableNew);
        getSupportActionBar().setElevation(0);
        SharedPreferences prefs = getSharedPreferences("Userdata",
                Context.MODE_PRIVATE);
        ArrayList<Userdata> list = new ArrayList<>();
        String json = prefs.getString("Userdata", null);
        // Fills list and the name, surname, email, token and avatar fields from the cached
        // Userdata. These values were read before any server refresh.
        RetrieveUserData(list, json);
        String appcode = getResources().getString(R.string.appcode);

        try {
            // A blocking network call. An IOException is only logged, and the screen continues
            // with the cached fields.
            obtenerDatosPerfilConToken(appcode, customerToker);
        }catch (IOException ex){
            Log.d("App",ex.getLocalizedMessage());
        }

        jsonURl = getResources().getString(R.string.banners_request_url);
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();

        if (language.equals("es")) {
            jsonURl = jsonURl + appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            jsonURl = jsonURl + appcode + "&customer_token=" + customerToker + "&language=en";
        }

        // The header views live in header index 0. The avatar view is tinted before any image
        // loads.
        View hView = navigationView.getHeaderView(0);
        avatarMenu = hView.findViewById(R.id.id_profile_img);
        avatarMenu.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        // Glide loads the avatar only when one is stored. The circular overlay appears only in
        // that case.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarMenu);
            ImageView circleImageView = hView.findViewById(R.id.id_profile_img_circle);
            circleImageView.setVisibility(View.VISIBLE);
        }
        TextView email_navigation = hView.findViewById(R.id.id_text_email);
        email_navigation.setText(email);
        TextView name_navigation = hView.findViewById(R.id.id_text_namesurname);

        // Formats the display name. It joins name and surname, lowercases the result and splits on
        // single spaces, so double spaces give empty tokens. For example, "ANA  maria" plus
        // "LOPEZ" gives ["ana","","maria","lopez"], and the display text is "Ana Maria Lopez "
        // with a trailing space.
        String[] separated = name.concat(" " + surname).toLowerCase().split(" ");
        List<String> list2 = new ArrayList<>(Arrays.asList(separated));
        // Removes empty tokens and rebuilds the array after each removal. The element that shifts
        // into index i is not checked again, but the isEmpty test in the next loop skips any empty
        // token left behind.
        for (int i = 0; i < separated.length; i++) {
            if (separated[i].equals("")) {
                list2.remove(separated[i]);
                separated = (String[]) list2.toArray(new String[separated.length - 1]);
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String nameWord : separated) {
            if (!TextUtils.isEmpty(nameWord)) {
                // The word is non-empty here, so substring(0, 1) always has a character to
                // capitalize.
                String namePartUpper = nameWord.substring(0, 1).toUpperCase() + nameWord.substring(1);
                stringBuilder.append(namePartUpper + " ");
            }
        }
        name_navigation.setText(stringBuilder.toString());
        navigationHeaderToMyAccount(navigationView);
        menuButtons();
        configurarTitulos();
        // Rebuilds list from the json read before the profile refresh. The token and email used
        // for the store URL are therefore the cached ones, not values saved during this call.
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> userdatalist = gson.fromJson(json, type);
            list.clear();
            list.addAll(userdatalist);
        }
        progressDialog = new ProgressDialog(WebshoppingActivityMenu.this,
                R.style.Theme_AppCompat_DayNight_Dialog);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");

        myWebView = findViewById(R.id.id_webshopping_view);
        // JavaScript is on for the store pages. Form data is not saved in the WebView.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setSaveFormData(false);
        // Relies on at least one cached Userdata. With none, list is empty and get(0) throws.
        if (list.get(0) != null) {
            String customerToken = list.get(0).getToken();
            String emailCustomer = list.get(0).getEmail();
            String actualURL = "";
            myWebView.getSettings().setAppCacheEnabled(true);
            // The store URL carries the token, the system language, a fixed brand and the email,
            // concatenated without encoding.
            actualURL = "https://store.example/?token=" + customerToken + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage() + "&brand=01&user=" + emailCustomer;
            // Without location permission the request is made with request code 1, and the URL on
            // this run has no coordinates.
            if (!checkLocationPermission()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Each available provider reports every 2000 ms or 50 m to onLocationChanged. When
                // both are present, the last known GPS fix overwrites the network one, and either
                // may be null.
                locationValue = new Location("");
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 50, this);
                    locationValue = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, this);
                    locationValue = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                // The coordinates come only from the last known network location. When that is
                // null, getLatitude throws, the catch logs it, and the URL stays without coords.
                try {
                    LocationManager locationManager2 = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Location location = locationManager2.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    actualURL = actualURL + "&coords={\"latitude\":\"" + location.getLatitude() + "\",\"longitude\":\"" + location.getLongitude() + "\"}";
                } catch (Exception ex) {
                    Log.d("App", ex.getLocalizedMessage());
                }
            }
            urls.add(actualURL);
            // Follows every link inside the WebView itself. Returning true after loadUrl keeps
            // navigation in-app, and each followed URL is appended to urls for canGoBack.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    view.loadUrl(urlNewString);
                    // withoutQuery keeps the token and email in the query out of the log.
                    Log.d("App", "shouldOverrideUrlLoading: " + withoutQuery(urlNewString));
                    urls.add(urlNewString);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Both if/else blocks run, so the second one decides the toolbar. For example,
                    // a first page whose URL contains "cart" while urls has one entry ends with
                    // the default toolbar.
                    Log.d("App", "onPageStarted: " + withoutQuery(myWebView.getUrl()));
                    if (myWebView.getUrl().contains("cart") || myWebView.getUrl().contains("shipping_address") || myWebView.getUrl().contains("checkout")) {
                        configurarTitulosRegalo();
                    } else {
                        configurarTitulos();
                    }
                    if (urls.size() > 1) {
                        configurarTitulosRegalo();
                    } else {
                        configurarTitulos();
                    }
                    // Shows the progress dialog on every page start. onPageFinished hides it.
                    progressDialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            // Loads only on Wifi or mobile data. Offline, the WebView stays empty, and the
            // connectivity receiver does not load it later.
            String status1 = NetworkUtil.getConnectivityStatusString(getApplicationContext());
            if (status1.equals("Wifi enabled") || status1.equals("Mobile data enabled")) {
                myWebView.loadUrl(actualURL);
            }
        }


    }

    // Quita la query de la URL para no escribir el token ni el email en el log.
    private static String withoutQuery(String url) {
        // A null URL returns null. Otherwise everything from the first '?' is cut off, so
        // "shop/page?token=x" becomes "shop/page", and a URL without '?' is returned unchanged.
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    public boolean checkLocationPermission() {
        // True only when ACCESS_FINE_LOCATION is granted to this app or its caller.
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Parses the stored Userdata list when present and copies the first entry's fields into this
     * activity. A null or empty list leaves the fields unchanged.
     */
    private void RetrieveUserData(ArrayList<Userdata> list, String json) {
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> userdatalist = gson.fromJson(json, type);
            list.clear();
            list.addAll(userdatalist);
        }

        if (list.size() > 0 && list.get(0) != null) {
            name = list.get(0).getName();
            surname = list.get(0).getSurname();
            email = list.get(0).getEmail();
            customerToker = list.get(0).getToken();
            avatar = list.get(0).getAvatar();
        }
    }

    /**
     * Controla el evento del back fisico de android
     */
    @Override
    public void onBackPressed() {
        // Does not call super. When canGoBack handles the step the activity stays; otherwise it
        // finishes with the fade animation.
        boolean b = canGoBack();
        if (!b) {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        }
    }

    /**
     * Decides whether back stays in the WebView. Offline, or with no page loaded, it returns false
     * and the caller finishes the activity. Each URL rule below is checked in order, and the first
     * match wins.
     */
    public boolean canGoBack() {
        String status = NetworkUtil.getConnectivityStatusString(getApplicationContext());

        if ((status.equals("Wifi enabled") || status.equals("Mobile data enabled")) && myWebView.getUrl() != null) {

            // The product catalogue page always exits the activity on back.
            if (myWebView.getUrl().contains("?mod=catalogue&layout=products")) {
                return false;
            }

            // From the shipping address page with history, it loads the previous URL and drops the
            // current one. loadUrl from the app does not pass through shouldOverrideUrlLoading, so
            // it is not appended again.
            if (urls.size() > 1 && myWebView.getUrl().contains("?mod=catalogue&layout=shipping_address")) {
                myWebView.loadUrl(urls.get(urls.size() - 2));
                urls.remove(urls.size() - 1);
                return true;
            }

            // Any URL with a fragment exits on back.
            if (myWebView.getUrl().contains("#")) {
                return false;
            }

            // The initial store URL exits. With a single entry, get(size - 2) throws
            // IndexOutOfBoundsException, which is caught before returning false.
            if (myWebView.getUrl().contains("/?token=")) {
                try {
                    myWebView.loadUrl(urls.get(urls.size() - 2));
                    urls.remove(urls.size() - 1);
                } catch (Exception ex) {
                    Log.d("App", ex.getLocalizedMessage());
                }
                return false;
            }

            // At the first page the default toolbar is restored and the activity exits.
            if (urls.size() == 1) {
                configurarTitulos();
                return false;
            }

            // Deeper pages step back one entry. For example, urls [A, B, C] loads B and leaves [A,
            // B].
            configurarTitulosRegalo();

            try {
                myWebView.loadUrl(urls.get(urls.size() - 2));
                urls.remove(urls.size() - 1);
            } catch (Exception ex) {
                Log.d("App", "Exception during back button");
                Log.d("App", ex.getLocalizedMessage());
                // If stepping back fails, it reloads the current page and empties the history.
                myWebView.loadUrl(myWebView.getUrl());
                urls.clear();
            }

            return true;
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button follows the same back rules as the hardware back key. The event
        // is still passed to super afterward.
        if (id == android.R.id.home) {
            boolean b = canGoBack();
            if (!b) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix. The store URL is built once in InitializeUI, so later fixes do not
        // change it.
        locationValue = location;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Opens the system location settings each time a provider this activity requested gets
        // disabled.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
