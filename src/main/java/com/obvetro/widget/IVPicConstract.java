/*
 * Progress is the single piece of shared state here: dragging the handle, startReveal and the
 * animator from createAnimator all write it, and onDraw reads it to crop both bitmaps and to place
 * the divider and handle. onDraw also stores the handle center in handlePos. onTouchEvent reads
 * handlePos to decide whether a touch-down grabs the handle, then moves it by the finger's x
 * delta. The constructor fixes the progress range once, from the account loaded at creation. The
 * view measures as 0x0 until setImages supplies the bitmaps and a size.
 */
package com.obvetro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;

import java.util.ArrayList;

/**
 * 对比显示两张图片: 分界线左侧为处理后的图片, 右侧为原图, 拖动底部滑块改变分界位置
 * 未付费时分界位置限制在 0.1 ~ 0.9 之间
 */
public class IVPicConstract extends View {

    private Bitmap originalBitmap;
    private Bitmap processedBitmap;

    private int viewWidth;
    private int viewHeight;

    private float progress = 0.5f;    // 进度 0 ~ 1
    /**
     * Hit radius for grabbing the handle, measured from the handle center in onTouchEvent; it is
     * not the drawn size.
     */
    private float handleRadius = DeviceUtils.dpToPx(24f);

    private Paint paint;

    /**
     * SRC mode copies the bitmap pixels, alpha included, over whatever is underneath instead of
     * blending with it.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    private boolean dragging;
    /**
     * Finger x from the previous event, so each move adds only the delta.
     */
    private float lastTouchX;
    /**
     * Written by onDraw and read by onTouchEvent for hit testing and dragging.
     */
    private double[] handlePos;   // 滑块中心位置

    private Callback callback;

    // 矩形滑块
    private RectF handleRect;

    private Path path;

    private boolean hasSavedData = false;       // 是否有付费

    /**
     * Bounds used by the drag clamp and as the range of startReveal; createAnimator ignores them
     * and runs from 0 to 1.
     */
    private float minProgress = 0.f;
    private float maxProgress = 1.f;

    public interface Callback {
    }

    public IVPicConstract(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        handlePos = new double[2];
        handleRect = new RectF();
        path = new Path();

        ArrayList<String> messages = new ArrayList<String>();
        UserInfo user_info = ScannerApiClient.getInstance().loadAccount(messages, false);
        // The flag is true only when an account loads and its VIP expiry date is non-empty; a null
        // account or an empty date gives the narrower range.
        if (user_info != null && !TextUtils.isEmpty(user_info.getVipExpireDate())) {
            hasSavedData = true;
        } else {
            hasSavedData = false;
        }

        if (hasSavedData) {
            minProgress = 0f;
            maxProgress = 1f;
        } else {
            minProgress = 0.1f;
            maxProgress = 1f - minProgress;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and reports the size given to setImages, which is 0x0
        // before that call.
        setMeasuredDimension(viewWidth, viewHeight);
        invalidate();
    }

    public final void setImages(Bitmap origin, Bitmap processed, int view_width, int view_height) {
        this.originalBitmap = origin;
        this.processedBitmap = processed;
        this.viewWidth = view_width;
        this.viewHeight = view_height;

        // requestLayout makes onMeasure run again so the new size takes effect.
        requestLayout();
    }

    public final void startReveal() {
        progress = 0f;

        // Sweeps the divider from minProgress to maxProgress over 2 s, redrawing on each frame;
        // the animator is started here and not returned.
        ValueAnimator animator = ValueAnimator.ofFloat(minProgress, maxProgress);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                progress = (float) animator.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(2000);
        animator.start();
    }

    public final ValueAnimator createAnimator(Callback callback) {
        this.callback = callback;
        progress = 0f;

        // Covers the full 0 to 1 range whatever minProgress and maxProgress are; the animator is
        // returned unstarted, so the caller must start it.
        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();

                if (callback != null) {
                    float current = progress;
                }
            }
        });
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (originalBitmap == null || processedBitmap == null) {
            return;
        }

        paint.setColor(Color.BLACK);
        paint.setXfermode(xfermode);
        // 绘制处理后的图片
        Bitmap processedClip;
        // Both crops use progress times each bitmap's own width. Example: width 1000 and progress
        // 0.3 give a processed crop 300 wide drawn at x 0, and an original crop starting at x 300
        // and 700 wide, drawn at x 300.
        int widthProcess = (int) (processedBitmap.getWidth() * progress);
        // Skipped when the width truncates to 0, as at progress 0.
        if (widthProcess != 0) {
            processedClip = ImageUtils.cropBitmap(processedBitmap, 0, 0, widthProcess, processedBitmap.getHeight(), false);
            canvas.drawBitmap(processedClip, 0, 0, paint);
        }

        // 绘制原始图片
        Bitmap originalClip;
        int widthOrigin = (int) (originalBitmap.getWidth() * progress);
        // Skipped at progress 1, when no part of the original remains to show.
        if (widthOrigin < originalBitmap.getWidth()) {
            originalClip = ImageUtils.cropBitmap(originalBitmap, widthOrigin, 0, originalBitmap.getWidth() - widthOrigin, originalBitmap.getHeight(), false);
            canvas.drawBitmap(originalClip, widthOrigin, 0, paint);
        }

        // Clearing the xfermode lets the divider and handle blend normally over the images.
        paint.setXfermode(null);

        // 分界线
        paint.setColor(ViewUtil.getColor(R.color.themeSub));
        paint.setStrokeWidth(DeviceUtils.dpToPx(2f));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine((int) (processedBitmap.getWidth() * progress), 0, (int) (processedBitmap.getWidth() * progress), processedBitmap.getHeight(), paint);

        // The handle sits at progress times the bitmap width, while a drag sets progress from the
        // view width, so the handle follows the finger only when those widths match.
        handlePos[0] = originalBitmap.getWidth() * progress;

        // 绘制矩形滑块
        int rectWidth = DeviceUtils.dpToPx(40f);
        int rectHeight = DeviceUtils.dpToPx(20f);
        // The handle center sits half its 20 dp height plus 5 dp above the bitmap's bottom edge.
        handlePos[1] = originalBitmap.getHeight() - rectHeight / 2f - DeviceUtils.dpToPx(5f);

        handleRect.left = (float) (handlePos[0] - rectWidth / 2f);
        handleRect.top = (float) (handlePos[1] - rectHeight / 2f);
        handleRect.right = handleRect.left + rectWidth;
        handleRect.bottom = handleRect.top + rectHeight;

        // 圆角
        int radius = DeviceUtils.dpToPx(20f);
        paint.setColor(0x88FFFFFF);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        // The same rect is drawn twice: first a translucent white outline, then a translucent
        // black fill.
        canvas.drawRoundRect(handleRect, radius, radius, paint);

        paint.setColor(0x44000000);  // 淡黑色半透明
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(handleRect, radius, radius, paint);

        // 绘制箭头
        path.reset();

        // 左箭头
        float leftArrowX = handleRect.centerX() - handleRect.width() / 3.5f; // 左箭头水平位置，稍微靠左
        float arrowY = handleRect.centerY();            // 箭头的垂直中心位置
        float arrowSize = Math.min(handleRect.width() / 8f, handleRect.height() / 4f); // 箭头的大小

        float leftArmLength = arrowSize;  // 左侧箭头臂长

        path.moveTo(leftArrowX + leftArmLength, arrowY - leftArmLength);  // 左箭头向上的线
        path.lineTo(leftArrowX, arrowY);                  // 中间顶点
        path.lineTo(leftArrowX + leftArmLength, arrowY + leftArmLength);  // 左箭头向下的线

        // 右箭头
        float rightArrowX = handleRect.centerX() + handleRect.width() / 3.5f; // 右箭头水平位置，稍微靠右
        path.moveTo(rightArrowX - leftArmLength, arrowY - leftArmLength);  // 右箭头向上的线
        path.lineTo(rightArrowX, arrowY);                  // 中间顶点
        path.lineTo(rightArrowX - leftArmLength, arrowY + leftArmLength);  // 右箭头向下的线

        // 设置箭头的画笔
        paint.setColor(Color.WHITE); // 箭头颜色
        paint.setStrokeWidth(DeviceUtils.dpToPx(1f)); // 箭头线条粗细
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is not masked, so extra fingers' pointer-down and pointer-up events match no
        // case; moves still arrive as ACTION_MOVE and read the first pointer's x.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float posX = event.getX();
                float posY = event.getY();
                // A touch grabs the handle only within handleRadius of its center as last drawn.
                dragging = Math.sqrt((posX - handlePos[0]) * (posX - handlePos[0]) +
                        (posY - handlePos[1]) * (posY - handlePos[1])) <= handleRadius;
                if (dragging) {
                    lastTouchX = posX;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float touchX = event.getX();
                if (dragging) {
                    // Moves by the finger's delta rather than to the finger's position, so
                    // grabbing the handle off-center does not make it jump.
                    double distance = touchX - lastTouchX;
                    lastTouchX = touchX;
                    handlePos[0] += distance;
                    progress = (float) (handlePos[0] / getWidth());

                    // Clamping also puts handlePos back on the bound, so after dragging past a
                    // limit the handle responds as soon as the finger reverses.
                    if (progress > maxProgress) {
                        progress = maxProgress;
                        handlePos[0] = progress * getWidth();
                    }
                    if (progress < minProgress) {
                        progress = minProgress;
                        handlePos[0] = progress * getWidth();
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returns true only while dragging: a touch-down away from the handle is not consumed, so
        // the view gets no further events from that gesture.
        return dragging;
    }
}
