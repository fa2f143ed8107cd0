/*
 * Draws a bitmap fitted inside the view, horizontally centered and shown from the top down to the
 * fraction given by ratio. Nothing is drawn until an image is set and ratio is positive.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.obvetro.util.ImageUtils;

/**
 * 用于显示ocr table结果的view
 */
public class VOcrTable extends View {
    private Paint paint = new Paint();
    private Bitmap bitmap;
    private float ratio = 0f;

    public VOcrTable(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            return;
        }
        // Scales only when the bitmap exceeds the view in either dimension; the scaled bitmap
        // replaces the field, so later draws skip this step.
        if (bitmap.getWidth() > getWidth() ||bitmap.getHeight() > getHeight()) {
            // 按宽高比缩放到视图内
            float width = 1f * bitmap.getWidth() / bitmap.getHeight();
            float height = 1f * getWidth() / getHeight();
            float preferredWidth;
            if (width > height) {
                //比例大
                preferredWidth = getWidth();
            }
            else {
                // The bitmap is relatively narrower, so its height should match the view: a
                // 600x2000 bitmap (0.3) in a 500x1000 view (0.5) gets a width of 0.3*1000 = 300.
                preferredWidth = width * getHeight();
            }
            bitmap = ImageUtils.scaleBitmapToWidth(bitmap,preferredWidth);

        }

        // When the bitmap is relatively narrower than the view, the spare width is taken and half
        // of it becomes the left offset, which centers the bitmap.
        float xOffset = 1f * bitmap.getWidth() / bitmap.getHeight() < 1f * getWidth() / getHeight()
            ? getWidth() - bitmap.getWidth() : 0f;

        if (bitmap != null && bitmap.getWidth() > 0 && ratio > 0f) {
            // Shows the top ratio share of the rows, at least 10: a 1000px-high bitmap with ratio
            // 0.3 shows 300 rows.
            int height = (int) (bitmap.getHeight() * ratio);
            if (height < 10) {
                height = 10;
            }
            Bitmap bm = ImageUtils.cropBitmap(bitmap,0,0,bitmap.getWidth(), height,false);
            canvas.drawBitmap(bm,(int) (xOffset / 2f), 0, paint);
        }
    }

}
