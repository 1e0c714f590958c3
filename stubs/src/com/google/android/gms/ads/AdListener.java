package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (an ad service): what an AdView tells of its loads.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
