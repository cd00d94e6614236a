/*
 * Loads images into ImageViews in the background with an in-memory LRU cache and a disk cache.
 * load tags the view with its URL; a miss is sent to three worker threads that read the cached
 * file or download or copy it, decode a downsampled bitmap, cache it and post it to the main
 * thread. The view tag is checked before work and before display, so a view rebound to another URL
 * never gets a stale image. shutdown stops the workers and drops queued posts, and resume replaces
 * the pool once it has shut down.
 */
package com.milerix.ultra.own;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StudioImages {
    /**
     * Not final so resume can replace it after shutdown.
     */
    private static ExecutorService workers = newWorkers();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The 8 MiB budget is counted in bitmap bytes, not entries.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    private static ExecutorService newWorkers() {
        // Three fixed threads and a queue of 64; when full, the oldest queued request is dropped
        // and its view stays blank.
        return new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public static void clearMemory() { cache.evictAll(); }

    /**
     * A bundled logo asset from StudioChannelLogos is used instead of the URL when one is found.
     */
    public static void loadChannel(ImageView view, String name, String tvgId, String url) {
        String bundled = StudioChannelLogos.asset(view.getContext(), name, tvgId);
        view.setContentDescription("Senderlogo " + name);
        load(view, bundled.isEmpty() ? url : bundled);
    }

    public static void load(ImageView view, String url) {
        if (StudioSession.stopping()) return;
        // The tag is set and the image cleared first, so a reused view stops showing its previous
        // image even when the URL is rejected.
        view.setTag(url); view.setImageDrawable(null);
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("asset://channel-logos/"))) return;
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) { view.setImageBitmap(bitmap); return; }
        Context applicationContext = view.getContext().getApplicationContext();
        workers.execute(() -> {
            // Skips the work if the view was rebound to another URL while this task waited.
            if (!url.equals(view.getTag()) || StudioSession.stopping()) return;
            try {
                File directory = new File(applicationContext.getCacheDir(), "studio-art"); directory.mkdirs();
                // The file name is StudioPlaylist.hash of the URL, so the same URL reuses the same
                // file.
                File target = new File(directory, StudioPlaylist.hash(url));
                if (!target.exists()) {
                    StudioStorage.begin(target);
                    try {
                        try (InputStream in = url.startsWith("asset://") ? applicationContext.getAssets().open(url.substring(8)) : StudioCatalog.download(url, 3 * 1024 * 1024);
                             OutputStream out = new FileOutputStream(target)) { byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); }
                    } catch (Exception error) { target.delete(); throw error; } finally { StudioStorage.end(target); }
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(target.getPath(), bounds);
                // A file whose size cannot be read is deleted, so the next load fetches it again.
                if (bounds.outWidth < 1 || bounds.outHeight < 1) { target.delete(); throw new IOException(); }
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 600 || bounds.outHeight / options.inSampleSize > 800) options.inSampleSize *= 2;
                // RGB_565 uses 2 bytes per pixel, so that 500×375 example takes 375,000 bytes of
                // the cache budget.
                options.inJustDecodeBounds = false; options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap decoded = BitmapFactory.decodeFile(target.getPath(), options); if (decoded == null) return;
                cache.put(url, decoded);
                // The tag is checked again on the main thread because the view may have been
                // rebound during decoding.
                main.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(decoded); });
                StudioStorage.trim(applicationContext, false);
            } catch (Exception ignored) { }
        });
    }

    public static void resume(){if(workers.isShutdown())workers=newWorkers();}
    /**
     * shutdownNow interrupts running tasks and discards queued ones; removing callbacks drops
     * image posts not yet delivered.
     */
    public static void shutdown() { workers.shutdownNow(); main.removeCallbacksAndMessages(null); cache.evictAll(); }
}
