/*
 * Static float helpers for crop-rectangle geometry: a width-to-height ratio and linear projections
 * of an edge coordinate, scaled about a fixed coordinate.
 */
package com.obvetro.widget.cropper.geometry;

import android.graphics.RectF;

/** Geometry helpers for crop rectangles. */
public final class CropMath {

    public static float aspectRatio(RectF rect) {
        return rect.width() / rect.height();
    }

    public static float projectEdge(
            float movingCoordinate, float fixedCoordinate, float oppositeCoordinate, float scale) {
        // Example: moving 30, fixed 100, opposite 50, scale 2 gives 100 - 2 * 20 = 60, and
        // inverseProjectEdge(60, 100, 50, 2) returns 30 again.
        return fixedCoordinate - scale * (oppositeCoordinate - movingCoordinate);
    }

    public static float inverseProjectEdge(
            float projectedFixedCoordinate, float fixedCoordinate, float oppositeCoordinate, float scale) {
        return oppositeCoordinate - (fixedCoordinate - projectedFixedCoordinate) / scale;
    }

    public static float scaleFromEdge(float value, float lockedOrMoving, float oppositeEdge, float scale) {
        return value + scale * (oppositeEdge - lockedOrMoving);
    }
}
