/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImage: the real one renders with OpenGL ES
 * (its constructor throws where there is none, as on every host here), so this one runs the filter's CPU
 * form over the image's pixels. Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap currentBitmap;
    /** the view that shows this image, if any; it is cleared when the image is deleted */
    GPUImageView view;

    public GPUImage(final Context context) {
    }

    public void setFilter(final GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(final Bitmap bitmap) {
        currentBitmap = bitmap;
    }

    public void deleteImage() {
        currentBitmap = null;
        if (view != null) {
            view.setImageDrawable(null);
        }
    }

    /** The image run through the filter, as a new ARGB_8888 bitmap of the same size (null without an image). */
    public Bitmap getBitmapWithFilterApplied() {
        if (currentBitmap == null) {
            return null;
        }
        Bitmap bitmap = currentBitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        filter.filterPixels(pixels, w, h);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }
}
