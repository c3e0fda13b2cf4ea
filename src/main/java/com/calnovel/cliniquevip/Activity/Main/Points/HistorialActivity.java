/*
 * Shows the signed-in customer's loyalty transaction history and keeps a local copy for offline
 * use. onCreate takes the token of the first stored Userdata entry and builds jsonURl.
 * networkReceiver is registered in onResume and unregistered in onPause. On each connectivity
 * broadcast it either fetches transactions from the server through getHistorialJSONCall and
 * getWebServiceResponseData, or reloads the list last written to the private file "historial".
 * When a server answers "invalid_token", the code logs in again with stored credentials, rewrites
 * the profile entries in SharedPreferences, rebuilds jsonURl and repeats the request. Tapping a
 * row opens DetailsHistorialActivity with the transaction's fields as string extras.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomHistorialList;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.LoyaltyTransactions.LoyaltyTransactions;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.Net.Utils.Utility;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialActivity extends BaseActivity {
    /**
     * Transactions endpoint with the customer token already appended. It is built in onCreate and
     * rebuilt after every re-login, so the next request uses the fresh token.
     */
    private String jsonURl;
    private ListView listHistorialView;
    private String name;
    private String surname;
    private String email;
    /**
     * Token taken from element 0 of the stored Userdata list. It stays null when no user is
     * stored, and string concatenation then puts the text "null" into jsonURl.
     */
    private String customerToker;
    /**
     * Raw list of LoyaltyTransactions shared by the online and offline paths.
     * getWebServiceResponseData serializes it whole with ObjectOutputStream, so every element must
     * be Serializable, or writeObject throws NotSerializableException.
     */
    private ArrayList historial = new ArrayList();

    /**
     * Bound by ButterKnife.bind in onCreate. Its click listener is set in onCreate and then
     * replaced on each connectivity broadcast, so what a tap does depends on the last reported
     * network state.
     */
    @BindView(R.id.id_clinique_catalog)
    ImageView _cliniqueCatalogButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the standard action bar title with the custom_actionbar layout. Its label text is
     * the activity's label, looked up through PackageManager with GET_META_DATA.
     */
    private void configurarTitulos() {
        LayoutInflater actionBarInflater = LayoutInflater.from(this);
        View actionBar = actionBarInflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
        ActivityInfo activityInfo = null;
        try {
            activityInfo = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        String title = activityInfo.loadLabel(this.getPackageManager()).toString();
        TextView titleTV = actionBar.findViewById(R.id.title);
        titleTV.setText(title);
        // setDisplayOptions(int) sets the whole option mask. DISPLAY_SHOW_TITLE is left out, so
        // only the custom view shows and the coloured title set in onCreate is hidden behind it.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(actionBar, layoutParams);
    }

    /**
     * Compares NetworkUtil's status string against three exact literals. Any other string leaves
     * the screen unchanged. Because it runs on the main thread, every request it triggers also
     * runs there.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String networkStatus = NetworkUtil.getConnectivityStatusString(context);
            if (networkStatus.equals("Wifi enabled") || networkStatus.equals("Mobile data enabled")){
                Log.d("NET", "We have internet connection. Good to go.");

                // While online, the catalog button opens WebshoppingActivity and finishes this
                // screen, the same as the listener set in onCreate.
                _cliniqueCatalogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getApplicationContext(), WebshoppingActivity.class);
                        startActivity(myIntent);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        finish();
                    }
                });

                // Any failure during the fetch, including an IOException from a non-2xx reply, is
                // only logged. The list view keeps whatever adapter it had before.
                try{
                    getHistorialJSONCall();
                }catch(Exception e){
                    Log.d("App", e.getLocalizedMessage());
                }
            } else if (networkStatus.equals("Not connected to Internet")){
                Log.d("NET", "We have lost internet connection");

                // One dialog is built for each "Not connected" broadcast. It is shown only while
                // the activity is not finishing, so no window is added to an activity that is
                // going away.
                final Dialog noNetworkDialog = new Dialog(HistorialActivity.this);
                noNetworkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                noNetworkDialog.setContentView(R.layout.custom_dialog_networkdetect);
                if (!HistorialActivity.this.isFinishing())
                {
                    noNetworkDialog.show();
                }
                TextView dialogButton = noNetworkDialog.findViewById(R.id.dialog_button_ok);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noNetworkDialog.dismiss();
                    }
                });

                // While offline, each tap on the catalog button builds and shows a fresh copy of
                // the no-network dialog instead of navigating.
                _cliniqueCatalogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final Dialog noNetworkDialog = new Dialog(HistorialActivity.this);
                            noNetworkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            noNetworkDialog.setContentView(R.layout.custom_dialog_networkdetect);
                            if (!HistorialActivity.this.isFinishing())
                            {
                                noNetworkDialog.show();
                            }
                            TextView dialogButton = noNetworkDialog.findViewById(R.id.dialog_button_ok);
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    noNetworkDialog.dismiss();
                                }
                            });
                        } catch (Exception e){
                            Log.d("App", e.getLocalizedMessage());
                        }

                    }
                });

                // Cleared before reading the cache. If "historial" was never written, because the
                // screen has not yet been loaded online, openFileInput throws
                // FileNotFoundException, the catch below logs it, and no adapter is set.
                historial.clear();

                try {
                    FileInputStream historiales = getApplicationContext().openFileInput("historial");
                    ObjectInputStream objectHISTORIAL = new ObjectInputStream(historiales);
                    // Replaces the field with the deserialized list, so the adapter and the click
                    // handler below index the same object.
                    historial = (ArrayList) objectHISTORIAL.readObject();
                    CustomHistorialList adapterview = new CustomHistorialList(HistorialActivity.this, historial);
                    listHistorialView.setAdapter(adapterview);
                    // position indexes historial directly, which works because the adapter was
                    // given that same list.
                    listHistorialView.setOnItemClickListener((parent, view, position, id) -> {
                        final LoyaltyTransactions values = (LoyaltyTransactions) historial.get(position);
                        Intent ActivitIntent = new Intent(HistorialActivity.this,DetailsHistorialActivity.class);
                        String dateInString = values.getDate();
                        String newDate = values.getDate();
                            // Turns a yyyy-MM-dd date into dd/MM/yyyy. parse reads from the start
                            // of the text and may ignore a trailing time part. When parsing fails,
                            // newDate keeps the raw string.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date = formatter.parse(dateInString);

                                SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy");
                                newDate = newFormat.format(date);
                            } catch (ParseException e) {
                                Log.d("App", e.getLocalizedMessage());
                            }
                            // In this offline handler every value goes through toString(). The
                            // online handler passes the String fields as they are.
                            ActivitIntent.putExtra("order", values.getOrderId().toString());
                            ActivitIntent.putExtra("date", newDate);
                            ActivitIntent.putExtra("amount", values.getAmount().toString());
                            ActivitIntent.putExtra("currency", values.getCurrency().toString());
                            ActivitIntent.putExtra("action", values.getAction().toString());
                            ActivitIntent.putExtra("points", values.getPoints().toString());
                            ActivitIntent.putExtra("store", values.getStore().toString());
                            ActivitIntent.putExtra("status", values.getStatus().toString());
                            ActivitIntent.putExtra("expiredpointsdate", values.getExpirePointsDate().toString());
                            startActivity(ActivitIntent);

                    });

                } catch (Exception e) {
                    Log.d("App", e.getLocalizedMessage());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the fade animation for the transition into this screen, matching the fades used on
        // every exit.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_historial);

        ButterKnife.bind(this);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        Drawable backArrow = ContextCompat.getDrawable(this,R.drawable.chevron_left);
        backArrow.setColorFilter(ContextCompat.getColor(HistorialActivity.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(HistorialActivity.this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        // Reads the JSON array that SaveUserData and ProcessLoginData write under the key
        // "Userdata". Only element 0 is used below.
        SharedPreferences prefs = this.getSharedPreferences("Userdata",  Context.MODE_PRIVATE);
        ArrayList<Userdata> customers = new ArrayList<>();
        String serializableCustomers = prefs.getString("Userdata", null);
        if (serializableCustomers != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {}.getType();
            List<Userdata> list = new Gson().fromJson(serializableCustomers,type);
            customers.clear();
            customers.addAll(list);
        }

        // With no stored user, name, surname, email and customerToker all keep their null
        // defaults.
        if (customers.size() > 0 && customers.get(0) != null){
            name = customers.get(0).getName();
            surname = customers.get(0).getSurname();
            email = customers.get(0).getEmail();
            customerToker = customers.get(0).getToken();
        }

        String appCode = getResources().getString(R.string.appcode);
        // appCode goes directly after the resource URL, followed by the token and the
        // get_transactions action.
        jsonURl = this.getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerToker + "&action=get_transactions";

        // Must be looked up before onResume registers networkReceiver, because the receiver sets
        // adapters on this view. onCreate always runs before onResume, which guarantees that
        // order.
        listHistorialView = findViewById(R.id.content_list_historial);


        _cliniqueCatalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(getApplicationContext(), WebshoppingActivity.class);

                startActivity(myIntent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        });

        // Runs last, after the support action bar has been configured above, so its display
        // options are the final ones.
        configurarTitulos();
    }

    /**
     * The clear is needed because getWebServiceResponseData only appends. Without it, each
     * connectivity broadcast would add the same rows again.
     */
    private void getHistorialJSONCall() throws Exception {
        historial.clear();
        getWebServiceResponseData();
    }

    /**
     * Fetches the customer's profile with the given token and stores it through ProcessUserData.
     * Its language parameter comes from the system locale, not the app's: a Spanish system sends
     * "&language=es", and a French or any other system sends "&language=en".
     */
    private void obtenerDatosPerfilConToken(String appCode, String customerTokenFromAuth) throws IOException {
        URL url;
        String strURL;
        StringBuilder response;
        BufferedReader reader;
        String getUsersURL = this.getResources().getString(R.string.get_users_request_url);
        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")) {
            strURL = getUsersURL + appCode + "&customer_token=" + customerTokenFromAuth + "&action=get_profile&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            strURL = getUsersURL + appCode + "&customer_token=" + customerTokenFromAuth + "&action=get_profile&language=en";
        }
        // permitAll lifts StrictMode's checks for the current thread. This lets the blocking
        // request below run on the main thread without NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        url = new URL(strURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // getInputStream throws IOException when the server answers with an error status. That
        // exception propagates to the caller without disconnecting.
        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        response = new StringBuilder();
        String line;
        // readLine drops line terminators, so '\n' is added back after each line. A body "abc"
        // becomes "abc\n" here and "abc" after the trim below.
        while ((line = reader.readLine()) != null) {
            response.append(line);
            response.append('\n');
        }

        String userData = response.toString();
        // Math.max keeps an empty response at length 0 rather than calling substring(0, -1).
        String jsonData = userData.substring(0, Math.max(0, userData.length() - 1)); // drop the trailing newline added above
        // A refused token triggers a re-login and a profile reload through ProcessInvalidToken.
        // Afterwards this call still parses its own "invalid_token" body, which throws
        // JSONException, and that exception is only logged.
        if (jsonData.equals("invalid_token")){
            ProcessInvalidToken(customerTokenFromAuth);
        }
        urlConnection.disconnect();

        try {
            ProcessUserData(jsonData);
        }catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }

    /**
     * Parses and saves in sequence, and each save is committed before the next parse. If "address"
     * is missing, perms and memberships are already stored but Userdata is not updated.
     */
    private void ProcessUserData(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);

        JSONObject userdataObject = jsonObject.getJSONObject("userdata");
        ArrayList<Membership> memberships = ParseMemberships(jsonObject);
        SavePermsAndMemberships(jsonObject, memberships);

        SaveAddressData(jsonObject);

        ArrayList<Userdata> user = ParseUserdata(userdataObject);
        SaveUserData(user);
    }

    private ArrayList<Membership> ParseMemberships(JSONObject jsonObject) throws JSONException {
        ArrayList<Membership> memberships = new ArrayList<>();
        // Every membership entry needs all five keys. getInt also accepts a numeric string for
        // brandID, and any other value throws JSONException.
        JSONArray membershipsObject = jsonObject.getJSONArray("memberships");

        for (int j = 0; j < membershipsObject.length(); j++) {
            JSONObject obj = membershipsObject.getJSONObject(j);
            Integer brandID = obj.getInt("brandID");
            String membership_name = obj.getString("membership_name");
            String modify_date = obj.getString("modify_date");
            String last_level = obj.getString("last_level");
            String level = obj.getString("level");

            memberships.add(new Membership(brandID, membership_name, modify_date, last_level, level));
        }
        return memberships;
    }

    /**
     * Stores perms as a one-element list under the key "Perms" and memberships under
     * "Memberships". commit writes synchronously before returning.
     */
    private void SavePermsAndMemberships(JSONObject jsonObject, ArrayList<Membership> memberships) throws JSONException {
        JSONObject permsObject;
        ArrayList<Perms> singlePerms;
        SharedPreferences permsPref;
        SharedPreferences.Editor permsEditor;
        SharedPreferences.Editor membershipsEditor;
        SharedPreferences membershipsPref;

        permsObject = jsonObject.getJSONObject("perms");
        singlePerms = new ArrayList<>();
        // optJSONArray returns null when "menu_items" is absent or is not an array, so Perms may
        // hold null here. ProcessLoginData uses getJSONArray, which throws in that case.
        JSONArray menuItems = permsObject.optJSONArray("menu_items");
        String shopping_mode = permsObject.getString("shopping_mode");
        Integer notifications = permsObject.getInt("notifications");
        Integer location = permsObject.getInt("location");
        // The key uses a hyphen ("max-transactions"), unlike the underscore keys around it.
        Integer max_transaction = permsObject.getInt("max-transactions");
        singlePerms.add(new Perms(menuItems, shopping_mode, notifications, location, max_transaction));

        permsPref = getSharedPreferences("Perms",  Context.MODE_PRIVATE);
        permsEditor = permsPref.edit();
        String serializablePerms = new Gson().toJson(singlePerms);
        permsEditor.putString("Perms", serializablePerms);
        permsEditor.commit();

        membershipsPref = getSharedPreferences("Memberships",  Context.MODE_PRIVATE);
        membershipsEditor = membershipsPref.edit();
        String serializableMemberships = new Gson().toJson(memberships);
        membershipsEditor.putString("Memberships", serializableMemberships);
        membershipsEditor.commit();
    }

    private void SaveAddressData(JSONObject jsonObject) throws JSONException {
        JSONObject addressObject;
        ArrayList<Address> addresses;
        SharedPreferences addressPref;
        SharedPreferences.Editor addressEditor;

        addresses = new ArrayList<>();
        addressObject = jsonObject.getJSONObject("address");
        String address = addressObject.getString("address");
        String country = addressObject.getString("country");
        String state = addressObject.getString("state");
        String city = addressObject.getString("city");
        // getInt converts a numeric string through a double, so a zipcode sent as "01234" is
        // stored as 1234.
        Integer zipcode = addressObject.getInt("zipcode");
        addresses.add(new Address(address, country, state, city, zipcode));

        addressPref = getSharedPreferences("Address",  Context.MODE_PRIVATE);
        addressEditor = addressPref.edit();
        String serializableAddresses = new Gson().toJson(addresses);
        addressEditor.putString("Address", serializableAddresses);
        addressEditor.commit();
    }

    /**
     * "avatar" is optional and defaults to "". The other nine keys are required, and a missing one
     * throws JSONException before anything is added.
     */
    private ArrayList<Userdata> ParseUserdata(JSONObject userdataObject) throws JSONException {
        ArrayList<Userdata> user;
        String avatar = "";

        user = new ArrayList<>();
        if (userdataObject.has("avatar")) {
            avatar = userdataObject.getString("avatar");
        }
        String token = userdataObject.getString("token");String email = userdataObject.getString("email");
        String name = userdataObject.getString("name");
        String surname = userdataObject.getString("surname");
        String birthday = userdataObject.getString("birthday");
        String phone = userdataObject.getString("phone");
        String date_added = userdataObject.getString("date_added");
        String status = userdataObject.getString("status");
        String default_language = userdataObject.getString("default_language");

        user.add(new Userdata(token, email, name, surname, birthday, phone, date_added, status, default_language, avatar));
        return user;
    }

    /**
     * Overwrites the key that onCreate, ProcessInvalidToken and getWebServiceResponseData read the
     * token from.
     */
    private void SaveUserData(ArrayList<Userdata> userdata) {
        SharedPreferences userdataPref;
        SharedPreferences.Editor userdataEditor;

        userdataPref = getSharedPreferences("Userdata",  Context.MODE_PRIVATE);
        userdataEditor = userdataPref.edit();
        String serializableUserdata = new Gson().toJson(userdata);
        userdataEditor.putString("Userdata", serializableUserdata);
        userdataEditor.commit();
    }

    /**
     * Logs in again, rereads the stored token and reloads the profile with it. An IOException from
     * llamadaLogin, including a refused login, skips everything after it. The token is updated
     * only in the local parameter and in jsonURl, not in customerToker.
     */
    private void ProcessInvalidToken(String customerTokenFromAuth) {
        ArrayList<Userdata> customers;
        String appCode;

        try{
            llamadaLogin();

            SharedPreferences prefs = this.getSharedPreferences("Userdata",  Context.MODE_PRIVATE);
            customers = new ArrayList<>();
            String serializableCustomers = prefs.getString("Userdata", null);
            if (serializableCustomers != null) {
                Type type = new TypeToken<ArrayList<Userdata>>() {}.getType();
                List<Userdata> list = new Gson().fromJson(serializableCustomers,type);
                customers.clear();
                customers.addAll(list);
            }

            if (customers.size() > 0) {
                if (customers.get(0) != null){
                    name = customers.get(0).getName();
                    surname = customers.get(0).getSurname();
                    email = customers.get(0).getEmail();
                    // Reassigns the parameter only. The new token reaches the URLs built below but
                    // is not saved to any field.
                    customerTokenFromAuth = customers.get(0).getToken();
                }
            }

            appCode = getResources().getString(R.string.appcode);

            try {
                // The profile request is issued here with its IOException logged, and issued again
                // on the last line with its IOException caught by the outer handler. If the server
                // refuses the new token too, obtenerDatosPerfilConToken calls back into this
                // method.
                obtenerDatosPerfilConToken(appCode, customerTokenFromAuth);
            } catch (IOException e) {
                Log.d("App", e.getLocalizedMessage());
            }

            jsonURl = this.getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerTokenFromAuth + "&action=get_transactions";

            obtenerDatosPerfilConToken(appCode, customerTokenFromAuth);
        }
        catch (IOException e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }

    /**
     * Logs in with the credentials stored under "Usuario" and "Password", then stores the returned
     * profile through ProcessLoginData. A missing credential is sent as an empty string.
     */
    @SuppressWarnings("deprecation")
    private void llamadaLogin() throws IOException {
        SharedPreferences usuario;
        String loginUser = "";
        SharedPreferences password;
        String passwordUser = "";
        String loginStringForm;
        SharedPreferences.Editor userEditor;
        SharedPreferences.Editor passwordEditor;

        usuario = getSharedPreferences("Usuario",  Context.MODE_PRIVATE);
        if (usuario.getString("Usuario", null) != null) {
            loginUser = usuario.getString("Usuario", null);
        }
        password = getSharedPreferences("Password",  Context.MODE_PRIVATE);
        if (password.getString("Password", null) != null) {
            passwordUser = password.getString("Password", null);
        }

        // Uri.encode percent-encodes each credential, so "a b&c" is sent as "a%20b%26c" and cannot
        // split the query string.
        loginStringForm = getResources().getString(R.string.authentication_request_url) + Uri.encode(loginUser) + "&pass=" + Uri.encode(passwordUser) + "&action=oauth&appcode=" + getResources().getString(R.string.appcode);

        // Writes back the values just read. This changes stored data only when a key was absent,
        // in which case "" is now stored.
        userEditor = getSharedPreferences("Usuario",  MODE_PRIVATE).edit();
        userEditor.putString("Usuario", loginUser);
        userEditor.commit();

        passwordEditor = getSharedPreferences("Password",  MODE_PRIVATE).edit();
        passwordEditor.putString("Password", passwordUser);
        passwordEditor.commit();

        URL url;
        StringBuilder response;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        url = new URL(loginStringForm);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
            response.append('\n');
        }

        String userData = response.toString();
        String jsonData = userData.substring(0, Math.max(0, userData.length() - 1)); // drop the trailing newline added above

        urlConnection.disconnect();

        try {
            // Bodies of 25 characters or fewer are rejected. A 10-character reply raises the
            // IOException, which is not caught here because the catch only handles JSONException.
            // A 26-character reply goes on to JSON parsing.
            if (jsonData.length() > 25) {
                ProcessLoginData(jsonData);
            } else {
                // A refused login: the caller's retry with the same token would only be refused again
                throw new IOException("login refused");
            }
        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }

    /**
     * Stores the blocks in order: memberships, address, userdata, perms. Each block is committed
     * before the next is parsed, so a failure in a later block leaves the earlier ones saved.
     */
    private void ProcessLoginData(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        JSONObject userdataObject = jsonObject.getJSONObject("userdata");
        JSONObject permsObject;

        // MEMBERSHIPS
        ArrayList<Membership> memberships = ParseMemberships(jsonObject);
        // save membership data
        SharedPreferences membershipsPref = getSharedPreferences("Memberships",  Context.MODE_PRIVATE);
        SharedPreferences.Editor membershipsEditor = membershipsPref.edit();
        String serializableMemberships = new Gson().toJson(memberships);
        membershipsEditor.putString("Memberships", serializableMemberships);
        membershipsEditor.commit();

        // ADDRESS
        ArrayList<Address> addresses = new ArrayList<>();
        JSONObject addressObject = jsonObject.getJSONObject("address");
        String address = addressObject.getString("address");
        String country = addressObject.getString("country");
        String state = addressObject.getString("state");
        String city = addressObject.getString("city");
        Integer zipcode = addressObject.getInt("zipcode");
        addresses.add(new Address(address, country, state, city, zipcode));

        SharedPreferences addressPref = getSharedPreferences("Address",  Context.MODE_PRIVATE);
        SharedPreferences.Editor addressEditor = addressPref.edit();
        String serializableAddresses = new Gson().toJson(addresses);
        addressEditor.putString("Address", serializableAddresses);
        addressEditor.commit();

        // USERDATA
        ArrayList<Userdata> user = ParseUserdata(userdataObject);
        SharedPreferences userdataPref = getSharedPreferences("Userdata",  Context.MODE_PRIVATE);
        SharedPreferences.Editor userdataEditor = userdataPref.edit();
        String serializableUserdata = new Gson().toJson(user);
        userdataEditor.putString("Userdata", serializableUserdata);
        userdataEditor.commit();

        // PERMS
        ArrayList<Perms> singlePerms = new ArrayList<>();
        permsObject = jsonObject.getJSONObject("perms");
        // Here "menu_items" is required, unlike in SavePermsAndMemberships, and a missing array
        // aborts before perms are saved.
        JSONArray menuItems = permsObject.getJSONArray("menu_items");
        String shopping_mode = permsObject.getString("shopping_mode");
        Integer notifications = permsObject.getInt("notifications");
        Integer location = permsObject.getInt("location");
        Integer max_transaction = permsObject.getInt("max-transactions");
        singlePerms.add(new Perms(menuItems, shopping_mode, notifications, location, max_transaction));

        SharedPreferences permsPref = getSharedPreferences("Perms",  Context.MODE_PRIVATE);
        SharedPreferences.Editor permsEditor = permsPref.edit();
        String serializablePerms = new Gson().toJson(singlePerms);
        permsEditor.putString("Perms", serializablePerms);
        permsEditor.commit();
    }

    //GET datos de API
    public void getWebServiceResponseData() throws IOException {
        // Create URL
        URL url;
        ArrayList<Userdata> customers;
        SharedPreferences prefs;
        String serializableCustomers;
        BufferedReader reader;
        StringBuilder response;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        url = new URL(jsonURl);

        // Create connection
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
            response.append('\n');
        }

        String res = response.toString();
        String jsonData = res.substring(0, Math.max(0, res.length() - 1)); // drop the trailing newline added above
        //verifica si el token es valido o no
        if (jsonData.equals("invalid_token")){
            // Obtiene el token de los user preferences almacenados.
            try{
                // A refused login throws out of llamadaLogin into the catch below. The code then
                // parses "invalid_token", which fails, and writes historial to the file as it
                // stands, replacing the earlier cache.
                llamadaLogin();

                prefs = this.getSharedPreferences("Userdata",  Context.MODE_PRIVATE);
                customers = new ArrayList<>();
                serializableCustomers = prefs.getString("Userdata", null);
                if (serializableCustomers != null) {
                    Type type = new TypeToken<ArrayList<Userdata>>() {}.getType();
                    List<Userdata> list = new Gson().fromJson(serializableCustomers,type);
                    customers.clear();
                    customers.addAll(list);
                }

                if (customers.size() > 0)
{
                    if (customers.get(0) != null){
                        name = customers.get(0).getName();
                        surname = customers.get(0).getSurname();
                        email = customers.get(0).getEmail();
                        customerToker = customers.get(0).getToken();
                    }
                }

                String appCode = getResources().getString(R.string.appcode);

                try {
                    // Refreshes the stored profile with the new token before the transactions
                    // request is repeated.
                    obtenerDatosPerfilConToken(appCode, customerToker);
                } catch (IOException e) {
                    Log.d("App", e.getLocalizedMessage());
                }
                jsonURl = this.getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerToker + "&action=get_transactions";

                // The nested call fills historial, writes the file and sets the adapter. When it
                // returns, this call goes on with its own "invalid_token" body. Parsing that
                // throws JSONException, so no rows are added, and the list the nested call filled
                // is written and shown again.
                getWebServiceResponseData();
            }
            catch (IOException e) {
                Log.d("App", e.getLocalizedMessage());
            }

        }

        urlConnection.disconnect();
        try {
            // Create JSONObject from JSON String response
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray historialObjeto = jsonObject.getJSONArray("loyalty_transactions");

            // The catch is outside the loop, so one entry missing any of the thirteen keys stops
            // parsing. Entries already added are kept, and later ones are dropped.
            for (int i = 0; i < historialObjeto.length(); i++) {
                JSONObject obj = historialObjeto.getJSONObject(i);
                Integer orderId = obj.getInt("order_id");
                String date = obj.getString("date");
                String brand = obj.getString("brand");
                String customerToken = obj.getString("customer_token");
                String loyaltyProgram = obj.getString("loyalty_program");
                Integer amount = obj.getInt("amount");
                Integer points = obj.getInt("points");
                String pBalance = obj.getString("p_balance");
                String currency = obj.getString("currency");
                String action = obj.getString("action");
                String store = obj.getString("store");
                String status = obj.getString("status");
                String expirePointDate = obj.getString("expire_points_date");

                LoyaltyTransactions transaction = new LoyaltyTransactions(orderId, date, brand, customerToken, loyaltyProgram, amount, points, pBalance, currency, action, store, status, expirePointDate);
                historial.add(transaction);
            }
        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }

        // MODE_PRIVATE replaces the file on each call, so the offline path always reads the list
        // from the last completed fetch. Closing objOut also closes salida.
        FileOutputStream salida = getBaseContext().openFileOutput("historial", Context.MODE_PRIVATE);
        ObjectOutputStream objOut = new ObjectOutputStream(salida);
        objOut.writeObject(historial);
        objOut.close();

        // The adapter holds the historial list itself, and the click handler indexes that same
        // list by position.
        CustomHistorialList adapter = new CustomHistorialList(HistorialActivity.this, historial);
        listHistorialView.setAdapter(adapter);
        listHistorialView.setOnItemClickListener((parent, view, position, id) -> {
            final LoyaltyTransactions values = (LoyaltyTransactions) historial.get(position);
            Intent ActivitIntent = new Intent(HistorialActivity.this,DetailsHistorialActivity.class);
            String dateInString = values.getDate();
            String newDate = values.getDate();
            // Without an explicit locale the formatter uses the device's default locale. The lint
            // warning about that is suppressed here.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = formatter.parse(dateInString);

                @SuppressLint("SimpleDateFormat") SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy");
                newDate = newFormat.format(date);
            } catch (ParseException e) {
                Log.d("App", e.getLocalizedMessage());
            }
            ActivitIntent.putExtra("order", values.getOrderId().toString());
            ActivitIntent.putExtra("date", newDate);
            ActivitIntent.putExtra("amount", values.getAmount().toString());
            // String fields are passed unchanged here. The offline handler calls toString() on
            // them.
            ActivitIntent.putExtra("currency", values.getCurrency());
            ActivitIntent.putExtra("action", values.getAction());
            ActivitIntent.putExtra("points", values.getPoints().toString());
            ActivitIntent.putExtra("store", values.getStore());
            ActivitIntent.putExtra("status", values.getStatus());
            ActivitIntent.putExtra("expiredpointsdate", values.getExpirePointsDate());
            startActivity(ActivitIntent);

        });

        Utility.setListViewAboutProgram(listHistorialView);
    }

    /**
     * Back always opens MyPointsActivity and finishes this screen instead of returning to
     * whichever screen opened it.
     */
    @Override
    public void onBackPressed() {

        Intent myIntent = new Intent(this, MyPointsActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    /**
     * The up arrow does the same as Back. Other menu items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent myIntent = new Intent(this, MyPointsActivity.class);
            startActivity(myIntent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering here delivers the current
        // state at once. That delivery is what triggers the first load each time the screen
        // resumes.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        // Each unregister here pairs with the register in onResume. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, so the two must stay balanced.
        super.onPause();
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

}
