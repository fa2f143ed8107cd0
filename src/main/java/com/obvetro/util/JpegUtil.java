/*
 * Loads native library jpeg-qy on class load; declares one native bitmap method.
 */
package com.obvetro.util;

import android.graphics.Bitmap;

public class JpegUtil {

    static {
        System.loadLibrary("jpeg-qy");
    }

    public static native void native_Compress(Bitmap bmp, int quality, String fileName);
}
