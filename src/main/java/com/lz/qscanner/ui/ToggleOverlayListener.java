/*
 * Shows or hides HandleActivity's top and bottom bars together on each click.
 */
package com.lz.qscanner.ui;

import android.view.View;

final class ToggleOverlayListener implements View.OnClickListener {

    final HandleActivity.PageAdapter adapter;

    ToggleOverlayListener(HandleActivity.PageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The top bar's visibility decides both, so this listener always leaves the two bars in
        // the same state.
        if (adapter.activity.topLayout.getVisibility() == View.VISIBLE) {
            adapter.activity.topLayout.setVisibility(View.GONE);
            adapter.activity.bottomLayout.setVisibility(View.GONE);
        } else {
            adapter.activity.topLayout.setVisibility(View.VISIBLE);
            adapter.activity.bottomLayout.setVisibility(View.VISIBLE);
        }
    }

}
