/*
 * Hands each page view from the shared Vector to the ViewPager when asked, and detaches it when
 * the pager drops it. The views stay in the Vector, so a page can be attached again later.
 */
package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.Vector;

/**
 * Pages a home row's banner views, one view a page, in the given order.
 */
public class CustomPageAdapter extends PagerAdapter {
    /**
     * The Vector is kept as given, not copied; after it changes, notifyDataSetChanged must be
     * called so the pager reads getCount again.
     */
    private final Vector<View> pages;

    public CustomPageAdapter(Vector<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the right test.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view; it stays in the list for reuse.
        container.removeView((View) object);
    }
}
