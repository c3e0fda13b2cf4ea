/*
 * Signs a user in with email or phone plus password against a remote auth endpoint, or through
 * Facebook login, then stores the returned memberships, address, user data and perms as Gson JSON
 * in separate SharedPreferences files before starting MainActivity. onCreate runs a fixed
 * sequence: clear the previous session, restore remembered credentials, request permissions,
 * install button listeners, set up the Facebook callback manager, log the signing key hash and
 * possibly prompt about notifications. A connectivity receiver, registered in onResume and
 * unregistered in onPause, swaps the button listeners: on disconnect every button opens a network
 * dialog, and on reconnect the working listeners come back. Password login does its HTTP request
 * synchronously inside validate() and then delays onLoginSuccess by 1.5 s behind a progress
 * dialog.
 */
package com.calnovel.cliniquevip.Activity.Login;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Request code shared by the recovery and register screens; onActivityResult finishes this
     * activity when either of them returns RESULT_OK.
     */
    private static final int REQUEST_SIGNUP = 0;
    @BindView(R.id.input_email)
    EditText _emailText;
    @BindView(R.id.input_password)
    EditText _passwordText;
    @BindView(R.id.link_recover_pass)
    TextView _recoverPass;
    @BindView(R.id.btn_login)
    Button _loginButton;
    @BindView(R.id.btn_signup)
    Button _signupLink;

    /**
     * Built during instance construction with the activity itself as argument; it is used only
     * from onCreate and later callbacks (session clearing, Facebook token and profile saving).
     */
    private final PrefUtil prefUtil = new PrefUtil(LoginActivity.this);
    /**
     * Created in InitFacebookManager during onCreate. onActivityResult forwards every result to
     * it, and networkReceiverListeners registers callbacks on it, so it must be set before either
     * runs.
     */
    private CallbackManager callbackManager; //Configurando facebook api
    /**
     * Empty defaults keep the equals checks and setText calls in ValidateUICheckboxes working when
     * the preference files have no stored value yet.
     */
    private String rememberMe = "", savedUser = "", savedPassword = "";
    private CheckBox checkboxRemember;

    //Listener para detectar en que momento se conecta y desconecta la red
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onResume carries only CONNECTIVITY_ACTION, so other actions
            // do not reach this branch in practice.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    // Reconnecting reinstalls the working click listeners and re-registers the
                    // Facebook callback that does the login work, replacing the dialog-only
                    // listeners set on disconnect.
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        InitWindowButtonListeners();
                        fbLoginButtonListener();
                    } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        // Only a fully DISCONNECTED state reaches here; intermediate states such
                        // as CONNECTING leave the current listeners untouched.
                        Dialog dialog = new Dialog(LoginActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog_networkdetect);
                        // Showing a dialog on a finishing activity can fail because its window is
                        // going away, so the show is skipped in that case.
                        if (!isFinishing()) {
                            dialog.show();
                        }
                        // The offline listeners are installed even when the dialog was not shown,
                        // so every later click still reports the missing network.
                        networkReceiverListeners(dialog);
                    }
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //Metodo que sirve para ejecutar los listener de los botones de la UI despues de verificar el estado de la red
    private void networkReceiverListeners(Dialog dialog) {
        TextView cerrardialog = dialog.findViewById(R.id.dialog_button_ok);
        cerrardialog.setOnClickListener(v -> dialog.dismiss());

        // Each entry point (login, recovery, signup and the Facebook button) now only opens the
        // network dialog instead of starting a request.
        _loginButton.setOnClickListener(v -> UINetworkDialogListener());
        _recoverPass.setOnClickListener(v -> UINetworkDialogListener());
        _signupLink.setOnClickListener(v -> UINetworkDialogListener());

        LoginButton loginButton = findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
        loginButton.setOnClickListener(v -> UINetworkDialogListener());
        // This callback has empty bodies, so a Facebook login result delivered while offline
        // listeners are active produces no action until fbLoginButtonListener registers the
        // working callback again.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    //Metodo que sirve para desplegar un dialogo sobre un evento cuando la red esta desconectada
    private void UINetworkDialogListener() {
        // Any failure while building or showing the dialog is logged, so a click while offline
        // never crashes the screen.
        try {
            Dialog dialog = new Dialog(LoginActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_networkdetect);
            if (!isFinishing()) {
                dialog.show();
            }
            TextView cerrardialog = dialog.findViewById(R.id.dialog_button_ok);
            cerrardialog.setOnClickListener(v -> dialog.dismiss());
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    // Método on_resume() para registrar el intent-filter en onResume
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state
        // right away; each resume therefore reinstalls either the working or the offline
        // listeners.
        registerReceiver(networkReceiver, intentFilter);
    }

    // Metodo on_pause() para des-registrar el intent-filter registrado en onResume
    @Override
    protected void onPause() {
        super.onPause();
        // The receiver field is final and initialised, so this always unregisters; each onPause
        // follows an onResume that registered it, which keeps register and unregister paired.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Agregando efecto de transicion a la ventana de login
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_login);
        // Binding must come before every step below, because ValidateUICheckboxes and
        // InitWindowButtonListeners write to the bound fields.
        ButterKnife.bind(this);
        //Borrando informacion de inicio de sesion en preferencias y despues renderizando formulario vacio
        ProfileLoginRestart();
        //Restaurando UI de los componentes checkbox_recordarme
        ValidateUICheckboxes();
        //Verificando permisos que necesita la aplicacion mobile
        VerifyAppPermissions();
        //Lamando listeners de los botones
        InitWindowButtonListeners();
        //Inicializando Facebook manager
        InitFacebookManager();
        //Generando debug hashkey para poder renderizar el API
        DumpHashKey();
        //revisando si hay autorizacion para notificaciones
        CheckNotifications();
    }

    //Metodo para generar debug hashkey de facebook API
    private void DumpHashKey() {
        // For each signing certificate of the package, takes a "SHA" digest (SHA-1 in Java's
        // MessageDigest) and logs it in Base64; DEFAULT flags add a trailing line break to the
        // logged text.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.calnovel.cliniquevip",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
    }

    private void InitFacebookManager() {
        // The SDK is initialised before the callback manager is created and before any LoginButton
        // callback is registered.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Called after callbackManager is assigned, because it registers the Facebook callback on
        // that manager.
        fbLoginButtonListener();

        LoginButton loginButton = findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
    }

    private void hideLoginButton() {
        findViewById(R.id.login_button).setVisibility(View.GONE);
    }

    /**
     * Clears the stored token through prefUtil and logs out of Facebook, so the screen starts
     * signed out; also reused when the Facebook backend call fails and when the access token
     * becomes null.
     */
    private void ProfileLoginRestart() {
        prefUtil.clearToken();
        LoginManager.getInstance().logOut();
    }

    private void VerifyAppPermissions() {
        if (!checkLocationPermission()) {
            // Both permission requests use request code 1, which onRequestPermissionsResult
            // receives without acting on it.
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
        if (!checkNotificationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY},
                    1);
        }
    }

    private void CheckNotifications() {
        // A missing key leaves push as "", and every value other than "on" shows the prompt; for
        // example a stored "nop" from an earlier cancel makes the dialog appear again on the next
        // onCreate.
        SharedPreferences pushPrefs = getSharedPreferences("push", Context.MODE_PRIVATE);
        String push = "";
        if (pushPrefs.getString("push", null) != null) {
            push = pushPrefs.getString("push", null);
        }
        if (!push.equals("on")) {
            PrepareNotificationsUIElements();
        }
    }

    private void PrepareNotificationsUIElements() {
        // Reuses the logout dialog layout, hiding its logo and replacing its text with the
        // notifications question.
        Dialog dialog = new Dialog(LoginActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_logout);
        dialog.show();
        ImageView imageView = dialog.findViewById(R.id.icon_logo);
        imageView.setVisibility(View.GONE);
        TextView textView = dialog.findViewById(R.id.alertTxtVw);
        textView.setText(getResources().getString(R.string.allowNotifications));

        TextView dialogButton = dialog.findViewById(R.id.dialog_button_yes);
        // Accepting stores "on", which is the only value that stops CheckNotifications from
        // showing this dialog again; no system permission is requested here, only the preference
        // is written.
        dialogButton.setOnClickListener(v -> {
            dialog.dismiss();
            SharedPreferences pushPrefs = getSharedPreferences("push", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pushPrefs.edit();
            editor.putString("push", "on");
            editor.apply();
        });
        TextView cancelButton = dialog.findViewById(R.id.dialog_button_cancel);
        // Cancelling stores "nop", which CheckNotifications treats like a missing value, so the
        // prompt returns on the next start.
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            SharedPreferences pushPrefs = getSharedPreferences("push", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pushPrefs.edit();
            editor.putString("push", "nop");
            editor.apply();
        });
    }

    /**
     * Restores the remember flag into the checkbox, persists future changes to it, and fills the
     * form with the last credentials saved by onLoginSuccess when the flag is on.
     */
    private void ValidateUICheckboxes() {
        SharedPreferences rememberPrefs = getSharedPreferences("remember_batman", Context.MODE_PRIVATE);
        if (rememberPrefs.getString("remember_batman", null) != null) {
            rememberMe = rememberPrefs.getString("remember_batman", null);
        }
        checkboxRemember = findViewById(R.id.checkBox_remember);
        try {
            // The restored state is set before the change listener is attached, so restoring does
            // not write the preference back.
            checkboxRemember.setChecked(rememberMe.equals("on"));
        } catch (Exception e) {
            checkboxRemember.setChecked(false);
        }
        checkboxRemember.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                // CompoundButton notifies listeners only on an actual state change, so setting the
                // same state again here does not re-enter this listener.
                checkboxRemember.setChecked(false);
                SharedPreferences.Editor editor = rememberPrefs.edit();
                editor.putString("remember_batman", "nop");
                editor.apply();
            } else {
                checkboxRemember.setChecked(true);
                SharedPreferences.Editor editor = rememberPrefs.edit();
                editor.putString("remember_batman", "on");
                editor.apply();
            }
        });
        // These values are written by onLoginSuccess after each successful password login,
        // whatever the checkbox state; the checkbox only decides whether they are put back into
        // the form.
        SharedPreferences userPrefs = getSharedPreferences("user_batman", Context.MODE_PRIVATE);
        if (userPrefs.getString("user_batman", null) != null) {
            savedUser = userPrefs.getString("user_batman", null);
        }
        SharedPreferences passPrefs = getSharedPreferences("pass_batman", Context.MODE_PRIVATE);
        if (passPrefs.getString("pass_batman", null) != null) {
            savedPassword = passPrefs.getString("pass_batman", null);
        }
        // At this point the checkbox reflects the restored remember_batman value, so the fields
        // are filled only when that value was "on".
        if (!checkboxRemember.isChecked()) {
            checkboxRemember.setChecked(false);
        } else {
            checkboxRemember.setChecked(true);
            try {
                _emailText.setText(savedUser);
                _passwordText.setText(savedPassword);
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        }
    }

    protected void hideKeyboard(View view) {
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly by the user.
        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void fbLoginButtonListener() {
        LoginButton loginButton = findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));

        // On success the token is saved, then an asynchronous Graph "me" request fetches the
        // listed profile fields and hands the token plus the returned JSON to
        // facebookLoginProcess.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                prefUtil.saveAccessToken(token);
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> facebookLoginProcess(token, object));
                Bundle parameters = new Bundle();
                parameters.putString("fields", "first_name,last_name,email,id,link");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Login attempt cancelled.");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, "Login attempt failed.");
                // Installs a token tracker that runs ProfileLoginRestart once the current Facebook
                // token changes to null.
                deleteAccessToken();
            }
        });
    }

    /**
     * Exchanges the Facebook token and email with the backend, then parses the response through
     * retrieveAndProcessAuthInfo. The language parameter keeps "es" and maps any other system
     * language to "en"; a device set to French sends language=en.
     */
    private void facebookLoginProcess(String accessToken, JSONObject object) {
        Bundle bundle = getFacebookData(object);
        String email = (String) bundle.get("email");
        String idFacebook = (String) bundle.get("id");
        String appcode = getResources().getString(R.string.appcode);
        String CONSULTA_AUTH;
        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("es")) {
            CONSULTA_AUTH = "https://api.shop.example/apirest/mobile/customer/oauth.php?appcode=" + appcode + "&action=fb_auth&fb_token=" + accessToken + "&fb_email=" + Uri.encode(email) + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            CONSULTA_AUTH = "https://api.shop.example/apirest/mobile/customer/oauth.php?appcode=" + appcode + "&action=fb_auth&fb_token=" + accessToken + "&fb_email=" + Uri.encode(email) + "&language=en";
        }
        // Allowing everything in StrictMode lets the blocking HTTP request below run on the
        // current thread without StrictMode raising a network-on-main-thread violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = null;
        try {
            url = new URL(CONSULTA_AUTH);    //ME conecto con la url
        } catch (MalformedURLException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            BufferedInputStream is = new BufferedInputStream(conn.getInputStream());    //Recogemos los datos con esta variable
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));    //Leemos los datos con esta variable
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                // Each line is collected with a '\n' appended, so a body "abc" read as one line
                // becomes "abc\n".
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                Log.d("App", e.getLocalizedMessage());
            }
            String responseAuth = sb.toString();
            // Drops the final newline added by the loop ("abc\n" becomes "abc"); Math.max keeps an
            // empty body at substring(0, 0), which is "".
            responseAuth = responseAuth.substring(0, Math.max(0, responseAuth.length() - 1));

            conn.disconnect();
            try {
                // A body that is not the expected JSON is only logged; no dialog is shown and the
                // user stays on this screen.
                retrieveAndProcessAuthInfo(responseAuth);
            } catch (JSONException e) {
                Log.d(TAG, e.getLocalizedMessage());
            }

        } catch (IOException e) {
            // A connection or read failure shows the Facebook error dialog and signs the user out
            // again through ProfileLoginRestart.
            Log.d(TAG, e.getLocalizedMessage());
            Dialog dialog = new Dialog(LoginActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_facebookusernameerror);
            if (!isFinishing()) {
                dialog.show();
            }
            ProfileLoginRestart();
            TextView cerrardialog = dialog.findViewById(R.id.dialog_button_ok);
            cerrardialog.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Writers run in order memberships, address, user data, perms; a missing key throws at the
     * first writer that needs it, and the ones before it have already committed. Only a fully
     * parsed response sets firstlogin_complete and opens MainActivity.
     */
    private void retrieveAndProcessAuthInfo(String response) throws JSONException {
        JSONObject jsonObjectInfoLogIn = new JSONObject(response);
        JSONObject jsonUserData = jsonObjectInfoLogIn.getJSONObject("userdata");
        fillMembershipsData(jsonObjectInfoLogIn);
        fillAddressData(jsonObjectInfoLogIn); //JSON ADDRESS
        fillUserDataLogin(jsonUserData,new ArrayList<>());
        fillPermsData(jsonObjectInfoLogIn); //JSON PERMS
        SharedPreferences preferences = getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstlogin_complete", true);
        editor.apply();
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
    }


    /**
     * avatar is optional and defaults to ""; every other field is required, and a missing one
     * throws JSONException before anything is written. The caller passes an empty list, so the
     * stored JSON array holds one Userdata.
     */
    private void fillUserDataLogin(JSONObject jsonUserData, ArrayList<Userdata> listUserdata) throws JSONException {
        String avatar = "";
        if (jsonUserData.has("avatar")) {
            avatar = jsonUserData.getString("avatar");
        }
        String token = jsonUserData.getString("token");
        String email = jsonUserData.getString("email");
        String name = jsonUserData.getString("name");
        String surname = jsonUserData.getString("surname");
        String birthday = jsonUserData.getString("birthday");
        String phone = jsonUserData.getString("phone");
        String date_added = jsonUserData.getString("date_added");
        String status = jsonUserData.getString("status");
        String default_language = jsonUserData.getString("default_language");
        listUserdata.add(new Userdata(token, email, name, surname, birthday, phone, date_added, status, default_language, avatar));
        SharedPreferences sharedPreferences = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String json = new Gson().toJson(listUserdata);
        editor.putString("Userdata", json);
        // commit writes synchronously, so the stored user data is on disk before the caller goes
        // on.
        editor.commit();
    }

    private void fillAddressData(JSONObject jsonObjectInfoLogIn) throws JSONException {
        ArrayList<Address> listAddressLogIn = new ArrayList<>();
        JSONObject jsonAddress = jsonObjectInfoLogIn.getJSONObject("address");
        String address = jsonAddress.getString("address");
        String country = jsonAddress.getString("country");
        String state = jsonAddress.getString("state");
        String city = jsonAddress.getString("city");
        // getInt accepts a JSON number or a numeric string, for example "12345" gives 12345; a
        // non-numeric value throws JSONException.
        int zipcode = jsonAddress.getInt("zipcode");
        listAddressLogIn.add(new Address(address, country, state, city, zipcode));
        SharedPreferences sharedPreferencesAddress = getSharedPreferences("Address", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorAddress = sharedPreferencesAddress.edit();
        editorAddress.putString("Address", new Gson().toJson(listAddressLogIn));
        editorAddress.commit();
    }

    //Metodo que sirve para configurar las funciones de cada boton de la actividad de LOGIN (LoginActivity)
    private void InitWindowButtonListeners() {
        View view = findViewById(R.id.id_teclado_login1);
        // Touching the screen background hides the keyboard; returning false lets the touch
        // continue to its normal handling.
        view.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // IOException from the synchronous auth request propagates out of login() and is only
        // printed here; it is thrown before the button is disabled, so the button stays usable.
        _loginButton.setOnClickListener(v -> {
            try {
                login();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        _recoverPass.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), RecoveryActivity.class);
            // Recovery and signup share REQUEST_SIGNUP, so a RESULT_OK from either ends this
            // activity in onActivityResult.
            startActivityForResult(intent, REQUEST_SIGNUP);
        });
        _signupLink.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
            startActivityForResult(intent, REQUEST_SIGNUP);
        });
    }

    public boolean checkLocationPermission() {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        // checkCallingOrSelfPermission from the app's own context reports whether this app holds
        // the permission.
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Both permission requests in VerifyAppPermissions use code 1; the grant branch is
            // empty, so this method takes no action on the outcome.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    public boolean checkNotificationPermission() {
        String permission = "android.permission.ACCESS_NOTIFICATION_POLICY";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to the callback manager first delivers the Facebook login activity's
        // outcome to the registered FacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    private void deleteAccessToken() {
        AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    //User logged out
                    ProfileLoginRestart();
                }
            }
        };
    }

    /**
     * Copies the id, a large profile picture URL and whichever of first_name, last_name, email and
     * gender exist into a Bundle. The saveFacebookUserInfo call reads all four fields with
     * getString, so any absent one throws; the catch logs it and the partly filled bundle is still
     * returned. A malformed picture URL returns null instead of a bundle.
     */
    private Bundle getFacebookData(JSONObject object) {
        Bundle bundle = new Bundle();
        try {
            String id = object.getString("id");

            URL profile_pic;
            try {
                profile_pic = new URL(
                        "https://graph.facebook.com/" + id + "/picture?type=large");
                Log.i("profile_pic", profile_pic + "");
                bundle.putString("profile_pic", profile_pic.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            bundle.putString("idFacebook", id);
            if (object.has("first_name"))
                bundle.putString("first_name", object.getString("first_name"));
            if (object.has("last_name"))
                bundle.putString("last_name", object.getString("last_name"));
            if (object.has("email"))
                bundle.putString("email", object.getString("email"));
            if (object.has("gender"))
                bundle.putString("gender", object.getString("gender"));

            //Se guardan todos los datos que recibimos en sharedPreferences
            prefUtil.saveFacebookUserInfo(object.getString("first_name"), object.getString("last_name"), object.getString("email"), object.getString("gender"), profile_pic.toString());

        } catch (Exception e) {
            Log.d(TAG, "BUNDLE Exception : " + e.toString());
        }

        return bundle;
    }

    // Evento del boton de session y registro.
    public void login() throws IOException {
        // validate() already performs the network authentication and stores the session data; any
        // failure shows the error dialog and re-enables the button.
        if (!validate()) {
            onLoginFailed();
            return;
        }
        // Disabled while the progress dialog runs; onLoginSuccess and onLoginFailed turn it back
        // on.
        _loginButton.setEnabled(false);
        ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);
        // On KitKat and older, the dialog window background is made transparent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.auth_in_progress));
        if (!isFinishing()) {
            progressDialog.show();
        }

        // Authentication has already finished by now; the 1500 ms delay only keeps the progress
        // dialog visible before onLoginSuccess runs on the looper of the calling thread.
        final int timeout = 1500;
        new Handler().postDelayed(() -> {
            onLoginSuccess();
            progressDialog.dismiss();
        }, timeout);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen.
        moveTaskToBack(true);
    }

    /**
     * Marks first login done, saves the typed email and password for ValidateUICheckboxes to
     * restore, and opens MainActivity without finishing this activity.
     */
    public void onLoginSuccess() {
        _loginButton.setEnabled(true);
        SharedPreferences preferences = getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firstlogin_complete", true);
        editor.apply();

        SharedPreferences userPrefs = getSharedPreferences("user_batman", Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userPrefs.edit();
        userEditor.putString("user_batman", _emailText.getText().toString());
        userEditor.apply();

        SharedPreferences passPrefs = getSharedPreferences("pass_batman", Context.MODE_PRIVATE);
        SharedPreferences.Editor passEditor = passPrefs.edit();
        passEditor.putString("pass_batman", _passwordText.getText().toString());
        passEditor.apply();

        startActivity(new Intent(LoginActivity.this, MainActivity.class));
    }

    public void onLoginFailed() {
        Dialog dialog = new Dialog(LoginActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_usernameerror);
        if (!isFinishing()) {
            dialog.show();
        }
        TextView cerrardialog = dialog.findViewById(R.id.dialog_button_ok);
        cerrardialog.setOnClickListener(v -> dialog.dismiss());
        _loginButton.setEnabled(true);
    }

    public boolean validate() throws IOException {
        boolean valid = true;
        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        // Counts the passed checks: the email/phone format and the password
        int accvalidate = 1;
        if (email.isEmpty()) {
            _emailText.setError(getResources().getString(R.string.valid_phone_address));
            valid = false;
        }

        // An empty email also fails both patterns, so it resets accvalidate to 0 as well.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() && !Patterns.PHONE.matcher(email).matches()) {
            _emailText.setError(getResources().getString(R.string.valid_phone_address));
            valid = false;
            accvalidate = 0;
        }

        if (password.isEmpty() || password.length() < 4 || password.length() > 30) {
            _passwordText.setError(getResources().getString(R.string.valid_password));
            valid = false;
        } else {
            accvalidate++;
        }

        return jsonAuthDataParser(email, password, accvalidate == 2 && valid);
    }

    /**
     * Returns true only if the local result was true, the body has at least 25 characters, it
     * parses, and userdata.status equals "active". With a false local result and an active user,
     * the session data is still stored, but false is returned.
     */
    private boolean jsonAuthDataParser(String email, String password, Boolean validator) throws IOException {
        boolean valid = validator;
        String authDataResponse = authConnectionResponse(email, password);
        if (authDataResponse.length() < 25) {
            valid = false;
        } else {
            //Parser JSON OBJ para los datos globales de sesion [userdata][perms][address][memberships]
            try {
                JSONObject jsonObjectInfoLogIn = new JSONObject(authDataResponse);
                JSONObject jsonUserData = jsonObjectInfoLogIn.getJSONObject("userdata");
                String status = jsonUserData.getString("status");
                // Any status other than "active" rejects the login before any session data is
                // written.
                if (!status.equals("active")) {
                    valid = false;
                } else {
                    //Memberships user data
                    fillMembershipsData(jsonObjectInfoLogIn);
                    //ADDRESS user data
                    fillAddressData(jsonObjectInfoLogIn); //JSON ADDRESS
                    //USERDATA user data
                    fillUserData(jsonUserData);
                    //PERMISSION user data
                    fillPermsData(jsonObjectInfoLogIn); //JSON PERMS
                }
            } catch (JSONException e) {
                e.printStackTrace();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Reads the perms object; note the key "max-transactions" uses a hyphen while the other keys
     * use underscores. A missing key throws before anything is stored.
     */
    private void fillPermsData(JSONObject jsonObjectInfoLogIn) throws JSONException {
        ArrayList<Perms> listPermsLogIn = new ArrayList<>();
        JSONObject jsonPerms = jsonObjectInfoLogIn.getJSONObject("perms");
        JSONArray menu_items = jsonPerms.getJSONArray("menu_items");
        String shopping_mode = jsonPerms.getString("shopping_mode");
        int notifications = jsonPerms.getInt("notifications");
        int location = jsonPerms.getInt("location");
        int max_transactions = jsonPerms.getInt("max-transactions");
        listPermsLogIn.add(new Perms(menu_items, shopping_mode, notifications, location, max_transactions));
        SharedPreferences sharedPreferencesPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPerms = sharedPreferencesPerms.edit();
        editorPerms.putString("Perms", new Gson().toJson(listPermsLogIn));
        editorPerms.commit();
    }

    /**
     * Same parsing and storage as fillUserDataLogin, but with a fresh list, so the stored array
     * always holds exactly one Userdata.
     */
    private void fillUserData(JSONObject jsonUserData) throws JSONException {
        ArrayList<Userdata> listUserdata = new ArrayList<>();
        String avatar = "";
        if (jsonUserData.has("avatar")) {
            avatar = jsonUserData.getString("avatar");
        }
        String token = jsonUserData.getString("token");
        String email = jsonUserData.getString("email");
        String name = jsonUserData.getString("name");
        String surname = jsonUserData.getString("surname");
        String birthday = jsonUserData.getString("birthday");
        String phone = jsonUserData.getString("phone");
        String date_added = jsonUserData.getString("date_added");
        String status = jsonUserData.getString("status");
        String default_language = jsonUserData.getString("default_language");
        listUserdata.add(new Userdata(token, email, name, surname, birthday, phone, date_added, status, default_language, avatar));
        SharedPreferences sharedPreferences = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Userdata", new Gson().toJson(listUserdata));
        editor.commit();
    }

    /**
     * Turns each element of the memberships array into a Membership; an empty array stores "[]",
     * and one element missing a key throws before anything is written.
     */
    private void fillMembershipsData(JSONObject jsonObjectInfoLogIn) throws JSONException {
        ArrayList<Membership> listMemberships = new ArrayList<>();
        JSONArray jsonMemberships = jsonObjectInfoLogIn.getJSONArray("memberships");
        for (int i = 0; i < jsonMemberships.length(); i++) {
            JSONObject memberDataJsonObject = jsonMemberships.getJSONObject(i);
            Integer membership_brand_id = memberDataJsonObject.getInt("brandID");
            String membership_name = memberDataJsonObject.getString("membership_name");
            String modify_date = memberDataJsonObject.getString("modify_date");
            String last_level = memberDataJsonObject.getString("last_level");
            String level = memberDataJsonObject.getString("level");
            listMemberships.add(new Membership(membership_brand_id, membership_name, modify_date, last_level, level));
        }
        SharedPreferences sharedPreferencesMembership = getSharedPreferences("Memberships", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorMembership = sharedPreferencesMembership.edit();
        editorMembership.putString("Memberships", new Gson().toJson(listMemberships));
        editorMembership.commit();
    }

    private String authConnectionResponse(String email, String password) throws IOException {
        //URL que sirve para acceder a los datos row global de sesion sin encriptados del servidor [userdata][perms][address][memberships]
        //Request con appcode y login
        String CONSULTA_AUTH = getResources().getString(R.string.authentication_request_url) + URLEncoder.encode(email, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&action=oauth&appcode=" + getResources().getString(R.string.appcode);
        //Se genera variable que SharedPreferences con el usuario
        SharedPreferences userPrefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("Usuario", email);
        editor.commit();
        //Se genera variable que SharedPreferences con la contraseña del usuario
        SharedPreferences passwordPrefs = getSharedPreferences("Password", Context.MODE_PRIVATE);
        SharedPreferences.Editor passwordEditor = passwordPrefs.edit();
        passwordEditor.putString("Password", password);
        passwordEditor.commit();
        //Creando un objeto url para la conexion de red afuera regresar ls respuesta indeterminada
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Allows the blocking request below on the current thread; login() reaches this method
        // from a click handler.
        StrictMode.setThreadPolicy(policy);
        URL url = new URL(CONSULTA_AUTH);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());    //Recogemos los datos con esta variable
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));    //Leemos los datos con esta variable
        StringBuilder sb = new StringBuilder();

        String line;
        // Network and read errors are not caught here; they propagate as IOException through
        // validate() and login() to the click handler.
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
        }

        String responseAuth = sb.toString();
        // Removes the final newline appended by the loop; an empty body stays "", which
        // jsonAuthDataParser rejects by its length check.
        responseAuth = responseAuth.substring(0, Math.max(0, responseAuth.length() - 1));

        conn.disconnect();
        return responseAuth;
    }
}
