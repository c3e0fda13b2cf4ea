/*
 * Runs the password recovery screen: the user types an email or phone number, the input is checked
 * against the platform email and phone patterns, and then a blocking HTTP GET goes to the recovery
 * endpoint, whose JSON reply decides success. On success a progress dialog shows for 1.5 seconds
 * before ThanksActivity opens with this screen's manifest label as its title. A connectivity
 * receiver, registered in onResume and removed in onPause, switches the button between starting
 * recovery and showing a no-connection dialog. Back and the action bar up arrow both return to
 * LoginActivity with a fade.
 */
package com.calnovel.cliniquevip.Activity.Login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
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

import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryActivity extends BaseActivity {

    @BindView(R.id.input_register_email)
    EditText _emailText;

    @BindView(R.id.btn_register_signup)
    Button _signupButton;
    private static final String TAG = "RecoveryActivity";
    /**
     * Holds the latest input read by validate or signup; onSignupSuccess tests it against the
     * email pattern, so it must be set before that runs.
     */
    private String emailOrPhone = null;
    /**
     * Filled by configurarTitulos during onCreate and read again in onSignupSuccess to pass the
     * screen label on; it stays null if the package manager lookup fails.
     */
    ActivityInfo activityInfo;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes every view inflation of this activity through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the action bar content with the custom_actionbar layout, centred, and sets its
     * title text to the activity label declared in the manifest.
     */
    private void configurarTitulos(){

        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        activityInfo = null;
        try {
            activityInfo = getPackageManager().getActivityInfo (getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }

        String title = activityInfo.loadLabel(getPackageManager()).toString();
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(title);

        // setDisplayOptions replaces every option, so only the custom view, home icon and up arrow
        // are shown, and the standard title is hidden in favour of the inflated title view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(mCustomView, params);
    }

    /**
     * Back never returns to whatever lies below in the stack; it always starts LoginActivity and
     * finishes this screen.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        // The fade has to be set right after startActivity to apply to this transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout) ;
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // This action string equals ConnectivityManager.CONNECTIVITY_ACTION, which onReceive
        // checks against.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on each resume and unregistered on each pause, which keeps the two calls
        // paired across the lifecycle.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(networkReceiver!=null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Sets what the sign-up button does on each connectivity change: CONNECTED restores the
     * recovery flow, DISCONNECTED shows a no-connection dialog and makes the button reopen it, and
     * any other state changes nothing.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {


                // The extra describes the network whose state changed; if it is absent, the
                // broadcast is ignored.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if(networkInfo!=null){
                    if(networkInfo.getDetailedState()==NetworkInfo.DetailedState.CONNECTED) {
                        Log.d("NET",
                                "We have internet connection. Good to go.");
                        // Puts back the listener that InitializeUI set, which undoes the offline
                        // listener set below.
                        _signupButton.setOnClickListener(v -> signup());

                    }else if(networkInfo.getDetailedState()==NetworkInfo.DetailedState.DISCONNECTED){
                        Log.d("NET", "We have lost internet connection");
                        // The AtomicReference holders let the lambdas below replace the dialog and
                        // its OK view, because captured locals must be effectively final.
                        AtomicReference<Dialog> dialog = new AtomicReference<>();
                        dialog.set(new Dialog(RecoveryActivity.this));

                        dialog.get().requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.get().setContentView(R.layout.custom_dialog_networkdetect);

                        // Showing is skipped while the activity is finishing, when its window may
                        // already be going away.
                        if(!isFinishing())
                        {
                            dialog.get().show();
                        }


                        AtomicReference<TextView> dialogOk = new AtomicReference<>();
                        dialogOk.set(dialog.get().findViewById(R.id.dialog_button_ok));
                        // The OK view only dismisses whichever dialog the reference holds at the
                        // moment of the tap.
                        dialogOk.get().setOnClickListener(v -> dialog.get().dismiss());
                        // While offline, the button only shows the no-connection dialog again
                        _signupButton.setOnClickListener(v -> {
                            // Each tap builds a fresh dialog and stores it, so the new OK listener
                            // dismisses the dialog just shown; any exception is only logged.
                            try {
                                dialog.set(new Dialog(RecoveryActivity.this));

                                dialog.get().requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.get().setContentView(R.layout.custom_dialog_networkdetect);

                                if(!isFinishing())
                                {
                                    dialog.get().show();
                                }


                                dialogOk.set(dialog.get().findViewById(R.id.dialog_button_ok));
                                dialogOk.get().setOnClickListener(v2 -> dialog.get().dismiss());
                            }catch (Exception ex){
                                Log.d(TAG,ex.getLocalizedMessage());
                            }
                        });
                    }
                }
            }
        }
    };


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_recovery);
        // Keeps the soft keyboard hidden when the screen opens, even though the email field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Binding has to come before InitializeUI, which sets a listener on _signupButton.
        ButterKnife.bind(this);
        InitializeUI();

    }

    /**
     * Sets up the action bar (tinted up arrow, coloured title, then the custom title view) and
     * makes touches on the layout hide the keyboard.
     */
    private void InitializeUI() {
        // Default listener while online; the network receiver may replace it later.
        _signupButton.setOnClickListener(v -> signup());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        // SRC_ATOP paints the colour only over the arrow's opaque pixels, so the arrow keeps its
        // shape.
        upArrow.setColorFilter(ContextCompat.getColor(this,R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        // The span runs from 0 to the full length, so every character of the title is coloured.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        // Must run after the title is set; it also fills activityInfo, which onSignupSuccess needs
        // later.
        configurarTitulos();

        LinearLayout l= findViewById(R.id.id_recuperar_teclado);
        l.setOnTouchListener((vl, event) -> {
            hideKeyboard(vl);
            // Returning false leaves the touch unconsumed, so children of the layout still receive
            // it.
            return false;
        });
    }
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in InitializeUI.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task before LoginActivity
            // starts, so going back from login does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout) ;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Button entry point: validates the input, calls the server synchronously, and then either
     * re-enables the button or shows progress and continues to onSignupSuccess after 1500 ms.
     */
    public void signup() {
        Log.d(TAG, "Signup");

        if (!validate()) {
            onSignupFailed();
            return;
        }

        // Disabled against repeat taps; onSignupFailed or onSignupSuccess enables it again.
        _signupButton.setEnabled(false);
        // false is passed as the default, so a reply that can't be parsed counts as a failure.
        if(!ProcessRecoveryURI(false))
        {
            onSignupFailed();
            // A server failure shows the same field error as invalid input.
            _emailText.setError(getResources().getString(R.string.error_valid_email));
        }
        else {
            final ProgressDialog progressDialog = new ProgressDialog(RecoveryActivity.this,
                    R.style.Theme_AppCompat_DayNight_Dialog);
            // On API 19 and lower, the dialog window background is made transparent.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.recovery_recover_account));
            if (!this.isFinishing()) {
                //show dialog
                progressDialog.show();
            }

            emailOrPhone = _emailText.getText().toString();
            // Handler() binds to this thread's looper, the main one here, so after about 1.5 s the
            // callback runs on the UI thread.
            new Handler().postDelayed(
                    () -> {
                        onSignupSuccess();
                        progressDialog.dismiss();
                    }, 1500);
        }
    }
    /**
     * Builds the request URL, reads the whole body and parses it as JSON; it returns true when
     * "result" is 1, false for any other number such as 0, and the argument unchanged when the
     * body is empty, not JSON, or has no "result".
     */
    private boolean ProcessRecoveryURI(boolean result){
        // serverAction supplies the action parameter, so a subclass can reuse this request for
        // another action.
        final String URI = "https://api.example/apirest/mobile/customer/oauth.php?action=" + serverAction();

        HttpURLConnection connection = null;
        String responseString = "";

        // Synchronous request on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts the thread policy, so the network call below does not throw
        // NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(policy);
        try {

            String appcode = getResources().getString(R.string.appcode);
            URL url = new URL(URI+"&appcode="+URLEncoder.encode(appcode, "UTF-8")+"&email=" + URLEncoder.encode(_emailText.getText().toString(), "UTF-8")+"&channel=email&send_message=1");

            connection = (HttpURLConnection) url.openConnection();
            // getInputStream throws an IOException for HTTP status 400 and above, which leaves
            // responseString empty.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader( in, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line breaks, so each line gets a '\n' appended to keep them.
            while ((line = reader.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }

            responseString = response.toString();
            // Drops the final '\n' added above, so "{"result":1}\n" becomes "{"result":1}";
            // Math.max keeps an empty body at index 0 so substring does not throw.
            responseString = responseString.substring (0, Math.max(0, responseString.length() - 1));

        } catch (MalformedURLException e) {
            // Every I/O failure is only logged; responseString is assigned only after a full read,
            // so parsing below then sees an empty string.
            Log.d("App", e.getLocalizedMessage());
        } catch (ProtocolException e) {
            Log.d("App", e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d("App", e.getLocalizedMessage());
        }

        // Releases the connection whether or not reading succeeded.
        if(connection != null)
        {
            connection.disconnect();
        }

        JSONObject jsonData  = null;
        try {
            // An empty string throws JSONException here, which leaves result as it was passed in.
            jsonData  = new JSONObject(responseString);
            if (jsonData.getInt("result") == 1){
                result = true;
            }
            else{
                result = false;
            }
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }//end try

        if(connection != null)
        {
            connection.disconnect();
        }

        return result;
    }
    /**
     * The server action that the typed email or phone is sent to.
     */
    protected String serverAction() {
        // Overriding this changes only the action value; the rest of the URL stays the same.
        return "pass_recovery";
    }

    /**
     * Re-enables the button, sets RESULT_OK for any caller, and opens ThanksActivity with
     * "Mensaje" set to "Email" and "Titulo" set to this screen's label.
     */
    public void onSignupSuccess() {
        _signupButton.setEnabled(true);
        setResult(Activity.RESULT_OK, null);
        // A phone number takes the else branch, which starts the same screen with the same extras.
        if (Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches())
        {
            Intent intent = new Intent (this, ThanksActivity.class);
            intent.putExtra("Mensaje", "Email");
            String title = activityInfo.loadLabel(getPackageManager()).toString();
            intent.putExtra("Titulo", title);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent (RecoveryActivity.this, ThanksActivity.class);
            intent.putExtra("Mensaje", "Email");
            String title = activityInfo.loadLabel(getPackageManager()).toString();
            intent.putExtra("Titulo", title);
            startActivity(intent);
        }
    }

    /**
     * Only re-enables the button; error messages are set by the caller or by validate.
     */
    public void onSignupFailed() {
        _signupButton.setEnabled(true);
    }

    /**
     * Reads the field and returns false when it is empty or matches neither the email nor the
     * phone pattern; both checks set the same error on the field.
     */
    public boolean validate() {
        boolean valid = true;


        emailOrPhone = _emailText.getText().toString();

        if (emailOrPhone.isEmpty()) {
            _emailText.setError(getResources().getString(R.string.error_valid_email));
            valid = false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches()
                && !Patterns.PHONE.matcher(emailOrPhone).matches()) {
            valid = false;
            _emailText.setError(getResources().getString(R.string.error_valid_email));
        }

        return valid;
    }
}
