/*
 * Horizontally paged container that tracks a virtual scroll position, scrollPosition, rather than
 * moving its own content, and reports progress through PageChangeListener. Each page is as wide as
 * the view, and the page count is the size of the titles list. Drags in onTouchEvent move
 * scrollPosition and report offsets; on release, a fling or a half-width drag picks targetItem,
 * and scrollToItem animates toward it with a Scroller. computeScroll advances that animation and
 * reports a selection when the position lands exactly on a page boundary. onInterceptTouchEvent
 * claims horizontal drags only when no child under the finger can scroll that way.
 */
package com.obvetro.widget.slider;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 滑动条
 */

public class Slider extends RelativeLayout {
    /**
     * Page the current or next animation heads to; it can run ahead of currentItem, which changes
     * only when the position settles on a page.
     */
    private int targetItem;
    /**
     * The touchStart values are taken at ACTION_DOWN in onInterceptTouchEvent; downX and downY
     * drive tap detection on release.
     */
    private float lastX, downX, downY, dragDeltaX, dragDeltaY, totalDeltaX,
            touchStartX, touchStartY;
    private boolean intercepting = false;

    private int currentItem;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private List<String> titles = new ArrayList<>();
    private PageChangeListener pageListener;
    private GestureDetector gestureDetector;
    private InvalidateHandler redrawHandler;
    /**
     * Set by onFling so ACTION_UP does not choose a page a second time for the same gesture.
     */
    private boolean flingDetected = false;
    /**
     * Virtual horizontal offset in pixels; page n begins at n * getWidth().
     */
    private int scrollPosition = 0;

    /**
     * Width seen at the last layout; a change re-derives scrollPosition from currentItem.
     */
    int lastWidth = 0;
    private TapListener clickListener;
    private int touchSlop;

    public Slider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                // GestureDetector velocity is in pixels per second; a positive velocityX is a
                // rightward swipe, which goes back one page.
                if (Math.abs(velocityX) > 300) {
                    flingDetected = true;
                    if (velocityX > 0 && targetItem > 0) {
                        targetItem--;
                    } else if (velocityX < 0
                            && targetItem < titles.size() - 1) {
                        targetItem++;
                    }

                    if (scroller != null) {
                        // The old Scroller is dropped; scrollToItem creates a fresh one.
                        scroller = null;
                    }

                    scrollToItem(targetItem);
                } else {
                    flingDetected = false;
                }

                return true;
            }
        });

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Jumps without animation: the listener is told first, then the position and both indices are
     * set. Before layout getWidth() is 0, and onLayout later recomputes scrollPosition from
     * currentItem.
     */
    public void setCurrentItem(int currentItem) {
        if (pageListener != null) {
            pageListener.onPageSelected(currentItem);
        }

        scrollPosition = getWidth() * currentItem;
        this.targetItem = currentItem;
        this.currentItem = currentItem;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public PageChangeListener getListener() {
        return pageListener;
    }

    public void setListener(PageChangeListener listener) {
        this.pageListener = listener;
    }

    public void setOnClickListener(TapListener clickListener) {
        this.clickListener = clickListener;
    }

    private void stopScroll() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * Animates from scrollPosition to index * width over 100 ms, e.g. from 0 to page 2 at width
     * 720 is a distance of 1440.
     */
    public final void scrollToItem(int index) {
        this.targetItem = index;
        this.stopScroll();
        scroller = new Scroller(this.getContext());
        scroller.startScroll(scrollPosition, 0, index * getWidth()
                - scrollPosition, 0, 100);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The handler is created lazily on the first scroll computation.
        if (redrawHandler == null) {
            redrawHandler = new InvalidateHandler(this);
        }

        if (scroller != null) {
            if (scroller.computeScrollOffset()) { // true if scrolling
                int currentScroll = scrollPosition;
                // The page index is found by truncation, so any position inside a page maps to
                // that page.
                int position = (int) (scrollPosition * 1.0F / getWidth());
                // A page is selected only when the position sits exactly on its boundary, e.g.
                // width 720 and scrollPosition 1440 gives page 2; positions between pages only
                // report scrolling.
                if (position > currentItem && scrollPosition * 1.0F == getWidth() * position) {
                    if (pageListener != null) {
                        pageListener.onPageSelected(position);
                    }
                    currentItem = position;
                }

                if (position < currentItem && scrollPosition * 1.0F == getWidth() * position) {
                    if (pageListener != null) {
                        pageListener.onPageSelected(position);
                    }
                    currentItem = position;
                }
                scrollPosition = scroller.getCurrX();

                if (pageListener != null) {
                    // Offset in page widths past currentItem's start, e.g. 360 pixels past page
                    // 1's start at width 720 gives 0.5.
                    float offset = (currentScroll - currentItem * getWidth()) * 1.0F / getWidth();
                    pageListener.onPageScrolled(currentItem, offset);
                }

                // When the handler is invoked, it eventually calls View.draw
                redrawHandler.sendEmptyMessageDelayed(0, 50L);
            } else {
                // When the animation has finished, the position snaps to the final x and a page is
                // reported if it landed exactly on one other than currentItem; clearing scroller
                // ends further computeScroll work.
                scrollPosition = scroller.getFinalX();

                int position = (int) (scrollPosition * 1.0F / getWidth());

                if (scrollPosition * 1.0F == getWidth() * position && currentItem != position) {
                    if (pageListener != null) {
                        pageListener.onPageSelected(position);
                    }
                    currentItem = position;
                }

                this.scroller = null;
            }

        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A negative direction asks about moving left, true after the first page's start; a
        // positive one is true before the last page's start.
        int numberOfPages = titles.size();

        if (direction < 0) {
            return scrollPosition > 0;
        } else if (direction > 0) {
            return scrollPosition < (numberOfPages - 1) * getWidth();
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        this.trackVelocity(ev);
        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
            // Action 2 is ACTION_MOVE and 0 is ACTION_DOWN.
            case 2:
                this.dragDeltaX = x - this.touchStartX;
                this.dragDeltaY = y - this.touchStartY;
                boolean canScroll = this.canChildScroll(this, false, this.dragDeltaX, this.touchStartX, this.touchStartY);
                // Intercepts only a mostly horizontal move past the touch slop that no child under
                // the start point can scroll and that this view can still follow; dragging left, a
                // negative dragDeltaX, asks about the positive direction.
                this.intercepting = Math.abs(this.dragDeltaX) > Math.abs(this.dragDeltaY) && Math.abs(this.dragDeltaX) > this.touchSlop && !canScroll && this.canScrollHorizontally((int) (-this.dragDeltaX));
                break;
            case 0:
                // The down event is fed to the gesture detector here, because when a child takes
                // the touch, onTouchEvent never sees it and flings could not be detected.
                gestureDetector.onTouchEvent(ev);
                this.touchStartX = x;
                this.touchStartY = y;
                this.downX = x;
                this.lastX = x;
                this.intercepting = false;
                break;
        }

        return this.intercepting;
    }

    /**
     * Walks children from last (topmost) to first, moving the point into each child's coordinates
     * with the parent's scroll. The starting view is not itself tested (checkV false), so only
     * descendants under the point count.
     */
    private boolean canChildScroll(View view, boolean checkV, float dx, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();

            for (int i = vg.getChildCount() - 1; i >= 0; --i) {
                View child = vg.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()) {
                    if (this.canChildScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                        return true;
                    }
                }
            }
        }

        return checkV && ViewCompat.canScrollHorizontally(view, (int) (-dx));
    }

    /**
     * The tracker is obtained lazily and released on up or cancel.
     */
    private void trackVelocity(MotionEvent event) {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

        this.velocityTracker.addMovement(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        this.trackVelocity(event);
        this.gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                float delta = lastX - x;

                int numberOfPages = this.titles.size();
                // A drag that would move past the last page's start or before 0 is ignored.
                if (scrollPosition >= (numberOfPages - 1) * getWidth()
                        && delta > 0 || scrollPosition <= 0 && delta < 0) {
                    delta = 0;
                }
                // A lastX of 0 skips the position update for this move.
                if (lastX != 0) {
                    scrollPosition = (int) (scrollPosition + delta);
                    if (pageListener != null) {
                        float offset = (scrollPosition - currentItem * getWidth()) * 1.0F / getWidth();
                        pageListener.onPageScrolled(currentItem, offset);
                    }
                }

                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                totalDeltaX = event.getX() - downX;
                this.velocityTracker.addMovement(event);
                this.velocityTracker.computeCurrentVelocity(1000);
                // computeCurrentVelocity(1000) makes the velocity pixels per second.
                int xVelocity = (int) this.velocityTracker.getXVelocity();

                if (!flingDetected) {
                    int index = targetItem;
                    List<String> titles = this.titles;
                    int currentTitleCount = titles == null ? 0 : titles.size();

                    // A fast release moves one page against the swipe direction; otherwise a drag
                    // longer than half the width does, e.g. more than 360 pixels at width 720.
                    if (Math.abs(xVelocity) > 300) {
                        if (xVelocity > 0 && index > 0) {
                            --index;
                        } else if (xVelocity < 0 && index < currentTitleCount - 1) {
                            ++index;
                        }
                    } else if (totalDeltaX > getWidth() / 2 && index > 0) {
                        --index;
                    } else if (totalDeltaX < 0 && totalDeltaX < -getWidth() / 2
                            && index < currentTitleCount - 1) {
                        ++index;
                    }

                    this.targetItem = index;
                    scrollToItem(index);
                }

                this.flingDetected = false;
                if (this.velocityTracker != null) {
                    this.velocityTracker.clear();
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                final float x1 = event.getX();
                final float y1 = event.getY();
                // A release within the touch slop of the down point, on either axis, counts as a
                // tap.
                boolean v = Math.abs(downY - y1) > this.touchSlop || Math.abs(downX - x1) > this.touchSlop;

                if (!v && clickListener != null) {
                    clickListener.onTap(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!flingDetected) {
                    // A cancelled gesture animates back to targetItem unless a fling already
                    // started an animation.
                    scrollToItem(targetItem);
                }
                this.flingDetected = false;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The position is only recomputed when the width changes, so an ordinary relayout does not
        // reset a drag.
        if (lastWidth != getWidth()) {
            lastWidth = getWidth();
            scrollPosition = currentItem * getWidth();
        }
    }

    /**
     * The offset is in page widths relative to pagerIndex and can be negative while dragging back
     * before the current page's start.
     */
    public interface PageChangeListener {
        void onPageSelected(int itemIndex);

        void onPageScrolled(int pagerIndex, float offset);
    }

    /**
     * Holds the Slider weakly, so a pending delayed message does not keep it alive. Message 0
     * invalidates the view, which runs computeScroll again; with the 50 ms delay this forms the
     * animation loop.
     */
    static final class InvalidateHandler extends Handler {
        private WeakReference<Slider> sliderRef;

        private InvalidateHandler(Slider slider) {
            this.sliderRef = new WeakReference<>(slider);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            Slider slider = sliderRef.get();
            if (msg.what == 0 && slider != null) {
                slider.invalidate();
            }
        }
    }

    public interface TapListener {
        void onTap(MotionEvent event);
    }
}
