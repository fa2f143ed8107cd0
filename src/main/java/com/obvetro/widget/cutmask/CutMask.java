/*
 * Draws a closed, stroked quadrilateral through four control points, with each coordinate
 * multiplied by the public scale field before drawing. Setting the points, directly or through the
 * CONTROL_POINTS Property, invalidates the view so onDraw rebuilds the outline. Every constructor
 * creates the paint and path once, and each draw reuses them.
 */
package com.obvetro.widget.cutmask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import android.util.Property;

import org.opencv.core.Point;

/**
 * 自定义四边形框
 * 控制点坐标按scale缩放后依次连线绘制
 */

public class CutMask extends View {

    private Paint paint = null;
    private Path path = null;
    private int paintColor = 0xffffc000;
    private Point[] controlPoints = null;
    /**
     * Multiplier from control-point coordinates to view pixels. Changing it does not invalidate
     * the view, so the new scale shows only at the next redraw.
     */
    public  double scale = 1.0;


    public CutMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public CutMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintColor = 0xffffc000;
        initPaint();
    }

    public CutMask(Context context) {
        super(context);
        initPaint();
    }

    public Point[] getControlPoints() {
        return controlPoints;
    }

    public void setControlPoints(Point[] controlPoints) {
        this.controlPoints = controlPoints;
        // Invalidating schedules onDraw, so replacing the array is enough to redraw the outline.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.controlPoints == null) return ;
        // A null or empty array draws nothing.
        if(this.controlPoints.length <= 0) return ;

        // 初始化
        path.reset();
        // Only indices 0 to 3 are read, so any non-empty array needs at least four points; extra
        // points are ignored. Example: point (100, 50) at scale 0.5 is drawn at (50, 25).
        path.moveTo((float)(controlPoints[0].x * scale), (float)(controlPoints[0].y * scale));
        path.lineTo((float)(controlPoints[1].x * scale), (float)(controlPoints[1].y * scale));
        path.lineTo((float)(controlPoints[2].x * scale), (float)(controlPoints[2].y * scale));
        path.lineTo((float)(controlPoints[3].x * scale), (float)(controlPoints[3].y * scale));
        // Returning to the first point closes the four-sided outline.
        path.lineTo((float)(controlPoints[0].x * scale), (float)(controlPoints[0].y * scale));
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }


    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The colour is copied into the Paint here, so later changes to paintColor do not reach
        // the drawn stroke.
        paint.setColor(paintColor);
        paint.setStrokeWidth(5f);   // 画笔宽度
        paint.setStyle(Paint.Style.STROKE);	// 空心效果
        path = new Path();
    }

    /**
     * 间接控制 -- 控制控制点数组
     */
    public static final Property<CutMask, Point[]> CONTROL_POINTS = new Property<CutMask, Point[]>(Point[].class, "controlPoints") {
        @Override
        public final Point[] get(CutMask v) {
            return v.getControlPoints();
        }

        @Override
        public final void set(CutMask object, Point[] value) {
            object.setControlPoints(value);
        }

    };
}
