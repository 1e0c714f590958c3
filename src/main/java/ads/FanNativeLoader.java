/*
 * Keeps a Facebook native ad in the given container and exposes its state through two public flags
 * that callers poll: ready once the ad is shown, needsReload after an error. Each reload empties
 * the container and builds a fresh FacebookNativeAdHelper on it, registering this object for its
 * callbacks.
 */
package ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.jallera.demoeditor.ads.FacebookNativeAdHelper;

/**
 * Keeps a Facebook native ad loaded in its container: ready once it loads, needsReload when it
 * fails.
 */
public class FanNativeLoader implements FacebookNativeAdHelper.AdCallback {
    public boolean ready;
    public boolean needsReload;
    private final LinearLayout container;
    private final Context context;
    private final String placementId;

    public FanNativeLoader(LinearLayout container, Context context, String placementId) {
        this.container = container;
        this.context = context;
        this.placementId = placementId;
        reload();
    }

    /** Loads a fresh ad into the container in place of the shown one. */
    public void reload() {
        ready = false;
        needsReload = false;
        // Clearing first leaves the container to the new helper alone.
        container.removeAllViews();
        new FacebookNativeAdHelper(container, context, placementId).setListener(this);
    }

    @Override
    public void onAdReady() {
        ready = true;
    }

    @Override
    public void onAdError() {
        needsReload = true;
    }
}
