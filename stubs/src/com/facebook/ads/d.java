package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): the ad listener, named as the
 * app's code calls it.
 */
public interface d {
    /** The load failed: no fill. */
    void a(a_2 ad, c_2 error);

    /** The ad loaded. */
    void a(a_2 ad);

    /** The ad was clicked. */
    void b(a_2 ad);

    /** The ad was shown. */
    void c(a_2 ad);
}
