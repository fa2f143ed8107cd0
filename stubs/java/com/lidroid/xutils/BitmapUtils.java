/*
 * Stand-in for xUtils 2's com.lidroid.xutils.BitmapUtils (xUtils 2 is not served by the package registry
 * here): display loads an image URL into a view. The file is taken from the disk cache in the directory
 * given (one file per URL, named by the URL's MD5) or downloaded into it with HttpURLConnection on a
 * background thread, decoded with BitmapFactory (scaled down to the view's size unless showOriginal), and
 * handed to the callback on the main thread. No memory cache is kept. Only the members the app calls.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {

    private final File diskCacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectTimeout = 15000;
    private boolean showOriginal;

    public BitmapUtils(Context context, String diskCachePath) {
        diskCacheDir = new File(diskCachePath);
    }

    public BitmapUtils configDefaultConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public BitmapUtils configDefaultShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        return this;
    }

    /** This stand-in keeps no memory cache, so there is nothing to switch. */
    public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
        return this;
    }

    /** The cached file of uri, or null when it has not been downloaded. */
    public File getBitmapFileFromDiskCache(String uri) {
        File f = cacheFile(uri);
        return f.isFile() ? f : null;
    }

    public <T extends View> void display(final T container, final String uri, final DefaultBitmapLoadCallBack<T> callBack) {
        final int reqWidth = container.getWidth();
        final int reqHeight = container.getHeight();
        HttpUtils.EXECUTOR.execute(() -> {
            BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
            Bitmap bitmap = null;
            try {
                File f = getBitmapFileFromDiskCache(uri);
                if (f == null) {
                    from = BitmapLoadFrom.URI;
                    f = download(uri);
                }
                bitmap = decode(f, reqWidth, reqHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            final BitmapLoadFrom loadFrom = from;
            mainHandler.post(() -> {
                if (result != null) {
                    callBack.onLoadCompleted(container, uri, result, new BitmapDisplayConfig(), loadFrom);
                } else {
                    callBack.onLoadFailed(container, uri, null);
                }
            });
        });
    }

    private File download(String uri) throws IOException {
        File target = cacheFile(uri);
        diskCacheDir.mkdirs();
        File tmp = new File(diskCacheDir, target.getName() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(connectTimeout);
        try {
            int code = conn.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            conn.disconnect();
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot store " + target);
        }
        return target;
    }

    private Bitmap decode(File f, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!showOriginal && reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    private File cacheFile(String uri) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return new File(diskCacheDir, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
