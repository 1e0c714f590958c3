package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service): the error a load answers with
 * when there is no ad.
 */
public class AdError {
}
