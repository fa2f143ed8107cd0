/*
 * Turns a touch point on a SurfaceView into a square focus Rect, scaled by previewScale and
 * shifted so it stays inside the view.
 */
package com.obvetro.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceView;

/**
 * 通过用户点击屏幕的坐标值，计算对焦矩形坐标
 */
public final class FocusRectHelper {
    private int focusSize = 300;

    public interface FocusCallback {
    }

    public final Rect getFocusRect(SurfaceView surfaceView, float x, float y,float previewScale) {
        // Example: base 300 with previewScale 0.5 gives 150, so the square starts 75 px left of
        // and above the touch point.
        int focusSize = Float.valueOf(this.focusSize * previewScale).intValue();

        int cameraFocusTop = (int) x - focusSize / 2;
        int cameraFocusLeft = (int) y - focusSize / 2;

        //通过画布坐标系和屏幕坐标系的比较，算出点击的位置相对于画布坐标系的坐标点
        int cameraFocusTopAdjust = clamp(cameraFocusTop, surfaceView.getWidth() - focusSize);
        // clamp keeps each start between 0 and the view size minus the square: a touch at x=10
        // gives 10 - 75 = -65, clamped to 0.
        int cameraFocusLeftAdjust = clamp(cameraFocusLeft, surfaceView.getHeight() - focusSize);

        RectF rectF = new RectF(cameraFocusTopAdjust, cameraFocusLeftAdjust,
                cameraFocusTopAdjust + focusSize, cameraFocusLeftAdjust + focusSize);

        Matrix matrix = new Matrix();
        //单位矩阵，矩形保持不变
        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    private static int clamp(int x, int max) {
        if (x > max)
            return max;
        if (x < 0)
            return 0;
        return x;
    }

}
