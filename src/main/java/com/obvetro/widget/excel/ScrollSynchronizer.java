/*
 * Keeps registered RecyclerViews scrolling together. One shared listener copies each non-idle
 * scroll of one list onto every other list, and the start of a drag on one list stops any fling in
 * the others.
 */
package com.obvetro.widget.excel;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步多个RecyclerView的滚动
 */
public final class ScrollSynchronizer {
    List<RecyclerView> recyclerViews = new ArrayList<>();
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int state) {
            // State 1 is SCROLL_STATE_DRAGGING, so a new touch drag halts the other lists' flings,
            // leaving the dragged list as the only one driving them.
            if (state == 1) {
                int index = recyclerViews.indexOf(recyclerView);
                for (int i = 0; i < recyclerViews.size(); i++) {
                    if (i != index) {
                        recyclerViews.get(i).stopScroll();  // 停止fling
                    }
                }
            }
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // State 0 is SCROLL_STATE_IDLE, so programmatic scrolls of an idle list are not
            // forwarded.
            if (recyclerView.getScrollState() != 0) {
                int index = recyclerViews.indexOf(recyclerView);
                for (int i = 0; i < recyclerViews.size(); i++) {
                    if (i != index) {
                        recyclerViews.get(i).scrollBy(dx, dy);  // 跟随滚动
                    }
                }
            }
        }
    };

    public final void addRecyclerView(RecyclerView recyclerView) {
        // Every list shares one listener instance, which finds the source list by its index in
        // recyclerViews.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerViews.add(recyclerView);
    }

}
