/*
 * Turns a chosen photo into a styled artwork. The user picks a style, the photo is sent to a
 * remote server, and the returned image is laid over the original at an adjustable opacity, with
 * an optional watermark, then saved or shared. onCreate decodes the source bitmap and builds the
 * preview view, style list, HTTP client and ads. It also fetches a config line that can replace
 * the server host, port and minimum wait. A style tap runs NeuralNetworkTask, which reads a
 * per-image cache or posts to the server while a simulated progress ring runs. Its result replaces
 * resultBitmap, finishes the ring, rotates the native ads and is written back to the cache. Saving
 * writes ImageCanvasView.baseBitmap, which onDraw refreshes on every frame, so the file matches
 * the last drawn preview.
 */
package com.jallera.demoeditor.neurallib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jallera.demoeditor.ads.AdPagerAdapter;
import com.jallera.demoeditor.common_libs.MyAsyncTask2;
import com.jallera.photo.lab.cartoon.art.effect.editor.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ads.AdmobNativeLoader;
import ads.FanNativeLoader;
import imageloader.HashUtils;
import imageloader.ImageUtils;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import progressviews.CircleProgressBar;

/**
 * All network, drawing and save work is driven from UI callbacks here; the AsyncTask subclasses
 * hand their results back to the fields below on the UI thread.
 */
public class NeuralActivity extends FragmentActivity {

    public static final String TAG = NeuralActivity.class.getSimpleName();
    /**
     * Starts empty, gets the decoded default in onCreate, and may then be overwritten by the first
     * field of the downloaded config line; NeuralNetworkTask reads it as the request host each
     * time it runs.
     */
    String serverHost = "";
    /**
     * Default port, replaced by the second comma-separated field of the config line when that
     * field parses as an integer.
     */
    int serverPort = 8080;

    TextView percentLabel;

    /**
     * Drag state for ImageCanvasView.onTouchEvent: the last x position and the signed horizontal
     * step since the previous move event.
     */
    float touchDeltaX;
    int lastTouchX;
    /**
     * Set only by ImageCanvasView.onSizeChanged; onDraw uses them as the destination rectangle and
     * onTouchEvent uses the width to scale drags.
     */
    float viewHeight;
    float viewWidth;

    /**
     * Twenty random characters from generateSessionId, sent as the first path segment of every
     * request from this activity instance, so all style requests for one photo share it.
     */
    String sessionId = "";
    /**
     * Two separate handlers: progressHandler drives the slow climbing animation and
     * fakeProgressHandler the fast run to 100 once a result arrives.
     */
    private Handler progressHandler;
    private Handler fakeProgressHandler;
    CircleProgressBar progressBar;
    private Runnable progressRunnable;
    /**
     * Shared by both progress animations; the finishing animation continues from wherever the
     * climbing one stopped.
     */
    int progressValue = 0;
    TextView progressText;
    /**
     * sourceBitmap is the decoded input photo; resultBitmap is the last styled image accepted for
     * the selected style and stays null until the first success, which isFilterMissing relies on.
     */
    Bitmap sourceBitmap, resultBitmap;
    private LinearLayout fanAdContainer, fanAdView;
    AdView topAdView, bottomAdView;
    private NativeAd fanNativeAd;
    private MyViewPager adSwitcher;
    String imageHash;
    AdmobNativeLoader admobNativeLoader;
    FanNativeLoader fanNativeLoader;
    Bitmap watermarkBitmap;
    /**
     * Read from the "addWatermark" preference in onCreate (default true); when false onDraw paints
     * neither the outline box nor the watermark.
     */
    boolean showWatermark = true;
    Paint watermarkPaint = new Paint();
    String imagePath;
    ImageCanvasView previewView;
    /**
     * After 39.5 seconds without a result, progressTimeoutRunnable hides the progress view and
     * shows the tool menu again.
     */
    final int progressTimeoutMs = 39500;
    /**
     * Its parity picks which native ad page refreshProgressUi shows next; it only advances when
     * the chosen loader was ready.
     */
    int adDisplayCount = 0;
    Context activityContext = this;
    /**
     * Stays -1 until the first style tap; NeuralNetworkTask compares it with its own index so a
     * late answer for an older tap is cached but not shown.
     */
    int selectedStyleIndex = -1;
    /**
     * Counts consecutive responses that did not decode to a bitmap; at 5 the task gives up with
     * 409 instead of retrying.
     */
    int retryCount;
    Handler timeoutHandler = new Handler();
    /**
     * Minimum time in milliseconds from a tap to a successful result; the config's third field
     * gives it in seconds, so "12" becomes 12000.
     */
    int minDurationMs = 8000;
    long filterStartTime;
    long lastResponseTime;
    /**
     * activeColor follows the button colour of the ad last shown and tints the progress ring and
     * status text.
     */
    int fanButtonColor;
    int admobButtonColor;
    int activeColor;

    boolean busy = false;

    View toolMenu;


    /**
     * Fills the box behind the watermark; paletteListener recolours it from each new result.
     */
    Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
        @Override
        public void onGenerated(Palette palette) {
            if (palette != null) {
                // Falls back from vibrant to muted to the literal; that literal has no alpha byte,
                // so the setAlpha call after setColor (which replaces alpha too) is what keeps any
                // colour visible at 234.
                int primaryColor = palette.getVibrantColor(palette.getMutedColor(0xdd0000));
                outlinePaint.setColor(primaryColor);
                outlinePaint.setAlpha(234);
                if (previewView != null) previewView.invalidate();
            }

        }
    };
    /**
     * The climbing animation stops past this value, so the ring waits near the end until a result
     * or the timeout arrives.
     */
    final int maxProgress = 96;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView or the window call fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_neural);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        topAdView = (AdView) findViewById(R.id.colmir_main_ad_id2);
        bottomAdView = (AdView) findViewById(R.id.colmir_main_ad_id3);
        // Each banner gets its own fresh request.
        topAdView.loadAd(new AdRequest.Builder().build());
        bottomAdView.loadAd(new AdRequest.Builder().build());

        // Both values are stored encoded and decoded with StringDecoder; configUrl is where the
        // config line is fetched from, and serverHost here is the default used until a config line
        // is parsed.
        StringDecoder decoder = new StringDecoder();
        String configUrl = decoder.decode("Mi5DMVUdFxo0IRI0C0oAOi4vUygAHFYTOXwENwxZEGY5NVknBlUWHyM1", "ZZ5Dt00bSBwTs3eO");
        serverHost = decoder.decode("VCMZDzM8DQ1HZwJ0TQ5vV3oBYUM8KX0ODUY+GndXUjYDbFQ8DDM1PhgfRmRUKhQ=", "5QmIZPyh5J7Ey7ZaB");

        // On success the downloaded file is parsed; on failure a config.inf left in the artconfig
        // directory by an earlier run is used instead, if one exists.
        ImageUtils.DownloadListener onConfigDownloadFinished = new ImageUtils.DownloadListener() {
            @Override
            public void onDownloaded(String path) {
                parseConfig(path);
            }

            @Override
            public void onFailed() {
                File localPath = ImageUtils.getDirectory(activityContext, "", "/artconfig");
                for (File listItem : localPath.listFiles()) {
                    if (listItem.getName().equals("config.inf")) {
                        parseConfig(listItem.getAbsolutePath());
                    }
                }
            }

            // The config line reads "host,port[,minimum duration in seconds]".
            private void parseConfig(String path) {
                // Only the first line is read; a null line (empty file) or a line without a comma
                // leaves every setting unchanged.
                String content = "";
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
                    content = reader.readLine();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (content != null && !content.isEmpty() && content.contains(",")) {
                    try {
                        // Fields are assigned one by one, so "h,9000,12" gives host h, port 9000
                        // and 12000 ms, "h,9000" resets the wait to 8000, and "h,abc" sets the
                        // host but keeps the old port because the exception stops the rest.
                        serverHost = content.split(",")[0];
                        serverPort = Integer.parseInt(content.split(",")[1]);
                        if (content.split(",").length > 2) {
                            minDurationMs = Integer.parseInt(content.split(",")[2]) * 1000;
                        } else minDurationMs = 8000;
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        // Starts the config fetch; the listener above may change serverHost, serverPort and
        // minDurationMs at any later point.
        ImageUtils.download(activityContext, configUrl, "/artconfig", onConfigDownloadFinished);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry selectedImagePath and MAX_SIZE; the photo is decoded
        // with that size limit.
        String selectedImagePath = extras.getString("selectedImagePath");
        sourceBitmap = ImageUtils.decodeBitmap(selectedImagePath, extras.getInt("MAX_SIZE"));
        if (sourceBitmap != null) {
            Log.e(TAG, "source bitmap width = " + sourceBitmap.getWidth());
            Log.e(TAG, "source bitmap height = " + sourceBitmap.getHeight());
        }
        imagePath = selectedImagePath;

        // Without a bitmap nothing else is set up and the activity closes after the toast.
        if (sourceBitmap == null) {
            Toast toast = Toast.makeText(activityContext, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        } else {
            // ImageCanvasView copies sourceBitmap in its constructor, so it can only be built on
            // this branch; it is inserted at index 0 to sit under the other children, and the
            // percentage label is raised above it.
            previewView = new ImageCanvasView(this);
            previewView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            FrameLayout parentLayout = (FrameLayout) findViewById(R.id.relativeLayout);
            parentLayout.addView(previewView, 0);
            percentLabel = (TextView) findViewById(R.id.menu_label);
            percentLabel.bringToFront();

            sessionId = generateSessionId();

            RecyclerView neuralFiltersRecycler = (RecyclerView) findViewById(R.id.recycler_view_neural);
            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(activityContext);
            horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            neuralFiltersRecycler.setLayoutManager(horizontalLayoutManager);
            NeuralUtils.prepareStyles(filterStyles);
            StyleAdapter adapter = new StyleAdapter(filterStyles,
                    new StyleAdapter.OnStyleClickListener() {
                        @Override
                        public void onStyleSelected(int index) {
                            if (NeuralUtils.isOnline(activityContext)) {
                                if (firstRun) {
                                    findViewById(R.id.tv_choose_filter).setVisibility(View.GONE);
                                }
                                filterStartTime = System.currentTimeMillis();
                                NeuralNetworkTask neuralNetworkTask = new NeuralNetworkTask(index, firstRun);
                                neuralNetworkTask.execute();
                                firstRun = false;
                                selectedStyleIndex = index;
                                previewView.alpha = 255;
                            } else {
                                Toast toast = Toast.makeText(activityContext, "You need to connected to internet to use this app!", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                                toast.show();
                            }
                        }
                    }, 0, getResources().getColor(R.color.colorAccent));

            neuralFiltersRecycler.setAdapter(adapter);

            neuralFiltersRecycler.setItemAnimator(new DefaultItemAnimator());

            // The file hash keys the cache, so results are reused for the same photo file and
            // never across different ones.
            imageHash = HashUtils.hashFile(new File(selectedImagePath));
            toolMenu = findViewById(R.id.neural_tool_menu);
            // The standalone FAN native ad is only loaded on API 16 and higher; the loaders below
            // are created on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) loadFanNativeAd();
            fanNativeLoader = new FanNativeLoader((LinearLayout) findViewById(R.id.nativeAdContainerFAN), this, "YOUR_FAN_PLACEMENT_ID");
            admobNativeLoader = new AdmobNativeLoader((LinearLayout) findViewById(R.id.nativeAdContainer), this);

            // Cookies are kept in shared preferences through the persistent cookie jar, so they
            // survive restarts; each of connect, read and write may take up to 60 seconds.
            httpClient = new OkHttpClient.Builder()
                    .cookieJar(new PersistentCookieJar(new SetCookieCache(),
                            new SharedPrefsCookiePersistor(getApplicationContext()))).connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).build();
            progressHandler = new Handler();
            fakeProgressHandler = new Handler();
            progressBar = (CircleProgressBar) findViewById(R.id.circle_progress);
            admobButtonColor = getResources().getColor(R.color.admob_neural_native_ad_button_color);
            fanButtonColor = getResources().getColor(R.color.fan_button_green);
            activeColor = admobButtonColor;
            progressText = (TextView) findViewById(R.id.text_view_progress);
            adSwitcher = (MyViewPager) findViewById(R.id.simpleViewSwitcher);
            // The pager gets the container ids in adContainerIds order, so page 0 is the FAN
            // container and page 1 the AdMob one, matching the indexes used in refreshProgressUi.
            adSwitcher.setAdapter(new AdPagerAdapter(this, adContainerIds));
            adSwitcher.setCurrentItem(0);

            watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.neural_watermark);
            watermarkPaint.setFilterBitmap(true);

            // Decoded once here; onDraw scales this same bitmap into both the preview and the
            // saved image.
            showWatermark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("addWatermark", true);
        }
    }

    // Simulated progress that slows down the closer it gets to the end.
    private void startFakeProgress() {
        // Removing the previous runnable first keeps a new tap from running two climbing loops on
        // this handler.
        progressHandler.removeCallbacks(progressRunnable);
        progressValue = 0;
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick adds 1 and reposts itself with a delay that grows with the value: 1–50
                // every 60 ms, 51–70 every 120, 71–78 every 250, 79–85 every 360, 86–96 every 800.
                // That reaches 97 in about 18.8 seconds, and the loop stops there.
                if (progressValue <= maxProgress) {
                    progressValue += 1;
                    int delay = 60;
                    if (progressValue > 50)
                        if (progressValue <= 70) delay = 120;
                        else if (progressValue <= 78) delay = 250;
                        else if (progressValue <= 85) delay = 360;
                        else if (progressValue <= maxProgress) delay = 800;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progressValue);
                            progressBar.setText("%" + progressValue, activeColor);
                            // The status text changes only at exactly these values, so it moves
                            // through the four stages once per run.
                            if (progressValue == 1) statusText = analyzingText;
                            if (progressValue == 50) statusText = drawingText;
                            if (progressValue == 70) statusText = applyingText;
                            if (progressValue == 77) statusText = paintingText;
                            progressText.setText(statusText);
                        }
                    });
                    progressHandler.postDelayed(this, delay);
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 10);
    }

    /**
     * Status messages cycled by startFakeProgress; statusText holds the one currently shown.
     */
    String drawingText = "Drawing outline..";
    String applyingText = "Applying color...";
    String paintingText = "Painting artwork";
    String  analyzingText = "Analyzing photo style.";
    String statusText = analyzingText;

    /**
     * Adds 4 every 3 ms from the current value, so from 60 it goes 64, 68 … 100, 104. The first
     * value past 100 hides the progress view, cancels the timeout and rotates the ads.
     */
    private void animateProgressToEnd() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressValue <= 100) {
                    progressValue += 4;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progressValue);
                            progressBar.setText("% " + progressValue, Color.DKGRAY);
                        }
                    });
                    // Reposts before checking the end, so one more run happens after passing 100;
                    // that run fails the <= 100 test and the loop ends.
                    fakeProgressHandler.postDelayed(this, 3);
                    if (progressValue > 100) {
                        findViewById(R.id.progress_view_container).setVisibility(View.INVISIBLE);
                        cancelTimeout();
                        refreshProgressUi();
                    }
                }
            }
        };

        fakeProgressHandler.postDelayed(progressRunnable, 1);
    }

    /**
     * Draws 20 characters from a 36-character alphabet with SecureRandom, giving 36^20 possible
     * ids.
     */
    private String generateSessionId() {
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < 20; i++) {
            sb.append(chars[random.nextInt(chars.length)]);
        }
        return sb.toString();
    }


    /**
     * For example, a hash abc and key style61 give abc_style61.jpg inside the folder path that
     * NeuralUtils returns for /neural/.
     */
    public String buildCachePath(String name) {
        return NeuralUtils.getFolderPath(activityContext, "/neural/") + imageHash + "_" + name + ".jpg";
    }

    /**
     * Returns true and shows a toast when no styled result exists yet; callers stop when it
     * returns true.
     */
    boolean isFilterMissing() {
        if (resultBitmap != null) return false;
        Toast toast = Toast.makeText(activityContext, "Please select a filter first!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
        return true;
    }

    /**
     * Named by the current time in milliseconds under the directory from R.string.directory on
     * external storage, so each save gets a new file.
     */
    String buildOutputPath() {
        return Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.directory) + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Maps each button to a SaveImageTask mode: 0 generic share, 1 save only, 2 and 3 share to a
     * fixed app package; back and rate are handled here without saving.
     */
    public void myClickHandler(View target) {
        int targetId = target.getId();
        if (targetId == R.id.share_instagram) saveAndShare(2);
        else if (targetId == R.id.share_others) saveAndShare(0);
        else if (targetId == R.id.share_face) saveAndShare(3);
        else if (targetId == R.id.share_save) saveAndShare(1);
        else if (targetId == R.id.neural_back) onBackPressed();
        else if (targetId == R.id.share_rate) {
            String packageName = "";
            try {
                // If the lookup fails the empty string is passed on rather than null, so
                // openStoreListing does not fall back to getPackageName.
                packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            openStoreListing(this, packageName);
        }
    }

    void saveAndShare(int actionType) {
        if (isFilterMissing()) return;
        // Saves the composited baseBitmap, which includes the current opacity and the watermark,
        // not the raw resultBitmap.
        SaveImageTask imageSaveTask = new SaveImageTask(previewView.baseBitmap, buildOutputPath(), actionType);
        imageSaveTask.execute2(new Object[0]);
    }

    /**
     * scheduleTimeout and cancelTimeout act as a pair on the one shared runnable: it is posted in
     * onPreExecute and removed on every path that hides the progress view.
     */
    public void scheduleTimeout() {
        if (timeoutHandler != null && progressTimeoutRunnable != null)
            timeoutHandler.postDelayed(progressTimeoutRunnable, progressTimeoutMs);
    }

    public void cancelTimeout() {
        if (timeoutHandler != null && progressTimeoutRunnable != null)
            timeoutHandler.removeCallbacks(progressTimeoutRunnable);
    }

    void showProgress() {
        View progressViewContainer = findViewById(R.id.progress_view_container);
        if (progressViewContainer != null) {
            progressViewContainer.setVisibility(View.VISIBLE);
            // Each show restarts the climbing animation from 0.
            startFakeProgress();
        }

    }

    /**
     * With animateToEnd the finishing animation hides the view, cancels the timeout and rotates
     * the ads itself once it passes 100; otherwise all of that happens at once.
     */
    void hideProgress(boolean animateToEnd) {
        View progressViewContainer = findViewById(R.id.progress_view_container);
        if (progressViewContainer != null) {
            if (animateToEnd) {
                animateProgressToEnd();
            } else {
                cancelTimeout();
                progressViewContainer.setVisibility(View.INVISIBLE);
                refreshProgressUi();
            }
        }
    }

    void refreshProgressUi() {
        // Odd counts show the FAN page and even counts the AdMob page, and the count only moves
        // when that side is ready. From 0 with AdMob ready the pager goes to page 1 and the count
        // becomes 1, so FAN is tried next; if FAN is not ready then, it stays at 1.
        if (adDisplayCount % 2 == 1 && fanNativeLoader != null && fanNativeLoader.ready) {

            adSwitcher.setCurrentItem(0);
            fanNativeLoader.reload();
            adDisplayCount += 1;
            activeColor = fanButtonColor;
            Log.e(TAG, "setDisplayedChild 0");
        } else if (adDisplayCount % 2 == 0 && admobNativeLoader != null && admobNativeLoader.ready) {
            adSwitcher.setCurrentItem(1);
            admobNativeLoader.reload();
            adDisplayCount += 1;
            activeColor = admobButtonColor;
            Log.e(TAG, "setDisplayedChild 1");
        }
        // Independently of the rotation, any loader flagged needsReload is reloaded so it is ready
        // for a later turn.
        if (this.fanNativeLoader != null && this.fanNativeLoader.needsReload) this.fanNativeLoader.reload();
        if (this.admobNativeLoader != null && this.admobNativeLoader.needsReload) this.admobNativeLoader.reload();
        progressBar.setProgressColor(activeColor);
        progressText.setTextColor(activeColor);
    }

    /**
     * Writes a bitmap as JPEG off the UI thread. Mode 4 is the silent cache write from
     * NeuralNetworkTask; every other mode is a user save and then triggers a media scan plus a
     * share, toast or finish.
     */
    private class SaveImageTask extends MyAsyncTask2<Object, Object, Object> {
        String logTag = "SaveImageTask";
        Bitmap bitmap;
        String path;
        int mode;

        SaveImageTask(Bitmap bitmap, String path, int mode) {
            this.bitmap = bitmap;
            this.path = path;
            this.mode = mode;
        }

        @Override
        protected Object doInBackground2(Object... params) {
            if (bitmap != null) {
                OutputStream outputStream = null;
                try {
                    Log.e(logTag, "doInBackground: " + path);
                    File imageFile = new File(path);
                    // Missing parent folders are created first so the FileOutputStream can open
                    // the path.
                    imageFile.getParentFile().mkdirs();
                    outputStream = new FileOutputStream(imageFile);
                    // For user saves, a bitmap exactly 720 wide is written as a 960 by 960 scaled
                    // copy; cache writes (mode 4) and other widths are stored at their own size.
                    Bitmap imageBitmap = mode != 4 && bitmap.getWidth() == 720 ?
                            Bitmap.createScaledBitmap(bitmap, 960, 960, true) : bitmap;
                    boolean written = imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    // The path is only returned when compress reports success; null signals
                    // failure to onPostExecute2.
                    if (written) return path;
                } catch (Exception e) {
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute2(Object result) {
            if (result == null) {
                // Failed cache writes are silent; a null bitmap in mode 4 reaches this point
                // without an error toast.
                if (mode != 4) {
                    Toast toast = Toast.makeText(activityContext, "Image could not be saved!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
                return;
            }
            // The media scan makes user-saved files visible to gallery apps; cache files are not
            // scanned.
            if (mode != 4)
                new MediaScanNotifier(NeuralActivity.this.getApplicationContext(), new File(path), null);

            if (mode == 0) {
                try {
                    // A generic send chooser with the saved file; if starting it throws, the toast
                    // fallback is shown instead.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setType("image/jpeg");
                    if (path != null) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                        startActivity(shareIntent);
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.save_image_lib_no_email_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }

            if (mode == 1) {
                Toast toast = Toast.makeText(activityContext, "Image saved in gallery!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
            if (mode == 2) {
                // Sending to a fixed package throws when that app is missing, and the catch turns
                // that into the matching toast.
                try {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }

            if (mode == 3) {
                try {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.no_face_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }
            // Mode 5 comes from the back dialog's positive button: save, confirm, then close the
            // activity.
            if (mode == 5) {
                Toast toast = Toast.makeText(activityContext, "Image saved in gallery!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                finish();
            }
        }
    }

    void loadFanNativeAd() {
        // Loads a standalone native ad into the FAN container; errors, clicks and impressions are
        // ignored.
        fanNativeAd = new NativeAd(this, "YOUR_FAN_PLACEMENT_ID");

        fanNativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (fanNativeAd != null) {
                    // Detaches any earlier registration before this ad is bound to the freshly
                    // inflated view.
                    fanNativeAd.unregisterView();
                }
                fanAdContainer = (LinearLayout) findViewById(R.id.nativeAdContainerFAN);
                LayoutInflater inflater = LayoutInflater.from(NeuralActivity.this);
                fanAdView = (LinearLayout) inflater.inflate(R.layout.fan_my_native, fanAdContainer, false);
                fanAdContainer.addView(fanAdView);

                ImageView nativeAdIcon = (ImageView) fanAdView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) fanAdView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = (MediaView) fanAdView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = (TextView) fanAdView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = (TextView) fanAdView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = (Button) fanAdView.findViewById(R.id.native_ad_call_to_action);

                nativeAdTitle.setText(fanNativeAd.getAdTitle());
                nativeAdSocialContext.setText(fanNativeAd.getAdSocialContext());
                nativeAdBody.setText(fanNativeAd.getAdBody());
                nativeAdCallToAction.setText(fanNativeAd.getAdCallToAction());
                NativeAd.downloadAndDisplayImage(fanNativeAd.getAdIcon(), nativeAdIcon);

                nativeAdMedia.setNativeAd(fanNativeAd);

                LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(NeuralActivity.this, fanNativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Only the title and call-to-action views are registered as clickable for the ad.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                fanNativeAd.registerViewForInteraction(fanAdContainer, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        fanNativeAd.loadAd();
    }


    /**
     * Watermark rectangles are kept as fields and reset on each draw, one in view coordinates and
     * one in bitmap coordinates.
     */
    Rect previewWatermarkRect = new Rect();
    Rect bitmapWatermarkRect = new Rect();

    @Override
    public void onBackPressed() {
        View progressViewContainer = findViewById(R.id.progress_view_container);
        // While the progress view is showing, back does nothing; super is never called, so leaving
        // always goes through this dialog.
        if (progressViewContainer == null || progressViewContainer.getVisibility() != View.VISIBLE) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
            alert.setMessage(getString(R.string.save_image_lib_save_image_message))
                    .setCancelable(true)
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Mode 5 saves and then finishes; with no result yet, isFilterMissing
                            // shows a toast and the activity stays open.
                            saveAndShare(5);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNeutralButton(getString(R.string.save_image_lib_save_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            exitDialog = alert.create();
            exitDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from outliving the activity's window.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * A null package means this app; the market scheme is tried first and the web store address
     * only when no activity handles it; the fade transition is applied either way.
     */
    public static void openStoreListing(Activity activity, String appPackageName) {
        String pkgName;
        if (appPackageName == null) pkgName = activity.getPackageName();
        else pkgName = appPackageName;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri(pkgName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, webStoreUri(pkgName)));
        } finally {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private static Uri marketUri(String pkgName) {
        return Uri.parse("market://details?id=" + pkgName);
    }

    private static Uri webStoreUri(String pkgName) {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName);
    }

    /**
     * Connects to the media scanner on construction, asks it to scan the file once connected, and
     * disconnects when the scan completes.
     */
    final class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection connection;
        private String filePath;
        private String mimeType;

        public MediaScanNotifier(Context context, File image, String mime) {
            this.filePath = image.getAbsolutePath();
            connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            this.connection.scanFile(this.filePath, this.mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.connection.disconnect();
        }
    }


    /**
     * One selectable style: the key is both the request path segment and part of the cache file
     * name; resId and title feed the style list, and premium defaults to false.
     */
    public class FilterStyle {
        private String key;
        private int resId;
        private boolean premium = false;
        private String title;

        FilterStyle(String key, int resId, String title) {
            this.key = key;
            this.resId = resId;
            this.title = title;
        }

        FilterStyle(String key, int resId, String title, boolean isPremium) {
            this.key = key;
            this.resId = resId;
            this.title = title;
            this.premium = isPremium;
        }

        public String getKey() {
            return key;
        }

        public int getResId() {
            return resId;
        }

        public boolean isPremium() {
            return premium;
        }

        public String getTitle() {
            return title;
        }
    }

    AlertDialog exitDialog;


    /**
     * Preview that shows the source with the styled result over it and, on the same draw, composes
     * the full-resolution image in baseBitmap that the save path writes.
     */
    public class ImageCanvasView extends View {
        /**
         * Opacity of the result layer from 0 to 255, changed by horizontal drags and reset to 255
         * on each style tap.
         */
        float alpha = 255;
        Bitmap baseBitmap;
        Rect viewRect = new Rect();
        Rect watermarkSrcRect = new Rect();
        Rect sourceRect = new Rect();
        Rect resultRect = new Rect();
        Canvas bitmapCanvas;
        Paint paint = new Paint();

        public ImageCanvasView(Context context) {
            super(context);
            // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
            baseBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            if (baseBitmap != null && !baseBitmap.isRecycled()) bitmapCanvas = new Canvas(baseBitmap);
        }

        // Draws to the screen and, at full resolution, into baseBitmap which is what gets saved.
        @Override
        public void onDraw(Canvas canvas) {
            paint.setAlpha((int) alpha);
            viewRect.right = (int) viewWidth;
            viewRect.bottom = (int) viewHeight;
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceRect.right = sourceBitmap.getWidth();
                sourceRect.bottom = sourceBitmap.getHeight();

                // Redrawing the source into baseBitmap each frame resets it, so the result is
                // blended over the original instead of stacking on the previous frame.
                canvas.drawBitmap(sourceBitmap, sourceRect, viewRect, null);
                bitmapCanvas.drawBitmap(sourceBitmap, 0, 0, null);
            }

            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                resultRect.right = resultBitmap.getWidth();
                resultRect.bottom = resultBitmap.getHeight();
                canvas.drawBitmap(resultBitmap, resultRect, viewRect, paint);
                // The result is drawn at 0,0 at its own size on baseBitmap, but scaled to the view
                // on screen.
                bitmapCanvas.drawBitmap(resultBitmap, 0, 0, paint);
            }

            if (showWatermark) {
                watermarkSrcRect.set(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());

                // Bottom-right box one fifth of the width wide and one tenth of the width tall; a
                // 1080-pixel view gives 216 by 108 starting at x 864.
                previewWatermarkRect.set(viewRect.right - viewRect.width() / 5,
                        viewRect.bottom - viewRect.width() / 10,
                        viewRect.right, viewRect.bottom);
                canvas.drawRect(previewWatermarkRect, outlinePaint);
                canvas.drawBitmap(watermarkBitmap, watermarkSrcRect, previewWatermarkRect, watermarkPaint);

                // Same proportions taken from resultRect, the size of the last result drawn;
                // saving requires a result, so it is set by then.
                bitmapWatermarkRect.set(resultRect.right - resultRect.width() / 5,
                        resultRect.bottom - resultRect.width() / 10,
                        resultRect.right, resultRect.bottom);
                bitmapCanvas.drawRect(bitmapWatermarkRect, outlinePaint);
                bitmapCanvas.drawBitmap(watermarkBitmap, watermarkSrcRect, bitmapWatermarkRect, watermarkPaint);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec for both dimensions makes the view square, sized by the
            // available width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Stores the size in the activity fields that onDraw and onTouchEvent read.
            viewWidth = width;
            viewHeight = height;
        }

        // Horizontal drags change the opacity of the filtered image.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = (int) event.getX();
                    // The percentage label only appears once a style has been chosen.
                    if (selectedStyleIndex != -1) {
                        percentLabel.setVisibility(View.VISIBLE);
                        percentLabel.setText("% " + (int) (alpha * 100 / 255));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    percentLabel.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() < 2) {
                        int tx = (int) (event.getX(0));
                        touchDeltaX = tx - lastTouchX;
                        lastTouchX = tx;
                    }

                    if (touchDeltaX < 0) {
                        // The step is scaled by 350 over the view width, so a full-width swipe is
                        // more than the whole 0–255 range. On a 1080-pixel view, 100 pixels to the
                        // right adds about 32.4, then the value is clamped.
                        alpha += touchDeltaX * 350.0f / viewWidth;
                        if (alpha < 0) alpha = 0;
                    } else {
                        if (alpha < 255) {
                            alpha += touchDeltaX * 350.0f / viewWidth;
                            if (alpha > 255) alpha = 255;
                        }
                    }
                    if (selectedStyleIndex != -1)
                        percentLabel.setText("% " + (int) (alpha * 100 / 255));
                    invalidate();
                    break;
            }
            return true;
        }
    }

    // Base64 decoding followed by a repeating XOR with the key.
    private class StringDecoder {
        public String decode(String base, String key) {
            return new String(xorBytes(base64ToBytes(base), key.getBytes()));
        }

        private byte[] xorBytes(byte[] a, byte[] b) {
            byte[] out = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = (byte) (a[i] ^ b[i % b.length]);
            }
            return out;
        }

        private byte[] base64ToBytes(String str) {
            return Base64.decode(str, Base64.DEFAULT);
        }
    }

    /**
     * Order matters: index 0 is the FAN container and index 1 the AdMob one, matching the pager
     * pages chosen in refreshProgressUi.
     */
    int[] adContainerIds = new int[]{R.id.nativeAdContainerFAN, R.id.nativeAdContainer};

    /**
     * Fires progressTimeoutMs after scheduleTimeout. It only hides the progress view at once and
     * shows the menu; the request keeps running and its result is still handled when it arrives.
     */
    Runnable progressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress(false);
            toolMenu.setVisibility(View.VISIBLE);
        }
    };

    /**
     * True until the first accepted tap; its value becomes that task's useImage flag.
     */
    boolean firstRun = true;

    /**
     * The index reported by the style list adapter points into this array; the first three entries
     * are marked premium.
     */
    FilterStyle[] filterStyles = new FilterStyle[]{
            new FilterStyle("style61", R.drawable.s61, "Festival", true),
            new FilterStyle("style60", R.drawable.s60, "Highlight", true),
            new FilterStyle("style59", R.drawable.s59, "Shamrock", true),
            new FilterStyle("style53", R.drawable.s53, "Rainbow"),
            new FilterStyle("style57", R.drawable.s57, "Surprise"),
            new FilterStyle("style51", R.drawable.s51, "Forest"),
            new FilterStyle("style25", R.drawable.s25, "Distance"),
            new FilterStyle("style11", R.drawable.s11, "Kinetic"),
            new FilterStyle("style16", R.drawable.s16, "Despair"),
            new FilterStyle("style5", R.drawable.s5, "Linear"),
            new FilterStyle("style35", R.drawable.s35, "Landscape"),
            new FilterStyle("style58", R.drawable.s58, "Lacrima"),
            new FilterStyle("style47", R.drawable.s47, "Singularity"),
            new FilterStyle("style37", R.drawable.s37, "Aviator"),
            new FilterStyle("style54", R.drawable.s54, "Childhood"),
            new FilterStyle("style55", R.drawable.s55, "Dreams"),
            new FilterStyle("style19", R.drawable.s19, "Projection"),
            new FilterStyle("style45", R.drawable.s45, "Innocence"),
            new FilterStyle("style18", R.drawable.s18, "Retrospect"),
            new FilterStyle("style12", R.drawable.s12, "Dialogue"),
            new FilterStyle("style6", R.drawable.s6, "Vision"),
            new FilterStyle("style41", R.drawable.s41, "Zone"),
            new FilterStyle("style8", R.drawable.s8, "Cosmic"),
            new FilterStyle("style1", R.drawable.s1, "Poetry"),
            new FilterStyle("style26", R.drawable.s26, "Ellipse"),
            new FilterStyle("style2", R.drawable.s2, "Elegance"),
            new FilterStyle("style44", R.drawable.s44, "Manifesto"),
            new FilterStyle("style17", R.drawable.s17, "Experience"),
            new FilterStyle("style52", R.drawable.s52, "Shadow"),
            new FilterStyle("style46", R.drawable.s46, "Sentiment"),
            new FilterStyle("style15", R.drawable.s15, "Sketch"),
            new FilterStyle("style29", R.drawable.s29, "Substance"),
            new FilterStyle("style43", R.drawable.s43, "Desire"),
            new FilterStyle("style30", R.drawable.s30, "Transform"),
            new FilterStyle("style34", R.drawable.s34, "Formation"),
            new FilterStyle("style48", R.drawable.s48, "Absence"),
            new FilterStyle("style38", R.drawable.s38, "Superhero"),
            new FilterStyle("style56", R.drawable.s56, "Galaxy"),
            new FilterStyle("style13", R.drawable.s13, "Limitation"),
            new FilterStyle("style4", R.drawable.s4, "Intensity"),
            new FilterStyle("style9", R.drawable.s9, "Joke"),
            new FilterStyle("style14", R.drawable.s14, "Deformation"),
            new FilterStyle("style31", R.drawable.s31, "Unique"),
            new FilterStyle("style50", R.drawable.s50, "Fountain"),
            new FilterStyle("style10", R.drawable.s10, "Mosaic"),
            new FilterStyle("style32", R.drawable.s32, "Passenger"),
            new FilterStyle("style42", R.drawable.s42, "Boundry"),
            new FilterStyle("style28", R.drawable.s28, "Present"),
            new FilterStyle("style36", R.drawable.s36, "Departure"),
            new FilterStyle("style49", R.drawable.s49, "Flash"),
            new FilterStyle("style24", R.drawable.s24, "Dimension"),
            new FilterStyle("style7", R.drawable.s7, "Abstract"),
            new FilterStyle("style21", R.drawable.s21, "Venus")
    };
    OkHttpClient httpClient;


    /**
     * Fetches one style result. The cache is read or the server called in the background; progress
     * shows before and the result is applied after. The outcome is an HTTP-like code: 200 success,
     * 406 retry, 409 give up, 500 busy dialog.
     */
    private class NeuralNetworkTask extends AsyncTask<Void, Integer, Integer> {
        int styleIndex;
        Bitmap styledBitmap;
        int responseCode;
        boolean useImage;

        NeuralNetworkTask(int styleIndex, boolean useImage) {
            this.styleIndex = styleIndex;
            this.useImage = useImage;
        }

        protected Integer doInBackground(Void... nil) {
            boolean cached = false;
            // A cached file that decodes is returned as 200 with no request; if it fails to
            // decode, the request is made as if there were no cache.
            String cachePath = buildCachePath(filterStyles[styleIndex].getKey());
            if (new File(cachePath).exists()) {
                styledBitmap = BitmapFactory.decodeFile(cachePath);
                cached = true;
                Log.e(TAG, "file is cached " + styleIndex);
            }
            if (!cached || styledBitmap == null) {
                RequestBody requestBody;
                // The photo goes as JPEG at quality 100 only when useImage is set; otherwise the
                // text "nopic" is posted.
                if (useImage) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    requestBody = RequestBody.create(MediaType.parse("image/jpg"), stream.toByteArray());
                } else {
                    requestBody = RequestBody.create(MediaType.parse("text/plain"), "nopic");
                }
                try {
                    Response response = httpClient.newCall(
                            new Request.Builder()
                                    .url(new HttpUrl.Builder()
                                            .scheme("http")
                                            .host(serverHost)
                                            .port(serverPort)
                                            .addPathSegment(sessionId)
                                            .addPathSegment(filterStyles[styleIndex].getKey())
                                            .addPathSegment(activityContext.getPackageName()).build())
                                    .post(requestBody)
                                    .build()).execute();

                    // 404 and 403 are both turned into 500 so onResultReceived shows the busy
                    // dialog.
                    if (response.code() == 404 || response.code() == 403) {
                        response.close();
                        return 500;
                    }
                    styledBitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    response.close();
                    if (styledBitmap == null) {
                        // A body that does not decode is retried while retryCount is below 5.
                        // Counting the first try, that allows six attempts before 409.
                        if (retryCount < 5) {
                            return 406;
                        } else {
                            return 409;
                        }
                    }
                    responseCode = response.code();

                    if (responseCode == 200) {
                        // Keep the progress animation running for at least minDurationMs.
                        lastResponseTime = System.currentTimeMillis();
                        // A negative duration (clock moved back) skips the wait. With 8000 ms
                        // minimum and an answer after 3000 ms, the thread sleeps 5000 ms.
                        long duration = lastResponseTime - filterStartTime;
                        Log.e(TAG, "duration " + duration);
                        if (duration >= 0 && duration < minDurationMs) {
                            try {
                                Log.e(TAG, "sleeping like a baby!");
                                Thread.sleep(minDurationMs - duration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Other status codes that still decoded are returned as they are;
                    // onResultReceived then only hides the progress and saves to the cache.
                    return responseCode;
                } catch (IOException e) {
                    // Any network failure is reported as 409, the "try again later" toast.
                    return 409;
                }
            } else {
                return 200;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onResultReceived(result);
        }

        @Override
        protected void onPreExecute() {
            String cachePath = buildCachePath(filterStyles[styleIndex].getKey());
            // A cache hit finishes quickly, so progress and the timeout are only started when no
            // cached file exists; the menu is hidden in both cases.
            if (!new File(cachePath).exists()) {
                showProgress();
                scheduleTimeout();
            }
            toolMenu.setVisibility(View.INVISIBLE);
        }


        protected void onResultReceived(Integer result) {
            // The ring only runs to 100 when this task's style is still the selected one and
            // succeeded; any other outcome hides it at once.
            hideProgress(result == 200 && selectedStyleIndex == styleIndex);

            if (selectedStyleIndex == styleIndex) {
                toolMenu.setVisibility(View.VISIBLE);
            }

            if (result == 200) {
                if (selectedStyleIndex == styleIndex) {
                    retryCount = 0;
                    // The old bitmap is recycled only after resultBitmap points to the new one and
                    // only when they differ, so onDraw never reaches a recycled result.
                    Bitmap previousResultBitmap = resultBitmap;
                    resultBitmap = styledBitmap;
                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        // Palette runs asynchronously and recolours the watermark box through
                        // paletteListener when done.
                        Palette.from(resultBitmap).generate(paletteListener);
                    }
                    previewView.invalidate();
                    if (previousResultBitmap != null && previousResultBitmap != resultBitmap)
                        previousResultBitmap.recycle();
                }
            } else if (result == 406) {
                retryCount++;
                // The retry always uploads the photo again, and its onPreExecute restarts the
                // progress and the timeout.
                NeuralNetworkTask neuralNetworkTask = new NeuralNetworkTask(styleIndex, true);
                neuralNetworkTask.execute();
                toolMenu.setVisibility(View.VISIBLE);
            } else if (result == 500) {
                retryCount = 0;
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(activityContext)
                                .setMessage("Servers are too busy, please try again later.").
                                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                dialog.show();
            } else if (result == 409) {
                retryCount = 0;
                Toast toast = Toast.makeText(activityContext, "Servers are too busy, please try again after a few minutes.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                toolMenu.setVisibility(View.VISIBLE);
            }
            // Runs for every outcome, including for styles no longer selected, so they hit the
            // cache later. A null styledBitmap writes nothing, and a cache hit rewrites the same
            // file.
            SaveImageTask saveImageTask = new SaveImageTask(styledBitmap, buildCachePath(filterStyles[styleIndex].getKey()), 4);
            saveImageTask.execute2(AsyncTask.SERIAL_EXECUTOR);
        }

    }

}
