/*
 * Draws a white disc with a red arrow across it, rotated to an angle, and sets that angle from
 * touches so the arrow points toward the finger. Angles are in degrees, counterclockwise from the
 * right. Each touch event redraws the view and reports the new angle to the listener.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;

public class VAngleSelect extends View {
    private Paint paint = new Paint();
    private Path path;
    private float angle;

    public VAngleSelect(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        path = new Path();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The disc is centered at (radius, radius), which matches the view center only when the
        // view is square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, paint);

        // Positive canvas rotation is clockwise, so negating turns the counterclockwise angle into
        // the matching screen rotation.
        canvas.rotate(-angle, getWidth() / 2f, getHeight() / 2f);
        path.reset();
        float margin = DeviceUtils.dpToPx(1);
        // The shaft is 2dp thick around the center line and runs from the left edge to 5dp short
        // of the right edge; the head flares 2dp further out on each side to a tip at the right
        // edge.
        path.moveTo(0, getHeight() / 2f - margin);
        float width = DeviceUtils.dpToPx(5);
        float plus = DeviceUtils.dpToPx(2);
        path.lineTo(getWidth() - width, getHeight() / 2f - margin);
        path.lineTo(getWidth() - width , getHeight() / 2f - margin - plus);
        path.lineTo(getWidth(), getHeight() / 2f);
        path.lineTo(getWidth() - width, getHeight() / 2f + margin + plus);
        path.lineTo(getWidth() - width, getHeight() / 2f + margin);
        path.lineTo(0, getHeight() / 2f + margin);
        path.lineTo(0, getHeight() / 2f - margin);
        paint.setColor(0xffff0317);
        canvas.drawPath(path, paint);
    }

    private AngleListener listener;

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float xdis = x - getWidth() / 2f;
        float ydis = y - getHeight() / 2f;
        float angle;
        if (xdis != 0) {
            // atan yields -90..90 for the right half, and the left half adds 180; y grows
            // downward, so the result is then negated. A touch 10px left of and 10px above the
            // center gives 45+180=225, then -225, which points up-left like 135.
            angle = (float) (Math.atan(ydis / xdis) / Math.PI * 180.0);
        }
        else {
            // A touch directly above the center gives -90, which is negated to 90.
            angle = ydis > 0 ? 90f : -90f;
        }
        if (xdis < 0) {
            angle += 180;
        }
        angle = -angle;
        this.angle = angle;
        invalidate();
        if (listener != null) {
            listener.onAngleChanged(angle);
        }
        // Consumes every event, so move events keep arriving after the initial down.
        return true;
    }

    public void setAngle(float angle) {
        // Only redraws; the listener is not called.
        this.angle = angle;
        invalidate();
    }

    public void setListener(AngleListener listener) {
        this.listener = listener;
    }

    public interface AngleListener {
        void onAngleChanged(float angle);
    }
}
