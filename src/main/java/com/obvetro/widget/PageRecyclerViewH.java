/*
 * Turns a RecyclerView with full-size items into a pager. When a fling happens or scrolling stops,
 * it measures the total scroll offset, picks a page from the fraction scrolled and the fling
 * speed, and smooth-scrolls to that page. Once it rests on a page boundary, it records the current
 * item and tells the listener. The listener also gets a one-time load-more call near either end of
 * the list. The touch handlers share flinged, lastTouch and scrollDelta with the settle logic.
 */
package com.obvetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 滑动时，根据速度情况和滑动百分比设置滑动后的currentItem ，并滚动至那一项的开始。
 * <p/>
 * 默认是垂直滑动的。
 */
public class PageRecyclerViewH extends RecyclerView {

    public interface CustomListener {
        void onPageChange(int currentItem);

        void onLoadMore(boolean direction);
    }

    private GestureDetector gestureDetector;
    /**
     * Set from the layout manager's orientation in setLayoutManager. It decides whether widths and
     * X positions are used, or heights and Y positions.
     */
    private boolean horizontal; //true = 水平, false = 垂直, 默认是垂直的。
    private int currentItem = 0;
    private CustomListener listener;
    /**
     * True once a fling has started a snap, so the idle state that follows only reports the page
     * and does not snap again. Reset on every ACTION_DOWN.
     */
    private boolean flinged = false;
    /**
     * -1 marks that no finger position has been recorded since the last ACTION_UP.
     */
    private float lastTouch = -1;
    /**
     * The signed finger movement between the last two move events; the load-more checks use it for
     * the direction of travel.
     */
    private float scrollDelta;
    /**
     * Lets onLoadMore fire once; after the first call it stays false in this class.
     */
    private boolean canLoadMore = true;

    public PageRecyclerViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
        //关闭滑动回弹效果
        setOverScrollMode(OVER_SCROLL_NEVER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // Uses only the velocity along the scroll axis. When the offset is already an
                // exact multiple of the page size, there is nothing to scroll, so the page change
                // is reported at once.
                int totalScroll = getTotalScroll();
                int nextPageNum = calculatePage(totalScroll, horizontal ? velocityX : velocityY);
                int scaleValue = horizontal ? getWidth() : getHeight();
                if (scaleValue * nextPageNum != totalScroll) {
                    //设置flinged为true,强制滚动到目标页面
                    flinged = true;
                    smoothScrollToPosition(nextPageNum);
                } else {
                    notifyPageChanged();
                }
                return true;
            }
        });
    }

    public void setCustomListener(CustomListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        currentItem = item;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Example with 1000 px pages: a scroll of 2300 gives 2.3, so page 2, or page 3 when the
     * velocity is -1500 or lower. A scroll of 2700 gives 2.7, so page 3, or page 2 when the
     * velocity is 1500 or higher.
     */
    private int calculatePage(int totalScroll, float velocity) {
        int perPage;     //每一项的高度或宽度值
        float dividePage;   //看下已经滑出了多少项目
        if (horizontal) {
            perPage = getWidth();
            dividePage = totalScroll * 1.0f / perPage;
        } else {
            perPage = getHeight();
            dividePage = totalScroll * 1.0f / perPage;
        }
        int nextPageNum;
        int quotient = (int) dividePage;
        float remainder = dividePage - quotient;  //这是余数
        // Velocities are in pixels per second. A negative velocity means the finger moves toward
        // the start, which advances the content, so a fast fling moves one page further than
        // position alone would.
        if (remainder < 0.5f) {
            nextPageNum = quotient;
            if (velocity < 0 && Math.abs(velocity) >= 1500) {
                nextPageNum++;//势能划
            }
        } else if (remainder == 1.0f) {
            if (velocity < 0) {
                if (Math.abs(velocity) < 1500) {
                    return quotient;
                }
                nextPageNum = quotient + 1;
            } else {
                nextPageNum = (Math.abs(velocity) >= 1500) ? quotient - 1 : quotient;
            }
        } else {
            nextPageNum = quotient + 1;
            if (velocity >= 0 && Math.abs(velocity) >= 1500) {
                nextPageNum--;
            }
        }
        return nextPageNum;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            //flinged = false 则下一个ScrollState会根据挪动百分比处理。
            flinged = false;
        }
        // A touch that lands while a drag scroll is still running stops that scroll before the new
        // gesture is handled.
        if (e.getAction() == MotionEvent.ACTION_DOWN && getScrollState() == SCROLL_STATE_DRAGGING) {
            stopScroll();  // 防止down的时候，仍然在拖动。
        }
        return super.onInterceptTouchEvent(e);
    }

    // 滚动状态变化
    @Override
    public final void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A snap that starts here ends in another idle state with flinged still false. That time
        // the offset is page-aligned, so the page change is reported.
        if (state == SCROLL_STATE_IDLE) {
            if (!flinged) {     //flinged为true:已平滑滚动至那一项的开始
                // 若 newState == SCROLL_STATE_IDLE 且 翻页手势未被处理，即flinged仍为false，我们根据当前位置把RecyclerView滚动到合适位置。
                //返回移动距离(位移)
                int totalScroll = getTotalScroll();
                int nextPageNum = calculatePage(totalScroll, 0);
                int scaleValue = horizontal ? getWidth() : getHeight();
                if (scaleValue * nextPageNum != totalScroll) {
                    // 滚动到算出的那一页
                    smoothScrollToPosition(nextPageNum);
                } else {
                    //已经停在某一页的开始
                    notifyPageChanged();
                }
            } else {
                notifyPageChanged();
            }
        }
    }

    private void notifyPageChanged() {
        LayoutManager rawLayoutManager = getLayoutManager();
        if (rawLayoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) rawLayoutManager;
            int total = layoutManager.getItemCount();
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no item is fully on screen, the first partly visible item is used as the page
            // instead.
            if (currentItem == NO_POSITION) {  //NO_POSITION = -1 没有完全可见的项时，取第一个可见项
                currentItem = layoutManager.findFirstVisibleItemPosition();
            }
            this.currentItem = currentItem;
            if (listener != null) {
                listener.onPageChange(currentItem);
            }
            if (listener != null && canLoadMore) {
                //在页面滚动变化的时候调用 预加载
                total -= 10;
                if (currentItem >= total && scrollDelta < 0) {
                    canLoadMore = false; // 安全措施，重置为false，防止重复调用。
                    listener.onLoadMore(true);
                    return;
                }
                if (currentItem <= 2 && scrollDelta > 0) {
                    canLoadMore = false; //安全措施，重置为false，防止重复调用。
                    listener.onLoadMore(false);
                }
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        //处理滑动情况
        gestureDetector.onTouchEvent(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                flinged = false;
                if (lastTouch == -1) {
                    lastTouch = horizontal ? e.getX() : e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                lastTouch = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouch == -1) {
                    lastTouch = horizontal ? e.getX() : e.getY();
                }
                float nowTouch = horizontal ? e.getX() : e.getY();
                // A negative delta means the finger moved toward the start, which matches
                // scrolling toward the end of the list.
                scrollDelta = nowTouch - lastTouch;
                lastTouch = nowTouch;
                break;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Treats every item as the size of the first visible one. Example: position 3 with height 1000
     * and top -200 gives 3000 - (-200) = 3200. It needs a LinearLayoutManager with a laid-out
     * first visible item.
     */
    private int getTotalScroll() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int itemScrollStart;
        int itemTop;
        if (horizontal) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPosition);
            itemScrollStart = firstVisibleItemPosition * firstVisibleItem.getWidth();
            itemTop = firstVisibleItem.getLeft();
        } else {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            View firstVisibleItem = layoutManager.findViewByPosition(firstVisibleItemPosition);
            itemScrollStart = firstVisibleItemPosition * firstVisibleItem.getHeight();
            itemTop = firstVisibleItem.getTop();
        }
        return itemScrollStart - itemTop;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Any layout manager that is not linear is treated as vertical.
        horizontal = false;
        if (layout instanceof LinearLayoutManager) {
            horizontal = ((LinearLayoutManager) layout).getOrientation() == LinearLayout.HORIZONTAL;
        }
    }

}
