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
 * Stand-in for the Facebook Audience Network SDK (an ad service), under the names the app's code
 * calls. A load answers its listener later on the main thread: with an error (no fill), unless an
 * ad was handed over first with {@link #fill}; then it answers loaded with that ad's texts and
 * image sizes. Nothing is fetched or shown from a network.
 */
public class NativeAd implements com.facebook.ads.a_2 {

    /** An ad image: its width {@code b()} and height {@code c()}. */
    public static class a_2 {
        private final int width;
        private final int height;

        public a_2(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int b() {
            return width;
        }

        public int c() {
            return height;
        }
    }

    public enum MediaCacheFlag {
        f
    }

    private static String[] filledTexts;
    private static a_2 filledIcon;
    private static a_2 filledCover;

    /**
     * The ad the next loads answer with: title, subtitle, body, call to action and social context,
     * then the icon and the cover. Null texts mean no fill again.
     */
    public static void fill(String[] texts, a_2 icon, a_2 cover) {
        filledTexts = texts;
        filledIcon = icon;
        filledCover = cover;
    }

    private d listener;
    private String[] texts = new String[5];
    private a_2 icon;
    private a_2 cover;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
    }

    public void a(d listener) {
        this.listener = listener;
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    public void a(MediaCacheFlag flag) {
        b();
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (filledTexts == null) {
                    listener.a(NativeAd.this, new c_2());
                } else {
                    texts = filledTexts.clone();
                    icon = filledIcon;
                    cover = filledCover;
                    listener.a(NativeAd.this);
                }
            }
        });
    }

    public void t() {
        for (View view : registeredViews) view.setOnTouchListener(null);
        registeredViews.clear();
    }

    public String f() {
        return texts[0];
    }

    public String g() {
        return texts[1];
    }

    public String h() {
        return texts[2];
    }

    public String i() {
        return texts[3];
    }

    public String j() {
        return texts[4];
    }

    public a_2 d() {
        return icon;
    }

    public a_2 e() {
        return cover;
    }

    public void a(View view) {
        registeredViews.add(view);
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        registeredViews.add(view);
        registeredViews.addAll(clickableViews);
    }

    public void a(View.OnTouchListener touchListener) {
        for (View view : registeredViews) view.setOnTouchListener(touchListener);
    }

    public static void downloadAndDisplayImage(a_2 image, ImageView imageView) {
        imageView.setBackgroundColor(image == null ? Color.TRANSPARENT : Color.GRAY);
    }
}
