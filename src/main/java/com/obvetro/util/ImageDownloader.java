package com.obvetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lz.qscanner.ui.MyApplication;

import java.io.File;

/**
 * 下載image
 */
public final class ImageDownloader {
    /**
     * Created lazily on the first getInstance call; every download goes through this one
     * HttpUtils.
     */
    private static ImageDownloader instance;
    private HttpUtils httpUtils = null;
    private Context context;

    private ImageDownloader() {
        httpUtils = new HttpUtils();
        context = MyApplication.getInstance();
    }

    public static ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    /**
     * A null or empty url fails at once through onFailure and starts no request. On success the
     * callback gets savePath, not a path taken from the response.
     */
    public void downloadFile(final String savePath, String url, final DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFailure("no url");
            return;
        }
        httpUtils.download(url, savePath, false, false, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                if (callback != null) callback.onSuccess(savePath);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                callback.onProgress(total, current);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Logger.logErrorWithThrowable("scanner", msg, error);
                // This exact message means the target file was already complete. It is reported as
                // success so a repeated download of the same file still reaches onSuccess, and
                // any change to the wording breaks that match.
                if (msg.equals("maybe the file has downloaded completely")) {
                    // 重複下載
                    if (callback != null) callback.onSuccess(savePath);
                } else {
                    callback.onFailure(msg);
                }
            }

        });
    }

    /**
     * A disk-cache hit is decoded at scale 1.0 and handed to onSuccess directly on the calling
     * thread, leaving the container untouched. Only a miss or a failed decode falls through to
     * bitmapUtils.display, whose result arrives later through the callback.
     */
    public static <T extends View> void displayBitmap(final BitmapUtils bitmapUtils, T container, final String url, final BitmapCallback callback) {
        File f = bitmapUtils.getBitmapFileFromDiskCache(url);
        if (f != null) {
            String path = f.getAbsolutePath();
            MyApplication.getInstance();
            Bitmap bitmap = ImageUtils.decodeBitmapDimensions(path, 1.0F);
            if (bitmap != null && (!bitmap.isRecycled())) {
                callback.onSuccess(bitmap);
                return;
            }
        }
        bitmapUtils.display(container,
                url,
                new DefaultBitmapLoadCallBack<T>() {
                    @Override
                    public void onLoadCompleted(T container, String uri, Bitmap bitmap,
                                                BitmapDisplayConfig config, BitmapLoadFrom from) {
                        // The default handling runs first, so the container is updated before the
                        // caller is told.
                        super.onLoadCompleted(container, uri, bitmap, config, from);
                        // Success also needs the url to be in the disk cache afterwards. Without a
                        // cache file the load is reported as a failure even if a bitmap arrived.
                        File f = bitmapUtils.getBitmapFileFromDiskCache(url);
                        if (f != null) {
                            if (callback != null) {
                                if (bitmap != null && (!bitmap.isRecycled())) {
                                    callback.onSuccess(bitmap);
                                    return;
                                }
                                callback.onFailure();
                                Logger.logError(Logger.scannerTag, "onLoadFailed " + "arg2: isRecycled");
                            }
                            return;
                        }
                        if (callback != null) callback.onFailure();
                    }

                    @Override
                    public void onLoadFailed(T container, String uri, Drawable loadFailureDrawable) {
                        super.onLoadFailed(container, uri, loadFailureDrawable);
                        Logger.logError(Logger.scannerTag, "onLoadFailed " + "loadFailureDrawable:" + uri);
                        if (callback != null) callback.onFailure();
                    }

                }
        );
    }

    public interface DownloadCallback {
        void onSuccess(String filepath);

        void onFailure(String error);

        void onProgress(long total, long current);
    }

    public interface BitmapCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure();
    }
}
