/*
 * Declares native image routines from the native-lib library, plus a Base64 text decoder. Most
 * native methods take the long handle returned by createOCVUtil as their first argument, and
 * cleanOCVUtil accepts that same handle. The library loads in the static initializer. A load
 * failure is printed and logged rather than thrown, so the class still initialises, but any native
 * call then throws UnsatisfiedLinkError.
 */
package com.obvetro.util;

import android.util.Base64;

public class OCVUtil {

    public native long createOCVUtil();
    public native void cleanOCVUtil(long pOCVUtil);

    public native void cutRect(long pOCVUtil, long srcMat, long rectMat, Object[] rawRotation);
    public native void changeBGColor(long pOCVUtil, boolean hasTrans, long srcMat, long targetMat, long matMask, int len, int autoAlgo, int emType);
    public native String getPaths(long pOCVUtil);
    public native void filterByIndex(long pOCVUtil, long pListOCVUtil, long mat, int nIndex, boolean noEffect);
    public native Object[] detectFace(long mat, long signMat, String modelPath);
    public native String blur1();

    public native String blur2();
    public native void sign(long pOCVUtil, long srcMat, long targetMat, boolean hasTransparent);
    public native String handlePhoto(long pOCVUtil, String Response);
    public native void getOriginMat(long pOCVUtil, long dstMat);
    public native Object[] getTransformedImageArray(long pOCVUtil, boolean bNeedBig, int maxlen, long dstMat);
    public native Object[] getTransformedImageArrayByPath(String filePath, boolean bNeedBig, int maxlen, long dstMat);

    public native void getIDPhoto(long pOCVUtil, long bgMat, long signMat, long idMat, int w, int h, int scoreint, float scale, boolean bNeedMirror);
    public native int isBlack(String filePath, long mat);

    public native void transformTs(long pOCVUtil, long hAlcMat, long dstMat, Object[] pPoints);


    /**
     * Decodes Base64 without line wrapping and reads the bytes as UTF-8. If anything throws, the
     * stack trace is printed and the input string is returned unchanged.
     */
    public static String decode(String encodedString) {
        String decodedString = encodedString;
        try {
            decodedString = new String(Base64.decode(encodedString, Base64.NO_WRAP), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    static {
        try {
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }
}
