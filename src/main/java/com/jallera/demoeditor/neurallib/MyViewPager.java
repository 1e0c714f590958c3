/*
 * Disables swiping on a ViewPager: both touch hooks return false, so the pager neither takes
 * touches from its pages nor drags on its own, while setCurrentItem still changes the page.
 */
package com.jallera.demoeditor.neurallib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager used as a switcher: its pages change by setCurrentItem only, not by a swipe.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
