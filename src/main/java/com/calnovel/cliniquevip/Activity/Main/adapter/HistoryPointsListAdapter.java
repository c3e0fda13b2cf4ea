/*
 * Shows a list of loyalty transactions, one row each, and opens DetailsHistorialActivity with that
 * transaction's fields when a row is tapped. Binding clears the amount and then runs the action,
 * points, date, amount and click steps in a fixed order. The action step picks the label and one
 * colour for the action, points and date texts, and writes "-" as the amount for cancelled or
 * expired rows. Dates arrive as yyyy-MM-dd and are shown and passed on as dd/MM/yyyy.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovel.cliniquevip.Activity.Main.Points.DetailsHistorialActivity;
import com.calnovel.cliniquevip.Activity.Main.holder.HolderHistoryPoints;
import com.calnovel.cliniquevip.DataModel.LoyaltyTransactions.LoyaltyTransactions;
import com.calnovel.cliniquevip.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryPointsListAdapter extends RecyclerView.Adapter<HolderHistoryPoints> {
    private Activity activity;
    /**
     * The row count comes from this list, and a null list gives zero rows.
     */
    private ArrayList<LoyaltyTransactions> historial;

    public HistoryPointsListAdapter(Activity activity, ArrayList<LoyaltyTransactions> historial) {
        this.activity = activity;
        this.historial = historial;
    }

    @Override
    public HolderHistoryPoints onCreateViewHolder(ViewGroup parent, int viewType) {
        return getHolderHistoryPoints(getView(parent));
    }

    @Override
    public void onBindViewHolder(HolderHistoryPoints holder, int position) {
        setViews(holder, position);
    }

    @Override
    public int getItemCount() {
        return historial != null ? historial.size() : 0;
    }

    private View getView(ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(R.layout.layout_item_historial, parent, false);
    }

    private HolderHistoryPoints getHolderHistoryPoints(View view) {
        return HolderHistoryPoints.getInstance(activity, view);
    }

    private LoyaltyTransactions getLoyaltyTransactions(int position) {
        // Returns null only for an empty list, and RecyclerView binds no position in that case.
        return getItemCount() > 0 ? historial.get(position) : null;
    }

    private void setViews(HolderHistoryPoints holder, int position) {

        // This local shadows the field of the same name, so the steps below see only this one
        // transaction.
        LoyaltyTransactions historial = getLoyaltyTransactions(position);

        // setAction has to run before setAmount. For cancelled and expired it writes "-" into
        // amount, and setAmount skips exactly those two actions, so the dash stays.
        // A recycled row starts with no amount; only those two steps write one.
        holder.amount.setText("");
        setAction(holder, historial);

        setPoints(holder, historial);

        setDate(holder, historial);

        setAmount(holder, historial);

        setOnClick(holder, historial);
    }

    private void setAction(HolderHistoryPoints holder, LoyaltyTransactions historial){

        String acc;
        // A null action is mapped to "" because a switch on a null String throws
        // NullPointerException.
        if (historial.getAction() != null){
            acc = historial.getAction();
        }else {
            acc = "";
        }

        // An action matching no case, including "", leaves the label and colours as they were, so
        // a recycled row keeps the previous item's look.
        switch (acc){
            case "winned":
                holder.action.setText(activity.getResources().getString(R.string.win_points));
                holder.action.setTextColor(activity.getResources().getColor(R.color.winner_detail));
                holder.points.setTextColor(activity.getResources().getColor(R.color.winner_detail));
                holder.date.setTextColor(activity.getResources().getColor(R.color.winner_detail));
                break;
            case "pending":
                holder.action.setText(activity.getResources().getString(R.string.available_points));
                holder.action.setTextColor(activity.getResources().getColor(R.color.pendind_detail));
                holder.points.setTextColor(activity.getResources().getColor(R.color.pendind_detail));
                holder.date.setTextColor(activity.getResources().getColor(R.color.pendind_detail));
                break;
            case "redeemed":
                holder.action.setText(activity.getResources().getString(R.string.redeemed_points));
                holder.action.setTextColor(activity.getResources().getColor(R.color.redeemed_detail));
                holder.points.setTextColor(activity.getResources().getColor(R.color.redeemed_detail));
                holder.date.setTextColor(activity.getResources().getColor(R.color.redeemed_detail));
                break;
            case "cancelled":
                holder.action.setText(activity.getResources().getString(R.string.cancelled_points));
                holder.action.setTextColor(activity.getResources().getColor(R.color.cancelled_detail));
                holder.points.setTextColor(activity.getResources().getColor(R.color.cancelled_detail));
                holder.date.setTextColor(activity.getResources().getColor(R.color.cancelled_detail));
                holder.amount.setText("-");
                break;
            case "expired":
                holder.action.setText(activity.getResources().getString(R.string.expired_points));
                holder.action.setTextColor(activity.getResources().getColor(R.color.expired_detail));
                holder.points.setTextColor(activity.getResources().getColor(R.color.expired_detail));
                holder.date.setTextColor(activity.getResources().getColor(R.color.expired_detail));
                holder.amount.setText("-");
                break;
        }
    }

    private void setPoints(HolderHistoryPoints holder, LoyaltyTransactions historial){
        // The sign depends only on getPBalance being exactly "positive". For 50 points that gives
        // "+ 50", and any other balance value gives "- 50".
        String puntos = "- "+ historial.getPoints();
        if (historial.getPBalance().equals("positive")){
            puntos = "+ "+ historial.getPoints();
        }
        holder.points.setText(puntos);
    }

    private void setDate(HolderHistoryPoints holder, LoyaltyTransactions historial){
        try {
            String s = historial.getDate();
            // parse reads from the start of the string and ignores any trailing text, so a value
            // with a time after the day still parses. On a ParseException the date text is left
            // unchanged and the message is logged.
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(s);
            SimpleDateFormat sdfOutPutToSend = new SimpleDateFormat("dd/MM/yyyy");
            holder.date.setText(sdfOutPutToSend.format(d));
        } catch (ParseException e) {
            Log.d("App", e.getLocalizedMessage());
        }

    }

    private void setAmount(HolderHistoryPoints holder, LoyaltyTransactions historial){


        // An amount is written only when the action is non-null, is neither expired nor cancelled,
        // and the currency is "euro"; otherwise amount is not touched here and stays "-" or blank.
        if (historial.getAction() != null && !historial.getAction().equals("expired")
                && !historial.getAction().equals("cancelled")){
            if (historial.getCurrency().equals("euro")){
                // The amount's toString is followed by a space and the euro sign. A currency other
                // than "euro" writes nothing, so the row keeps the blank set in setViews.
                String cantidad = historial.getAmount().toString()+" \u20ac";
                holder.amount.setText(cantidad);
            }

        }

    }

    private void setOnClick(HolderHistoryPoints holder, LoyaltyTransactions loyaltyTransactions) {
       // The listener captures the transaction bound now, and each rebind replaces it, so a tap
       // always opens the row's current item.
       holder.layout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               Intent i = new Intent(activity, DetailsHistorialActivity.class);

               // The date is reformatted the same way as in setDate. If parsing fails, the raw
               // string is sent unchanged.
               String s = loyaltyTransactions.getDate();
               try {
                   Date d = new SimpleDateFormat("yyyy-MM-dd").parse(s);
                   SimpleDateFormat sdfOutPutToSend = new SimpleDateFormat("dd/MM/yyyy");
                   s = sdfOutPutToSend.format(d);
               } catch (ParseException e) {
                   Log.d("App", e.getLocalizedMessage());
               }

               // orderId, amount and points go through toString, while the other fields are passed
               // as they are. The amount is passed even for cancelled, expired or non-euro
               // transactions, where the row itself shows "-" or nothing.
               i.putExtra("order", loyaltyTransactions.getOrderId().toString());
               i.putExtra("date", s);
               i.putExtra("amount", loyaltyTransactions.getAmount().toString());
               i.putExtra("currency", loyaltyTransactions.getCurrency());
               i.putExtra("action", loyaltyTransactions.getAction());
               i.putExtra("points", loyaltyTransactions.getPoints().toString());
               i.putExtra("store", loyaltyTransactions.getStore());
               i.putExtra("status", loyaltyTransactions.getStatus());
               i.putExtra("expiredpointsdate", loyaltyTransactions.getExpirePointsDate());
               activity.startActivity(i);
           }
       });
    }


}
