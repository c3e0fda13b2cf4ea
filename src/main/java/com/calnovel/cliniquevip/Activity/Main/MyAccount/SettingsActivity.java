/*
 * Lets the user open the change-password screen and turn two flags on or off. The flags are "push"
 * and "ubicacion", each stored as a string in a SharedPreferences file of the same name. onCreate
 * binds the button through ButterKnife, sets the layout and styles the action bar, then calls
 * PreparePushLogic. That method restores the checkbox states and adds listeners that write "on" or
 * "nop". Turning location on asks for fine-location permission when it is not granted, and turning
 * it off opens the system's app details screen.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Request code for the app details screen; its result reaches onActivityResult, which only
     * passes it to the superclass.
     */
    private static final int REQUEST_APP_SETTINGS = 168;

    /**
     * Stays null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.id_change_pass_button) Button _changePasswordButton;

    private CheckBox pushCheck,locationCheck;
    /**
     * Both stay null when nothing has been stored under their key.
     */
    private String push, ubicacion;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void configurarTitulos(){
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        PackageManager pm = getPackageManager();
        ActivityInfo activityInfo = null;
        try {
            activityInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = activityInfo.loadLabel(pm).toString();

        ((TextView)v.findViewById(R.id.title)).setText(title);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(v, params);
    }

    @Override
    public void onBackPressed(){
        // Here finish comes before overridePendingTransition, while the other two screens set the
        // fade first.
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_personal_settings);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must follow setContentView, because the binding looks the button up in the window's
        // views.
        ButterKnife.bind(this);

        // Opens ChangePasswordActivity on top of this screen with the same fade.
        _changePasswordButton.setOnClickListener(v -> {
           Intent intent = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        });

        //SET THE NAVIGATION BAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);


        Drawable drawable = ContextCompat.getDrawable(SettingsActivity.this, R.drawable.chevron_left);
        drawable.setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SettingsActivity.this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        this.configurarTitulos();

        this.PreparePushLogic();
    }

    /**
     * The checkboxes are set before their listeners are added, so restoring the saved state writes
     * nothing back to the preferences.
     */
    private void PreparePushLogic(){

        SharedPreferences prefs_push = getSharedPreferences("push", MODE_PRIVATE);
        if(prefs_push.getString("push", null)!=null){
            push = prefs_push.getString("push", null);
        }

        SharedPreferences prefs_ubicacion = getSharedPreferences("ubicacion", MODE_PRIVATE);
        if(prefs_ubicacion.getString("ubicacion", null)!=null){
            ubicacion = prefs_ubicacion.getString("ubicacion", null);
        }

        pushCheck = findViewById(R.id.checkBox_push);
        locationCheck = findViewById(R.id.checkBox_share);

        // Any value other than "on", including "nop", leaves the box unchecked. When nothing was
        // stored, push is null, so equals throws and the catch also unchecks it.
        try{
            if (push.equals("on")){
                pushCheck.setChecked(true);
            }else{
                pushCheck.setChecked(false);
            }

        }catch (Exception e){
            pushCheck.setChecked(false);
        }

        try{
            if (ubicacion.equals("on")){
                locationCheck.setChecked(true);
            }else{
                locationCheck.setChecked(false);
            }

        }catch (Exception e){
            locationCheck.setChecked(false);
        }

        //Let's start with the push Notification button
        pushCheck.setOnCheckedChangeListener((compoundButton, b) -> {

            // b is the new checked state. Calling setChecked with the state the box already has
            // does not fire the listener again.
            if(!b){
                //Button is off
                pushCheck.setChecked(false);
                SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // "nop" is the stored value for off, and PreparePushLogic treats it as unchecked.
                editor.putString("push", "nop");
                editor.apply();

            }else{
                //Button is on
                pushCheck.setChecked(true);
                SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("push", "on");
                editor.apply();
            }
        });

        //Let's follow with the possibility to share location
        locationCheck.setOnCheckedChangeListener((compoundButton, b) -> {

            if(!b){
                //Button is off, we should turn off the permissions for location

                locationCheck.setChecked(false);
                SharedPreferences prefs = getSharedPreferences("ubicacion", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ubicacion", "nop");
                editor.apply();

                // Opens the system details screen for this package, where the permission can be
                // revoked by hand. FLAG_ACTIVITY_NEW_TASK starts it in a separate task.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivityForResult(intent, REQUEST_APP_SETTINGS);

            }else{
                //Button is on, we should turn on the permissions for location
                locationCheck.setChecked(true);

                // The request, with request code 1, is made only when fine location is not yet
                // granted.
                if(!checkLocationPermission()){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                }

                // "on" is stored right after the request is issued, without waiting for its
                // outcome.
                SharedPreferences prefs = getSharedPreferences("ubicacion", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ubicacion", "on");

                editor.apply();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the app holds ACCESS_FINE_LOCATION, meaning the check returns
     * PERMISSION_GRANTED.
     */
    public boolean checkLocationPermission()
    {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back: it finishes and then sets the fade, and every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
