/*
 * Image view that draws a quadrilateral over its image from four corner points, using OpenCV Point
 * objects. The quadrilateral is outlined and lightly filled in the theme color, with a round
 * handle at each corner and a smaller one at each edge midpoint. The corners are reset to a
 * rectangle inset by the handle radius whenever the view size changes. The theme color is read on
 * every draw, so a color change appears on the next redraw.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import org.opencv.core.Point;

public class IVSingleShot extends ImageView {
    /**
     * Corner handle radius; the corners start this far in from each edge, so the corner handles
     * stay inside the view.
     */
    private float handleRadius = DeviceUtils.dpToPx(8f);

    private Paint handlePaint = new Paint();
    private Paint strokePaint;

    /**
     * Clockwise from the top-left: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; the
     * outline, the handle offsets and the midpoint loop all depend on this order.
     */
    private Point[] corners;        // 4个角点
    private Path outline;           // 边框样式

    /**
     * Size the corners were last placed for; both start at 0, so the first draw at a non-zero size
     * places them.
     */
    private int lastWidth;
    private int lastHeight;

    public IVSingleShot(Context context) {
        this(context, null);
    }

    public IVSingleShot(Context context, AttributeSet attrs) {
        super(context, attrs);

        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(ViewUtil.getColor(R.color.themeSub));
        strokePaint.setStrokeWidth(5f);
        strokePaint.setStyle(Paint.Style.STROKE);

        outline = new Path();

        corners = new Point[4];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Corners are reset only when the size changes, so a redraw at the same size keeps their
        // current positions.
        if (lastWidth != getWidth() || lastHeight != getHeight()) {
            lastWidth = getWidth();
            lastHeight = getHeight();

            // 角点初始化位置
            corners[0].x = handleRadius;
            corners[0].y = handleRadius;

            // Example: a 400 px wide view with a 24 px radius puts both right corners at x 376.
            corners[1].x = getWidth() - handleRadius;
            corners[1].y = handleRadius;

            corners[2].x = getWidth() - handleRadius;
            corners[2].y = getHeight() - handleRadius;

            corners[3].x = handleRadius;
            corners[3].y = getHeight() - handleRadius;
        }

        // 颜色初始化
        int themeColor = ViewUtil.getColor(R.color.themeSub);

        // 绘制边框
        outline.reset();
        // The path closes by returning to corner 0 and is reused for the translucent fill at the
        // end.
        outline.moveTo((float) corners[0].x, (float) corners[0].y);
        outline.lineTo((float) corners[1].x, (float) corners[1].y);
        outline.lineTo((float) corners[2].x, (float) corners[2].y);
        outline.lineTo((float) corners[3].x, (float) corners[3].y);
        outline.lineTo((float) corners[0].x, (float) corners[0].y);
        strokePaint.setColor(themeColor);
        strokePaint.setStrokeWidth(DeviceUtils.dpToPx(2f));
        canvas.drawPath(outline, strokePaint);

        for (int i = 0; i < corners.length; i++) {
            // 绘制拖动点
            handlePaint.setColor(themeColor);
            int offset = DeviceUtils.dpToPx(2f);
            // Each corner handle is shifted 2 dp toward the inside: left and top corners add the
            // offset, right and bottom ones subtract it.
            canvas.drawCircle((int) corners[i].x + (i == 0 || i == 3 ? offset : -offset), (int) corners[i].y + (i == 0 || i == 1 ? offset : -offset),
                    handleRadius, handlePaint);

            // 周边边框
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(offset);
            // The white ring uses the same center and radius as the filled circle, so it outlines
            // it.
            canvas.drawCircle((int) corners[i].x + (i == 0 || i == 3 ? offset : -offset), (int) corners[i].y + (i == 0 || i == 1 ? offset : -offset),
                    handleRadius, strokePaint);
        }

        int offset;

        // 四条边上的拖动点
        for (int i = 0; i < corners.length; i++) {
            // next_i wraps from 3 to 0, so the fourth edge runs from bottom-left back to top-left.
            int next_i = i + 1;
            if (i == corners.length - 1) {
                next_i = 0;
            }

            // 中点位置
            int cx = (int) ((corners[i].x + corners[next_i].x) / 2.0);
            int cy = (int) ((corners[i].y + corners[next_i].y) / 2.0);

            // 绘制中点
            handlePaint.setColor(themeColor);
            offset = DeviceUtils.dpToPx(4f);
            canvas.drawCircle(cx, cy, offset, handlePaint);

            // 白色边框
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(DeviceUtils.dpToPx(1f));
            canvas.drawCircle(cx, cy, offset, strokePaint);
        }

        // 内区域淡色覆盖
        handlePaint.setColor(ThemeColors.withAlpha(themeColor, .2f));
        // The fill is drawn last, so its tint also lies over the outline and handles, not only the
        // image.
        canvas.drawPath(outline, handlePaint);
    }
}
