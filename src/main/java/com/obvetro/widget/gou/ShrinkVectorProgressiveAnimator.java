package com.obvetro.widget.gou;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the ring round the check mark progressively: a radius vector turns from the start angle
 * (degrees, clockwise from 3 o'clock) and leaves the ring behind it. The first and last nodes give
 * where the sweep begins and ends, in percent of a full turn.
 */
public class ShrinkVectorProgressiveAnimator extends SimpleLineView.LineAnimator {
    private final NodeBuilder nodes;
    private final float angle;

    public ShrinkVectorProgressiveAnimator(NodeBuilder nodes, int duration, float angle) {
        super(duration);
        this.nodes = nodes;
        this.angle = angle;
    }

    @Override
    void draw(Canvas canvas, Paint paint, float fraction, int width, int height) {
        if (nodes.count() == 0) {
            return;
        }
        float from = nodes.value(0);
        float to = nodes.value(nodes.count() - 1);
        float inset = paint.getStrokeWidth();
        RectF oval = new RectF(inset, inset, width - inset, height - inset);
        float sweep = 360f * (from + (to - from) * fraction);
        canvas.drawArc(oval, angle, sweep, false, paint);
    }
}
