/*
 * Loads image files as bitmaps through one shared instance. It combines a memory LruCache keyed by
 * path plus requested size, a thread pool that decodes off the caller's thread, and a PNG disk
 * cache for heavily downsampled thumbnails. loadBitmap returns a cached bitmap at once; otherwise
 * it queues a task and returns null, and that task later calls the callback from a pool thread.
 * Callers must addActiveKey(path) before loading and removeActiveKey when the result is no longer
 * wanted, because a queued task whose path is not active does nothing. release() empties the cache
 * and drops the instance, so the next getInstance builds a fresh one.
 */
package com.obvetro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapCache {
    /**
     * Runs on a pool thread with the decoded bitmap, which can be null when decoding fails, and
     * the path exactly as passed to loadBitmap.
     */
    public static interface BitmapLoadCallback {
        void onBitmapLoaded(Bitmap bitmap, String path);
    }

    /**
     * Sets two core threads, a maximum of five and a 10 s keep-alive; with an unbounded
     * LinkedBlockingQueue the pool never grows past its two core threads, and extra tasks wait in
     * the queue.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue());
    LruCache<String, Bitmap> bitmapCache;
    /**
     * Holds the paths whose requests are still wanted, guarded by locking the list itself.
     * Duplicates are kept and remove() drops one occurrence, so each add needs its own remove.
     */
    ArrayList<String> activeKeys;

    /**
     * allowCoreThreadTimeOut lets idle pool threads end after the keep-alive. Setting bitmapCache
     * to null makes queued tasks return early or skip caching, and setting instance to null makes
     * getInstance create a new cache.
     */
    public final void release() {
        executor.allowCoreThreadTimeOut(true);
        bitmapCache.evictAll();
        bitmapCache = null;
        instance = null;
    }

    private static volatile BitmapCache instance = null;

    /**
     * Uses double-checked locking on a volatile field, so concurrent first calls still create a
     * single instance.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    private BitmapCache() {
        // Sets the capacity in KB to a tenth of the maximum heap; a 256 MB heap gives 262144 / 10
        // = 26214 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 10);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected final int sizeOf(String key, Bitmap value) {
                Bitmap bitmap = (Bitmap) value;
                // Measures each entry in KB to match the capacity unit; a 1000x1000 ARGB_8888
                // bitmap has 4000 row bytes, so 4000 * 1000 / 1024 = 3906 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
        activeKeys = new ArrayList<>();
    }

    /**
     * Crops a centred square of side projectionSize and recycles the source, so callers must not
     * touch srcBitmap once a new bitmap comes back. For a 300x200 source and size 200, the offsets
     * are (50, 0). If the crop runs out of memory, the uncropped source is returned. Null input or
     * a non-positive size gives null.
     */
    public static Bitmap cropCenter(Bitmap srcBitmap, int projectionSize) {
        if (srcBitmap == null || projectionSize <= 0) {
            return null;
        }

        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        int centerX = (width - projectionSize) / 2;
        int centerY = (height - projectionSize) / 2;

        // if already have the target size, then return it.
        if (centerX == 0 && centerY == 0) {
            return srcBitmap;
        }
        Bitmap dstBitmap = null;
        try {
            dstBitmap = Bitmap.createBitmap(srcBitmap, centerX, centerY,
                    projectionSize, projectionSize);
        } catch (OutOfMemoryError e) {
            return srcBitmap;
        }

        try {
            srcBitmap.recycle();
        } catch (OutOfMemoryError e) {
            // the cropped bitmap is returned anyway
        }

        return dstBitmap;
    }

    public final void addActiveKey(String key) {
        synchronized (activeKeys) {
            activeKeys.add(key);
        }
    }

    public final void removeActiveKey(String key) {
        synchronized (activeKeys) {
            activeKeys.remove(key);
        }
    }

    /**
     * Returns the bitmap cached under path_width_height, or null after queueing a decode whose
     * result goes to callback. A width or height of 0 asks for a screen-sized decode with no
     * cropping and no disk cache.
     */
    public final Bitmap loadBitmap(final String path, final int width,
                                   final int height, final BitmapLoadCallback callback,
                                   Object... tags) {
        final Bitmap memBitmap = bitmapCache.get(path + "_" + width + "_" + height);
        if (memBitmap != null)
            return memBitmap;
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                boolean active;
                synchronized (activeKeys) {
                    // Checks cancellation by the source path, not the sized key, so one active
                    // path enables every size requested for it.
                    active = activeKeys.contains(path);
                }
                if (!active || bitmapCache == null)
                    return; // the request is canceled
                Bitmap bitmap;
                if (width != 0 && height != 0) {
                    String hashedPath = HashUtil.hash(path + "_" + width + "_"
                            + height);
                    String savePath = new File(
                            FileUtil.getAppCacheDir(".piccache"),
                            hashedPath + ".tmp").getAbsolutePath();
                    File source = new File(path);
                    File saved = new File(savePath);
                    // if there is a cache
                    if (saved.exists()
                            && source.lastModified() <= saved.lastModified()) {
                        bitmap = BitmapFactory.decodeFile(savePath);
                    } else {
                        bitmap = null;
                    }

                    if (bitmap == null) {
                        // decode the compressed image
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);

                        // Bounds-only decoding first, then the larger ratio becomes the sample
                        // factor. For a 4000x3000 source at 200x200 the ratios are 20 and 15, so
                        // 20 is used, and the decoder rounds it down to the power of two 16. That
                        // gives about 250x187 before the centre crop to the shorter side.
                        int sampleWidth = (int) (options.outWidth / (float) width);
                        int sampleHeight = (int) (options.outHeight / (float) height);
                        int sampleSize = sampleWidth > sampleHeight ? sampleWidth
                                : sampleHeight;

                        // A source smaller than the request gives a factor of 0, which is clamped
                        // to 1 so the image decodes at full size.
                        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
                        options.inJustDecodeBounds = false;

                        try {
                            bitmap = BitmapFactory.decodeFile(path, options);
                        } catch (OutOfMemoryError e) {
                            bitmap = null;
                        }
                        if (bitmap != null && bitmapCache != null)
                            bitmap = cropCenter(
                                    bitmap,
                                    bitmap.getWidth() > bitmap.getHeight() ? bitmap
                                            .getHeight() : bitmap.getWidth()
                            );
                        // Writes a thumbnail to disk as PNG only when it was sampled by 4 or more;
                        // lighter samples are decoded again next time.
                        if (options.inSampleSize >= 4 && bitmap != null) {
                            // save for next time
                            FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 50,
                                    bitmap, savePath);

                        }
                    } else {
                        // cropCenter
                        if (bitmap != null && bitmapCache != null)
                            bitmap = cropCenter(
                                    bitmap,
                                    bitmap.getWidth() > bitmap.getHeight() ? bitmap
                                            .getHeight() : bitmap.getWidth());
                    }
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);

                    // With no target size, the factor is the larger ratio to the screen
                    // dimensions, so the result is roughly screen-sized.
                    int sampleWidth = (int) (options.outWidth / (float) DeviceUtils
                            .getScreenWidth());
                    int sampleHeight = (int) (options.outHeight / (float) DeviceUtils
                            .getScreenHeight());
                    int sampleSize = sampleWidth > sampleHeight ? sampleWidth
                            : sampleHeight;

                    options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
                    options.inJustDecodeBounds = false;

                    try {
                        bitmap = BitmapFactory.decodeFile(path, options);
                    } catch (OutOfMemoryError e) {
                        // clear the cache!
                        LruCache<String, Bitmap> cache = bitmapCache;
                        // After running out of memory, empties the cache and shrinks it to 1 KB to
                        // free heap, then retries the decode once outside the catch.
                        if (cache != null) {
                            cache.evictAll();
                            cache.resize(1);
                        }
                        bitmap = BitmapFactory.decodeFile(path, options);
                    }
                }
                // Handling orientation
                int orientaion = ImageUtils.getExifRotation(path);
                // Skips rotation for any multiple of 360, including 0.
                if (orientaion % 360 != 0) {
                    bitmap = ImageUtils.rotateBitmap(bitmap, orientaion);
                }

                // Checks the cache again because release() may have run while this task was
                // decoding.
                if (bitmap != null && bitmapCache != null)
                    bitmapCache.put(path + "_" + width + "_"
                            + height, bitmap);
                callback.onBitmapLoaded(bitmap, path);

            }
        };

        executor.execute(runnable);
        return null;
    }

}
