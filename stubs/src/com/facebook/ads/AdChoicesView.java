package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): the AdChoices view.
 */
public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        // Ignores the ad and the flag and draws nothing, where the SDK shows the AdChoices icon.
        super(context);
    }
}
