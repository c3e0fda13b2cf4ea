/*
 * Lets a signed-in user change the account password. validate() checks the three form fields;
 * changePassword() then sends the old password to a remote check and, only if the reply body is
 * exactly "1", sends the new one and stores it locally. Both requests run synchronously on the
 * calling UI thread, with a customer token read from the "Userdata" preferences. The change
 * button's click listener is state shared with a connectivity receiver that runs while the
 * activity is resumed: on connection it points at changePassword(), and on disconnection it only
 * shows a network dialog. Every outcome is reported through a dialog, and confirming the success
 * dialog closes the screen.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that hosts the password form. ButterKnife injects the views into the four package-private
 * fields below, so they stay null until onCreate() has called ButterKnife.bind().
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Log tag used when building the offline dialog throws.
     */
    private static final String TAG = "ChangePasswordActivity";
    //Binding UI
    @BindView(R.id.id_change_pass_button)
    Button _passwordButton;

    @BindView(R.id.id_old_password)
    EditText _oldpassword;

    @BindView(R.id.id_new_password)
    EditText _newpasswordText;

    @BindView(R.id.id_verify_password)
    EditText _verifynewpasswordText;



    /**
     * Wraps the base context with ViewPump before the activity uses it, so that layout inflation
     * for this screen goes through ViewPump.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Replaces the action bar content with the custom_actionbar layout, centered in the bar, and
     * shows this activity's manifest label in it. The display options keep the home and up
     * affordances beside the custom view.
     */
    private void configurarTitulos(){
        LayoutInflater inflater = LayoutInflater.from(ChangePasswordActivity.this);

        View view = inflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams parms = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        ActivityInfo info = null;
        try {
            info = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // ActivityInfo.loadLabel falls back to the application label when the activity entry
        // declares none.
        String title = info.loadLabel(this.getPackageManager()).toString();
        TextView textviewtitle = view.findViewById(R.id.title);
        textviewtitle.setText(title);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(view, parms);


    }

    /**
     * Requests the fade transition and finishes directly, without calling super. The success
     * dialog also leaves the screen through this method.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();

    }

    //Network Receiver - Listener to internet connection
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Acts only on connectivity broadcasts that carry a NetworkInfo extra, and only on the
        // CONNECTED and DISCONNECTED detailed states. Any other state leaves the current button
        // listener in place. Each handled broadcast replaces the change button's listener, so the
        // last one received decides whether a tap submits the form or only shows the network
        // dialog.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        //We have internet connection Good to go

                        Log.d("NET", "We have internet connection. Good to go.");
                        // Restores the same submit listener that onCreate() installs.
                        _passwordButton.setOnClickListener(v -> {
                            try {
                                changePassword();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                    } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        Log.d("NET", "We have lost internet connection");
                        // Shows the offline dialog once per broadcast. The isFinishing() check
                        // avoids showing a window for an activity that is already closing.
                        final Dialog dialog = new Dialog(ChangePasswordActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog_networkdetect);
                        if (!isFinishing()) {
                            dialog.show();
                        }
                        TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
                        dialog_button_ok.setOnClickListener(v -> dialog.dismiss());
                        //ACTIONS DISABLED
                        _passwordButton.setOnClickListener(v -> {
                            // While offline, each tap builds and shows a new offline dialog
                            // instead of submitting. Any exception while building it is logged
                            // under TAG.
                            try {
                                final Dialog dialog2 = new Dialog(ChangePasswordActivity.this);
                                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog2.setContentView(R.layout.custom_dialog_networkdetect);
                                if (!isFinishing()) {
                                    dialog2.show();
                                }
                                TextView dialog_button_ok2 = dialog2.findViewById(R.id.dialog_button_ok);
                                dialog_button_ok2.setOnClickListener(v2 -> dialog2.dismiss());
                            } catch (Exception e) {
                                Log.d(TAG, e.getLocalizedMessage());
                            }
                        });

                    }
                }

            }
        }
    };

    /**
     * Registers the receiver each time the activity resumes. Because onPause() unregisters it,
     * changes that happen while paused are not seen, and the button keeps the listener set by the
     * last broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume(); unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }


    /**
     * ButterKnife.bind() must run after setContentView() and before the first listener is
     * attached; otherwise _passwordButton is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_personal_change_password);
        // Keeps the soft keyboard closed when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ButterKnife.bind(this);
        // Initial listener, used until a connectivity broadcast replaces it.
        _passwordButton.setOnClickListener(v -> {
            try {
                changePassword();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setElevation(0);

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        // Tints the back chevron with the same green used for the title text.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        Spannable spanAndroid = new SpannableString(getSupportActionBar().getTitle());
        // Colors the whole title, from index 0 to its length, green. The span is inclusive, so
        // text inserted at either end would also be green.
        spanAndroid.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, spanAndroid.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        getSupportActionBar().setTitle(spanAndroid);
        // Runs after the title is set and switches the bar to the custom view that shows the
        // manifest label.
        configurarTitulos();
        // Teclado cuando se toca el layout
        LinearLayout layout_primero = findViewById(R.id.id_teclado_oculto1);
        // Hides the keyboard on any touch of this layout. Returning false leaves the touch
        // unconsumed, so child views still receive it.
        layout_primero.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });

    }
    // Ocultar el teclado cuando se toca la pantalla
    protected void hideKeyboard(View view)
    {
        // Uses the touched view's window token. HIDE_NOT_ALWAYS leaves the keyboard open if it was
        // shown with SHOW_FORCED.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs both network round trips on the caller's thread, then shows exactly one result dialog.
     * The order is fixed: the first request must confirm the old password before the second
     * request changes it. An IOException in either request leaves changed false and leads to the
     * error dialog.
     */
    public void changePassword() throws IOException {

        // Invalid input stops here before any network call. By this point validate() has already
        // set field errors or shown the mismatch dialog.
        if (!validate()) {
            onLoginFailed();
            return;
        }



        final String oldpassword = _oldpassword.getText().toString();
        final String newpassword = _newpasswordText.getText().toString();

        HttpURLConnection httpcon;
        String resultado = null;

        //Obtener Token
        SharedPreferences pref = this.getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        // The stored value is a JSON array of Userdata, and only the first entry's token is used.
        // With nothing stored or an empty list, token stays "" and is still sent.
        List<Userdata> _userdata = new ArrayList<Userdata>();
        String response3 = pref.getString("Userdata", null);
        List<Userdata> list = null;
        String token ="";
        if (response3 != null) {
            Type listType = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            list = new Gson().fromJson(response3, listType);
            _userdata.clear();
            _userdata.addAll(list);
        }
        if(_userdata.size()> 0 && _userdata.get(0) != null){
            token = _userdata.get(0).getToken();
        }
        //Obtener appcode
        String appcode = getResources().getString(R.string.appcode);

        // Lifts the StrictMode thread policy for this thread, so the HttpURLConnection calls below
        // can run on the UI thread without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Comprobar si contraseña antigua es correcta consultando la BBDD
        try {
            // Only the password is URL-encoded; appcode and token are concatenated unchanged.
            // Example: a password "a b&c" is sent as "a+b%26c".
            URL url = new URL("https://apicore.example/apirest/mobile/customer/oauth.php?action=checksameoldpass&appcode=" + appcode + "&customer_token=" + token + "&pass=" + URLEncoder.encode(oldpassword, "UTF-8"));
            httpcon = (HttpURLConnection) url.openConnection();
            // Marks the connection as carrying a request body, which the fixed text written next
            // provides.
            httpcon.setDoOutput(true);
            httpcon.setRequestMethod("GET");


            OutputStreamWriter out = new OutputStreamWriter(
                    httpcon.getOutputStream());
            out.write("Resource content");
            out.close();

            // Forces the request. An HTTP error status makes this throw an IOException, which
            // jumps to the catch and leaves resultado null.
            httpcon.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    httpcon.getInputStream()));
            String inputLine;
            StringBuffer response2 = new StringBuffer();
            // Lines are joined without separators, so a reply of "1" followed by a newline still
            // equals "1" in the check below.
            while ((inputLine = in.readLine()) != null) {
                response2.append(inputLine);

            }
            in.close();

            resultado = String.valueOf(response2);


        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //GUARDAR contraseña
        boolean changed = false;
        // Only a reply body exactly equal to "1" goes on. A null resultado from a failed first
        // request, or any other body, goes straight to the error dialog.
        if ("1".equals(resultado)) {
            //guardar la contraseña en bbdd consultando la API
            try {
                // Same request shape as the check, but with action changeuserpass and the new
                // password.
                URL url = new URL("https://apicore.example/apirest/mobile/customer/oauth.php?action=changeuserpass&appcode="+ appcode + "&customer_token=" + token + "&pass=" + URLEncoder.encode(newpassword, "UTF-8"));
                httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setDoOutput(true);
                httpcon.setRequestMethod("GET");


                OutputStreamWriter out = new OutputStreamWriter(
                        httpcon.getOutputStream());
                out.write("Resource content");
                out.close();

                httpcon.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpcon.getInputStream()));
                String inputLine;
                StringBuffer response2 = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response2.append(inputLine);

                }
                in.close();
                // Set as soon as the second reply has been read to the end, whatever its body
                // contains. An IOException before this line keeps changed false, and the password
                // is not stored.
                changed = true;
                // The automatic login and the re-logins use the stored password from now on
                getSharedPreferences("Password", Context.MODE_PRIVATE).edit().putString("Password", newpassword).apply();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Confirming the success dialog both dismisses it and leaves the screen through
        // onBackPressed().
        if (changed) {
            //Mostrar Dialogo Contraseña cambiada correctamente
            final Dialog dialog = new Dialog(ChangePasswordActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_changepassword);
            if (!isFinishing()){
                dialog.show();
            }

            TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
            dialog_button_ok.setOnClickListener(v -> {
                dialog.dismiss();
                onBackPressed();
            });

        } else {
            //Mostrar Dialog de error al cambiar contraseña
            final Dialog dialog = new Dialog(ChangePasswordActivity.this);
            // Error dialog for a rejected old password or a failed request. Its button only
            // dismisses it, so the form stays filled for another try.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_changepassworderror);
            if (!isFinishing()){
                dialog.show();
            }

            TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
            dialog_button_ok.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }


    }


    /**
     * Called by changePassword() when validation fails. It only sets the change button enabled and
     * leaves the field errors in place.
     */
    public void onLoginFailed() {
        _passwordButton.setEnabled(true);
    }

    /**
     * Passes only when all four checks hold: each of the three fields has 6 to 30 characters, and
     * the new password equals the verification. condition counts the checks passed, and the final
     * result depends on that count reaching 4. Example: old "secret1", new "abcdef", verify
     * "abcdeg" gives condition 3, returns false, and shows the mismatch dialog.
     */
    public boolean validate() {

        boolean valid = false;
        boolean areTheyEqual = false;
        int condition = 0;



        //Validaciones

        //Validación password
        String oldpassword = _oldpassword.getText().toString();
        String newpassword = _newpasswordText.getText().toString();
        String verifynewpassword = _verifynewpasswordText.getText().toString();
        // Length is counted in UTF-16 chars. A failing field gets the shared valid_password error
        // text and adds nothing to condition.
        if (oldpassword.isEmpty() || oldpassword.length() < 6 || oldpassword.length() > 30) {
            _oldpassword.setError(getResources().getString(R.string.valid_password));
        } else {

            condition++;
            valid = true;
        }
        if (newpassword.isEmpty() || newpassword.length() < 6 || newpassword.length() > 30) {
            _newpasswordText.setError(getResources().getString(R.string.valid_password));
        } else {
            valid = true;
            condition++;
        }
        if (verifynewpassword.isEmpty() || verifynewpassword.length() < 6 || verifynewpassword.length() > 30) {
            _verifynewpasswordText.setError(getResources().getString(R.string.valid_password));
        } else {
            valid = true;
            condition++;
        }
        //Validación coincidencia password
        if (newpassword.equals(verifynewpassword)){
            areTheyEqual = true;
            condition++;
        }
        //Condición para ver si pasa con éxito
        if (condition == 4){
            valid = true;
        } else {
            valid = false;
        }
        //Condición de error de coincidencia
        if (!areTheyEqual){
            final Dialog dialog = new Dialog(ChangePasswordActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_changepassworderror);
            if (!isFinishing()){
                dialog.show();
            }

            TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
            dialog_button_ok.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }

        return valid;
    }


    /**
     * The action bar's up arrow closes the screen the same way as back; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
