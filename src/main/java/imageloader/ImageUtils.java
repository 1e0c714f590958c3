/*
 * Static file helpers: getDirectory resolves and creates a folder under the app's files directory,
 * download fetches a URL with OkHttp into such a folder on AsyncTask's thread pool and reports
 * back through a Handler on the main looper, and decodeBitmap loads a photo scaled so its longer
 * side fits a limit.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Folders in the app's own storage, downloads into them and photo decoding.
 */
public class ImageUtils {

    public interface DownloadListener {
        void onDownloaded(String path);

        void onFailed();
    }

    /** The folder parent + folder in the app's own storage, made when missing. */
    public static File getDirectory(Context context, String parent, String folder) {
        File directory = new File(context.getFilesDir(), parent + folder);
        // mkdirs does nothing when the folder already exists, so repeated calls return the same
        // folder.
        directory.mkdirs();
        return directory;
    }

    /**
     * Saves the URL's last path segment into the folder off the main thread, then tells the
     * listener on the main thread.
     */
    public static void download(final Context context, final String url, final String folder,
                                final DownloadListener listener) {
        // The Handler is bound to the main looper, not the caller's thread, so the listener is
        // called on the main thread whichever thread calls download.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String path;
                try {
                    HttpUrl httpUrl = HttpUrl.get(url);
                    File file = new File(getDirectory(context, "", folder),
                            httpUrl.pathSegments().get(httpUrl.pathSize() - 1));
                    byte[] body;
                    try (Response response = new OkHttpClient().newCall(new Request.Builder().url(httpUrl).build()).execute()) {
                        // A non-2xx status becomes an exception so it takes the same onFailed path
                        // as a network error.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        // The body is read fully before the file is opened, so a failed request or
                        // bad status leaves no file behind.
                        body = response.body().bytes();
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(body);
                    }
                    path = file.getAbsolutePath();
                } catch (Exception e) {
                    path = null;
                }
                // A final copy is needed because path is assigned in two branches and the inner
                // Runnable may only capture effectively final locals.
                final String downloaded = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded != null) listener.onDownloaded(downloaded);
                        else listener.onFailed();
                    }
                });
            }
        });
    }

    /** The photo with its longer side at most maxSize, or null when it can't be decoded. */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The first pass reads only the size; no positive size means the file can't be decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) return bitmap;
        // The exact scale down follows the sampling; in the example 1024 / 2000 = 0.512 gives 1024
        // x 768.
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
