package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads (an ad service): a banner that shows nothing. A load answers its
 * listener later on the main thread: no fill, unless {@link #fill} was said first.
 */
public class AdView extends FrameLayout {
    private static boolean filled;
    private AdListener listener;

    /** Whether the next loads are filled. */
    public static void fill(boolean fill) {
        filled = fill;
    }

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * No check for ad size or ad unit ID, unlike the SDK, which throws when they are unset.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (filled) listener.onAdLoaded();
                else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
