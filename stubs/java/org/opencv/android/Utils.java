/*
 * Stand-in for org.opencv.android.Utils: that class lives only in OpenCV's Android package, whose native part
 * is built for Android (bionic) and cannot load on this JVM. The same two conversions are done here in Java
 * over the Bitmap's pixels and Debian's OpenCV Java API: a Bitmap becomes an RGBA CV_8UC4 Mat, and a Mat of
 * 1 (gray), 3 (RGB) or 4 (RGBA) 8-bit channels is written back into a Bitmap of the same size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            int c = pixels[i];
            int a = c >>> 24;
            // the Mat holds what the Bitmap's memory holds: colour premultiplied by alpha
            rgba[j] = (byte) (((c >> 16) & 0xff) * a / 255);
            rgba[j + 1] = (byte) (((c >> 8) & 0xff) * a / 255);
            rgba[j + 2] = (byte) ((c & 0xff) * a / 255);
            rgba[j + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    /**
     * Without premultiplyAlpha a 4-channel Mat is taken as the Bitmap's own (premultiplied) memory,
     * so its colour is divided back by alpha for setPixels; with it, the Mat's colour is straight
     * and setPixels premultiplies it.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int w = mat.cols();
        int h = mat.rows();
        if (w != bmp.getWidth() || h != bmp.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap differ in size: " + w + "x" + h
                    + " vs " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        if (mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat must be 8-bit, type is " + CvType.typeToString(mat.type()));
        }
        int cn = mat.channels();
        if (cn != 1 && cn != 3 && cn != 4) {
            throw new IllegalArgumentException("Mat must have 1, 3 or 4 channels, has " + cn);
        }
        Mat src = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[w * h * cn];
        src.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += cn) {
            int r, g, b, a = 255;
            if (cn == 1) {
                r = g = b = data[j] & 0xff;
            } else {
                r = data[j] & 0xff;
                g = data[j + 1] & 0xff;
                b = data[j + 2] & 0xff;
                if (cn == 4) {
                    a = data[j + 3] & 0xff;
                    if (!premultiplyAlpha && a < 255) {
                        if (a == 0) {
                            r = g = b = 0;
                        } else {
                            r = Math.min(255, r * 255 / a);
                            g = Math.min(255, g * 255 / a);
                            b = Math.min(255, b * 255 / a);
                        }
                    }
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        if (src != mat) {
            src.release();
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
