package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): an ad, as the app's code names it.
 */
public interface a_2 {
}
