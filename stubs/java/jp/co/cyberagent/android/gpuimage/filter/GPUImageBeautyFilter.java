/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageBeautyFilter, a skin-smoothing GPUImage
 * filter (an OpenGL ES shader in the real thing, and no host here has a renderer): the same kind of
 * edge-preserving smooth, done on the CPU with OpenCV's bilateral filter. Strong edges (eyes, hair, outline)
 * stay, flat areas such as skin are smoothed. The app loads OpenCV's native library before it uses this.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class GPUImageBeautyFilter extends GPUImageFilter {

    public GPUImageBeautyFilter() {
    }

    @Override
    public void filterPixels(int[] argb, int width, int height) {
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0, j = 0; i < argb.length; i++, j += 3) {
            int c = argb[i];
            rgb[j] = (byte) (c >> 16);
            rgb[j + 1] = (byte) (c >> 8);
            rgb[j + 2] = (byte) c;
        }
        Mat src = new Mat(height, width, CvType.CV_8UC3);
        src.put(0, 0, rgb);
        Mat dst = new Mat();
        // the neighbourhood grows with the picture (5 px up to 1250 px, at most 11 px from 2750 px on),
        // so a portrait is smoothed much alike at any size while a full-size photo still takes seconds, not minutes
        int d = Math.max(5, Math.min(11, (Math.max(width, height) / 250) | 1));
        Imgproc.bilateralFilter(src, dst, d, 30.0, d);
        dst.get(0, 0, rgb);
        src.release();
        dst.release();
        for (int i = 0, j = 0; i < argb.length; i++, j += 3) {
            argb[i] = (argb[i] & 0xff000000) | ((rgb[j] & 0xff) << 16) | ((rgb[j + 1] & 0xff) << 8) | (rgb[j + 2] & 0xff);
        }
    }
}
