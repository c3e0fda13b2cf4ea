package com.calnovel.cliniquevip.Activity.Main.Points;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

//extiende BaseActivity con una interfaz de callbacks de localizacion
public class WebshoppingActivity extends BaseActivity implements  LocationListener{

    //region ¡CALLBACKS!

    //CALLBACKS PARA LIVE LOCATION


        @Override
        public void onLocationChanged(Location location) {


            // This only stores the fix. shopUrl is built once in RetrieveAndProcessURI, so later
            // updates never reach the loaded URL.
            locationValue = location;
        }



        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {


        }


        @Override
        public void onProviderEnabled(String s) {

        }



        @Override
        public void onProviderDisabled(String s) {
            // This fires for each registered provider that is switched off while updates are
            // active, so it can open the location settings screen more than once.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);


        }




    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    //endregion

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets views inflated by this activity pass through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //ELEMENTOS DE LA INTERFAZ ///////////////////////////////
    //Webview que servira para cargar la url
    private WebView myWebView;
    //Progressdialog para mostrar mientras cargaWebview
    private ProgressDialog progressDialog;
    //Contexto para los broadcast
    private Context myContext;
    //Localización si el usuario la activo
    private Location locationValue;
    //URL COMPLETA de la webe de tienda
    private String shopUrl;
    ////////////////////////////////////////////////////////////////////

    //Array de estados anteriores de webview para redireccion de botones
    private ArrayList<String> urls = new ArrayList<>();




    //region ¡COSAS ACTIONBAR TITULOS!

    //Metodo para añadir titulos custom, desde layout xml
    private void configurarTitulos() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        String myTitle = getResources().getString(R.string.nav_rewards);

        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(myTitle);

        // configurarTitulos and configurarTitulosRegalo differ only in the string resource.
        // DISPLAY_HOME_AS_UP keeps the back arrow next to the custom title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(mCustomView, params);

    }

    //Igual que el anterior, pero para cambiar a otro titulo diferente
    private void configurarTitulosRegalo() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        String myTitle = getResources().getString(R.string.nav_prize);
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText(myTitle);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setCustomView(mCustomView, params);

    }
    //endregion

    //region ¡CALLBACKS BROADCAST DE CONEXION!

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter inf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered here and unregistered in onPause, so it only reacts while the
        // activity is in the foreground. CONNECTIVITY_ACTION is sticky, so registering delivers
        // the current state right away.
        registerReceiver(networkReceiver, inf);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // networkReceiver is a final field that is initialised on construction, so this check
        // always passes.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    //Receiver de conexcion
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            myContext = context;
            // An AtomicReference is used so that the delayed Runnable can reassign status, because
            // captured locals must be effectively final.
            AtomicReference<String> status = new AtomicReference<>(NetworkUtil.getConnectivityStatusString(context));
            if ("Wifi enabled".equals(status.get()) || "Mobile data enabled".equals(status.get())) {
                Log.d("NET", "We have internet connection. Good to go.");

            } else if ("Not connected to Internet".equals(status.get())) {
                Log.d("NET", "We have lost internet connection");
                final Dialog dialog = new Dialog(WebshoppingActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.custom_dialog_networkdetect);
                // The dialog is not shown while the activity is finishing, because showing it
                // against a closing window would fail.
                if (!WebshoppingActivity.this.isFinishing()) {
                    dialog.show();
                }

                TextView dialogButton = dialog.findViewById(R.id.dialog_button_ok);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });


                try {
                    // The Handler binds to the looper of the thread running onReceive, which is
                    // the main thread. The recheck after 500 ms only logs and does not dismiss the
                    // dialog.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            status.set(NetworkUtil.getConnectivityStatusString(myContext));
                            if ("Wifi enabled".equals(status.get()) || "Mobile data enabled".equals(status.get())) {
                                Log.d("NET", "We have internet connection. Good to go.");

                            } else if ("Not connected to Internet".equals(status.get())) {

                            }


                        }
                    }, 500);
                } catch (Exception e) {
                    Log.d("NET", e.getLocalizedMessage());
                }

            }

        }
    };
    //endregion


    //Metodo oncreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Animacion de transicion
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        setContentView(R.layout.activity_webshopping);
        //Inicializamos el ui
        InitializeUI();


    }

    //Metodo de inicialización de la interfaz de usuario
    private void InitializeUI(){

        //Teclado android, no se genera hasta el foco
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Actionbar pata atras
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(this,R.drawable.chevron_left);
        upArrow.setColorFilter(ContextCompat.getColor(this,R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        //Desaparece el elevation
        getSupportActionBar().setElevation(0);

        //Inicializamos la progressdialog
        progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog);
        // The transparent window background is applied only on KitKat and below.
        if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");


        myWebView = findViewById(R.id.id_webshopping_view);

        //Configuramos el webview para que acepte javascript
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setSaveFormData(false);


        //Lanzamos el metodo que pondrá la url en el webview
        RetrieveAndProcessURI();

        //Ponemos actionbar con titulo de tienda
        configurarTitulos();





    }


    private void RetrieveAndProcessURI() {

        // The "Userdata" key holds a JSON array of Userdata.
        SharedPreferences mPrefs = getSharedPreferences("Userdata", MODE_PRIVATE);

        //Inicializamos una arraylist de DataModel tipo Userdata
        ArrayList<Userdata> user = new ArrayList<>();
        //Retrieve the values
        //Leemos todo lo guardado
        String jsonText = mPrefs.getString("Userdata", null);
        // With no saved user, shopUrl stays null and nothing is ever loaded into the WebView.
        if(jsonText != null){
            //Creamos un objeto tipo type para decirle el tipo que necesitamos
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            //Lanzamos el metodo fromjson, necesitando un objeto gson
            List<Userdata> user2 = new Gson().fromJson(jsonText, type);


            user.clear();
            user.addAll(user2);


        }



        //Si hay usuario guardado construimos la url de la tienda
        if (!user.isEmpty() && user.get(0)!=null) {

            String tokenValue = user.get(0).getToken();

            String emailValue = user.get(0).getEmail();


            myWebView.getSettings().setAppCacheEnabled(true);

            //Creamos la Url a partir del token, el idioma, la marca y el usuario
            shopUrl = "https://store.example/?token=" + tokenValue + "&language=" + Resources.getSystem().getConfiguration().locale.getLanguage() + "&brand=01&user="+emailValue;

            //Comprobamos la localizacion en este punto
            //Si no tenemos permission de localizacion se lanza
            if (!checkLocationPermission()) {

                // On the first run without the permission, the URL is built and loaded without
                // coordinates. Request code 1 is not handled in this class.
                ActivityCompat.requestPermissions(WebshoppingActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            } else {

                //Si tenemos permisos procedemos
                //Manejador de localizaciones
                LocationManager mLocManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

                //Inicializamos para que no haya nulos la localizacion
                locationValue = new Location("");

                // Both providers push an update every 2000 ms or 50 m to onLocationChanged. GPS is
                // checked second, so its last known fix overwrites the network one in
                // locationValue.
                if (mLocManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    // connect to the network provider and get location updates


                    mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 50, this);
                    locationValue = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);



            }

                if (mLocManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, this);
                    locationValue = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


                }

                // The coordinates come only from the network provider's last fix. If there is
                // none, the resulting exception is caught and the URL keeps no coords.
                try {
                    LocationManager locManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

                    //Buscamos la última posicion conocida, en el proveedor red
                    Location net_loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


                    //La recogemos en lat y lon
                    double lat = net_loc.getLatitude();
                    double lon = net_loc.getLongitude();


                    // Example: lat 40.4 and lon -3.7 append
                    // &coords={"latitude":"40.4","longitude":"-3.7"}.
                    shopUrl = shopUrl + "&coords={\"latitude\":\""+lat+"\",\"longitude\":\""+lon+"\"}";


                }catch (Exception e){
                    Log.d("App", e.getLocalizedMessage());
                }
            }







            // Añadimos la url al historial de navegacion
            urls.add(shopUrl);
            //Webviewclient que recoge cada vez que se redirige a una nueva url
            //Cambiamos el estilo segun la url introducida
            myWebView.setWebViewClient(new WebViewClient() {
                // Every navigated link is loaded in this same WebView and pushed onto urls. That
                // stack is what canGoBack pops.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    urls.add(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);



                    //Controlamos titulo segun elementos que contenga la url, para cambiar el titulo del actionbar
                    if (myWebView.getUrl().contains("cart") || myWebView.getUrl().contains("shipping_address")||myWebView.getUrl().contains("checkout")){

                        configurarTitulosRegalo();

                    }else{

                        configurarTitulos();
                    }


                    //Si hay mas de una url en el historial
                    if (urls.size() >1){
                        //configura el segundo titulo
                        configurarTitulosRegalo();

                    }else{
                        //Si no, el titulo normal
                        configurarTitulos();
                    }

                    //Mostramos progressdialog mientras carga la pagina
                    progressDialog.show();


                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Page is finished loading so dismiss the progress dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });



            // The page loads only when the status string matches one of the two connected values
            // exactly. Otherwise the WebView stays blank, even though urls already holds shopUrl.
            String status = NetworkUtil.getConnectivityStatusString(getApplicationContext());
            if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {


                myWebView.loadUrl(shopUrl);


            }
        }
    }


    //Metodo que comprueba si tenemos acceso a la posicion
    public boolean checkLocationPermission()
    {

        // For the app's own process, this gives the same result as checking its own permission.
        int res = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION );
        return (res == PackageManager.PERMISSION_GRANTED);
    }



    //region ¡COSAS ACTIONBAR CANGORIGHT!

    //Método para ir hacia atrás tanto en la actionbar o en el boton de android
    @Override
    public void onBackPressed() {

        // Si no se puede redirigir a la url anterior, se cierra
        if (!canGoBack()) {
            // Back closes only when canGoBack returns false. super.onBackPressed is never called,
            // so the WebView's own history is never used.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        }
    }


    //Comprobación de si podemos ir hacia atrás o no

    public boolean canGoBack(){

        // A true result means a previous URL was loaded and the activity must stay open. When
        // offline, or before any page has loaded, the result is always false, so back closes the screen.
        boolean wentBack = false;
        String status = NetworkUtil.getConnectivityStatusString(getApplicationContext());
        if ((status.equals("Wifi enabled") || status.equals("Mobile data enabled")) && myWebView.getUrl() != null) {

            //Si el elemento web actual contiene la url de menu no puede ir hacia atras
            if (myWebView.getUrl().contains("?mod=catalogue&layout=products")){
                // On the product catalogue page, back closes the activity.
                wentBack = false;


            }else {

                //Si tiene la url de selección de la dirección, volvemos a la anterior
                if (urls.size() > 1 && myWebView.getUrl().contains("?mod=catalogue&layout=shipping_address")){

                    //Cargamos la url anterior
                    myWebView.loadUrl(urls.get(urls.size()-2));
                    //Y rmeovemos de la array la última
                    urls.remove(urls.size()-1);

                    // Example: urls [shop, A, shipping] loads A and leaves [shop, A].
                    wentBack = true;


                }else {



                    //Si contiene un ancla
                    if (myWebView.getUrl().contains("#")){
                        // Any URL with a fragment closes the activity instead of stepping back.
                        wentBack = false;


                    }else{



                        // The start page pops one entry yet still returns false, so the activity
                        // finishes. With a single entry, get(-1) throws and the exception is
                        // caught below.
                        if (myWebView.getUrl().contains("/?token=")){
                            try {
                                myWebView.loadUrl(urls.get(urls.size()-2));
                                urls.remove(urls.size()-1);
                            }catch (Exception e){
                                Log.d("App", e.getLocalizedMessage());
                            }

                            wentBack = false;

                        }else{

                            // With only the start URL left, the shop title is restored and the
                            // activity closes.
                            if (urls.size()==1){


                                configurarTitulos();
                                wentBack = false;


                            }else{





                                //Volvemos a poner el titulo 2
                                configurarTitulosRegalo();
                                // Example: urls [shop, A, B] loads A and leaves [shop, A].
                                try {
                                    myWebView.loadUrl(urls.get(urls.size() - 2));

                                    urls.remove(urls.size() - 1);
                                }catch (Exception e){

                                    Log.d("App", "Exception during back button");
                                    Log.d("App", e.getLocalizedMessage());
                                    // As a fallback, the start page is reloaded and the history is
                                    // emptied.
                                    myWebView.loadUrl(shopUrl);
                                    urls.clear();


                                }

                                wentBack = true;

                            }
                        }




                    }
                }

            }
        }
        return wentBack;
    }
    //Esto es únicamente para ir hacia atrás con el back de la actionbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //handle presses on the hamburger menu/back if exists

        if (item.getItemId() == android.R.id.home) {

            // The toolbar arrow follows the same rules as the hardware back button.
            if (!canGoBack()) {

                overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                finish();


            }


        }

        return super.onOptionsItemSelected(item);
    }


    //endregion


}
