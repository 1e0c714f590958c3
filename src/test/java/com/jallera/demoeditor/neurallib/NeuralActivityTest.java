/*
 * Robolectric tests of NeuralActivity against a MockWebServer acting as the style server: opening
 * and scaling the photo, reading the config line, sending a style and caching its result, retries
 * and failures, the drag that fades the result, saving and sharing, the back dialog and both ad
 * loaders. Tests read the activity's package-visible fields and run real background threads, so
 * waitFor polls in real time while advancing the main looper. Each test queues its server answers
 * before opening, and the @After clears both ad fills.
 */
package com.jallera.demoeditor.neurallib;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import imageloader.ImageUtils;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NeuralActivityTest {
    /**
     * The rule starts the server before each test and shuts it down after; queued answers are
     * served one per request, in order.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private NeuralActivity activity;

    @After
    public void noFill() {
        // Resetting both ad fills keeps one test's ads out of the next; unfilledAdsAskForAReload
        // relies on starting with none.
        NativeAd.fill(null, null, null);
        AdView.fill(false);
    }

    /**
     * Polls for up to 10 s of wall-clock time; each round advances the main looper by 20 ms of
     * simulated time to run posted callbacks and sleeps 5 ms so HTTP and executor threads get real
     * time, failing with "timed out" past the deadline.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /**
     * Encodes a solid-colour bitmap as a quality-90 JPEG, used both for photos and for server
     * answers.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private File photo(int width, int height) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(width, height));
        }
        return file;
    }

    /** The style server's next answer: a 40 x 20 image. */
    private void answerWithAnImage() {
        // One queued answer serves one request; tests that style twice queue two unless the second
        // result comes from the cache.
        server.enqueue(new MockResponse().setBody(new Buffer().write(jpeg(40, 20))));
    }

    private NeuralActivity open(File photo, final String configLine) throws Exception {
        // The config line is written before launch, in the folder the activity reads; its first
        // field is the host.
        try (Writer writer = new FileWriter(new File(ImageUtils.getDirectory(context, "", "/artconfig"), "config.inf"))) {
            writer.write(configLine + "\n");
        }
        Intent intent = new Intent(context, NeuralActivity.class)
                .putExtra("selectedImagePath", photo.getPath()).putExtra("MAX_SIZE", 64);
        activity = Robolectric.buildActivity(NeuralActivity.class, intent).setup().get();
        // serverHost matching the first field shows the config has been read, so its other fields
        // can be asserted right after.
        waitFor(() -> activity.serverHost.equals(configLine.split(",")[0]));
        return activity;
    }

    private NeuralActivity openOnServer() throws Exception {
        // Points the activity at the mock server; the third field 0 sets minDurationMs to 0, since
        // theConfigLineSetsHostPortAndMinimumDuration shows the field counts seconds.
        return open(photo(200, 100), server.getHostName() + "," + server.getPort() + ",0");
    }

    private void tapStyle(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_neural);
        // findViewHolderForAdapterPosition returns null for rows that aren't laid out, so the
        // tapped index must be on screen after setup().
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    private void styled(int index) throws Exception {
        final Bitmap before = activity.resultBitmap;
        tapStyle(index);
        // The old bitmap is captured so only a new result ends the first wait; the second wait
        // relies on progressValue passing 100 once the result is in.
        waitFor(() -> activity.resultBitmap != before && activity.resultBitmap != null);
        waitFor(() -> activity.progressValue > 100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensThePhotoNoLargerThanMaxSizeWithTheWatermark() throws Exception {
        openOnServer();
        // 200/2 = 100 is at least 64, giving sample size 2 and 100 x 50; 200/4 = 50 stops the
        // loop; scaling by 64/100 gives 64 x 32.
        assertEquals(64, activity.sourceBitmap.getWidth());
        assertEquals(32, activity.sourceBitmap.getHeight());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.relativeLayout)).getChildAt(0) == activity.previewView);
        // The watermark is on while the addWatermark preference isn't set to false, as
        // adsLoadAndThePagerSwitchesToTheReadyLoader does.
        assertTrue(activity.showWatermark);
    }

    @Test
    public void aPhotoThatCannotBeDecodedShowsTheErrorAndFinishes() throws Exception {
        // An empty file can't be decoded; port 1 is given because no request is expected.
        open(folder.newFile("not-a-photo.jpg"), "127.0.0.1,1");
        assertEquals(context.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theConfigLineSetsHostPortAndMinimumDuration() throws Exception {
        File photo = photo(50, 50);
        open(photo, "127.0.0.1,9000,3");
        assertEquals(9000, activity.serverPort);
        // The third field is in seconds: 3 becomes 3000 ms.
        assertEquals(3000, activity.minDurationMs);
        open(photo, "localhost,9001");
        assertEquals(9001, activity.serverPort);
        // Without a third field the minimum duration is 8000 ms.
        assertEquals(8000, activity.minDurationMs);
        open(photo, "localhost,no port");
        // A port that isn't a number falls back to 8080.
        assertEquals(8080, activity.serverPort);
    }

    @Test
    public void aStyleIsSentWithThePhotoShownCachedAndTakenFromTheCacheNextTime() throws Exception {
        answerWithAnImage();
        openOnServer();
        styled(0);
        RecordedRequest request = server.takeRequest();
        // The path holds the session id, the style name and the package name; index 0 is sent as
        // style61.
        assertEquals("/" + activity.sessionId + "/style61/" + context.getPackageName(), request.getPath());
        assertEquals("image/jpg", request.getHeader("Content-Type"));
        assertEquals(40, activity.resultBitmap.getWidth());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view_container).getVisibility());
        final File cached = new File(activity.buildCachePath("style61"));
        // The cache file may appear after the result shows, so it is waited for.
        waitFor(cached::exists);

        styled(0);
        assertEquals(40, activity.resultBitmap.getWidth());
        // Still one request: choosing the same style again is served from the cache.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void afterTheFirstUploadTheServerGetsNopic() throws Exception {
        answerWithAnImage();
        answerWithAnImage();
        openOnServer();
        styled(0);
        styled(1);
        server.takeRequest();
        // The second style's body is the text "nopic" instead of the photo, since the server
        // already got it in this session.
        assertEquals("nopic", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void notFoundShowsTheBusyDialog() throws Exception {
        // A 404 must show the busy dialog rather than a toast.
        server.enqueue(new MockResponse().setResponseCode(404));
        openOnServer();
        tapStyle(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Servers are too busy, please try again later.", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aBodyThatIsNoImageIsResentWithThePhotoFiveTimesThenToasts() throws Exception {
        // Six answers that aren't images: the first request plus five retries, each sending the
        // photo again as image/jpg, and then the toast.
        for (int i = 0; i < 6; i++) server.enqueue(new MockResponse().setBody("busy"));
        openOnServer();
        tapStyle(0);
        waitForToast("Servers are too busy, please try again after a few minutes.");
        assertEquals(6, server.getRequestCount());
        for (int i = 0; i < 6; i++) assertEquals("image/jpg", server.takeRequest().getHeader("Content-Type"));
    }

    @Test
    public void aNetworkFailureToasts() throws Exception {
        // The connection drops before any answer arrives.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        openOnServer();
        tapStyle(0);
        waitForToast("Servers are too busy, please try again after a few minutes.");
        assertNull(activity.resultBitmap);
    }

    @Test
    public void offlineToastsAndSendsNothing() throws Exception {
        openOnServer();
        // Removing the active network after opening makes isOnline false, so the tap must toast
        // before any request is made.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapStyle(0);
        assertEquals("You need to connected to internet to use this app!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOutAndHidesTheProgress() throws Exception {
        // NO_RESPONSE keeps the request open without an answer.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        openOnServer();
        tapStyle(0);
        View progress = activity.findViewById(R.id.progress_view_container);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Only the main looper's clock moves here, so the progress must be hidden by work posted
        // to it with a delay of at most 40 s, not by a socket timeout.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.neural_tool_menu).getVisibility());
    }

    private void drag(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Events go straight to previewView.onTouchEvent at y = 10, so only x changes between
        // them.
        activity.previewView.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void aHorizontalDragFadesTheResultWithinItsBounds() throws Exception {
        answerWithAnImage();
        openOnServer();
        styled(0);
        TextView label = activity.findViewById(R.id.menu_label);
        // Pressing at the right edge shows the label at 100 %.
        drag(MotionEvent.ACTION_DOWN, activity.viewWidth);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("% 100", label.getText().toString());
        drag(MotionEvent.ACTION_MOVE, activity.viewWidth / 2);
        assertTrue(activity.previewView.alpha > 0 && activity.previewView.alpha < 255);
        drag(MotionEvent.ACTION_MOVE, -activity.viewWidth);
        // Dragging past the left edge clamps alpha to 0 and the label to "% 0"; past the right
        // edge alpha clamps to 255.
        assertEquals(0, activity.previewView.alpha, 0);
        assertEquals("% 0", label.getText().toString());
        drag(MotionEvent.ACTION_MOVE, 2 * activity.viewWidth);
        assertEquals(255, activity.previewView.alpha, 0);
        drag(MotionEvent.ACTION_UP, 0);
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    private File[] saved() {
        // listFiles returns null when the folder is missing, which counts as no files.
        File[] files = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.directory)).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void savesAndSharesTheResult() throws Exception {
        answerWithAnImage();
        openOnServer();
        styled(0);
        click(R.id.share_save);
        waitForToast("Image saved in gallery!");
        assertEquals(1, saved().length);

        click(R.id.share_others);
        // Sharing to other apps saves another file first, then sends ACTION_SEND whose
        // EXTRA_STREAM points at that file.
        waitFor(() -> saved().length == 2);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        // From here an intent no activity resolves throws, so with no Instagram or Facebook app
        // each of those buttons must toast.
        shadowOf(context).checkActivities(true);
        click(R.id.share_instagram);
        waitForToast(context.getString(R.string.no_instagram_app));
        click(R.id.share_face);
        waitForToast(context.getString(R.string.no_face_app));
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndSharesNothing() throws Exception {
        answerWithAnImage();
        openOnServer();
        styled(0);
        File directory = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.directory));
        directory.getParentFile().mkdirs();
        // A plain file where the save folder goes keeps the folder from being created, so the save
        // fails.
        assertTrue(directory.createNewFile());
        click(R.id.share_save);
        waitForToast("Image could not be saved!");
        // Resetting lets the second wait pass only on a new toast.
        ShadowToast.reset();
        click(R.id.share_others);
        waitForToast("Image could not be saved!");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWithoutAResultAsksForAFilter() throws Exception {
        openOnServer();
        click(R.id.share_save);
        assertEquals("Please select a filter first!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().length);
    }

    @Test
    public void rateOpensTheStoreListingOrTheWebPage() throws Exception {
        openOnServer();
        click(R.id.share_rate);
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web listing; with checkActivities on, the market intent
        // resolves to nothing, so the web page must open instead.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(context).checkActivities(true);
        click(R.id.share_rate);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Presses back, checks that the dialog asks to save, presses the given button and idles so its
     * handler runs.
     */
    private void answerBack(int button) {
        click(R.id.neural_back);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.save_image_lib_save_image_message), message(dialog));
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backAsksToSaveYesSavesAndFinishesNoFinishesCancelStays() throws Exception {
        answerWithAnImage();
        openOnServer();
        styled(0);
        // The negative button cancels: the activity stays open.
        answerBack(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The positive button saves and then finishes.
        answerBack(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Image saved in gallery!");
        assertEquals(1, saved().length);
        assertTrue(activity.isFinishing());

        // A new activity is opened because the last one is finishing; the neutral button finishes
        // it without saving, so the count stays at one.
        openOnServer();
        answerBack(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertEquals(1, saved().length);
    }

    @Test
    public void adsLoadAndThePagerSwitchesToTheReadyLoader() throws Exception {
        NativeAd.fill(new String[]{"Title", "Subtitle", "Body", "Install", "Social"},
                new NativeAd.Image(50, 50), new NativeAd.Image(1200, 628));
        AdView.fill(true);
        // commit writes the preference synchronously, so it is in place before the activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("addWatermark", false).commit();
        answerWithAnImage();
        answerWithAnImage();
        openOnServer();
        assertFalse(activity.showWatermark);
        waitFor(() -> activity.fanNativeLoader.ready && activity.admobNativeLoader.ready);
        assertEquals("Title", ((TextView) activity.findViewById(R.id.native_ad_title)).getText().toString());
        MyViewPager pager = activity.findViewById(R.id.simpleViewSwitcher);
        styled(0);
        // After the first result the switcher shows page 1.
        assertEquals(1, pager.getCurrentItem());
        // The Facebook loader must be ready again before the next result for the switcher to go
        // back to page 0.
        waitFor(() -> activity.fanNativeLoader.ready);
        styled(1);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void unfilledAdsAskForAReload() throws Exception {
        openOnServer();
        // With no ad fill set, both loaders must raise needsReload.
        waitFor(() -> activity.fanNativeLoader.needsReload && activity.admobNativeLoader.needsReload);
    }
}
