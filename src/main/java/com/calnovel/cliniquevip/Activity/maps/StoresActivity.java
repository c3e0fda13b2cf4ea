/*
 * Shows the app's stores on a Google map and in a list sorted by distance. onCreate reads the
 * cached profile, builds the stores URL with its token and requests the map. onMapReady and each
 * location update then download the stores JSON, add a marker per store, pair each kept store with
 * its distance, sort both and refill the list. tiendas and distancias are parallel lists kept
 * index-aligned through every add, clear and sort. An "invalid_token" reply leads to a re-login, a
 * profile refresh and a retried download. Downloads run only when intentNet, the last connectivity
 * broadcast, reports a connected network.
 */
package com.calnovel.cliniquevip.Activity.maps;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomListaElementos;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomStoreListAdapter;
import com.calnovel.cliniquevip.DataModel.Authentification.Address;
import com.calnovel.cliniquevip.DataModel.Authentification.Membership;
import com.calnovel.cliniquevip.DataModel.Authentification.Perms;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.Stores.Obj_MapElement;
import com.calnovel.cliniquevip.DataModel.Stores.Obj_MapElement2;
import com.calnovel.cliniquevip.DataModel.Stores.Stores;
import com.calnovel.cliniquevip.Net.Utils.CircleImageView;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the map through OnMapReadyCallback and position fixes through LocationListener. Both
 * callbacks end in the same stores download, so the list and markers are rebuilt when the map
 * starts and again on every accepted location update.
 */
public class StoresActivity extends BaseActivity implements OnMapReadyCallback,
        LocationListener
{
    /**
     * Static and null until onMapReady assigns it. Code that runs earlier, such as a search
     * keystroke, reaches it inside try blocks that print and swallow the resulting exception.
     */
    public static GoogleMap mMap;
    /**
     * Loading dialog owned by loadingDialog. Each loadingDialog(true) replaces it with a new
     * dialog, so loadingDialog(false) dismisses only the most recent one.
     */
    private ProgressDialog progreso;
    /**
     * RecyclerView for the list. It is assigned in the tab listener and again at the end of each
     * download, because the listener runs only on a tab change and may not have run when the first
     * results arrive.
     */
    private RecyclerView lstMapa;
    /**
     * Holds the most recently added store marker; each new marker overwrites it.
     */
    private Marker marcador = null;
    private TabHost host;
    private SearchView searchview;
    private Handler handlerSearchStores;
    private Runnable runnableStores;
    /**
     * nombre, apellidos, email, customerToker and avatar come from the first cached Userdata entry
     * in onCreate and are refreshed after a re-login. customerToker is the token placed in
     * jsonURl.
     */
    private String nombre;
    private String apellidos;
    private String email;
    private String customerToker;
    /**
     * Panel shown and hidden together with searchview. The search icon reads its visibility to
     * decide which way to toggle both.
     */
    private LinearLayout cityselect;
    private String avatar;
    private CircleImageView avatarMenu;
    /**
     * Stores endpoint, built as stores_request_url + appcode + "&customer_token=" + token in
     * onCreate. obtenerDatosPerfilConToken writes a banners URL here on its invalid-token path, so
     * getWebServiceStoresResponseData rebuilds the stores URL right after calling that method.
     */
    private String jsonURl;
    private LocationManager locationManager;
    /**
     * Stores kept after filtering, in the same order as distancias. After each sort, index 0 holds
     * the nearest store.
     */
    private ArrayList<Stores> tiendas = new ArrayList<>();
    /**
     * Raw body of the last stores response with its final newline removed. Offline re-parses it
     * without a network call.
     */
    private String fullString;
    /**
     * Distance in metres from locationValue to the store at the same index in tiendas, or 0 when
     * no fix was available at parse time. Every add and clear on one list is paired with the
     * other, so the indexes stay aligned.
     */
    private ArrayList<Float> distancias = new ArrayList<>();
    /**
     * City filter applied while parsing. Empty keeps every store; otherwise only stores whose city
     * contains it, ignoring case, enter tiendas.
     */
    private String filtro = "";

    /**
     * Last connectivity broadcast seen by networkReceiver. onMapReady and onLocationChanged
     * download only when it reports CONNECTED. While it is null, their check throws inside their
     * try blocks, so no download happens.
     */
    Intent intentNet = null;

    /**
     * Drawer logout entry, bound by ButterKnife.bind in onCreate; its click runs onClick below.
     */
    @BindView(R.id.nav_logout)
    TextView logOut;

    /**
     * Wraps the base context with ViewPump so that layouts inflated by this activity pass through
     * ViewPump's inflation interceptors. This has to happen here, before any view is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Logout confirmation. The yes button closes the dialog and the drawer, shows a progress
     * dialog and signs out of Facebook through LoginManager. 1500 ms later it resets the stored
     * login flags and credentials and opens LoginActivity. The cancel button only closes the
     * dialog.
     */
    @OnClick(R.id.nav_logout)
    public void onClick() {
        final Dialog dialog = new Dialog(StoresActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_dialog_logout);
        dialog.show();

        // findViewById works on the dialog because setContentView above has already inflated
        // custom_dialog_logout.
        TextView BT_dialog_button_yes = dialog.findViewById(R.id.dialog_button_yes);
        BT_dialog_button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

                // Close the menu
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);

                // Local dialog that shadows the progreso field, so loadingDialog(false) cannot
                // dismiss it; the delayed runnable below does.
                final ProgressDialog progreso = new ProgressDialog(StoresActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);
                // On API 19 and lower the dialog's window background is made transparent.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    progreso.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progreso.setIndeterminate(true);
                progreso.setMessage(getResources().getString(R.string.auth_log_out));
                // Showing a dialog for an activity that is already finishing can fail with a bad
                // window token, so the show is skipped in that case.
                if (!isFinishing())
                    progreso.show();

                LoginManager.getInstance().logOut();

                final Handler handler = new Handler();
                // The 1500 ms delay keeps the logout message on screen before the preferences are
                // reset. The runnable runs on the main thread because the Handler was created
                // there.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progreso.dismiss();

                        SharedPreferences settings = getSharedPreferences("my_preferences", MODE_PRIVATE);
                        // firstlogin_complete is set to false and the Usuario and Password files
                        // are emptied. llamadaLogin reads these same files, so after this it would
                        // send empty values.
                        settings.edit().putBoolean("firstlogin_complete", false).apply();

                        SharedPreferences SharedPreferencesAutoLogin = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
                        SharedPreferencesAutoLogin.edit().clear().apply();

                        SharedPreferences SharedPreferencesAutoLoginPass = getSharedPreferences("Password", Context.MODE_PRIVATE);
                        SharedPreferencesAutoLoginPass.edit().clear().apply();

                        Intent loginIntent = new Intent(StoresActivity.this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity of the task, this one
                        // included, so pressing back from LoginActivity does not return here.
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(loginIntent);
                    }
                }, 1500);
            }
        });

        TextView BT_dialog_button_no = dialog.findViewById(R.id.dialog_button_cancel);
        BT_dialog_button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The receiver is registered on every resume and unregistered on every pause. The two calls
     * must stay paired, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver!=null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Records every connectivity broadcast in intentNet for the map and location callbacks. It
     * logs a connected state and shows the network dialog on a disconnected state; other states
     * are only recorded.
     */
    private BroadcastReceiver networkReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intentNet = intent;
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The NetworkInfo extra carries the detailed state. A missing extra makes both
                // branches false, and nothing is shown.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    Log.d("NET", "We have internet connection. Good to go.");
                } else if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    Log.d("NET", "We have lost internet connection");

                    final Dialog dialog = new Dialog(StoresActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.custom_dialog_networkdetect);
                    if (!isFinishing())
                        dialog.show();

                    TextView BT_dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
                    BT_dialog_button_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    };

    /**
     * Centres the map on the my-location layer's fix at zoom 16 and switches to tab 0.
     * getMyLocation returns null when that layer has no fix, including when onMapReady did not
     * enable it for lack of permission; in that case nothing happens.
     */
    @OnClick(R.id.id_my_location)
    public void onClickMyLocation() {
        Location myLocation = mMap.getMyLocation();

        if (myLocation != null)
        {
            host.setCurrentTab(0);

            try {
                // animateCamera starts a smooth move and moveCamera jumps straight to the same
                // target, so the camera ends on the fix at zoom 16 either way. The same pair
                // appears wherever this class moves the camera.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        myLocation.getLatitude(), myLocation.getLongitude()), 16));

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        myLocation.getLatitude(), myLocation.getLongitude()), 16));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The search field and city panel are hidden here as well as in the tab listener,
            // because setCurrentTab(0) does not fire that listener when tab 0 is already current.
            searchview.setVisibility(View.GONE);
            cityselect.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the action bar content with custom_actionbar_maps, centred. It shows the label this
     * activity has in the manifest and wires the search icon.
     */
    private void configurarTitulos() {

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar_maps, null);
        ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        ActivityInfo info = null;
        try {
            // getActivityInfo reads this activity's manifest entry. loadLabel falls back to the
            // application label when the activity has no label of its own.
            info = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = info.loadLabel(getPackageManager()).toString();
        mTitleTextView.setText(title);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(mCustomView, lp1);

        ImageView id_search_stores = mCustomView.findViewById(R.id.id_search_stores);

        // Opens tab 1 and toggles the search field and city panel together. From tab 0 with both
        // hidden, setCurrentTab(1) fires the tab listener, which hides them; the check then finds
        // GONE and shows both. A second tap stays on tab 1, fires no listener, finds VISIBLE and
        // hides both. INVISIBLE matches neither branch and is left unchanged.
        id_search_stores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.setCurrentTab(1);

                if(cityselect.getVisibility() == View.GONE)
                {
                    cityselect.setVisibility(View.VISIBLE);
                    searchview.setVisibility(View.VISIBLE);
                }
                else if(cityselect.getVisibility() == View.VISIBLE)
                {
                    cityselect.setVisibility(View.GONE);
                    searchview.setVisibility(View.GONE);
                }
            }
        });
    }

    // Detener las actualizaciones del GPS
    public void onStop() {
        super.onStop();

        // removeUpdates(this) drops both the network and the GPS requests made in onCreate.
        // Updates are requested only in onCreate, so once removed they resume only when the
        // activity is created again. The null check covers starts without location permission,
        // where locationManager is never set.
        if(locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Makes the account block of the drawer header open MyAccountActivity. This activity finishes,
     * so returning from the account screen does not come back here.
     */
    private void navigationHeaderToMyAccount(NavigationView navigationView) {

        // Get the header information which is in another layout
        View header = navigationView.getHeaderView(0);
        LinearLayout navbackhome = header.findViewById(R.id.id_nav_header_my_account);
        navbackhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myAccount = new Intent(StoresActivity.this, MyAccountActivity.class);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                startActivity(myAccount);
                finish();
            }
        });
    }

    /**
     * Closes the drawer, then fills the listaElementos ListView from the menu items of the first
     * Perms entry, which login or profile refresh stored as JSON. It expects that preference to
     * hold a non-empty list. Only JSONException is declared, and onCreate catches just that.
     */
    private void menuButtons() throws JSONException
    {
        //Cerramos el menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // GET LOCAL DATA FROM SHARED PREFERENCES
        SharedPreferences SharedPreferencesPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE);
        ArrayList<Perms> searchResultsPerms = new ArrayList<Perms>();

        String json = SharedPreferencesPerms.getString("Perms", null);
        ArrayList<Perms> sv = null;
        if (json != null)
        {
            // TypeToken keeps the generic List<Perms> type at runtime, so Gson builds Perms
            // objects instead of generic maps.
            Type typeitems = new TypeToken<List<Perms>>(){}.getType();
            sv = new Gson().fromJson(json, typeitems);
            searchResultsPerms.clear();
            searchResultsPerms.addAll(sv);
        }

        // Only the first stored Perms entry is used. llamadaLogin and obtenerDatosPerfilConToken
        // each store a one-element list.
        if(searchResultsPerms.get(0) != null)
        {
            JSONArray jsonArrayMenuItems = searchResultsPerms.get(0).getMenuItems();

            ListView listita = findViewById(R.id.listaElementos);
            listita.setAdapter(new CustomListaElementos(StoresActivity.this, jsonArrayMenuItems));
        }
    }

    /**
     * Setup runs in a fixed order. First come the layout and ButterKnife binding, then the loading
     * dialog, location updates, cached user data and jsonURl. All of this happens before the map
     * fragment is requested, because onMapReady uses jsonURl and locationValue to download and
     * measure stores. The loading dialog shown here is dismissed at the end of onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores);

        // ANIMACIÓN
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must follow setContentView so that the @BindView and @OnClick targets exist in the
        // inflated layout.
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Threads del buscador
        handlerSearchStores = new Handler();

        // Activar progress
        loadingDialog(true);

        // PERMISO GPS
        if (!checkLocationPermission())
        {
            //Solicitar Permisos
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else
        {
            // Reached only with permission. Each available provider reports at most every 2000 ms
            // and after 50 m of movement, and locationValue takes its last cached fix. GPS runs
            // second and overwrites the network fix. If GPS exists but has no cached fix,
            // locationValue becomes null even when the network provider had one, and distances
            // stay 0 until onLocationChanged delivers a fix.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // An empty-provider Location at latitude 0, longitude 0; it survives only when neither
            // provider exists.
            locationValue = new Location("");

            if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 50, this);
                locationValue = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, this);
                locationValue = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }

        // Sets home-as-up with a chevron tinted verde_texto_hello through SRC_ATOP, which keeps
        // the drawable's shape and replaces its colours. The hamburger icon set later in onCreate
        // replaces this indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable mBack= ContextCompat.getDrawable(this, R.drawable.chevron_left);
        mBack.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(mBack);
        // Recolours the whole current title with one span. getTitle here returns the title from
        // before configurarTitulos installs the custom view.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        getSupportActionBar().setElevation(0);

        // Adaptador de tiendas
        searchview = findViewById(R.id.search_view);

        // Cached profile written at login as a Gson list. Its first entry supplies the name,
        // email, token and avatar used for the header and the stores URL. The code expects a
        // non-empty stored list here.
        SharedPreferences SharedPreferencesUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        ArrayList<Userdata> searchResultsUserdata = new ArrayList<Userdata>();

        String json_userdata = SharedPreferencesUserdata.getString("Userdata", null);
        ArrayList<Userdata> sv = null;
        if (json_userdata != null)
        {
            Type typeitems_userdata = new TypeToken<ArrayList<Userdata>>(){}.getType();
            sv = new Gson().fromJson(json_userdata, typeitems_userdata);
            searchResultsUserdata.clear();
            searchResultsUserdata.addAll(sv);
        }

        if(searchResultsUserdata.get(0) != null)
        {
            nombre = searchResultsUserdata.get(0).getName();
            apellidos = searchResultsUserdata.get(0).getSurname();
            email = searchResultsUserdata.get(0).getEmail();
            customerToker = searchResultsUserdata.get(0).getToken();
            avatar = searchResultsUserdata.get(0).getAvatar();
        }

        // GET DATA
        String appcode = getResources().getString(R.string.appcode);
        String url_original = getResources().getString(R.string.stores_request_url);
        // appcode is appended directly to the resource string, so that string must already end
        // with the query text that comes before it. With appcode A and token T, the result is
        // stores_request_url followed by "A&customer_token=T".
        jsonURl = url_original + appcode + "&customer_token=" + customerToker;

        // Metodo para que funcione el buscador bien
        busquedaFiltrado();

        // Para activar el seleccionar la ciudad y el buscador
        cityselect = findViewById(R.id.id_selectcity);

        // The custom my-location button is shown only with location permission, matching
        // onMapReady, which enables the map's location layer on the same condition.
        ImageView id_my_location = findViewById(R.id.id_my_location);
        if (!checkLocationPermission()){
            id_my_location.setVisibility(View.GONE);
        } else {
            id_my_location.setVisibility(View.VISIBLE);
        }

        // Cargar todo en el mapa
        new Thread() {
            public void run() {
                try
                {
                    final SupportMapFragment mapFragment1 = SupportMapFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment1).commit();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                            mapFragment1.getMapAsync(StoresActivity.this);
                        }
                    });
                }
                catch(Exception e){}
            }
        }.start();

        // Ejecutar los cambios de mapa a lista
        controladorTablas();

        // Titulo dinamico
        configurarTitulos();

        // Reapplies the title span after configurarTitulos; text still holds the title captured
        // earlier in onCreate.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        // Menu slide
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button. The two string resources serve as
        // the open and close descriptions, and syncState sets the icon to match the drawer's
        // current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.nada_en_absoluto, R.string.nada_en_absoluto);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Color de la flecha
        NavigationView navigationView = findViewById(R.id.nav_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The tinted hamburger drawable becomes the home indicator, replacing the chevron set
        // earlier in onCreate.
        Drawable mBackMenu = getResources().getDrawable(R.mipmap.ic_hamburger_menu);
        mBackMenu.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(mBackMenu);
        getSupportActionBar().setElevation(0);

        // Obtengo el imageview ya redondeado
        View headerView = navigationView.getHeaderView(0);
        // Header avatar view, tinted like the other icons. Glide replaces its content only when a
        // non-empty avatar URL was cached, and only then is the circle overlay shown.
        // DiskCacheStrategy.AUTOMATIC lets Glide choose what to keep on disk based on the source.
        avatarMenu = headerView.findViewById(R.id.id_profile_img);
        avatarMenu.setColorFilter(ContextCompat.getColor(this, R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        if (!TextUtils.isEmpty(avatar))
        {
            // Cargo la imagen con glide, la cachea automaticamente
            Glide.with(this).
                    load(avatar).
                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                    into(avatarMenu);

            ImageView id_profile_img_circle = headerView.findViewById(R.id.id_profile_img_circle);
            id_profile_img_circle.setVisibility(View.VISIBLE);
        }

        TextView nav_email = headerView.findViewById(R.id.id_text_email);
        nav_email.setText(email);

        TextView nav_namesurname = headerView.findViewById(R.id.id_text_namesurname);

        // Builds the header name: name and surname joined with a space, lower-cased, split on
        // single spaces, empty pieces dropped and each piece capitalised. For example, "ANA" and
        // "de  LA" give "ana de  la", which splits into ana, de, "", la and ends as "Ana De La "
        // with one trailing space.
        String apellidosUnidos = nombre.concat(" " + apellidos).toLowerCase();
        String[] apellidosSplit = apellidosUnidos.split(" ");
        List<String> list = new ArrayList<String>(Arrays.asList(apellidosSplit));

        //Eliminamos los espacios en blanco
        for( int i = 0; i < apellidosSplit.length ; i++)
        {
            if(apellidosSplit[i].equals(""))
            {
                // Removing the piece from list and rebuilding the array keeps the two in step. An
                // empty piece the index skips here is still ignored by the isEmpty check below.
                list.remove(apellidosSplit[i]);
                apellidosSplit = list.toArray(new String[apellidosSplit.length - 1]);
            }
        }

        StringBuilder nombreCompletoUpperCase = new StringBuilder();
        for (String s : apellidosSplit)
        {
            if (!TextUtils.isEmpty(s)) {
                // The isEmpty check guarantees that each piece has at least one character for
                // substring(0, 1).
                s = s.substring(0, 1).toUpperCase() + s.substring(1);
                nombreCompletoUpperCase.append(s + " ");
            }
        }

        nav_namesurname.setText(nombreCompletoUpperCase.toString());

        navigationHeaderToMyAccount(navigationView);

        try {
            menuButtons();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These initial colours match the tab-0 branch of the tab listener, which does not run for
        // the tab that is current when the listener is set.
        final TextView leftText = findViewById(R.id.id_mapa_left_text);
        final TextView rightText = findViewById(R.id.id_mapa_right_text);

        leftText.setTextColor(getResources().getColor(R.color.transparent));
        rightText.setTextColor(getResources().getColor(R.color.verde_texto_hello));
    }

    /**
     * true creates and shows a fresh dialog unless the activity is finishing. false dismisses the
     * dialog stored in progreso, so it assumes a true call came first, as onCreate makes before
     * onMapReady.
     */
    private void loadingDialog(boolean status){

        if (status){
            progreso = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog);
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
                progreso.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progreso.setIndeterminate(true);
            progreso.setMessage("Loading...");
            if (!isFinishing())
                progreso.show();
        }
        else
            progreso.dismiss();
    }

    /**
     * Each text change re-filters the downloaded stores through filtrarDatos and reports the event
     * as handled. Submit returns false, so the SearchView's default submit behaviour still runs.
     */
    private void busquedaFiltrado()
    {
        // Filtro de busqueda
        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) { return false; }
            @Override
            public boolean onQueryTextChange(String s) {
                // A null query leaves the list unchanged and reports the event as unhandled.
                if(s != null) {
                    try {
                        filtrarDatos(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Rebuilds the shown list from tiendas and distancias without modifying them. An empty query
     * shows the full lists. Otherwise, stores whose address, city, name or phone contains the
     * text, ignoring case, are kept with their distances at matching indexes. Because tiendas is
     * sorted by distance, the first match is the nearest one, and the camera centres on it. With
     * no match, get(0) throws inside the try and the camera stays where it is.
     */
    private void filtrarDatos(String newText) throws JSONException {
        ArrayList<Stores> searchResultsrs = new ArrayList<Stores>();
        ArrayList<Float> searchResultsrsDistance = new ArrayList<Float>();

        if (TextUtils.isEmpty(newText))
        {
            // An empty query restores the full lists as they currently stand.
            searchResultsrs = tiendas;
            searchResultsrsDistance = distancias;
        }
        else
        {
            try
            {
                for (int i = 0; i < tiendas.size(); i++)
                {
                    // Pattern.quote makes the query literal, so characters such as '.' or '('
                    // match themselves. With CASE_INSENSITIVE, "mad" matches a city "Madrid". The
                    // pattern is the same on every iteration.
                    final Pattern pattern = Pattern.compile(".*" + Pattern.quote(newText) + ".*", Pattern.CASE_INSENSITIVE);

                    final Matcher matcher = pattern.matcher(tiendas.get(i).getAddress());
                    final Matcher matcher1 = pattern.matcher(tiendas.get(i).getCity());
                    final Matcher matcher2 = pattern.matcher(tiendas.get(i).getName());
                    // Pattern.matcher throws on a null field. That exception ends the loop inside
                    // the try and keeps only the matches found so far.
                    final Matcher matcher3 = pattern.matcher(tiendas.get(i).getPhone());

                    if (matcher.find() || matcher1.find() || matcher2.find() || matcher3.find())
                    {
                        searchResultsrs.add(tiendas.get(i));
                        searchResultsrsDistance.add(distancias.get(i));
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    Double.parseDouble(searchResultsrs.get(0).getLat()),
                    Double.parseDouble(searchResultsrs.get(0).getLong())),16));

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    Double.parseDouble(searchResultsrs.get(0).getLat()),
                    Double.parseDouble(searchResultsrs.get(0).getLong())),16));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Recargar la lista
        CustomStoreListAdapter myAdapter = new CustomStoreListAdapter(this, searchResultsrs, searchResultsrsDistance);
        // lstMapa must already have been set, by the tab listener or a finished download, before a
        // keystroke arrives.
        lstMapa.setAdapter(myAdapter);
        lstMapa.setLayoutManager(new LinearLayoutManager(this));
        lstMapa.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Creates the two tabs with empty indicators, backed by tab1 and tab2, and restyles the custom
     * left/right switch on each change. Tab 0 gives the left image the green border and the right
     * text the verde_texto_hello colour; tab 1 swaps both.
     */
    private void controladorTablas()
    {
        host = findViewById(R.id.tabhost);
        host.setup();

        //TAB 1
        TabHost.TabSpec spec = host.newTabSpec("Tab One");
        spec.setContent(R.id.tab1);
        spec.setIndicator("");
        host.addTab(spec);

        //TAB 2
        spec = host.newTabSpec("Tab Two");
        spec.setContent(R.id.tab2);
        spec.setIndicator("");
        host.addTab(spec);

        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // Both branches hide the search field and city panel and point lstMapa at
                // content_list_stores, so any tab change closes an open search.
                int pos = host.getCurrentTab();

                ImageView mapa_left_img = findViewById(R.id.id_mapa_left_img);
                TextView mapa_left_txt = findViewById(R.id.id_mapa_left_text);
                ImageView mapa_right_img = findViewById(R.id.id_mapa_right_img);
                TextView mapa_right_txt = findViewById(R.id.id_mapa_right_text);

                ColorStateList SelectedDate = new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                getResources().getColor(R.color.verde_texto_hello)
                        });

                ColorStateList DefaultDate = new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                getResources().getColor(R.color.transparent),
                        });

                if( pos == 0)
                {
                    mapa_left_img.setBackground(getResources().getDrawable(R.drawable.map_borders_green));
                    mapa_right_img.setBackground(getResources().getDrawable(R.drawable.map_borders));

                    mapa_left_txt.setTextColor(getResources().getColor(R.color.transparent));
                    mapa_right_txt.setTextColor(getResources().getColor(R.color.verde_texto_hello));

                    lstMapa = findViewById(R.id.content_list_stores);
                    searchview.setVisibility(View.GONE);
                    cityselect.setVisibility(View.GONE);
                }
                else
                {
                    mapa_left_img.setBackground(getResources().getDrawable(R.drawable.map_borders));
                    mapa_right_img.setBackground(getResources().getDrawable(R.drawable.map_borders_green));

                    mapa_left_txt.setTextColor(getResources().getColor(R.color.verde_texto_hello));
                    mapa_right_txt.setTextColor(getResources().getColor(R.color.transparent));

                    lstMapa = findViewById(R.id.content_list_stores);
                    searchview.setVisibility(View.GONE);
                    cityselect.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called outside an IPC, checkCallingOrSelfPermission checks this app's own grant. The result
     * is read at call time, so it reflects grants and revocations made in system settings.
     */
    public boolean checkLocationPermission()
    {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request code 1 is the one onCreate uses. The permiso preference remembers the last answer.
     * On a grant while it is false, it is set to true and a new StoresActivity is started, so
     * onCreate runs again with permission, registers location updates and shows the my-location
     * button. A grant while it is already true does nothing here, and a denial stores false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        SharedPreferences mPrefs = getSharedPreferences("permiso", MODE_PRIVATE);
        Boolean permisoStatus = mPrefs.getBoolean("permiso", false);

        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // If the permission is granted but the last status is false
                    if(!permisoStatus)
                    {
                        // Guardar estado
                        getSharedPreferences("permiso", MODE_PRIVATE).edit().putBoolean("permiso", true).apply();

                        // Recrear actividad
                        Intent cambiosLocation = new Intent(StoresActivity.this,StoresActivity.class) ;
                        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                        startActivity(cambiosLocation);
                    }
                }
                else
                {
                    getSharedPreferences("permiso", MODE_PRIVATE).edit().putBoolean("permiso", false).apply();
                }
                return;
            }
        }
    }

    /**
     * Logs in again with the stored username and password (empty strings when absent) and writes
     * them back. On a reply of at least 25 characters, it stores memberships, address, userdata
     * and perms as Gson JSON under preferences of the same names, in that order. A shorter reply
     * throws IOException. A JSONException is printed and swallowed, so a reply missing, for
     * example, the perms key still leaves the first three preferences updated.
     */
    private void llamadaLogin()
            throws IOException
    {
        String user = "";
        String password = "";

        SharedPreferences sharedPreferencesAutoLogin = getSharedPreferences("Usuario",Context.MODE_PRIVATE);

        // Si no hay nada guardado entonces coge id es null
        if (sharedPreferencesAutoLogin.getString("Usuario", null) != null)
            user =  sharedPreferencesAutoLogin.getString("Usuario", null);

        SharedPreferences sharedPreferencesAutoLoginPass = getSharedPreferences("Password", Context.MODE_PRIVATE);

        // Si no hay nada guardado entonces coge id es null
        if (sharedPreferencesAutoLoginPass.getString("Password", null) != null)
            password = sharedPreferencesAutoLoginPass.getString("Password", null);

        String action = "oauth";
        String appcode = getResources().getString(R.string.appcode);
        String authentication = getResources().getString(R.string.authentication_request_url);

        // URLEncoder.encode keeps the values from breaking the query: a username a&b becomes
        // a%26b, and a space becomes '+'.
        String jsonURl = authentication + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&action=" + action + "&appcode=" + appcode;

        // Guardar los datos para tenerlos en local
        SharedPreferences preferencesLogin = getSharedPreferences("Usuario", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorLogin = preferencesLogin.edit();
        editorLogin.putString("Usuario", user);
        editorLogin.commit();

        SharedPreferences preferencesPassword = getSharedPreferences("Password", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPassword = preferencesPassword.edit();
        editorPassword.putString("Password", password);
        editorPassword.commit();

        // Relaxes the calling thread's StrictMode policy so that the blocking HTTP read below does
        // not raise NetworkOnMainThreadException on the main thread, where the map and location
        // callbacks run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        URL url = new URL(jsonURl);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        // Each line is re-joined with '\n'. readLine drops the original line terminators, so CRLF
        // replies come back with LF only.
        while ((inputStr = reader.readLine()) != null)
            responseStrBuilder.append(inputStr).append('\n');

        String jsonData = responseStrBuilder.toString();
        // Drops the final '\n' added by the loop. Math.max keeps an empty reply at length 0
        // instead of calling substring(0, -1). For example, "ok\n" becomes "ok".
        jsonData = jsonData.substring(0, Math.max(0, jsonData.length() - 1));
        urlConnection.disconnect();

        try
        {
            // Replies shorter than 25 characters are treated as a refusal and are not parsed.
            if(jsonData.length() >= 25)
            {
                JSONObject json_object = new JSONObject(jsonData);

                JSONObject json_userdata = json_object.getJSONObject("userdata");

                // El estado se lee pero no condiciona el guardado
                json_userdata.getString("status");

                // Every membership must carry brandID, membership_name, modify_date, last_level
                // and level. getInt and getString throw JSONException on a missing key, which ends
                // the parse.
                JSONArray json_memberships = json_object.getJSONArray("memberships");
                ArrayList<Membership> membership1 = new ArrayList<Membership>();
                for (int i = 0; i < json_memberships.length(); i++)
                {
                    JSONObject json_membership = json_memberships.getJSONObject(i);
                    Integer brandID = json_membership.getInt("brandID");
                    String membershipName = json_membership.getString("membership_name");
                    String modifyDate = json_membership.getString("modify_date");
                    String lastLevel = json_membership.getString("last_level");
                    String level = json_membership.getString("level");

                    membership1.add(new Membership(brandID, membershipName, modifyDate, lastLevel, level));
                }

                SharedPreferences preferencesMemberships = getSharedPreferences("Memberships", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorMemberships = preferencesMemberships.edit();
                editorMemberships.putString("Memberships", new Gson().toJson(membership1));
                editorMemberships.commit();

                JSONObject JSONObject_address = json_object.getJSONObject("address");
                ArrayList<Address> address1 = new ArrayList<Address>();

                // The address object yields a one-element list. zipcode goes through getInt, so a
                // non-numeric zipcode throws JSONException, and the userdata and perms that follow
                // are not saved.
                address1.add(new Address(JSONObject_address.getString("address"),  JSONObject_address.getString("country"), JSONObject_address.getString("state"), JSONObject_address.getString("city"), JSONObject_address.getInt("zipcode")));

                SharedPreferences preferencesAddress = getSharedPreferences("Address", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorAddress = preferencesAddress.edit();
                editorAddress.putString("Address", new Gson().toJson(address1));
                editorAddress.commit();

                // Then create your Userdata class with those values
                String imgCompleta;
                ArrayList<Userdata> userdata1 = new ArrayList<Userdata>();

                // avatar is optional and is stored as an empty string when absent. onCreate then
                // skips the Glide load because TextUtils.isEmpty is true.
                if(json_userdata.has("avatar"))
                {
                    imgCompleta = json_userdata.getString("avatar");
                }
                else
                {
                    imgCompleta = "";
                }

                userdata1.add(new Userdata(json_userdata.getString("token"), json_userdata.getString("email"), json_userdata.getString("name"), json_userdata.getString("surname"), json_userdata.getString("birthday"), json_userdata.getString("phone"), json_userdata.getString("date_added"), json_userdata.getString("status"), json_userdata.getString("default_language"), imgCompleta));

                SharedPreferences preferencesUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorUserdata = preferencesUserdata.edit();
                editorUserdata.putString("Userdata", new Gson().toJson(userdata1));
                editorUserdata.commit();

                // Privileges
                JSONObject json_privileges = json_object.getJSONObject("perms");
                ArrayList<Perms> privileges1 = new ArrayList<Perms>();

                // Here Perms requires menu_items to be an array. obtenerDatosPerfilConToken
                // instead reads it with optJSONArray and stores null when it is missing or not an
                // array.
                privileges1.add(new Perms(json_privileges.getJSONArray("menu_items"), json_privileges.getString("shopping_mode"), json_privileges.getInt("notifications"), json_privileges.getInt("location"), json_privileges.getInt("max-transactions")));

                SharedPreferences preferencesPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorPerms = preferencesPerms.edit();
                editorPerms.putString("Perms", new Gson().toJson(privileges1));
                editorPerms.commit();
            }
            else
            {
                // A refused login: the caller's retry with the same token would only be refused again
                throw new IOException("login refused");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // OBTENER DATOS DEL PERFIL
    private void obtenerDatosPerfilConToken(String appcode, String customToken) throws IOException
    {
        // Downloads the profile with the given token, in Spanish when the system language is es
        // and in English otherwise. It stores perms, memberships, address and userdata from the
        // reply. An "invalid_token" reply triggers llamadaLogin, reads the refreshed token from
        // Userdata and calls this method again with it.
        String customToken1 = customToken;

        String url_original = getResources().getString(R.string.get_users_request_url);
        String urlPerfil = "";

        // Resources.getSystem() reports the device's system locale, not any locale the app may
        // have applied to its own resources.
        String usersLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (usersLanguage.equals("es"))
            urlPerfil = url_original + appcode + "&customer_token=" + customToken + "&action=get_profile&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();
        else
            urlPerfil = url_original + appcode + "&customer_token=" + customToken + "&action=get_profile&language=en";

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        URL url = new URL(urlPerfil);

        // Read all the text returned by the server
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        while ((inputStr = reader.readLine()) != null)
            responseStrBuilder.append(inputStr).append('\n');

        String jsonData = responseStrBuilder.toString();
        jsonData = jsonData.substring(0, Math.max(0, jsonData.length() - 1));
        // On this path jsonData still holds the text "invalid_token". After the nested calls
        // return, the JSON parse below fails with a JSONException, which is printed. What remains
        // stored is what the nested calls wrote.
        if (jsonData.equals("invalid_token"))
        {
            try
            {
                llamadaLogin();
                SharedPreferences SharedPreferencesUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                ArrayList<Userdata> searchResultsUserdata = new ArrayList<Userdata>();

                String json_userdata = SharedPreferencesUserdata.getString("Userdata", null);
                ArrayList<Userdata> sv = null;
                if (json_userdata != null)
                {
                    Type typeitems_userdata = new TypeToken<ArrayList<Userdata>>(){}.getType();
                    sv = new Gson().fromJson(json_userdata, typeitems_userdata);
                    searchResultsUserdata.clear();
                    searchResultsUserdata.addAll(sv);
                }

                // Unlike onCreate, this checks the size before get(0), so an absent Userdata
                // preference keeps the old token in customToken1.
                if(searchResultsUserdata.size() > 0)
                {
                    if (searchResultsUserdata.get(0) != null)
                    {
                        nombre = searchResultsUserdata.get(0).getName();
                        apellidos = searchResultsUserdata.get(0).getSurname();
                        email = searchResultsUserdata.get(0).getEmail();
                        customToken1 = searchResultsUserdata.get(0).getToken();
                    }
                }

                String appcode2 = getResources().getString(R.string.appcode);

                try
                {
                    obtenerDatosPerfilConToken(appcode2, customToken1);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                //BANNERS
                String url_original_banners = getResources().getString(R.string.banners_request_url);

                // Needed information
                jsonURl = url_original_banners + appcode2 + "&customer_token=" + customToken1 + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage();

                obtenerDatosPerfilConToken(appcode2, customToken1);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        urlConnection.disconnect();

        try
        {
            // On success, the parse stores perms first, then memberships, address and userdata,
            // each as a Gson JSON list under its own preference. A missing key ends the parse,
            // with the earlier preferences already written.
            JSONObject json_object = new JSONObject(jsonData);

            JSONObject json_userdata = json_object.getJSONObject("userdata");
                JSONArray json_memberships = json_object.getJSONArray("memberships");
                ArrayList<Membership> membership1 = new ArrayList<Membership>();
                for (int i = 0; i < json_memberships.length(); i++)
                {
                    JSONObject json_membership = json_memberships.getJSONObject(i);
                    Integer brandID = json_membership.getInt("brandID");
                    String membershipName = json_membership.getString("membership_name");
                    String modifyDate = json_membership.getString("modify_date");
                    String lastLevel = json_membership.getString("last_level");
                    String level = json_membership.getString("level");

                    membership1.add(new Membership(brandID, membershipName, modifyDate, lastLevel, level));
                }

                JSONObject json_privileges = json_object.getJSONObject("perms");
                ArrayList<Perms> privileges1 = new ArrayList<Perms>();

                // optJSONArray returns null when menu_items is absent or not an array, and that
                // null is passed into Perms.
                JSONArray json_menuitems = json_privileges.optJSONArray("menu_items");
                String shopping_mode = json_privileges.getString("shopping_mode");
                Integer notifications = json_privileges.getInt("notifications");
                Integer location = json_privileges.getInt("location");
                Integer maxtrans = json_privileges.getInt("max-transactions");

                privileges1.add(new Perms(json_menuitems, shopping_mode, notifications, location, maxtrans));

                SharedPreferences preferencesPerms = getSharedPreferences("Perms", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorPerms = preferencesPerms.edit();
                editorPerms.putString("Perms", new Gson().toJson(privileges1));
                editorPerms.commit();

                SharedPreferences preferencesMemberships = getSharedPreferences("Memberships", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorMemberships = preferencesMemberships.edit();
            editorMemberships.putString("Memberships", new Gson().toJson(membership1));
                editorMemberships.commit();

                // Obtener el objeto Address y su Array de info
                JSONObject JSONObject_address = json_object.getJSONObject("address");
                ArrayList<Address> address1 = new ArrayList<Address>();

                address1.add(new Address(JSONObject_address.getString("address"),  JSONObject_address.getString("country"), JSONObject_address.getString("state"), JSONObject_address.getString("city"), JSONObject_address.getInt("zipcode")));

                SharedPreferences preferencesAddress = getSharedPreferences("Address", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorAddress = preferencesAddress.edit();
            editorAddress.putString("Address", new Gson().toJson(address1));
            editorAddress.commit();

                // Then create your Userdata class with those values
                String imgCompleta;
                ArrayList<Userdata> userdata1 = new ArrayList<Userdata>();

                if(json_userdata.has("avatar"))
                {
                    imgCompleta = json_userdata.getString("avatar");
                }
                else
                {
                    imgCompleta = "";
                }

                userdata1.add(new Userdata(json_userdata.getString("token"), json_userdata.getString("email"), json_userdata.getString("name"), json_userdata.getString("surname"), json_userdata.getString("birthday"), json_userdata.getString("phone"), json_userdata.getString("date_added"), json_userdata.getString("status"), json_userdata.getString("default_language"), imgCompleta));

                SharedPreferences preferencesUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorUserdata = preferencesUserdata.edit();
                editorUserdata.putString("Userdata", new Gson().toJson(userdata1));
                editorUserdata.commit();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties tiendas before downloading; getWebServiceStoresResponseData clears both lists again
     * before it parses.
     */
    private void getStoresJSONCall() throws IOException, JSONException
    {
        tiendas.clear();
        getWebServiceStoresResponseData();
    }

    /**
     * Loads a drawable resource by name at runtime through getIdentifier and scales it to the
     * given pixel size. Passing filter false scales without bilinear smoothing. Markers use 48 by
     * 74 pixels.
     */
    public Bitmap resizeMapIcons(String iconName,int width, int height)
    {
        Bitmap imageBitmap=BitmapFactory.decodeResource(getResources(), getResources().
                getIdentifier(iconName, "drawable", getPackageName()));
        Bitmap resizedBitmap=Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /**
     * Scratch Location reused for each store while parsing. Only its coordinates are set, and they
     * feed the marker and the distance.
     */
    private Location locationTienda;
    /**
     * Rebuilds the store list from the cached fullString without a network call or markers. It
     * uses the same filter, distance and sort rules as getWebServiceStoresResponseData. It only
     * appends, so callers that need a fresh list must clear tiendas and distancias first. A null
     * fullString does nothing.
     */
    public void Offline() throws IOException, JSONException
    {
        try {
            if(fullString != null)
            {
                JSONObject json_object = new JSONObject(fullString);
                JSONArray jsonArray = json_object.getJSONArray("stores");

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject json_object2 = jsonArray.getJSONObject(i);

                    //GET JSON DATA
                    int id = json_object2.getInt("id");
                    String brand = json_object2.getString("brand");
                    String loyalty_program = json_object2.getString("loyalty_program");
                    String name = json_object2.getString("name");
                    String address = json_object2.getString("address");
                    String city = json_object2.getString("city");
                    String country_id = json_object2.getString("country");
                    String phone = json_object2.getString("phone");
                    String lat = json_object2.getString("lat");
                    String lon = json_object2.getString("long");

                    //GET LOCATION
                    locationTienda = new Location("");
                    locationTienda.setLatitude(Double.parseDouble(lat));
                    locationTienda.setLongitude(Double.parseDouble(lon));

                    Stores strs = new Stores(id, brand, loyalty_program, name, address, city, country_id, phone, lat, lon);

                    // Agregar al adaptador de tiendas
                    if (filtro.equals(""))
                    {
                        tiendas.add(strs);

                        // Calculo de Distancia
                        if (locationValue != null)
                        {
                            double lat1 = locationValue.getLatitude();
                            double lon1 = locationValue.getLongitude();
                            double lat2 = locationTienda.getLatitude();
                            double lon2 = locationTienda.getLongitude();

                            float[] resultDistance = new float[3];
                            // distanceBetween writes the distance in metres to resultDistance[0]
                            // and bearings to the other slots; only the distance is used. For
                            // example, two points 0.01 degrees of latitude apart come out at about
                            // 1.1 km.
                            Location.distanceBetween(lat1, lon1, lat2, lon2, resultDistance);

                            distancias.add(resultDistance[0]);
                        } else {
                            distancias.add(0.0f);
                        }
                    }
                    else
                    {
                        // Only the city is tested here, unlike the search box, which also checks
                        // address, name and phone.
                        final Pattern pattern = Pattern.compile(".*" + Pattern.quote(filtro) + ".*", Pattern.CASE_INSENSITIVE);

                        final Matcher matcher = pattern.matcher(city);

                        if (matcher.find()) {
                            tiendas.add(strs);

                            // Calculo de Distancia
                            if (locationValue != null) {
                                double lat1 = locationValue.getLatitude();
                                double lon1 = locationValue.getLongitude();
                                double lat2 = locationTienda.getLatitude();
                                double lon2 = locationTienda.getLongitude();

                                float[] resultDistance = new float[3];
                                Location.distanceBetween(lat1, lon1, lat2, lon2, resultDistance);

                                distancias.add(resultDistance[0]);
                            } else {
                                distancias.add(0.0f);
                            }
                        }
                    }
                }

                // Ordenar tiendas por distancia
                try
                {
                    // Sorts the two parallel lists by distance. Each store and its distance are
                    // tagged with their index, the distances are sorted in ascending order, and
                    // both lists are refilled in that index order. For example, stores A, B and C
                    // at 300, 100 and 200 m give positions 1, 2, 0, so tiendas becomes B, C, A and
                    // distancias becomes 100, 200, 300.
                    List<Obj_MapElement> elementos = new ArrayList<Obj_MapElement>();
                    List<Obj_MapElement2> elementosDistancia = new ArrayList<Obj_MapElement2>();

                    for (int z = 0; z < tiendas.size(); z++)
                    {
                        elementos.add(new Obj_MapElement(z, tiendas.get(z)));
                        elementosDistancia.add(new Obj_MapElement2(z, distancias.get(z)));
                    }

                    // Collections.sort is stable, so equal distances keep their parsed order. With
                    // no fix, every distance is 0 and the server's order is kept.
                    Collections.sort(elementosDistancia, new Comparator<Obj_MapElement2>()
                    {
                        @Override
                        public int compare(Obj_MapElement2 lhs, Obj_MapElement2 rhs)
                        {
                            if (lhs.getValue() > rhs.getValue())
                                return 1;
                            else if (lhs.getValue() < rhs.getValue())
                                return -1;
                            else
                                return 0;
                        }
                    });

                    List<Obj_MapElement> elementosOrdenados = new ArrayList<Obj_MapElement>();

                    for (int r = 0; r < elementos.size(); r++)
                    {
                        // getPosition is the store's index before sorting, so this picks the store
                        // that belongs to the r-th smallest distance.
                        elementosOrdenados.add(elementos.get(elementos.indexOf(elementos.get(elementosDistancia.get(r).getPosition()))));
                    }

                    tiendas.clear();
                    distancias.clear();
                    for (int y = 0; y < elementos.size(); y++)
                    {
                        Obj_MapElement arregloA = elementosOrdenados.get(y);
                        tiendas.add(arregloA.getValue());

                        Obj_MapElement2 arregloA2 = elementosDistancia.get(y);
                        distancias.add(arregloA2.getValue());
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // Centres on the nearest store. An empty tiendas makes get(0) throw, and the
                // camera stays where it was.
                try
                {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            Double.parseDouble(tiendas.get(0).getLat()),
                            Double.parseDouble(tiendas.get(0).getLong())),16));

                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            Double.parseDouble(tiendas.get(0).getLat()),
                            Double.parseDouble(tiendas.get(0).getLong())),16));

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                CustomStoreListAdapter myAdapter = new CustomStoreListAdapter(this, tiendas, distancias);
                lstMapa.setAdapter(myAdapter);
                lstMapa.setLayoutManager(new LinearLayoutManager(this));
                lstMapa.setItemAnimator(new DefaultItemAnimator());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the stores JSON from jsonURl and rebuilds the markers and both lists from it. It
     * then sorts by distance, centres on the nearest store and installs a new list adapter. An
     * "invalid_token" body triggers a re-login, a profile refresh with the new token, a rebuilt
     * jsonURl and a nested call of this method.
     */
    public void getWebServiceStoresResponseData() throws IOException, JSONException
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        URL url = new URL(jsonURl);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        while ((inputStr = reader.readLine()) != null)
            responseStrBuilder.append(inputStr).append('\n');

        fullString = responseStrBuilder.toString();
        // Drops the final '\n' the loop added, so a one-line body compares exactly with
        // "invalid_token".
        if(fullString.length() > 0)
            fullString = fullString.substring(0, Math.max(0, fullString.length() - 1));

        // fullString is a field, so when the nested call below returns it holds the retried body.
        // The parse that follows in this outer call then rebuilds the markers and lists from that
        // same body again. mMap.clear and the list clears keep the result free of duplicates.
        if (fullString.equals("invalid_token"))
        {
            try
            {
                llamadaLogin();
                SharedPreferences SharedPreferencesUserdata = getSharedPreferences("Userdata", Context.MODE_PRIVATE);
                ArrayList<Userdata> searchResultsUserdata = new ArrayList<Userdata>();

                String json_userdata = SharedPreferencesUserdata.getString("Userdata", null);
                ArrayList<Userdata> sv = null;
                if (json_userdata != null)
                {
                    Type typeitems_userdata = new TypeToken<ArrayList<Userdata>>(){}.getType();
                    sv = new Gson().fromJson(json_userdata, typeitems_userdata);
                    searchResultsUserdata.clear();
                    searchResultsUserdata.addAll(sv);
                }

                if(searchResultsUserdata.size() > 0)
                {
                    if (searchResultsUserdata.get(0) != null)
                    {
                        nombre = searchResultsUserdata.get(0).getName();
                        apellidos = searchResultsUserdata.get(0).getSurname();
                        email = searchResultsUserdata.get(0).getEmail();
                        customerToker = searchResultsUserdata.get(0).getToken();
                    }
                }

                String appcode = getResources().getString(R.string.appcode);

                try
                {
                    obtenerDatosPerfilConToken(appcode, customerToker);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                jsonURl = getResources().getString(R.string.stores_request_url) + appcode + "&customer_token=" + customerToker;

                getWebServiceStoresResponseData();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if(fullString.isEmpty())
        {
            // An empty body closes the loading dialog here. The parse below then fails on the
            // empty string, and the exception is printed after the lists have been cleared.
            loadingDialog(false);
        }

        urlConnection.disconnect();

        try
        {
            // The lists are cleared before parsing, so a body that fails to parse leaves them
            // empty. mMap.clear runs only after the body parses as a JSON object, so in that case
            // the previous markers stay.
            tiendas.clear();
            distancias.clear();
            JSONObject json_object = new JSONObject(fullString);
            // Removes the markers of the previous download; without this, every location update
            // would add another full set.
            mMap.clear();

            JSONArray jsonArray = json_object.getJSONArray("stores");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject json_object2 = jsonArray.getJSONObject(i);

                //GET JSON DATA
                int id = json_object2.getInt("id");
                String brand = json_object2.getString("brand");
                String loyalty_program = json_object2.getString("loyalty_program");
                String name = json_object2.getString("name");
                String address = json_object2.getString("address");
                String city = json_object2.getString("city");
                String country_id = json_object2.getString("country");
                String phone = json_object2.getString("phone");
                String lat = json_object2.getString("lat");
                String lon = json_object2.getString("long");

                //GET LOCATION
                locationTienda = new Location("");
                locationTienda.setLatitude(Double.parseDouble(lat));
                locationTienda.setLongitude(Double.parseDouble(lon));

                //BUILD MARKER
                String SnippetCombinado = address + "\n" + phone.replaceAll("0034", "").replaceAll(" ","");
                // Each marker uses the drawable named marcador, scaled to 48 by 74 pixels. The map
                // shows only one info window at a time, so after the loop only the last marker's
                // window stays open.
                marcador = mMap.addMarker(new MarkerOptions().position(new  LatLng(locationTienda.getLatitude(), locationTienda.getLongitude())).title(name).snippet(SnippetCombinado).icon(BitmapDescriptorFactory
                        .fromBitmap(resizeMapIcons("marcador",48,74))));
                marcador.showInfoWindow();

                Stores strs = new Stores(id, brand, loyalty_program, name, address, city, country_id, phone, lat, lon);

                // Agregar al adaptador de tiendas
                if (filtro.equals(""))
                {
                    // A marker is added for every store, but only stores that pass the city filter
                    // enter tiendas, each with its distance added at the same time.
                    tiendas.add(strs);

                    // Calculo de Distancia
                    if (locationValue != null)
                    {
                        double lat1 = locationValue.getLatitude();
                        double lon1 = locationValue.getLongitude();
                        double lat2 = locationTienda.getLatitude();
                        double lon2 = locationTienda.getLongitude();

                        float[] resultDistance = new float[3];
                        Location.distanceBetween(lat1, lon1, lat2, lon2, resultDistance);

                        distancias.add(resultDistance[0]);
                    }
                    else
                    {
                        // With no fix yet, adding 0 keeps distancias aligned with tiendas.
                        distancias.add(0.0f);
                    }
                }
                else
                {
                    final Pattern pattern = Pattern.compile(".*" + Pattern.quote(filtro) + ".*", Pattern.CASE_INSENSITIVE);

                    final Matcher matcher = pattern.matcher(city);

                    if (matcher.find())
                    {
                        tiendas.add(strs);

                        // Calculo de Distancia
                        if (locationValue != null)
                        {
                            double lat1 = locationValue.getLatitude();
                            double lon1 = locationValue.getLongitude();
                            double lat2 = locationTienda.getLatitude();
                            double lon2 = locationTienda.getLongitude();

                            float[] resultDistance = new float[3];
                            Location.distanceBetween(lat1, lon1, lat2, lon2, resultDistance);

                            distancias.add(resultDistance[0]);
                        }
                        else
                        {
                            distancias.add(0.0f);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Ordenar tiendas por distancia
        try
        {
            // Applies the same distance sort as in Offline to the freshly parsed lists.
            List<Obj_MapElement> elementos = new ArrayList<Obj_MapElement>();
            List<Obj_MapElement2> elementosDistancia = new ArrayList<Obj_MapElement2>();

            for (int z = 0; z < tiendas.size(); z++)
            {
                elementos.add(new Obj_MapElement(z, tiendas.get(z)));
                elementosDistancia.add(new Obj_MapElement2(z, distancias.get(z)));
            }

            Collections.sort(elementosDistancia, new Comparator<Obj_MapElement2>() {
                @Override
                public int compare(Obj_MapElement2 lhs, Obj_MapElement2 rhs)
                {
                    if (lhs.getValue() > rhs.getValue())
                        return 1;
                    else if (lhs.getValue() < rhs.getValue())
                        return -1;
                    else
                        return 0;
                }
            });

            List<Obj_MapElement> elementosOrdenados = new ArrayList<Obj_MapElement>();

            for (int r = 0; r < elementos.size(); r++)
            {
                elementosOrdenados.add(elementos.get(elementos.indexOf(elementos.get(elementosDistancia.get(r).getPosition()))));
            }

            tiendas.clear();
            distancias.clear();
            for (int y = 0; y < elementos.size(); y++)
            {
                Obj_MapElement arregloA = elementosOrdenados.get(y);
                tiendas.add(arregloA.getValue());

                Obj_MapElement2 arregloA2 = elementosDistancia.get(y);
                distancias.add(arregloA2.getValue());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Move camera to the first position
        try
        {
            // Centres on tiendas.get(0), the nearest store after sorting. An empty list throws
            // here, and the camera stays where it was.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    Double.parseDouble(tiendas.get(0).getLat()),
                    Double.parseDouble(tiendas.get(0).getLong())),16));

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    Double.parseDouble(tiendas.get(0).getLat()),
                    Double.parseDouble(tiendas.get(0).getLong())),16));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Lista de elementos
        lstMapa = findViewById(R.id.content_list_stores);
        // lstMapa is looked up just before this because the tab listener may not have assigned it
        // yet.
        CustomStoreListAdapter myAdapter = new CustomStoreListAdapter(this, tiendas, distancias);
        lstMapa.setAdapter(myAdapter);
        lstMapa.setLayoutManager(new LinearLayoutManager(this));
        lstMapa.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Centres the map on the given store at zoom 16 and switches to tab 0. The coordinates are
     * parsed from the store's lat and long strings, so a non-numeric value throws
     * NumberFormatException to the caller.
     */
    public void goToStore(Stores tienda)
    {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                Double.parseDouble(tienda.getLat()),
                Double.parseDouble(tienda.getLong())),16));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                Double.parseDouble(tienda.getLat()),
                Double.parseDouble(tienda.getLong())),16));

        host.setCurrentTab(0);
    }

    /**
     * Keeps the map and enables the location layer only with permission, since enabling it without
     * permission throws SecurityException. It hides the built-in location button in favour of
     * id_my_location. If intentNet reports a connected network, it downloads the stores and
     * installs a two-line info window. In every case, the loading dialog from onCreate is
     * dismissed at the end.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        if (checkLocationPermission())
        {
            mMap.setMyLocationEnabled(true);
        }

        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        try
        {
            if (intentNet.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                NetworkInfo networkInfo = intentNet.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                {
                    Log.d("NET", "We have internet connection. Good to go.");

                    try
                    {
                        getStoresJSONCall();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Returning null from getInfoWindow makes the map keep its default window
                    // frame and fill it with the view from getInfoContents. That view shows the
                    // title centred in verde_texto_hello above the grey snippet, whose address and
                    // phone lines come from the "\n" built in getWebServiceStoresResponseData.
                    // setMaxWidth(400) is in pixels and wraps long addresses.
                    mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
                    {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker)
                        {
                            LinearLayout info = new LinearLayout(getApplicationContext());
                            info.setOrientation(LinearLayout.VERTICAL);

                            TextView title = new TextView(getApplicationContext());
                            title.setTextColor(getResources().getColor(R.color.verde_texto_hello));
                            title.setGravity(Gravity.CENTER);
                            title.setTypeface(null, Typeface.NORMAL);
                            title.setText(marker.getTitle());

                            TextView snippet = new TextView(getApplicationContext());
                            snippet.setTextColor(Color.GRAY);
                            snippet.setText(marker.getSnippet());
                            snippet.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            snippet.setMaxWidth(400);

                            info.addView(title);
                            info.addView(snippet);

                            return info;
                        }
                    });
                }
                else if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                {
                    Log.d("NET", "We have lost internet connection");
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Desactivar proceso
        loadingDialog(false);
    }

    /**
     * Back closes this activity directly with the fade animation pair instead of running the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    /**
     * The home button closes this activity the same way back does; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Last known position. It is set in onCreate from the providers' cached fixes and replaced on
     * every onLocationChanged; while it is null, distances are recorded as 0.
     */
    private Location locationValue;

    /**
     * Called for each update that passes the 2000 ms and 50 m thresholds. It stores the fix and,
     * when intentNet reports a connected network, downloads the stores again so that markers,
     * distances and order reflect the new position. A disconnected state shows the network dialog
     * instead, as networkReceiver does.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        locationValue = location;

        try
        {
            if (intentNet.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                NetworkInfo networkInfo = intentNet.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                {
                    Log.d("NET", "We have internet connection. Good to go.");
                    try
                    {
                        getWebServiceStoresResponseData();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                {
                    Log.d("NET", "We have lost internet connection");

                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.custom_dialog_networkdetect);
                    if (!isFinishing())
                        dialog.show();

                    TextView BT_dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);
                    BT_dialog_button_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Status changes need no action; the override exists only because the interface declares it.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle)
    {}

    @Override
    public void onProviderEnabled(String s)
    {}

    /**
     * Opens the system location settings each time a provider registered in onCreate is turned
     * off, for example when the user switches off GPS while this screen holds updates.
     */
    @Override
    public void onProviderDisabled(String s)
    {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(i);
    }

    /**
     * No pointer capture is used, so the override does nothing.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {}
}
