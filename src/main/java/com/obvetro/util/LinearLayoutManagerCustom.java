package com.obvetro.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义LinearLayoutManager，捕获父类处理时抛出的异常
 */
public class LinearLayoutManagerCustom extends LinearLayoutManager {

    public LinearLayoutManagerCustom() {
        super(LinearLayoutManager.HORIZONTAL);
    }

    /**
     * Any Exception from super.c is printed and dropped, so it never reaches the caller. Errors
     * still propagate.
     */
    @Override
    public final void c(RecyclerView.o recycler, RecyclerView.s state) {
        try {
            super.c(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
