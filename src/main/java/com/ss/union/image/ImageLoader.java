/*
 * Downloads run on a two-thread daemon pool, with an optional circle crop. The bitmap is then
 * posted to the main looper. WANTED maps each view to its latest URL and is shared by all loaders
 * and threads. The main-thread step drops the bitmap when the view or host is gone or the view has
 * since asked for another URL.
 */
package com.ss.union.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import com.ss.union.image.request.ImageOptions;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an image from a URL into an ImageView:
 * {@code ImageLoader.with(host).load(url)[.apply(options)].into(view)}.
 * Downloads and decodes on a background thread and sets the bitmap on the main thread,
 * if the host is still alive and the view still wants that URL.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Used for both the connect and the read timeout. The read timeout limits each wait for data,
     * not the whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });
    /** The last URL asked for each view, so a late reply for a reused view is dropped. */
    private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();

    /**
     * Only one of the two references is set. hostAlive checks the fragment first and falls back to
     * the activity.
     */
    private final WeakReference<Fragment> fragment;
    private final WeakReference<Activity> activity;

    private ImageLoader(Fragment fragment, Activity activity) {
        this.fragment = new WeakReference<Fragment>(fragment);
        this.activity = new WeakReference<Activity>(activity);
    }

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader(fragment, null);
    }

    public static ImageLoader with(Activity activity) {
        return new ImageLoader(null, activity);
    }

    public Request load(String url) {
        return new Request(this, url);
    }

    /** True while the host fragment/activity can still show images. */
    boolean hostAlive() {
        Fragment f = fragment.get();
        if (f != null) {
            // A fragment counts only while it is added and its activity is present and not
            // finishing.
            return f.isAdded() && f.getActivity() != null && !f.getActivity().isFinishing();
        }
        Activity a = activity.get();
        return a != null && !a.isFinishing();
    }

    /** One load: a URL and its options. */
    public static class Request {

        private final ImageLoader loader;
        private final String url;
        /**
         * Defaults to no circle crop. apply replaces the whole object.
         */
        private ImageOptions options = new ImageOptions();

        Request(ImageLoader loader, String url) {
            this.loader = loader;
            this.url = url;
        }

        public Request apply(ImageOptions options) {
            this.options = options;
            return this;
        }

        public void into(ImageView view) {
            // The entry is written before the task is queued. Suppose into(v) is called with URL A
            // and then URL B, and A finishes last. WANTED then holds B for v, so A's bitmap is
            // discarded.
            synchronized (WANTED) {
                WANTED.put(view, url);
            }
            // The tasks hold the view only weakly, so a queued load does not keep it alive.
            final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(view);
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = download(url);
                    // A failed load posts nothing, and the view's WANTED entry stays until another
                    // load replaces it.
                    if (bitmap == null) {
                        return;
                    }
                    if (options.isCircleCrop()) {
                        bitmap = circleCrop(bitmap);
                    }
                    final Bitmap result = bitmap;
                    // Views may only be changed on the main thread, hence the post to a Handler on
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView v = viewRef.get();
                            if (v == null || !loader.hostAlive()) {
                                return;
                            }
                            synchronized (WANTED) {
                                if (!url.equals(WANTED.get(v))) {
                                    return;
                                }
                                // The entry is removed after a match. If the same URL was loaded
                                // twice for one view, the second delivery finds no entry and is
                                // dropped.
                                WANTED.remove(v);
                            }
                            v.setImageBitmap(result);
                        }
                    });
                }
            });
        }
    }

    static Bitmap download(String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which into treats like a
                // failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, is logged and gives null.
            Log.w(TAG, "load failed: " + url + " " + e);
            return null;
        }
    }

    /** The largest centred circle of {@code src}, transparent outside. */
    static Bitmap circleCrop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Centres the square crop. For a 300x200 source, size is 200 and the shift is (-50, 0), so
        // source columns 50 to 250 fill the circle of radius 100 centred at (100, 100).
        m.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return out;
    }
}
