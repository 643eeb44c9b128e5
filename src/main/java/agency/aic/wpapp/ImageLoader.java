/*
 * Shows remote images in ImageViews, using a memory cache, a file cache and a pool of three worker
 * threads. displayImage or displayImageRounded binds the view to its URL in imageTags. It then
 * either shows a bitmap from memory at once or queues a BitmapLoadTask. The task loads from disk
 * or the network, stores the bitmap in memory and posts a BitmapDisplayer to the handler. Both the
 * task and the displayer drop their work when the view has since been bound to a different URL or
 * to none. This keeps a reused list row from being overwritten by a load for its earlier URL.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import appcfeenergiescom.wpapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ImageLoader {
    private final BitmapCache memoryCache = new BitmapCache();
    /**
     * Weak keys let a discarded view drop out of the map. It is synchronized because worker
     * threads read it while display calls write it.
     */
    private final Map<ImageView, String> imageTags = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final DiskCache diskCache;
    /**
     * Bound to the Looper of the thread that builds the loader; displayers run on that thread.
     */
    private final Handler handler = new Handler();
    private final ExecutorService executor;
    private int placeholderRes = 0;
    /**
     * Whether the display call now running wants a rounded image; each request keeps the value
     * it was made with.
     */
    private boolean roundedCorners = false;

    public ImageLoader(Context context) {
        diskCache = new DiskCache(context);
        // At most three downloads or decodes run at once; further requests wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(3);
        // The placeholder is chosen once from the night mode preference, so a later change only
        // applies to loaders built afterwards.
        if (context.getSharedPreferences("NIGHTMODE", Context.MODE_PRIVATE).getInt("NIGHTMODE", 0) == 1)
            placeholderRes = R.drawable.night;
        else
            placeholderRes = R.drawable.defaut;
    }

    /**
     * Decodes in two passes. The first reads only the size; the second decodes at a power-of-two
     * sample size. A missing file or an undecodable image gives null.
     */
    private Bitmap decodeSampled(File file) {
        try {
            try {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = true;
                FileInputStream fileInputStream = new FileInputStream(file);
                BitmapFactory.decodeStream(fileInputStream, null, decodeOptions);
                fileInputStream.close();
                int width = decodeOptions.outWidth;
                int height = decodeOptions.outHeight;
                int sampleSize = 1;
                // The image is halved while both halved sides stay at least 256. Example: 1024x768
                // halves to 512x384 with sample size 2, then stops because 384/2 is below 256.
                while (width / 2 >= 256 && height / 2 >= 256) {
                    width /= 2;
                    height /= 2;
                    sampleSize *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                try (FileInputStream sampledInputStream = new FileInputStream(file)) {
                    return BitmapFactory.decodeStream(sampledInputStream, null, options);
                }
            } catch (FileNotFoundException e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stale means the view is now bound to a different URL or to none.
     */
    private boolean isRequestStale(ImageRequest imageRequest) {
        String url = imageTags.get(imageRequest.view);
        return url == null || !url.equals(imageRequest.url);
    }

    private void queueLoad(String url, ImageView imageView) {
        ImageRequest imageRequest = new ImageRequest(url, imageView);
        executor.submit(new BitmapLoadTask(imageRequest));
    }

    /**
     * Tries the file cache first and downloads only on a miss. It runs on a pool thread and
     * returns null on any failure.
     */
    public Bitmap fetchBitmap(String url) {
        File file = diskCache.fileFor(url);
        Bitmap bitmap = decodeSampled(file);
        if (bitmap == null) {
            // Downloaded under a name of this thread's own, then renamed, so two loads of one URL
            // never write the same file and a broken download never stands as the cached copy.
            File part = new File(file.getPath() + "-" + Thread.currentThread().getId());
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setUseCaches(true);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Android Lolipop Build/XXXXX) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
                try (InputStream inputStream = httpURLConnection.getInputStream();
                     OutputStream fileOutputStream = new FileOutputStream(part)) {
                    StreamUtils.copyStream(inputStream, fileOutputStream);
                } finally {
                    httpURLConnection.disconnect();
                }
                // The bitmap is decoded from the renamed cache file, so it is sampled the same way
                // as a disk hit.
                part.renameTo(file);
                bitmap = decodeSampled(file);
            } catch (Throwable t) {
                t.printStackTrace();
                part.delete();
                if (t instanceof OutOfMemoryError) {
                    // After running out of memory, the memory cache is emptied to free bitmaps
                    // before the next load.
                    memoryCache.clear();
                }
                return null;
            }
        }
        return bitmap;
    }

    public void displayImage(String url, ImageView imageView) {
        imageView.setBackgroundResource(placeholderRes);
        // Set before queueLoad, because ImageRequest reads this field when it is created.
        roundedCorners = false;
        if (!url.equals("")) {
            // Binding the URL before any load is queued lets the staleness checks compare against
            // it.
            imageTags.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                queueLoad(url, imageView);
                // The placeholder shows until the displayer replaces it.
                imageView.setImageResource(placeholderRes);
            }
        } else {
            // A view bound to no URL drops its earlier one, so a pending load for it is discarded.
            imageTags.remove(imageView);
            imageView.setImageResource(placeholderRes);
        }
    }

    public void displayImageRounded(String url, ImageView imageView) {
        imageView.setBackgroundResource(placeholderRes);
        // Same flow as displayImage, except the request records rounding and a memory hit is
        // rounded before display.
        roundedCorners = true;
        if (!url.equals("")) {
            imageTags.put(imageView, url);
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(BitmapTransform.toRounded(bitmap));
            } else {
                queueLoad(url, imageView);
                imageView.setImageResource(placeholderRes);
            }
        } else {
            // A view bound to no URL drops its earlier one, so a pending load for it is discarded.
            imageTags.remove(imageView);
            imageView.setImageResource(placeholderRes);
        }
    }

    class BitmapDisplayer implements Runnable {
        final Bitmap bitmap;
        final ImageRequest request;

        public BitmapDisplayer(Bitmap bitmap, ImageRequest imageRequest) {
            this.bitmap = bitmap;
            this.request = imageRequest;
        }

        /**
         * Runs on the handler's thread. A null bitmap from a failed load puts the placeholder
         * back.
         */
        public void run() {
            if (!isRequestStale(request)) {
                if (bitmap != null) {
                    if (!request.rounded) {
                        request.view.setImageBitmap(bitmap);
                    } else {
                        request.view.setImageBitmap(BitmapTransform.toRounded(bitmap));
                    }
                } else {
                    request.view.setImageResource(placeholderRes);
                }
            }
        }
    }

    class BitmapLoadTask implements Runnable {
        final ImageRequest request;

        BitmapLoadTask(ImageRequest imageRequest) {
            this.request = imageRequest;
        }

        /**
         * The first staleness check skips the download for a view already rebound. The second
         * skips posting when the view changed during the load. The bitmap is cached in memory
         * either way.
         */
        public void run() {
            try {
                if (!isRequestStale(this.request)) {
                    Bitmap bitmap = fetchBitmap(this.request.url);
                    memoryCache.put(this.request.url, bitmap);
                    if (!isRequestStale(this.request)) {
                        handler.post(new BitmapDisplayer(bitmap, this.request));
                    }
                }
            } catch (Throwable t) {
                // Any failure is only printed, and the view keeps its placeholder.
                t.printStackTrace();
            }
        }
    }

    private class ImageRequest {
        public final String url;
        public final ImageView view;
        /**
         * A field initializer runs before the constructor body, so each request captures the flag
         * as the display call left it.
         */
        public final boolean rounded = roundedCorners;

        public ImageRequest(String url, ImageView imageView) {
            this.url = url;
            this.view = imageView;
            imageView.setBackgroundResource(placeholderRes);
        }
    }
}
