/*
 * Holds the views of one store row for a RecyclerView: text views for the name, address, phone and
 * distance, plus a container layout. Each view is found once by id when the holder is built, so
 * binding code can fill the views directly.
 */
package com.calnovel.cliniquevip.Activity.Main.holder;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovel.cliniquevip.R;

public class HolderStore extends RecyclerView.ViewHolder {

    public TextView idMapaName;
    public TextView idMapaAddress;
    public TextView idMapaPhone;
    public TextView idMapaDistancia;
    public LinearLayout idStore;

    private static HolderStore instance;

    /**
     * Returns the static instance when it is non-null, otherwise builds a new holder around the
     * given row view.
     */
    public static HolderStore getInstance(Activity activity, View view) {
        if(instance == null) {
            return new HolderStore(view);
        }
        else return instance;
    }

    private HolderStore(View view) {
        super(view);

        idMapaName = view.findViewById(R.id.id_mapa_name);
        idMapaAddress = view.findViewById(R.id.id_mapa_address);
        idMapaPhone = view.findViewById(R.id.id_mapa_phone);
        idMapaDistancia = view.findViewById(R.id.id_mapa_distancia);
        // The container field is looked up with id_points_layout_right, so the store row layout
        // must provide a view with that id or the field stays null.
        idStore = view.findViewById(R.id.id_points_layout_right);

    }
}
