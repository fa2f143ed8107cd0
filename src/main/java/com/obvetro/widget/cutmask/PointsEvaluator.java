/*
 * Interpolates two point arrays element by element for an animator: at v 0.5, (0,0) to (10,20)
 * gives (5,10).
 */
package com.obvetro.widget.cutmask;

import android.animation.TypeEvaluator;

import org.opencv.core.Point;

/**
 * 自定义Point数组插值器
 */
public final class PointsEvaluator implements TypeEvaluator<Point[]> {
    private Point[] cachedPoints = null;

    @Override
    public Point[] evaluate(float v, Point[] startValue, Point[] endValue) {
        int len = startValue.length;
        // The array is reused while the length stays the same, so each call overwrites the result
        // of the previous one.
        if (cachedPoints == null || cachedPoints.length != len) {
            cachedPoints = new Point[len];
        }
        for (int i=0; i<len; i++) {
            cachedPoints[i] = new Point();
            cachedPoints[i].x = startValue[i].x + (endValue[i].x - startValue[i].x) * v;
            cachedPoints[i].y = startValue[i].y + (endValue[i].y - startValue[i].y) * v;
        }
        return cachedPoints;
    }

}
