/*
 * Shows a bitmap centred in the view with a rectangular frame the user moves or resizes.
 * setImageBitmap resets the frame to the whole bitmap, and the ratio setters refit it through
 * fitAspect when a bitmap is present. onDraw maps the image and the frame through the image matrix
 * plus padding to shade the outside and draw corner brackets. On touch, DOWN chooses a corner or
 * the whole frame, and MOVE turns the finger's step into bitmap pixels and hands it to moveFrame
 * or moveCorner. getCroppedImage and getCroppedRange read the frame back.
 */
package com.obvetro.widget.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.cropper.geometry.CropMath;
import com.lz.qscanner.R;

/**
 * Image view with a rectangular crop frame. The frame is kept in bitmap pixels; dragging inside
 * moves it, a corner resizes it. With a fixed aspect ratio a corner keeps that ratio unless
 * freeCrop is set, in which case every corner moves freely. The padding leaves room for the
 * handles.
 */
public class CropImageView extends ImageView {
    /** true: the four corners are dragged freely, no ratio is kept. */
    public boolean freeCrop;

    /**
     * Null turns off drawing of the frame and frame touches.
     */
    private Bitmap bitmap;
    /**
     * Kept inside the bitmap by every path that changes it, except setCropRect when no bitmap is
     * set yet.
     */
    private final RectF cropRect = new RectF();      // 图片坐标
    private boolean fixedAspectRatio;
    /**
     * Used as width over height; an aspectY of 0 makes the ratio infinite.
     */
    private float aspectX = 1f, aspectY = 1f;

    /**
     * -2 means no drag is under way.
     */
    private int dragCorner = -2;       // -1 移动整体，0..3 左上、左下、右下、右上
    /**
     * Last touch in view pixels; each MOVE works with the step since then.
     */
    private float lastX, lastY;
    private final Matrix imageToView = new Matrix();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * minSize is in view pixels and is turned into bitmap pixels on each move.
     */
    private final float handleLength;
    private final float touchRadius;
    private final float minSize;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        handleLength = DeviceUtils.contextDpToPx(context, 16f);
        touchRadius = DeviceUtils.contextDpToPx(context, 24f);
        minSize = DeviceUtils.contextDpToPx(context, 30f);
        shadePaint.setColor(0x88000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 1f));
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(ViewUtil.getColor(R.color.themeSub));
        handlePaint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 3f));
    }

    /**
     * Shows the bitmap with the crop frame over all of it (or the largest centred frame of the
     * fixed ratio).
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        if (bm != null) {
            // A new bitmap discards any frame set earlier with setCropRect.
            cropRect.set(0, 0, bm.getWidth(), bm.getHeight());
            if (fixedAspectRatio) {
                fitAspect();
            }
        }
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        // Turning the ratio on shrinks the current frame to fit; turning it off leaves the frame
        // as it is.
        if (fixed && bitmap != null) {
            fitAspect();
            invalidate();
        }
    }

    /** Ratio of width to height, x : y. */
    public void setAspectRatio(float x, float y) {
        aspectX = x;
        aspectY = y;
        if (fixedAspectRatio && bitmap != null) {
            fitAspect();
            invalidate();
        }
    }

    /** The crop frame in bitmap pixels, kept on the bitmap. */
    public void setCropRect(float left, float top, float right, float bottom) {
        // RectF.intersect leaves the rectangle unchanged when it does not overlap the bitmap at
        // all.
        cropRect.set(left, top, right, bottom);
        if (bitmap != null) {
            cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /** The crop frame in bitmap pixels. */
    public RectF getCroppedRange() {
        // A copy, so callers cannot move the frame through it.
        return new RectF(cropRect);
    }

    /** The framed part of the bitmap. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect r = new Rect();
        cropRect.round(r);
        // An empty or outside frame gives null instead of a zero-sized bitmap.
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    /** Largest frame of the set ratio, centred in the current one. */
    private void fitAspect() {
        float ratio = aspectX / aspectY;
        float cx = cropRect.centerX(), cy = cropRect.centerY();
        float w = cropRect.width(), h = cropRect.height();
        // Example: a 400x300 frame with ratio 1 is too wide, so w becomes 300 and the frame is
        // (50,0,350,300). Centring inside the current frame keeps it inside the bitmap.
        if (CropMath.aspectRatio(cropRect) > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        cropRect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF frame = new RectF(cropRect);
        // Both rectangles go through the same mapping, so the shading meets the frame exactly.
        toView(image);
        toView(frame);
        // 四周阴影
        canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        // 四角
        float l = handleLength;
        // Each corner gets two lines of handleLength running inward along the frame edges.
        canvas.drawLine(frame.left, frame.top, frame.left + l, frame.top, handlePaint);
        canvas.drawLine(frame.left, frame.top, frame.left, frame.top + l, handlePaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left + l, frame.bottom, handlePaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - l, handlePaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right - l, frame.bottom, handlePaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - l, handlePaint);
        canvas.drawLine(frame.right, frame.top, frame.right - l, frame.top, handlePaint);
        canvas.drawLine(frame.right, frame.top, frame.right, frame.top + l, handlePaint);
    }

    private void toView(RectF rect) {
        imageToView.set(getImageMatrix());
        // The image matrix is relative to the padded content area, so padding is added after it.
        imageToView.postTranslate(getPaddingLeft(), getPaddingTop());
        imageToView.mapRect(rect);
    }

    /** View pixels per bitmap pixel. */
    private float viewScale() {
        // Mapping a unit square measures the scale; the fallback of 1 avoids dividing by zero.
        RectF one = new RectF(0, 0, 1, 1);
        toView(one);
        return one.width() > 0 ? one.width() : 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF frame = new RectF(cropRect);
                toView(frame);
                float[][] corners = {{frame.left, frame.top}, {frame.left, frame.bottom},
                        {frame.right, frame.bottom}, {frame.right, frame.top}};
                dragCorner = -2;
                // The first corner in order 0 to 3 inside touchRadius wins, not the nearest one.
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) {
                        dragCorner = i;
                        break;
                    }
                }
                // A touch inside the frame but away from the corners moves the whole frame.
                if (dragCorner == -2 && frame.contains(x, y)) {
                    dragCorner = -1;
                }
                if (dragCorner == -2) {
                    // With false on DOWN, this view does not receive the rest of the gesture.
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = viewScale();
                // Example: a 2000 px bitmap shown at 1000 px gives a scale of 0.5, so a 10 px
                // finger step is 20 bitmap pixels.
                float dx = (x - lastX) / scale, dy = (y - lastY) / scale;
                lastX = x;
                lastY = y;
                if (dragCorner == -1) {
                    moveFrame(dx, dy);
                } else if (dragCorner >= 0) {
                    // The minimum size is converted the same way: 90 view pixels at scale 0.5 is
                    // 180 bitmap pixels.
                    moveCorner(dragCorner, dx, dy, minSize / scale);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragCorner = -2;
                return true;
            default:
                return true;
        }
    }

    private void moveFrame(float dx, float dy) {
        // The step is clamped so the frame stops at the edges without changing size: left 5 with
        // dx -20 moves by only -5.
        dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
        dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    /**
     * Moves corner i (0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right); the opposite corner
     * stays. With a kept ratio the height follows the dragged width.
     */
    private void moveCorner(int i, float dx, float dy, float min) {
        // Corner 0 or 1 moves the left edge and corner 0 or 3 moves the top edge; the other edges
        // stay.
        boolean left = i == 0 || i == 1;
        boolean top = i == 0 || i == 3;
        float x = (left ? cropRect.left : cropRect.right) + dx;
        float y = (top ? cropRect.top : cropRect.bottom) + dy;
        float fixedX = left ? cropRect.right : cropRect.left;
        float fixedY = top ? cropRect.bottom : cropRect.top;
        // The moving edge stays within the bitmap and at least min away from the fixed edge.
        x = left ? Math.max(0, Math.min(fixedX - min, x)) : Math.min(bitmap.getWidth(), Math.max(fixedX + min, x));
        y = top ? Math.max(0, Math.min(fixedY - min, y)) : Math.min(bitmap.getHeight(), Math.max(fixedY + min, y));
        // freeCrop overrides the fixed ratio.
        if (fixedAspectRatio && !freeCrop) {
            float ratio = aspectX / aspectY;
            float width = Math.abs(x - fixedX);
            // The height follows the dragged width, so the vertical finger motion is ignored while
            // a ratio is kept.
            float height = width / ratio;
            // 高度超出图片时按高度反推宽度
            float room = top ? fixedY : bitmap.getHeight() - fixedY;
            // Example: ratio 4/3 dragging the top-left with the bottom at 300 and width 600 gives
            // height 450 > 300, so height becomes 300 and width 400.
            if (height > room) {
                height = room;
                width = height * ratio;
            }
            // Rebuilt from the fixed corner so the ratio holds exactly.
            x = left ? fixedX - width : fixedX + width;
            y = top ? fixedY - height : fixedY + height;
        }
        // Only the dragged corner's two edges are written; the opposite corner keeps its place.
        if (left) {
            cropRect.left = x;
        } else {
            cropRect.right = x;
        }
        if (top) {
            cropRect.top = y;
        } else {
            cropRect.bottom = y;
        }
    }
}
