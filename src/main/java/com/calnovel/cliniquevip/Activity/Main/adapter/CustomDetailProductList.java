/*
 * Feeds a ListView with one row per PointsProducts entry, showing its name, quantity and signed
 * points, all colored by the entry's action. getView inflates detail_points_product_item only when
 * no recycled row is passed, and keeps the row's three text views in a ViewHolder stored as the
 * row's tag. For an empty list, getCount reports one row and getView returns that row unfilled.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnovel.cliniquevip.DataModel.MyPointsDetails.PointsProducts;
import com.calnovel.cliniquevip.R;

import java.util.ArrayList;

public class CustomDetailProductList extends BaseAdapter {


    /**
     * Activity whose layout inflater builds the rows and whose resources supply the text colors.
     */
    private Activity context;

    /**
     * Read by index in getView; when it is empty, the adapter still counts one row.
     */
    ArrayList<PointsProducts> products;


    public CustomDetailProductList(Activity context, ArrayList<PointsProducts> products) {
        super();

        this.context = context;

        this.products = products;

    }

    /**
     * Caches the row's three text views so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {



        TextView productName,productQuantity,productPoints;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // reuse views
        if (rowView == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.detail_points_product_item, null,
                    true);


            viewHolder.productName = rowView.findViewById(R.id.detail_product_name);
            viewHolder.productQuantity = rowView.findViewById(R.id.detail_product_quantity);
            viewHolder.productPoints = rowView.findViewById(R.id.detail_product_points);





            rowView.setTag(viewHolder);


        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        // The one row of an empty product list stays blank
        if (products.isEmpty()) {
            return rowView;
        }


        //this code sets the values of the objects to values from the arrays
        String points;
        // Only positive values get a '+'; negative numbers already print their own '-', so 50
        // becomes "+50", -20 stays "-20" and 0 shows "0".
        if(    products.get(position).getPoints()>0){
            points = "+";
        }else{
            points = "";
        }
        points = points + products.get(position).getPoints();


        holder.productName.setText(products.get(position).getName());
        holder.productQuantity.setText(String.valueOf(products.get(position).getQty()));
        holder.productPoints.setText(points);

        // 'winned' and 'redeemed' each get their own color, and any other action string falls to
        // the expired color; all three views are recolored on every call, so a recycled row never
        // keeps the previous entry's colors.
        if(products.get(position).getAction().equals("winned")){
            holder.productName.setTextColor(context.getResources().getColor(R.color.winner_detail));
            holder.productQuantity.setTextColor(context.getResources().getColor(R.color.winner_detail));
            holder.productPoints.setTextColor(context.getResources().getColor(R.color.winner_detail));
        }else if(products.get(position).getAction().equals("redeemed")) {
            holder.productName.setTextColor(context.getResources().getColor(R.color.redeemed_detail));
            holder.productQuantity.setTextColor(context.getResources().getColor(R.color.redeemed_detail));
            holder.productPoints.setTextColor(context.getResources().getColor(R.color.redeemed_detail));
        }else{
            holder.productName.setTextColor(context.getResources().getColor(R.color.expired_detail));
            holder.productQuantity.setTextColor(context.getResources().getColor(R.color.expired_detail));
            holder.productPoints.setTextColor(context.getResources().getColor(R.color.expired_detail));

        }


        return rowView;
    }

    /**
     * Returns the position itself, not the PointsProducts entry.
     */
    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public int getCount() {

        // Size 0 reports 1 so the list keeps a single blank row; size 3 reports 3.
        if(products.size () <= 0){

            return 1;
        }else{

            return products.size();
        }


    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
