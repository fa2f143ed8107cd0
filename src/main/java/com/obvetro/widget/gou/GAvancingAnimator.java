package com.obvetro.widget.gou;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws the check mark: the pen advances along the nodes (first to last, or last to first when
 * reverse). The nodes are heights in percent of the view; each arm runs at 45 degrees, so a node
 * lies as far right of the one before as it is higher or lower, and the mark is centred.
 */
public class GAvancingAnimator extends SimpleLineView.LineAnimator {
    private final NodeBuilder nodes;
    private final boolean reverse;

    public GAvancingAnimator(NodeBuilder nodes, int duration, boolean reverse) {
        super(duration);
        this.nodes = nodes;
        this.reverse = reverse;
    }

    @Override
    void draw(Canvas canvas, Paint paint, float fraction, int width, int height) {
        int count = nodes.count();
        if (count < 2) {
            return;
        }
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 1; i < count; i++) {
            xs[i] = xs[i - 1] + Math.abs(nodes.value(i) - nodes.value(i - 1));
        }
        float offset = (1f - xs[count - 1]) / 2f;
        float total = 0;
        for (int i = 0; i < count; i++) {
            xs[i] = (xs[i] + offset) * width;
            ys[i] = nodes.value(i) * height;
            if (i > 0) {
                total += (float) Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
            }
        }
        float left = total * fraction;
        Path path = new Path();
        int start = reverse ? count - 1 : 0;
        int step = reverse ? -1 : 1;
        path.moveTo(xs[start], ys[start]);
        for (int i = start + step; i >= 0 && i < count && left > 0; i += step) {
            float px = xs[i - step], py = ys[i - step];
            float length = (float) Math.hypot(xs[i] - px, ys[i] - py);
            float part = length <= left ? 1f : left / length;
            path.lineTo(px + (xs[i] - px) * part, py + (ys[i] - py) * part);
            left -= length;
        }
        canvas.drawPath(path, paint);
    }
}
