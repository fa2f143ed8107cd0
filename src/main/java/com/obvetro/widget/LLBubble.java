/*
 * Draws a rounded speech-bubble outline with a triangular arrow behind the children of a
 * LinearLayout. The public fields hold the geometry and colours. The constructor copies the
 * colours and shadow into paint and turns on drawing. onDraw rebuilds path from the current size
 * and arrowType on every pass and then fills it with the shadowed paint.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LLBubble extends LinearLayout {
    /**
     * Serves both as the blur radius of the shadow and as the inset of the outline from every view
     * edge, so the blur stays inside the view.
     */
    public float shadowRadius = 6;
    public float cornerRadius = 12;
    public int shadowColor = 0xffBEBEBE;
    public int fillColor = 0xFFFFFFFF;
    public int arrowType;
    public float arrowOffset;
    public float arrowWidth;
    public float arrowHeight;
    /**
     * fillColor, shadowColor and shadowRadius reach paint only in the constructor, so changing
     * those fields later does not change the fill or shadow unless paint is updated as well.
     */
    public Paint paint = new Paint();
    private RectF bounds = new RectF(0, 0, getWidth(), getHeight());
    private Path path;

    public LLBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        // The shadow is shifted 2 px down and not sideways.
        paint.setShadowLayer(shadowRadius, 0, 2, shadowColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Shadow layers on shapes need software rendering when the view is hardware
            // accelerated, so this view's layer is switched to software.
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // ViewGroups skip onDraw by default; clearing this flag makes the bubble outline get
        // drawn.
        setWillNotDraw(false);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Insetting every side by shadowRadius leaves room for the blur. For example, with the
        // default 6 on a 200 x 100 view, bounds is 6..194 by 6..94.
        bounds.top = bounds.left = shadowRadius;
        bounds.right = getWidth() - shadowRadius;
        bounds.bottom = getHeight() - shadowRadius;
        //路径
        path.reset();
        RectF arcRect = new RectF();
        // In both cases the body spans from bounds.top + arrowHeight to bounds.bottom -
        // arrowHeight, and the outline is traced clockwise. Each corner oval is cornerRadius wide,
        // so the drawn curve has radius cornerRadius / 2.
        switch (arrowType) {
            case ArrowType.TOP:
                // Example: with bounds.left 6, arrowOffset 20, arrowWidth 16 and arrowHeight 8,
                // the arrow base runs from x 26 to 42 at y 14, with its tip at (34, 6). The start
                // point is at 6 + min(20, 12) = 18.
                path.moveTo(bounds.left + Math.min(arrowOffset, cornerRadius), bounds.top + arrowHeight);
                path.lineTo(bounds.left + arrowOffset, bounds.top + arrowHeight);
                path.lineTo(bounds.left + arrowWidth / 2 + arrowOffset, bounds.top);
                path.lineTo(bounds.left + arrowWidth + arrowOffset, bounds.top + arrowHeight);
                path.lineTo(bounds.right - cornerRadius, bounds.top + arrowHeight);
                // 右上角 90度圆弧线
                arcRect.set(bounds.right - cornerRadius, bounds.top + arrowHeight,
                        bounds.right, bounds.top + arrowHeight + cornerRadius);
                path.arcTo(arcRect, 270, 90);
                // 右下角
                path.lineTo(bounds.right, bounds.bottom - cornerRadius - arrowHeight);
                arcRect.set(bounds.right - cornerRadius, bounds.bottom - cornerRadius - arrowHeight,
                        bounds.right, bounds.bottom - arrowHeight);
                path.arcTo(arcRect, 0, 90);
                //左下角
                path.lineTo(bounds.left + cornerRadius, bounds.bottom - arrowHeight);
                arcRect.set(bounds.left, bounds.bottom - cornerRadius - arrowHeight,
                        bounds.left + cornerRadius, bounds.bottom - arrowHeight);
                path.arcTo(arcRect, 90, 90);
                //左上角
                path.lineTo(bounds.left, bounds.top + arrowHeight + cornerRadius);
                arcRect.set(bounds.left, bounds.top + arrowHeight,
                        bounds.left + cornerRadius, bounds.top + arrowHeight + cornerRadius);
                path.arcTo(arcRect, 180, 90);
                break;
            case ArrowType.BOTTOM:
                // This case traces the top edge, the right side and then the bottom edge, and it
                // reaches the arrow while moving from right to left.
                path.moveTo(bounds.left + cornerRadius, bounds.top + arrowHeight);
                path.lineTo(bounds.width() - cornerRadius, bounds.top + arrowHeight);
                // 右上角
                arcRect.set(bounds.right - cornerRadius, bounds.top + arrowHeight,
                        bounds.right, bounds.top + arrowHeight + cornerRadius);
                path.arcTo(arcRect, 270, 90);
                // 右下角
                path.lineTo(bounds.right, bounds.bottom - arrowHeight - cornerRadius);
                arcRect.set(bounds.right - cornerRadius, bounds.bottom - cornerRadius - arrowHeight,
                        bounds.right, bounds.bottom - arrowHeight);
                path.arcTo(arcRect, 0, 90);
                //右下 箭头
                path.lineTo(bounds.left + arrowWidth + arrowOffset - shadowRadius, bounds.bottom - arrowHeight);
                path.lineTo(bounds.left + arrowOffset - shadowRadius + arrowWidth / 2, bounds.bottom);
                path.lineTo(bounds.left + arrowOffset - shadowRadius, bounds.bottom - arrowHeight);
                //左下角
                path.lineTo(bounds.left + Math.min(cornerRadius, arrowOffset - shadowRadius), bounds.bottom - arrowHeight);
                arcRect.set(bounds.left, bounds.bottom - cornerRadius - arrowHeight,
                        bounds.left + cornerRadius, bounds.bottom - arrowHeight);
                path.arcTo(arcRect, 90, 90);
                //左上角
                path.lineTo(bounds.left, bounds.top + cornerRadius + arrowHeight);
                arcRect.set(bounds.left, bounds.top + arrowHeight,
                        bounds.left + cornerRadius, bounds.top + cornerRadius + arrowHeight);
                path.arcTo(arcRect, 180, 90);
                break;
        }
        // Closing the path joins the last corner arc back to the start point, so the fill covers
        // one closed shape.
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Holds the int codes that arrowType is compared against in onDraw.
     */
    public static final class ArrowType {
        public static final int LEFT = 1;
        public static final int TOP = 2;
        public static final int RIGHT = 3;
        public static final int BOTTOM = 4;
        private static final int[] VALUES = new int[] {LEFT, TOP, RIGHT, BOTTOM};

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared VALUES array.
            return VALUES.clone();
        }

        protected ArrowType() {

        }
    }
}
