package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): the view that shows an ad's
 * cover, here as a plain grey area.
 */
public class MediaView extends View {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only greys the view, where the SDK shows the ad's cover media.
        setBackgroundColor(Color.LTGRAY);
    }
}
