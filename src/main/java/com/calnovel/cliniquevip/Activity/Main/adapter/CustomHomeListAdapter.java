/*
 * Builds the home screen as a vertical list in which each row is a swipeable pager of banners,
 * built from one JSONArray of the supplied list. getView sizes the row from the screen height,
 * turns each banner object into an inflated page through ProcessHomeListBlocks, and hands the
 * pages to a CustomPageAdapter with a tab indicator. The text.align field picks a right or left
 * page layout. A tap on a banner image opens a browser for left pages with a usable link;
 * otherwise it opens a screen picked by the row position in AddLinkToBlocks. The banner button
 * opens the link in BannerWebElementOnlineActivity when a network is connected, and otherwise
 * shows a dialog. Left pages reuse AddLogicToBanners and OpenBannerLink for filling and button
 * wiring.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.calnovel.cliniquevip.Activity.Main.BannerWebElementOnlineActivity;
import com.calnovel.cliniquevip.Activity.Main.MyAccount.AboutProgramActivity_menu;
import com.calnovel.cliniquevip.Activity.Main.Points.MyPointsActivity;
import com.calnovel.cliniquevip.Activity.maps.StoresActivity;
import com.calnovel.cliniquevip.R;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomHomeListAdapter extends BaseAdapter {


    /**
     * Activity used to inflate rows, read display metrics, build dialogs and start every activity
     * the banners open.
     */
    private Activity context;
    /**
     * Raw list whose elements are cast to JSONArray in getView, one array per row; an element of
     * any other type fails that cast.
     */
    private ArrayList listaBloquesVertical;

    public CustomHomeListAdapter(Activity context, ArrayList listaBloquesVertical) {
        super();
        this.context = context;
        this.listaBloquesVertical = listaBloquesVertical;
    }

    /**
     * Used only as a local bundle of views inside getView; it is never stored as a row tag.
     */
    public static class ViewHolder {
        LinearLayout pantalla_size;
        SmartTabLayout id_onboard_indicator;
        ViewPager block_pager;


    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Every call inflates a new row and ignores the passed view, so each row gets its own
        // pager and its pages are rebuilt from scratch.
        LayoutInflater inflater = context.getLayoutInflater();
        ViewHolder viewHolder = new ViewHolder();
        View rowView = inflater.inflate(R.layout.a_content_main_banners, null, true);


        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;


        viewHolder.pantalla_size = rowView.findViewById(R.id.PANTALLA_SIZE);
        ViewGroup.LayoutParams lp = viewHolder.pantalla_size.getLayoutParams();
        // Row height is a third of the screen height minus 91 pixels, so a 1920-pixel-tall display
        // gives 640 - 91 = 549; the value is in raw pixels and is not scaled by density.
        lp.height = (height / 3) - (25) - 10 - (56);
        viewHolder.pantalla_size.setLayoutParams(lp);


        viewHolder.id_onboard_indicator = rowView.findViewById(R.id.id_onboard_indicator);
        viewHolder.block_pager = rowView.findViewById(R.id.block_pager);


        // The position picks this row's banner array and is also passed on, so AddLinkToBlocks can
        // choose an image destination by row.
        JSONArray loyal_program = (JSONArray) listaBloquesVertical.get(position);
        Vector<View> fragmentlists = new Vector<View>();

        ProcessHomeListBlocks(position, inflater, loyal_program, fragmentlists);


        CustomPageAdapter fragmentAdapter = new CustomPageAdapter(fragmentlists);
        viewHolder.block_pager.setAdapter(fragmentAdapter);
        // The indicator follows this pager, which already holds the pages built above.
        viewHolder.id_onboard_indicator.setViewPager(viewHolder.block_pager);


        // One page or none hides the indicator; INVISIBLE rather than GONE keeps its space, so the
        // row layout does not shift.
        if (fragmentlists.size() > 1) {
            viewHolder.id_onboard_indicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.id_onboard_indicator.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }


    /**
     * Appends one inflated page per banner object to fragmentlists, in array order. A
     * JSONException is caught inside the loop, so only the failing banner is left out of the pager
     * and the rest are still processed.
     */
    private void ProcessHomeListBlocks(int position, LayoutInflater inflater, JSONArray loyal_program, Vector<View> fragmentlists) {

        for (int index = 0; index < loyal_program.length(); index++) {


            try {

                final JSONObject loyal_program_detail_json_object = loyal_program.getJSONObject(index);
                // A missing link key throws here and drops the whole banner; the value is captured
                // by the click handlers below.
                final String url_web_element = loyal_program_detail_json_object.getString("link");


                // The nested text object holds the alignment as well as the title, subtitle and
                // button text read below.
                JSONObject loyal_program_detail_json_object_txt = loyal_program_detail_json_object.getJSONObject("text");
                final String align = loyal_program_detail_json_object_txt.getString("align");

                // Only the exact string 'right' takes this layout; any other alignment uses the
                // left layout.
                if (align.equals("right")) {
                    View viRight = inflater.inflate(R.layout.layout_item_banners_right, null, true);


                    ImageView bannerImage = viRight.findViewById(R.id.id_background_banner_img);
                    // On right-aligned pages the image tap always follows the row position, never
                    // the banner's own link.
                    AddLinkToBlocks(position,bannerImage);

                    final TextView id_banner_titleView = viRight.findViewById(R.id.id_banner_titleView);
                    final TextView id_banner_subtitleview = viRight.findViewById(R.id.id_banner_subtitleview);
                    final AppCompatButton id_button_banner = viRight.findViewById(R.id.appCompatButtonDetails);


                    // Glide loads the image asynchronously into bannerImage and keeps it in its disk cache.
                    Glide.with(context)
                            .load(loyal_program_detail_json_object.getString("url"))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(bannerImage);

                    id_banner_titleView.setText(loyal_program_detail_json_object
                            .getJSONObject("text").getString("title"));

                    id_banner_subtitleview.setText(loyal_program_detail_json_object
                            .getJSONObject("text").getString("subtitle"));


                    id_button_banner.setText(loyal_program_detail_json_object
                            .getJSONObject
                                    ("text").
                            getString("button"));


                    // has_button and has_text are optional: a value that getBoolean cannot read
                    // makes it throw, and the catch hides the button or texts instead of dropping
                    // the banner.
                    try {

                        boolean has_button = loyal_program_detail_json_object.getBoolean("has_button");
                        if (has_button) {
                            id_button_banner.setVisibility(View.VISIBLE);

                        } else {
                            id_button_banner.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.d("App", e.getLocalizedMessage());
                        id_button_banner.setVisibility(View.GONE);

                    }


                    try {

                        boolean has_text = loyal_program_detail_json_object.getBoolean("has_text");
                        if (has_text) {
                            id_banner_titleView.setVisibility(View.VISIBLE);
                            id_banner_subtitleview.setVisibility(View.VISIBLE);
                        } else {
                            id_banner_titleView.setVisibility(View.GONE);
                            id_banner_subtitleview.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.d("App", e.getLocalizedMessage());
                        id_banner_titleView.setVisibility(View.GONE);
                        id_banner_subtitleview.setVisibility(View.GONE);
                    }


                    // This handler does the same connectivity check and navigation as
                    // OpenBannerLink, and reads the link captured for this banner.
                    id_button_banner.setOnClickListener(view -> {

                        // Starts false, so a failed connectivity query ends in the no-network
                        // dialog.
                        Boolean isInternet = false;

                        try {
                            ConnectivityManager cm =
                                    (ConnectivityManager) view.getContext().getSystemService
                                            (Context.CONNECTIVITY_SERVICE);

                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            boolean isConnected =
                                    activeNetwork != null && activeNetwork.isAvailable() &&
                                            activeNetwork.isConnected();

                            isInternet = isConnected;

                        } catch (Exception e) {
                            System.out.println("CheckConnectivity Exception: " + e.getMessage());
                            Log.v("connectivity", e.toString());
                        }
                        if (isInternet) {
                            Log.d("NET", "We have internet connection. Good to go.");
                            // This local context is used only to build the intent; the launch goes
                            // through this.context, which inside a lambda is still the adapter's
                            // Activity field.
                            Context context = view.getContext();
                            Intent intent;


                            intent = new Intent(context, BannerWebElementOnlineActivity.class);
                            intent.putExtra("link", url_web_element);
                            this.context.startActivity(intent);


                        } else {

                            // The dialog belongs to the adapter's Activity, and its OK button only
                            // dismisses it; nothing is retried.
                            final Dialog dialog = new Dialog(this.context);


                            dialog.requestWindowFeature(
                                    Window.FEATURE_NO_TITLE);
                            dialog.setContentView(
                                    R.layout.custom_dialog_networkdetect);
                            dialog.show();

                            TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);

                            dialog_button_ok.setOnClickListener(view1 -> dialog.dismiss());


                        }


                    });


                    fragmentlists.add(viRight);

                } else {
                    // Left-aligned pages delegate the image, texts and visibility flags to
                    // AddLogicToBanners, which returns the button for wiring.
                    View viLeft = inflater.inflate(R.layout.layout_item_banners_left, null, true);

                    final ImageView bannerImage = viLeft.findViewById(R.id.id_background_banner_img);


                    // a link longer than 2 characters opens the image in the browser
                    if(url_web_element.length() > 2){
                        bannerImage.setClickable(true);
                        bannerImage.setOnClickListener(view -> {

                            // Uri.parse does not validate the link; the system picks the app that
                            // handles the view intent.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_web_element));
                            this.context.startActivity(browserIntent);

                        });

                        // Both branches fill the page and wire the button to the same link; they
                        // differ only in what the image tap does.
                        AppCompatButton id_button_banner = AddLogicToBanners(loyal_program_detail_json_object, viLeft, bannerImage);
                        OpenBannerLink(url_web_element,id_button_banner);
                    }else{

                        // A link of two characters or fewer, including an empty one, falls back to
                        // the row-position destination for the image.
                        AddLinkToBlocks(position,bannerImage);
                        AppCompatButton id_button_banner = AddLogicToBanners(loyal_program_detail_json_object, viLeft, bannerImage);
                        OpenBannerLink(url_web_element,id_button_banner);

                    }


                    // The page is added only after every JSON read above succeeds, so a failure
                    // leaves it out.
                    fragmentlists.add(viLeft);

                }


            } catch (JSONException e) {
                Log.d("App", e.getLocalizedMessage());
            }


        }

    }


    /**
     * Sets the button's click handler, which captures the link when it is set. Each tap checks
     * connectivity again. When connected, the link goes as the 'link' extra to
     * BannerWebElementOnlineActivity; otherwise a no-title dialog from custom_dialog_networkdetect
     * is shown.
     */
    private void OpenBannerLink(String url_web_element, AppCompatButton id_button_banner) {

        id_button_banner.setOnClickListener(view -> {

            Boolean isInternet = false;

            try {
                ConnectivityManager cm =
                        (ConnectivityManager) view.getContext().getSystemService
                                (Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // No active network (null) counts as offline, as does one that is not both
                // available and connected.
                boolean isConnected =
                        activeNetwork != null && activeNetwork.isAvailable() &&
                                activeNetwork.isConnected();

                isInternet = isConnected;

            } catch (Exception e) {
                System.out.println("CheckConnectivity Exception: " + e.getMessage());
                Log.v("connectivity", e.toString());
            }
            if (isInternet) {
                Log.d("NET", "We have internet connection. Good to go.");
                Context context = view.getContext();
                Intent intent;


                intent = new Intent(context, BannerWebElementOnlineActivity.class);
                intent.putExtra("link", url_web_element);
                this.context.startActivity(intent);


            } else {

                final Dialog dialog = new Dialog(this.context);


                dialog.requestWindowFeature(
                        Window.FEATURE_NO_TITLE);
                dialog.setContentView(
                        R.layout.custom_dialog_networkdetect);
                dialog.show();

                TextView dialog_button_ok = dialog.findViewById(R.id.dialog_button_ok);

                dialog_button_ok.setOnClickListener(view1 -> dialog.dismiss());


            }


        });

    }


    /**
     * Loads the banner image and texts and shows or hides the button and texts.
     * @return the banner button
     * @throws JSONException
     */
    private AppCompatButton AddLogicToBanners(JSONObject loyal_program_detail_json_object, View viLeft, ImageView bannerImage) throws JSONException {

        // url, text.title, text.subtitle and text.button must be present; if one is missing, the
        // exception leaves this method before the visibility steps and the caller's catch drops
        // the banner.
        AppCompatButton id_button_banner;
        final TextView id_banner_titleView;
        final TextView id_banner_subtitleview;
        id_button_banner= viLeft.findViewById(R.id.appCompatButtonDetails);
        id_banner_titleView = viLeft.findViewById(R.id.id_banner_titleView);
        id_banner_subtitleview = viLeft.findViewById(R.id.id_banner_subtitleview);


        Glide.with(context)
                .load(loyal_program_detail_json_object.getString("url"))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(bannerImage);

        id_banner_titleView.setText(loyal_program_detail_json_object
                .getJSONObject("text").getString("title"));

        id_banner_subtitleview.setText(loyal_program_detail_json_object
                .getJSONObject("text").getString("subtitle"));


        id_button_banner.setText(loyal_program_detail_json_object
                .getJSONObject
                        ("text").
                getString("button"));


        // As on right-aligned pages, an unreadable has_button hides the button and an unreadable
        // has_text hides both texts.
        try {



            boolean has_button = loyal_program_detail_json_object.getBoolean("has_button");
            if (has_button) {
                id_button_banner.setVisibility(View.VISIBLE);

            } else {
                id_button_banner.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("App", e.getLocalizedMessage());
            id_button_banner.setVisibility(View.GONE);

        }


        try {



            boolean has_text = loyal_program_detail_json_object.getBoolean("has_text");
            if (has_text) {
                id_banner_titleView.setVisibility(View.VISIBLE);
                id_banner_subtitleview.setVisibility(View.VISIBLE);
            } else {
                id_banner_titleView.setVisibility(View.GONE);
                id_banner_subtitleview.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("App", e.getLocalizedMessage());
            id_banner_titleView.setVisibility(View.GONE);
            id_banner_subtitleview.setVisibility(View.GONE);
        }
        return id_button_banner;
    }

    /**
     * Binds the image tap to a screen chosen by the row index: 0 opens MyPointsActivity, 1
     * StoresActivity and 2 AboutProgramActivity_menu. Rows from 3 on get no click handler here.
     * Every banner routed here in the same row therefore leads to the same screen.
     */
    private void AddLinkToBlocks(int position,ImageView bannerImage) {

        switch (position) {
            case 0:

            bannerImage.setClickable(true);
            bannerImage.setOnClickListener(v -> {

                Context context = v.getContext();
                Intent intent;


                intent = new Intent(context, MyPointsActivity.class);
                this.context.startActivity(intent);
            });

                break;

            case 1:
                bannerImage.setClickable(true);
                bannerImage.setOnClickListener(v -> {

                    Context context = v.getContext();
                    Intent intent;


                    intent = new Intent(context, StoresActivity.class);
                    this.context.startActivity(intent);
                });
                break;


            case 2:
                bannerImage.setClickable(true);
                bannerImage.setOnClickListener(v -> {

                    Context context = v.getContext();
                    Intent intent;

                    intent = new Intent(context, AboutProgramActivity_menu.class);
                    this.context.startActivity(intent);
                });
                break;
        }

    }


    /**
     * One list row per JSONArray in the supplied list; unlike the history and product adapters, an
     * empty list counts zero rows.
     */
    @Override
    public int getCount() {

        return listaBloquesVertical.size();
    }

    /**
     * Returns the position, not the JSONArray.
     */
    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
