/*
 * Shows the loyalty account screen: the user's name, email and avatar from stored profile data, a
 * drawer menu built from stored permissions, and a list of loyalty-point programs fetched from a
 * points endpoint. A connectivity receiver registered in onResume drives the fetch. When online it
 * rewires the drawer and click handlers and loads points; when offline it shows a dialog and fills
 * the list from a serialized file cache. A reply of exactly invalid_token makes the code log in
 * again with stored credentials, parse the login reply into several SharedPreferences stores,
 * reread the token and retry. Network reads run synchronously on the calling thread after
 * StrictMode is relaxed.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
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
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomListaElementos;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomPointsAccountList;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.LoyaltyPoints.LoyaltyPoints;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.Net.Utils.CircleImageView;
import com.calnovel.cliniquevip.Net.Utils.Utility;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
 * onCreate must bind the views, set jsonURl and find listPointsView before the receiver first
 * runs. Registering the receiver in onResume, after onCreate, gives that order in the normal
 * lifecycle.
 */
public class MyAccountActivity extends BaseActivity {

    @BindView(R.id.id_personal_information)
    LinearLayout personalInformation;
    @BindView(R.id.id_settings)
    LinearLayout settings;
    @BindView(R.id.id_terms_contactus)
    LinearLayout contactus;
    @BindView(R.id.id_about_the_program)
    LinearLayout aboutProgram;
    @BindView(R.id.nav_logout)
    TextView logOut;
    /**
     * Raw list of LoyaltyPoints shared by the live and offline paths. It is cleared before each
     * fetch and appended to while parsing, then serialized whole to the points file. When offline
     * it is replaced by the deserialized list.
     */
    private ArrayList points = new ArrayList<>();
    private CircleImageView avatarMenu;
    private CircleImageView avatarProfile;
    private String name;
    private String surname;
    private String email;
    /**
     * Token used in the points URL. It is filled from stored Userdata in ProcessUILogic and again
     * after a re-login in RefreshPointsAfterLogin.
     */
    private String customerToken;
    private String avatar;
    /**
     * Points request URL, built from historial_request_url, the appcode and the current token.
     * getWebServicePointsResponseData reads it, so it must be set before the first fetch and
     * rebuilt after any token change.
     */
    private String jsonURl;
    /**
     * Found at the end of ProcessUILogic. Both receiver branches set its adapter, so the receiver
     * must not run before onCreate finishes.
     */
    private ListView listPointsView;
    /**
     * Registering for CONNECTIVITY_ACTION delivers the current sticky state at once, so this runs
     * right after each onResume as well as on later changes. It runs on the main thread.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = NetworkUtil.getConnectivityStatusString(context);
            // Matches the exact strings that NetworkUtil returns. Any other status takes neither
            // branch and leaves the screen as it is.
            if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                //we have an internet connection
                Log.d("NET", "We have internet connection. Good to go.");
                NavigationView navigationView = findViewById(R.id.nav_view);
                // Rewires the header and drawer each time a connection appears; each call replaces
                // the previous listeners and adapter rather than adding to them.
                navigationHeaderToMyAccount(navigationView);
                menuButtons();
                onClickListeners();
                // An IOException from the fetch, such as an unreachable host, is printed, and the
                // list keeps whatever adapter it had.
                try {
                    getPointsJSONCall();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (status.equals("Not connected to Internet")) {
                //we have lost internet.
                Log.d("NET", "We have lost internet connection");
                final Dialog dialog = new Dialog(MyAccountActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_networkdetect);
                // Showing a dialog for a finishing activity would fail with a bad window token, so
                // the show is skipped then; the button wiring below still runs.
                if (!isFinishing()) {
                    dialog.show();
                }
                TextView ok = dialog.findViewById(R.id.dialog_button_ok);
                ok.setOnClickListener(arg0 -> dialog.dismiss());
                try {
                    // Reads the list that getWebServicePointsResponseData serialized. On an
                    // offline launch before any successful fetch the file is missing:
                    // FileNotFoundException is printed and no adapter is set from the cache.
                    FileInputStream fis = getApplicationContext().openFileInput("points");
                    ObjectInputStream is = new ObjectInputStream(fis);
                    points = (ArrayList) is.readObject();
                    CustomPointsAccountList adapterPoints1 = new CustomPointsAccountList(MyAccountActivity.this, points);
                    listPointsView.setAdapter(adapterPoints1);
                    listPointsView.setOnItemClickListener((parent, view, position, id) -> {
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                Utility.setListViewAboutProgram(listPointsView);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context so that layout inflation for this activity passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    /**
     * Replaces the action bar title with the custom_actionbar view, centred. Its title text is
     * this activity's label, loaded from its manifest entry.
     */
    private void configurarTitulos() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View customView = inflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActivityInfo ai = null;
        try {
            ai = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = ai.loadLabel(getPackageManager()).toString();
        TextView textTitle = customView.findViewById(R.id.title);
        textTitle.setText(title);
        // DISPLAY_SHOW_CUSTOM is needed for the custom view set below to appear.
        // DISPLAY_HOME_AS_UP keeps the home indicator shown for the drawer toggle.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(customView, layout);
    }

    /**
     * The header's My Account row starts this same activity class with the fade animation pair.
     */
    private void navigationHeaderToMyAccount(NavigationView navigationView) {
        LinearLayout linearLayoutMyAccount = navigationView.getHeaderView(0).findViewById(R.id.id_nav_header_my_account);
        linearLayoutMyAccount.setOnClickListener(v -> {
            Intent intent = new Intent(MyAccountActivity.this, MyAccountActivity.class);
            MyAccountActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            startActivity(intent);
        });
    }

    /**
     * Fills the drawer list from the stored permissions and closes the drawer. Only the first
     * Perms entry is used. When nothing is stored, or the stored list is empty, the drawer list
     * keeps its previous adapter.
     */
    private void menuButtons() {
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(Gravity.START);

        SharedPreferences pref = getSharedPreferences("Perms", MODE_PRIVATE);
        ArrayList permsEntity = new ArrayList();
        String result = pref.getString("Perms", null);
        if (result != null) {
            // The TypeToken keeps the generic element type, so Gson builds Perms objects rather
            // than generic maps.
            Type arrayTypePerms = new TypeToken<List<Perms>>() {
            }.getType();
            Gson gson = new Gson();
            List<Perms> perms = gson.fromJson(result, arrayTypePerms);
            permsEntity.clear();
            permsEntity.addAll(perms);
        }

        if (permsEntity.size() > 0 && permsEntity.get(0) != null) {
            JSONArray arrayMenu = ((Perms) permsEntity.get(0)).getMenuItems();
            ListView listView = findViewById(R.id.listaElementos);
            listView.setAdapter(new CustomListaElementos(this, arrayMenu));
        }
    }

    /**
     * Re-login helper: builds the login URL from stored credentials and runs the request. Its
     * reply refreshes the Perms, Memberships, Address and Userdata stores.
     */
    private void llamadaLogin() throws IOException {
        String url = RetrieveUserPreferences();
        CallToMyAccountAPI(url);
    }

    private String RetrieveUserPreferences() {

        SharedPreferences prefUsuario = getSharedPreferences("Usuario", MODE_PRIVATE);
        String usuario = "";
        if (prefUsuario.getString("Usuario", null) != null) {
            usuario = prefUsuario.getString("Usuario", null);
        }

        String password = "";
        SharedPreferences prefPassword = getSharedPreferences("Password", MODE_PRIVATE);
        if (prefPassword.getString("Password", null) != null) {
            password = prefPassword.getString("Password", null);
        }

        String url = getResources().getString(R.string.authentication_request_url) + Uri.encode(usuario)
                + "&pass=" + Uri.encode(password) + "&action=oauth" + "&appcode=" + getResources().getString(R.string.appcode);

        prefUsuario = getSharedPreferences("Usuario", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefUsuario.edit();
        editor.putString("Usuario", usuario);
        editor.commit();

        prefPassword = getSharedPreferences("Password", MODE_PRIVATE);
        editor = prefPassword.edit();
        editor.putString("Password", password);
        editor.commit();
        return url;
    }

    private void CallToMyAccountAPI(String url) throws IOException {
        // permitAll lifts StrictMode's main-thread network check. The callers run on the main
        // thread, where the default policy throws NetworkOnMainThreadException when the connection
        // below is opened.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL jsonURL = new URL(url);
        HttpURLConnection connp = (HttpURLConnection) jsonURL.openConnection();
        InputStream inp = new BufferedInputStream(connp.getInputStream());
        BufferedReader readerp = new BufferedReader(new InputStreamReader(inp, StandardCharsets.UTF_8));
        StringBuilder responseStrBuilderp = new StringBuilder();
        String inputStrp;
        // Reads the whole body line by line, adding a newline after each line.
        while ((inputStrp = readerp.readLine()) != null)
            responseStrBuilderp.append(inputStrp).append('\n');

        String inputString = responseStrBuilderp.toString();
        // Drops the final character, which is the newline added after the last line; Math.max
        // keeps an empty body as the empty string. Example: lines ok and x build "ok\nx\n", which
        // is trimmed to "ok\nx".
        String responseString = inputString.substring(0, Math.max(0, inputString.length() - 1));
        connp.disconnect();
        // Only JSONException is absorbed here. The IOException for a short reply passes up through
        // llamadaLogin to the refresh methods' callers, which print it.
        try {
            ProcessMyAccountServerResponse(responseString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ProcessMyAccountServerResponse(String response) throws JSONException, IOException {

        // A body of 25 characters or fewer is treated as a refused login; only longer bodies are
        // parsed.
        if (response.length() > 25) {
            JSONObject jsonMyAccount = new JSONObject(response);
            // Java evaluates arguments left to right. Userdata is looked up and memberships parsed
            // first; then memberships and address are saved and userdata is built; last, userdata
            // and perms are saved. A missing key late in this chain throws after the earlier
            // stores were already committed.
            SaveUserdataAndPerms(jsonMyAccount, SaveMembershipsParseAddress(jsonMyAccount,
                    jsonMyAccount.getJSONObject("userdata"),
                    RetrieveUserDataMemberships(jsonMyAccount)));
        } else {
            // A refused login: the caller's retry with the same token would only be refused again
            throw new IOException("login refused");
        }

    }

    /**
     * Parses every entry of the memberships array. An empty array yields an empty list; a missing
     * array throws JSONException.
     */
    private ArrayList<Membership> RetrieveUserDataMemberships(JSONObject jsonMyAccount) throws JSONException {
        ArrayList<Membership> membershipsEntity = new ArrayList<>();
        JSONArray arrayMemberships = jsonMyAccount.getJSONArray("memberships");
        for (int j = 0; j < arrayMemberships.length(); j++) {
            AddMembershipsToList(membershipsEntity, arrayMemberships, j);
        }
        return membershipsEntity;
    }

    /**
     * Each membership needs brandID as an int plus the four string fields, and any missing key
     * throws. getInt also accepts a numeric string.
     */
    private void AddMembershipsToList(ArrayList<Membership> membershipsEntity, JSONArray arrayMemberships, int j) throws JSONException {
        JSONObject json = arrayMemberships.getJSONObject(j);
        Integer comercialID = json.getInt("brandID");
        String membership = json.getString("membership_name");
        String date = json.getString("modify_date");
        String lastLevel = json.getString("last_level");
        String levelMembership = json.getString("level");
        membershipsEntity.add(new Membership(comercialID, membership, date, lastLevel, levelMembership));
    }

    /**
     * Saves the memberships parsed earlier before reading the address, so memberships are stored
     * even if address parsing throws.
     */
    private ArrayList<Userdata> SaveMembershipsParseAddress(JSONObject jsonMyAccount, JSONObject userdata, ArrayList<Membership> membershipsEntity1) throws JSONException {
        SaveMemberships(membershipsEntity1);
        ArrayList<Address> addressEntity = new ArrayList<>();
        JSONObject addressJson = jsonMyAccount.getJSONObject("address");
        String streetAddress = addressJson.getString("address");
        String country = addressJson.getString("country");
        String stateProvince = addressJson.getString("state");
        String city = addressJson.getString("city");
        // getInt coerces a numeric string, so "28001" becomes 28001; text that is not a number
        // throws.
        Integer zipCode = addressJson.getInt("zipcode");
        addressEntity.add(new Address(streetAddress, country, stateProvince, city, zipCode));
        return SaveAddressParseUserdata(userdata, addressEntity);
    }

    /**
     * Commits the one-element address list, then builds the one-element Userdata list for the
     * caller to save.
     */
    private ArrayList<Userdata> SaveAddressParseUserdata(JSONObject userdata, ArrayList<Address> addressEntity) throws JSONException {
        SaveAddress(addressEntity, getSharedPreferences("Address", MODE_PRIVATE).edit());
        ArrayList<Userdata> userdataEntity = new ArrayList<>();
        AddUserdata(userdata, userdataEntity);
        return userdataEntity;
    }

    /**
     * Serializes the list with Gson under the key Address. commit writes synchronously, so the
     * value is on disk before the next step runs.
     */
    private void SaveAddress(ArrayList<Address> addressEntity, SharedPreferences.Editor editor) {
        String addressjsonString = new Gson().toJson(addressEntity);
        editor.putString("Address", addressjsonString);
        editor.commit();
    }

    /**
     * Saves userdata first, then parses perms. Here menu_items is required through getJSONArray,
     * unlike the profile path, which uses optJSONArray.
     */
    private void SaveUserdataAndPerms(JSONObject jsonMyAccount, ArrayList<Userdata> userdataEntity1) throws JSONException {
        SaveUserdata(userdataEntity1);
        ArrayList<Perms> permsEntity = new ArrayList<>();
        JSONObject permsJson = jsonMyAccount.getJSONObject("perms");
        JSONArray menu = permsJson.getJSONArray("menu_items");
        String shoppingMode = permsJson.getString("shopping_mode");
        Integer notifications = permsJson.getInt("notifications");
        Integer location = permsJson.getInt("location");
        // The key contains a hyphen, max-transactions, and must match the server JSON exactly.
        Integer maxTransactions = permsJson.getInt("max-transactions");
        permsEntity.add(new Perms(menu, shoppingMode, notifications, location, maxTransactions));
        SavePerms(permsEntity);
    }

    /**
     * Stores the list as Gson JSON under Userdata. ProcessUserDataPreferences and
     * RefreshPointsAfterLogin read back only its first element.
     */
    private void SaveUserdata(ArrayList<Userdata> userdataEntity) {
        SharedPreferences pref2 = getSharedPreferences("Userdata", MODE_PRIVATE);
        SharedPreferences.Editor editor2 = pref2.edit();
        String userdatajsonString = new Gson().toJson(userdataEntity);
        editor2.putString("Userdata", userdatajsonString);
        editor2.commit();
    }

    /**
     * Fetches the profile for the given token and stores its parts through
     * RetrieveCustomerInformation. A JSON parse failure is only logged; stores written before the
     * failing key stay updated.
     */
    private void obtenerDatosPerfilConToken(String appCode, String customerToken1) throws IOException {
        String urlComplete = getResources().getString(R.string.get_users_request_url);
        String json;
        // getSystem() gives the device-wide configuration rather than the app's, so the choice
        // follows the system locale.
        String language = getResources().getSystem().getConfiguration().locale.getLanguage();
        // Only Spanish is passed through; any other language is sent as en. Example: a device set
        // to fr requests language=en.
        if (language.equals("es")) {
            json = RetrieveProfile(customerToken1, urlComplete + appCode + "&customer_token=" + customerToken1
                    + "&action=get_profile" + "&language=" + getResources().getSystem().getConfiguration().locale.getLanguage());
        } else {
            json = RetrieveProfile(customerToken1, urlComplete + appCode + "&customer_token=" + customerToken1
                    + "&action=get_profile" + "&language=" + "en");
        }
        try {
            RetrieveCustomerInformation(json);
        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }

    /**
     * Parses a full profile reply and saves perms, memberships, address and userdata in that
     * order. Each store is committed before the next part is parsed, so an exception partway
     * leaves the earlier stores updated.
     */
    private void RetrieveCustomerInformation(String json) throws JSONException {
        JSONObject jsonMyAccount = new JSONObject(json);
        JSONObject userArray = jsonMyAccount.getJSONObject("userdata");
        ArrayList<Membership> membershipsEntity = RetrieveUserDataMemberships(jsonMyAccount);
        JSONObject perms = jsonMyAccount.getJSONObject("perms");
        ArrayList<Perms> permsEntity = new ArrayList<>();
        // optJSONArray returns null when menu_items is absent or is not an array, so a Perms with
        // a null menu can be built here.
        JSONArray menu = perms.optJSONArray("menu_items");
        String shoppingMode = perms.getString("shopping_mode");
        Integer notifications = perms.getInt("notifications");
        Integer location = perms.getInt("location");
        Integer maxTransactions = perms.getInt("max-transactions");
        permsEntity.add(new Perms(menu, shoppingMode, notifications, location, maxTransactions));
        SavePerms(permsEntity);
        SaveMemberships(membershipsEntity);
        ArrayList<Address> addressEntity = new ArrayList<>();
        // Parses the address into addressEntity and returns an uncommitted editor for the Address
        // store, which SaveAddress then fills and commits.
        SharedPreferences.Editor editor = ProcessAddressData(jsonMyAccount, addressEntity);

        SaveAddress(addressEntity, editor);
        ArrayList<Userdata> userdataEntity = new ArrayList<>();
        AddUserdata(userArray, userdataEntity);
        SaveUserdata(userdataEntity);
    }

    /**
     * Avatar is optional and becomes an empty string when absent, which ProcessUILogic treats as
     * no avatar. Every other field is required, and getString throws if it is missing.
     */
    private void AddUserdata(JSONObject userArray, ArrayList<Userdata> userdataEntity) throws JSONException {
        String avatarUrl = "";
        if (userArray.has("avatar")) {
            avatarUrl = userArray.getString("avatar");
        }
        String token = userArray.getString("token");
        String email2 = userArray.getString("email");
        String name2 = userArray.getString("name");
        String surname2 = userArray.getString("surname");
        String birthday = userArray.getString("birthday");
        String phoneNumber = userArray.getString("phone");
        String dateAdded = userArray.getString("date_added");
        String status = userArray.getString("status");
        String defaultLanguage = userArray.getString("default_language");
        userdataEntity.add(new Userdata(token, email2, name2, surname2, birthday, phoneNumber, dateAdded, status, defaultLanguage, avatarUrl));
    }

    /**
     * Fills the caller's list in place; committing is left to the caller through the returned
     * editor.
     */
    private SharedPreferences.Editor ProcessAddressData(JSONObject jsonMyAccount, ArrayList<Address> addressEntity) throws JSONException {
        JSONObject addressJson = jsonMyAccount.getJSONObject("address");
        String address = addressJson.getString("address");
        String country = addressJson.getString("country");
        String stateProvience = addressJson.getString("state");
        String city = addressJson.getString("city");
        Integer zipCode = addressJson.getInt("zipcode");
        addressEntity.add(new Address(address, country, stateProvience, city, zipCode));
        SharedPreferences prefAddress = getSharedPreferences("Address", MODE_PRIVATE);
        SharedPreferences.Editor editorAddress = prefAddress.edit();
        return editorAddress;
    }

    /**
     * Saves under the key Perms in the Perms store, which menuButtons reads back.
     */
    private void SavePerms(ArrayList<Perms> permsEntity) {
        SharedPreferences pref = getSharedPreferences("Perms", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String permsjsonString = new Gson().toJson(permsEntity);
        editor.putString("Perms", permsjsonString);
        editor.commit();
    }

    /**
     * Saves under the key Memberships in the Memberships store, which ProcessUILogic reads back.
     */
    private void SaveMemberships(ArrayList<Membership> membershipsEntity) {
        SharedPreferences pref2 = getSharedPreferences("Memberships", MODE_PRIVATE);
        SharedPreferences.Editor editor2 = pref2.edit();
        String membershipsjsonString = new Gson().toJson(membershipsEntity);
        editor2.putString("Memberships", membershipsjsonString);
        editor2.commit();
    }

    /**
     * Pass-through; the token is forwarded so that a refresh can fall back to it when no Userdata
     * is stored.
     */
    private String RetrieveProfile(String customerToken1, String urlComplete) throws IOException {
        return ProcessProfileFromServer(customerToken1, urlComplete);
    }

    /**
     * Same read and trim as CallToMyAccountAPI. A body equal to exactly invalid_token triggers
     * RefreshProfileAfterLogin before disconnecting. Its IOException, including a refused login,
     * is printed and not rethrown.
     */
    private String ProcessProfileFromServer(String token, String urlComplete) throws IOException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL jsonURL = new URL(urlComplete);
        HttpURLConnection connp = (HttpURLConnection) jsonURL.openConnection();
        InputStream inp = new BufferedInputStream(connp.getInputStream());
        BufferedReader readerp = new BufferedReader(new InputStreamReader(inp, StandardCharsets.UTF_8));
        StringBuilder responseStrBuilderp = new StringBuilder();

        String inputStrp;
        while ((inputStrp = readerp.readLine()) != null)
            responseStrBuilderp.append(inputStrp).append('\n');
        String inputString = responseStrBuilderp.toString();
        String responseString = inputString.substring(0, Math.max(0, inputString.length() - 1));
        String invalidToken = "invalid_token";
        if (responseString.equals(invalidToken)) {
            try {
                RefreshProfileAfterLogin(token);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connp.disconnect();
        return responseString;
    }

    /**
     * Logs in again, then rereads the stored token, falling back to token1 when no Userdata is
     * stored. It fetches the profile with that token and rebuilds jsonURl.
     */
    private void RefreshProfileAfterLogin(String token1) throws IOException {
        llamadaLogin();
        String token = ProcessUserDataPreferences(token1);

        String appCode = getResources().getString(R.string.appcode);

        try {
            obtenerDatosPerfilConToken(appCode, token);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The points URL embeds the token, so it is rebuilt with the token just reloaded.
        jsonURl = getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + token + "&action=get_points";

        obtenerDatosPerfilConToken(appCode, token);
    }

    /**
     * Loads the first stored Userdata into the name, surname, email and avatar fields and returns
     * its token. With no stored entry the fields keep their values and the argument is returned
     * unchanged, so ProcessUILogic can pass in the current field.
     */
    private String ProcessUserDataPreferences(String customerToken1) {
        SharedPreferences pref2 = getSharedPreferences("Userdata", MODE_PRIVATE);
        ArrayList userdataEntity = new ArrayList();
        String result2 = pref2.getString("Userdata", null);
        if (result2 != null) {
            Type arrayTypeUserdata = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            Gson gson2 = new Gson();
            List<Userdata> userdata = gson2.fromJson(result2, arrayTypeUserdata);
            userdataEntity.clear();
            userdataEntity.addAll(userdata);
        }

        if (userdataEntity.size() > 0 && userdataEntity.get(0) != null) {
            name = ((Userdata) userdataEntity.get(0)).getName();
            surname = ((Userdata) userdataEntity.get(0)).getSurname();
            email = ((Userdata) userdataEntity.get(0)).getEmail();
            customerToken1 = ((Userdata) userdataEntity.get(0)).getToken();
            avatar = ((Userdata) userdataEntity.get(0)).getAvatar();
        }
        return customerToken1;
    }

    /**
     * Clears first because ProcessLoyaltyPoints only appends; without it, a second online event
     * would list each program twice.
     */
    private void getPointsJSONCall() throws IOException {
        points.clear();
        getWebServicePointsResponseData();
    }

    /**
     * Fetches points from jsonURl, parses them into points, caches the list in the private file
     * points via Java serialization, and shows it. On invalid_token it re-logs in through
     * RefreshPointsAfterLogin before parsing. jsonURl and listPointsView must be set before this
     * is called.
     */
    public void getWebServicePointsResponseData() throws IOException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL jsonURL = new URL(jsonURl);
        HttpURLConnection connp = (HttpURLConnection) jsonURL.openConnection();
        InputStream inp = new BufferedInputStream(connp.getInputStream());
        BufferedReader readerp = new BufferedReader(new InputStreamReader(inp, StandardCharsets.UTF_8));
        StringBuilder responseStrBuilderp = new StringBuilder();

        String inputStrp;
        while ((inputStrp = readerp.readLine()) != null)
            responseStrBuilderp.append(inputStrp).append('\n');
        String inputString = responseStrBuilderp.toString();
        String responseString = inputString.substring(0, Math.max(0, inputString.length() - 1));
        String invalidToken = "invalid_token";
        if (responseString.equals(invalidToken)) {
            try {
                RefreshPointsAfterLogin();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connp.disconnect();

        ProcessLoyaltyPoints(responseString);
        // The cache file is overwritten on every fetch, so the offline branch shows the list from
        // the last fetch that reached this point. writeObject needs every element to be
        // Serializable.
        FileOutputStream fos = getBaseContext().openFileOutput("points", Context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(points);
        os.close();
        // A new adapter replaces any previous one on each fetch.
        CustomPointsAccountList adapterPoints = new CustomPointsAccountList(this, points);
        listPointsView.setAdapter(adapterPoints);
        listPointsView.setOnItemClickListener((parent, view, position, id) -> {
        });

        Utility.setListViewAboutProgram(listPointsView);
    }

    /**
     * Appends one LoyaltyPoints per array entry. A JSONException, for example from a body that is
     * not JSON, is printed and ends parsing; entries already added are kept.
     */
    private void ProcessLoyaltyPoints(String responseString) {
        try {
            JSONObject jsonLoyalty = new JSONObject(responseString);
            JSONArray loyaltyPoints = jsonLoyalty.getJSONArray("loyalty_points");
            for (int j = 0; j < loyaltyPoints.length(); j++) {
                JSONObject json = loyaltyPoints.getJSONObject(j);
                String programType = json.getString("program_type");
                String dateAdded = json.getString("date_added");
                String status = json.getString("status");
                Integer availablePoints = json.getInt("available_points");
                Integer blockedPoints = json.getInt("blocked_points");
                Integer expiredPoints = json.getInt("expired_points");
                Integer cancelledPoints = json.getInt("cancelled_points");
                String logo = json.getString("loyalty_program_logo");
                String rawCadocity = "false";
                String date_caducity = json.getString("date_caducity");
                // The server sends the text false when there is no expiry date, and it is stored
                // as an empty string instead. Any other value is kept as sent.
                date_caducity = date_caducity.equals(rawCadocity) ? "" : date_caducity;
                // pending_points is kept as a string, unlike the other point counts, which are
                // read with getInt.
                String pendingPoints = json.getString("pending_points");
                String dateUpdatedTransactions = json.getString("date_updated_transactions");
                Integer acquiredTotalPoints = json.getInt("acquired_total_points");
                LoyaltyPoints loyaltyPointsObject = new LoyaltyPoints(programType, dateAdded, status, availablePoints, blockedPoints,
                        expiredPoints, cancelledPoints, logo, date_caducity, pendingPoints, dateUpdatedTransactions, acquiredTotalPoints);
                points.add(loyaltyPointsObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like RefreshProfileAfterLogin but also sets customerToken and then refetches points
     * with the rebuilt URL. If no Userdata is stored, customerToken keeps its previous value.
     */
    private void RefreshPointsAfterLogin() throws IOException {
        llamadaLogin();

        SharedPreferences pref = getSharedPreferences("Userdata", MODE_PRIVATE);
        ArrayList userdataEntity = new ArrayList();
        String result = pref.getString("Userdata", null);
        if (result != null) {
            Type arrayTypeUserdata = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            Gson gson = new Gson();
            List<Userdata> userdata = gson.fromJson(result, arrayTypeUserdata);
            userdataEntity.clear();
            userdataEntity.addAll(userdata);
        }

        if (userdataEntity.size() > 0 && userdataEntity.get(0) != null) {
            name = ((Userdata) userdataEntity.get(0)).getName();
            surname = ((Userdata) userdataEntity.get(0)).getSurname();
            email = ((Userdata) userdataEntity.get(0)).getEmail();
            customerToken = ((Userdata) userdataEntity.get(0)).getToken();
        }

        String appCode = getResources().getString(R.string.appcode);

        try {
            // Refreshes the stored profile before fetching points. An IOException here is printed,
            // and the points fetch still runs.
            obtenerDatosPerfilConToken(appCode, customerToken);
        } catch (IOException e) {
            e.printStackTrace();
        }

        jsonURl = getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerToken + "&action=get_points";

        getWebServicePointsResponseData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed in onPause, so the receiver runs only while the
        // activity is in the foreground.
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is assigned only at construction, so this check passes, and each unregister
        // matches the register made in onResume.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the fade animation pair to the transition into this activity.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_myaccount);
        InitializeUI();
    }

    /**
     * ButterKnife.bind must come first, because the bound layouts are used by onClickListeners at
     * the end of ProcessUILogic.
     */
    private void InitializeUI() {
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Recolors the current title with a span across its full length.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(text);

        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, toolbar, R.string.nada_en_absoluto, R.string.nada_en_absoluto);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState aligns the toggle's indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Drawable hamburger = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        hamburger.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        // Replaces the default up arrow with the tinted hamburger icon; setDisplayHomeAsUpEnabled
        // above makes it visible.
        getSupportActionBar().setHomeAsUpIndicator(hamburger);

        NavigationView navigationView = findViewById(R.id.nav_view);
        getSupportActionBar().setElevation(0);
        configurarTitulos();
        menuButtons();

        ProcessUILogic(navigationView);
    }

    private void ProcessUILogic(NavigationView navigationView) {
        // Loads the stored profile first; the fields it sets feed the avatar, email, name and
        // points URL below.
        customerToken = ProcessUserDataPreferences(customerToken);
        View headerLayout = navigationView.getHeaderView(0);
        avatarMenu = headerLayout.findViewById(R.id.id_profile_img);
        avatarProfile = findViewById(R.id.image_avatar_profile);

        avatarProfile.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), android.graphics.PorterDuff.Mode.SRC_ATOP);
        avatarMenu.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Avatar images load only when a URL is stored; otherwise the circle overlays stay in
        // their layout state.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarMenu);
            ImageView circleImageView = headerLayout.findViewById(R.id.id_profile_img_circle);
            circleImageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(avatar).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(avatarProfile);
            ImageView circleImageView2 = findViewById(R.id.image_avatar_profile_circle);
            circleImageView2.setVisibility(View.VISIBLE);
        }

        TextView textEmail = headerLayout.findViewById(R.id.id_text_email);
        textEmail.setText(email);
        TextView textEmailAccount = findViewById(R.id.id_text_emailaccount);
        textEmailAccount.setText(email);

        TextView textNameSurname = headerLayout.findViewById(R.id.id_text_namesurname);
        String full_name = name.concat(" " + surname);
        // Normalizes the name to title case word by word. split drops trailing empty strings, so
        // only empty words between spaces reach the removal loop. Example: name ANA and surname
        // "de  la" give "ana de  la", split into ana, de, "", la; the empty word is removed and
        // the text becomes "Ana De La " with a trailing space.
        String array_name[] = full_name.toLowerCase().split(" ");
        List remove_elements = new ArrayList<>(Arrays.asList(array_name));
        for (int i = 0; i < array_name.length; i++) {
            if (array_name[i].equals("")) {
                remove_elements.remove(array_name[i]);
                array_name = (String[]) remove_elements.toArray(new String[array_name.length - 1]);
            }
        }
        // This local shadows the name field; from here on, name refers to the builder.
        StringBuilder name = new StringBuilder();
        for (String s : array_name) {
            if (!TextUtils.isEmpty(s)) {
                String s2 = s.substring(0, 1).toUpperCase() + s.substring(1);
                name.append(s2 + " ");
            }
        }
        textNameSurname.setText(name.toString());
        TextView textAccountName = findViewById(R.id.id_text_nameaccount);
        textAccountName.setText(name.toString());

        // Reads stored memberships, keeping an empty list when nothing is stored or the stored
        // array is empty.
        SharedPreferences pref3 = getSharedPreferences("Memberships", MODE_PRIVATE);
        ArrayList membershipsEntity = new ArrayList();
        String result3 = pref3.getString("Memberships", null);
        if (result3 != null) {
            Type arrayTypeMembers = new TypeToken<ArrayList<Membership>>() {
            }.getType();
            Gson gson3 = new Gson();
            List<Membership> members = gson3.fromJson(result3, arrayTypeMembers);
            if (members != null && members.size() > 0) {
                membershipsEntity.clear();
                membershipsEntity.addAll(members);
            }
        }

        onClickListeners();

        navigationHeaderToMyAccount(navigationView);
        String appCode = getResources().getString(R.string.appcode);
        // Built last from the token loaded above; the receiver's first run uses this URL.
        jsonURl = getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerToken + "&action=get_points";
        listPointsView = findViewById(R.id.content_list_points);
    }

    /**
     * Each row opens its screen with the fade pair. Calling this again replaces the listeners, so
     * the receiver can repeat it.
     */
    private void onClickListeners() {
        aboutProgram.setOnClickListener(view -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(MyAccountActivity.this, AboutProgramActivity.class);
            startActivity(intent);
        });

        personalInformation.setOnClickListener(view -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(MyAccountActivity.this, PersonalInformationActivity.class);
            startActivity(intent);
        });

        settings.setOnClickListener(view -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(MyAccountActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        contactus.setOnClickListener(view -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(MyAccountActivity.this, ContactActivity.class);
            startActivity(intent);
        });

    }

    /**
     * Confirms logout in a dialog. Yes closes the drawer, shows a progress dialog and logs out of
     * Facebook. After 1500 ms it resets firstlogin_complete, clears the stored user and password,
     * and opens LoginActivity.
     */
    @OnClick(R.id.nav_logout)
    public void onClick() {
        final Dialog dialog = new Dialog(MyAccountActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_logout);
        dialog.show();

        TextView yes = dialog.findViewById(R.id.dialog_button_yes);
        yes.setOnClickListener(arg0 -> {
            dialog.dismiss();
            DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
            mDrawerLayout.closeDrawer(Gravity.START);
            ProgressDialog progress = new ProgressDialog(MyAccountActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);
            // On API 19 and below, the progress window gets a transparent background.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progress.setIndeterminate(true);
            progress.setMessage(getResources().getString(R.string.auth_log_out));
            if (!isFinishing()) {
                progress.show();
            }
            LoginManager.getInstance().logOut();

            Handler handler = new Handler();
            handler.postDelayed(() -> {
                progress.dismiss();
                // Only these three preference stores change; Userdata, Perms, Memberships, Address
                // and the points file stay on the device.
                getSharedPreferences("my_preferences", Context.MODE_PRIVATE).edit().putBoolean("firstlogin_complete", false).apply();
                getSharedPreferences("Usuario", MODE_PRIVATE).edit().clear().apply();
                getSharedPreferences("Password", MODE_PRIVATE).edit().clear().apply();
                Intent intent = new Intent(MyAccountActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so back from the login screen cannot
                // return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }, 1500);
        });

        TextView no = dialog.findViewById(R.id.dialog_button_cancel);
        no.setOnClickListener(arg0 -> dialog.dismiss());
    }

    /**
     * Back always goes to MainActivity and finishes this one instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MyAccountActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
