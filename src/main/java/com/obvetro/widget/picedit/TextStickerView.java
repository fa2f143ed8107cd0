package com.obvetro.widget.picedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;

/**
 * Text sticker on a {@link PictureEditView}. The text sits in textView, whose background is a
 * rounded GradientDrawable the caller fills. While editable it is dragged by one finger and
 * resized and turned by two; a dashed frame shows while it is touched.
 */
public class TextStickerView extends FrameLayout {
    public TextItem item;
    public boolean editable;
    public TextView textView;
    public PictureEditView parentView;

    private boolean framed;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastRawX, lastRawY;
    private boolean resync;
    private float startDistance, startAngle, startScale, startRotation;

    public TextStickerView(Context context) {
        super(context);
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DeviceUtils.contextDpToPx(context, 6f));
        background.setColor(Color.TRANSPARENT);
        textView.setBackground(background);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 1f));
        framePaint.setPathEffect(new DashPathEffect(new float[]{10f, 6f}, 0));
    }

    /** Shows or hides the dashed frame (hidden when the picture is exported). */
    void setFramed(boolean framed) {
        this.framed = framed;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (framed) {
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) {
            return false;
        }
        // Raw coordinates: the view itself moves, turns and scales under the finger.
        float rawX = event.getRawX(), rawY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastRawX = rawX;
                lastRawY = rawY;
                setFramed(true);
                bringToFront();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    float[] p = pointers(event);
                    startDistance = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
                    startAngle = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
                    startScale = getScaleX();
                    startRotation = getRotation();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && startDistance > 0) {
                    float[] p = pointers(event);
                    float scale = startScale * (float) Math.hypot(p[2] - p[0], p[3] - p[1]) / startDistance;
                    scale = Math.max(0.3f, Math.min(5f, scale));
                    setScaleX(scale);
                    setScaleY(scale);
                    setRotation(startRotation + (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])) - startAngle);
                } else if (event.getPointerCount() == 1 && !resync) {
                    setX(getX() + rawX - lastRawX);
                    setY(getY() + rawY - lastRawY);
                }
                resync = false;
                lastRawX = rawX;
                lastRawY = rawY;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                startDistance = 0;
                // The finger left on the screen carries on dragging from where it is.
                resync = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startDistance = 0;
                setFramed(false);
                return true;
            default:
                return true;
        }
    }

    /** The first two pointers turned and scaled as in the parent: x0, y0, x1, y1. */
    private float[] pointers(MotionEvent event) {
        float[] p = {event.getX(0), event.getY(0), event.getX(1), event.getY(1)};
        getMatrix().mapPoints(p);
        return p;
    }
}
