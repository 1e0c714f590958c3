/*
 * Loads one native ad through the Facebook Audience Network SDK into a given LinearLayout, and
 * fills the inflated ad layout once the ad arrives. The constructor inflates the layout and starts
 * loading at once. The SDK then calls onAdLoaded or onError on this object, so a listener must be
 * set before loading finishes to hear either outcome. onAdLoaded shows the container, adds the ad
 * choices icon on the first load, binds the ad's fields through bindAdViews and then tells the
 * listener the ad is ready. bindAdViews and looksLikeDomain are static and use none of the
 * helper's state.
 */
package com.jallera.demoeditor.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import java.util.Locale;

/**
 * Helper class that manages loading native ads from Facebook.
 */
public class FacebookNativeAdHelper implements AdListener{
    Context context;
    /**
     * Tag for this class's log output.
     */
    protected static final String TAG = FacebookNativeAdHelper.class.getSimpleName();
    private NativeAd nativeAd;
    private LinearLayout adContainer;
    private AdChoicesView adChoicesView;
    /**
     * Gets the same layout as adContainer; this is the reference that is made visible when an ad
     * loads.
     */
    ViewGroup container;

    AdCallback listener;

    /**
     * Passed to NativeAd in loadAd, so it must be set before loadAd runs, as the constructor does.
     */
    String placementId;

    public void setListener(AdCallback listener){
        this.listener = listener;
    }
    /**
     * onAdReady comes after the ad's views are bound; onAdError comes when the SDK reports an
     * error.
     */
    public interface AdCallback{
        void onAdReady();
        void onAdError();
    }

    public FacebookNativeAdHelper(LinearLayout adContainer, Context context, String placementId){
        this.context = context;
        this.container = adContainer;
        this.placementId = placementId;
        loadAd(adContainer, context);
    }

    /**
     * Each call inflates another copy of the ad layout into adContainer and replaces nativeAd, so
     * onAdLoaded then ignores callbacks for the earlier ad; MediaCacheFlag.ALL asks the SDK to
     * cache all of the ad's media.
     */
    public void loadAd(LinearLayout adContainer, Context context){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fan_native_ad_unit3, adContainer);
        this.adContainer = adContainer;

        nativeAd = new NativeAd(context,placementId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Only the fact of the error is passed on; the container's visibility is left as it was.
        if(listener != null){
            listener.onAdError();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e(TAG, "onAdLoaded: Native Ad Loaded In Facebook Helper !" );
        // Drops callbacks for any ad other than the current one, such as an ad replaced by a later
        // loadAd call.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }

        // Clears any earlier view registration before bindAdViews registers adContainer again.
        nativeAd.unregisterView();
        container.setVisibility(View.VISIBLE);

        // Add the ad choices icon
        if (adChoicesView == null) {
            // Made only on the first load and kept for later ones.
            adChoicesView = new AdChoicesView(context, nativeAd, true);
            adChoicesView.setBackgroundColor(Color.WHITE);
            FrameLayout adChoicesContainer = (FrameLayout) adContainer
                    .findViewById(R.id.adUnit);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) context.getResources().getDimension(
                            R.dimen.fan_ad_choices_width),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            // Added at index 1 of the adUnit frame, pinned to the top right, with its width taken
            // from fan_ad_choices_width.
            adChoicesContainer.addView(adChoicesView,1,params);
        }

        // Create native UI using the ad metadata.
        bindAdViews(nativeAd, adContainer, context);
        if(listener != null){
            listener.onAdReady();
        }

        // Log touches on the ad components
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (view.getId()) {
                        case R.id.nativeAdCallToAction:
                            Log.d(TAG, "Call to action button clicked");
                            break;
                        case R.id.nativeAdMedia:
                            Log.d(TAG, "Main image clicked");
                            break;
                        default:
                            Log.d(TAG, "Other ad component clicked");
                    }
                }
                return false;
            }});
    }
    /**
     * Finds the icon, title, body, media and call-to-action views by id in adView, fills them from
     * the ad, sizes the media view and registers adView for ad interaction, so adView must contain
     * all five ids.
     */
    public static void bindAdViews(NativeAd nativeAd, View adView, Context context) {
        ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());

        String title = nativeAd.getAdTitle();
        String subtitle = nativeAd.getAdSubtitle();

        String bodyText = nativeAd.getAdBody();
        // When the body is 64 characters or more, the social context is used unless it looks
        // like a domain. Otherwise the subtitle is used if the title does not already contain it and it
        // is not a domain. If neither fits, the long text stays.
        if(bodyText.length() >= 64 ) {
            if (!looksLikeDomain(nativeAd.getAdSocialContext()))
                bodyText = nativeAd.getAdSocialContext();
            else {
                if (title != null && subtitle != null && (!title.toLowerCase(Locale.ENGLISH).contains(subtitle.toLowerCase()) && !looksLikeDomain(subtitle)))
                    bodyText = subtitle;
            }
        }
        nativeAdBody.setText(bodyText);

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        int coverImageWidth = adCoverImage.getWidth();
        int coverImageHeight = adCoverImage.getHeight();

        WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Fits the cover to the screen width while keeping its aspect: a 1200 by 628 cover on a
        // 1080 by 1920 screen gives 1080 / 1200 * 628 = 565, under the cap of 1920 / 3 = 640, so
        // the media view is 1080 by 565.
        int scaledHeight = (int)(((double)screenWidth / coverImageWidth) * coverImageHeight);
        int heightThird = displayMetrics.heightPixels / 3;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth,Math.min(scaledHeight, heightThird));
        nativeAdMedia.setLayoutParams(layoutParams);
        nativeAdMedia.setNativeAd(nativeAd);

        // Registration comes last, after every view holds the ad's content.
        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * True when the lower-cased text contains ".co", ".net" or ".org", or has a first dot that is
     * not its last character: "4.5 stars" is true, and "play now." is false because its only dot
     * ends it.
     */
    static boolean looksLikeDomain(String text) {
        text = text.toLowerCase(Locale.ENGLISH);
        if (text.contains(".co") || text.contains(".net") || text.contains(".org"))
            return true;
        int indexOfDot = text.indexOf(".");
        return (indexOfDot >= 0) && (indexOfDot != text.length()-1);
    }
}
