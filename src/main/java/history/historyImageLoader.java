/*
 * DisplayImage records the URL each view should now show. It then either sets a cached bitmap at
 * once, or clears the view and queues a download on a shared pool of three threads. The download
 * task checks the view's current URL before loading, and again on the main thread before setting
 * the bitmap, so a recycled view keeps whatever it was given last. getBitmap serves a file in the
 * cache folder named after the URL's hash, downloading it there first when it is missing, and
 * decodes it; any failure yields null and the view stays empty.
 */
package history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images by their URL in ImageViews. A download runs off the main thread and is kept in the
 * app's cache folder, and decoded images stay in memory, shared by every loader, so each URL is
 * fetched once. A view that was given another URL in the meantime keeps its newer image.
 */
public class historyImageLoader {

    private static final String TAG = "historyImageLoader";
    private static final int TIMEOUT = 15000;

    // Sized in kilobytes of decoded pixels.
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4096) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Each bitmap counts its decoded bytes in kilobytes, at least 1, against the limit of
            // 4096. For example, a 200 by 200 ARGB_8888 image has 160000 bytes and counts as 156.
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    /**
     * Weak keys let views that are gone drop out of the map. It is synchronized because worker
     * threads read it while the main thread writes it.
     */
    private final Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Static, so every loader shares these three threads and at most three downloads run at once.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;

    public historyImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        // Creates the folder if it is absent; an existing folder is kept along with its files.
        cacheDir.mkdirs();
    }

    public void DisplayImage(String url, ImageView imageView) {
        // Recorded first, so any task still running for this view sees that its URL is no longer
        // wanted.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Clears the old image so that a recycled view does not show it while the new one
            // loads.
            imageView.setImageDrawable(null);
            executorService.submit(new ImageLoad(url, imageView));
        }
    }

    private boolean imageViewReused(String url, ImageView imageView) {
        // True when the view has since been given another URL, or when no URL is recorded for it.
        return !url.equals(imageViews.get(imageView));
    }

    private Bitmap getBitmap(String url) {
        // The file name is the URL's hashCode as decimal text, which may be negative, so the same
        // URL maps to the same file across runs.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            if (!file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // A status other than 200 writes nothing and answers null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
                    connection.disconnect();
                    return null;
                }
                // Written under a temporary name, so a broken download leaves no cache entry.
                File part = new File(cacheDir, file.getName() + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[4096];
                // Copies in chunks of up to 4096 bytes until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                connection.disconnect();
                // The rename makes the finished file appear under its final name, where later
                // calls will find it.
                part.renameTo(file);
            }
            // decodeFile answers null for a file it cannot decode, and callers treat that like a
            // failed download.
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            Log.e(TAG, "Could not load " + url + ": " + e);
            return null;
        }
    }

    private class ImageLoad implements Runnable {
        private final String url;
        private final ImageView imageView;

        ImageLoad(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Skips the download when the view was given another URL while this task waited in the
            // queue.
            if (imageViewReused(url, imageView)) {
                return;
            }
            final Bitmap bitmap = getBitmap(url);
            if (bitmap == null) {
                return;
            }
            // Cached even if the view was reassigned in the meantime, so another view that asks
            // for this URL gets it at once.
            memoryCache.put(url, bitmap);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because the view may have been reused
                    // while the download ran.
                    if (!imageViewReused(url, imageView)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
