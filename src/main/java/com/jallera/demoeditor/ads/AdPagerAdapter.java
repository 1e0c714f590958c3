package com.jallera.demoeditor.ads;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter whose pages are views looked up by id in the given activity.
 */
public class AdPagerAdapter extends PagerAdapter {

    private Activity activity;
    private int[] resourceIds;

    public AdPagerAdapter(Activity activity, int[] resourceIds) {
        this.activity = activity;
        this.resourceIds = resourceIds;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are views already in the activity layout, and nothing is added to container here.
        // The order of resourceIds is the page order.
        return activity.findViewById(resourceIds[position]);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page stays in the activity layout, where instantiateItem finds it again.
    }

    @Override
    public int getCount() {
        return resourceIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, so an identity check is enough.
        return view == object;
    }
}
