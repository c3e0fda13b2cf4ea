/*
 * Holds the views of one points-history row for a RecyclerView: the row container plus text views
 * for the action, date, points and amount. Each view is looked up once by id when the holder is
 * built, so binding code can set the views directly.
 */
package com.calnovel.cliniquevip.Activity.Main.holder;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovel.cliniquevip.R;

public class HolderHistoryPoints extends RecyclerView.ViewHolder {

    public LinearLayout layout;

    public TextView action;
    public TextView date;
    public TextView points;
    public TextView amount;

    private static HolderHistoryPoints instance;

    /**
     * Returns the static instance when it is non-null, otherwise builds a new holder around the
     * given row view.
     */
    public static HolderHistoryPoints getInstance(Activity activity, View view) {
        if( instance == null ) {
            return new HolderHistoryPoints(view);
        } else {
            return instance;
        }
    }

    private HolderHistoryPoints(View view) {
        super(view);

        // Each lookup searches only inside the row view, so every id must exist in the row layout
        // or its field is left null.
        layout = view.findViewById(R.id.id_historial_layout);

        action = view.findViewById(R.id.id_historial_action);
        points = view.findViewById(R.id.id_historial_points);
        date = view.findViewById(R.id.id_historial_date);
        amount = view.findViewById(R.id.id_historial_amount);
    }
}
