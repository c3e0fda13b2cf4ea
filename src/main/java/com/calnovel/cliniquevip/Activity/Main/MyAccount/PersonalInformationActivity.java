/*
 * Shows the user's saved profile and first saved address as read-only text fields. onCreate sets
 * the layout and keeps the keyboard hidden, then InitializeUI styles the action bar, fills the
 * fields and puts in the centred title. The data comes from two SharedPreferences files,
 * "Userdata" and "Address". Each holds a Gson JSON array under a key of the same name, and only
 * element 0 of each is shown. Each fill method removes the key listeners once the text is set, and
 * both Back and Up close the screen with a fade.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersonalInformationActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated for this activity go through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads this activity's label from the PackageManager and shows it in a centred custom action
     * bar view. setDisplayOptions replaces every earlier flag, so afterwards only the custom view,
     * home-as-up and home options are on.
     */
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_personal_information);
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed when the screen opens, even
        // though it is full of EditTexts.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.InitializeUI();
    }


    private void InitializeUI() {
        //SET THE NAVIGATION BAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable drawable = ContextCompat.getDrawable(PersonalInformationActivity.this, R.drawable.chevron_left);
        // SRC_ATOP tints only the chevron's opaque pixels, keeping its shape in the green colour.
        drawable.setColorFilter(ContextCompat.getColor(PersonalInformationActivity.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        // The span runs from 0 to the full length, so the whole current title takes the colour.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(PersonalInformationActivity.this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setElevation(0);

        RetrieveUserData();
        configurarTitulos();
    }




    /**
     * The user block and the address block run on their own, so one can be filled while the other
     * is skipped. When a preference is missing, its list stays empty, the fill method is not
     * called, and those fields keep whatever text the layout gives them.
     */
    private void RetrieveUserData(){

        //USER DATA

        //GET THE LIST
        SharedPreferences prefs_data = getSharedPreferences("Userdata", MODE_PRIVATE);
        ArrayList<Userdata> userdataList = new ArrayList<Userdata>();
        String serializedObject_mail = prefs_data.getString("Userdata", null);
        if (serializedObject_mail != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {}.getType();
            Gson gson = new Gson();
            List<Userdata> _objects_mail = gson.fromJson(serializedObject_mail, type);
            userdataList.clear();
            userdataList.addAll(_objects_mail);
        }
        // Gson turns a JSON null entry into a null element, so the first element is checked as
        // well as the size before it is passed on.
        if (!userdataList.isEmpty() && userdataList.get(0)!=null){
            GenerateUserData(userdataList);
        }

            //USER ADDRESS

            //GET THE LIST
            SharedPreferences prefs = getSharedPreferences("Address", MODE_PRIVATE);
            ArrayList<Address> addresses = new ArrayList<Address>();
            String serializedObject = prefs.getString("Address", null);
            if (serializedObject != null) {
                Type type = new TypeToken<ArrayList<Address>>() {
                }.getType();
                Gson gson = new Gson();
                List<Address> _objects = gson.fromJson(serializedObject, type);
                addresses.clear();
                addresses.addAll(_objects);
            }
            if (!addresses.isEmpty() && addresses.get(0)!=null){
                GenerateUserAddress(addresses);
            }



    }

    /**
     * Copies street, country, city, state and zip code from the first address into their fields,
     * then makes them read-only.
     */
    private void GenerateUserAddress(ArrayList<Address> addresses) {

        //INDIVIDUAL ADDRESS
        String street = addresses.get(0).getAddress();
        String countryCode = addresses.get(0).getCountry();
        String city = addresses.get(0).getCity();
        String state = addresses.get(0).getState();
        // String.valueOf turns the zip code into text for setText, whatever type the getter
        // returns.
        String zipCode =String.valueOf(addresses.get(0).getZipcode()) ;


        EditText _address = findViewById(R.id.persona_input_address);
        EditText _city = findViewById(R.id.persona_input_city);
        EditText _countryCode = findViewById(R.id.persona_input_country);
        EditText _zipCode = findViewById(R.id.persona_input_zipcode);
        // The state value goes into the field with id persona_input_country_old.
        EditText _province = findViewById(R.id.persona_input_country_old);

        //SETTING THE ADDRESS
        _address.setText(street);
        _countryCode.setText(countryCode);
        _city.setText(city);
        _zipCode.setText(zipCode);
        _province.setText(state);

        //REMOVE EDITTEXT KEYBOARD
        _address.setKeyListener(null);
        _countryCode.setKeyListener(null);
        _city.setKeyListener(null);
        _zipCode.setKeyListener(null);
        _province.setKeyListener(null);



    }


    /**
     * Fills name, surname, birthday, email, prefix and phone from the first user record, then
     * makes all six read-only.
     */
    private void GenerateUserData(ArrayList<Userdata>  data_users) {

        //INDIVIDUAL USER DATA
        String name = data_users.get(0).getName();
        String lastName = data_users.get(0).getSurname();
        String date = data_users.get(0).getBirthday();
        //IF NODATE DATE DONT COME FROM USER DATA
        if(date.equals("0-0-0")){
            date = "";
        }

        String mail = data_users.get(0).getEmail();
        String phone = data_users.get(0).getPhone();


        EditText _name = findViewById(R.id.persona_input_name);
        EditText _lastName = findViewById(R.id.persona_input_surname);
        EditText _date = findViewById(R.id.persona_input_birthday);
        EditText _mail = findViewById(R.id.persona_input_email);
        EditText _prefix = findViewById(R.id.persona_input_prefix);
        EditText _phone = findViewById(R.id.persona_input_phone);

        //USER DATA
        _name.setText(name);
        _lastName.setText(lastName);

        Date my_date = null;
        // Stored birthdays are read as yyyy-MM-dd, for example "1990-05-12". A string that cannot
        // be parsed is logged, leaves my_date null and leaves the field untouched.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            if(!TextUtils.isEmpty(date)){
                my_date = sdf.parse(date);
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        if(my_date!=null){
            // Format the date according to the default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("dd  MMMM  yyyy");
            String formatted = formatter.format(my_date);
            _date.setText(formatted);
        }

        _mail.setText(mail);

        // The prefix field always shows "+34", whatever phone number is stored.
        _prefix.setText("+34");
        _phone.setText(phone);



        //REMOVE EDITTEXT KEYBOARD
        _name.setKeyListener(null);
        _lastName.setKeyListener(null);
        _date.setKeyListener(null);
        _mail.setKeyListener(null);
        _prefix.setKeyListener(null);
        _phone.setKeyListener(null);


    }

    @Override
    public void onBackPressed(){
        // Sets the fade and finishes directly instead of calling super.onBackPressed.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) closes the screen just as Back does, and every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
