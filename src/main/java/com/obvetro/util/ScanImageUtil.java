/*
 * Turns a scanned page's downloaded photo into finished images and exports them. OpenCV Mats and a
 * native OCVUtil helper handle corner detection, perspective crop and filters; GPUImage handles
 * colour adjustments; a Canvas draws stamps. renderPage decodes the page's originPath and runs
 * these steps in order. If the decode fails, it first calls generateHandledImage to download the
 * original. exportPage builds on renderPage to write the handle image and a quality-specific data
 * copy. processPages builds on exportPage to copy results into the pictures folder and announce
 * them to the media scanner. All steps share mutable ScanProcess fields (originPath, handlePath,
 * dataPath) and persist them through FileDao.
 */
package com.obvetro.util;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AdjustItem;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.SignInfo;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.ui.MyApplication;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.ShareDialog2.ReduceOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Static helpers are used directly, while the download, render and export steps are instance
 * methods because they call one another on the same object.
 */
public final class ScanImageUtil {
    static {
        try {
            System.loadLibrary("opencv_java4");
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    /**
     * Creates a native helper, runs detection on the Mat's native object, then frees the helper.
     * It returns a 4x2 array only when exactly four entries come back, otherwise null. An entry
     * that is not a double[] stays as its default row {0, 0}.
     */
    public static double[][] detectCorners(Mat origin) {
        double[][] ret = null;
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        Object[] corners = ocvutil.getTransformedImageArray(origin.nativeObj, false, 0, ptr);
        ocvutil.cleanOCVUtil(ptr);
        if (corners != null && corners.length == 4) {
            ret = new double[4][2];
            for (int i = 0; i < corners.length; i++) {
                if (corners[i] instanceof double[]) {
                    ret[i] = (double[]) corners[i];
                }
            }
        }
        return ret;
    }

    /**
     * 裁剪透视
     *
     * @param corners
     * @param origin
     * @return
     */
    static public Mat cropAndWarp(double[][] corners, Mat origin) {
        // Cuts the corner region into an intermediate Mat, then warps that Mat using the same
        // corners into the result. Both origin and the intermediate are released, so the caller
        // must not use origin afterwards.
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        Mat cropped = new Mat();
        ocvutil.cutRect(ptr, cropped.nativeObj, origin.nativeObj, corners);
        Mat transformed = new Mat();
        ocvutil.transformTs(ptr, transformed.nativeObj, cropped.nativeObj, corners);

        ocvutil.cleanOCVUtil(ptr);
        origin.release();
        cropped.release();
        return transformed;
    }

    /**
     * 应用滤镜
     *
     * @param filterType 滤镜
     * @param origin     原始图片
     */
    static public void applyFilter(int filterType, Mat origin) {
        // Source and destination are the same native Mat, so the filter overwrites origin in
        // place; only the helper is freed.
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        ocvutil.filterByIndex(ptr, origin.nativeObj, origin.nativeObj, filterType, false);

        ocvutil.cleanOCVUtil(ptr);
    }


    /**
     * 转Bitmap
     *
     * @param origin
     * @param isClrSpCvt
     * @return
     */
    static public Bitmap matToBitmap(Mat origin, boolean isClrSpCvt) {
        // The bitmap takes the Mat's size. With isClrSpCvt the conversion runs in place, so the
        // caller's Mat is left in RGBA order afterwards.
        Bitmap result = Bitmap.createBitmap(origin.width(), origin.height(), Bitmap.Config.ARGB_8888);
        if (isClrSpCvt) {
            Imgproc.cvtColor(origin, origin, Imgproc.COLOR_BGRA2RGBA);
        }
        Utils.matToBitmap(origin, result, true);
        return result;

    }

    /**
     * Bitmap转Mat，无颜色空间装换
     *
     * @param bitmap
     * @return
     */
    static public Mat bitmapToMat(Bitmap bitmap) {
        // Utils.bitmapToMat yields a four-channel RGBA Mat in the bitmap's size.
        Mat m = new Mat();
        Utils.bitmapToMat(bitmap, m);
        return m;
    }

    /**
     * Bitmap转Mat，交换红蓝通道
     *
     * @param bitmap
     * @return
     */
    static public Mat bitmapToGrayMat(Bitmap bitmap) {
        Mat m = new Mat();
        Utils.bitmapToMat(bitmap, m);
        // BGRA-to-RGBA swaps the red and blue channels and keeps four channels.
        Imgproc.cvtColor(m, m, Imgproc.COLOR_BGRA2RGBA);
        return m;
    }

    /**
     * 保存mat
     *
     * @param mat
     * @param path
     */
    static public void saveMat(Mat mat, String path) {
        // imwrite chooses the encoder from the path's extension; its boolean result is not
        // returned, so callers cannot see a failed write.
        Imgcodecs.imwrite(path, mat);
    }

    /**
     * Builds one GPU filter per AdjustItem, in list order, from its index and value, then renders
     * them all in one pass. It returns null for a null or empty list, or when rendering gives
     * nothing, and callers then keep their own bitmap.
     */
    private static Bitmap applyColorFilters(List<AdjustItem> adjustList, Bitmap bitmap) {

        List<GPUImageFilter> filterList = new ArrayList<>();
        if (adjustList != null && adjustList.size() > 0) {
            new ImageFilterFactory();
            for (int i = 0; i < adjustList.size(); i++) {
                AdjustItem item = adjustList.get(i);
                GPUImageFilter filter = ImageFilterFactory.createFilter(item.index, item.value);
                filterList.add(filter);
            }
            Bitmap result = applyGpuFilters(filterList, bitmap);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public static Bitmap applyGpuFilters(List<GPUImageFilter> filterList, Bitmap srcBitmap) {
        // Grouping all the filters lets one render apply the whole chain; a null or zero-width
        // render is reported as null.
        GPUImage gpuImage = new GPUImage(MyApplication.getInstance());
        GPUImageFilterGroup filters = new GPUImageFilterGroup();
        for (int i = 0; i < filterList.size(); i++) {
            filters.addFilter(filterList.get(i));
        }
        gpuImage.setFilter(filters);
        gpuImage.setImage(srcBitmap);
        Bitmap result = gpuImage.getBitmapWithFilterApplied();

        if (result != null && result.getWidth() > 0) {
            return result;
        }
        return null;
    }

    /**
     * 绘制印章
     */
    public static Bitmap drawStamps(List<SignInfo> signList, Bitmap srcBmp) {
        // An empty list returns null, and renderPage then keeps its bitmap unchanged.
        if (signList.size() <= 0) {
            return null;
        }
        // Draws onto a fresh ARGB copy so the source bitmap is untouched; the caller recycles the
        // source once the copy is accepted.
        Bitmap newBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        canvas.drawBitmap(srcBmp, 0, 0, null);
        for (int i = 0; i < signList.size(); i++) {
            SignInfo si = signList.get(i);
            // position holds the stamp's centre x and y in [0] and [1] and its target width in
            // [2]. For example, {500, 400, 200} with a stamp scaled to 200x100 draws it at left
            // 400, top 350. A rotation that is a multiple of 360 is skipped.
            double[] temp = si.position;
            float rotate = si.rotate;
            String signPath = si.path;
            MyApplication.getInstance();
            // A stamp whose decode, scale or rotate returns null is skipped, and the remaining
            // stamps are still drawn.
            Bitmap wmBmp = ImageUtils.decodeBitmapDimensions(signPath, 1.0f);
            if (wmBmp != null) {
                wmBmp = ImageUtils.scaleBitmapToWidth(wmBmp, (float) temp[2]);
                if (wmBmp != null) {
                    if (rotate % 360 != 0) {
                        wmBmp = ImageUtils.rotateBitmap(wmBmp, rotate);
                    }

                    if (wmBmp != null) {
                        canvas.drawBitmap(wmBmp, (float) temp[0] - wmBmp.getWidth() / 2.0f, (float) temp[1] - wmBmp.getHeight() / 2.0f, null);
                    }
                }
            }
        }
        canvas.save();
        canvas.restore();
        return newBmp;
    }

    public final String downloadThumbnail(ScanProcess page, final List<String> errMsgList) {
        // Returns "" for an empty URL. Otherwise it returns the cache path, named by hashing the
        // full-size URL, even when the download failed. Callers must check errMsgList. The call
        // blocks for up to 200 seconds.
        String ret = "";
        String downloadUrl = page.fileUrl;
        if (TextUtils.isEmpty(downloadUrl)) {
            errMsgList.add("empty file url");
        } else {
            String originmd5 = HashUtil.hash(downloadUrl);
            File file = new File(FileUtil.getAppCacheDir(".bitmap"), originmd5);
            ret = file.getAbsolutePath();
            String thumbUrl;
            // The query asks the server for a small copy at width 300, while the cache name still
            // comes from the full-size URL.
            thumbUrl = downloadUrl + "?x-oss-process=image/resize,w_300"; //小图
            final CountDownLatch latch = new CountDownLatch(1);
            // Both success and error count the latch down, so the wait ends on either outcome. A
            // blank error message is stored as "未知错误" (unknown error).
            FileDownloader.getInstance().downloadIfMissing(thumbUrl, ret, new FileDownloader.DownloadListener() {
                @Override
                public void onSuccess(String url, String filePath) {
                    latch.countDown();
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(String msg) {
                    errMsgList.add(TextUtils.isEmpty(msg) ? "未知错误" : msg);
                    latch.countDown();
                }

                @Override
                public void onProgress(long progress, long size) {
                }
            });
            // count starts at 1, so an interrupted wait keeps it at 1 and is reported as "time
            // out" the same way as an expired wait of 1000 * 200 ms = 200 s.
            long count = 1;
            try {
                latch.await(1000 * 200, TimeUnit.MILLISECONDS);
                count = latch.getCount();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (count > 0) {
                // 下载超时
                errMsgList.add("time out");
            }
        }

        return ret;
    }

    /**
     * Makes sure the original image is on disk at page.originPath, downloading it again on every
     * call and waiting up to 200 seconds. When that succeeds and the page has no handlePath yet,
     * it seeds the handle image as a plain copy of the original. Any message already in
     * errMsgList, even one added before the call, stops the copy step; processPages clears the
     * list first for that reason.
     */
    public final void generateHandledImage(final ScanProcess page, final List<String> errMsgList) {

        String downloadUrl = page.fileUrl;
        if (TextUtils.isEmpty(downloadUrl)) {
            errMsgList.add("empty file url");
            return;
        }

        String originPath = page.originPath;

        // 下载原始图，将其存为originPath
        if (TextUtils.isEmpty(originPath)) {
            // Millisecond timestamps name the file, so two calls in the same millisecond would
            // pick the same name.
            File originFile = new File(FileUtil.getExternalFilesSubDir(".origin"), System.currentTimeMillis() + ".jpg");
            originPath = originFile.getAbsolutePath();
            page.originPath = originPath;
            // update database
            FileDao dao = new FileDao(MyApplication.getInstance());
            dao.open();
            ContentValues values = new ContentValues();
            values.put("originPath", originPath);
            // The new originPath is written to the database before the download, so later loads of
            // the page reuse the same path.
            dao.updateById(values, page.processId);
            dao.close();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        FileDownloader.getInstance().download(downloadUrl, originPath, new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String fileUrl, String filePath) {
                latch.countDown();
            }

            @Override
            public void onError(String msg) {
                errMsgList.add(TextUtils.isEmpty(msg) ? "未知错误" : msg);
                latch.countDown();
            }

            @Override
            public void onProgress(long progress, long size) {

            }
        });
        long count = 1;
        try {
            latch.await(1000 * 200, TimeUnit.MILLISECONDS);
            count = latch.getCount();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (count > 0) {
            // 下载超时
            errMsgList.add("time out");
        }

        // An existing handlePath is never overwritten here; only pages without one get the copied
        // original.
        if (errMsgList.size() > 0 || !TextUtils.isEmpty(page.handlePath)) {
            return;
        }

        // 没有自动裁剪处理图，将原图拷贝到处理图
        File handleFile = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg");
        String handlePath = handleFile.getAbsolutePath();
        // The page is pointed at the new handle path before the file copy and the database update
        // run.
        page.updateHandlePath(handlePath, false, 1.0f);
        FileUtil.copyFile(originPath, handlePath);

        // 存入数据库
        FileDao dao = new FileDao(MyApplication.getInstance());
        dao.open();
        ContentValues values = new ContentValues();
        // The handle path is stored under the finalPath column.
        values.put("finalPath", handlePath);
        dao.updateById(values, page.processId);
        dao.close();
    }

    /**
     * 导出
     *
     * @return
     */
    public final Bitmap exportPage(ScanProcess page, ReduceOption quality, boolean returnBitmap, WaterType needWatermark) {
        // When the page reports a changed handle process, it first tries to decode the existing
        // handle image within originOption.maxArea. If that gives nothing, the page is rendered
        // from the original at ratio 1. The result is written to handlePath at quality 100,
        // optionally watermarked, and saved to dataPath at the requested quality. The database is
        // updated only when handleBasedOnRenderer ends up false.
        String handlePath = page.handlePath;

        boolean handleBasedOnRenderer = page.isHandleProcessChanged();
        Logger.logError("scanner", page.name + ",isHandleOver:" + handleBasedOnRenderer + ",quality:" + quality + ",waterType:" + needWatermark);
        Bitmap bitmap = null;
        if (handleBasedOnRenderer) {
            ArrayList<Float> ratioList = new ArrayList<>();
            bitmap = ImageUtils.decodeBitmapWithScale(handlePath, ShareDialog2.originOption.maxArea, 1, ratioList);
        }
        if (bitmap == null || bitmap.getWidth() <= 0) {
            List<Float> ratioList = new ArrayList<>();
            ratioList.add(1.0f);
            // Records whether the original was readable before rendering, because renderPage may
            // download it in the meantime. In that case handleBasedOnRenderer becomes true and the
            // database update below is skipped.
            boolean ori = !TextUtils.isEmpty(ImageUtils.getImageSizeString(page.originPath));
            bitmap = renderPage(page, ratioList, true);
            if (bitmap != null && bitmap.getWidth() > 0) {
                if (TextUtils.isEmpty(handlePath)) {
                    File handleFile = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg");
                    handlePath = handleFile.getAbsolutePath();
                }
                handleBasedOnRenderer = false;
                // After renderPage, the list's first element holds the ratio the decoder actually
                // used.
                page.updateHandlePath(handlePath, false, ratioList.get(0));
                if (!ori) {
                    handleBasedOnRenderer = true;
                }
            } else {
                handleBasedOnRenderer = false;
            }
        }
        Logger.logError("scanner", page.name + "-----------------isHandleOver:" + handleBasedOnRenderer + ",quality:" + quality + ",bmp:" + bitmap);
        // 压缩存储data path
        if (bitmap != null && bitmap.getWidth() > 0) {
            // Writers that take the same shared lock cannot write handle images at the same time.
            synchronized (StringUtils.WRITE_INTO_HANDLEPATH_ACTION) {
                JpegUtil.native_Compress(bitmap, 100, handlePath);
            }
            File destFile = new File(FileUtil.getExternalFilesSubDir("temp"), System.currentTimeMillis() + ".jpg");
            String destPath = destFile.getAbsolutePath();

            // With a watermark and originOption, the watermarked bitmap is saved at origin
            // quality. Without a watermark, originOption writes no dataPath here, and processPages
            // copies handlePath instead.
            if (needWatermark == WaterType.Normal) {
                Bitmap newBmp = ImageUtils.addWatermark(bitmap);
                if (newBmp != bitmap) {
                    ImageUtils.recycleBitmap(bitmap); // 释放原来的bitmap
                    bitmap = newBmp;
                }

                if (quality == ShareDialog2.originOption) {
                    if (bitmap != null && bitmap.getWidth() > 0) {
                        JpegUtil.native_Compress(bitmap, quality.quality, destPath);
                        page.dataPath = destPath;
                    }
                }
            }
            if (quality != ShareDialog2.originOption) {
                if (bitmap != null && bitmap.getWidth() > 0) {
                    // The scale keeps the pixel area within maxArea. For example, with maxArea
                    // 2,000,000, a 2000x2000 bitmap gives sqrt(0.5) ≈ 0.707, or about 1414x1414. A
                    // scale of 1 or more never enlarges; the bitmap is only compressed.
                    float scale = (float) Math.sqrt((quality.maxArea * 1.0f / (bitmap.getWidth() * bitmap.getHeight())));
                    if (scale < 1) {
                        Bitmap scaledBitmap = ImageUtils.transformBitmap(bitmap, scale, 0.0f);
                        if (scaledBitmap != bitmap) {
                            ImageUtils.recycleBitmap(bitmap);
                            bitmap = scaledBitmap;
                        }
                    }
                    JpegUtil.native_Compress(bitmap, quality.quality, destPath);
                    page.dataPath = destPath;
                }
            }
        }
        // The page is persisted only for a valid bitmap when handleBasedOnRenderer is false. If
        // returnBitmap is false, the bitmap is recycled and null is returned.
        if (bitmap != null && bitmap.getWidth() > 0 && !handleBasedOnRenderer) {
            FileDao dao = new FileDao(MyApplication.getInstance());
            dao.open();
            dao.updateHandled(page);
            dao.close();
            if (!returnBitmap) {
                ImageUtils.recycleBitmap(bitmap);
                bitmap = null;
            }
        }

        return bitmap;

    }

    /**
     * 渲染，获取bitmap
     *
     * @param page
     * @param ratioList
     * @return 渲染后的图
     */
//要存盘的时候质量要高一点，最后要液晶展示的时候，就要小一点
    public final Bitmap renderPage(ScanProcess page, List<Float> ratioList, boolean isForHandlePath) {
        // ratioList must hold one value on entry, and the decoders refill it with the ratio
        // actually used. A value of exactly 1 decodes with the 3000, 4000 limits for the handle
        // image or the 1700, 2000 limits for display. Any other value decodes at 1/ratio. The
        // decoded ratio then scales the stored corner points and stamp positions into the bitmap's
        // pixels. After the decode, the page is cropped and warped, resized to its aspect ratio,
        // filtered, colour-adjusted and stamped. Each step keeps the previous image when it yields
        // nothing.
        Bitmap bitmap = null;
        float selectedRatio = ratioList.get(0);
        String sourcePath = page.originPath; //源文件路径名称
        if (selectedRatio == 1.f) {
            if (isForHandlePath) {
                ratioList.clear();
                bitmap = ImageUtils.decodeBitmapWithScale(sourcePath, 3000, 4000, ratioList);
            } else {
                ratioList.clear();
                bitmap = ImageUtils.decodeBitmapWithScale(sourcePath, 1700, 2000, ratioList);
            }
        } else {
            ratioList.clear();
            bitmap = ImageUtils.decodeBitmapLimited(sourcePath, 1.0f / selectedRatio, ratioList);
        }
        // A failed decode triggers one download through generateHandledImage and one retry, and
        // only when that reports no errors.
        if (bitmap == null) {
            List<String> errMsgList = new ArrayList<>();
            generateHandledImage(page, errMsgList);
            if (errMsgList.size() <= 0) {
                sourcePath = page.originPath;
                if (selectedRatio == 1.f) {
                    if (isForHandlePath) {
                        ratioList.clear();
                        bitmap = ImageUtils.decodeBitmapWithScale(sourcePath, 3000, 4000, ratioList);
                    } else {
                        ratioList.clear();
                        bitmap = ImageUtils.decodeBitmapWithScale(sourcePath, 1700, 2000, ratioList);
                    }
                } else {
                    ratioList.clear();
                    bitmap = ImageUtils.decodeBitmapLimited(sourcePath, 1.0f / selectedRatio, ratioList);
                }
            }
        }
        Logger.logError("scanner",
                "filter:" + (page.filter == null ? "null" : page.filter.name)
                        + ",adjust:" + page.adjusts
                        + ",sign:" + SignInfo.toJsonArray(page.signs)
                        + ",point:" + page.getPoints()
                        + ",bitmap:" + bitmap);
        if (bitmap == null) {
            return null;
        }

        float ratio = ratioList.get(0);

        Logger.logError("scanner", "ratioList:" + ratioList + ",ratio:" + selectedRatio
                + ",bitmap:" + bitmap.getWidth() + "," + bitmap.getHeight()
                + ",isForHandlePath: " + isForHandlePath);
        Mat transformed = null;

        double[][] scaledPoint = page.getPoints();
        if (scaledPoint != null && scaledPoint.length == 4) {
            double[][] pointValues = new double[4][2];
            for (int i = 0; i < scaledPoint.length; i++) {
                for (int j = 0; j < scaledPoint[i].length; j++) {
                    // For example, a stored point (1200, 800) with ratio 0.5 becomes (600, 400).
                    pointValues[i][j] = (double) scaledPoint[i][j] * ratio;
                }
            }
            Mat mat = ScanImageUtil.bitmapToMat(bitmap);
            // 四个角与整图重合时无需裁剪
            if (pointValues[0][0] <= 0 && pointValues[0][1] <= 0 && pointValues[1][0] <= 0
                    && bitmap.getHeight() - pointValues[1][1] < 1
                    && bitmap.getWidth() - pointValues[2][0] < 1
                    && bitmap.getHeight() - pointValues[2][1] < 1
                    && bitmap.getWidth() - pointValues[3][0] < 1
                    && pointValues[3][1] <= 0) {
                transformed = mat;
            } else {
                if (mat.width() > 0) {
                    // cropAndWarp releases mat itself. An empty warp falls back to mat, and the
                    // width check that follows re-converts from the bitmap if that is empty too.
                    transformed = ScanImageUtil.cropAndWarp(pointValues, mat);
                    if (transformed.width() <= 0) {
                        mat.release();
                        transformed = mat;
                    } else {
                        mat.release();
                    }
                } else {
                    transformed = mat;
                }
            }
        }
        if (transformed == null || transformed.width() <= 0) {
            transformed = ScanImageUtil.bitmapToMat(bitmap);
        }

        if (transformed != null && transformed.width() > 0) {
            // transform
            float H_ratio = 0.0f;
            // H_ratio is the target width over height, and 0 disables the resize. For example,
            // 1000x1000 with H_ratio 0.5 becomes 1000x2000. That area is larger than the original,
            // so both sides are divided by sqrt 2, giving about 707x1414. The pixel area never
            // grows.
            if (page.hRatio > 0 && page.wRatio > 0) {
                H_ratio = page.wRatio / page.hRatio;
            }
            if (transformed != null && transformed.width() > 0 && transformed.height() > 0
                    && H_ratio > 0 && ((transformed.width() * 1.0f / transformed.height()) != H_ratio)) {
                double width, height;
                if ((transformed.width() * 1.0f / transformed.height() > H_ratio)) {
                    width = transformed.width();
                    height = width / H_ratio;
                } else {
                    height = transformed.height();
                    width = height * H_ratio;
                }
                double area = width * height;
                double originArea = transformed.width() * transformed.height();
                if (area > originArea) {
                    double scale = Math.sqrt(area / originArea);
                    width /= scale;
                    height /= scale;
                }
                org.opencv.core.Size s = new org.opencv.core.Size(width, height);
                Mat m = new Mat();

                Imgproc.resize(transformed, m, s);
                if (m.width() > 0) {
                    transformed.release();
                    transformed = m;
                }
            }
        }

        FilterItem filter = page.filter;
        // The native filter overwrites transformed in place, using the filter's type.
        if (filter != null) {
            if (transformed == null || transformed.width() <= 0) {
                transformed = ScanImageUtil.bitmapToMat(bitmap);
            }
            if (transformed != null && transformed.width() > 0) {
                ScanImageUtil.applyFilter(filter.type, transformed);
            }
        }

        // The processed Mat replaces the bitmap without a colour swap, and the Mat is released
        // after conversion.
        if (transformed != null && transformed.width() > 0) {
            ImageUtils.recycleBitmap(bitmap);
            bitmap = ScanImageUtil.matToBitmap(transformed, false); //mat->bitmap 操作
            transformed.release();
        }

        List<AdjustItem> adjusts = page.adjusts;
        Bitmap filteredBmp = null;
        //调色操作和添加章印操作  是面向bitmap
        if (adjusts != null && adjusts.size() > 0) {
            // GPU adjustments run on the bitmap; a null result leaves it unchanged.
            filteredBmp = ScanImageUtil.applyColorFilters(adjusts, bitmap);
            if (filteredBmp != null && filteredBmp.getWidth() > 0) {
                ImageUtils.recycleBitmap(bitmap);
                bitmap = filteredBmp;

            }
        }

        List<SignInfo> signs = page.signs;
        // Stamps are copied with every position entry, including the width, multiplied by the
        // decode ratio, so page.signs stays in original-image units.
        List<SignInfo> newSigns = new ArrayList<>();
        if (signs != null) {
            for (int i = 0; i < signs.size(); i++) {
                SignInfo item = signs.get(i);
                SignInfo si = new SignInfo();
                si.path = item.path;
                si.rotate = item.rotate;
                if (item.position != null) {
                    si.position = new double[item.position.length];
                    for (int j = 0; j < item.position.length; j++) {
                        si.position[j] = (double) item.position[j] * ratio;
                    }
                }
                newSigns.add(si);
            }
        }

        filteredBmp = ScanImageUtil.drawStamps(newSigns, bitmap);

        if (filteredBmp != null && filteredBmp.getWidth() > 0) {
            ImageUtils.recycleBitmap(bitmap);
            bitmap = filteredBmp;
        }

        return bitmap;
    }

    public static ReduceOption getExportQuality() {
        // Account errors go into a local list and are discarded. A null user or an empty VIP
        // expiry date selects hdOption; otherwise originOption is used.
        ArrayList<String> errMsgList = new ArrayList<>();
        ScannerApiClient client = ScannerApiClient.getInstance();
        UserInfo user = client.loadAccount(errMsgList, false);
        return user != null && !TextUtils.isEmpty(user.getVipExpireDate()) ? ShareDialog2.originOption : ShareDialog2.hdOption;
    }

    /**
     * 导出页面到系统相册
     *
     * @param pages
     */
    public final void processPages(List<ScanProcess> pages) {
        // For each page, directory entries are expanded from the database and handled by a
        // recursive call with its own quality and error list. Other pages first get their original
        // downloaded if it is not readable, and a page with a download error is skipped. Processed
        // or watermarked pages go through exportPage and copy handlePath or dataPath into the
        // pictures folder. Untouched pages copy the original and carry over its EXIF orientation.
        // Each result is then announced to the media scanner.
        List<String> errMsgList = new ArrayList<>();
        ReduceOption quality = getExportQuality();
        for (int i = 0; i < pages.size(); i++) {
            ScanProcess page = pages.get(i);
            boolean isDirectory = page.directory == 1;
            if (isDirectory) {// directory doesn't need outputFile
                FileDao dao = new FileDao(MyApplication.getInstance());
                dao.open();
                List<ScanProcess> children = dao.listChildren(page.processId);
                dao.close();
                processPages(children);
                continue;
            }
            String exportpath = "";
            // An empty size string is treated as the original not being on disk yet.
            if (TextUtils.isEmpty(ImageUtils.getImageSizeString(page.originPath))) { // origin is not ready
                errMsgList.clear();
                generateHandledImage(page, errMsgList);
                if (errMsgList.size() > 0) {
                    // download error
                    continue;
                }
            }
            // Every page not covered by VIP or the other-package check gets a watermark, which
            // also forces it through exportPage.
            boolean needWatermark = !(ScanUtils.isVip() || ScanUtils.isOtherPackage());
            if (page.hasProcessing() || needWatermark) {
                exportPage(page, quality, false, needWatermark ? WaterType.Normal : null);
                // Only an unwatermarked origin-quality export uses handlePath, because exportPage
                // writes no dataPath in that case.
                String needCopyPath = quality == ShareDialog2.originOption && !needWatermark ? page.handlePath : page.dataPath; //用来copy到outputfile
                if (!TextUtils.isEmpty(needCopyPath)) {
                    File imageFile = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".jpg");
                    exportpath = imageFile.getAbsolutePath();
                    FileUtil.copyFile(needCopyPath, exportpath);
                }

            } else {
                // original image and no watermark
                String originPath = page.originPath;
                exportpath = originPath;
                File imageFile = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".jpg");
                String targetPath = imageFile.getAbsolutePath();
                FileUtil.copyFile(exportpath, targetPath);
                exportpath = targetPath;
                try {
                    // The copy is given the EXIF orientation derived from the original's rotation.
                    // Any failure is swallowed, and the copy is still announced.
                    ExifInterface ei = new ExifInterface(exportpath);
                    String orientation = "" + ImageUtils.exifOrientationFromDegrees(ImageUtils.getExifRotation(originPath));
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                    ei.saveAttributes();
                } catch (java.lang.Throwable ignore) {

                }
            }
            // update system album
            if (Build.VERSION.SDK_INT >= 19) {
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanIntent.setData(Uri.fromFile(new File(exportpath)));
                MyApplication.getInstance().sendBroadcast(scanIntent);
            } else {
                Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                mediaIntent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                MyApplication.getInstance().sendBroadcast(mediaIntent);
            }
        }

    }

    /**
     * Normal requests a watermark, and callers pass null for none.
     */
    static public enum WaterType {
        Normal
    }

}
