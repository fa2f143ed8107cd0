/*
 * Rounds a RelativeLayout's corners by masking what it draws with a rounded-rectangle path. The
 * path is built from four per-corner radii inside the padding. dispatchDraw draws the children,
 * optionally cuts and paints a border along the path, and then erases everything outside it. With
 * clip enabled, draw also clips the whole view, background included, to the same path. The path is
 * rebuilt on every size change and every draw.
 */
package com.obvetro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lz.qscanner.R;

public class RLRoundCorner extends RelativeLayout {
    private int defaultRadius ;
    public RLRoundCorner(Context context) {
        this(context, null);
    }

    public RLRoundCorner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RLRoundCorner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The shared radius falls back to 4px.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RLRoundCorner);
        // Defaults are a white stroke, no border, and no extra clipping.
        strokeColor = ta.getColor(R.styleable.RLRoundCorner_strokeColor, Color.WHITE);
        strokeWidth = ta.getDimensionPixelSize(R.styleable.RLRoundCorner_strokeWidth, 0);
        clipEnabled = ta.getBoolean(R.styleable.RLRoundCorner_clip, false);


        // defaultRadius is still 0 at this point, so the radius attribute is always read.
        if(defaultRadius == 0)
            defaultRadius = ta.getDimensionPixelSize(R.styleable.RLRoundCorner_radius, 4);

        int topLeftRadius = ta.getDimensionPixelSize(R.styleable.RLRoundCorner_topLeft, defaultRadius);
        int topRightRadius = ta.getDimensionPixelSize(R.styleable.RLRoundCorner_topRight, defaultRadius);
        int bottomLeftRadius = ta.getDimensionPixelSize(R.styleable.RLRoundCorner_bottomLeft, defaultRadius);
        int bottomRightRadius = ta.getDimensionPixelSize(R.styleable.RLRoundCorner_bottomRight, defaultRadius);

        ta.recycle();
        // Pairs of x and y radii, in the order Path.addRoundRect expects: top-left, top-right,
        // bottom-right, bottom-left.
        radii[0] = radii[1] = topLeftRadius;
        radii[2] = radii[3] = topRightRadius;
        radii[4] = radii[5] = bottomRightRadius;
        radii[6] = radii[7] = bottomLeftRadius;

        clipPath = new Path();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // A hardware layer gives the view its own buffer, so the DST_OUT and DST_IN modes below
        // erase only this view's pixels.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public boolean clipEnabled;
    public float[] radii = new float[8];

    public Path clipPath;
    public Paint paint;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath(this);

    }

    public int strokeColor;
    public int strokeWidth;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();

        super.dispatchDraw(canvas);

        if (strokeWidth > 0) {
            // The stroke is centred on the path and drawn twice as wide, so its inner half is
            // strokeWidth. It first erases the child pixels under it and is then painted in
            // strokeColor. The mask below removes the outer half.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Both branches keep only what lies inside clipPath. Up to API 27 this is a DST_IN fill of
        // the path, and on later versions a DST_OUT fill of the view rectangle minus the path.
        if(Build.VERSION.SDK_INT <=  Build.VERSION_CODES.O_MR1) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawPath(clipPath, paint);
        }else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            Path borderPathUnion = new Path();
            borderPathUnion.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            borderPathUnion.op(clipPath, Path.Op.DIFFERENCE);
            canvas.drawPath(borderPathUnion, paint);
        }
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        updatePath(this);

        if (clipEnabled) {
            canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }


    /**
     * Keeps the caller's array, which must hold 8 values in the order set in the constructor. The
     * change takes effect on the next draw, since nothing here invalidates the view.
     */
    public void setRadii(float[] radii) {
        this.radii = radii;
    }

    /**
     * Insets the rectangle by the padding. For example, a 200 x 100 view with 10 px padding gives
     * the rectangle (10, 10, 190, 90).
     */
    private void updatePath(View view) {
        RectF rect = new RectF();
        rect.left = view.getPaddingLeft();
        rect.top = view.getPaddingTop();
        rect.right = getWidth() - view.getPaddingRight();
        rect.bottom = getHeight() - view.getPaddingBottom();
        clipPath.reset();
        clipPath.addRoundRect(rect, radii, Path.Direction.CW);
    }

}
