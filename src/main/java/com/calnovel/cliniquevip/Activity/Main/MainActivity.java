/*
 * Drives the signed-in home screen: a drawer whose header shows the cached user and whose menu
 * comes from the stored permission data, plus a banner list loaded from the server. onCreate reads
 * the cached Userdata store into fields, fetches the profile with the customer token and builds
 * the banner URL in jsonURl. The connectivity receiver registered in onResume then loads banners
 * when online, or shows the last cached banner body when offline. Profile and banner requests that
 * answer invalid_token call llamadaLogin with the stored credentials, which rewrites the
 * Memberships, Address, Userdata and Perms stores, and then repeat with the new token. Every
 * request here runs synchronously on the calling thread after StrictMode is relaxed, and logout
 * clears the credential stores before returning to LoginActivity.
 */
package com.calnovel.cliniquevip.Activity.Main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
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
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomHomeListAdapter;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements Serializable {

    /**
     * Cached profile of the signed-in user, filled from the Userdata store in onCreate and again
     * after a re-login; customerToker is the token put in every profile and banner URL, and
     * jsonURl is the banner URL that getDataCallBannerList reads, so it must be built before the
     * first banner load.
     */
    private String email, name, surname, customerToker,avatar,jsonURl;
    /**
     * Header avatar view, looked up in onCreate and reused by the re-login paths to reload the
     * image into it.
     */
    private CircleImageView avatarMenu;
    /**
     * Context of the last connectivity broadcast, kept for the delayed recheck posted from the
     * receiver.
     */
    private Context myContext;
    @BindView(R.id.logoutView)
    LinearLayout logOut;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. CONNECTIVITY_ACTION is a sticky broadcast, so registering normally
     * delivers the current state at once, and this is the path that loads the banners, since
     * onCreate does not.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

                myContext = context;
                String status = NetworkUtil.getConnectivityStatusString(context);

                // Only these exact strings from NetworkUtil count as online and only the third
                // counts as offline; any other status string does nothing.
                if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {

                    Log.d("NET", "We have internet connection. Good to go.");

                    // The header click handler and the drawer menu are rebuilt on each online
                    // broadcast so they reflect the Perms store, which the profile request may
                    // have rewritten.
                    final NavigationView navigationView = findViewById(R.id.nav_view);
                    navigationHeaderToMyAccount(navigationView);

                    menuButtons();

                    // Any failure of the banner request, including a network error, is dropped
                    // here so the receiver never throws.
                    try {
                        getBannersJSONCall();

                    } catch (Exception e) {
                    }

                } else if (status.equals("Not connected to Internet")) {
                    // Shows the banner body cached by the last successful online load before
                    // warning about the lost connection.
                    getDataCallBannerListOFFLINE();

                    Log.d("NET", "We have lost internet connection");
                    final Dialog builderNETWORK = new Dialog(MainActivity.this);
                    builderNETWORK.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    builderNETWORK.setContentView(R.layout.custom_dialog_networkdetect);
                    // The dialog is only shown while the activity is alive, since showing a window
                    // for a finishing activity fails.
                    if (!isFinishing()) {
                        builderNETWORK.show();
                    }
                    TextView okBUTTON = builderNETWORK.findViewById(R.id.dialog_button_ok);
                    okBUTTON.setOnClickListener(v -> builderNETWORK.dismiss());

                    try {
                        final Handler handler = new Handler();
                        // Rechecks connectivity half a second later; a restored connection is only
                        // logged, and the banners reload on the next broadcast instead.
                        handler.postDelayed(() -> {
                            String statusRefresh = NetworkUtil.getConnectivityStatusString(myContext);

                            if (statusRefresh.equals("Wifi enabled") || statusRefresh.equals("Mobile data enabled")) {
                                Log.d("NET", "We have internet connection. Good to go.");
                            }


                        }, 500);
                    } catch (Exception e) {
                        Log.d("App", e.getLocalizedMessage());
                    }
                }
            }
        };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so view inflation in this activity goes through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the action bar title with a custom centred view whose text is this activity's label
     * read from the package manager, keeping the home and up display options so the drawer toggle
     * stays visible.
     */
    private void configurarTitulos() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View vista = inflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        PackageManager packageManager = this.getPackageManager();
        ActivityInfo activityInfo = null;
        try {
            activityInfo = packageManager.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        final String s = activityInfo.loadLabel(packageManager).toString();
        TextView tvTitle = vista.findViewById(R.id.title);


        tvTitle.setText(s);
        // DISPLAY_SHOW_CUSTOM is what makes the custom view appear; without it only the default
        // title would show.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(vista, params);
    }

    /**
     * Signs in again with the username and password kept in the Usuario and Password stores and
     * saves the server's answer into four stores: Memberships (one entry per array item), and
     * single-element lists for Address, Userdata and Perms, each as Gson JSON. Throws IOException
     * on a network error or a refused login; a JSONException is printed and swallowed, so stores
     * committed before the failing key keep their new values while later ones keep their old ones.
     */
    private void llamadaLogin() throws IOException {

        SharedPreferences prefsEMAIL = getSharedPreferences("Usuario", MODE_PRIVATE);
        String username = "";
        // A missing entry becomes an empty string, which is still sent and then saved back below.
        if (prefsEMAIL.getString("Usuario", null)!=null){username=prefsEMAIL.getString("Usuario", null);}
        SharedPreferences prefsPASSWORD = getSharedPreferences("Password", MODE_PRIVATE);
        String password = "";
        if (prefsPASSWORD.getString("Password", null)!=null){password=prefsPASSWORD.getString("Password", null);}

        // The encoded username is appended directly to the resource string, so that string has to
        // end where the username value begins; URL encoding keeps characters such as & or spaces
        // in the credentials from splitting the query.
        String urlString = getResources().getString(R.string.authentication_request_url)+URLEncoder.encode(username, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&action=oauth&appcode=" + getResources().getString(R.string.appcode);
        SharedPreferences.Editor editor = getSharedPreferences("Usuario", MODE_PRIVATE).edit();
        editor.putString("Usuario", username);
        editor.commit();
        SharedPreferences.Editor editor2 = getSharedPreferences("Password", MODE_PRIVATE).edit();
        editor2.putString("Password", password);
        editor2.commit();
        // Relaxing the thread policy lets this blocking request run on the calling thread without
        // StrictMode rejecting the network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line = null;
        // readLine drops line breaks, so each line gets a newline back; the body therefore always
        // ends with an extra newline.
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }
        String resultado =  result.toString();
        // Drops that final newline so the text can be parsed or compared; Math.max keeps an empty
        // response as an empty string instead of a negative index.
        String jsonSinUltimoCaracter = resultado.substring(0, Math.max(0, resultado.length() - 1));

        connection.disconnect();
        try {

            // Answers of 25 characters or fewer are taken as a refusal; for example a 13-character
            // invalid_token reply goes to the else branch and the IOException, while a full JSON
            // profile passes.
            if (jsonSinUltimoCaracter.length()>25) {

                JSONObject jObject = new JSONObject(jsonSinUltimoCaracter);
                JSONObject userdata = jObject.getJSONObject("userdata");

                //Memberships
                ArrayList<Membership> memberships = new ArrayList<>();
                // getInt and getString throw when a key is missing or has the wrong type, which
                // ends the whole parse in the JSONException handler.
                JSONArray Jmemberships = jObject.getJSONArray("memberships");
                for (int i = 0; i < Jmemberships.length(); i++) {
                    JSONObject myMembership = Jmemberships.getJSONObject(i);
                    Integer brandID = myMembership.getInt("brandID");
                    String membership_name= myMembership.getString("membership_name");
                    String modify_date= myMembership.getString("modify_date");
                    String last_level= myMembership.getString("last_level");
                    String level= myMembership.getString("level");
                    memberships.add(new Membership(brandID,membership_name,modify_date,last_level,level));
                }
                SharedPreferences.Editor editor3 = getSharedPreferences("Memberships", MODE_PRIVATE).edit();
                editor3.putString("Memberships", new Gson().toJson(memberships));
                editor3.commit();

                // Only one address object is read; it is still stored as a list so readers can use
                // the same list type as the other stores.
                ArrayList<Address> address = new ArrayList<>();
                JSONObject addressJSON = jObject.getJSONObject("address");
                String address_A = addressJSON.getString("address");
                String country = addressJSON.getString("country");
                String state = addressJSON.getString("state");
                String city = addressJSON.getString("city");
                Integer zipcode = addressJSON.getInt("zipcode");
                address.add(new Address(address_A,country,state,city,zipcode));

                SharedPreferences.Editor editor5 = getSharedPreferences("Address", MODE_PRIVATE).edit();
                editor5.putString("Address", new Gson().toJson(address));
                editor5.commit();

                //Userdata
                ArrayList<Userdata> UserData = new ArrayList<>();

                // avatar is the only optional user field and defaults to an empty string; every
                // other user key is required.
                String avatar = "";
                if(userdata.has("avatar")) {
                    avatar = userdata.getString("avatar");
                }
                String token = userdata.getString("token");
                String email = userdata.getString("email");
                String name = userdata.getString("name");
                String surname = userdata.getString("surname");
                String birthday = userdata.getString("birthday");
                String phone = userdata.getString("phone");
                String date_added = userdata.getString("date_added");
                String statusU = userdata.getString("status");
                String default_language = userdata.getString("default_language");

                UserData.add(new Userdata(token,email,name,surname,birthday,phone,date_added,statusU,default_language,avatar));
                SharedPreferences.Editor editorUserdata = getSharedPreferences("Userdata", MODE_PRIVATE).edit();
                editorUserdata.putString("Userdata", new Gson().toJson(UserData));
                editorUserdata.commit();

                // menu_items is kept as a raw JSONArray inside Perms; menuButtons later hands it
                // to the drawer list adapter.
                ArrayList<Perms> perms = new ArrayList<>();
                JSONObject permsJSONOBJECT = jObject.getJSONObject("perms");
                JSONArray menu_itemsPerfil = permsJSONOBJECT.getJSONArray("menu_items");
                String shopping_mode = permsJSONOBJECT.getString("shopping_mode");
                Integer notifications = permsJSONOBJECT.getInt("notifications");
                Integer location = permsJSONOBJECT.getInt("location");
                // The key really uses a hyphen, unlike the other underscore keys.
                Integer max_transactions = permsJSONOBJECT.getInt("max-transactions");

                perms.add(new Perms(menu_itemsPerfil,shopping_mode,notifications,location,max_transactions));

                SharedPreferences.Editor editor4 = getSharedPreferences("Perms", MODE_PRIVATE).edit();
                editor4.putString("Perms", new Gson().toJson(perms));
                editor4.commit();

            } else {
                // A refused login: the caller's retry with the same token would only be refused again
                throw new IOException("login refused");
            }
        } catch (JSONException e1) {    e1.printStackTrace();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, drawer and header from cached data, then blocks on the profile
        // request and the push-token request; the banners are left to the connectivity receiver.
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Colour the action bar title
            final Spannable wordtoSpan = new SpannableString(getSupportActionBar().getTitle());
            // The span covers the whole title, from 0 to its length, so every character takes the
            // colour.
            wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, (R.color.verde_texto_hello))), 0, wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            getSupportActionBar().setTitle(wordtoSpan);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The same string is passed for both the open and close accessibility descriptions.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.nada_en_absoluto, R.string.nada_en_absoluto);
        // The toggle must be registered as the drawer listener and synced, or the hamburger icon
        // would not follow the drawer state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); //show back button
        ab.setHomeButtonEnabled(true); //show back button
        // The hamburger image is tinted with the title colour and set as the up indicator, so
        // tapping it opens the drawer through the toggle.
        final Drawable drawable = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        drawable.setColorFilter(getResources().getColor(R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        ab.setHomeAsUpIndicator(drawable);
        getSupportActionBar().setElevation(0);
        configurarTitulos();


        //Userdata Data

        SharedPreferences prefsUserdata = getSharedPreferences("Userdata", MODE_PRIVATE);
        // Fields stay null when the Userdata store is empty, for example before any login response
        // has been saved.
        ArrayList<Userdata> prefUserData = new ArrayList<Userdata>();

        String json2 = prefsUserdata.getString("Userdata", null);
        if (json2 != null) {
            Type type2 = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> arrPackage2 = new Gson().fromJson(json2, type2);
            prefUserData.clear();
            prefUserData.addAll(arrPackage2);
        }

        // Only the first element is used; the stores always hold a one-element list when written
        // by this class.
        if(prefUserData.size()>0 && prefUserData.get(0)!=null) {

            name = prefUserData.get(0).getName();
            surname = prefUserData.get(0).getSurname();
            email = prefUserData.get(0).getEmail();
            customerToker = prefUserData.get(0).getToken();
            avatar = prefUserData.get(0).getAvatar();

        }


        // The header's avatar must exist before get_profile, whose re-login after invalid_token loads it
        View headerView = navigationView.getHeaderView(0);
        avatarMenu = headerView.findViewById(R.id.id_profile_img);

        String appcode = getResources().getString(R.string.appcode);

        // A network failure is only logged, and the screen continues with the cached fields.
        try {
            obtenerDatosPerfilConToken(appcode,customerToker);
        } catch (IOException e) {

            Log.d("App", e.getLocalizedMessage());
        }

        String url = getResources().getString(R.string.banners_request_url);
        
        // Only Spanish passes through as the language; every other system language maps to en, so
        // a French device requests language=en. The system locale is read, not the app's own
        // configuration.
        if(Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")){

            jsonURl = url + appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

        }
        else{

            jsonURl = url + appcode + "&customer_token=" + customerToker + "&language=en";
        }

        //Nav Menu Change

        avatarMenu.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);


        // The circular frame is only shown when there is an avatar URL; Glide loads and caches the
        // image asynchronously.
        if (!TextUtils.isEmpty(avatar)) {

            Glide.with(this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarMenu);
            ImageView avatarMenu_CIRCLE = headerView.findViewById(R.id.id_profile_img_circle);
            avatarMenu_CIRCLE.setVisibility(View.VISIBLE);
        }

        TextView tvEMAIL = headerView.findViewById(R.id.id_text_email);
        tvEMAIL.setText(email);
        TextView tvNAME = headerView.findViewById(R.id.id_text_namesurname);

        // Builds a title-cased display name: MARY and jones become mary jones, split into words,
        // and each word gets an upper-case first letter, giving Mary Jones with a trailing space.
        String fullname = name.concat(" "+surname);
        fullname = fullname.toLowerCase();

        String[] splitFullName = fullname.split(" ");
        List<String> split2 = new ArrayList<String>(Arrays.asList(splitFullName));

        // Removes empty tokens produced by repeated spaces; because the array shrinks while the
        // index keeps advancing, some empty tokens can remain, and the isEmpty check below skips
        // those.
        for (int i = 0; i<splitFullName.length; i++){

            if(splitFullName[i].equals("")){

                split2.remove(splitFullName[i]);
                splitFullName = split2.toArray(new String[splitFullName.length-1]);
            }

        }

        StringBuilder nameBuilder = new StringBuilder();

        for (String x : splitFullName) {
            if (!TextUtils.isEmpty(x)) {
                // substring(0, 1) is safe here because empty words were skipped just above.
                x = x.substring(0, 1).toUpperCase() + x.substring(1);

                nameBuilder.append(x + " ");
            }
        }

        tvNAME.setText(nameBuilder.toString());

        // Both calls rely on the drawer and header views set up above and on the Perms store
        // written by the profile request.
        navigationHeaderToMyAccount(navigationView);

        menuButtons();




        // Send the push token to the server together with the customer token
        String url_push = "https://push.backend.example/apirest/mobile/customer/push.php?appcode="+ getResources().getString(R.string.appcode)+"&action=save_push_token&push_token="+ FirebaseInstanceId.getInstance().getToken()+"&customer_token="+customerToker;
        // POSTs a fixed body; the push token and customer token travel in the query string.
        // Opening the output stream connects, and getInputStream waits for the reply. Any failure,
        // including a null push token, is only logged.
        try{
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL pushURL = new URL(url_push);
            HttpURLConnection connection = (HttpURLConnection) pushURL.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            OutputStreamWriter out = new OutputStreamWriter(
                    connection.getOutputStream());
            out.write("Resource content");
            out.close();
            connection.getInputStream();
            connection.disconnect();

        }catch(Exception e){
            Log.d("App", "Error");
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with onPause so the receiver is registered exactly once per foreground period.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver field is always set, so this always unregisters what onResume registered.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Fetches the profile for the given token and rewrites the Perms, Memberships, Address and
     * Userdata stores from it. On an invalid_token reply it signs in again, reloads the user
     * fields and avatar from the new Userdata, rebuilds jsonURl and calls itself with the new
     * token; the original reply is then still parsed, which fails and is logged, so the stored
     * data come from the nested call.
     */
    private void obtenerDatosPerfilConToken(String appcode, String token) throws IOException {

        String urlString = getResources().getString(R.string.get_users_request_url);

        // Same language rule as onCreate: es is passed through, anything else becomes en.
        if(Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")){

            urlString = urlString + appcode + "&customer_token=" + token + "&action=get_profile&"+"language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

        }
        else{

            urlString = urlString + appcode + "&customer_token=" + token + "&action=get_profile&"+"language=en";
        }

        // Allows this blocking request on the current thread, which is the main thread when called
        // from onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }
        String resultado =  result.toString();
        String jsonSinUltimoCaracter = resultado.substring(0, Math.max(0, resultado.length() - 1));

        // The server answers a bare invalid_token instead of JSON when the token has expired; the
        // trailing newline was removed above so this comparison can match.
        if(jsonSinUltimoCaracter.equals("invalid_token")) {



            try {

                // A refused login throws, and the catch below then skips the rest of this block,
                // leaving the cached fields and jsonURl unchanged.
                llamadaLogin();
                SharedPreferences prefsUserdata = getSharedPreferences("Userdata", MODE_PRIVATE);
                ArrayList<Userdata> prefUserData = new ArrayList<Userdata>();

                String json2 = prefsUserdata.getString("Userdata", null);
                if (json2 != null) {
                    Type type2 = new TypeToken<ArrayList<Userdata>>() {
                    }.getType();
                    List<Userdata> arrPackage2 = new Gson().fromJson(json2, type2);
                    prefUserData.clear();
                    prefUserData.addAll(arrPackage2);
                }

                if (prefUserData.size() > 0 && prefUserData.get(0) != null) {

                    name = prefUserData.get(0).getName();
                    surname = prefUserData.get(0).getSurname();
                    email = prefUserData.get(0).getEmail();
                    // Only the local token is replaced here; the customerToker field keeps its old
                    // value.
                    token = prefUserData.get(0).getToken();
                    avatar = prefUserData.get(0).getAvatar();

                }

                if (!TextUtils.isEmpty(avatar)) {
                    Glide.with(this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarMenu);
                }

                String appcodeREFRESH = getResources().getString(R.string.appcode);

                try {
                    // The nested call fetches and stores the profile again with the fresh token.
                    obtenerDatosPerfilConToken(appcodeREFRESH, token);
                } catch (IOException e) {

                    Log.d("App", e.getLocalizedMessage());
                }

                String url2 = getResources().getString(R.string.banners_request_url);
                // This rebuild passes the system language as it is, without the es or en mapping
                // used elsewhere.
                jsonURl = url2 + appcodeREFRESH + "&customer_token=" + token + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

                obtenerDatosPerfilConToken(appcodeREFRESH,token);
            } catch (IOException e1) {
                Log.d("App", e1.getLocalizedMessage());
            }
        }

            // Closed here on both the valid and the invalid_token paths, after any nested requests
            // have finished.
            connection.disconnect();

            try {
                // Field order matters: a missing key stops the parse at that point, so stores
                // written earlier in this block keep their new values and later ones keep their
                // old values.
                JSONObject jObject = new JSONObject(jsonSinUltimoCaracter);
                JSONObject userdata = jObject.getJSONObject("userdata");

                //Memberships
                ArrayList<Membership> memberships = new ArrayList<>();
                JSONArray Jmemberships = jObject.getJSONArray("memberships");
                for (int i = 0; i < Jmemberships.length(); i++) {
                    JSONObject myMembership = Jmemberships.getJSONObject(i);
                    Integer brandID = myMembership.getInt("brandID");
                    String membership_name= myMembership.getString("membership_name");
                    String modify_date= myMembership.getString("modify_date");
                    String last_level= myMembership.getString("last_level");
                    String level= myMembership.getString("level");
                    memberships.add(new Membership(brandID,membership_name,modify_date,last_level,level));
                }

                ArrayList<Perms> perms = new ArrayList<>();
                JSONObject permsJSONOBJECT = jObject.getJSONObject("perms");
                // optJSONArray lets a profile without menu_items parse, storing a null menu; the
                // login path instead requires the key.
                JSONArray menu_itemsPerfil = permsJSONOBJECT.optJSONArray("menu_items");
                String shopping_mode = permsJSONOBJECT.getString("shopping_mode");
                Integer notifications = permsJSONOBJECT.getInt("notifications");
                Integer location = permsJSONOBJECT.getInt("location");
                Integer max_transactions = permsJSONOBJECT.getInt("max-transactions");

                perms.add(new Perms(menu_itemsPerfil,shopping_mode,notifications,location,max_transactions));

                SharedPreferences.Editor editor4 = getSharedPreferences("Perms", MODE_PRIVATE).edit();
                editor4.putString("Perms", new Gson().toJson(perms));
                editor4.commit();

                SharedPreferences.Editor editor3 = getSharedPreferences("Memberships", MODE_PRIVATE).edit();
                editor3.putString("Memberships", new Gson().toJson(memberships));
                editor3.commit();

                ArrayList<Address> address = new ArrayList<>();
                JSONObject addressJSON = jObject.getJSONObject("address");
                String address_A = addressJSON.getString("address");
                String country = addressJSON.getString("country");
                String state = addressJSON.getString("state");
                String city = addressJSON.getString("city");
                Integer zipcode = addressJSON.getInt("zipcode");
                address.add(new Address(address_A,country,state,city,zipcode));

                SharedPreferences.Editor editor5 = getSharedPreferences("Address", MODE_PRIVATE).edit();
                editor5.putString("Address", new Gson().toJson(address));
                editor5.commit();

                //Userdata
                ArrayList<Userdata> UserData = new ArrayList<>();

                // avatar defaults to an empty string when absent, so readers use TextUtils.isEmpty
                // rather than a null check.
                String avatar = "";
                if(userdata.has("avatar")) {
                    avatar = userdata.getString("avatar");
                }
                String tokenU = userdata.getString("token");
                String email = userdata.getString("email");
                String name = userdata.getString("name");
                String surname = userdata.getString("surname");
                String birthday = userdata.getString("birthday");
                String phone = userdata.getString("phone");
                String date_added = userdata.getString("date_added");
                String statusU = userdata.getString("status");
                String default_language = userdata.getString("default_language");

                UserData.add(new Userdata(tokenU,email,name,surname,birthday,phone,date_added,statusU,default_language,avatar));
                SharedPreferences.Editor editorUserdata = getSharedPreferences("Userdata", MODE_PRIVATE).edit();
                editorUserdata.putString("Userdata", new Gson().toJson(UserData));
                editorUserdata.commit();

            } catch (JSONException e1) {
                Log.d("App", e1.getLocalizedMessage());
            }
    }

    /**
     * Each call sets a new click listener on the header, replacing any earlier one, so the
     * repeated calls from the receiver do not stack handlers.
     */
    private void navigationHeaderToMyAccount (NavigationView navigationView){

        View headerView = navigationView.getHeaderView(0);
        LinearLayout goMyAccount = headerView.findViewById(R.id.id_nav_header_my_account);
        goMyAccount.setOnClickListener(v -> {

            // Opens the account screen with the same fade pair used when this screen opens.
            Intent intent = new Intent(this, MyAccountActivity.class);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            startActivity(intent);

        });

    }

    /**
     * Closes the drawer and refills its menu list from the menu_items array in the first stored
     * Perms entry; nothing changes when the Perms store is empty or unreadable, and adapter errors
     * are only logged.
     */
    private void menuButtons(){

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);

        //Perfil
        SharedPreferences prefsPERFIL = getSharedPreferences("Perms", MODE_PRIVATE);
        ArrayList<Perms> prefPERFIL = new ArrayList<Perms>();

        String json = prefsPERFIL.getString("Perms", null);
        if (json != null) {
            // The type token is needed because Gson cannot see the element type of a generic List
            // at runtime.
            Type type = new TypeToken<List<Perms>>() {
            }.getType();
            List<Perms> arrPackage = new Gson().fromJson(json, type);
            prefPERFIL.clear();
            prefPERFIL.addAll(arrPackage);
        }

        if(prefPERFIL.size()>0 && prefPERFIL.get(0)!=null) {

            try {

                JSONArray myArrayLIST = prefPERFIL.get(0).getMenuItems();
                ListView listaElementos = findViewById(R.id.listaElementos);

                listaElementos.setAdapter(new CustomListaElementos(MainActivity.this, myArrayLIST));

            } catch (Exception e) {
                Log.d("App", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Asks for confirmation and, on yes, signs out through the Facebook login manager, shows a
     * progress dialog for 1.5 seconds, then resets the stored login state and starts
     * LoginActivity.
     */
    @OnClick(R.id.logoutView)
    public void onClick() {

        final Dialog builderLOGOUT = new Dialog(MainActivity.this);
        builderLOGOUT.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builderLOGOUT.setContentView(R.layout.custom_dialog_logout);
        builderLOGOUT.show();
        TextView yesBUTTON = builderLOGOUT.findViewById(R.id.dialog_button_yes);
        yesBUTTON.setOnClickListener(v -> {

            builderLOGOUT.dismiss();

            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            drawer.closeDrawer(GravityCompat.START);

            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);
            // On API 19 and lower the progress dialog gets a transparent window background.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_log_out));
            if (!isFinishing()) {
                progressDialog.show();
            }


            LoginManager.getInstance().logOut();
            new Handler().postDelayed(() -> {
                progressDialog.dismiss();
                // Only the first-login flag and the two credential stores are reset; Userdata,
                // Perms and the other stores keep their values.
                getSharedPreferences("my_preferences", MODE_PRIVATE).edit().putBoolean("firstlogin_complete", false).apply();
                getSharedPreferences("Usuario", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("Password", MODE_PRIVATE).edit().clear().apply();

                // NEW_TASK with CLEAR_TASK removes this activity and the rest of the back stack,
                // so Back from the login screen cannot return here.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }, 1500);


        });

        // Cancel only closes the dialog and leaves the session untouched.
        TextView noBUTTON = builderLOGOUT.findViewById(R.id.dialog_button_cancel);
        noBUTTON.setOnClickListener(v -> builderLOGOUT.dismiss());


    }

    /**
     * Passes straight through to getWebServiceBannersResponseData, which in turn calls
     * getDataCallBannerList; an IOException travels up to the receiver.
     */
    private void getBannersJSONCall() throws IOException {


        getWebServiceBannersResponseData();

    }


    public void getWebServiceBannersResponseData() throws IOException {

        getDataCallBannerList();
    }

    /**
     * With the drawer open, Back only closes it; otherwise the task is moved to the background
     * before the default Back handling runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the banner list from the body cached by getDataCallBannerList, without a network
     * request. A missing cache gives an empty string, whose parse fails and is only logged.
     */
    public void getDataCallBannerListOFFLINE() {

        SharedPreferences prefsJSON = getSharedPreferences("fullString", MODE_PRIVATE);
        String resultado = "";
        if (prefsJSON.getString("fullString", null)!=null){resultado=prefsJSON.getString("fullString", "No name defined");}
        // The cached body still ends with the newline added while reading, so its last character
        // is removed before parsing.
        String jsonSinUltimoCaracter = resultado.isEmpty() ? "" : resultado.substring(0,resultado.length() - 1);

        try {

            JSONObject jObject = new JSONObject(jsonSinUltimoCaracter);
            ArrayList<JSONArray> myArray = new ArrayList<>();

            boolean finish_process = false;
            int number = 1;
            JSONArray block;
            // Collects block1, block2 and so on in order and stops at the first missing key; with
            // block1, block2 and block4 only the first two are shown.
            while (!finish_process) {
                block = jObject.optJSONArray("block" + number);
                if (block != null) {
                    myArray.add(block);
                    number++;
                } else {
                    finish_process = true;
                }
            }
            ListView listview = findViewById(R.id.list);
            listview.setAdapter(new CustomHomeListAdapter(MainActivity.this, myArray));

        } catch (Exception e) {
            Log.d("App", e.getLocalizedMessage());

        }

    }

    /**
     * Requests the banner JSON at jsonURl, caches the raw body, and shows one list row group per
     * block. On invalid_token it signs in again, refreshes the user fields, profile and jsonURl,
     * and calls itself; the original reply is then still parsed, which fails and is logged, while
     * the list comes from the nested call.
     */
    public void getDataCallBannerList() throws IOException {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // jsonURl must already hold the URL built in onCreate or after a re-login.
        URL url = new URL(jsonURl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }
        String resultado =  result.toString();
        // The raw body, including its trailing newline and even an invalid_token reply, is cached
        // before any check; the offline reader strips that newline itself.
        SharedPreferences.Editor editor = getSharedPreferences("fullString", MODE_PRIVATE).edit();
        editor.putString("fullString", resultado);
        editor.apply();

        String jsonSinUltimoCaracter = resultado.substring(0, Math.max(0, resultado.length() - 1));

        // Same expired-token signal as in the profile request.
        if(jsonSinUltimoCaracter.equals("invalid_token")) {

            try {

                llamadaLogin();

                SharedPreferences prefsUserdata = getSharedPreferences("Userdata", MODE_PRIVATE);
                ArrayList<Userdata> prefUserData = new ArrayList<Userdata>();

                String json2 = prefsUserdata.getString("Userdata", null);
                if (json2 != null) {
                    Type type2 = new TypeToken<ArrayList<Userdata>>() {}.getType();
                    List<Userdata> arrPackage2 = new Gson().fromJson(json2, type2);
                    prefUserData.clear();
                    prefUserData.addAll(arrPackage2);
                }

                if(prefUserData.size()>0 && prefUserData.get(0)!=null) {

                    name = prefUserData.get(0).getName();
                    surname = prefUserData.get(0).getSurname();
                    email = prefUserData.get(0).getEmail();
                    // Unlike the profile path, this updates the customerToker field, so later
                    // requests use the new token.
                    customerToker = prefUserData.get(0).getToken();
                    avatar = prefUserData.get(0).getAvatar();
                }

                if (!TextUtils.isEmpty(avatar)) {
                    Glide.with(this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarMenu);
                }

                String appcode = getResources().getString(R.string.appcode);

                try {
                    obtenerDatosPerfilConToken(appcode,customerToker);
                } catch (IOException e) {

                    Log.d("App", e.getLocalizedMessage());
                }

                String url2 = getResources().getString(R.string.banners_request_url);
                // Rebuilds the banner URL with the new token and the usual es or en language rule
                // before retrying.
                if(Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")){

                    jsonURl = url2 + appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

                }
                else{

                    jsonURl = url2 + appcode + "&customer_token=" + customerToker + "&language=en";
                }
                // If the fresh token is also answered with invalid_token, this repeats the
                // re-login and retry again.
                getDataCallBannerList();

            } catch (IOException e1) {
                Log.d("App", e1.getLocalizedMessage());
            }

        }
        connection.disconnect();
        try {

            // Parsing happens after the connection is closed, using the text already read.
            JSONObject jObject = new JSONObject(jsonSinUltimoCaracter);
            ArrayList<JSONArray> myArray = new ArrayList<>();

            boolean finish_process = false;
            int number = 1;
            JSONArray block;
            // Same block1, block2 sequence as the offline reader, ending at the first missing
            // number.
            while (!finish_process){
                block = jObject.optJSONArray("block"+number);
                if(block!=null){
                    myArray.add(block);
                    number++;
                }
                else{
                    finish_process = true;
                }
            }

            ListView listview = findViewById(R.id.list);

            // Each JSONArray block becomes an entry for the home list adapter, replacing any
            // adapter set by an earlier load or by the offline path.
            listview.setAdapter(new CustomHomeListAdapter(MainActivity.this, myArray));

        } catch (Exception e) {
            Log.d("App", e.getLocalizedMessage());

        }
    }

}
