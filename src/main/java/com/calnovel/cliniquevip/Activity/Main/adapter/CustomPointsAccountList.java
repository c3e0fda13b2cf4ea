/*
 * Renders a loyalty summary row: available points, three membership tier bars with their labels,
 * and a marker icon that slides along the bars. getView binds widgets through a ViewHolder and
 * stores the row's point totals in adapter fields. HorizontalProgressBarProcessing then schedules
 * a short-delayed task that gets the tier list, colours the bars and marks the current tier. When
 * online, the list comes from the web service through CargarMembresias, which also caches it to a
 * private file; when offline, it comes from that file through offlineMembresias. A background
 * thread then sends Handler messages that step the current tier's bar and move the icon. The tier
 * list, point totals and thread reference are adapter fields shared by every bind, so a later bind
 * replaces what an earlier one set.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.LoyaltyPoints.LoyaltyPoints;
import com.calnovel.cliniquevip.DataModel.LoyaltyPoints.Membresia;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.R;
import com.calnovel.cliniquevip.Utils;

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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPointsAccountList extends BaseAdapter{


    /**
     * Serves as inflater source, system-service and resource provider, file store for the tier
     * cache, and the target of runOnUiThread.
     */
    private Activity context;
    private Integer totalPoints;
    /**
     * Lifetime acquired points of the most recently bound row. Tier matching tests it against each
     * tier's min_val..max_val inclusive, and the animation measures progress within the tier from
     * it.
     */
    private Integer totalAdquiredPoints;
    /**
     * Row data indexed by list position in getView.
     */
    private ArrayList<LoyaltyPoints> points;
    /**
     * Tier list in the order the service or cache delivered it. Indexes 0, 1 and 2 drive sb1, sb2
     * and sb3, and the animation looks a tier up at its order minus one, so order values are
     * expected to be 1-based and to match list position.
     */
    private ArrayList<Membresia> listaMembresias;
    /**
     * The most recently started animation thread; each bind overwrites the reference, and the
     * thread reads it back after its loop.
     */
    private Thread backgroundThreadPrimero;


    /**
     * Keeps the caller's list itself, not a copy.
     */
    public CustomPointsAccountList(Activity context, ArrayList<LoyaltyPoints> points) {
        super();
        this.context = context;
        this.points = points;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the LoyaltyPoints entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        try{
            // Each bind swaps in a new empty list. The handler below reads this field rather than
            // a captured copy, so messages from any earlier row's animation see the emptied list
            // until a load fills it again.
            listaMembresias = new ArrayList<Membresia>();

            // Get layout inflater service from activity
            final LayoutInflater inflater = this.context.getLayoutInflater();

            ViewHolder holder;
            // Inflation and the fixed lookups happen only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (view == null){

                holder = new ViewHolder();

                // Inflate the custom row layout from your XML for each row of our ListView
                view = inflater.inflate(R.layout.layout_item_points_myaccount, null, true);


                // Get all the UI widgets from the custom row layout and store it in the holder object
                holder.availablePoints = view.findViewById(R.id.id_points_total);
                holder.tierlevel = view.findViewById(R.id.tier_level);
                holder.listHistorialView = view.findViewById(R.id.content_list_historial);
                holder.level_text = view.findViewById(R.id.level_text);


                // The holder travels with the view so a recycled row skips the lookups above.
                view.setTag(holder);

            }else {

                holder = (ViewHolder) view.getTag();
            }


            //Llenado datos de lealtad
            holder.availablePoints.setText( points.get(position).getAvailablePoints().toString() );
            // These go into adapter fields, not the holder, so whichever row binds last decides
            // the totals used by the loads and the animation.
            totalPoints = points.get(position).getAvailablePoints();
            totalAdquiredPoints = points.get(position).getAcquiredTotaPoints();


            // These lookups run on every bind, including recycled rows.
            holder.sb1 = view.findViewById(R.id.progressBar1);
            holder.sb2 = view.findViewById(R.id.progressBar2);
            holder.sb3 = view.findViewById(R.id.progressBar3);

            // A recycled row may still show the old bars, so they are emptied before the new
            // animation refills them.
            holder.sb1.setProgress(0);
            holder.sb2.setProgress(0);
            holder.sb3.setProgress(0);

            // Get a reference to the TextView in the layout
            holder.textViewMembresia1 = view.findViewById(R.id.textViewMembresia1);
            holder.textViewMembresia2 = view.findViewById(R.id.textViewMembresia2);
            holder.textViewMembresia3 = view.findViewById(R.id.textViewMembresia3);

            //Imagen del icono de progreso para mostrar el nivel de usuario actual
            holder.iv1 = view.findViewById(R.id.seekImage1);
            // A new params object is made each bind, and the handler later mutates this same
            // object's leftMargin at each step.
            holder.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //ponemos a la imagen los margenes de cero con respecto al progressbar
            holder.params.leftMargin = 0;
            holder.params.topMargin = 0;
            //asignamos a la imagen los margenes actualizados
            holder.iv1.setLayoutParams(holder.params);

            /*Obtenemos el ancho de la pantalla del smartphone con el metodo displaysize*/
            holder.p = new Point();
            //obtenemos el servicio window manager del contexto actual de la aplicación
            WindowManager wman = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
            //obtenemos el ancho de la pantalla del dispositivo
            wman.getDefaultDisplay().getSize(holder.p);

            // Each bar is 10/33 of the screen width in integer pixels: 1080 px gives 10800 / 33 =
            // 327, and three bars fill 981 px.
            holder.sb1.getLayoutParams().width = (wman.getDefaultDisplay().getWidth() * 10) /33;
            holder.sb2.getLayoutParams().width = (wman.getDefaultDisplay().getWidth() * 10) /33;
            holder.sb3.getLayoutParams().width = (wman.getDefaultDisplay().getWidth() * 10) /33;
            holder.progressStatus = 0;

            // A one-element array lets the handler's anonymous class increment a counter it
            // captures; each bind starts a fresh counter at 0.
            final int [] progressInt = new int [] {0};

            // Starts the load-colour-animate sequence for this row.
            HorizontalProgressBarProcessing(holder, progressInt);



            }catch (Exception e){
            // Any failure while binding is logged, and the view is returned as far as it got.
            Log.d("App", e.getLocalizedMessage());
        }


        return view;
    }


    /**
     * Builds the row's step handler, then posts the loading work 10 ms later on a Handler of the
     * current thread. That work loads the tier list (network or cache) and then starts a thread
     * that counts from 0 up to the row's percentage within its tier, sending one message per step.
     * vhf is the bound holder and vprogressInt the row's step counter.
     */
    private void HorizontalProgressBarProcessing(ViewHolder vhf, int[] vprogressInt){

        // Loop counter for the background thread, kept in an array so the lambda can change it.
        final int [] backgroundIndex = new int[1];

        // Cada mensaje avanza un paso la barra del nivel actual y mueve el icono
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // The count advances before the empty check, so a message skipped while the list
                // is empty still uses up a step.
                vprogressInt[0] ++;

                // A later bind empties the shared list until its own load fills it again.
                if (listaMembresias.isEmpty()) {
                    return;
                }


                // tierlevel holds the order that the colouring code wrote for the matching tier.
                // Comparing it with each of the first three tiers' order picks which bar moves; if
                // no tier was marked, nothing moves.
                if(vhf.tierlevel.getText().equals(listaMembresias.get(0).getOrder().toString())){

                    vhf.sb1.setProgress(vprogressInt[0]);
                    // Icon position for step n is screenWidth·n/100/3 minus n/2. With 1080 px and
                    // n = 50, that is 180 − 25 = 155 px; at n = 100, it is 360 − 50 = 310 px.
                    float width = (((float) vhf.p.x * vprogressInt[0]) /100)/3;
                    double x = (int) ( width - (vprogressInt[0] * 0.5) );
                    // If the icon would run past the right edge of the screen, it is pinned to
                    // screen width minus icon width.
                    if(vhf.p.x - x < vhf.iv1.getWidth()){

                        vhf.params.leftMargin = vhf.p.x - vhf.iv1.getWidth();
                    }else{
                        vhf.params.leftMargin = (int) x;
                    }
                    vhf.params.topMargin = 0;
                    vhf.iv1.setLayoutParams(vhf.params);

                }
                else if(vhf.tierlevel.getText().equals(listaMembresias.get(1).getOrder().toString())){

                    // The first tier is shown complete, and the icon is shifted right by one bar
                    // width.
                    vhf.sb1.setProgress(100);
                    vhf.sb2.setProgress(vprogressInt[0]);

                    float width = (((float) vhf.p.x * vprogressInt[0]) /100)/3;
                    double x = (int) ( width - (vprogressInt[0] * 0.5)  );
                    if(vhf.p.x - x < vhf.iv1.getWidth()){
                        vhf.params.leftMargin = vhf.p.x - vhf.iv1.getWidth();
                    }else{
                        // The sb2 width stands in for the width of sb1, since getView gives all
                        // three bars the same width.
                        vhf.params.leftMargin = (int) x + vhf.sb2.getWidth();
                    }
                    vhf.params.topMargin = 0;
                    vhf.iv1.setLayoutParams(vhf.params);

                }else if(vhf.tierlevel.getText().equals(listaMembresias.get(2).getOrder().toString())){


                    vhf.sb1.setProgress(100);
                    vhf.sb2.setProgress(100);
                    vhf.sb3.setProgress(vprogressInt[0]);

                    float width = (((float) vhf.p.x * vprogressInt[0]) /100)/3;
                    double x = (int) ( width - (vprogressInt[0] * 0.5)  );

                    if(vhf.p.x - x < vhf.iv1.getWidth()){
                        vhf.params.leftMargin = vhf.p.x - vhf.iv1.getWidth();
                    }else{
                        // Two bar widths plus 8 px place the icon within the third bar.
                        vhf.params.leftMargin = (int) x + vhf.sb2.getWidth() + vhf.sb3.getWidth() + 8;
                    }
                    vhf.params.topMargin = 0;
                    vhf.iv1.setLayoutParams(vhf.params);
                }

            }

        };

        // When scheduled from getView on the UI thread, this task, including the network read in
        // CargarMembresias, runs on that thread 10 ms later.
        new Handler().postDelayed(() -> {
                    //Verificamos la conectividad de internet para poder obtener los datos por ws o aplicar los datos en cache
                    String status = NetworkUtil.getConnectivityStatusString(context);
                    // Only these two exact status strings count as online. Any status other than
                    // these and the offline one skips both loads, leaving the empty list from
                    // getView.
                    if(status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {
                        Log.d("NET", "We have internet connection. Good to go.");
                        //cargarmos la lista de membresias
                        try {
                            CargarMembresias(vhf.sb1,vhf.sb2,vhf.sb3,vhf.textViewMembresia1,vhf.textViewMembresia2,vhf.textViewMembresia3, vhf.availablePoints, vhf.tierlevel, vhf.iv1, vhf.level_text);
                        } catch (JSONException e) {
                            Log.d("App", e.getLocalizedMessage());
                        }

                    }else if (status.equals("Not connected to Internet")) {
                        try {
                            //obtenemos la lista de membresias que esta almacenada de manera local
                            FileInputStream fis = context.openFileInput("listaMembresias");
                            ObjectInputStream is = new ObjectInputStream(fis);
                            // The field is replaced by the deserialized list.
                            listaMembresias = (ArrayList<Membresia>) is.readObject();

                            try {
                                offlineMembresias(vhf.sb1,vhf.sb2,vhf.sb3,vhf.textViewMembresia1,vhf.textViewMembresia2,vhf.textViewMembresia3, vhf.availablePoints , vhf.tierlevel, vhf.iv1, vhf.level_text);
                            } catch (JSONException e) {
                                Log.d("App", e.getLocalizedMessage());
                            }


                        }catch(FileNotFoundException fe){
                            //there's no file &/or data
                            Log.d("App", fe.getLocalizedMessage());
                        }catch(IOException io){
                            Log.d("App", io.getLocalizedMessage());
                        }catch(ClassNotFoundException cl){
                            Log.d("App", cl.getLocalizedMessage());
                        }

                    }

                    // Started after the loading branch so that the tier text and list are already
                    // set when it reads them.
                    backgroundThreadPrimero = new Thread(() -> {
                        try {
                            // runOnUiThread executes at once when called on the UI thread, so the
                            // colouring has already written the tier order here. Text that is not
                            // a number makes parseInt throw; the outer catch logs it.
                            vhf.tier_valor = String.valueOf(vhf.tierlevel.getText());
                            // Points earned inside the current tier. Example: acquired 250, tier
                            // range 0..1000 gives 250 points, a span of 1000, and a result of 25
                            // %.
                            Integer pontosAdquiridosTier = (totalAdquiredPoints - listaMembresias.get(Integer.parseInt(vhf.tier_valor) - 1).getMin_val()) ;

                            Integer diffTier = listaMembresias.get(Integer.parseInt(vhf.tier_valor) - 1).getMax_val() - listaMembresias.get(Integer.parseInt(vhf.tier_valor) - 1).getMin_val();

                            try
                            {
                                double x = pontosAdquiridosTier;
                                double y = diffTier;
                                // Double division keeps fractions: 250 / 1000 = 0.25, which
                                // becomes 25.0 below.
                                double result = x / y;
                                result *= 100.0;

                                try {
                                    // The loop runs for indexes 0 through floor(result), so 25 %
                                    // sends 26 messages and the bar ends at 26.
                                    for (; backgroundIndex[0] <= result; backgroundIndex[0]++) {
                                        try {
                                            // At 13 ms per step, a full bar of 100 steps takes
                                            // about 1.3 s. Every Throwable, including an
                                            // interrupt, is swallowed so the loop keeps going.
                                            Thread.sleep(13);
                                            handler.sendMessage(handler.obtainMessage());
                                        } catch (Throwable t) { }
                                    }

                                    if (backgroundThreadPrimero.isAlive()) {
                                        backgroundThreadPrimero.interrupt();
                                    }

                                } catch (Exception e) {
                                    Log.d("App", e.getLocalizedMessage());
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.d("App", ex.getLocalizedMessage());
                            }

                        } catch (Exception e) {
                            Log.d("App", e.getLocalizedMessage());
                        }


                    });
                    backgroundThreadPrimero.start();
                }
                , 10);
    }


    /**
     * Cache-based counterpart of CargarMembresias that works on the list already in the field. For
     * every tier whose inclusive range holds the acquired points, it writes that tier's label into
     * level_text, so the last match wins. It colours only the first three bars and does not set
     * the label text colour, unlike the colorTier methods. Tiers past index 2 affect only
     * level_text.
     */
    private void offlineMembresias(ProgressBar sb1, ProgressBar sb2, ProgressBar sb3, TextView textViewMembresia1, TextView textViewMembresia2, TextView textViewMembresia3, TextView availablePoints, TextView tierlevel, ImageView iv1, TextView level_text) throws JSONException {

        for (int i = 0; i < listaMembresias.size(); i++) {

            final Membresia membresia = listaMembresias.get(i);

            // Both bounds are inclusive, so a total equal to a boundary shared by two tiers
            // matches both, and the later tier wins.
            if ((totalAdquiredPoints >= membresia.getMin_val()) && (totalAdquiredPoints <= membresia.getMax_val())) {
                    level_text.setText(membresia.getLabel());
            }

            if (i == 0){

                LayerDrawable seekBarDrawable1 = (LayerDrawable) sb1.getProgressDrawable();
                Drawable progress = seekBarDrawable1.getDrawable(0);
                Drawable progressSecondary = seekBarDrawable1.getDrawable(1);

                // Each Drawable and the tier are captured in final locals so the UI-thread lambda
                // can use them.
                context.runOnUiThread(() -> {
                    // Layer 0 takes the default colour and layer 1 the activated colour. SRC mode
                    // replaces each layer's pixels with the flat colour. parseColor throws
                    // IllegalArgumentException on a string it cannot parse.
                    progress.setColorFilter(Color.parseColor(membresia.getColor_default()), PorterDuff.Mode.SRC);
                    progressSecondary.setColorFilter(Color.parseColor(membresia.getColor_activated()), PorterDuff.Mode.SRC);
                    // Lower-cases the label and upper-cases its first letter. An empty label makes
                    // substring(0, 1) throw.
                    textViewMembresia1.setText((membresia.getLabel().toLowerCase().substring(0, 1).toUpperCase() + membresia.getLabel().toLowerCase().substring(1)));

                    if ((totalAdquiredPoints >= membresia.getMin_val()) && (totalAdquiredPoints <= membresia.getMax_val()) ) {
                        tierlevel.setText(String.valueOf(membresia.getOrder()));
                        // Tinting the icon needs API 21; older versions keep the icon's own
                        // colour.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            iv1.setImageTintMode(PorterDuff.Mode.SRC_IN);
                            iv1.setImageTintList(ColorStateList.valueOf(Color.parseColor(membresia.getColor_activated())));
                        }
                    }

                });

            }

            // Same colouring as the first tier, applied to the second bar and label.
            if (i == 1){

                LayerDrawable seekBarDrawable2 = (LayerDrawable) sb2.getProgressDrawable();
                Drawable progress2 = seekBarDrawable2.getDrawable(0);
                Drawable progressSecondary2 = seekBarDrawable2.getDrawable(1);

                context.runOnUiThread(() -> {
                    progress2.setColorFilter(Color.parseColor(membresia.getColor_default()), PorterDuff.Mode.SRC);
                    progressSecondary2.setColorFilter(Color.parseColor(membresia.getColor_activated()), PorterDuff.Mode.SRC);

                    textViewMembresia2.setText((membresia.getLabel().toLowerCase().substring(0, 1).toUpperCase() + membresia.getLabel().toLowerCase().substring(1)));

                    if ((totalAdquiredPoints >= membresia.getMin_val()) && (totalAdquiredPoints <= membresia.getMax_val()) ) {
                                tierlevel.setText(String.valueOf(membresia.getOrder()));

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    iv1.setImageTintMode(PorterDuff.Mode.SRC_IN);
                                    iv1.setImageTintList(ColorStateList.valueOf(Color.parseColor(membresia.getColor_activated())));
                                }
                    }

                });
            }

            // Same colouring, applied to the third bar and label.
            if (i == 2){

                LayerDrawable seekBarDrawable3 = (LayerDrawable) sb3.getProgressDrawable();
                Drawable progress3 = seekBarDrawable3.getDrawable(0);
                Drawable progressSecondary3 = seekBarDrawable3.getDrawable(1);

                context.runOnUiThread(() -> {
                    progress3.setColorFilter(Color.parseColor(membresia.getColor_default()), PorterDuff.Mode.SRC);
                    progressSecondary3.setColorFilter(Color.parseColor(membresia.getColor_activated()), PorterDuff.Mode.SRC);

                    textViewMembresia3.setText((membresia.getLabel().toLowerCase().substring(0, 1).toUpperCase() + membresia.getLabel().toLowerCase().substring(1)));
                    if ((totalAdquiredPoints >= membresia.getMin_val()) && (totalAdquiredPoints <= membresia.getMax_val()) ) {
                        tierlevel.setText(String.valueOf(membresia.getOrder()));
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            iv1.setImageTintMode(PorterDuff.Mode.SRC_IN);
                            iv1.setImageTintList(ColorStateList.valueOf(Color.parseColor(membresia.getColor_activated())));
                        }
                    }
                });

            }

        }

    }


      /*Consulta los niveles de membresia en el WS y los guarda en un archivo local*/
    private void CargarMembresias(ProgressBar sb1, ProgressBar sb2, ProgressBar sb3, TextView textViewMembresia1, TextView textViewMembresia2, TextView textViewMembresia3, TextView availablePoints, TextView tierlevel, ImageView iv1, TextView level_text) throws JSONException {

        // The saved user record is a Gson-encoded list under the key "Userdata". The token of its
        // first entry is sent, and an empty token is sent if nothing is stored.
        SharedPreferences prefsUser = context.getSharedPreferences("Userdata", Context.MODE_PRIVATE);
        Gson gsonUser = new Gson();
        ArrayList<Userdata> alUserdata = new ArrayList<Userdata>();
        String jsonUser = prefsUser.getString("Userdata", null);

        if (jsonUser != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> model = gsonUser.fromJson(jsonUser, type);
            alUserdata.clear();
            alUserdata.addAll(model);
        }

        String userToken = "";
        if (!alUserdata.isEmpty() && alUserdata.get(0) != null) {
            userToken = alUserdata.get(0).getToken();
        }

        final String appCode = context.getResources().getString(R.string.appcode);


        // The query is built by concatenating the base URL, app code, customer_token, action and
        // the text returned by Utils.getLanguageString.
        String urlPuntos = context.getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + userToken + "&action=get_membership_levels" + Utils.getLanguageString();

        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        StringBuilder sb = new StringBuilder();
        String line = null;
        String result = null;

        // A permit-all policy lifts StrictMode's checks for the current thread, and it stays in
        // effect after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        // Permitimos el acceso a la red en el hilo principal
        StrictMode.setThreadPolicy(policy);


        try {
            url = new URL(urlPuntos);
        } catch (MalformedURLException o) {
            Log.d("App", o.getLocalizedMessage());
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException o) {
            Log.d("App", o.getLocalizedMessage());
        }

        try {
            // If the response stream cannot be opened, the method returns at once, leaving the
            // list and cache as they were.
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException io) {
            Log.d("App", io.getLocalizedMessage());
            return;
        }

        // read the response
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException u) {
            Log.d("App", u.getLocalizedMessage());
        }

        try {
            // A newline is appended after every line, so a non-empty body always ends in one extra
            // newline.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            urlConnection.disconnect();
        } catch (IOException ie) {
            Log.d("App", ie.getLocalizedMessage());
        }

        result = sb.toString();

        // An empty body skips parsing, so the list and cache stay unchanged.
        if (!result.equals("")) {
                // Drops the trailing newline added by the read loop.
                result = result.substring(0, result.length() - 1);

                JSONArray jObject = null;
                JSONObject jo;

                // The body must be a JSON array of objects with label, color_default,
                // color_activated, order, min_val and max_val. A missing key or a bad shape throws
                // JSONException, which the caller logs.
                jObject = new JSONArray(result);
                // Another bind's load may already have filled the shared list.
                listaMembresias.clear();
                for (int i = 0; i < jObject.length(); i++) {

                    jo = jObject.getJSONObject(i);
                    final String label = jo.getString("label");
                    final String color_default  = jo.getString("color_default");
                    final String color_activated = jo.getString("color_activated");
                    final Integer order = jo.getInt("order");
                    final Integer min_val = jo.getInt("min_val");
                    final Integer max_val = jo.getInt("max_val");

                    final Membresia membresia = new Membresia(label, color_default, color_activated, order, min_val, max_val);

                    // Written straight away on the current thread; a later matching tier
                    // overwrites it.
                    if ((totalAdquiredPoints >= min_val) && (totalAdquiredPoints <= max_val)) {
                        level_text.setText(label);
                    }

                    // Position i picks the bar, so only the first three entries colour bars. Every
                    // entry is still added to the list.
                    if (i == 0){

                        LayerDrawable seekBarDrawable1 = (LayerDrawable) sb1.getProgressDrawable();
                        Drawable progress = seekBarDrawable1.getDrawable(0);
                        Drawable progressSecondary = seekBarDrawable1.getDrawable(1);

                        context.runOnUiThread(new CustomPointsAccountListTier1Coloring(this, progress, color_default, progressSecondary, color_activated, label, textViewMembresia1, min_val, max_val, tierlevel, order, iv1));

                    }

                    if (i == 1){

                        LayerDrawable seekBarDrawable2 = (LayerDrawable) sb2.getProgressDrawable();
                        Drawable progress2 = seekBarDrawable2.getDrawable(0);
                        Drawable progressSecondary2 = seekBarDrawable2.getDrawable(1);

                        context.runOnUiThread(new CustomPointsAccountListTier2Coloring(this, progress2, color_default, progressSecondary2, color_activated, label, textViewMembresia2, min_val, max_val, tierlevel, order, iv1));


                    }

                    if (i == 2){

                        LayerDrawable seekBarDrawable3 = (LayerDrawable) sb3.getProgressDrawable();
                        Drawable progress3 = seekBarDrawable3.getDrawable(0);
                        Drawable progressSecondary3 = seekBarDrawable3.getDrawable(1);

                        context.runOnUiThread(new CustomPointsAccountListTier3Coloring(this, progress3, color_default, progressSecondary3, color_activated, label, textViewMembresia3, min_val, max_val, tierlevel, order, iv1, level_text));
                    }

                    // Entries are appended in response order, which the order-minus-one lookup in
                    // the animation relies on.
                    listaMembresias.add(membresia);

                }

                // Guardamos la lista de membresias en un archivo local
                try {

                    // Overwrites the private cache file that the offline branch reads back.
                    // Closing the ObjectOutputStream also closes the file stream.
                    FileOutputStream fos = context.openFileOutput("listaMembresias", Context.MODE_PRIVATE);
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(listaMembresias);
                    os.close();

                } catch (FileNotFoundException f) {
                    Log.d("App", f.getLocalizedMessage());
                } catch (IOException i) {
                    Log.d("App", i.getLocalizedMessage());
                }

        }

    }

    /**
     * The UI-thread colouring of tier 1 in CargarMembresias, run through CustomPointsAccountListTier1Coloring.
     */
    void colorTier1(Drawable progress, String color_default, Drawable progressSecondary, String color_activated, String label, TextView textViewMembresia1, Integer min_val, Integer max_val, TextView tierlevel, Integer order, ImageView iv1) {
        progress.setColorFilter(Color.parseColor(color_default), PorterDuff.Mode.SRC);
        progressSecondary.setColorFilter(Color.parseColor(color_activated), PorterDuff.Mode.SRC);
        textViewMembresia1.setText( (label.toLowerCase().substring(0, 1).toUpperCase() + label.toLowerCase().substring(1)) );
        // Unlike offlineMembresias, this also colours the label text with the activated colour.
        textViewMembresia1.setTextColor(Color.parseColor(color_activated));
        // Inclusive bounds; when ranges overlap, the last colouring to run sets tierlevel and the
        // icon tint.
        if ((totalAdquiredPoints >= min_val) && (totalAdquiredPoints <= max_val) ) {
            tierlevel.setText(String.valueOf(order));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                iv1.setImageTintMode(PorterDuff.Mode.SRC_IN);
                iv1.setImageTintList(ColorStateList.valueOf(Color.parseColor(color_activated)));
            }
        }
    }

    /**
     * The UI-thread colouring of tier 2 in CargarMembresias, run through CustomPointsAccountListTier2Coloring.
     */
    void colorTier2(Drawable progress2, String color_default, Drawable progressSecondary2, String color_activated, String label, TextView textViewMembresia2, Integer min_val, Integer max_val, TextView tierlevel, Integer order, ImageView iv1) {
        progress2.setColorFilter(Color.parseColor(color_default), PorterDuff.Mode.SRC);
        progressSecondary2.setColorFilter(Color.parseColor(color_activated), PorterDuff.Mode.SRC);
        textViewMembresia2.setText( (label.toLowerCase().substring(0, 1).toUpperCase() + label.toLowerCase().substring(1)) );
        // Label text takes the activated colour here as well.
        textViewMembresia2.setTextColor(Color.parseColor(color_activated));
        if ((totalAdquiredPoints >= min_val) && (totalAdquiredPoints <= max_val) ) {
            tierlevel.setText(String.valueOf(order));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                iv1.setImageTintMode(PorterDuff.Mode.SRC_IN);
                iv1.setImageTintList(ColorStateList.valueOf(Color.parseColor(color_activated)));
            }
        }
    }

    /**
     * The UI-thread colouring of tier 3 in CargarMembresias, run through CustomPointsAccountListTier3Coloring.
     * That runnable also carries the row's level_text, which the colouring leaves to CargarMembresias.
     */
    void colorTier3(Drawable progress3, String color_default, Drawable progressSecondary3, String color_activated, String label, TextView textViewMembresia3, Integer min_val, Integer max_val, TextView tierlevel, Integer order, ImageView iv1, TextView level_text) {
        progress3.setColorFilter(Color.parseColor(color_default), PorterDuff.Mode.SRC);
        progressSecondary3.setColorFilter(Color.parseColor(color_activated), PorterDuff.Mode.SRC);
        textViewMembresia3.setText((label.toLowerCase().substring(0, 1).toUpperCase() + label.toLowerCase().substring(1)) );
        // Label text takes the activated colour here as well.
        textViewMembresia3.setTextColor(Color.parseColor(color_activated));
        // Same inclusive range test used for the first two tiers.
        if ((totalAdquiredPoints >= min_val) && (totalAdquiredPoints <= max_val) ) {
            tierlevel.setText(String.valueOf(order));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                iv1.setImageTintMode(PorterDuff.Mode.SRC_IN);
                iv1.setImageTintList(ColorStateList.valueOf(Color.parseColor(color_activated)));
            }
        }
    }

    /**
     * Holds the row's widgets plus the row's animation state: icon params, screen size and tier
     * text.
     */
    public static class ViewHolder{
        //Inicialiamos los objetos del holder para la vista principal de Puntos - Componentes de la describir la lealtad del usuario.
        TextView availablePoints;
        TextView tierlevel;
        TextView textViewMembresia1, textViewMembresia2, textViewMembresia3;
        TextView level_text;

        /**
         * Tier order as text, written from the animation thread before parsing.
         */
        String tier_valor;
        /**
         * Reset to 0 on every bind.
         */
        int progressStatus;
        ProgressBar sb1, sb2, sb3;
        ImageView iv1;
        /**
         * Shared by getView and the step handler, which rewrites leftMargin on each message.
         */
        android.widget.LinearLayout.LayoutParams params;
        ListView listHistorialView;

        /**
         * p.x is the screen width in pixels, used for the icon position and the edge clamp.
         */
        Point p;


    }


    @Override
    public int getCount() {
        // Reports at least one row: an empty list gives 1, otherwise the list size.
        return points.size() <= 0 ? 1 : points.size();
    }



}
