/*
 * Draws a fixed-size spinner of eight dots spaced evenly on a circle. The dots grow in size around
 * the circle, and the largest position shifts by one dot every 50 ms. initDots computes the dot
 * centres once. onDraw sizes each dot from the rank table for the current frame, and it posts a
 * delayed message that advances frameIndex and redraws, so each draw schedules the next frame.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProgressCustom extends View {
    private List<Point> dots = new ArrayList<>();
    private Paint paint;
    private AnimHandler animHandler;
    /**
     * All eight entries hold the same value, so the dots differ only in size.
     */
    private int[] dotColors = new int[] {
            0xCCCCCCCC,
            0xCCCCCCCC,
            0xCCCCCCCC,
            0xCCCCCCCC,
            0xCCCCCCCC,
            0xCCCCCCCC,
            0xCCCCCCCC,
            0xCCCCCCCC,
    };
    private int dotCount = 8;
    /**
     * Row k gives dot i the size rank (i - k) mod 8. For example, in row 1, dot 0 gets rank 7 and
     * is the largest.
     */
    private int rotation0[] = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    private int rotation1[] = new int[] {7, 0, 1, 2, 3, 4, 5, 6};
    private int rotation2[] = new int[] {6, 7, 0, 1, 2, 3, 4, 5};
    private int rotation3[] = new int[] {5, 6, 7, 0, 1, 2, 3, 4};
    private int rotation4[] = new int[] {4, 5, 6, 7, 0, 1, 2, 3};
    private int rotation5[] = new int[] {3, 4, 5, 6, 7, 0, 1, 2};
    private int rotation6[] = new int[] {2, 3, 4, 5, 6, 7, 0, 1};
    private int rotation7[] = new int[] {1, 2, 3, 4, 5, 6, 7, 0};
    private int[][] rotations = new int[][] {
            rotation0,
            rotation1,
            rotation2,
            rotation3,
            rotation4,
            rotation5,
            rotation6,
            rotation7,
    };
    private int frameIndex = 0;

    /**
     * Dot radii run from 1 dp at rank 0 to 3.5 dp at rank 7.
     */
    private float minRadius = DeviceUtils.dpToPx(1);
    private float maxRadius = DeviceUtils.dpToPx(3.5f);
    private int width = DeviceUtils.dpToPx(30);
    private int height = DeviceUtils.dpToPx(30);

    public ProgressCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDots();
        paint = new Paint();
        paint.setAntiAlias(true);
        animHandler = new AnimHandler(this);
    }

    private void initDots() {
        Point center = new Point((int) (width / 2.0f), (int) (height / 2.0f));
        // The circle is shrunk by maxRadius, so the largest dot still fits inside the 30 dp
        // square.
        float circleRadius = width / 2 - maxRadius;
        RectF rect = new RectF(center.x - circleRadius, center.y - circleRadius,
                center.x + circleRadius, center.y + circleRadius);
        Path path = new Path();
        // The arc starts at 0 degrees, which is the right side. Y grows downward on screen, so the
        // dots go clockwise from there.
        path.addArc(rect, 0, 360);
        PathMeasure measure = new PathMeasure(path, false);
        float totalLength = measure.getLength();
        for (int i = 0; i < dotCount; i++) {
            float[] outPos = new float[] {0, 0};
            // Eight equal steps along the circle, which is 45 degrees apart.
            float stop = i * totalLength / dotCount;
            measure.getPosTan(stop, outPos, null);
            Point point = new Point();
            point.x = (int) (outPos[0]);
            point.y = (int) (outPos[1]);
            dots.add(point);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is always 30 x 30 dp, whatever limits the parent gives.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dotCount; i++) {
            paint.setColor(dotColors[i]);
            int index = rotations[frameIndex][i];
            // Each rank adds (maxRadius - minRadius) / 7 to minRadius. In frame 0, dot 7 gets rank
            // 7 and is drawn at 3.5 dp, while dot 0 gets 1 dp; the result is cut to whole pixels.
            int radius = (int) (minRadius + (maxRadius - minRadius) / (dotCount - 1) * index);
            canvas.drawCircle(dots.get(i).x, dots.get(i).y, radius, paint);
        }
        // A message is posted only when none is pending, so repeated draws do not stack up timers.
        // Eight frames at 50 ms make one 400 ms cycle.
        if (!animHandler.hasMessages(0)) {
            animHandler.sendEmptyMessageDelayed(0, 50);
        }
    }

    static final class AnimHandler extends Handler {
        /**
         * The handler holds only a weak reference, so a queued message does not keep the view
         * alive.
         */
        private WeakReference<ProgressCustom> owner;

        private AnimHandler(ProgressCustom owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            ProgressCustom owner = this.owner.get();
            if (owner != null && message.what == 0) {
                owner.frameIndex++;
                // Wraps the frame index after 7 back to 0, to match the eight rows of the
                // rotations table.
                owner.frameIndex = owner.frameIndex % 8;
                owner.invalidate();
            }
        }
    }
}
