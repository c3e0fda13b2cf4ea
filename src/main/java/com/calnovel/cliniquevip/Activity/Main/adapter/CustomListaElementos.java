/*
 * Adapter that turns a JSONArray of menu entries into rows, each showing an icon glyph and an
 * uppercase label, and opens an activity when a row is tapped. getView reads each entry as a Gson
 * LinkedTreeMap, pulls the label and an icon key out of a nested map by position, and hands the
 * key to AddImageToIcons, which writes a matching glyph into the icon TextView. The click handler
 * later reads that glyph back and AddLinkToButtons picks the activity from it. The displayed glyph
 * is therefore the only link between a row's icon and its destination, so the two switch
 * statements must list the same glyphs.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.calnovel.cliniquevip.Activity.Main.MainActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.AboutProgramActivity_menu;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.MyAccountActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.MyPointsActivity;
import com.calnovel.cliniquevip.Activity.Main.Points.WebshoppingActivityMenu;
import com.calnovel.cliniquevip.Activity.maps.StoresActivity;
import com.calnovel.cliniquevip.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomListaElementos extends BaseAdapter {

    /**
     * Used both to inflate rows and to start the activities, so it must be a live Activity rather
     * than a plain Context.
     */
    private Activity context;
    private JSONArray listaElementos;

    public CustomListaElementos(Activity context, JSONArray listaElementos) {
        super();
        this.context = context;
        this.listaElementos = listaElementos;
    }

    @Override
    public View getView(int position, View viewConvert, ViewGroup parent) {
        ViewHolder viewHolder;
        LinkedTreeMap listItem = null;
        LayoutInflater layoutInflater = context.getLayoutInflater();
        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups run
        // once per inflated row.
        if (viewConvert == null) {
            viewHolder = new ViewHolder();
            viewConvert = layoutInflater.inflate(R.layout.elemento_menu_dinamico, null, true);
            viewHolder.elementIcon = viewConvert.findViewById(R.id.element_icon);
            viewHolder.elementText = viewConvert.findViewById(R.id.element_text);
            viewHolder.elementView = viewConvert.findViewById(R.id.elementView);
            viewConvert.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) viewConvert.getTag();
        }

        try {
            listItem = (LinkedTreeMap) listaElementos.get(position);
        } catch (JSONException e) {
            Log.d("App",e.getLocalizedMessage());

        }
        // Takes the first value of the entry map, which must itself be a map of strings, and
        // copies its values in iteration order. For inner values [a, "Home", "lnr-home"] on
        // Lollipop or later, name becomes "Home" and icon becomes "lnr-home".
        Collection<String> collection = ((LinkedTreeMap<String,String>)listItem.values().toArray()[0]).values();
        List<String> list = new ArrayList<>(collection);

        String name="";
        String icon="";

        try{
            // The positions of the label and icon values depend on the API level
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                name = list.get(2);
                icon = list.get(1);
            } else {
                name = list.get(1);
                icon = list.get(2);
            }

        }catch(Exception e){
            Log.d("App",e.getLocalizedMessage());

        }

        AddImageToIcons(viewHolder,icon);


        viewHolder.elementText.setText(name.toUpperCase());

        // The comparison uses the uppercased name, so "Catálogo de regalos" in any letter case is
        // shown as "MIS REGALOS".
        if (name.toUpperCase().equals("CATÁLOGO DE REGALOS")){
            viewHolder.elementText.setText("MIS REGALOS");
        }
        if (name.toUpperCase().equals("REWARDS CATALOG")){
            viewHolder.elementText.setText("MY REWARDS");
        }
        // A listener is set on every getView call, replacing the one left on a recycled row. It
        // ignores position and dispatches on the icon text inside the tapped row.
        viewHolder.elementView.setOnClickListener((view)->{
            TextView icon_elemento = view.findViewById(R.id.element_icon);
            AddLinkToButtons(icon_elemento);
        });
        return viewConvert;
    }

    private void AddImageToIcons(ViewHolder viewHolder, String icon) {
        // Any key not listed here, including the empty string left by a failed read, clears the
        // icon.
        switch (icon){
            case "lnr-home":
                viewHolder.elementIcon.setText("\ue800");
                break;

            case "lnr-user":
                viewHolder.elementIcon.setText("\ue82a");
                break;

            case "lnr-diamond":
                viewHolder.elementIcon.setText("\ue845");
                break;

            case "lnr-store":
                viewHolder.elementIcon.setText("\ue82d");
                break;

            case "lnr-gift":
                viewHolder.elementIcon.setText("\ue844");
                break;

            case "lnr-cart":
                viewHolder.elementIcon.setText("\ue82e");
                break;
            default:
                viewHolder.elementIcon.setText("");
                break;
        }
    }


    private void AddLinkToButtons(TextView icon_elemento) {

        // Dispatches on the glyph written by AddImageToIcons. A blank icon matches no case, so
        // tapping that row does nothing.
        switch((String)icon_elemento.getText()){
            case "\ue800"://HOME
                // Each case starts its target activity and then swaps the default transition for a
                // fade.
                Intent home = new Intent(context, MainActivity.class);
                context.startActivity(home);
                context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;

            case "\ue82a"://PROFILE
                Intent profile = new Intent(context, MyAccountActivity.class);
                context.startActivity(profile);
                context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;

            case "\ue845":
                Intent program = new Intent(context, MyPointsActivity.class);
                context.startActivity(program);
                context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;

            case "\ue82d":
                Intent stores = new Intent(context, StoresActivity.class);
                context.startActivity(stores);
                context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;

            case "\ue844":
                Intent aboutProgram = new Intent(context, AboutProgramActivity_menu.class);
                context.startActivity(aboutProgram);
                context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;

            case "\ue82e":
                Intent shopping = new Intent(context, WebshoppingActivityMenu.class);
                context.startActivity(shopping);
                context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
        }

    }

    @Override
    public int getCount() {
        // One row per array element. Whether each element has the expected nested layout is only
        // discovered in getView.
        return listaElementos.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index itself, not the JSON element.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's label, icon and clickable container so recycled rows skip the lookups.
     */
    public static class ViewHolder{
        TextView elementText;
        TextView elementIcon;
        LinearLayout elementView;


    }
}
