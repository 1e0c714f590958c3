package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): the ad listener.
 */
public interface AdListener {
    /** The load failed: no fill. */
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
