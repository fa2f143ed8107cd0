/*
 * Draws a scanning overlay on a RelativeLayout, driven by an animator that createAnimator builds.
 * While progress is between 0 and 1, onDraw paints a horizontal line at that fraction of the
 * height and shades the area below it. Past 1, it shades the whole view with rounded top corners.
 * Each animator update stores progress, redraws, and reports the value to the listener.
 */
package com.obvetro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

public class RLOcr extends RelativeLayout {
    private Paint paint;
    private Path path;
    /**
     * Starts at 0.5, so the line sits at mid-height until an animator runs.
     */
    private float progress = 0.5f;
    private float cornerRadius;

    public RLOcr(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default, and this call turns it on.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new RectF();
        path = new Path();
    }

    private RectF rect;

    public final ValueAnimator createAnimator( ProgressListener listener,float cornerRadius) {
        this.cornerRadius = cornerRadius;
        progress = 0;
        // Runs from 0.1 to 1, then from 1 to 2. The line sweeps down first, and the values above 1
        // then switch to the full panel. The caller must start the animator.
        ValueAnimator ani = ValueAnimator.ofFloat(0.1f,1,2);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                 invalidate();
                 if(null != listener)listener.onProgress(progress);
            }
        });
        return ani;
    }
    public interface  ProgressListener{
        void onProgress(float progress);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(progress >= 0 && progress <= 1){
            paint.setColor(ViewUtil.getColor(R.color.themeSub));

            int strokeDp = 2;
            int strokePx = DeviceUtils.dpToPx(strokeDp);
            paint.setStrokeWidth(strokePx);
            paint.setStyle(Paint.Style.STROKE);
            // For example, height 400 and progress 0.5 put the line at y = 200.
            canvas.drawLine(0, progress * getHeight(), getWidth(), progress * getHeight(), paint);

            paint.setColor(0x44000000);
            paint.setStyle(Paint.Style.FILL);

            rect.left = 0;
            // The shade starts below the lower half of the stroke, so it does not cover the line.
            rect.top = progress * getHeight() + strokePx / 2.0F;
            rect.right = getWidth();
            rect.bottom = getHeight();
            canvas.drawRect(rect,paint);
        }else{
            // translucent panel with rounded top corners and a square bottom
            path.reset();
            // The path starts just below the top-left corner, and each 90-degree arc turns through
            // a corner box 2 * cornerRadius wide. With cornerRadius 0, as before createAnimator
            // runs, the corners are square.
            path.moveTo(0, cornerRadius);
            rect.left = 0;
            rect.top = 0;
            rect.right = cornerRadius * 2;
            rect.bottom = cornerRadius * 2;
            path.arcTo(rect, 180, 90);

            path.lineTo(getWidth() - cornerRadius, 0);
            rect.left = getWidth() - cornerRadius * 2;
            rect.top = 0;
            rect.right = getWidth();
            rect.bottom = cornerRadius * 2;
            path.arcTo(rect, 270, 90);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.lineTo(0, cornerRadius);
            paint.setColor(0x44000000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

        }

    }

}
