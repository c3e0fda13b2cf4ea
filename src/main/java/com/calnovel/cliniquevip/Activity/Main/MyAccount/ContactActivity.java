/*
 * Shows the contact and legal screen. Buttons open an email chooser and the FAQ, contact form,
 * terms and privacy screens, and tapping the phone number text starts a call once CALL_PHONE is
 * granted. InitializeUI() binds the views and attaches every listener through
 * buttonsClickListener(). While the activity is resumed, a connectivity receiver reattaches those
 * listeners on connection. On disconnection it shows a network dialog and lets
 * InitNetworkButtons() swap the email and contact-form listeners for ones that only show that
 * dialog; the other views keep their online listeners.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * ButterKnife injects the views into the package-private fields below, and they stay null until
 * InitializeUI() binds them.
 */
public class ContactActivity extends BaseActivity {

    private static final String TAG = "ContactActivity";
    //UI FUNCTION ON CLICK
    //BINDER UI AND FUNCTION
    @BindView(R.id.id_email_us)
    Button _emailUsButton;

    @BindView(R.id.id_faq_button)
    Button _faqButton;

    @BindView(R.id.id_contact_form_button)
    Button _contactformButton;

    @BindView(R.id.id_privacy_policy)
    Button privacyPolicy;

    @BindView(R.id.id_terms_conditions)
    Button termsConditions;

    @BindView(R.id.telefono_funcion)
    TextView telefono_funcion;
    //METHOD ONCLICK ALL BUTTONS
    private void buttonsClickListener () {

        // Attaches the online listeners to all six views. Calling it again, as the receiver does,
        // replaces each listener.
        _emailUsButton.setOnClickListener(v -> {
            // ACTION_SEND with type message/rfc822 targets email apps, and the chooser lets the
            // user pick one. The recipient comes from app_email_contact; subject and body are the
            // fixed texts "subject" and "message".
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.app_email_contact)});
            intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
            intent.putExtra(Intent.EXTRA_TEXT, "message");
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email_client)));


        });
        _faqButton.setOnClickListener(v -> {
            // Starts FAQActivity. The contact form, terms and privacy buttons follow the same
            // pattern with their own activities.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(ContactActivity.this, FAQActivity.class);
            startActivity(intent);
        });
        _contactformButton.setOnClickListener(v -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(ContactActivity.this, ContactFormActivity.class);
            startActivity(intent);
        });
        telefono_funcion.setOnClickListener(v -> {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The displayed text, trimmed, becomes the tel: number, so the layout's text decides
            // which number is dialed.
            callIntent.setData(Uri.parse("tel:"+telefono_funcion.getText().toString().trim()));

            // ACTION_CALL dials directly and needs CALL_PHONE at run time. Without the permission,
            // this tap only requests it with request code 100 and returns, so no call starts from
            // this tap.
            if (ActivityCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ContactActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE},100);
                return;
            }
            startActivity(callIntent);
        });
        termsConditions.setOnClickListener(v -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(ContactActivity.this, TermsConditionsActivity.class);
            startActivity(intent);
        });
        privacyPolicy.setOnClickListener(v -> {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            Intent intent = new Intent(ContactActivity.this, PrivacyPolicyActivity.class);
            startActivity(intent);
        });

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so this screen's layout inflation goes through it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    //CABECERA CUSTOM ACTIONBAR
    private void configurarTitulos(){
        // Same custom title bar as ChangePasswordActivity: this activity's manifest label,
        // centered in the bar.
        LayoutInflater inflater = LayoutInflater.from(ContactActivity.this);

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
        String title = info.loadLabel(this.getPackageManager()).toString();
        TextView textviewtitle = view.findViewById(R.id.title);
        textviewtitle.setText(title);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(view, parms);


    }

    /**
     * Requests the fade transition and finishes directly, without calling super.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();

    }

    //Network Receiver - Listener to internet connection
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Only the CONNECTED and DISCONNECTED detailed states change anything. Other states leave
        // whichever listeners the last handled broadcast installed.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        //We have internet connection Good to go

                        Log.d("NET", "We have internet connection. Good to go.");
                        // Restores the online listeners on all six views, including the two that
                        // InitNetworkButtons() swaps.
                        buttonsClickListener();
                    } else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        Log.d("NET", "We have lost internet connection");
                        final Dialog dialog = new Dialog(ContactActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog_networkdetect);
                        if (!isFinishing()){
                            dialog.show();
                        }

                        // Wires this dialog's OK button and switches the email and contact-form
                        // buttons to offline listeners.
                        InitNetworkButtons(dialog);

                    }
                }

            }
        }
    };

    // Offline: buttons that need the network only show the network dialog
    private void InitNetworkButtons(Dialog dialog){

        // Expects a dialog whose content is custom_dialog_networkdetect, because it looks up
        // dialog_button_ok there. Only these two buttons are switched; FAQ, terms, privacy and the
        // phone text keep their listeners.
        TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
        dialog_button_ok.setOnClickListener(v -> dialog.dismiss());
        // Each offline tap builds a new network dialog. An exception while building it is only
        // logged under TAG.
        _emailUsButton.setOnClickListener(v -> {
            try {
                final Dialog dialog1 = new Dialog(ContactActivity.this);
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(R.layout.custom_dialog_networkdetect);
                if (!isFinishing()){
                    dialog1.show();
                }

                TextView dialog_button_ok1 = dialog1.findViewById(R.id.dialog_button_ok);
                dialog_button_ok1.setOnClickListener(v1 -> dialog1.dismiss());
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        });
        _contactformButton.setOnClickListener(v -> {
            try {
                final Dialog dialog1 = new Dialog(ContactActivity.this);
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(R.layout.custom_dialog_networkdetect);
                if (!isFinishing()){
                    dialog1.show();
                }

                TextView dialog_button_ok1 = dialog1.findViewById(R.id.dialog_button_ok);
                dialog_button_ok1.setOnClickListener(v1 -> dialog1.dismiss());
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        // Registers for connectivity changes only while resumed; onPause() removes the
        // registration.
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume(); unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // The layout must be inflated before InitializeUI(), whose ButterKnife.bind() looks the
        // views up in it.
        setContentView(R.layout.activity_contactus);

        InitializeUI();


    }
    /**
     * ButterKnife.bind() comes first, so the fields are set before listeners are attached. The
     * action bar is styled next, and the custom title view is applied last.
     */
    private void InitializeUI(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setElevation(0);

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // Colors the current title green across its full length before the custom view takes over
        // the bar.
        Spannable spanAndroid = new SpannableString(getSupportActionBar().getTitle());
        spanAndroid.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, spanAndroid.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        getSupportActionBar().setTitle(spanAndroid);
        buttonsClickListener();
        configurarTitulos();
    }
    /**
     * The action bar's up arrow closes the screen like back; any other item goes to the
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
