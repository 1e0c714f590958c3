package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Audience Network SDK (an ad service). A load answers its listener
 * later on the main thread: with an error (no fill), unless an ad was handed over first with
 * {@link #fill}; then it answers loaded with that ad's texts and image sizes. Nothing is fetched or shown from a network.
 */
public class NativeAd implements Ad {

    /** An ad image and its size. */
    public static class Image {
        private final int width;
        private final int height;

        public Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public enum MediaCacheFlag {
        ALL
    }

    private static String[] filledTexts;
    private static Image filledIcon;
    private static Image filledCover;

    /**
     * The ad the next loads answer with: title, subtitle, body, call to action and social context,
     * then the icon and the cover. Null texts mean no fill again.
     */
    public static void fill(String[] texts, Image icon, Image cover) {
        filledTexts = texts;
        filledIcon = icon;
        filledCover = cover;
    }

    private AdListener listener;
    private String[] texts = new String[5];
    private Image icon;
    private Image cover;
    private final List<View> registeredViews = new ArrayList<>();

    /**
     * The context and placement ID are ignored, so no request reaches any ad service.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        // Unlike the SDK, the cache flag changes nothing here.
        loadAd();
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (filledTexts == null) {
                    listener.onError(NativeAd.this, new AdError());
                } else {
                    texts = filledTexts.clone();
                    icon = filledIcon;
                    cover = filledCover;
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View view : registeredViews) view.setOnTouchListener(null);
        registeredViews.clear();
    }

    public String getAdTitle() {
        return texts[0];
    }

    public String getAdSubtitle() {
        return texts[1];
    }

    public String getAdBody() {
        return texts[2];
    }

    public String getAdCallToAction() {
        return texts[3];
    }

    public String getAdSocialContext() {
        return texts[4];
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return cover;
    }

    public void registerViewForInteraction(View view) {
        // Only records the view for setOnTouchListener and unregisterView, where the SDK also
        // attaches click handling and impression logging.
        registeredViews.add(view);
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        registeredViews.add(view);
        registeredViews.addAll(clickableViews);
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        for (View view : registeredViews) view.setOnTouchListener(touchListener);
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        // Downloads nothing and only colours the background, grey or transparent for a null image,
        // where the SDK loads the image into the view.
        imageView.setBackgroundColor(image == null ? Color.TRANSPARENT : Color.GRAY);
    }
}
