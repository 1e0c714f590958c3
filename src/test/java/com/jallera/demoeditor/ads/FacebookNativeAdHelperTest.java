/*
 * Robolectric tests for FacebookNativeAdHelper: that a loaded ad binds title, body and call to
 * action into its container and reports ready, that no content reports an error, how the cover
 * image is sized, which text takes the place of an over-long body, and the looksLikeDomain check.
 * Each test sets the ad content with NativeAd.fill before building a helper, and the @After clears
 * it.
 */
package com.jallera.demoeditor.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookNativeAdHelperTest {
    private static final String LONG_BODY = "A body text that is long enough to reach the sixty-four character rule";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every callback in order, so asserting exactly "ready" also shows that no error and
     * no second callback came.
     */
    private final StringBuilder told = new StringBuilder();

    @After
    public void noFill() {
        // Clearing after each test means a test that sets no content, like
        // noFillTellsTheListenerOfTheError, starts with none.
        NativeAd.fill(null, null, null);
    }

    /**
     * The strings go in as title, subtitle, body, call to action and social context; the icon is
     * always 50 x 50 and only the cover size varies. A null title skips fill, which is the
     * no-content case, and idling the main looper delivers the helper's callback before the
     * container is returned.
     */
    private LinearLayout load(String title, String subtitle, String body, String socialContext, int coverWidth, int coverHeight) {
        if (title != null) {
            NativeAd.fill(new String[]{title, subtitle, body, "Install", socialContext},
                    new NativeAd.Image(50, 50), new NativeAd.Image(coverWidth, coverHeight));
        }
        LinearLayout container = new LinearLayout(context);
        new FacebookNativeAdHelper(container, context, "placement").setListener(new FacebookNativeAdHelper.AdCallback() {
            @Override
            public void onAdReady() {
                told.append("ready");
            }

            @Override
            public void onAdError() {
                told.append("error");
            }
        });
        ShadowLooper.idleMainLooper();
        return container;
    }

    private static String text(ViewGroup unit, int id) {
        return ((TextView) unit.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsAnAdBindsItAndTellsItsListener() {
        LinearLayout unit = load("Game", "Fun", "Play now", "Friends", 1200, 628);
        assertEquals("ready", told.toString());
        assertEquals("Game", text(unit, R.id.nativeAdTitle));
        assertEquals("Play now", text(unit, R.id.nativeAdBody));
        assertEquals("Install", text(unit, R.id.nativeAdCallToAction));
        // The AdChoicesView must be the second child of the ad unit.
        assertTrue(((ViewGroup) unit.findViewById(R.id.adUnit)).getChildAt(1) instanceof AdChoicesView);
    }

    @Test
    public void noFillTellsTheListenerOfTheError() {
        load(null, null, null, null, 0, 0);
        assertEquals("error", told.toString());
    }

    @Test
    public void theCoverTakesTheScreenWidthWithItsHeightCappedAtAThird() {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // A cover four screen widths wide and 100 px high, scaled to the screen width, becomes 100
        // / 4 = 25 px high whatever the width is.
        ViewGroup.LayoutParams wide = load("Game", "Fun", "Play", "Friends", width * 4, 100)
                .findViewById(R.id.nativeAdMedia).getLayoutParams();
        assertEquals(width, wide.width);
        assertEquals(25, wide.height);
        // A 100 x 1000 cover would be ten screen widths high, so its height must stop at a third
        // of the screen height.
        ViewGroup.LayoutParams tall = load("Game", "Fun", "Play", "Friends", 100, 1000)
                .findViewById(R.id.nativeAdMedia).getLayoutParams();
        assertEquals(height / 3, tall.height);
    }

    @Test
    public void aLongBodyGivesWayToTheSocialContextOrTheSubtitleUnlessTheyLookLikeDomains() {
        // LONG_BODY has 70 characters; with it the social context "Friends" takes the body's
        // place, and a domain-like social context falls back to the subtitle.
        assertEquals("Friends", text(load("Game", "Fun", LONG_BODY, "Friends", 1, 1), R.id.nativeAdBody));
        assertEquals("Fun", text(load("Game", "Fun", LONG_BODY, "example.com", 1, 1), R.id.nativeAdBody));
        // The long body stays when the subtitle is part of the title ("Fun" in "Fun Game") or
        // itself looks like a domain, since nothing else can replace it.
        assertEquals(LONG_BODY, text(load("Fun Game", "Fun", LONG_BODY, "example.com", 1, 1), R.id.nativeAdBody));
        assertEquals(LONG_BODY, text(load("Game", "fun.org", LONG_BODY, "example.com", 1, 1), R.id.nativeAdBody));
        // 63 characters are kept as the body even though a usable social context is present.
        String shortBody = LONG_BODY.substring(0, 63);
        assertEquals(shortBody, text(load("Game", "Fun", shortBody, "Friends", 1, 1), R.id.nativeAdBody));
    }

    @Test
    public void looksLikeDomain() {
        // Case doesn't matter, the domain may sit inside other text and digits count, as "v2.0"
        // shows; a dot at the end or no dot at all doesn't match.
        assertTrue(FacebookNativeAdHelper.looksLikeDomain("Example.COM"));
        assertTrue(FacebookNativeAdHelper.looksLikeDomain("see mysite.org/x"));
        assertTrue(FacebookNativeAdHelper.looksLikeDomain("v2.0"));
        assertFalse(FacebookNativeAdHelper.looksLikeDomain("Buy now."));
        assertFalse(FacebookNativeAdHelper.looksLikeDomain("no dot"));
    }
}
