/*
 * Fills each store row with the store's name, its address, its phone with every "0034" removed,
 * and a distance read from a separate distances list at the same position. The stores list sets
 * the row count, and a null list counts as zero rows. Tapping a row casts the host activity to
 * StoresActivity and passes the bound store to goToStore.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovel.cliniquevip.Activity.Main.holder.HolderStore;
import com.calnovel.cliniquevip.Activity.maps.StoresActivity;
import com.calnovel.cliniquevip.DataModel.Stores.Stores;
import com.calnovel.cliniquevip.R;

import java.util.ArrayList;

public class CustomStoreListAdapter extends RecyclerView.Adapter<HolderStore> {
    private Activity activity;
    private ArrayList<Stores> stores;
    /**
     * Read at the same index as stores, so it needs at least as many entries as stores. Each entry
     * must be a Float for the cast in setViews to unbox.
     */
    private ArrayList distances;

    public CustomStoreListAdapter(Activity activity, ArrayList<Stores> stores, ArrayList distances) {
        this.activity = activity;
        this.stores = stores;
        this.distances = distances;
    }

    @Override
    public HolderStore onCreateViewHolder(ViewGroup parent, int viewType) {
        return getHolderStore(getView(parent));
    }

    @Override
    public void onBindViewHolder(HolderStore holder, int position) {
        setViews(holder, position);
    }

    @Override
    public int getItemCount() {
        return stores != null ? stores.size() : 0;
    }

    private View getView(ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(R.layout.layout_item_stores, parent, false);
    }

    private HolderStore getHolderStore(View view) {
        return HolderStore.getInstance(activity, view);
    }

    private Stores getStore(int position) {
        return getItemCount() > 0 ? stores.get(position) : null;
    }

    private void setViews(HolderStore holder, int position) {

        Stores store = getStore(position);
        holder.idMapaName.setText(store.getName());
        holder.idMapaAddress.setText(store.getAddress());

        // replaceAll removes every occurrence of "0034", not just a leading one: "0034600123456"
        // becomes "600123456".
        String phone = store.getPhone().replaceAll("0034","");

        holder.idMapaPhone.setText(phone);

        holder.idStore.setOnClickListener(v -> {
            // The click casts the activity, so a host that is not a StoresActivity throws
            // ClassCastException on the first tap.
            StoresActivity mapa = (StoresActivity) activity;
            mapa.goToStore(store);
        });

        // The value is taken as metres: it is divided by 1000 for the kilometre check.
        float results = (float) distances.get(position);

        float km = results / 1000;

        // Worked cases: 2600 gives 2.6 km, rounded to "3 Km". 0 gives an empty label. 850 gives
        // "850 m". Exactly 1000 gives km == 1, which is not > 1, so it shows "1000 m".
        if (km > 1){
            km = Math.round(km);
            int floor = (int) km;
            String distancia = Integer.toString(floor);
            holder.idMapaDistancia.setText(distancia+" Km");
        }else if (km == 0){
            holder.idMapaDistancia.setText("");
        }else {
            results = Math.round(results);
            int floor = (int) results;
            String distancia = Integer.toString(floor);
            holder.idMapaDistancia.setText(distancia+" m");
        }

    }
}
