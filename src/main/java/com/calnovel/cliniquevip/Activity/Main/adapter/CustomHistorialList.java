/*
 * Shows the loyalty transaction history as a list, one row per LoyaltyTransactions entry, with a
 * localized action label, signed points, a reformatted date and, for euro entries, an amount. Rows
 * are recycled through a ViewHolder kept in the view tag, so each getView call rewrites the fields
 * it handles and clears the amount before setting it. An empty history is counted as one row, and
 * getView returns that row unfilled.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnovel.cliniquevip.DataModel.LoyaltyTransactions.LoyaltyTransactions;
import com.calnovel.cliniquevip.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomHistorialList extends BaseAdapter {


    /**
     * Activity that supplies the layout inflater, the label strings and the colors.
     */
    private Activity context;

    private ArrayList<LoyaltyTransactions> historial;


    public CustomHistorialList(Activity context, ArrayList<LoyaltyTransactions> historial) {
        super();

        this.context = context;

        this.historial = historial;

    }

    /**
     * Caches the four text views of layout_item_historial so a recycled row skips the lookups.
     */
    public static class ViewHolder {



        TextView action,points,date,amount;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // reuse views
        if (rowView == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.layout_item_historial, null,
                    true);


            viewHolder.action = rowView.findViewById(R.id.id_historial_action);
            viewHolder.points = rowView.findViewById(R.id.id_historial_points);
            viewHolder.date = rowView.findViewById(R.id.id_historial_date);
            viewHolder.amount = rowView.findViewById(R.id.id_historial_amount);





            rowView.setTag(viewHolder);


        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The one row of an empty history stays blank
        if (historial.isEmpty()) {
            return rowView;
        }


        //this code sets the values of the objects to values from the arrays
        // A recycled row starts with no amount; only the steps below write one.
        holder.amount.setText("");


        // Each of the five known actions sets the label text and colors the action, points and
        // date views, and leaves the amount view's color alone; 'cancelled' and 'expired' also
        // write '-' as the amount. An action outside these five changes neither the label nor the
        // colors in this call.
        if(    historial.get(position).getAction().equals("winned")){
            holder.action.setText(context.getResources().getString(R.string.win_points));
            holder.action.setTextColor(context.getResources().getColor(R.color.winner_detail));
            holder.points.setTextColor(context.getResources().getColor(R.color.winner_detail));
            holder.date.setTextColor(context.getResources().getColor(R.color.winner_detail));
        }else if(historial.get(position).getAction().equals("pending")) {
            holder.action.setText(context.getResources().getString(R.string.available_points));
            holder.action.setTextColor(context.getResources().getColor(R.color.pendind_detail));
            holder.points.setTextColor(context.getResources().getColor(R.color.pendind_detail));
            holder.date.setTextColor(context.getResources().getColor(R.color.pendind_detail));
        }else if(historial.get(position).getAction().equals("redeemed")) {
            holder.action.setText(context.getResources().getString(R.string.redeemed_points));
            holder.action.setTextColor(context.getResources().getColor(R.color.redeemed_detail));
            holder.points.setTextColor(context.getResources().getColor(R.color.redeemed_detail));
            holder.date.setTextColor(context.getResources().getColor(R.color.redeemed_detail));

        }else if(historial.get(position).getAction().equals("cancelled")){
            holder.action.setText(context.getResources().getString(R.string.cancelled_points));
            holder.action.setTextColor(context.getResources().getColor(R.color.cancelled_detail));
            holder.points.setTextColor(context.getResources().getColor(R.color.cancelled_detail));
            holder.date.setTextColor(context.getResources().getColor(R.color.cancelled_detail));
            holder.amount.setText("-");
        }else if(historial.get(position).getAction().equals("expired")){
            holder.action.setText(context.getResources().getString(R.string.expired_points));
            holder.action.setTextColor(context.getResources().getColor(R.color.expired_detail));
            holder.points.setTextColor(context.getResources().getColor(R.color.expired_detail));
            holder.date.setTextColor(context.getResources().getColor(R.color.expired_detail));


            holder.amount.setText("-");
        }

        // The sign comes from the balance flag, not from the points value: for 120 points,
        // 'positive' gives "+ 120" and any other flag gives "- 120".
        if (historial.get(position).getPBalance().equals("positive")){
            holder.points.setText("+ " + historial.get(position).getPoints().toString());
        }else{
            holder.points.setText("- " + historial.get(position).getPoints().toString());
        }


        // Parses a year-month-day string and prints it as day/month/year, with both formatters
        // using the device's default locale. If parsing fails, the exception is only printed and
        // the date view keeps the text it already had.
        try {
            String date = historial.get(position).getDate();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date dates = formatter.parse(date);
            SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy");
            holder.date.setText(timeFormat.format(dates));
        } catch (final ParseException e) {
            e.printStackTrace();
        }



        // Amount text is written only for euro transactions, with " €" appended; other currencies
        // leave the amount view blank.
        if(historial.get(position).getAction().equals("expired") || historial.get(position).getAction().equals("cancelled") ){
            // amount is already shown as "-"
        }else if(historial.get(position).getCurrency().equals("euro")){
            // The amount is printed through its own toString with no number formatting, followed
            // by a space and the euro sign.
            holder.amount.setText(historial.get(position).getAmount().toString() + " €");
        }


        return rowView;
    }

    /**
     * Returns the position rather than the transaction.
     */
    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public int getCount() {

        // Size 0 reports 1 so the list keeps one blank row; otherwise the count equals the history
        // size.
        if(historial.size () <= 0){

            return 1;
        }else{

            return historial.size();
        }


    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
