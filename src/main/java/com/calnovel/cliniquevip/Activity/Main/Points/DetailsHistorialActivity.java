/*
 * Shows the detail of one points transaction, identified by an "order" id taken from the launch
 * intent or, after recreation, from the saved state. onCreate sets the layout and calls
 * InitializeUI, which styles the action bar and calls ProcessBundleInformation. That reads the id,
 * then calls userData to load the stored user and token, then getPointDetails, which makes a
 * blocking HTTP request on the calling thread. getPointDetails parses the JSON into a PointsDetail
 * through ProcessPointDetailLogic and fills the views in getPrintDataInView. While the activity is
 * resumed, a connectivity receiver shows a dialog each time the connection is reported lost.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Base.BaseActivity;
import com.calnovel.cliniquevip.Activity.Main.adapter.CustomDetailProductList;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.MyPointsDetails.PointsDetail;
import com.calnovel.cliniquevip.DataModel.MyPointsDetails.PointsProducts;
import com.calnovel.cliniquevip.Net.NetworkUtil;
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
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsHistorialActivity extends BaseActivity {
    /**
     * Context from the latest broadcast, kept so the delayed recheck can query connectivity after
     * onReceive has returned.
     */
    private Context myContext;
    /**
     * userData fills the user fields from the first stored user; customerToker is sent with the
     * detail request, and order is the transaction id, sent as transID and saved in
     * onSaveInstanceState.
     */
    private String name, surname, email, customerToker, avatar, order;
    /**
     * Parsed transaction; it stays null until ProcessPointDetailLogic runs, and getPrintDataInView
     * is called only when it is set.
     */
    private PointsDetail pointsDetail;
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myContext = context;


            String status = NetworkUtil.getConnectivityStatusString(context);
            // The status must match NetworkUtil's strings exactly; any other text matches neither
            // branch and nothing happens.
            if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                Log.d("NET", "We have internet connection. Good to go.");
            } else if (status.equals("Not connected to Internet")) {

                Log.d("NET", "We have lost internet connection");

                // A new dialog is built for every lost-connection broadcast; it is shown only
                // while the activity is not finishing, so no window is attached to an activity
                // that is closing.
                final Dialog dialog = new Dialog(DetailsHistorialActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_networkdetect);
                if (!DetailsHistorialActivity.this.isFinishing()) {
                    dialog.show();
                }

                // The OK button only dismisses the dialog.
                TextView button = dialog.findViewById(R.id.dialog_button_ok);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                try {
                    // The Handler is bound to the thread running onReceive and repeats the check
                    // 500 ms later; both branches only log or do nothing, so the dialog stays
                    // until the user dismisses it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Re-checks the connection after a short delay
                            String status = NetworkUtil.getConnectivityStatusString(myContext);
                            if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                                Log.d("NET", "We have internet connection. Good to go.");
                            } else if (status.equals("Not connected to Internet")) {

                            }


                        }
                    }, 500L);
                } catch (Exception e) {
                    Log.d("App", e.getLocalizedMessage());
                }
            }
        }
    };
    //================================================================================
    //  Contexto de ejecucion
    //================================================================================
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
    //================================================================================
    //  Titulo
    //================================================================================
    private void configurarTitulos(){
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates the custom title view without a parent; the params center it across the bar's
        // full height.
        View customActionbar = inflater.inflate(R.layout.custom_actionbar, null);
        ActionBar.LayoutParams layout =  new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        PackageManager manager = this.getPackageManager();
        ActivityInfo info = null;
        try {
            // Reads the manifest entry of this activity so its label becomes the shown title.
            info = manager.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        String title = info.loadLabel(manager).toString();
        TextView titleactionBar = customActionbar.findViewById(R.id.title);
        titleactionBar.setText(title);
        // Because all display options are replaced and DISPLAY_SHOW_TITLE is left out, the green
        // standard title from InitializeUI is hidden and the custom view carries the manifest
        // label.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(customActionbar,layout);
    }
    //================================================================================
    //  Conexion y registro navegacion
    //================================================================================
    @Override
    protected void onResume() {
        super.onResume();
        // Listens for system connectivity changes while the activity is resumed.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            // Pairs with the registration in onResume; the lifecycle always runs onPause after
            // onResume, so each registration is undone exactly once.
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the transaction id so that, on recreation, ProcessBundleInformation finds a
        // non-null savedInstanceState and reads the id from it instead of the intent.
        outState.putString("order", order);
    }
    //================================================================================
    //  Estado de la vista
    //================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // The layout must be set before InitializeUI, because getPrintDataInView looks up the
        // detail views during that call.
        setContentView(R.layout.activity_historial_detail);
        InitializeUI(savedInstanceState);
    }
    //================================================================================
    //  Inicializacion
    //================================================================================

    private void InitializeUI(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.chevron_left);
        upArrow.setColorFilter(ContextCompat.getColor(this,R.color.verde_texto_hello), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.verde_texto_hello)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);
        // The request and the filling of the views complete before the custom title is installed.
        ProcessBundleInformation(savedInstanceState);
        configurarTitulos();
    }
    //================================================================================
    //  Procesando Intent
    //================================================================================
    private void ProcessBundleInformation(Bundle savedInstanceState) {
        // On a fresh start the id comes from the intent extras; if there are no extras, order
        // stays null and is later concatenated into the URL as the text "null".
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                order = null;
            } else {
                order = extras.getString("order");
            }
        } else {
            order = savedInstanceState.getString("order");
        }
        // userData must run first, because the request built in getPointDetails needs
        // customerToker.
        userData();
        // Network and JSON failures are only logged, so the views keep their layout defaults.
        try {
            getPointDetails();
        } catch (IOException e) {
            Log.d("App", e.getLocalizedMessage());
        } catch (JSONException e) {
            Log.d("App", e.getLocalizedMessage());
        }
    }
    //================================================================================
    //  User Data Details
    //================================================================================
    private void userData() {
        List<Userdata> usersdata = new ArrayList<Userdata>();
        // Reads the user list saved as a JSON array under "Userdata" in the private preferences
        // file of the same name; when nothing is stored, the list stays empty.
        SharedPreferences sp = this.getSharedPreferences("Userdata", MODE_PRIVATE);
        String userdataString = sp.getString("Userdata", null);
        if (userdataString != null) {
            Type type = new TypeToken<ArrayList<Userdata>>(){}.getType();
            List<Userdata> temp = new Gson().fromJson(userdataString, type);
            usersdata.clear();
            usersdata.addAll(temp);
        }
        // Only the first stored user is read.
        if (usersdata.get(0) != null) {
            name = usersdata.get(0).getName();
            surname = usersdata.get(0).getSurname();
            email = usersdata.get(0).getEmail();
            customerToker = usersdata.get(0).getToken();
            avatar = usersdata.get(0).getAvatar();
        }
    }
    //================================================================================
    //  Obteniendo Detalle de Compra
    //================================================================================
    public void getPointDetails() throws IOException, JSONException {
        // Lets this thread make the blocking request below without a StrictMode rejection; the
        // policy stays set afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String appcode=getResources().getString(R.string.appcode);
        String orderDetailURL=getResources().getString(R.string.get_user_order_detail);
        String languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
        // The app code is appended straight onto the resource URL, so that string has to end where
        // the app code value begins; the token, order id and device language follow as unencoded
        // query parameters.
        String detailsURL = orderDetailURL+appcode+"&customer_token="+customerToker+"&transID="+order+"&language="+languageCode;

        URL pointDetails = new URL(detailsURL);
        HttpURLConnection urlConnection = (HttpURLConnection) pointDetails.openConnection();
        // An HTTP error status makes getInputStream throw an IOException, which
        // ProcessBundleInformation catches and logs.
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line gets a '\n' appended, so the text always ends with one extra newline when
            // the body is not empty.
            result.append(line).append('\n');
        }
        /*
         * JSON Info
         */
        String infoJSON = result.toString();
        // Removes that trailing newline, so "{...}\n" becomes "{...}"; an empty body stays empty.
        String infoJSONPretty = infoJSON.isEmpty() ? infoJSON : infoJSON.substring(0, infoJSON.length() - 1);

        // Bodies of 25 characters or fewer are not parsed, leaving pointsDetail null, so nothing
        // is displayed.
        if (infoJSONPretty.length() > 25) {
            ProcessPointDetailLogic(infoJSONPretty);
        }
        urlConnection.disconnect();
        if (pointsDetail != null) {
            getPrintDataInView();
        }
    }
    //================================================================================
    //  Procesando Detalle de Compra
    //================================================================================

    private void ProcessPointDetailLogic(String resultado) throws JSONException {
        // Logs the raw response at error level under the tag "Detail".
        Log.e("Detail",resultado);
        JSONObject detailJson;
        int totalPoints;
        // getInt, getString and getJSONArray throw JSONException when a key is missing or has the
        // wrong type; the exception passes out of getPointDetails before getPrintDataInView, so a
        // partly filled pointsDetail is never shown.
        detailJson = new JSONObject(resultado);
        pointsDetail = new PointsDetail();
        pointsDetail.setId(detailJson.getInt("id"));
        pointsDetail.setDate(detailJson.getString("date"));
        pointsDetail.setTotalItems(detailJson.getString("total_items"));
        pointsDetail.setTotalAmount(detailJson.getString("total_amount"));
        pointsDetail.setStore(detailJson.getString("store"));
        JSONArray jsonArray = detailJson.getJSONArray("products");
        // The total is summed from the products rather than read from the response; products worth
        // 10 and 25 points give 35.
        totalPoints = 0;
        ArrayList<PointsProducts> productsList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            PointsProducts products = new PointsProducts();
            products.setRef(jsonObject.getString("ref"));
            products.setName(jsonObject.getString("name"));
            products.setQty(jsonObject.getInt("qty"));
            products.setAction(jsonObject.getString("action"));
            products.setPoints(jsonObject.getInt("points"));
            totalPoints += jsonObject.getInt("points");
            productsList.add(products);
        }
        pointsDetail.setProducts(productsList);
        pointsDetail.setTotalPoints(totalPoints);
    }
    //================================================================================
    //  Imprimiendo en Vista Detalle de Compra
    //================================================================================
    public void getPrintDataInView() {
        String id, date, qty, totalAmount, store, pointsProduct, datePretty;
        // Shows the numeric transaction id as text.
        id = String.valueOf(pointsDetail.getId());
        TextView _Id = findViewById(R.id.id_detail_id);
        _Id.setText(id);

        date = pointsDetail.getDate();
        TextView _date = findViewById(R.id.id_detail_date);
        // The date is split on "/" and reordered from parts[0]/parts[1]/parts[2] to
        // parts[2]-parts[1]-parts[0]; parseInt drops leading zeros, so DD/MM/YYYY becomes
        // YYYY-M-D.
        String[] parts = date.split("/");
        String part1 = parts[0];
        String part2 = parts[1];
        String part3 = parts[2];
        String result_day = Integer.parseInt(part3) + "-" + Integer.parseInt(part2) + "-" + Integer.parseInt(part1);
        // Re-parsing as yyyy-MM-dd and formatting as dd-MM-yyyy restores zero padding, so the
        // displayed form is DD-MM-YYYY with dashes.
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
        Date newDate = null;
        try {
            if(!TextUtils.isEmpty(result_day)){
                newDate = spf.parse(result_day);
            }
        } catch (ParseException e) {
            Log.d("App", e.getLocalizedMessage());
        }
        // If parsing fails, the date view keeps its text from the layout.
        if (newDate != null) {
            spf = new SimpleDateFormat("dd-MM-yyyy");
            datePretty = spf.format(newDate);
            _date.setText(datePretty);
        }
        qty = pointsDetail.getTotalItems();
        TextView _totalItems = findViewById(R.id.id_detail_num_prod);
        // The item count and the amount are shown as the strings received, with no number
        // formatting.
        _totalItems.setText(qty);

        totalAmount = pointsDetail.getTotalAmount();
        TextView _totalAmount = findViewById(R.id.id_detail_import);
        // A euro sign is appended directly to the amount string.
        _totalAmount.setText(totalAmount + "€");

        store = pointsDetail.getStore();
        TextView _store = findViewById(R.id.id_detail_store);
        _store.setText(store);

        pointsProduct = String.valueOf(pointsDetail.getTotalPoints());
        TextView _pointsProduct = findViewById(R.id.id_detail_total_points);
        // Shows the sum computed in ProcessPointDetailLogic.
        _pointsProduct.setText(pointsProduct);

        ListView listView = findViewById(R.id.id_detail_products);

        // The adapter renders the parsed product list as one row per product.
        CustomDetailProductList customdetailproductList = new CustomDetailProductList(this, pointsDetail.getProducts());
        listView.setAdapter(customdetailproductList);
    }
    //================================================================================
    //  Interaccion Topbar
    //================================================================================
    @Override
    public void onBackPressed() {
        // Finishes directly, without calling super.onBackPressed, using the same fade pair as on
        // entry.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the activity like back; any other item goes to the
        // superclass.
        if (id ==  android.R.id.home){
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
