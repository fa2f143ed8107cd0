/*
 * Writes PDF files with one page per image through iText and prepares watermark bitmaps for them.
 * writeImagesToPdf centers each image on the page. writePdfWithWatermarks first calls
 * createTextWatermark and createCodeWatermark, then keeps a bottom band for the code image with
 * the text image to its right. Both builders decode a stored local file and, when that gives null,
 * download it from a URL in the WATER_MARK_URL system parameter, wait for the download, and decode
 * again. Exceptions in the writing and downloading steps are caught and printed.
 */
package com.obvetro.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PdfExporter {

    /**
     * Pages follow list order. An exception at any image stops the loop and is printed, leaving
     * what was already written in pdfFile; the finally block still closes the stream.
     */
    public static void writeImagesToPdf(File pdfFile, List<File> images, float[] margin, Rectangle rectangle) {
        FileOutputStream out = null;
        try {
            Document document = new Document();
            document.setPageSize(rectangle);
            out = new FileOutputStream(pdfFile);
            PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 0; i < images.size(); ++i) {
                File image = images.get(i);
                document.newPage();
                // One value sets all four sides, and four values are read in iText's left, right,
                // top, bottom order; null or any other length changes nothing.
                if (margin != null) {
                    if (margin.length == 1) {
                        document.setMargins(margin[0], margin[0], margin[0], margin[0]);
                    } else if (margin.length == 4) {
                        document.setMargins(margin[0], margin[1], margin[2], margin[3]);
                    }
                }
                Image img = Image.getInstance(image.getAbsolutePath());
                // The EXIF angle is brought into 0 to 359 and passed negated: -90 becomes 270 and
                // then -270, 90 becomes -90, 450 becomes -90, and 360 becomes 0.
                int rot = ImageUtils.getExifRotation(image.getAbsolutePath());
                while (rot < 0) rot += 360;
                rot = rot % 360 == 0 ? 0 : -(rot % 360);
                img.setRotationDegrees(rot);
                // Fitting keeps the aspect ratio, and half the leftover space goes on each side: a
                // 595 by 400 image on a 595 by 842 page lands at (0, 221).
                img.scaleToFit(rectangle.getWidth(), rectangle.getHeight());
                float absoluteX = (rectangle.getWidth() - img.getScaledWidth()) / 2;
                float absoluteY = (rectangle.getHeight() - img.getScaledHeight()) / 2;
                img.setAbsolutePosition(absoluteX, absoluteY);
                document.add(img);
            }
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * A failed close is printed, not thrown, so callers never see it.
     */
    private static void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the stored file won't decode and the download then fails, times out or is
     * interrupted, or when a step inside the try throws, for example on a missing or non-JSON
     * WATER_MARK_URL. Width and height are capped at half the page.
     */
    public static final Bitmap createCodeWatermark(float width, float height, HashMap<String, String> sysParams) {
        Bitmap codeWm = null;
        final String waterCodePath = AppPrefs.getInstance().getString("KEY_STR_WATER_CODE");
        try {
            String waterMarkUrlStr = sysParams.get("WATER_MARK_URL");
            JSONObject waterMarkUrl = new JSONObject(waterMarkUrlStr);
            String codeUrl = waterMarkUrl.optString("code");
            int codeMaxWidth = (int) (width / 2);
            int codeMaxHeight = (int) (height / 2);
            // Equals sqrt(width*height) * sqrt(A4 area) / 25, so it grows with the page's linear
            // size: a 595 by 842 page gives 500990 / 25, cut to 20039, and a page with four times
            // that area doubles it.
            final int size = (int) ((width * height) / ((float) (Math.sqrt((width * height) / PageSize.A4.getWidth() / PageSize.A4.getHeight()) * 25.0)));
            codeWm = ImageUtils.decodeBitmapScaled(waterCodePath, codeMaxWidth, codeMaxHeight, size);
            if (codeWm == null) {
                FileDownloader downloader = FileDownloader.getInstance();
                final List<String> errors = new ArrayList<>();
                // The latch makes the asynchronous download blocking: onSuccess or onError counts
                // it down once, and errors holds any failure message, so the decode is retried
                // only after a clean success.
                final CountDownLatch latch = new CountDownLatch(1);
                downloader.download(codeUrl, waterCodePath, new FileDownloader.DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String path, String sourceUrl) {
                        latch.countDown();
                    }

                    @Override
                    public void onError(String error) {
                        errors.add(TextUtils.isEmpty(error) ? "未知错误" : error);
                        latch.countDown();
                    }

                    @Override
                    public void onProgress(long count, long total) {
                    }
                });

                // remain starts at 1 so an interrupted wait counts as a time out; after the wait,
                // which blocks the calling thread for at most 200 seconds, it is 0 only if a
                // callback fired.
                long remain = 1;

                try {
                    latch.await(200000L, TimeUnit.MILLISECONDS);
                    remain = latch.getCount();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (remain > 0) {
                    errors.add("time out");
                }
                if (errors.size() <= 0) {
                    codeWm = ImageUtils.decodeBitmapScaled(waterCodePath, codeMaxWidth, codeMaxHeight, size);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return codeWm;
    }

    /**
     * Works as createCodeWatermark does, but the stored path and the key under the text object
     * follow the locale, with Taiwan checked before Chinese: zh_Hant, then zh_CN, else en. A
     * missing text object leaves textUrlObj null, so optString throws and null is returned.
     */
    public static final Bitmap createTextWatermark(float width, float height, HashMap<String, String> sysParams) {
        Bitmap textWm = null;

        try {
            String waterMarkUrlStr = sysParams.get("WATER_MARK_URL");
            JSONObject waterMarkUrl = new JSONObject(waterMarkUrlStr);
            JSONObject textUrlObj = waterMarkUrl.optJSONObject("text");
            String textUrl = null;
            String textPath = null;
            int textMaxWidth = 0;
            int textMaxHeight = 0;
            if (DeviceUtils.isTaiwanLocale()) {
                textPath = AppPrefs.getInstance().getString("KEY_STR_WATER_TW");
                textUrl = textUrlObj.optString("zh_Hant");
            } else if (DeviceUtils.isChineseLocale()) {
                textPath = AppPrefs.getInstance().getString("KEY_STR_WATER_ZH");
                textUrl = textUrlObj.optString("zh_CN");
            } else {
                textPath = AppPrefs.getInstance().getString("KEY_STR_WATER_EN");
                textUrl = textUrlObj.optString("en");
            }
            textMaxWidth = (int) (width / 2);
            textMaxHeight = (int) (height / 2);
            // Divisor 64 instead of 25: an A4 page gives 500990 / 64, cut to 7827.
            final int size = (int) ((width * height) / ((float) (Math.sqrt((width * height) / PageSize.A4.getWidth() / PageSize.A4.getHeight()) * 64.0)));
            textWm = ImageUtils.decodeBitmapScaled(textPath, textMaxWidth, textMaxHeight, size);
            if (textWm == null) {
                FileDownloader downloader = FileDownloader.getInstance();
                final CountDownLatch latch = new CountDownLatch(1);
                final List<String> errors = new ArrayList<>();
                downloader.download(textUrl, textPath, new FileDownloader.DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String path, String sourceUrl) {
                        latch.countDown();
                    }

                    @Override
                    public void onError(String error) {
                        errors.add(TextUtils.isEmpty(error) ? "未知错误" : error);
                        latch.countDown();
                    }

                    @Override
                    public void onProgress(long count, long total) {
                    }
                });

                long remain = 1;

                try {
                    latch.await(200000L, TimeUnit.MILLISECONDS);
                    remain = latch.getCount();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (remain > 0) {
                    errors.add("time out");
                }

                if (errors.size() <= 0) {
                    textWm = ImageUtils.decodeBitmapScaled(textPath, textMaxWidth, textMaxHeight, size);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textWm;
    }

    /**
     * Lays pages out without margins and with watermarks at the bottom. The two bitmaps only
     * supply sizes; the images drawn are read again from the stored paths. A null bitmap keeps its
     * size at 0 and its image off the page, and each builder may block for up to 200 seconds
     * before any writing starts.
     */
    public static void writePdfWithWatermarks(File pdfFile, List<File> images, Rectangle rectangle) {
        final String waterCodePath = AppPrefs.getInstance().getString("KEY_STR_WATER_CODE");
        String waterTextPath = null;
        ArrayList<String> keys = new ArrayList<>();
        ScannerApiClient apiClient = ScannerApiClient.getInstance();
        HashMap<String, String> sysParams = apiClient.loadSysParams(keys, false);
        // Same locale choice as createTextWatermark, so the file drawn is the one that was
        // measured.
        if (DeviceUtils.isTaiwanLocale()) {
            waterTextPath = AppPrefs.getInstance().getString("KEY_STR_WATER_TW");
        } else if (DeviceUtils.isChineseLocale()) {
            waterTextPath = AppPrefs.getInstance().getString("KEY_STR_WATER_ZH");
        } else {
            waterTextPath = AppPrefs.getInstance().getString("KEY_STR_WATER_EN");
        }

        Bitmap textBitmap = createTextWatermark(rectangle.getWidth(), rectangle.getHeight(), sysParams);
        int textBitmapWidth = 0;
        int textBitmapHeight = 0;
        if (textBitmap != null) {
            textBitmapWidth = textBitmap.getWidth();
            textBitmapHeight = textBitmap.getHeight();
        }
        Bitmap codeBitmap = createCodeWatermark(rectangle.getWidth(), rectangle.getHeight(), sysParams);
        int codeBitmapWidth = 0;
        int codeBitmapHeight = 0;
        if (codeBitmap != null) {
            codeBitmapWidth = codeBitmap.getWidth();
            codeBitmapHeight = codeBitmap.getHeight();
        }
        FileOutputStream out = null;
        try {
            Document document = new Document();
            document.setPageSize(rectangle);
            out = new FileOutputStream(pdfFile);
            PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 0; i < images.size(); ++i) {
                File image = images.get(i);
                document.newPage();
                Image img = Image.getInstance(image.getAbsolutePath());
                int rot = ImageUtils.getExifRotation(image.getAbsolutePath());
                while (rot < 0) rot += 360;
                rot = rot % 360 == 0 ? 0 : -(rot % 360);
                img.setRotationDegrees(rot);
                // The image fits above a band of code height plus 10 and is centered there: on an
                // 842-high page with a 100-high code bitmap the area is 732 high, so a 600-high
                // image sits at y = 110 + 66 = 176.
                img.scaleToFit(rectangle.getWidth(), rectangle.getHeight() - codeBitmapHeight - 10.0F);
                float absoluteX = (rectangle.getWidth() - img.getScaledWidth()) / 2;
                float absoluteY = codeBitmapHeight + 10.0F
                        + (rectangle.getHeight() - codeBitmapHeight - 10.0F - img.getScaledHeight())
                        / 2;
                img.setAbsolutePosition(absoluteX, absoluteY);
                document.add(img);

                if (textBitmap != null) {
                    Image textImage = Image.getInstance(waterTextPath);
                    textImage.scaleToFit(textBitmapWidth, textBitmapHeight);
                    // Flush with the right edge and centered vertically on the code image: code
                    // height 100 and text height 40 put its bottom at 5 + 30 = 35.
                    absoluteX = rectangle.getWidth() - textBitmapWidth;
                    absoluteY = 5 + (codeBitmapHeight - textBitmapHeight) / 2.0F;
                    textImage.setAbsolutePosition(absoluteX, absoluteY);
                    document.add(textImage);
                }

                if (codeBitmap != null) {
                    Image codeImage = Image.getInstance(waterCodePath);
                    codeImage.scaleToFit(codeBitmapWidth, codeBitmapHeight);
                    // Sits 5 above the bottom and 10 left of the text image; with no text bitmap,
                    // textBitmapWidth is 0 and its right side ends 10 from the page edge.
                    absoluteX = rectangle.getWidth() - codeBitmapWidth - textBitmapWidth - 10.0F;
                    absoluteY = 5;
                    codeImage.setAbsolutePosition(absoluteX, absoluteY);
                    document.add(codeImage);
                }
            }
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

}
