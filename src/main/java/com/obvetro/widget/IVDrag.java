/*
 * Image view that the user can pinch to zoom and, once it is larger than the visible area, drag
 * within that area. Touch events drive a three-state mode: the first finger starts a drag, a
 * second finger switches to pinch zoom, and any pointer-up ends both. setScale grows or shrinks
 * the frame about its center and updates the overflow flags that decide which axes a drag may
 * move. When a shrink leaves neither axis overflowing, needsReset is set, and the next pointer-up
 * animates the frame back to fit and center in maxW by maxH. The values stored by setMaxW, setMaxH
 * and setImageBitmap bound both the zoom and the drag clamping.
 */
package com.obvetro.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

public class IVDrag extends ImageView {
    private Activity activity;
    private int touchMode = TouchMode.IDLE;
    /**
     * Frame computed by setScale before it is applied with setFrame; these fields are read only
     * inside setScale.
     */
    private int frameLeft, frameTop, frameRight, frameBottom;//画幅
    /**
     * Zoom-in ceiling of three times the bitmap size, set in setImageBitmap; setScale grows the
     * frame only while the current width is at most scaleMaxW.
     */
    private int scaleMaxW, scaleMaxH;//放大后的长宽
    private int imageWidth, imageHeight; //图片内容的长宽
    /**
     * Visible area that drag clamping and the spring animation work against, in the same
     * coordinates as getLeft and getRight; it stays 0 until setMaxW and setMaxH are called.
     */
    int maxW, maxH;//可见宽高
    /**
     * Zoom-out floor: setScale shrinks the frame only while the width is at least half the bitmap
     * width.
     */
    private int halfImageWidth, halfImageHeight;//图片宽高的一半
    /**
     * True when the frame covers the whole visible span on that axis, so a drag may move the view
     * along it; a drag leaves a non-overflowing axis where it is.
     */
    private boolean overflowY = false, overflowX = false;//画幅是否超出可见区域
    /**
     * Set by setScale when a shrink ends with neither axis overflowing; the spring animation on
     * ACTION_POINTER_UP consumes and clears it.
     */
    private boolean needsReset = false;//需要回弹动画
    /**
     * Last bounds passed to onLayout, -1 before the first layout; the spring animation takes their
     * aspect ratio to size the frame.
     */
    int layoutTop = -1, layoutLeft = -1, layoutBottom = -1, layoutRight = -1;//画幅在容器内的位置,用于回弹动画
    /**
     * downX and downY hold the touch point inside the view at ACTION_DOWN, so a drag keeps that
     * point under the finger.
     */
    private int downX, downY, lastX, lastY;//拖动手势位置
    private float startDistance, currentDistance; // 用于二指缩放，存储起始与当前双指间距
    private float scaleRatio;// 用于双指缩放比例因子

    public IVDrag(Context context) {
        super(context);
    }

    public IVDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 供父view判断本view能否继续水平拖动
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // A negative direction asks whether hidden content on the left can be revealed, which is
        // possible while the left edge is off-screen; a positive direction asks the same for the
        // right, possible while the right edge is past maxW.
        if (direction < 0) {
            //左
            return getLeft() < 0;
        } else if (direction > 0) {
            //右
            return getRight() > maxW;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With two or more pointers the parent is told not to intercept, so an enclosing scrolling
        // container does not take over the pinch.
        if (event.getPointerCount() >= 2) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // their cases whichever finger changed.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // 主点按下
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.DRAG;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                downX = (int) event.getX();
                downY = (int) event.getY();
                break;

            // 副点按下
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger enters zoom; a third pointer-down leaves the mode and the
                // start distance unchanged.
                if (event.getPointerCount() == 2) {
                    touchMode = TouchMode.ZOOM;
                    startDistance = pointerSpacing(event);
                }
                break;

            // 主点抬起
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.IDLE;
                break;

            //放手
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger of a multi-touch gesture ends zoom or drag, and later moves
                // are ignored until a new ACTION_DOWN.
                touchMode = TouchMode.IDLE;
                if (needsReset) {//回弹动画
                    //宽度还是高度是限制因素
                    boolean widthFirst = (layoutRight - layoutLeft) * 1.0f / (layoutBottom - layoutTop) > maxW * 1.0f / maxH;
                    // Animates the limiting side from its current size to the full visible size on
                    // that side; the other side follows the layout box's ratio.
                    ValueAnimator animator = ValueAnimator.ofFloat(widthFirst ? getWidth() : getHeight(), widthFirst ? maxW : maxH);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float widthOrHeightValue = (float) animation.getAnimatedValue();
                            //根据较小的那一边作为依据更新画幅
                            int l = getLeft();
                            int t = getTop();
                            int r = getRight();
                            int b = getBottom();
                            float newWidth, newHeight;
                            if (widthFirst) {
                                newWidth = widthOrHeightValue;
                                // Height keeps the layout box's ratio: with a 400x200 box and an
                                // animated width of 1080, height is 1080 / 400 * 200 = 540.
                                newHeight = widthOrHeightValue / (layoutRight - layoutLeft) * (layoutBottom - layoutTop);
                            } else {
                                newWidth = widthOrHeightValue / (layoutBottom - layoutTop) * (layoutRight - layoutLeft);
                                newHeight = widthOrHeightValue;
                            }
                            // Centers the frame in the visible area: width 800 in a maxW of 1080
                            // gives left 140 and right 940.
                            int newLeft = (int) ((maxW - newWidth) / 2);
                            int newRight = (int) (maxW - (maxW - newWidth) / 2);
                            int newTop = (int) ((maxH - newHeight) / 2);
                            int newBottom = (int) (maxH - (maxH - newHeight) / 2);
                            // setFrame changes the bounds without a layout pass, so onLayout does
                            // not run and the ratio read from the layout fields stays fixed for
                            // the whole animation.
                            setFrame(newLeft, newTop, newRight, newBottom);
                        }
                    });
                    animator.setDuration(200);
                    animator.start();
                    // Cleared at once, so another pointer-up during the 200 ms run starts no
                    // second animation unless setScale sets the flag again.
                    needsReset = false;
                }
                break;

            // 滑动
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.DRAG) {
                    //边界处理
                    int new_frameLeft = (int) event.getRawX() - downX;
                    int new_frameRight = (int) event.getRawX() - downX + getWidth();
                    int new_frameTop = (int) event.getRawY() - downY;
                    int new_frameBottom = (int) event.getRawY() - downY + getHeight();
                    // Clamping keeps the visible area covered: for width 2000 in a maxW of 1080
                    // the left edge stays between -920 and 0.
                    if (overflowX) {
                        if (new_frameLeft >= 0) {
                            new_frameLeft = 0;
                            new_frameRight = getWidth();
                        }
                        if (new_frameRight <= maxW) {
                            new_frameRight = maxW;
                            new_frameLeft = maxW - getWidth();
                        }
                    } else {
                        new_frameLeft = getLeft();
                        new_frameRight = getRight();
                    }
                    if (overflowY) {
                        if (new_frameTop >= 0) {
                            new_frameTop = 0;
                            new_frameBottom = getHeight();
                        }
                        if (new_frameBottom <= maxH) {
                            new_frameBottom = maxH;
                            new_frameTop = maxH - getHeight();
                        }
                    } else {
                        new_frameTop = getTop();
                        new_frameBottom = getBottom();
                    }
                    // layout() is used here instead of setFrame, so onLayout stores the dragged
                    // bounds in the layout fields.
                    if (overflowX || overflowY) {
                        layout(new_frameLeft, new_frameTop, new_frameRight, new_frameBottom);
                    }
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                } else if (touchMode == TouchMode.ZOOM) {
                    currentDistance = pointerSpacing(event);
                    // 连续缩放计算
                    if (Math.abs(currentDistance - startDistance) > 5) {
                        scaleRatio = currentDistance / startDistance;
                        setScale(scaleRatio);
                        startDistance = currentDistance;
                    }
                }
                break;

            default:
                break;
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    static final class TouchMode {
        public static final int IDLE = 1, DRAG = 2, ZOOM = 3;
        private static final int[] MODES = {IDLE, DRAG, ZOOM};

        protected TouchMode() {

        }
    }

    // 双指应该是两个按住的手指的间距。
    private static float pointerSpacing(MotionEvent event) {
        // Distance between pointers 0 and 1; it is called only while a second pointer is down,
        // since ZOOM is entered on the second pointer-down and left on any pointer-up.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Exceptions from the default drawing are printed and swallowed, so one failed draw does
        // not propagate out of the draw pass.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setmActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMaxW(int maxW) {
        this.maxW = maxW;
    }

    public void setMaxH(int maxH) {
        this.maxH = maxH;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap zeroes the sizes, so scaleMaxW is 0 and zoom-in never applies, while any
        // non-negative width passes the zoom-out check.
        if (bm == null) {
            imageWidth = imageHeight = 0;
        } else {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
        // Example: a 1000x800 bitmap allows growth while the width is at most 3000, and shrinking
        // while the width is at least 500.
        scaleMaxW = imageWidth * 3;
        scaleMaxH = imageHeight * 3;
        halfImageWidth = imageWidth / 2;
        halfImageHeight = imageHeight / 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutTop = top;
        layoutLeft = left;
        layoutBottom = bottom;
        layoutRight = right;
    }

    /**
     * 设置ImageView缩放
     */
    void setScale(float scale) {
        // Each side moves a quarter of the size change, so the frame changes by half the pinch
        // ratio per step: width 1000 and scale 1.04 give a dx of 10, and the width becomes 1020.
        // Integer division truncates very small steps to 0.
        int dx = (int) (getWidth() * Math.abs(1 - scale)) / 4;
        int dy = (int) (getHeight() * Math.abs(1 - scale)) / 4;
        // The limit is checked before the step is applied, so the width can pass scaleMaxW by up
        // to one step.
        if (scale > 1 && getWidth() <= scaleMaxW) { //放大
            //左上右下四个方向一起放大
            frameLeft = getLeft() - dx;
            frameTop = getTop() - dy;
            frameRight = getRight() + dx;
            frameBottom = getBottom() + dy;
            setFrame(frameLeft, frameTop, frameRight, frameBottom);
            // An axis overflows only when the frame reaches past the visible span at both ends;
            // otherwise a drag cannot move along it.
            if (frameTop <= 0 && frameBottom >= maxH) {
                //到达可以垂直拖动边缘
                overflowY = true;
            } else {
                overflowY = false;
            }
            if (frameLeft <= 0 && frameRight >= maxW) {
                //到达可以水平拖动边缘
                overflowX = true;
            } else {
                overflowX = false;
            }
        } else if (scale < 1 && getWidth() >= halfImageWidth) { //缩小
            frameLeft = getLeft() + dx;
            frameTop = getTop() + dy;
            frameRight = getRight() - dx;
            frameBottom = getBottom() - dy;
            if (overflowY) {//竖向可拖动
                // Example: top -5, bottom 2000, maxH 1920 and dy 10 give a top of 5, so top is
                // pinned to 0 and bottom becomes 1980, still past maxH, so overflowY stays true.
                if (frameTop > 0) { //向下拖到头了
                    //上下两个方向一起缩小
                    frameTop = 0;
                    frameBottom = getBottom() - dy * 2;
                    // If the far edge would then fall inside as well, the frame no longer covers
                    // the span: that edge is pinned and the axis stops overflowing.
                    if (frameBottom < maxH) {
                        frameBottom = maxH;
                        overflowY = false;
                    }
                }
            }
            // Checked again because the first block may have pinned the top or cleared overflowY.
            if (overflowY) {//竖向可拖动
                if (frameBottom < maxH) {//向上拖到头了
                    //上下两个方向一起缩小
                    frameBottom = maxH;
                    frameTop = getTop() + dy * 2;
                    if (frameTop > 0) {
                        frameTop = 0;
                        overflowY = false;
                    }
                }
            }
            if (overflowX) {//水平可拖动
                if (frameLeft >= 0) { //向右拖到头了
                    //左右两个方向一起缩小
                    frameLeft = 0;
                    frameRight = getRight() - dx * 2;
                    if (frameRight <= maxW) {
                        frameRight = maxW;
                        overflowX = false;
                    }
                }
            }
            if (overflowX) {//水平可拖动
                if (frameRight <= maxW) {//向左拖到头了
                    //左右两个方向一起缩小
                    frameRight = maxW;
                    frameLeft = getLeft() + dx * 2;
                    if (frameLeft >= 0) {
                        frameLeft = 0;
                        overflowX = false;
                    }
                }
            }
            // With neither axis overflowing, the frame may now be smaller than the visible area,
            // so needsReset asks the next pointer-up to spring it back to fit.
            if (!overflowX && !overflowY) {
                setFrame(frameLeft, frameTop, frameRight, frameBottom);
                //需要回弹动画
                needsReset = true;
            } else {
                setFrame(frameLeft, frameTop, frameRight, frameBottom);
            }
        }
    }
}
