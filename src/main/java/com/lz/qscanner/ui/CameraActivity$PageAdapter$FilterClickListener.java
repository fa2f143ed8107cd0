/*
 * Moves the filter selection to the tapped filter item. It highlights that item, unhighlights the
 * previous one and saves the choice to AppPrefs.
 */
package com.lz.qscanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;

/**
 * 滤镜选中的监听
 */
final class CameraActivity$PageAdapter$FilterClickListener implements View.OnClickListener {
	CameraActivity$PageAdapter$FilterClickListener(final CameraActivity.PageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		final RecyclerView recyclerView = adapter.activity.filterList;
		final int selected = recyclerView.getChildAdapterPosition(view);
		if (selected >= 0) {
			// If the tapped holder is not found, nothing changes, including selectedIndex and the
			// saved preference.
			final CameraActivity.PageAdapter.FilterViewHolder selectedHolder = (CameraActivity.PageAdapter.FilterViewHolder) adapter.activity.filterList.findViewHolderForAdapterPosition(selected);
			if (selectedHolder != null) {
				selectedHolder.itemView.setSelected(true);
				final int swapIndex = adapter.selectedIndex;
				adapter.selectedIndex = selected;
				// The stored value is the position minus one, so tapping position 3 saves 2 and
				// position 0 saves -1.
				AppPrefs.getInstance().putInt("KEY_INT_FILTER_INDEX", adapter.selectedIndex - 1);
				final CameraActivity.PageAdapter.FilterViewHolder swapHolder = (CameraActivity.PageAdapter.FilterViewHolder) adapter.activity.filterList.findViewHolderForAdapterPosition(swapIndex);
				// Re-tapping the current item leaves it highlighted, because the old and new index
				// are then equal.
				if (swapHolder != null && swapIndex != selected) {
					swapHolder.itemView.setSelected(false);
				}
			}
		}
	}

	private final CameraActivity.PageAdapter adapter;
}
