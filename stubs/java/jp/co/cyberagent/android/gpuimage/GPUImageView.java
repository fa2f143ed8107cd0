/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImageView: the real view draws on an OpenGL ES
 * surface, which no host here has, so this is an ImageView showing the bitmap run through the filter on the
 * CPU (see GPUImage). Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends ImageView {

    private final GPUImage gpuImage;
    private boolean dirty;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        gpuImage.view = this;
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setBitmap(final Bitmap bitmap) {
        gpuImage.setImage(bitmap);
        dirty = true;
        requestRender();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
        dirty = true;
        requestRender();
    }

    /** Shows the bitmap through the current filter; does nothing when neither changed since the last render. */
    public void requestRender() {
        if (!dirty) {
            return;
        }
        dirty = false;
        Bitmap result = gpuImage.getBitmapWithFilterApplied();
        if (result != null) {
            setImageBitmap(result);
        } else {
            setImageDrawable(null);
        }
    }
}
