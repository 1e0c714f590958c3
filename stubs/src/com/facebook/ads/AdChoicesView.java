package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): the AdChoices view under its
 * other name.
 */
public class AdChoicesView extends b_2 {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context, nativeAd, expandable);
    }
}
