/*
 * Shows an AdMob banner in the given container and exposes its load state through two public flags
 * that callers poll: ready after a successful load, needsReload after a failure. The constructor
 * adds the view and starts the first load, and reload reuses the same AdView each time.
 */
package ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Keeps an AdMob ad loaded in its container: ready once it loads, needsReload when it fails.
 */
public class AdmobNativeLoader extends AdListener {
    public boolean ready;
    public boolean needsReload;
    private final AdView adView;

    public AdmobNativeLoader(LinearLayout container, Context context) {
        adView = new AdView(context);
        adView.setAdListener(this);
        container.addView(adView);
        reload();
    }

    public void reload() {
        // Both flags are cleared before the request, so a result from the previous load can't be
        // taken for this one.
        ready = false;
        needsReload = false;
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAdLoaded() {
        ready = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        needsReload = true;
    }
}
