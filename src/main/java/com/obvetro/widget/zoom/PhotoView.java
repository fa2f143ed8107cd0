/*
 * Displays an image through drawMatrix, the product of baseMatrix and zoomMatrix. baseMatrix fits
 * the drawable into the padded area. zoomMatrix holds the user's pinch, double-tap zoom and drags.
 * applyMatrix combines the two, shifts zoomMatrix so the image stays in view, and updates
 * drawMatrix and displayRect. onScroll reads displayRect to tell whether a drag moved the image. A
 * new drawable or scale type resets the zoom and refits, and a size change refits. Gestures run
 * only with zoomEnabled and a drawable.
 */
package com.obvetro.widget.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that fits its image by a {@link PhotoViewAttributes.ScaleType} and, once zoomEnabled
 * is set, zooms by pinch and double tap and pans by dragging. A drag that cannot move the image
 * further is left to the parent (pager, scroll layout). A single tap is a click.
 */
public class PhotoView extends ImageView {
    /**
     * Zoom is relative to the fitted image: 1 is the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /** true: pinch, double-tap zoom and dragging are on. */
    public boolean zoomEnabled;

    private PhotoViewAttributes.ScaleType fitType = PhotoViewAttributes.ScaleType.CENTER_INSIDE;
    private Matrix baseMatrix;      // fit by fitType
    private Matrix zoomMatrix;      // user zoom and pan
    private final Matrix drawMatrix = new Matrix();
    /**
     * The image's bounds in view pixels after the last applyMatrix.
     */
    private final RectF displayRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        // The public setScaleType takes a different type, so the ImageView setter is called
        // directly. MATRIX mode makes setImageMatrix take effect.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the result to the range 1 to MAX_SCALE. At scale 3.5 with factor 1.3 the
                // product is 4.55, so the factor becomes 4/3.5 and lands exactly on 4. A shrink
                // below 1 is pulled back to 1.
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // 限制在1到MAX_SCALE之间
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < 1f) {
                    factor = 1f / scale;
                }
                // Scales about the pinch focus in view pixels, after the base fit.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the detector tracking, so scrolls and taps are
                // reported.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A pinch already moves the image about its focus, so scroll events are ignored
                // while it lasts.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // Only the dominant axis of the drag is checked for movement.
                boolean horizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                float before = horizontal ? displayRect.left : displayRect.top;
                // distanceX and distanceY are the previous position minus the current one, hence
                // the negation.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                float after = horizontal ? displayRect.left : displayRect.top;
                // The image did not move along the drag: the parent may take the gesture.
                if (before == after && e2.getPointerCount() == 1) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // For example, a fitted image dragged sideways is centred back by
                        // applyMatrix, so left does not change and a pager above can take the
                        // swipe.
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles zoom: below 2.5, with a small tolerance for float error, it goes to 2.5,
                // and otherwise back to 1. From scale 1 the factor is 2.5, and from 2.5 it is 0.4.
                float target = getScale() < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1f;
                float factor = target / getScale();
                // Zooms about the tap point. applyMatrix then pulls the image back into view if
                // needed.
                zoomMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Fits the image by type; the zoom starts again from the fitted image.
     */
    public void setScaleType(PhotoViewAttributes.ScaleType type) {
        fitType = type;
        // A new fit makes the old zoom and pan meaningless, so they are cleared.
        zoomMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set the XML src before the matrices exist.
        if (zoomMatrix != null) {
            zoomMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A new image starts unzoomed. The null check covers calls made before the constructor
        // body runs.
        if (zoomMatrix != null) {
            zoomMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // Same reset as setImageResource, for an image given by URI.
        if (zoomMatrix != null) {
            zoomMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without zoom or a drawable, ImageView's own touch handling applies.
        if (!zoomEnabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The gesture is claimed on down and whenever two or more fingers are down. onScroll may
        // hand it back.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // The scale detector runs first, so isInProgress is already current when onScroll checks
        // it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // zoomMatrix only ever scales uniformly and translates, so the X scale is the zoom.
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout or without a drawable, the fit is skipped. onSizeChanged and the setters
        // call this again later.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size cannot be fitted.
        if (dw <= 0 || dh <= 0) {
            return;
        }
        float scale;
        if (fitType == PhotoViewAttributes.ScaleType.FIT_WIDTH) {
            scale = 1f * viewWidth / dw;
        } else {
            // FIT_WIDTH fills the width even by enlarging. Other types only shrink: a 4000x3000
            // image in 1000x1000 gets min(1, 0.25, 0.333) = 0.25, giving 1000x750 with dy 125. A
            // 200x100 image stays at scale 1.
            scale = Math.min(1f, Math.min(1f * viewWidth / dw, 1f * viewHeight / dh));
        }
        float dx = (viewWidth - dw * scale) / 2f;
        float dy = (viewHeight - dh * scale) / 2f;
        // FIT_WIDTH shows a tall image from its top.
        if (fitType == PhotoViewAttributes.ScaleType.FIT_WIDTH && dy < 0) {
            dy = 0;
        }
        baseMatrix.reset();
        baseMatrix.postScale(scale, scale);
        // The padding offset is added so the fit sits inside the padded area.
        baseMatrix.postTranslate(getPaddingLeft() + dx, getPaddingTop() + dy);
        applyMatrix();
    }

    /**
     * Keeps the image on screen (centred along an axis where it is smaller than the view) and
     * shows base + zoom.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Pass 0 measures the image and adds a correction to zoomMatrix. Pass 1 rebuilds
        // drawMatrix and displayRect with that correction and stops, so both match the matrix that
        // is shown.
        for (int pass = 0; pass < 2; pass++) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            if (pass == 1) {
                break;
            }
            float left = getPaddingLeft(), top = getPaddingTop();
            float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
            float dx = 0, dy = 0;
            // An axis that fits is centred. In a view 1000 wide, an 800-wide image at left 50 gets
            // dx = 1000/2 - 400 - 50 = 50. A larger image has a gap closed on whichever side it
            // opened.
            if (displayRect.width() <= right - left) {
                dx = (left + right - displayRect.width()) / 2f - displayRect.left;
            } else if (displayRect.left > left) {
                dx = left - displayRect.left;
            } else if (displayRect.right < right) {
                dx = right - displayRect.right;
            }
            if (displayRect.height() <= bottom - top) {
                dy = (top + bottom - displayRect.height()) / 2f - displayRect.top;
            } else if (displayRect.top > top) {
                dy = top - displayRect.top;
            } else if (displayRect.bottom < bottom) {
                dy = bottom - displayRect.bottom;
            }
            zoomMatrix.postTranslate(dx, dy);
        }
        // drawMatrix now holds base times the corrected zoom and is shown through ImageView's
        // MATRIX mode.
        setImageMatrix(drawMatrix);
    }
}
