/*
 * Records finger strokes as curves and stamps each finished stroke onto an off-screen transparent
 * bitmap, while tracking the union of the strokes' bounds. onSizeChanged creates or re-creates
 * that bitmap, onTouchEvent builds the live path and commits it on lift, and onDraw paints the
 * committed bitmap and then the live path over it. isSigned and signedBounds are shared between
 * onTouchEvent and save. save cuts the bitmap down to those bounds, so it needs at least one
 * stroke finished after the view got a size.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvetro.util.DeviceUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handwritten signature pad. Strokes go into path while the finger moves and are kept on a
 * transparent cache bitmap (cacheCanvas, made once the view has a size). save writes the signed
 * part as a PNG.
 */
public class GestureSignatureView extends View {
    /**
     * Public, so callers can draw on it too. A stroke lifted while it is still null is reset
     * without being kept or counted.
     */
    public Canvas cacheCanvas;          // null until the view is sized
    /**
     * Becomes true with the first stroke committed to the cache. save refuses while it is false,
     * and while false the next stroke's bounds replace signedBounds instead of joining it.
     */
    public boolean isSigned;
    public Path path = new Path();

    private Bitmap cacheBitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Union of the committed strokes' bounds in view pixels; meaningful only while isSigned is
     * true.
     */
    private final RectF signedBounds = new RectF();
    /**
     * Previous touch sample, used as the control point of the next curve segment.
     */
    private float lastX, lastY;

    public GestureSignatureView(Context context) {
        this(context, null);
    }

    public GestureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // This width is also the margin that save adds around the signed bounds.
        paint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 4f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap rejects a zero or negative size, so layout passes with no area are
        // skipped.
        if (w <= 0 || h <= 0) {
            return;
        }
        // 保留已写的内容
        Bitmap old = cacheBitmap;
        // The old image is copied at the origin, so shrinking the view cuts off strokes past the
        // new edges; signedBounds keeps its old extent, and save clamps it.
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        if (old != null) {
            cacheCanvas.drawBitmap(old, 0, 0, null);
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Committed strokes are drawn first and the stroke in progress on top; after a lift the
        // path is empty, so only the cache shows.
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Each touch starts a fresh path; earlier strokes already live on the cache
                // bitmap.
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            // The previous sample is the control point and the midpoint is the end point: last
            // (10,10) and now (20,30) give a curve to (15,20) bent towards (10,10).
            case MotionEvent.ACTION_MOVE:
                // 二次贝塞尔曲线让笔画平滑
                path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // The path stops at the last midpoint, so this line reaches the actual lift point.
                path.lineTo(x, y);
                if (cacheCanvas != null) {
                    cacheCanvas.drawPath(path, paint);
                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);
                    // Bounds of several strokes merge into one rectangle that save crops to.
                    if (isSigned) {
                        signedBounds.union(bounds);
                    } else {
                        signedBounds.set(bounds);
                    }
                    isSigned = true;
                }
                // Cleared after stamping so onDraw does not draw the stroke a second time from the
                // path.
                path.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Consuming every event, DOWN included, is what keeps MOVE and UP coming to this view.
        return true;
    }

    /**
     * Writes the signed part of the pad (the strokes' bounds plus the pen width) as a PNG.
     * Throws when nothing is signed or the file cannot be written.
     */
    public void save(String filePath) throws IOException {
        if (!isSigned || cacheBitmap == null) {
            throw new IOException("nothing signed");
        }
        // Example: a stroke of 8 px, with bounds (100.6, 50, 300, 120) on a 400x200 bitmap, gives
        // the cut (92, 42, 308, 128), truncating before subtracting.
        int margin = (int) paint.getStrokeWidth();
        int left = Math.max(0, (int) signedBounds.left - margin);
        int top = Math.max(0, (int) signedBounds.top - margin);
        int right = Math.min(cacheBitmap.getWidth(), (int) signedBounds.right + margin);
        int bottom = Math.min(cacheBitmap.getHeight(), (int) signedBounds.bottom + margin);
        // After a shrinking resize the bounds can lie outside the bitmap and the clamped box is
        // empty; the whole bitmap is saved instead.
        if (right <= left || bottom <= top) {
            left = 0;
            top = 0;
            right = cacheBitmap.getWidth();
            bottom = cacheBitmap.getHeight();
        }
        Bitmap signed = Bitmap.createBitmap(cacheBitmap, left, top, right - left, bottom - top);
        FileOutputStream out = new FileOutputStream(filePath);
        try {
            // PNG keeps the transparent background around the ink; the quality value does not
            // affect lossless PNG.
            signed.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
