/*
 * Shows an "about the program" web page inside a navigation-drawer screen, and refreshes the
 * cached customer profile before it does so. onCreate leads to InitializeUI, which sets up the
 * toolbar and drawer and then hands over to RetrieverUserDataFromPreferences. That method reads
 * the cached Userdata, fetches the profile over HTTP on the calling thread and stores the parsed
 * memberships, perms, address and user data back into SharedPreferences. It then fills the drawer
 * header, builds the menu list from the stored perms and loads the WebView. If the profile call
 * answers "invalid_token", the stored user name and password are used to log in again and the
 * fetch is repeated with the new token. The activity also handles logout and shows a dialog when a
 * connectivity broadcast reports no connection.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
 * Several fields are static (appcode, customerToker, myWebView), so their values persist across
 * instances of this activity and are read by the web URL builders after
 * RetrieverUserDataFromPreferences sets them.
 */
public class AboutProgramActivity_menu extends  BaseActivity {


    /**
     * Set by networkReceiver on each broadcast so that the delayed recheck posted there can query
     * NetworkUtil with the same context.
     */
    private Context myContext;

    /**
     * Banners endpoint URL, built from the banners resource, appcode, token and language; it is
     * assigned in RetrieverUserDataFromPreferences and again after a re-login in ProcessUserData.
     */
    private String jsonURl;
    /**
     * These four profile values come from the first stored Userdata entry; name and surname are
     * combined into the capitalized header text, and avatar decides whether Glide loads an image.
     */
    private String name;
    private String surname;
    private String email;
    private String avatar;
    private CircleImageView avatarMenu;
    /**
     * Set in LoadURIFromAPI, so reloadPendingUrl may only run after that method has found the
     * view.
     */
    private static WebView myWebView;
    /**
     * Last URL routed through processUrl (after any FAQ rewrite); reloadPendingUrl loads it again
     * and is null until a first navigation happens.
     */
    private String url_result;
    /**
     * Read from R.string.appcode both in ProcessAuthenticationURI and in
     * RetrieverUserDataFromPreferences, and used by processUrl for the FAQ link.
     */
    private static String appcode;
    /**
     * Customer token taken from cached Userdata; every web URL built here (info link, FAQ link,
     * banners) carries it unencoded.
     */
    private static String customerToker;

    //Boton de Logout
    @BindView(R.id.nav_logout)
    TextView logOut;

    /**
     * Logout flow: a confirmation dialog appears first, and the stored session is dropped only if
     * the user presses yes. Cancel just dismisses the dialog.
     */
    @OnClick(R.id.nav_logout)
    public void onClick() {
        final Dialog dialog = new Dialog(AboutProgramActivity_menu.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_logout);
        dialog.show();

        final TextView ok = dialog.findViewById(R.id.dialog_button_yes);
        // The confirm dialog is dismissed before the drawer is closed and the progress dialog is
        // shown, so the two dialogs never stack.
        ok.setOnClickListener(v -> {
            dialog.dismiss();

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            final ProgressDialog progressDialog = new ProgressDialog(AboutProgramActivity_menu.this, R.style.Theme_AppCompat_DayNight_Dialog);
            // On KitKat and older the dialog theme's window background is replaced with a
            // transparent one.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_log_out));
            // Showing a dialog on a finishing activity would fail to attach a window, so the
            // progress dialog is skipped in that case while the logout itself still proceeds.
            if (!isFinishing()) {
                progressDialog.show();
            }
            //Facebook logout and other processing
            LoginManager.getInstance().logOut();
            // After 1.5 seconds the progress dialog closes. The first-login flag is reset, and the
            // "Usuario" and "Password" files are cleared, so llamadaLogin would find no stored
            // credentials later. Userdata, Perms, Memberships and Address are left as stored.
            new Handler().postDelayed(() -> {
                progressDialog.dismiss();
                SharedPreferences sharedpre = getSharedPreferences("my_preferences", MODE_PRIVATE);
                sharedpre.edit().putBoolean("firstlogin_complete", false).apply();
                SharedPreferences usuario = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
                usuario.edit().clear().apply();
                SharedPreferences cont = getSharedPreferences("Password", Context.MODE_PRIVATE);
                cont.edit().clear().apply();
                Intent i = new Intent(AboutProgramActivity_menu.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
                // Back from the login screen cannot return to this logged-in screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }, 1500);
        });
        final TextView cancel = dialog.findViewById(R.id.dialog_button_cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors act on every view this activity
        // inflates; it has to happen here, before any layout is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Replaces the action bar content with the custom_actionbar layout, centered, and shows this
     * activity's manifest label as its title.
     */
    private void configurarTitulos() {
        LayoutInflater inflater = LayoutInflater.from(AboutProgramActivity_menu.this);
        View customActionBarView = inflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        ActivityInfo activityInfo = null;
        try {
            // On NameNotFoundException only the stack trace is printed and activityInfo stays
            // null; the label lookup on the next use relies on the lookup succeeding.
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String title = activityInfo.loadLabel(getPackageManager()).toString();
        TextView titulo = customActionBarView.findViewById(R.id.title);
        titulo.setText(title);
        // DISPLAY_SHOW_CUSTOM is needed for setCustomView to show anything; the HOME and
        // HOME_AS_UP flags keep the drawer or up icon beside it.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(customActionBarView, params);
    }

    /**
     * Makes the first drawer header view clickable; a tap opens MyAccountActivity with a fade and
     * finishes this screen, so it does not stay in the back stack.
     */
    private void navigationHeaderToMyAccount(NavigationView navigationView) {
        //Setting up a click listener to open my account
        View headerView = navigationView.getHeaderView(0);
        LinearLayout viewByUserLinearLayout = headerView.findViewById(R.id.id_nav_header_my_account);
        viewByUserLinearLayout.setOnClickListener(v -> {

            Intent intent = new Intent(AboutProgramActivity_menu.this, MyAccountActivity.class);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            startActivity(intent);
            finish();
        });
    }
    /**
     * Closes the drawer and fills listaElementos from the menu_items array of the first stored
     * Perms entry. Any exception, such as an empty list when no Perms are stored (get(0) then
     * throws IndexOutOfBoundsException), is logged, and the list is left without an adapter.
     */
    private void menuButtons(){
        try {
            //Close drawer
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            //Getting perms from preferences
            SharedPreferences sharedPreferenceObjectPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE);
            ArrayList<Perms> getArrayListFromPreferencePerms = new ArrayList<>();
            String retrievedJsonStringPerms = sharedPreferenceObjectPerms.getString("Perms", null);
            // Perms are stored as a JSON list by ProcessUserDataAndMemberships or
            // ProcessMembershipData, so they are read back with a List<Perms> TypeToken.
            if (retrievedJsonStringPerms != null) {
                Type type = new TypeToken<List<Perms>>() {
                }.getType();
                List<Perms> perms = new Gson().fromJson(retrievedJsonStringPerms, type);
                getArrayListFromPreferencePerms.clear();
                getArrayListFromPreferencePerms.addAll(perms);
            }
            //Add ListView while setting its ClickListener
            if (getArrayListFromPreferencePerms.get(0) != null) {
                JSONArray permsarray = getArrayListFromPreferencePerms.get(0).getMenuItems();
                ListView list = findViewById(R.id.listaElementos);
                CustomListaElementos adapter = new CustomListaElementos(AboutProgramActivity_menu.this, permsarray);
                list.setAdapter(adapter);
            }

        } catch (Exception e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }

    /**
     * Re-login with the stored credentials: the empty strings passed in are replaced inside
     * ProcessAuthenticationURI by the values saved in "Usuario" and "Password". A successful body
     * is parsed and stored in all four preference files.
     */
    private void llamadaLogin() throws IOException {
        //JSON Data from Authentication URI. Embedded URI and get the JSON Data
        String getJsonDataResponse = ProcessAuthenticationURI("", "");
        // Any body of 25 characters or fewer is treated as a refusal, and only longer bodies are
        // parsed as the login payload. For example, a 13-character "invalid_token" would take the
        // else branch.
        if (getJsonDataResponse.length() > 25) {
            try {
                ProcessUserDataAndMemberships(getJsonDataResponse);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A refused login: the caller's retry with the same token would only be refused again
            throw new IOException("login refused");
        }
    }
    /**
     * Builds the OAuth login URL, saves the credentials actually used, performs a blocking GET and
     * returns the body without its final newline. An HTTP error status makes getInputStream throw,
     * and that IOException reaches the caller.
     */
    private String ProcessAuthenticationURI(String username, String password) throws IOException {
        SharedPreferences preferenceUsuario = this.getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        // Stored credentials win over the arguments, so with non-empty stored values the
        // parameters only matter when nothing has been saved yet.
        if (preferenceUsuario.getString("Usuario", null) != null)
            username = preferenceUsuario.getString("Usuario", null);
        SharedPreferences preferenceContraseña = this.getSharedPreferences("Password", Context.MODE_PRIVATE);
        if (preferenceContraseña.getString("Password", null) != null)
            password = preferenceContraseña.getString("Password", null);
        //Parameters of API
        String requestURIString = getResources().getString(R.string.authentication_request_url);
        appcode = getResources().getString(R.string.appcode);
        // The user name is appended straight after the resource string, so that string must end
        // where the user-name value belongs. Both values go through Uri.encode so characters such
        // as '&' in a password cannot split the query.
        String newRequestURIString = requestURIString + Uri.encode(username) + "&pass=" + Uri.encode(password) + "&action=oauth&appcode=" + appcode;
        //Store login id and password in preferences
        SharedPreferences preferenceToStoreLoginId = this.getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceToStoreLoginIdEditor = preferenceToStoreLoginId.edit();
        preferenceToStoreLoginIdEditor.putString("Usuario", username);
        // commit writes synchronously, so the credentials are on disk before the network call
        // below can throw.
        preferenceToStoreLoginIdEditor.commit(); //Commit does the store operation
        SharedPreferences preferenceToStorePassword = this.getSharedPreferences("Password", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceToStorePasswordEditor = preferenceToStorePassword.edit();
        preferenceToStorePasswordEditor.putString("Password", password);
        preferenceToStorePasswordEditor.commit(); //Commit does the store operation

        // permitAll lifts the StrictMode network-on-main-thread check for this thread; the call
        // chain starts in onCreate, so without it the request would be rejected with
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Embedding URI String
        URL url = new URL(newRequestURIString);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line;
        // readLine drops line terminators, so each line is re-joined with '\n'. This leaves
        // exactly one extra newline at the end of the built string.
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }

        String jsonResponse = result.toString();
        // Removes that trailing newline, e.g. "abc\n" becomes "abc". Math.max keeps an empty body
        // at substring(0, 0) instead of a negative end index.
        String cleanedJsonResponse = jsonResponse.substring(0, Math.max(0, jsonResponse.length() - 1));
        //Finishing method with some clean up
        httpURLConnection.disconnect();

        return cleanedJsonResponse;
    }

    /**
     * Parses a login response and stores it in the preference files in this order: Memberships,
     * Address, Userdata, Perms. Each is written as a Gson JSON list with commit. The keys
     * userdata, memberships, address and perms are required. A missing key throws JSONException
     * partway through, leaving the files already committed with the new data and the rest
     * unchanged.
     */
    private void ProcessUserDataAndMemberships(String jsonString) throws JSONException { //From Login service call

        JSONObject jsonObjectUserData = new JSONObject(jsonString);


        //Serializing Userdata data values elements and storing to preferences
        JSONObject jsonObjectUserDataSerializeNew = jsonObjectUserData.getJSONObject("userdata");

        //Serializing memberships data values elements and storing to preferences
        List<Membership> defineMemberships = new ArrayList<Membership>();
        JSONArray jsonArrayMembershipsNew = jsonObjectUserData.getJSONArray("memberships");
        JSONObject jsonObjectMembershipsNew;
        // Each membership object must carry brandID as an int and the four string fields. With an
        // empty array an empty list "[]" is stored.
        for (int i = 0; i < jsonArrayMembershipsNew.length(); i++) {
            jsonObjectMembershipsNew = jsonArrayMembershipsNew.getJSONObject(i);

            Integer MembershipBrandIdNew = jsonObjectMembershipsNew.getInt("brandID");
            String MembershipNameNew = jsonObjectMembershipsNew.getString("membership_name");
            String MembershipModifyDateNew = jsonObjectMembershipsNew.getString("modify_date");
            String MembershipLastLevelNew = jsonObjectMembershipsNew.getString("last_level");
            String MembershipLevelNew = jsonObjectMembershipsNew.getString("level");
            defineMemberships.add(new Membership(MembershipBrandIdNew, MembershipNameNew, MembershipModifyDateNew, MembershipLastLevelNew, MembershipLevelNew));

        }
        //Shared Preferences defining
        SharedPreferences sharedPreferences = this.getSharedPreferences("Memberships", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        //Creating Gson instance
        Gson gsonMembership = new Gson();
        // Gson serializes the whole list, so n memberships in the response become a JSON array of
        // n Membership objects under the "Memberships" key.
        String jsonTextMembership = gsonMembership.toJson(defineMemberships);
        //Setting string value for Memberships
        sharedPreferencesEditor.putString("Memberships", jsonTextMembership);
        //Submiting preferences
        sharedPreferencesEditor.commit();
        //Serializing Address data values elements and storing to preferences
        List<Address> defineAddress = new ArrayList<Address>();
        JSONObject addressJsonObjectNew = jsonObjectUserData.getJSONObject("address");
        defineAddress.add(new Address(addressJsonObjectNew.getString("address"), addressJsonObjectNew.getString("country"),
                addressJsonObjectNew.getString("state"), addressJsonObjectNew.getString("city"),
                addressJsonObjectNew.getInt("zipcode")));
        //Shared Preferences defining
        SharedPreferences sharedPreferencesAddress = this.getSharedPreferences("Address", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditorAddress = sharedPreferencesAddress.edit();
        //Creating Gson instance
        Gson gsonAddress = new Gson();
        String jsonTextAddress = gsonAddress.toJson(defineAddress);
        //Setting string value for Address
        sharedPreferencesEditorAddress.putString("Address", jsonTextAddress);
        //Submiting preferences
        sharedPreferencesEditorAddress.commit();
        //Serializing User Data data elements and storing to preferences
        List<Userdata> defineUserData = new ArrayList<Userdata>();
        String Useravatar = "";
        // Avatar is the only optional user field; it defaults to "" so that
        // RetrieverUserDataFromPreferences skips the Glide load for users without one.
        if (jsonObjectUserDataSerializeNew.has("avatar"))
            Useravatar = jsonObjectUserDataSerializeNew.getString("avatar");
        String UserDataToken = jsonObjectUserDataSerializeNew.getString("token");
        String UserDataEmail = jsonObjectUserDataSerializeNew.getString("email");
        String UserDataName = jsonObjectUserDataSerializeNew.getString("name");
        String UserDataSurname = jsonObjectUserDataSerializeNew.getString("surname");
        String UserDataBirthday = jsonObjectUserDataSerializeNew.getString("birthday");
        String UserDataPhone = jsonObjectUserDataSerializeNew.getString("phone");
        String UserDataDateAdded = jsonObjectUserDataSerializeNew.getString("date_added");
        String UserDataStatus = jsonObjectUserDataSerializeNew.getString("status");
        String UserDataDefaultLanguage = jsonObjectUserDataSerializeNew.getString("default_language");
        defineUserData.add(new Userdata(UserDataToken, UserDataEmail, UserDataName, UserDataSurname, UserDataBirthday,
                UserDataPhone, UserDataDateAdded, UserDataStatus, UserDataDefaultLanguage, Useravatar));
        //Shared Preferences defining
        SharedPreferences sharedPreferencesUserData = this.getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditorUserData = sharedPreferencesUserData.edit();
        //Creating Gson instance
        Gson gsonUserData = new Gson();
        String jsonTextUserData = gsonUserData.toJson(defineUserData);
        //Setting string value for User Data
        sharedPreferencesEditorUserData.putString("Userdata", jsonTextUserData);
        //Submiting preferences
        sharedPreferencesEditorUserData.commit();
        //Serializing Perms data elements and storing to preferences
        List<Perms> definePerms = new ArrayList<Perms>();
        JSONObject permsJsonObject = jsonObjectUserData.getJSONObject("perms");

        // Here menu_items is read with getJSONArray and so is required, while
        // ProcessMembershipData uses optJSONArray and stores null when it is absent.
        definePerms.add(new Perms(permsJsonObject.getJSONArray("menu_items"), permsJsonObject.getString("shopping_mode"),
                permsJsonObject.getInt("notifications"), permsJsonObject.getInt("location"),
                permsJsonObject.getInt("max-transactions")));
        //Shared Preferences defining
        SharedPreferences sharedPreferencesPerms = this.getSharedPreferences("Perms", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditorPerms = sharedPreferencesPerms.edit();
        //Creating Gson instance
        Gson gsonPerms = new Gson();
        String jsonTextPerms = gsonPerms.toJson(definePerms);
        //Setting string value for Perms
        sharedPreferencesEditorPerms.putString("Perms", jsonTextPerms);
        //Submiting preferences
        sharedPreferencesEditorPerms.commit();
    }

    /**
     * Fetches the profile for the given token with a blocking GET on the calling thread. The body
     * is then given first to ProcessUserData, which handles an expired token, and then to
     * ProcessMembershipData, which stores the data.
     */
    private void obtenerDatosPerfilConToken(String appcode, String token)  throws IOException {
        String getUsersRequestURIString = getResources().getString(R.string.get_users_request_url);
        String newGetUsersRequestURIString;
        // The language comes from the system locale rather than the app's, and only Spanish is
        // passed through; any other language is sent as "en". For example, a French device
        // requests language=en.
        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")) {
            newGetUsersRequestURIString = getUsersRequestURIString + appcode + "&customer_token=" + token + "&action=get_profile&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            newGetUsersRequestURIString = getUsersRequestURIString + appcode + "&customer_token=" + token + "&action=get_profile&language=en";
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        URL url = new URL(newGetUsersRequestURIString);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }

        String jsonResponse = result.toString();

        String cleanedJsonResponse = jsonResponse.substring(0, Math.max(0, jsonResponse.length() - 1));
        // ProcessUserData also disconnects the connection. Reading is already finished here, so
        // ProcessMembershipData only needs the body string.
        ProcessUserData(token, httpURLConnection, cleanedJsonResponse);

        // With an "invalid_token" body this parse fails with JSONException, which is logged. The
        // data just stored by the re-login inside ProcessUserData is therefore not overwritten by
        // this call.
        ProcessMembershipData(cleanedJsonResponse);

    }

    /**
     * Recovers from an expired token: it logs in again, reads the fresh token from stored Userdata
     * and fetches the profile again with it. In every case it then closes the connection passed
     * in.
     */
    private void ProcessUserData(String token, HttpURLConnection httpURLConnection, String cleanedJsonResponse) {
        //Checking if token is invalid or not
        if (cleanedJsonResponse.equals("invalid_token")) {
            // If llamadaLogin throws because the login was refused, the outer catch skips
            // everything else in this block, so no re-fetch is attempted.
            try {
                //Going to Login
                llamadaLogin();
                //Grabing data from SharedPreferences and filling avatar/name/etc. if needed
                SharedPreferences sharedPreferenceObjectUserData = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                ArrayList<Userdata> getArrayListFromPreferenceUserData = new ArrayList<>();
                String retrievedJsonStringUserData = sharedPreferenceObjectUserData.getString("Userdata", null);
                if (retrievedJsonStringUserData != null) {
                    Type type = new TypeToken<ArrayList<Userdata>>() {
                    }.getType();
                    List<Userdata> userdata = new Gson().fromJson(retrievedJsonStringUserData, type);
                    getArrayListFromPreferenceUserData.clear();
                    getArrayListFromPreferenceUserData.addAll(userdata);
                }
                if (getArrayListFromPreferenceUserData.size() > 0 && getArrayListFromPreferenceUserData.get(0) != null) {
                    name = getArrayListFromPreferenceUserData.get(0).getName();
                    surname = getArrayListFromPreferenceUserData.get(0).getSurname();
                    email = getArrayListFromPreferenceUserData.get(0).getEmail();
                    // Only the local token is replaced; the static customerToker used by the web
                    // URLs keeps the value read in RetrieverUserDataFromPreferences.
                    token = getArrayListFromPreferenceUserData.get(0).getToken();
                    avatar = getArrayListFromPreferenceUserData.get(0).getAvatar();
                }
                //Using specific API Parameters
                String appcode = getResources().getString(R.string.appcode);
                // The profile is fetched with the new token, and an IOException from this first
                // call is caught here so that the banners URL is still built.
                try {
                    //Filling lateral menu with user data
                    obtenerDatosPerfilConToken(appcode, token);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Unlike the other builders, this one passes the system language through
                // unchanged, with no mapping to "en".
                String bannersrequestURIstring = getResources().getString(R.string.banners_request_url);
                //Loading API with menu URL
                jsonURl = bannersrequestURIstring + appcode + "&customer_token=" + token + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

                // A second fetch with the same token; an IOException from it lands in the outer
                // catch.
                obtenerDatosPerfilConToken(appcode, token);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //Closing pending HTTP connections
        httpURLConnection.disconnect();

    }

    /**
     * Stores a profile response. Perms go first, then Memberships, Address and Userdata, each
     * committed as a one-element or n-element Gson list. A JSONException at any key stops the
     * sequence and is logged, so only the files committed before the failure are updated.
     */
    private void ProcessMembershipData(String cleanedJsonResponse) {
        //Storing memberships data
        try {
            //Declaring elements
            JSONObject jsonObjectUserData = new JSONObject(cleanedJsonResponse);
            JSONObject jsonObjectUserDataSerializeNew = jsonObjectUserData.getJSONObject("userdata");
            List<Membership> defineMemberships = new ArrayList<>();
            JSONArray jsonArrayMembershipsNew = jsonObjectUserData.getJSONArray("memberships");
            JSONObject jsonObjectMembershipsNew;
            for (int i = 0; i < jsonArrayMembershipsNew.length(); i++) {
                //Storing memberships objects
                jsonObjectMembershipsNew = jsonArrayMembershipsNew.getJSONObject(i);
                Integer MembershipBrandIdNew = jsonObjectMembershipsNew.getInt("brandID");
                String MembershipNameNew = jsonObjectMembershipsNew.getString("membership_name");
                String MembershipModifyDateNew = jsonObjectMembershipsNew.getString("modify_date");
                String MembershipLastLevelNew = jsonObjectMembershipsNew.getString("last_level");
                String MembershipLevelNew = jsonObjectMembershipsNew.getString("level");

                defineMemberships.add(new Membership(MembershipBrandIdNew, MembershipNameNew, MembershipModifyDateNew, MembershipLastLevelNew, MembershipLevelNew));
            }
            JSONObject permsJsonObject = jsonObjectUserData.getJSONObject("perms");
            //Storing Perms data
            List<Perms> definePerms = new ArrayList<>();

            // optJSONArray returns null when menu_items is missing or not an array, so the stored
            // Perms may carry a null menu list; menuButtons then hands that null on to its
            // adapter.
            JSONArray permsMenuItems = permsJsonObject.optJSONArray("menu_items");
            definePerms.add(new Perms(permsMenuItems, permsJsonObject.getString("shopping_mode"),
                    permsJsonObject.getInt("notifications"), permsJsonObject.getInt("location"),
                    permsJsonObject.getInt("max-transactions")));
            //Shared Preferences defining and storing
            SharedPreferences sharedPreferencesPerms = this.getSharedPreferences("Perms", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditorPerms = sharedPreferencesPerms.edit();
            Gson gsonPerms = new Gson();
            String jsonTextPerms = gsonPerms.toJson(definePerms);
            sharedPreferencesEditorPerms.putString("Perms", jsonTextPerms);
            sharedPreferencesEditorPerms.commit();
            //Shared Preferences defining and storing
            SharedPreferences sharedPreferences = this.getSharedPreferences("Memberships", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            Gson gsonMembership = new Gson();
            String jsonTextMembership = gsonMembership.toJson(defineMemberships);
            sharedPreferencesEditor.putString("Memberships", jsonTextMembership);
            sharedPreferencesEditor.commit();
            //Getting data from API response
            List<Address> defineAddress = new ArrayList<>();

            JSONObject addressJsonObjectNew = jsonObjectUserData.getJSONObject("address");
            defineAddress.add(new Address(addressJsonObjectNew.getString("address"), addressJsonObjectNew.getString("country"),
                    addressJsonObjectNew.getString("state"), addressJsonObjectNew.getString("city"),
                    addressJsonObjectNew.getInt("zipcode")));
            //Shared Preferences defining and storing
            SharedPreferences sharedPreferencesAddress = this.getSharedPreferences("Address", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditorAddress = sharedPreferencesAddress.edit();
            Gson gsonAddress = new Gson();
            String jsonTextAddress = gsonAddress.toJson(defineAddress);

            sharedPreferencesEditorAddress.putString("Address", jsonTextAddress);

            sharedPreferencesEditorAddress.commit();
            //Declaring elements
            List<Userdata> defineUserData = new ArrayList<>();
            String Useravatar = "";
            if (jsonObjectUserDataSerializeNew.has("avatar"))
                Useravatar = jsonObjectUserDataSerializeNew.getString("avatar");
            defineUserData.add(new Userdata(jsonObjectUserDataSerializeNew.getString("token"), jsonObjectUserDataSerializeNew.getString("email"),
                    jsonObjectUserDataSerializeNew.getString("name"), jsonObjectUserDataSerializeNew.getString("surname"),
                    jsonObjectUserDataSerializeNew.getString("birthday"), jsonObjectUserDataSerializeNew.getString("phone"),
                    jsonObjectUserDataSerializeNew.getString("date_added"), jsonObjectUserDataSerializeNew.getString("status"),
                    jsonObjectUserDataSerializeNew.getString("default_language"), Useravatar));
            //Shared Preferences defining and storing
            SharedPreferences sharedPreferencesUserData = this.getSharedPreferences("Userdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditorUserData = sharedPreferencesUserData.edit();
            Gson gsonUserData = new Gson();
            String jsonTextUserData = gsonUserData.toJson(defineUserData);
            sharedPreferencesEditorUserData.putString("Userdata", jsonTextUserData);
            sharedPreferencesEditorUserData.commit();
        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Reacts to connectivity broadcasts by comparing NetworkUtil's status string with fixed texts.
     * Only "Not connected to Internet" shows a dialog, while Wi-Fi or mobile data only logs. Any
     * other status string does nothing.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            //Get a reference to the context
            myContext = context;
            //Get a reference to NetworkUtil to check connectivity
            String connectivityStatusString = NetworkUtil.getConnectivityStatusString(context);
            // Check status string for connected/disconnected
            if (!connectivityStatusString.equals("Wifi enabled") && !connectivityStatusString.equals("Mobile data enabled")) {
                if (connectivityStatusString.equals("Not connected to Internet")) {
                    Log.d("NET", "We have lost internet connection");
                    //Showing custom dialog
                    final Dialog dialog = new Dialog(AboutProgramActivity_menu.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog_networkdetect);

                    // The dialog is built even when the activity is finishing but is only shown
                    // when it is not, so that it does not try to attach to a closing window.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                    //Setting custom dialog OK button click listener
                    final TextView ok = dialog.findViewById(R.id.dialog_button_ok);
                    ok.setOnClickListener(v -> dialog.dismiss());
                    try {
                        // After 500 ms the status is checked again with the saved context, but
                        // only a restored connection has an effect, and that effect is a log line.
                        // The still-offline branch does nothing and the dialog stays until OK is
                        // pressed.
                        new Handler().postDelayed(() -> {
                            String connectivityStatusStringNew = NetworkUtil.getConnectivityStatusString(myContext);
                            if (!connectivityStatusStringNew.equals("Wifi enabled") && !connectivityStatusStringNew.equals("Mobile data enabled")) {
                                if (connectivityStatusStringNew.equals("Not connected to Internet")) {

                                }
                            } else {
                                Log.d("NET", "We have internet connection. Good to go.");
                            }
                        }, 500);
                    } catch (Exception e) {
                        Log.d("App", e.getLocalizedMessage());
                    }
                }
            } else { //We have internet connection
                 Log.d("NET", "We have internet connection. Good to go.");
            }
        }
    };
    /**
     * Registering here and unregistering in onPause keeps exactly one registration while the
     * activity is in the foreground. This pairing is needed because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // networkReceiver is assigned at construction and never reset, so this check always
        // passes.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * The whole screen setup, including the blocking profile request, runs from here on the main
     * thread before the first frame is drawn.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_about_program_menu);
        InitializeUI();
    }

    /**
     * Sets up the toolbar, the title colour and the drawer toggle, then calls
     * RetrieverUserDataFromPreferences to fill the header and content.
     */
    private void InitializeUI() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Binding has to come after setContentView so that nav_logout exists; it wires both the
        // logOut field and the onClick handler.
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns this toolbar only after setSupportActionBar, so every action
        // bar call below depends on this line.
        setSupportActionBar(toolbar);
        //Setting up Action Bar Title
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        // The span covers the whole title from 0 to its length, so the entire text takes the green
        // colour.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AboutProgramActivity_menu.this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        //Setting up drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(AboutProgramActivity_menu.this, drawer,
                toolbar, R.string.nada_en_absoluto, R.string.nada_en_absoluto);
        drawer.setDrawerListener(actionBarDrawerToggle);
        // syncState draws the toggle icon that matches the drawer's current state, and the next
        // lines then replace that icon with a tinted hamburger drawable.
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable drawableHamburger = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        drawableHamburger.setColorFilter(ContextCompat.getColor(AboutProgramActivity_menu.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawableHamburger);
        getSupportActionBar().setElevation(0);
        // This must follow the drawer setup, since menuButtons and the header click handler look
        // up views created by the layout.
        RetrieverUserDataFromPreferences(navigationView);
    }

    /**
     * Fills fields and UI from cached user data, refreshes the profile over the network and then
     * wires the header, the menu, the title and the web page. Its order matters: the cached token
     * must be read before the fetch and before LoadURIFromAPI builds its URL.
     */
    private void RetrieverUserDataFromPreferences(NavigationView navigationView) {
        //Get data from SharedPreferences
        SharedPreferences sharedPreferenceObjectUserData = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        ArrayList<Userdata> getArrayListFromPreferenceUserData = new ArrayList<>();
        String retrievedJsonStringUserData = sharedPreferenceObjectUserData.getString("Userdata", null);
        // Userdata is stored as a JSON list, so with nothing stored the list stays empty and the
        // profile fields keep their previous values, which are null on first use.
        if (retrievedJsonStringUserData != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> userdata = new Gson().fromJson(retrievedJsonStringUserData, type);
            getArrayListFromPreferenceUserData.clear();
            getArrayListFromPreferenceUserData.addAll(userdata);
        }
        //Assign data to correspondent values
        if (getArrayListFromPreferenceUserData.size() > 0 && getArrayListFromPreferenceUserData.get(0) != null) {
            // The token is stored in the static customerToker here, which also serves the web URLs
            // built later, not in a local variable.
            name = getArrayListFromPreferenceUserData.get(0).getName();
            surname = getArrayListFromPreferenceUserData.get(0).getSurname();
            email = getArrayListFromPreferenceUserData.get(0).getEmail();
            customerToker = getArrayListFromPreferenceUserData.get(0).getToken();
            avatar = getArrayListFromPreferenceUserData.get(0).getAvatar();

        }
        //Setup API parameters
        appcode = getResources().getString(R.string.appcode);
        // The request blocks the UI thread until the server answers. On IOException the stack
        // trace is printed and setup carries on with the cached values.
        try {
            //Filling lateral menu with user data
            obtenerDatosPerfilConToken(appcode, customerToker);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Builds the banners URL, where Spanish devices send "es" and every other locale sends
        // "en", the same rule obtenerDatosPerfilConToken applies.
        String bannersrequestURIstring = getResources().getString(R.string.banners_request_url);
        //Loading API with menu URL
        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")) {
            jsonURl = bannersrequestURIstring + appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            jsonURl = bannersrequestURIstring + appcode + "&customer_token=" + customerToker + "&language=en";
        }
        //Setting user image or avatar and its color
        View headerView = navigationView.getHeaderView(0);
        avatarMenu = headerView.findViewById(R.id.id_profile_img);
        avatarMenu.setColorFilter(ContextCompat.getColor(AboutProgramActivity_menu.this,
                R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);

        // TextUtils.isEmpty treats both null and "" as empty, so an avatar missing from storage or
        // from the response leaves the default image and keeps the circle hidden.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(AboutProgramActivity_menu.this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarMenu);
            //Show avatarImage
            ImageView avatarMenuCircle = headerView.findViewById(R.id.id_profile_img_circle);
            avatarMenuCircle.setVisibility(View.VISIBLE);
        }

        TextView mailText = headerView.findViewById(R.id.id_text_email);
        mailText.setText(email);
        // The header name is built from name and surname. Both must be non-null here, because
        // name.concat would throw NullPointerException. The joined text is lowercased and split on
        // single spaces, so "ana  maria" plus "lopez" gives ["ana", "", "maria", "lopez"].
        TextView nombreText = headerView.findViewById(R.id.id_text_namesurname);
        //Replace multiple spaces
        String[] nameParts = name.concat(" " + surname).toLowerCase().split(" ");
        List<String> namePartsList = new ArrayList<>(Arrays.asList(nameParts));
        // Each empty entry is removed from the list and the array is rebuilt one element shorter.
        // If the index shift skips a second empty entry, the isEmpty check below still drops it.
        for(int i = 0; i < nameParts.length; i++){
            if (nameParts[i].equals("")){
                namePartsList.remove(nameParts[i]);
                nameParts = namePartsList.toArray(new String[nameParts.length-1]);
            }
        }

        // Capitalizes the first letter of each part and adds a space after it, so the example
        // above becomes "Ana Maria Lopez " with a trailing space.
        StringBuilder capitalizedName = new StringBuilder();
        for(String part: nameParts){
            if(!TextUtils.isEmpty(part)){
                part = part.substring(0, 1).toUpperCase() + part.substring(1);
                capitalizedName.append(part+" ");
            }
        }

        nombreText.setText(capitalizedName.toString());

        //Header click opens my account
        navigationHeaderToMyAccount(navigationView);

        //Getting items from menu


        menuButtons();
        //Setting up titltes
        configurarTitulos();
        // The web page is loaded last because its URL needs customerToker from the cached user
        // data.
        LoadURIFromAPI(appcode);
    }

    /**
     * Points the content WebView at the info-link endpoint with the appcode, the token and the raw
     * system language. Link taps inside the page are routed through processUrl.
     */
    private void LoadURIFromAPI(String pAppcode) {
        // Like the HTTP helpers, this lifts the StrictMode thread checks on the UI thread.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            String myNewJsonURI = "https://api.example/apirest/mobile/customer/oauth.php?action=getinfolink&appcode=" +
                    pAppcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
            myWebView = findViewById(R.id.id_web_view);

            WebSettings webSettings = myWebView.getSettings();
            // JavaScript is enabled and may open windows by itself, but entered form data is not
            // saved by the WebView.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSaveFormData(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Returning true from shouldOverrideUrlLoading means the WebView itself never follows
            // a link. Every navigation is passed to processUrl, which loads the target into the
            // same view.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        processUrl(url, view);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An IOException from processUrl is only printed, and the navigation still
                    // counts as handled.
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
            myWebView.loadUrl(myNewJsonURI);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the URL and loads it in the given view. A URL that contains "layout=faqs" is swapped
     * for the FAQ-link endpoint, built from the static appcode, customerToker and system language.
     */
    private void processUrl(String url, WebView view) throws IOException {
        url_result = url;
        Log.d("App", "Inside shouldOverrideUrlLoading with URL: " + url);
        if (url.contains("layout=faqs")) {
            url_result = "https://api.example/apirest/mobile/customer/oauth.php?action=getfaqlink&appcode=" +
                    appcode + "&customer_token=" + customerToker + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
            view.loadUrl(url_result);
        }else {
            view.loadUrl(url_result);
        }
    }

    /**
     * Loads url_result again into myWebView. It relies on LoadURIFromAPI having set the view and
     * on processUrl having stored a URL.
     */
    private void reloadPendingUrl() {
        Log.d("App", "Cargando url nueva: " + url_result);
        myWebView.loadUrl(url_result);
    }

    /**
     * super is not called, so Back always finishes this screen with a fade, even while the drawer
     * is open.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    /**
     * The home/up item finishes the screen with a fade, and every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
