package com.obvetro.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义LinearLayoutManager，捕获父类处理时抛出的异常
 */
public class LinearLayoutManagerCustom extends LinearLayoutManager {

    public LinearLayoutManagerCustom(Context context) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * Any Exception from super.onLayoutChildren is printed and dropped, so it never reaches the caller. Errors
     * still propagate.
     */
    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
