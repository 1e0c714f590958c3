/*
 * Robolectric tests for the app's adapters: the image grid's thumbnail and file name, promo list
 * and recycler rows that open the store listing or toast, and AdPagerAdapter putting a page back
 * after the pager moved away from it. Real PNG files are written to a temporary folder so decoding
 * runs on real files.
 */
package com.jallera.demoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jallera.demoeditor.ads.AdPagerAdapter;
import com.jallera.demoeditor.model.PromoAdapter;
import com.jallera.demoeditor.model.PromoRecyclerAdapter;
import com.jallera.demoeditor.model.PromoResponse;
import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Writes a blank 300 x 200 PNG; the non-square size lets the grid test see that thumbnails
     * come out square.
     */
    private File png(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void theImageGridShowsEachPathAsA128PixelThumbnailAndItsFileName() throws Exception {
        // The adapter gets the full temporary path, yet the label must show only the name after
        // the last separator.
        ImageGridAdapter adapter = new ImageGridAdapter(activity, new ArrayList<>(Collections.singletonList(png("cat.png").getPath())));
        View cell = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("cat.png", ((TextView) cell.findViewById(R.id.tv_android)).getText().toString());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.grid_item)).getDrawable()).getBitmap();
        // From 300 x 200 both sides must be 128, so the thumbnail is square whatever the source's
        // shape.
        assertEquals(128, thumbnail.getWidth());
        assertEquals(128, thumbnail.getHeight());
    }

    private PromoResponse promos() throws Exception {
        // Builds the response through Gson from JSON whose photo field is a file URI of a local
        // PNG, so the icon points to a local file.
        return new Gson().fromJson("{\"results\":[{\"name\":\"Painter\",\"photo\":\"" + png("icon.png").toURI()
                + "\",\"package\":\"com.example.painter\"}]}", PromoResponse.class);
    }

    /**
     * Shared by both promo tests: the first tap must start the market intent for the package;
     * after checkActivities(true) Robolectric throws for intents no activity resolves, so the
     * second tap must fall back to the toast.
     */
    private void tapOpensTheStoreOrToasts(View item) {
        item.performClick();
        assertEquals("market://details?id=com.example.painter", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        item.performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoRowsShowTheNameAndOpenTheStore() throws Exception {
        View row = new PromoAdapter(activity, promos().getResults()).getView(0, null, new FrameLayout(activity));
        assertEquals("Painter", ((TextView) row.findViewById(R.id.adText)).getText().toString());
        tapOpensTheStoreOrToasts(row);
    }

    @Test
    public void promoRecyclerItemsShowTheNameAndOpenTheStore() throws Exception {
        PromoRecyclerAdapter adapter = new PromoRecyclerAdapter(activity, promos().getResults());
        PromoRecyclerAdapter.PromoViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Painter", ((TextView) holder.itemView.findViewById(R.id.txtTitle)).getText().toString());
        tapOpensTheStoreOrToasts(holder.itemView);
    }

    @Test
    public void aPagerPageIsShownAgainAfterThePagerMovedFarFromIt() {
        ViewPager pager = new ViewPager(activity);
        int[] ids = {1, 2, 3};
        for (int id : ids) {
            View page = new View(activity);
            page.setId(id);
            pager.addView(page);
        }
        View firstPage = pager.getChildAt(0);
        activity.setContentView(pager);
        pager.setAdapter(new AdPagerAdapter(activity, ids));
        // Idling lets the pager lay out and create its first pages.
        ShadowLooper.idleMainLooper();
        // Jumping to page 2 without animation puts page 0 beyond ViewPager's default offscreen
        // limit of one page, so it is destroyed; going back to 0 must attach the same view object
        // again, hence assertSame.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        assertSame(pager, firstPage.getParent());
    }
}
