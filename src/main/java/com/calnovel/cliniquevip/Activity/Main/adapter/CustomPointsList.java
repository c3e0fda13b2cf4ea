/*
 * Binds a loyalty points summary row. getView fills in the point totals, then defers to a
 * main-thread runnable that loads the membership tiers. The tiers come either over HTTP through
 * CargarMembresias or from a serialized file through offlineMembresias; both colour three progress
 * bars and write the current tier's order into the tier text view. A worker thread then reads that
 * order, works out where the acquired points sit inside the tier, updates the label texts through
 * runOnUiThread, and sends one handler message per percent so the main-thread handler fills the
 * bars and moves the marker image. After that, the UI thread loads the transaction history from
 * the network or its cached file into a RecyclerView. The fields listaMembresias, historial,
 * totalAdquiredPoints and backgroundThreadPrimero are shared by every bind, so each deferred step
 * sees the values of the latest bind that wrote them.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Main.Points.WebshoppingActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;
import com.calnovel.cliniquevip.DataModel.LoyaltyPoints.LoyaltyPoints;
import com.calnovel.cliniquevip.DataModel.LoyaltyPoints.Membresia;
import com.calnovel.cliniquevip.DataModel.LoyaltyTransactions.LoyaltyTransactions;
import com.calnovel.cliniquevip.Net.NetworkUtil;
import com.calnovel.cliniquevip.R;
import com.calnovel.cliniquevip.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPointsList extends BaseAdapter {

    /**
     * Activity, not a plain Context, because the adapter needs getLayoutInflater, runOnUiThread,
     * startActivity, private files and shared preferences from it.
     */
    private Activity context;
    /**
     * Rows to show, one LoyaltyPoints per row; getCount and getView index straight into this list.
     */
    private ArrayList<LoyaltyPoints> points;
    /**
     * Raw list of LoyaltyTransactions shared by all binds; CargarHistorial clears and refills it,
     * and the offline branch replaces it with the deserialized cache.
     */
    private ArrayList historial = new ArrayList();
    /**
     * Tier list shared by the handler, the worker thread and the loaders; getView replaces it with
     * a new empty list on every bind, and index i is the tier for bar i+1.
     */
    private ArrayList<Membresia> listaMembresias;
    private Integer totalPoints;
    /**
     * Acquired total of the row bound most recently; the tier range checks and the progress
     * arithmetic all read it later, from other runnables and threads.
     */
    private Integer totalAdquiredPoints;
    /**
     * Worker thread of the latest bind; each bind overwrites it with its own thread just before
     * starting it.
     */
    private Thread backgroundThreadPrimero;


    /**
     * Keeps the given Activity and list as they are; the list is neither copied nor checked for
     * null.
     */
    public CustomPointsList(Activity context, ArrayList<LoyaltyPoints> points) {

        this.context = context;
        this.points = points;

    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so ids are stable only while the list order stays the
        // same.
        return position;
    }

    @Override
    public Object getItem(int position) {

        // Hands back the boxed position itself, not the LoyaltyPoints stored at that position.
        return position;
    }

    @Override
    public int getCount() {

        // An empty list still reports one row, so getView runs for position 0; there points.get(0)
        // throws, the outer catch logs it, and the freshly inflated row is returned without data.
        if (points.size() <= 0) {
            return 1;
        }
        return points.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            // A fresh empty list marks that this bind's tiers are not loaded yet; the handler and
            // the worker thread depend on that emptiness check.
            listaMembresias = new ArrayList<Membresia>();
            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder vh = null;

            // The child views are looked up once per inflated row and cached in the ViewHolder
            // tag; recycled rows reuse them.
            if (view == null) {

                vh = new ViewHolder();
                // With a null root the attach flag has no effect, so the row is inflated without
                // parent layout params.
                view = inflater.inflate(R.layout.layout_item_points, null, true);
                vh.availablePoints = view.findViewById(R.id.id_points_total);
                vh.button = view.findViewById(R.id.appCompatButton_points);
                vh.pointsExpire = view.findViewById(R.id.points_expire);
                vh.pendingPoints = view.findViewById(R.id.pending_points);
                vh.tierlevel = view.findViewById(R.id.tier_level);
                vh.next_level = view.findViewById(R.id.next_level);
                vh.recyclerViewHistorial = view.findViewById(R.id.content_list_historial);
                vh.idDate = view.findViewById(R.id.id_date_layout);
                vh.level_text = view.findViewById(R.id.level_text);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            // The click listener is set on every bind, so a recycled row gets a fresh listener
            // that opens WebshoppingActivity.
            vh.button.setOnClickListener(v -> {
                Intent i = new Intent(v.getContext(), WebshoppingActivity.class);
                context.startActivity(i);
            });
            vh.availablePoints.setText(String.valueOf(points.get(position).getAvailablePoints()));
            // These shared fields are overwritten here and read later by the deferred tier
            // loading, so they end up holding the values of the last row bound.
            totalPoints = points.get(position).getAvailablePoints();
            totalAdquiredPoints = points.get(position).getAcquiredTotaPoints();
            // An empty or null expiry date hides the expiry line; otherwise the date is put into
            // the points_historial_expire format string.
            if (TextUtils.isEmpty(points.get(position).getDateCaducity())) {

                vh.pointsExpire.setVisibility(View.GONE);
            } else {
                vh.pointsExpire.setText(String.format(view.getResources().getString(R.string.points_historial_expire), points.get(position).getDateCaducity()));
            }

            // Replaces the XXX placeholder in whatever text the view holds now, with the row's
            // pending points as a string.
            vh.pendingPoints.setText(((String) vh.pendingPoints.getText()).replaceAll("XXX", points.get(position).getPendingPoints()));
            vh.idDate.setText(points.get(position).getDateUpdatedTransactions());
            // The bars, tier labels and marker are looked up again on each bind and reset to zero
            // progress, so every bind animates from an empty bar.
            vh.sb1 = view.findViewById(R.id.progressBar1);
            vh.sb2 = view.findViewById(R.id.progressBar2);
            vh.sb3 = view.findViewById(R.id.progressBar3);
            vh.sb1.setProgress(0);
            vh.sb2.setProgress(0);
            vh.sb3.setProgress(0);
            vh.textViewMembresia1 = view.findViewById(R.id.textViewMembresia1);
            vh.textViewMembresia2 = view.findViewById(R.id.textViewMembresia2);
            vh.textViewMembresia3 = view.findViewById(R.id.textViewMembresia3);
            vh.iv1 = view.findViewById(R.id.seekImage1);
            // A single LayoutParams object is kept in the holder; the handler changes its
            // leftMargin and reapplies it to move the marker, which starts at the left edge.
            vh.params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            vh.params.leftMargin = 0;
            vh.params.topMargin = 0;
            vh.iv1.setLayoutParams(vh.params);
            vh.p = new Point();
            // p receives the display size in pixels; p.x, the screen width, is the basis of all
            // marker positions.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(vh.p);
            // Each bar gets ten thirty-thirds of the screen width with integer arithmetic; on a
            // 1080 px screen that is 10800 / 33 = 327 px, so the three bars take 981 px.
            vh.sb1.getLayoutParams().width = wm.getDefaultDisplay().getWidth() * 10 / 33;
            vh.sb2.getLayoutParams().width = wm.getDefaultDisplay().getWidth() * 10 / 33;
            vh.sb3.getLayoutParams().width = wm.getDefaultDisplay().getWidth() * 10 / 33;
            vh.progressStatus = 0;
            // A one-element array so the anonymous handler can increment the counter; it counts
            // messages received, and each message advances the active bar by one percent.
            final int[] progressInt = {0};
            ViewHolder finalVh = vh;
            // The handler is bound to the looper of the thread running getView, which is the main
            // thread, so the bar and marker updates below run there even though the messages come
            // from the worker thread.
            final Handler handler = new Handler(Looper.myLooper()) {
                public void handleMessage(Message msg) {
                    // this will run in the thread, which instantiates it
                    progressInt[0]++;

                    // A later bind empties the shared list until its own load fills it again.
                    if (listaMembresias.isEmpty()) {
                        return;
                    }
                    // The tier text holds the order of the tier containing the acquired points,
                    // written by the tier colouring; matching it against entries 0, 1 and 2 picks
                    // which bar animates, and when none match only the counter moves.
                    if (finalVh.tierlevel.getText().equals(listaMembresias.get(0).getOrder().toString())) {
                        finalVh.sb1.setProgress(progressInt[0]);

                        // Marker offset is progress × width / 100 / 3 minus progress × 0.5; at 50
                        // percent on a 1080 px screen that is 180 − 25 = 155 px.
                        double primerValor = (float) progressInt[0] * finalVh.p.x / 100.0F / 3.0F;
                        double segundoValor = progressInt[0] * 0.5;
                        Double dosValores = primerValor - segundoValor;
                        int calculado = dosValores.intValue();
                        // If the offset would leave less room than the marker's width, the marker
                        // is pinned so its right edge meets the screen edge.
                        if ((finalVh.p.x - calculado) < finalVh.iv1.getWidth()) {
                            finalVh.params.leftMargin = finalVh.p.x - finalVh.iv1.getWidth();
                        } else {
                            finalVh.params.leftMargin = calculado;
                        }
                        finalVh.params.topMargin = 0;
                        finalVh.iv1.setLayoutParams(finalVh.params);

                    } else if (finalVh.tierlevel.getText().equals(listaMembresias.get(1).getOrder().toString())) {
                        // In the second tier the first bar is shown full and the second bar
                        // animates.
                        finalVh.sb1.setProgress(100);
                        finalVh.sb2.setProgress(progressInt[0]);
                        double primerValor = (float) progressInt[0] * finalVh.p.x / 100.0F / 3.0F;
                        double segundoValor = progressInt[0] * 0.5;
                        Double dosValores = primerValor - segundoValor;
                        int calculado = dosValores.intValue();
                        if ((finalVh.p.x - calculado) < finalVh.iv1.getWidth()) {
                            finalVh.params.leftMargin = finalVh.p.x - finalVh.iv1.getWidth();
                        } else {
                            // The offset is shifted by one bar width; at 50 percent on 1080 px
                            // with a 327 px bar that is 155 + 327 = 482 px.
                            finalVh.params.leftMargin = calculado + finalVh.sb2.getWidth();
                        }
                        finalVh.params.topMargin = 0;
                        finalVh.iv1.setLayoutParams(finalVh.params);
                    } else if (finalVh.tierlevel.getText().equals(listaMembresias.get(2).getOrder().toString())) {
                        // In the third tier the first two bars are shown full and the third bar
                        // animates.
                        finalVh.sb1.setProgress(100);
                        finalVh.sb2.setProgress(100);
                        finalVh.sb3.setProgress(progressInt[0]);
                        double primerValor = (float) progressInt[0] * finalVh.p.x / 100.0F / 3.0F;
                        double segundoValor = progressInt[0] * 0.5;
                        Double dosValores = primerValor - segundoValor;
                        int calculado = dosValores.intValue();
                        if ((finalVh.p.x - calculado) < finalVh.iv1.getWidth()) {
                            finalVh.params.leftMargin = finalVh.p.x - finalVh.iv1.getWidth();
                        } else {
                            // The offset is shifted by the second and third bar widths plus 8 px.
                            finalVh.params.leftMargin = calculado + finalVh.sb2.getWidth() + finalVh.sb3.getWidth() + 8;
                        }
                        finalVh.params.topMargin = 0;
                        finalVh.iv1.setLayoutParams(finalVh.params);
                    }
                }
            };

            ViewHolder finalVh1 = vh;
            // postDelayed uses the current looper, so this runnable runs later on the main thread
            // after getView has returned the row; the network call inside it therefore runs on the
            // main thread too.
            new Handler().postDelayed(() -> {
                String status = NetworkUtil.getConnectivityStatusString(context);
                // Only these two status strings load from the network and only the third reads the
                // cache; any other string skips both, the tier list stays empty, and the worker
                // thread then fails on its first get and returns.
                if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {

                    Log.d("NET", "We have internet connection. Good to go.");
                    try {
                        // Because this runnable is on the UI thread, the runOnUiThread calls
                        // inside the loaders run at once, so the tier text is set before the
                        // worker thread below reads it.
                        CargarMembresias(finalVh1.sb1, finalVh1.sb2, finalVh1.sb3, finalVh1.textViewMembresia1, finalVh1.textViewMembresia2, finalVh1.textViewMembresia3, finalVh1.availablePoints, finalVh1.tierlevel, finalVh1.iv1, finalVh1.level_text);
                    } catch (JSONException e) {
                        Log.d("App", e.getLocalizedMessage());
                    }
                } else if (status.equals("Not connected to Internet")) {

                    try {
                        // Reads the tier list that CargarMembresias serialized to the private file
                        // listaMembresias; if the file is missing, the exception is logged and the
                        // list stays empty.
                        FileInputStream fis = context.openFileInput("listaMembresias");
                        try {

                            ObjectInputStream ois = new ObjectInputStream(fis);
                            listaMembresias = (ArrayList<Membresia>) ois.readObject();

                            offlineMembresias(finalVh1.sb1, finalVh1.sb2, finalVh1.sb3, finalVh1.textViewMembresia1, finalVh1.textViewMembresia2, finalVh1.textViewMembresia3, finalVh1.availablePoints, finalVh1.tierlevel, finalVh1.iv1, finalVh1.level_text);
                        } catch (JSONException e) {
                            Log.d("App", e.getLocalizedMessage());
                        }
                    } catch (FileNotFoundException e) {
                        Log.d("App", e.getLocalizedMessage());
                    } catch (IOException e) {
                        Log.d("App", e.getLocalizedMessage());
                    } catch (ClassNotFoundException e) {
                        Log.d("App", e.getLocalizedMessage());
                    }
                }
                // One worker thread per bind computes the position inside the current tier and
                // then drives the animation by messages.
                backgroundThreadPrimero = new Thread(() -> {
                    Integer diferenciaLevel;
                    Integer calculo;
                    double division;
                    try {

                        // The tier order is read back as text from the tier view; a non-numeric
                        // text makes parseInt throw, and the catch ends the thread before any
                        // animation or history load.
                        finalVh1.tier_valor = String.valueOf(finalVh1.tierlevel.getText());
                        // Tier order is 1-based, so order − 1 indexes the list; with min 0, max
                        // 500 and 200 acquired points, the difference is 200, the span 500 and the
                        // fraction 0.4.
                        diferenciaLevel = totalAdquiredPoints - listaMembresias.get(Integer.parseInt(finalVh1.tier_valor) - 1).getMin_val();
                        calculo = (listaMembresias.get(Integer.parseInt(finalVh1.tier_valor) - 1).getMax_val() - listaMembresias.get(Integer.parseInt(finalVh1.tier_valor) - 1).getMin_val());
                        division = (double) diferenciaLevel / (double) (calculo);


                    } catch (Exception e) {
                        Log.d("App", e.getLocalizedMessage());
                        return;
                    }
                    try {
                        double nextLevelStatusPercent = division * 100;
                        String nextLevelText = (String) finalVh1.next_level.getText();
                        // XXXX becomes the points left to the tier maximum, span minus difference;
                        // with the numbers above, 500 − 200 = 300.
                        nextLevelText = nextLevelText.replaceAll("XXXX", String.valueOf(calculo - diferenciaLevel));
                        try {
                            // YYYY becomes the label at index order, the next tier; for the last
                            // tier that index is past the end, the exception is logged, and YYYY
                            // stays in the text.
                            nextLevelText = nextLevelText.replaceAll("YYYY", listaMembresias.get(Integer.parseInt(finalVh1.tier_valor)).getLabel());
                        } catch (Exception ex) {
                            Log.d("App", ex.getLocalizedMessage());
                        }
                        // Read here, as the bar's values were: a later bind may empty the list before the UI thread runs.
                        String label = listaMembresias.get(Integer.parseInt(finalVh1.tier_valor) - 1).getLabel();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalVh1.level_text.setText(label);
                            }
                        });
                        String finalNextLevelText = nextLevelText;
                        // For a tier whose order is 3 the next-level line is hidden; for any other
                        // order the substituted text is shown.
                        if (listaMembresias.get(Integer.parseInt(finalVh1.tier_valor)-1).getOrder()!=3) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalVh1.next_level.setText(finalNextLevelText);
                                }

                            });
                        }else {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalVh1.next_level.setVisibility(View.GONE);

                                }

                            });
                        }
                        // The loop runs from 0 to the percent inclusive, sleeping 13 ms per step;
                        // at 40 percent that is 41 messages over about 533 ms, leaving the active
                        // bar at 41.
                        for (double i = 0; i <= nextLevelStatusPercent; i = i + 1) {
                            try {
                                Thread.sleep(13);
                                handler.sendMessage(handler.obtainMessage());
                            } catch (Throwable t) {
                                Log.d("App", t.getLocalizedMessage());
                            }
                        }
                        if (backgroundThreadPrimero.isAlive()) {
                            backgroundThreadPrimero.interrupt();
                        }

                        // History is loaded only after the animation loop finishes, back on the UI
                        // thread, so with a network connection CargarHistorial's request runs on
                        // the main thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String status = NetworkUtil.getConnectivityStatusString(context);
                                if (status.equals("Wifi enabled") || status.equals("Mobile data enabled")) {

                                    Log.d("NET", "We have internet connection. Good to go.");
                                    try {
                                        CargarHistorial();
                                    } catch (JSONException e) {
                                        Log.d("App", e.getLocalizedMessage());
                                    }
                                } else if (status.equals("Not connected to Internet")) {

                                    try {
                                        // Reads the transaction list cached by CargarHistorial; a
                                        // missing or unreadable file is logged and historial keeps
                                        // its previous contents.
                                        FileInputStream fis = context.openFileInput("historial");
                                        try {
                                            ObjectInputStream ois = new ObjectInputStream(fis);
                                            historial = (ArrayList) ois.readObject();

                                        } catch (FileNotFoundException e) {
                                            Log.d("App", e.getLocalizedMessage());
                                        } catch (IOException e) {
                                            Log.d("App", e.getLocalizedMessage());
                                        } catch (ClassNotFoundException e) {
                                            Log.d("App", e.getLocalizedMessage());
                                        }
                                    } catch (FileNotFoundException e) {
                                        Log.d("App", e.getLocalizedMessage());
                                    }
                                }
                                // The RecyclerView gets a new adapter and layout manager only when
                                // there is history; with an empty list it keeps whatever it showed
                                // before.
                                if (!historial.isEmpty()) {
                                    HistoryPointsListAdapter historyAdapter = new HistoryPointsListAdapter(context, historial);
                                    finalVh1.recyclerViewHistorial.setAdapter(historyAdapter);
                                    finalVh1.recyclerViewHistorial.setLayoutManager(new LinearLayoutManager(context));
                                    finalVh1.recyclerViewHistorial.setItemAnimator(new DefaultItemAnimator());
                                }
                            }

                        });
                    } catch (Exception e) {
                        Log.d("App", e.getLocalizedMessage());
                    }
                });
                backgroundThreadPrimero.start();
            }, 10);

            return view;

        } catch (Exception e) {
            Log.d("App", e.getLocalizedMessage());
        }
        return view;
    }

    /**
     * Applies the cached tiers in list order: entries 0, 1 and 2 colour bars one to three, and any
     * entry whose inclusive min–max range holds the acquired total sets the tier label.
     */
    private void offlineMembresias(ProgressBar sb1, ProgressBar sb2, ProgressBar sb3, TextView textViewMembresia1, TextView textViewMembresia2, TextView textViewMembresia3, TextView points_total, TextView level, ImageView seekImage, TextView level_text) throws JSONException {
        int i = 0;
        while (i < listaMembresias.size()) {

            Membresia membresia = listaMembresias.get(i);
            // Both bounds are inclusive, so with ranges 0–500 and 500–1000 a total of 500 matches
            // both, and the later entry's label wins.
            if (totalAdquiredPoints >= membresia.getMin_val() && totalAdquiredPoints <= membresia.getMax_val()) {
                level_text.setText(membresia.getLabel());

            }
            if (i == 0) {
                // Layer 0 of the bar's drawable is taken as the background and layer 1 as the
                // progress fill; the cast requires the bar's progress drawable to be a
                // LayerDrawable.
                LayerDrawable layer = (LayerDrawable) sb1.getProgressDrawable();
                Drawable background = layer.getDrawable(0);
                Drawable progress = layer.getDrawable(1);
                // The caller is on the UI thread, so runOnUiThread runs this block immediately,
                // inside the loop iteration.
                context.runOnUiThread(() -> {
                    // SRC mode replaces the layer's pixels with the parsed colour;
                    // Color.parseColor throws on a string it cannot parse.
                    background.setColorFilter(Color.parseColor(membresia.getColor_default()), PorterDuff.Mode.SRC);
                    progress.setColorFilter(Color.parseColor(membresia.getColor_activated()), PorterDuff.Mode.SRC);
                    // The label is lower-cased and its first letter upper-cased, so GOLD becomes
                    // Gold; an empty label makes substring throw.
                    textViewMembresia1.setText(membresia.getLabel().toLowerCase().substring(0, 1).toUpperCase() + membresia.getLabel().toLowerCase().substring(1));
                    if (totalAdquiredPoints >= membresia.getMin_val() && totalAdquiredPoints <= membresia.getMax_val()) {
                        // The tier text receives the matching tier's order, which the handler and
                        // worker thread later compare and parse.
                        level.setText(String.valueOf(membresia.getOrder()));
                        // Image tint mode and tint list need API 21, so older devices keep the
                        // marker's own colours.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekImage.setImageTintMode(PorterDuff.Mode.SRC_IN);
                            seekImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(membresia.getColor_activated())));
                        }
                    }
                });
            }
            // Same colouring for the second bar from the second cached tier.
            if (i == 1) {
                LayerDrawable layer1 = (LayerDrawable) sb2.getProgressDrawable();
                Drawable background = layer1.getDrawable(0);
                Drawable progress = layer1.getDrawable(1);
                context.runOnUiThread(() -> {
                    background.setColorFilter(Color.parseColor(membresia.getColor_default()), PorterDuff.Mode.SRC);
                    progress.setColorFilter(Color.parseColor(membresia.getColor_activated()), PorterDuff.Mode.SRC);
                    textViewMembresia2.setText(membresia.getLabel().toLowerCase().substring(0, 1).toUpperCase() + membresia.getLabel().toLowerCase().substring(1));
                    if (totalAdquiredPoints >= membresia.getMin_val() && totalAdquiredPoints <= membresia.getMax_val()) {
                        level.setText(String.valueOf(membresia.getOrder()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekImage.setImageTintMode(PorterDuff.Mode.SRC_IN);
                            seekImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(membresia.getColor_activated())));
                        }
                    }
                });
            }
            // Same colouring for the third bar; entries after the third only affect the tier
            // label.
            if (i == 2) {
                LayerDrawable layer2 = (LayerDrawable) sb3.getProgressDrawable();
                Drawable background = layer2.getDrawable(0);
                Drawable progress = layer2.getDrawable(1);

                context.runOnUiThread(() -> {
                    background.setColorFilter(Color.parseColor(membresia.getColor_default()), PorterDuff.Mode.SRC);
                    progress.setColorFilter(Color.parseColor(membresia.getColor_activated()), PorterDuff.Mode.SRC);
                    textViewMembresia3.setText(membresia.getLabel().toLowerCase().substring(0, 1).toUpperCase() + membresia.getLabel().toLowerCase().substring(1));
                    if (totalAdquiredPoints >= membresia.getMin_val() && totalAdquiredPoints <= membresia.getMax_val()) {
                        level.setText(String.valueOf(membresia.getOrder()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            seekImage.setImageTintMode(PorterDuff.Mode.SRC_IN);
                            seekImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(membresia.getColor_activated())));
                        }
                    }
                });
            }

            i++;
        }
    }

    /**
     * Fetches the tier list for the stored customer, colours the three bars as each entry is
     * parsed, rebuilds the shared tier list in response order, and caches it to a private file.
     */
    private void CargarMembresias(ProgressBar sb1, ProgressBar sb2, ProgressBar sb3, TextView textViewMembresia1, TextView textViewMembresia2, TextView textViewMembresia3, TextView points_total, TextView level, ImageView seekImage, TextView level_text) throws JSONException {

        // The customer token comes from a Gson-serialized list under the Userdata key; get(0)
        // requires at least one stored entry, and the null check covers only a null first element.
        SharedPreferences pref = context.getSharedPreferences("Userdata", context.MODE_PRIVATE);
        List<Userdata> listUserdata = new ArrayList<Userdata>();
        BufferedInputStream is = null;
        String json = pref.getString("Userdata", null);
        if (json != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> values = new Gson().fromJson(json, type);
            listUserdata.clear();
            listUserdata.addAll(values);
        }
        String customerToken = "";
        if ((listUserdata.get(0)) != null) {
            customerToken = (listUserdata.get(0)).getToken();
        }
        String appCode = context.getResources().getString(R.string.appcode);
        // The request URL is the historial_request_url resource followed by the app code, the
        // customer token, the membership action and the language string from Utils.
        String membershipLevelsUrl = context.getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerToken + "&action=get_membership_levels" + Utils.getLanguageString();

        StringBuilder sb = null;
        String result = null;

        // Permitting everything on the calling thread's StrictMode policy lets the blocking
        // request below run there; the relaxed policy stays in place for that thread afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = null;
        try {
            url = new URL(membershipLevelsUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If opening the response stream fails, the method returns early and the shared tier list
        // keeps whatever it held.
        try {
            is = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        sb = new StringBuilder();
        String line = null;
        try {
            // Each line read gets a newline appended, so the text always ends in one extra newline
            // when anything was read.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = sb.toString();
//JSON
        if (!result.equals("")) {
            result = result.substring(0, result.length() - 1);

            // The body must be a JSON array of objects with label, color_default, color_activated,
            // order, min_val and max_val; a missing key throws JSONException to the caller.
            JSONArray jdata = new JSONArray(result);
            // Another bind's load may already have filled the shared list.
            listaMembresias.clear();
            for (int i = 0; i < jdata.length(); i++) {

                JSONObject jsonData = jdata.getJSONObject(i);
                String label = jsonData.getString("label");
                String color_default = jsonData.getString("color_default");
                String color_activated = jsonData.getString("color_activated");
                Integer order = jsonData.getInt("order");

                Integer min_val = jsonData.getInt("min_val");
                Integer max_val = jsonData.getInt("max_val");

                Membresia membresia = new Membresia(label, color_default, color_activated, order, min_val, max_val);
                // Inclusive range test; when ranges share a boundary value, the later entry's
                // label is the one left showing.
                if (totalAdquiredPoints >= min_val && totalAdquiredPoints <= max_val) {
                    level_text.setText(label);

                }
                if (i == 0) {
                    LayerDrawable pro = (LayerDrawable) sb1.getProgressDrawable();
                    Drawable progressDrawableLayer1 = pro.getDrawable(0);
                    Drawable progressDrawableLayer2 = pro.getDrawable(1);

                    // Posts the first bar's colouring; since this runs on the UI thread it
                    // executes before the next entry is parsed.
                    context.runOnUiThread(new CustomPointsListTier1Coloring(this, progressDrawableLayer1, color_default, progressDrawableLayer2, color_activated, label, textViewMembresia1, min_val, max_val, level, order, seekImage));
                }
                if (i == 1) {
                    LayerDrawable pro1 = (LayerDrawable) sb2.getProgressDrawable();
                    Drawable progressDrawableLayer1 = pro1.getDrawable(0);
                    Drawable progressDrawableLayer2 = pro1.getDrawable(1);

                    context.runOnUiThread(new CustomPointsListTier2Coloring(this, progressDrawableLayer1, color_default, progressDrawableLayer2, color_activated, label, textViewMembresia2, min_val, max_val, level, order, seekImage));
                }
                if (i == 2) {
                    LayerDrawable pro2 = (LayerDrawable) sb3.getProgressDrawable();
                    Drawable progressDrawableLayer1 = pro2.getDrawable(0);
                    Drawable progressDrawableLayer2 = pro2.getDrawable(1);

                    context.runOnUiThread(new CustomPointsListTier3Coloring(this, progressDrawableLayer1, color_default, progressDrawableLayer2, color_activated, label, textViewMembresia3, min_val, max_val, level, order, seekImage));
                }
                // Each entry is appended after its bar is coloured, so list index i always matches
                // bar i+1 and the handler's get(0) to get(2).
                listaMembresias.add(membresia);
            }
            FileOutputStream fos = null;
            try {
                // Overwrites the cache that the offline branch of getView reads; it is written
                // only after a non-empty response parsed without error.
                fos = context.openFileOutput("listaMembresias", context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(listaMembresias);
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the customer's loyalty transactions, refills the shared history list and caches it
     * for offline use; the list is cleared first, so a failed request leaves it empty.
     */
    public void CargarHistorial() throws JSONException {

        historial.clear();

        SharedPreferences pref = context.getSharedPreferences("Userdata", context.MODE_PRIVATE);
        List<Userdata> listUserdata = new ArrayList<Userdata>();
        BufferedInputStream is = null;
        String json = pref.getString("Userdata", null);
        if (json != null) {
            Type type = new TypeToken<ArrayList<Userdata>>() {
            }.getType();
            List<Userdata> values = new Gson().fromJson(json, type);
            listUserdata.clear();
            listUserdata.addAll(values);
        }
        String customerToken = "";
        if ((listUserdata.get(0)) != null) {
            customerToken = (listUserdata.get(0)).getToken();
        }
        String appCode = context.getResources().getString(R.string.appcode);
        // Same base URL, app code and token as the tier request, but with the transactions action
        // and no language string.
        String historialRequestUrl = context.getResources().getString(R.string.historial_request_url) + appCode + "&customer_token=" + customerToken + "&action=get_transactions";

        StringBuilder sb = null;
        String result = null;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        URL url = null;
        try {
            url = new URL(historialRequestUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = sb.toString();
//JSON
        result = result.substring(0, Math.max(0, result.length() - 1));

        // The body must be an object with a loyalty_transactions array; each element needs all
        // thirteen keys read below, or getInt or getString throws.
        JSONObject productos = new JSONObject(result);
        JSONArray jdata = productos.getJSONArray("loyalty_transactions");
        for (int i = 0; i < jdata.length(); i++) {

            JSONObject jsonData = jdata.getJSONObject(i);

            Integer order_id = jsonData.getInt("order_id");
            String date = jsonData.getString("date");
            String brand = jsonData.getString("brand");
            String customer_token = jsonData.getString("customer_token");
            String loyalty_program = jsonData.getString("loyalty_program");
            Integer amount = jsonData.getInt("amount");
            Integer points = jsonData.getInt("points");
            String p_balance = jsonData.getString("p_balance");
            String currency = jsonData.getString("currency");
            String action = jsonData.getString("action");
            String store = jsonData.getString("store");
            String status = jsonData.getString("status");
            String expire_points_date = jsonData.getString("expire_points_date");

            LoyaltyTransactions loyaltyTransactions = new LoyaltyTransactions(order_id, date, brand, customer_token, loyalty_program, amount, points, p_balance, currency, action, store, status, expire_points_date);
            // Transactions are kept in response order.
            historial.add(loyaltyTransactions);

        }
        FileOutputStream fos = null;
        try {
            // Overwrites the history cache that getView's offline branch deserializes into
            // historial.
            fos = context.openFileOutput("historial", context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(historial);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The UI-thread colouring of tier 1 in CargarMembresias, run through CustomPointsListTier1Coloring.
     */
    void colorTier1(Drawable progressDrawableLayer1, String color_default, Drawable progressDrawableLayer2, String color_activated, String label, TextView textViewMembresia1, Integer min_val, Integer max_val, TextView level, Integer order, ImageView seekImage) {
        // Background layer 0 takes the tier's default colour and progress layer 1 its activated
        // colour.
        progressDrawableLayer1.setColorFilter(Color.parseColor(color_default), PorterDuff.Mode.SRC);
        progressDrawableLayer2.setColorFilter(Color.parseColor(color_activated), PorterDuff.Mode.SRC);
        textViewMembresia1.setText(label.toLowerCase().substring(0, 1).toUpperCase() + label.toLowerCase().substring(1));
        // Unlike the offline path, the online colouring also sets the tier name's text colour to
        // the activated colour.
        textViewMembresia1.setTextColor(Color.parseColor(color_activated));
        // For the tier whose inclusive range holds the acquired total, the tier text takes its
        // order and the marker is tinted with the activated colour.
        if (totalAdquiredPoints >= min_val && totalAdquiredPoints <= max_val) {
            level.setText(String.valueOf(order));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekImage.setImageTintMode(PorterDuff.Mode.SRC_IN);
                seekImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(color_activated)));
            }
        }
    }

    /**
     * The UI-thread colouring of tier 2 in CargarMembresias, run through CustomPointsListTier2Coloring.
     */
    void colorTier2(Drawable progressDrawableLayer1, String color_default, Drawable progressDrawableLayer2, String color_activated, String label, TextView textViewMembresia2, Integer min_val, Integer max_val, TextView level, Integer order, ImageView seekImage) {
        progressDrawableLayer1.setColorFilter(Color.parseColor(color_default), PorterDuff.Mode.SRC);
        progressDrawableLayer2.setColorFilter(Color.parseColor(color_activated), PorterDuff.Mode.SRC);
        // Same capitalisation as tier 1, so a label of SILVER shows as Silver.
        textViewMembresia2.setText(label.toLowerCase().substring(0, 1).toUpperCase() + label.toLowerCase().substring(1));
        textViewMembresia2.setTextColor(Color.parseColor(color_activated));
        // This runs after tier 1's colouring, so on a shared boundary total tier 2 overwrites the
        // order and tint set by tier 1.
        if (totalAdquiredPoints >= min_val && totalAdquiredPoints <= max_val) {
            level.setText(String.valueOf(order));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekImage.setImageTintMode(PorterDuff.Mode.SRC_IN);
                seekImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(color_activated)));
            }
        }
    }

    /**
     * The UI-thread colouring of tier 3 in CargarMembresias, run through CustomPointsListTier3Coloring.
     */
    void colorTier3(Drawable progressDrawableLayer1, String color_default, Drawable progressDrawableLayer2, String color_activated, String label, TextView textViewMembresia3, Integer min_val, Integer max_val, TextView level, Integer order, ImageView seekImage) {
        progressDrawableLayer1.setColorFilter(Color.parseColor(color_default), PorterDuff.Mode.SRC);
        progressDrawableLayer2.setColorFilter(Color.parseColor(color_activated), PorterDuff.Mode.SRC);
        // Same capitalisation; an empty label makes substring throw on the UI thread.
        textViewMembresia3.setText(label.toLowerCase().substring(0, 1).toUpperCase() + label.toLowerCase().substring(1));
        textViewMembresia3.setTextColor(Color.parseColor(color_activated));
        // Runs last of the three, so on a total at the boundary of tiers 2 and 3 the tier text
        // ends up as tier 3's order.
        if (totalAdquiredPoints >= min_val && totalAdquiredPoints <= max_val) {
            level.setText(String.valueOf(order));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekImage.setImageTintMode(PorterDuff.Mode.SRC_IN);
                seekImage.setImageTintList(ColorStateList.valueOf(Color.parseColor(color_activated)));
            }
        }
    }

    /**
     * Holds the views found at inflation, plus per-bind state the handler and worker thread share:
     * the marker LayoutParams, the display size and the tier order text.
     */
    public static class ViewHolder {
        TextView pendingPoints;
        TextView availablePoints;
        TextView pointsExpire;
        TextView tierlevel;
        TextView next_level;
        TextView idDate;
        TextView level_text;
        RecyclerView recyclerViewHistorial;
        Button button;
        TextView textViewMembresia1, textViewMembresia2, textViewMembresia3;
        ProgressBar sb1, sb2, sb3;
        int progressStatus;
        /**
         * One instance per holder; the handler changes its leftMargin and reapplies it to move the
         * marker.
         */
        LinearLayout.LayoutParams params;
        /**
         * Display size in pixels, filled on every bind; x is the width used for bar widths and
         * marker offsets.
         */
        Point p;
        ImageView iv1;

        /**
         * The tier order read from the tier text by the worker thread and parsed to index the tier
         * list.
         */
        String tier_valor;
    }
}
