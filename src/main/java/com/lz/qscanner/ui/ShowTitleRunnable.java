/*
 * Makes one pager page holder's progress bar visible when run.
 */
package com.lz.qscanner.ui;

import android.view.View;

final class ShowTitleRunnable implements Runnable {

    final HandleActivity.PageAdapter adapter;
    final HandleActivity.PageAdapter.PageViewHolder holder;

    ShowTitleRunnable(HandleActivity.PageAdapter adapter, HandleActivity.PageAdapter.PageViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.progressBar.setVisibility(View.VISIBLE);
    }

}
