/*
 * Shows a splash layout for about one second, then opens onboarding, login or the main screen.
 * onCreate logs the push token, subscribes to the all topic, sets the layout and starts a
 * background thread. After its sleep, the thread checks the stored version code and stored user
 * name, and if a user name exists it calls the authentication URL. A successful reply is parsed,
 * and its memberships, address, user data and permissions are saved as Gson JSON in
 * SharedPreferences files named after each part. The chosen activity is then started and the
 * splash finishes.
 */
package com.calnovel.cliniquevip.Activity.Splashscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Onboarding.OnboardingActivity;
import com.calnovel.cliniquevip.BuildConfig;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashscreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayFCMToken();
        loadUIViews();
        // The network request runs on this thread, so both the sleep and the request stay off the
        // main thread.
        Thread splashScreenThread = splashScreenThreadManager();
        splashScreenThread.start();
    }

    private Thread splashScreenThreadManager(){
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The one-second sleep sets how long the splash stays up. An interrupt is only
                    // logged, and routing still runs because it sits in finally.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    SharedPreferences prefs = getSharedPreferences(
                            "my_preferences", Context.MODE_PRIVATE);
                    SharedPreferences usuario= getSharedPreferences("Usuario", Context.MODE_PRIVATE );
                    Intent intent;
                    // A missing version_code reads as 0, so a fresh install goes to onboarding
                    // whenever the build's code is above 0. Onboarding stores the current code, so
                    // the intro returns only after the code rises.
                    if (prefs.getInt("version_code", 0) < BuildConfig.VERSION_CODE){
                        intent = new Intent(SplashscreenActivity.this, OnboardingActivity.class);
                    } else {
                        // With no stored user name there is nothing to authenticate, so login
                        // opens without any network call.
                        if(usuario.getString("Usuario",null)==null){
                            intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                        }
                        else {
                            // A refused login goes back to the login screen; without network the home shows its cache
                            boolean refused = false;
                            try {
                                refused = !proceedWithLogin();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            intent = new Intent(SplashscreenActivity.this, refused ? LoginActivity.class : MainActivity.class);

                        }

                    }

                    startActivity(intent);
                    SplashscreenActivity.this.finish();
                }
            }
        };
        return thread;

    }

    private void loadUIViews(){
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_splashscreen);
    }

    /**
     * Logs the current push token and subscribes this device to the all topic on every launch.
     */
    private void displayFCMToken(){
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        Log.d("Token", "Fcm token: " + fcmToken);
    }

    /**
     * Returns true only when the reply is longer than 25 characters and parses. A 20-character
     * reply counts as a refusal and is never parsed, and a long reply with a missing key returns
     * false through JSONException. Network failures propagate as IOException.
     */
    private boolean proceedWithLogin()  throws IOException {
        URL url = new URL(authenticationRequestURL());
        String data = connectToServerAndRetrieveResponse(url);
        ArrayList<Membership> membersArray = new ArrayList<>();
        ArrayList<Address> addressArray= new ArrayList<>();
        JSONObject json;
        JSONArray membership = null;
        JSONObject address = null;
        JSONObject userdata = null;
        try {
            if (data.length() > 25) {
                json = new JSONObject(data);
                // All three top-level parts are read before anything is saved, so a reply missing
                // one of them writes nothing. A field missing deeper inside can still fail after
                // earlier parts were saved.
                userdata = json.getJSONObject("userdata");
                address = json.getJSONObject("address");
                membership = json.getJSONArray("memberships");
                manageStorageMemberships(membersArray, addressArray, address, membership);
                manageStorageUserData(userdata);
                manageStoragePerms(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return data.length() > 25;
    }

    /**
     * Turns every membership entry into a Membership and saves the list under Memberships, then
     * saves the address as a one-element list under Address. The address is read only after the
     * memberships are saved, and zipcode is read with getInt, so a non-numeric zipcode throws.
     */
    private void manageStorageMemberships(ArrayList<Membership> membersArray, ArrayList<Address> addressArray, JSONObject address, JSONArray membership) throws JSONException {
        for(int i = 0; i < membership.length(); i++) {
            JSONObject membershipJson = membership.getJSONObject(i);
            Integer brandId = membershipJson.getInt("brandID");
            String membershipName = membershipJson.getString("membership_name");
            String modifyDate = membershipJson.getString("modify_date");
            String lastLevel = membershipJson.getString("last_level");
            String level = membershipJson.getString("level");
            membersArray.add(new Membership(brandId,membershipName,modifyDate,lastLevel,level));
        }
        SharedPreferences dataMembers= getSharedPreferences("Memberships", Context.MODE_PRIVATE);
        SharedPreferences.Editor membersEditor = dataMembers.edit();
        Gson gson = new Gson();
        String jsonSerialized = gson.toJson(membersArray);
        membersEditor.putString("Memberships",jsonSerialized);
        membersEditor.apply();
        addressArray.add(new Address(
                address.getString("address"),
                address.getString("country"),
                address.getString("state"),
                address.getString("city"),
                address.getInt("zipcode")));
        SharedPreferences dataAddress = getSharedPreferences("Address", Context.MODE_PRIVATE);
        SharedPreferences.Editor membersEditorAddress = dataAddress.edit();
        membersEditorAddress.putString("Address",gson.toJson(addressArray));
        membersEditorAddress.apply();
    }

    /**
     * Saves the user as a one-element list under Userdata. avatar is optional and becomes an empty
     * string when absent. Every other listed key is required, and a missing one throws
     * JSONException before anything is written.
     */
    private void manageStorageUserData(JSONObject userdata) throws JSONException {

        ArrayList<Userdata> userdataArray = new ArrayList<>();
        String url;
        if (userdata.has("avatar")){
            url = userdata.getString("avatar");
        }
        else{
            url ="";
        }
        userdataArray.add(new Userdata(
                userdata.getString("token"),
                userdata.getString("email"),
                userdata.getString("name"),
                userdata.getString("surname"),
                userdata.getString("birthday"),
                userdata.getString("phone"),
                userdata.getString("date_added"),
                userdata.getString("status"),
                userdata.getString("default_language"),
                url)
        );
        SharedPreferences dataUserdata= getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor userdataEditor = dataUserdata.edit();
        userdataEditor.putString("Userdata",new Gson().toJson(userdataArray));
        userdataEditor.apply();
    }

    /**
     * Reads the perms object and stores one Perms under Perms. menu_items is passed on as a
     * JSONArray, and notifications, location and max-transactions are read as ints.
     */
    void manageStoragePerms(JSONObject json) throws JSONException {

        ArrayList<Perms> permsArray = new ArrayList<>();
        JSONObject permissions = json.getJSONObject("perms");
        JSONArray menu = permissions.getJSONArray("menu_items");
        permsArray.add(new Perms(
                menu,
                permissions.getString("shopping_mode"),
                permissions.getInt("notifications"),
                permissions.getInt("location"),
                permissions.getInt("max-transactions"))
        );
        SharedPreferences dataPerms= getSharedPreferences("Perms", Context.MODE_PRIVATE);
        SharedPreferences.Editor permsEditor = dataPerms.edit();
        permsEditor.putString("Perms",new Gson().toJson(permsArray));
        permsEditor.apply();
    }

    /**
     * Reads the whole response body as UTF-8 text line by line. An HTTP error status makes
     * getInputStream throw IOException, which reaches the splash thread.
     */
    private String connectToServerAndRetrieveResponse(URL url) throws IOException {
        // Lifts StrictMode limits for the calling thread, here the splash thread, so the blocking
        // request is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
        String data;
        String line;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // readLine drops each line ending, so CRLF replies come back with plain newlines. For
        // example, the lines ok and 1 become ok, newline, 1, newline before the trim.
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
        }
        data = sb.toString();
        // Drop the trailing newline, if any line was read
        if (data.length() > 0) {
            data = data.substring(0,data.length()-1);
        }
        urlConnection.disconnect();
        return data;
    }

    /**
     * Builds the login URL from the user name and password, each read from its own preference
     * file. Both values are then written back to those files unchanged.
     */
    private String authenticationRequestURL() {
        SharedPreferences usuario= getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        String parametroUsuario = usuario.getString("Usuario",null);

        SharedPreferences password= getSharedPreferences("Password", Context.MODE_PRIVATE);
        String parametroPassword = password.getString("Password",null);

        // The encoded user name is appended directly to this resource string, and the appcode
        // resource is added as is.
        String spRootURL = getResources().getString(R.string.authentication_request_url);
        String appcodeNumber = getResources().getString(R.string.appcode);

        SharedPreferences user= getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        SharedPreferences.Editor user1= user.edit();
        user1.putString("Usuario",parametroUsuario);
        user1.apply();

        SharedPreferences pwd= getSharedPreferences("Password", Context.MODE_PRIVATE);
        SharedPreferences.Editor pwd1= pwd.edit();
        pwd1.putString("Password",parametroPassword);
        pwd1.apply();

        // Credentials are encoded so that characters like '&' or '=' cannot alter the query
        spRootURL = spRootURL + Uri.encode(parametroUsuario) + "&pass=" + Uri.encode(parametroPassword) + "&action=oauth&appcode=" + appcodeNumber;

        return spRootURL;
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
