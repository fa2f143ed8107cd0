/*
 * Draws bitmap stickers and lets a finger select, move, rotate and resize them. Each frame is
 * stored unrotated in view pixels together with a rotation about its centre. Drawing therefore
 * rotates the canvas, and hit testing rotates the touch point back. ACTION_DOWN picks TURN on the
 * selected sticker's handle or MOVE on the topmost sticker hit, and a second finger switches to
 * PINCH. startTurn snapshots the values that turn measures against. current is the selected
 * sticker, drawn with a frame and handle.
 */
package com.obvetro.widget.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Layer of bitmap stickers. A sticker is moved by dragging it, turned and resized by the handle at
 * its bottom-right corner or by two fingers. Touches outside every sticker pass through to the
 * views below. The bank keeps the stickers by id in the order they were added.
 */
public class StickerView extends View {
    /**
     * Insertion order is drawing order, so later stickers are drawn on top. Hit testing walks the
     * same order in reverse.
     */
    private final LinkedHashMap<Integer, StickerItem> bank = new LinkedHashMap<Integer, StickerItem>();
    /**
     * Ids only grow and are not reused, even after clearStickers.
     */
    private int nextId;
    private StickerItem current;      // 当前选中的贴纸

    /**
     * MOVE drags, TURN follows the corner handle about the centre, and PINCH follows two fingers.
     */
    private static final int NONE = 0, MOVE = 1, TURN = 2, PINCH = 3;
    private int mode = NONE;
    private float lastX, lastY;
    /**
     * A snapshot taken at the start of the gesture. turn measures against it, so changes do not
     * pile up from event to event.
     */
    private float startDistance, startAngle, startRotation;
    private RectF startRect;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final float minSize;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRadius = DeviceUtils.contextDpToPx(context, 12f);
        minSize = DeviceUtils.contextDpToPx(context, 20f);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 1f));
        handlePaint.setColor(ViewUtil.getColor(R.color.themeSub));
    }

    /**
     * Adds a sticker and selects it. r = {left, top, width, height} in this view's pixels, rotation
     * in degrees clockwise.
     */
    public void addSticker(Bitmap bitmap, String path, double[] r, float rotation) {
        // For r = {10, 20, 100, 50}, the rect is left 10, top 20, right 110, bottom 70.
        RectF rect = new RectF((float) r[0], (float) r[1], (float) (r[0] + r[2]), (float) (r[1] + r[3]));
        current = new StickerItem(bitmap, path, rect, rotation);
        // The new sticker ends up last in the bank, so it is drawn on top and tested first.
        bank.put(nextId++, current);
        invalidate();
    }

    /**
     * Returns the live map, so changes made by the caller show at the next draw.
     */
    public LinkedHashMap<Integer, StickerItem> getBank() {
        return bank;
    }

    public void clearStickers() {
        bank.clear();
        current = null;
        mode = NONE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (StickerItem item : bank.values()) {
            canvas.save();
            // Rotating the canvas about the centre lets the bitmap be stretched into the unrotated
            // rect.
            canvas.rotate(item.rotation, item.rect.centerX(), item.rect.centerY());
            if (item.bitmap != null && !item.bitmap.isRecycled()) {
                canvas.drawBitmap(item.bitmap, null, item.rect, bitmapPaint);
            }
            // The frame and handle are drawn inside the rotated canvas, so they turn with the
            // sticker. The handle sits at its bottom-right corner.
            if (item == current) {
                canvas.drawRect(item.rect, framePaint);
                canvas.drawCircle(item.rect.right, item.rect.bottom, handleRadius, handlePaint);
                canvas.drawCircle(item.rect.right, item.rect.bottom, handleRadius, framePaint);
            }
            canvas.restore();
        }
    }

    /** The point turned back into the sticker's unrotated frame. */
    private float[] unrotate(StickerItem item, float x, float y) {
        Matrix m = new Matrix();
        // The opposite rotation about the same centre brings the point into the frame's unrotated
        // space, where rect.contains works.
        m.setRotate(-item.rotation, item.rect.centerX(), item.rect.centerY());
        float[] p = {x, y};
        m.mapPoints(p);
        return p;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                if (current != null) {
                    float[] p = unrotate(current, x, y);
                    // The handle's hit area is 1.5 times its radius. It is checked before any
                    // other sticker, so it wins where stickers overlap.
                    if (Math.hypot(p[0] - current.rect.right, p[1] - current.rect.bottom) <= handleRadius * 1.5f) {
                        mode = TURN;
                    }
                }
                if (mode == NONE) {
                    // 最上面的贴纸优先
                    List<StickerItem> items = new ArrayList<StickerItem>(bank.values());
                    StickerItem hit = null;
                    // Walks from the last added sticker down, so the topmost one under the finger
                    // wins.
                    for (int i = items.size() - 1; i >= 0 && hit == null; i--) {
                        float[] p = unrotate(items.get(i), x, y);
                        if (items.get(i).rect.contains(p[0], p[1])) {
                            hit = items.get(i);
                        }
                    }
                    // Returning false on ACTION_DOWN means this view gets no more events of the
                    // gesture, so the touch passes to the views below. The selection is cleared.
                    if (hit == null) {
                        current = null;
                        invalidate();
                        return false;
                    }
                    current = hit;
                    mode = MOVE;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps the parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                lastX = x;
                lastY = y;
                if (mode == TURN) {
                    // The centre stands in as the second point. The finger's distance from it sets
                    // the scale, and the angle of that line sets the rotation.
                    startTurn(x, y, current.rect.centerX(), current.rect.centerY());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch starts only with a selected sticker and exactly two fingers, and it
                // measures pointers 0 and 1.
                if (current != null && event.getPointerCount() == 2) {
                    mode = PINCH;
                    startTurn(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) {
                    return true;
                }
                if (mode == MOVE) {
                    // Moves by the change since the previous event, so the sticker follows the
                    // finger.
                    current.rect.offset(x - lastX, y - lastY);
                } else if (mode == TURN) {
                    turn(x, y, current.rect.centerX(), current.rect.centerY());
                } else if (mode == PINCH && event.getPointerCount() >= 2) {
                    turn(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger goes on moving the sticker.
                mode = MOVE;
                // Takes the position of whichever of the first two fingers stays, so the next MOVE
                // delta starts from it and the sticker does not jump.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    private void startTurn(float x1, float y1, float x2, float y2) {
        startDistance = (float) Math.hypot(x1 - x2, y1 - y2);
        // This is the angle of the line from the second point to the first. turn uses the same
        // order, so the difference is the rotation.
        startAngle = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
        startRotation = current.rotation;
        startRect = new RectF(current.rect);
    }

    /** Scales the sticker about its centre by the change of distance and turns it by the change of angle. */
    private void turn(float x1, float y1, float x2, float y2) {
        // A zero start distance would divide by zero, so the change is ignored.
        if (startDistance <= 0) {
            return;
        }
        float scale = (float) Math.hypot(x1 - x2, y1 - y2) / startDistance;
        // The smaller side stays at least minSize. With startRect 100x50 and minSize 20, a pinch
        // to 0.3 gives 15, so the scale becomes 20/50 = 0.4 and the sticker 40x20.
        if (Math.min(startRect.width(), startRect.height()) * scale < minSize) {
            scale = minSize / Math.min(startRect.width(), startRect.height());
        }
        float angle = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
        current.rotation = startRotation + angle - startAngle;
        float halfW = startRect.width() * scale / 2f, halfH = startRect.height() * scale / 2f;
        // The current centre is kept, so the size changes about it.
        float cx = current.rect.centerX(), cy = current.rect.centerY();
        current.rect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }
}
