package com.obvetro.widget.gou;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's animated check mark. Its animators run one after the other: at progress ms each
 * finished one is drawn whole, the running one in part, later ones not at all. The base animator
 * draws the dark disc behind the mark. player plays it from progress.
 */
public class SimpleLineView extends View {

    /** One part of the drawing, run for duration ms. */
    public abstract static class LineAnimator {
        final int duration;

        LineAnimator(int duration) {
            this.duration = duration;
        }

        /** Draws this part at fraction (0..1) of its run in a width x height view. */
        abstract void draw(Canvas canvas, Paint paint, float fraction, int width, int height);
    }

    public final List<LineAnimator> animators = new ArrayList<LineAnimator>();
    public final LineAnimator baseAnimator = new LineAnimator(0) {
        @Override
        void draw(Canvas canvas, Paint paint, float fraction, int width, int height) {
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, discPaint);
        }
    };
    public float progress;          // ms played
    public final LineDrawer player = new LineDrawer(this);

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleLineView(Context context) {
        this(context, null);
    }

    public SimpleLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 4f));
        discPaint.setColor(0x66000000);
        animators.add(baseAnimator);
    }

    public SimpleLineView addAnimator(LineAnimator animator) {
        animators.add(animator);
        return this;
    }

    public void setOnFinishListener(LineDrawer.OnFinishListener listener) {
        player.listener = listener;
    }

    /** Total run of all animators, ms. */
    int getDuration() {
        int total = 0;
        for (LineAnimator animator : animators) {
            total += animator.duration;
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float time = progress;
        for (LineAnimator animator : animators) {
            float fraction = animator.duration <= 0 ? 1f : Math.max(0f, Math.min(1f, time / animator.duration));
            if (fraction <= 0f) {
                break;
            }
            animator.draw(canvas, linePaint, fraction, getWidth(), getHeight());
            if (fraction < 1f) {
                break;
            }
            time -= animator.duration;
        }
    }
}
