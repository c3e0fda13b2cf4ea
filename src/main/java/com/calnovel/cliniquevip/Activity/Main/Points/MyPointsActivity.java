/*
 * Shows the signed-in user's loyalty-points balances in a list, beside a navigation drawer built
 * from cached permissions. onCreate reads the first stored Userdata entry to fill the drawer
 * header and to build the points URL from its token. Each connectivity broadcast received while
 * the activity is resumed does one of two things: when online, it fetches the points over HTTP on
 * the calling thread, stores them in the private file "points" and binds them to the list; when
 * offline, it reloads that file instead. An "invalid_token" reply makes the code log in again with
 * the stored user name and password. That login rewrites the Userdata, Perms, Memberships and
 * Address preferences, rebuilds jsonURl with the new token and repeats the request. The points
 * list, jsonURl and customerToker are shared by all of these paths.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.login.LoginManager;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomListaElementos;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomPointsList;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.LoyaltyPoints.LoyaltyPoints;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.Net.Utils.CircleImageView;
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

public class MyPointsActivity extends BaseActivity {

    @BindView(R.id.nav_logout)
    TextView logOut;
    /**
     * Points endpoint: historial_request_url + appcode + "&customer_token=" + token +
     * "&action=get_points". It is built in onCreate and rebuilt after a re-login so that the
     * retried request carries the new token.
     */
    private String jsonURl;
    /**
     * Holds LoyaltyPoints objects, filled by the HTTP fetch or by reading the "points" file, and
     * always handed whole to CustomPointsList. Because ObjectOutputStream writes it as a whole,
     * every element must be Serializable.
     */
    private ArrayList points = new ArrayList();
    private ListView listPointsView;
    /**
     * Copied from the first stored Userdata entry. customerToker is the token put into the query
     * strings; name and surname feed the formatted header name.
     */
    private String name, surname, email, customerToker, avatar;
    /**
     * Drawer-header avatar: tinted in onCreate, then loaded by Glide only when a non-empty avatar
     * URL is stored.
     */
    private CircleImageView avatarMenu;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. It picks a branch by comparing NetworkUtil's status string literally.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these three exact strings are acted on; any other status falls through both
            // branches and changes nothing.
            String status = NetworkUtil.getConnectivityStatusString(context);
            if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {

                Log.d("NET", "We have internet connection. Good to go.");

                Log.d("NET", "We have internet connection. Good to go.");

                // Header and drawer menu are rebound on every reconnect because a re-login during
                // an earlier fetch may have rewritten the Perms preferences that menuButtons
                // reads.
                NavigationView navigationViewAcciones = findViewById(R.id.nav_view);
                navigationHeaderToMyAccount(navigationViewAcciones);
                menuButtons();
                // A new list replaces whatever the offline branch loaded from the file, so the
                // fetch does not add to cached entries.
                points = new ArrayList();
                try {
                    // Runs the blocking HTTP fetch on the receiver's thread. An IOException is
                    // only logged and leaves the list as it was.
                    getPointsJSONCall();
                } catch (IOException e) {
                    Log.d("App", e.getLocalizedMessage());
                }

            } else if (status.equals("Not connected to Internet")) {

                Log.d("NET", "We have lost internet connection");
                // Network-lost notice. The isFinishing check keeps the dialog from being shown
                // over an activity that is already closing.
                final Dialog dialogDetectReds2 = new Dialog(MyPointsActivity.this);
                dialogDetectReds2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogDetectReds2.setContentView(R.layout.custom_dialog_networkdetect);

                if (!isFinishing()) {
                    //show dialog
                    dialogDetectReds2.show();
                }

                TextView buttonDialogDetectReds2Ok = dialogDetectReds2.findViewById(R.id.dialog_button_ok);
                buttonDialogDetectReds2Ok.setOnClickListener(view -> dialogDetectReds2.dismiss());

                try {
                    // Looks up the button inside the list's current rows. With no rows laid out
                    // the lookup returns null, and setOnClickListener then throws into the catch
                    // below, which only logs it.
                    Button buttonContact = listPointsView.findViewById(R.id.appCompatButton_points);
                    buttonContact.setOnClickListener(v -> {
                        //declare dialog object
                        final Dialog dialogDetectReds = new Dialog(MyPointsActivity.this);
                        dialogDetectReds.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogDetectReds.setContentView(R.layout.custom_dialog_networkdetect);

                        if (!isFinishing()) {
                            //show dialog
                            dialogDetectReds.show();
                        }
                        TextView buttonDialogDetectReds = dialogDetectReds.findViewById(R.id.dialog_button_ok);
                        buttonDialogDetectReds.setOnClickListener(view -> dialogDetectReds.dismiss());
                    });
                } catch (Exception e) {
                    Log.d("App", e.getLocalizedMessage());
                }

                try {
                    // Reads back the list that getWebServicePointsResponseData last wrote. Offline
                    // on first launch, the file does not exist, so FileNotFoundException is logged
                    // and the list keeps its current contents.
                    FileInputStream fileIn = getApplicationContext().openFileInput("points");
                    ObjectInputStream objectIn = new ObjectInputStream(fileIn);
                    // Unchecked cast: the file holds whatever points list was serialized last, so
                    // its elements are taken to be LoyaltyPoints.
                    points = (ArrayList<LoyaltyPoints>) objectIn.readObject();
                    CustomPointsList customList = new CustomPointsList(MyPointsActivity.this, points);
                    listPointsView.setAdapter(customList);
                    listPointsView.setOnItemClickListener((arg0, arg1, pos, id) -> {

                    });
                } catch (FileNotFoundException e) {
                    Log.d("App", e.getLocalizedMessage());
                } catch (IOException e) {
                    Log.d("App", e.getLocalizedMessage());
                } catch (ClassNotFoundException e) {
                    Log.d("App", e.getLocalizedMessage());
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state
        // right away. That delivery is what starts the first load; onCreate never fetches by
        // itself.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver != null){
            unregisterReceiver(networkReceiver);
        }
        //  Se ejecuta cuando algo hace que se pierda el foco y la pausa.
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump's inflation interceptors apply to every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the action bar's content with the custom_actionbar layout, centred, whose title
     * text is this activity's label as declared for it to the package manager.
     */
    private void configurarTitulos(){
        LayoutInflater inflador = LayoutInflater.from(this); //Layout Inflador
        View vista = inflador.inflate(R.layout.custom_actionbar, null);//es el layout personalizado para el ActionBar
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);//este atributo contiene la configuración del tamaño del layout personalizado

        PackageManager pm  = getPackageManager();
        ActivityInfo activityInfo = null;
        try {
            activityInfo = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        // loadLabel returns the activity's own label, or the application label when the activity
        // declares none.
        String title = activityInfo.loadLabel(getPackageManager()).toString();

        TextView titulo = vista.findViewById(R.id.title);
        titulo.setText(title);

        // Custom view, home and home-as-up are enabled together: the custom title shows alongside
        // the drawer button.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);//para ver el titulo personalizado y el botón del navigation drawer
        getSupportActionBar().setCustomView(vista, layoutParams);//configuro el actionbar con el layout personalizado

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);//para animar la transicion del otro activity hacia este
        setContentView(R.layout.activity_mypoints);
        ButterKnife.bind(this);

        //Creamos la toolbar del menú remoto
        Toolbar toolbarAcciones = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarAcciones);

        // Colours the whole toolbar title, from index 0 to its full length, with
        // verde_texto_hello.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyPointsActivity.this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        //Definimos el DrawerLayout para el menú remoto
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        //Definimos el ActionBarToggle para el menú remoto
        ActionBarDrawerToggle actionBarDrawerToggleAcciones = new ActionBarDrawerToggle(this, drawerLayout, toolbarAcciones, R.string.nada_en_absoluto, R.string.nada_en_absoluto);

        // syncState aligns the toggle icon with the drawer's current open or closed state; the
        // hamburger drawable set below is then used as the home indicator.
        drawerLayout.setDrawerListener(actionBarDrawerToggleAcciones);
        actionBarDrawerToggleAcciones.syncState();

        //Definimos el NavigationView
        final NavigationView navigationViewAcciones = findViewById(R.id.nav_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The hamburger icon is tinted with the same green as the title using SRC_ATOP, which
        // keeps the icon's shape and replaces its colour.
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        drawable.setColorFilter(ContextCompat.getColor(MyPointsActivity.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setElevation(0);

        RetrieveUserData();

        String appcode = getResources().getString(R.string.appcode);

        // Example: with appcode X and token T the URL ends in
        // "X&customer_token=T&action=get_points", appended to the historial_request_url resource.
        jsonURl = getResources().getString(R.string.historial_request_url) + appcode + "&customer_token=" + customerToker + "&action=get_points";

        listPointsView = findViewById(R.id.content_list_points);

        configurarTitulos();

        navigationHeaderToMyAccount(navigationViewAcciones);

        menuButtons();

        //get reference to the header of navigationViewAcciones
        View headerView = navigationViewAcciones.getHeaderView(0);
        avatarMenu = headerView.findViewById(R.id.id_profile_img);
        avatarMenu.setColorFilter(ContextCompat.getColor(MyPointsActivity.this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);


        // The avatar and its circle overlay appear only for a non-empty avatar URL; otherwise the
        // header keeps the tinted default image.
        if (!TextUtils.isEmpty(avatar)) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

            Glide.with(MyPointsActivity.this).load(avatar).apply(options).into(avatarMenu);

            ImageView circle = headerView.findViewById(R.id.id_profile_img_circle);
            circle.setVisibility(View.VISIBLE);
        }

        TextView usuario = headerView.findViewById(R.id.id_text_email);
        usuario.setText(email);
        TextView userNameSurname = headerView.findViewById(R.id.id_text_namesurname);

        // Builds a title-cased display name. Example: name "  ANA" and surname "de la ROSA" become
        // "  ana de la rosa", which split on " " gives ["", "", "ana", "de", "la", "rosa"].
        String wholeName = name.concat(" " + surname);

        wholeName = wholeName.toLowerCase();

        // This local array shadows the name field from here to the end of the method.
        String name[] = wholeName.split(" ");
        List<String> nameList = new ArrayList<String>(Arrays.asList(name));

        // Each blank removes one "" from the list and the array is rebuilt one shorter while the
        // index keeps advancing. In the example this leaves ["", "ana", "de", "la", "rosa"], and
        // the isEmpty check below skips the blank that remains.
        for (int i = 0; i < name.length; i++) {
            if (name[i].equals("")) {
                nameList.remove(name[i]);
                name = nameList.toArray(new String[name.length - 1]);
            }
        }

        StringBuilder sb = new StringBuilder();
        String s1;
        for (String s : name) {
            if (!TextUtils.isEmpty(s)) {
                // Upper-cases only the first character and appends a space after every word, so
                // the example shows "Ana De La Rosa " with a trailing space.
                s1 = s.substring(0, 1).toUpperCase() + s.substring(1);
                sb.append(s1 + " ");
            }
        }

        userNameSurname.setText(sb.toString());

    }

    /**
     * Loads the Gson-serialized List<Userdata> stored under key "Userdata" in the "Userdata"
     * preferences. It expects a prior login to have stored at least one entry, and only the first
     * entry is used.
     */
    private void RetrieveUserData() {
        SharedPreferences prefs = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        List<Userdata> data = new ArrayList<>();
        String result = prefs.getString("Userdata", null);
        if (result != null) {
            // The anonymous TypeToken subclass keeps the generic List<Userdata> type, which
            // erasure would otherwise hide from Gson.
            Type type = new TypeToken<List<Userdata>>() {
            }.getType();
            List<Userdata> list = new Gson().fromJson(result, type);
            data.clear();
            data.addAll(list);
        }
        if (data.get(0) != null) {
            name = data.get(0).getName();
            surname = data.get(0).getSurname();
            email = data.get(0).getEmail();
            customerToker = data.get(0).getToken();
            avatar = data.get(0).getAvatar();
        }
    }

    /**
     * Makes the drawer header open MyAccountActivity. The header view is index 0 of the
     * NavigationView's headers.
     */
    private void navigationHeaderToMyAccount(NavigationView navigationViewAcciones) {
        View headerView = navigationViewAcciones.getHeaderView(0);
        LinearLayout menuHeader = headerView.findViewById(R.id.id_nav_header_my_account);
        menuHeader.setOnClickListener(v -> {
            // navigating to my account activity
            Intent intent = new Intent(MyPointsActivity.this, MyAccountActivity.class);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);//para animar la transicion del otro activity hacia este
            startActivity(intent);
        });
    }

    /**
     * Closes the drawer, then rebuilds the drawer list from the menu_items of the first stored
     * Perms entry. It runs in onCreate and again on every reconnect, so the menu follows the
     * latest saved Perms.
     */
    private void menuButtons() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        SharedPreferences prefs = getSharedPreferences("Perms", Context.MODE_PRIVATE);
        List<Perms> data = new ArrayList<>();
        String result = prefs.getString("Perms", null);
        if (result != null) {
            Type type = new TypeToken<List<Perms>>() {
            }.getType();
            List<Perms> list = new Gson().fromJson(result, type);
            data.clear();
            data.addAll(list);
        }

        if (data.get(0) != null) {
            JSONArray menuItems = data.get(0).getMenuItems();
            ListView listaElementos = findViewById(R.id.listaElementos);
            listaElementos.setAdapter(new CustomListaElementos(this, menuItems));
        }
    }

    //Logout button
    @OnClick(R.id.nav_logout)
    public void onClick() {
        // Logout confirmation. Yes dismisses it, closes the drawer, signs out of the Facebook
        // LoginManager and, after a 1500 ms delay behind a progress dialog, resets preferences and
        // opens the login screen; Cancel only dismisses.
        final Dialog dialog_logout = new Dialog(this);
        dialog_logout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_logout.setContentView(R.layout.custom_dialog_logout);
        dialog_logout.show();
        TextView buttonDialogYes = dialog_logout.findViewById(R.id.dialog_button_yes);
        buttonDialogYes.setOnClickListener(v -> {
            //remove message Dialog
            dialog_logout.dismiss();
            //close menu drawer
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

            final ProgressDialog progressDialog = new ProgressDialog(this,
                    R.style.Theme_AppCompat_DayNight_Dialog);

            // On KitKat and earlier the progress dialog's window gets a transparent background.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.auth_log_out));
            if (!isFinishing()) {
                //show dialog
                progressDialog.show();
            }

            LoginManager.getInstance().logOut();

            // The Handler binds to the current thread's looper, here the main thread, so the
            // delayed block runs on the UI thread after 1500 ms.
            new android.os.Handler().postDelayed(
                    () -> {
                        progressDialog.dismiss();

                        //Borramos las preferencias de la APP
                        getSharedPreferences("my_preferences", Context.MODE_PRIVATE).edit()
                                .putBoolean("firstlogin_complete", false).apply();
                        getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit().clear().apply();
                        getSharedPreferences("Password", Context.MODE_PRIVATE).edit().clear().apply();

                        //go to login
                        Intent intent = new Intent(this, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK finishes every activity in the task,
                        // so Back from the login screen cannot return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }, 1500);
        });

        TextView buttonDialogNo = dialog_logout.findViewById(R.id.dialog_button_cancel);
        buttonDialogNo.setOnClickListener(view -> {
            dialog_logout.dismiss();
        });
    }

    /**
     * Empties the shared list before fetching, so the new reply's entries are the only ones shown
     * and cached.
     */
    private void getPointsJSONCall() throws IOException {

        points.clear();

        getWebServicePointsResponseData();

    }

    /**
     * Logs in again with the user name and password stored in the "Usuario" and "Password"
     * preferences and writes them back unchanged with commit. A reply longer than 25 characters is
     * parsed and saved into the Memberships, Address, Userdata and Perms preferences; a shorter
     * one ends in an IOException for the caller.
     */
    private void llamadaLogin() throws IOException {

        SharedPreferences prefs = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("Usuario", null);
        String usuario = "";
        // A missing value becomes an empty string, so the request is still sent.
        if (restoredText != null) {
            usuario = prefs.getString("Usuario", null);
        }
        SharedPreferences prefsPassword = getSharedPreferences("Password", Context.MODE_PRIVATE);
        restoredText = prefsPassword.getString("Password", null);
        String clave = "";
        if (restoredText != null) {
            clave = prefsPassword.getString("Password", null);
        }
        String authentificationRequest = getResources().getString(R.string.authentication_request_url);
        // Uri.encode percent-encodes reserved characters, so a value such as "a&b" stays one
        // parameter instead of splitting the query.
        String jsonLogin = authentificationRequest + Uri.encode(usuario) + "&pass=" + Uri.encode(clave) + "&action=oauth&appcode=" + getResources().getString(R.string.appcode);

        SharedPreferences.Editor editorUsuario = getSharedPreferences("Usuario", Context.MODE_PRIVATE).edit();
        editorUsuario.putString("Usuario", usuario);
        editorUsuario.commit();

        SharedPreferences.Editor editorPassw = getSharedPreferences("Password", Context.MODE_PRIVATE).edit();
        editorPassw.putString("Password", clave);
        editorPassw.commit();

        // permitAll removes StrictMode's checks for this thread, which lets the blocking HTTP call
        // below run on the calling thread, the main thread when reached from the receiver.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = new URL(jsonLogin);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }

        String reply = sb.toString();
        // Drops the final '\n' that the read loop appended. Math.max keeps an empty reply at
        // substring(0, 0) instead of a negative end index.
        String parsedReply = reply.substring(0, Math.max(0, reply.length() - 1));
        urlConnection.disconnect();

        try {
            // Replies of 25 characters or fewer are treated as a refused login.
            if (parsedReply.length() > 25) {
                JSONObject jsonObject = new JSONObject(parsedReply);

                JSONObject userdata = jsonObject.getJSONObject("userdata");

                ArrayList<Membership> membershipList = new ArrayList<>();

                JSONArray membershipArray = jsonObject.getJSONArray("memberships");

                for (int i = 0; i < membershipArray.length(); i++) {

                    AddMembershipsToList(membershipList, membershipArray, i);

                }

                // Memberships are committed before the address and userdata are parsed, so a
                // JSONException later in this block leaves this write already in place.
                SharedPreferences.Editor editorMembership = getSharedPreferences("Memberships", Context.MODE_PRIVATE).edit();
                Gson gson = new Gson();
                String membershipsObject = gson.toJson(membershipList);
                editorMembership.putString("Memberships", membershipsObject);
                editorMembership.commit();

                ArrayList<Address> addressList = AddAddressesToList(jsonObject);

                ArrayList<Userdata> userdataList = SaveAddressParseUserdata(userdata, addressList);

                SaveUserdataAndPerms(jsonObject, userdataList);

            } else {
                // A refused login: the caller's retry with the same token would only be refused again
                throw new IOException("login refused");
            }

        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }


    }

    /**
     * Commits the userdata list, then reads the required "perms" keys and stores them as a
     * one-element Perms list. The getters here throw JSONException for any missing key, including
     * "menu_items", and that stops the Perms write.
     */
    private void SaveUserdataAndPerms(JSONObject jsonObject, ArrayList<Userdata> userdataList) throws JSONException {
        SharedPreferences.Editor editorUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String userdata = gson.toJson(userdataList);
        editorUserdata.putString("Userdata", userdata);
        editorUserdata.commit();

        ArrayList<Perms> permsList = new ArrayList<>();
        JSONObject jsonPerms = jsonObject.getJSONObject("perms");
        JSONArray menuItems = jsonPerms.getJSONArray("menu_items");
        String shopping_mode = jsonPerms.getString("shopping_mode");
        Integer notifications = jsonPerms.getInt("notifications");
        Integer location = jsonPerms.getInt("location");
        // The server key is "max-transactions", with a hyphen, unlike the underscore keys around
        // it.
        Integer max_transactions = jsonPerms.getInt("max-transactions");

        permsList.add(new Perms(menuItems, shopping_mode, notifications, location, max_transactions));

        SharedPreferences.Editor editorPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE).edit();
        Gson gson1 = new Gson();
        String jsonPerm = gson1.toJson(permsList);
        editorPerms.putString("Perms", jsonPerm);
        editorPerms.commit();
    }

    /**
     * Turns the single "address" object into a one-element list. zipcode is read with getInt, so a
     * value that is not a number throws JSONException and stops the caller's remaining saves.
     */
    private ArrayList<Address> AddAddressesToList(JSONObject jsonObject) throws JSONException {
        ArrayList<Address> addressList = new ArrayList<>();

        JSONObject addressesObject = jsonObject.getJSONObject("address");
        addressList.add(new Address(addressesObject.getString("address"), addressesObject.getString("country"), addressesObject.getString("state"), addressesObject.getString("city"), addressesObject.getInt("zipcode")));
        return addressList;
    }

    /**
     * Fetches the profile for the given token and stores its perms, memberships, address and
     * userdata in preferences. On an "invalid_token" reply it logs in again, reads the new token,
     * rebuilds jsonURl and calls itself with that token: once inside its own try and once more
     * after the rebuild.
     */
    private void obtenerDatosPerfilConToken(String appcode, String customer_token) throws IOException {

        String token = customer_token;
        String response_url_json = getResources().getString(R.string.get_users_request_url);
        // Uses the device's system locale rather than the app's. Only "es" is passed through;
        // every other language is sent as "en".
        String locale = Resources.getSystem().getConfiguration().locale.getLanguage();

        if (locale.equals("es")) {
            response_url_json = response_url_json + appcode + "&customer_token=" + customer_token + "&action=get_profile" + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            response_url_json = response_url_json + appcode + "&customer_token=" + customer_token + "&action=get_profile" + "&language=en";
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = new URL(response_url_json);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }

        String reply = sb.toString();
        String parsedReplyString = reply.substring(0, Math.max(0, reply.length() - 1));


        // Exact match on the whole reply, with only its final newline removed.
        if (parsedReplyString.equals("invalid_token")) {

            try {
                llamadaLogin();

                SharedPreferences prefs = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                List<Userdata> data = new ArrayList<>();
                String result = prefs.getString("Userdata", null);
                if (result != null) {
                    Type type = new TypeToken<List<Userdata>>() {
                    }.getType();
                    List<Userdata> list = new Gson().fromJson(result, type);
                    data.clear();
                    data.addAll(list);
                }
                if (data.size() > 0 && data.get(0) != null) {
                    name = data.get(0).getName();
                    surname = data.get(0).getSurname();
                    email = data.get(0).getEmail();
                    token = data.get(0).getToken();
                }
                // The appcode argument is replaced with the resource value, so the nested calls
                // always use the configured appcode.
                appcode = getResources().getString(R.string.appcode);
                try {
                    obtenerDatosPerfilConToken(appcode, token);
                } catch (IOException ex) {
                    Log.d("App", ex.getLocalizedMessage());
                }
                jsonURl = getResources().getString(R.string.historial_request_url) + appcode + "&customer_token=" + token + "&action=get_points";

                obtenerDatosPerfilConToken(appcode, token);

            } catch (IOException e) {
                Log.d("App", e.getLocalizedMessage());
            }
        }

        urlConnection.disconnect();
        // Parsing still runs on the original reply after the invalid-token branch. For
        // "invalid_token" the JSONObject constructor throws and only the log line runs, so the
        // stored data comes from the nested calls.
        try {

            JSONObject jsonObject = new JSONObject(parsedReplyString);

            JSONObject userdata = jsonObject.getJSONObject("userdata");

            ArrayList<Membership> membershipList = new ArrayList<>();

            JSONArray membershipArray = jsonObject.getJSONArray("memberships");

            for (int i = 0; i < membershipArray.length(); i++) {

                AddMembershipsToList(membershipList, membershipArray, i);

            }

            JSONObject jsonPerms = jsonObject.getJSONObject("perms");

            ArrayList<Perms> permsList = new ArrayList<>();
            // optJSONArray gives null for a missing "menu_items", so here Perms can hold a null
            // menu. SaveUserdataAndPerms throws in the same case.
            JSONArray menuItems = jsonPerms.optJSONArray("menu_items");
            String shoppingMode = jsonPerms.getString("shopping_mode");
            Integer notifications = jsonPerms.getInt("notifications");
            Integer location = jsonPerms.getInt("location");
            Integer max_transactions = jsonPerms.getInt("max-transactions");
            permsList.add(new Perms(menuItems, shoppingMode, notifications, location, max_transactions));

            // Writes go in the order perms, memberships, address, userdata. A JSONException from
            // the address or userdata parsing leaves the earlier writes committed.
            SharedPreferences.Editor editorPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE).edit();
            Gson gson2 = new Gson();
            String jsonPerm = gson2.toJson(permsList);
            editorPerms.putString("Perms", jsonPerm);
            editorPerms.commit();

            SharedPreferences.Editor editorMembership = getSharedPreferences("Memberships", Context.MODE_PRIVATE).edit();
            Gson gson1 = new Gson();
            String jsonMembership = gson1.toJson(membershipList);
            editorMembership.putString("Memberships", jsonMembership);
            editorMembership.commit();

            ArrayList<Address> addressList = AddAddressesToList(jsonObject);

            ArrayList<Userdata> userdataList = SaveAddressParseUserdata(userdata, addressList);

            SharedPreferences.Editor editorUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE).edit();
            Gson gson = new Gson();
            String userdatajson = gson.toJson(userdataList);
            editorUserdata.putString("Userdata", userdatajson);
            editorUserdata.commit();

        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }

    }
    /**
     * Commits the address list to the "Address" preferences, then builds a single Userdata. avatar
     * is optional and defaults to ""; every other key is read with getString and throws
     * JSONException when missing.
     */
    private ArrayList<Userdata> SaveAddressParseUserdata(JSONObject userdata, ArrayList<Address> addressList) throws JSONException {
        SharedPreferences.Editor editorAddress = getSharedPreferences("Address", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String addressJson = gson.toJson(addressList);
        editorAddress.putString("Address", addressJson);
        editorAddress.commit();

        ArrayList<Userdata> userdataList = new ArrayList<>();
        String avatar = "";

        if (userdata.has("avatar")) {
            avatar = userdata.getString("avatar");
        }

        userdataList.add(new Userdata(userdata.getString("token"), userdata.getString("email"), userdata.getString("name"), userdata.getString("surname"), userdata.getString("birthday"), userdata.getString("phone"), userdata.getString("date_added"), userdata.getString("status"), userdata.getString("default_language"),avatar));

        return userdataList;
    }

    /**
     * Reads element i of the memberships array. brandID must be an integer; the other four fields
     * are read as strings.
     */
    private void AddMembershipsToList(ArrayList<Membership> membershipList, JSONArray membershipsArray, int i) throws JSONException {
        JSONObject membership = membershipsArray.getJSONObject(i);
        Integer brandID = membership.getInt("brandID");
        String membershipName = membership.getString("membership_name");
        String modify_date = membership.getString("modify_date");
        String last_level = membership.getString("last_level");
        String level = membership.getString("level");

        membershipList.add(new Membership(brandID, membershipName, modify_date, last_level, level));

    }

    /**
     * Fetches jsonURl and appends each loyalty_points entry to the shared list, then caches the
     * list in the "points" file and binds a new adapter. On "invalid_token" it logs in again,
     * refreshes the profile, rebuilds the URL with the new customerToker and calls itself before
     * going on.
     */
    public void getWebServicePointsResponseData() throws IOException {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(jsonURl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            String reply = sb.toString();
            String parsedReplyString = reply.substring(0, Math.max(0, reply.length() - 1));

            // After the nested call has filled, cached and shown the list, the outer call parses
            // the original "invalid_token" reply. That throws, the exception is logged, and the
            // same list is written and bound a second time.
            if (parsedReplyString.equals("invalid_token")) {

                try {
                    llamadaLogin();

                    SharedPreferences prefs = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                    List<Userdata> data = new ArrayList<>();
                    String result = prefs.getString("Userdata", null);
                    if (result != null) {
                        Type type = new TypeToken<List<Userdata>>() {
                        }.getType();
                        List<Userdata> list = new Gson().fromJson(result, type);
                        data.clear();
                        data.addAll(list);
                    }
                    if (data.size() > 0 && data.get(0) != null) {
                        name = data.get(0).getName();
                        surname = data.get(0).getSurname();
                        email = data.get(0).getEmail();
                        customerToker = data.get(0).getToken();
                    }
                    String appcode = getResources().getString(R.string.appcode);
                    try {
                        obtenerDatosPerfilConToken(appcode, customerToker);
                    } catch (IOException e) {
                        Log.d("App", e.getLocalizedMessage());
                    }
                    jsonURl = getResources().getString(R.string.historial_request_url) + appcode + "&customer_token=" + customerToker + "&action=get_points";


                    getWebServicePointsResponseData();
                } catch (IOException ex) {
                    Log.d("App", ex.getLocalizedMessage());
                }

            }

            try {

                JSONObject jsonObject = new JSONObject(parsedReplyString);

                JSONArray loyaltyPointsArray = jsonObject.getJSONArray("loyalty_points");

                Gson gson = new Gson();
                // Serialized only for the log line below; the value is not used anywhere else.
                String jsonPoint = gson.toJson(loyaltyPointsArray);

                Log.e("Loyalty Points",jsonPoint);

                // Every listed key is required: getString and getInt throw JSONException on a
                // missing or non-numeric value. Entries added before the failing one stay in the
                // list.
                for (int i = 0; i < loyaltyPointsArray.length(); i++) {
                    JSONObject loyalty_points = loyaltyPointsArray.getJSONObject(i);
                    String program_type = loyalty_points.getString("program_type");
                    String date_added = loyalty_points.getString("date_added");
                    String status = loyalty_points.getString("status");
                    Integer available_points = loyalty_points.getInt("available_points");
                    Integer blocked_points = loyalty_points.getInt("blocked_points");
                    Integer expired_points = loyalty_points.getInt("expired_points");
                    Integer cancelled_points = loyalty_points.getInt("cancelled_points");
                    String loyalty_program_logo = loyalty_points.getString("loyalty_program_logo");
                    String date_caducity = loyalty_points.getString("date_caducity");
                    String pending_points = loyalty_points.getString("pending_points");
                    String date_updated_transactions = loyalty_points.getString("date_updated_transactions");
                    Integer acquired_total_points = loyalty_points.getInt("acquired_total_points");
                    // The literal string "false" becomes an empty string, so the adapter receives
                    // "" instead of "false".
                    if (date_caducity.equals("false")) {
                        date_caducity = "";
                    }
                    LoyaltyPoints pointsStatus = new LoyaltyPoints(program_type, date_added, status, available_points, blocked_points, expired_points, cancelled_points, loyalty_program_logo, date_caducity, pending_points, date_updated_transactions, acquired_total_points);
                    points.add(pointsStatus);
                }

            } catch (JSONException e) {
                Log.d("App", e.getLocalizedMessage());
            }

            // Runs even when parsing failed, so the cache file is overwritten with whatever the
            // list holds at that point, possibly nothing. Private mode replaces the file instead
            // of appending.
            FileOutputStream fos = getBaseContext().openFileOutput("points", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(points);
            os.close();
            // A new adapter is created for every load, sharing the same list object that was just
            // written.
            CustomPointsList customList = new CustomPointsList(MyPointsActivity.this, points);
            listPointsView.setAdapter(customList);
            listPointsView.setOnItemClickListener((arg0, arg1, pos, id) -> {

            });

            // The connection is released only after the cache write and the adapter binding; an
            // IOException before this line skips it.
            urlConnection.disconnect();

        }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes this activity, instead of returning to
        // whatever screen came before.
        Intent myIntent = new Intent(MyPointsActivity.this, MainActivity.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);//para animar la transicion del otro activity hacia este
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
