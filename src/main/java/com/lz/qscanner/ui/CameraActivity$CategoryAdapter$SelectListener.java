/*
 * Handles a tap on a category item. It first closes whichever of the filter panel or filter list
 * is open by clicking that panel's own toggle button. It then moves the highlight from the old
 * position to the tapped one and shows the chosen category's title and hint layout in place of the
 * card layout.
 */
package com.lz.qscanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final class CameraActivity$CategoryAdapter$SelectListener implements View.OnClickListener {
	CameraActivity$CategoryAdapter$SelectListener(final CameraActivity.CategoryAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		// A view no longer bound to an adapter position gives -1 (RecyclerView.NO_POSITION), so
		// that tap is ignored.
		final int selected = adapter.recyclerView.getChildAdapterPosition(view);
		if (selected >= 0) {
			// 关闭其他面板
			if (adapter.activity.filterPanel.getVisibility() == View.VISIBLE) {
				adapter.activity.moreSetButton.performClick();
			}

			if (adapter.activity.filterList.getVisibility() == View.VISIBLE) {
				adapter.activity.filterButton.performClick();
			}

			final CameraActivity.CategoryAdapter.IdCardViewHolder selectedHolder = (CameraActivity.CategoryAdapter.IdCardViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.selectedIndex);
			if (selectedHolder != null) {
				selectedHolder.itemView.setSelected(false);
			}
			// The index is updated even when the new holder is not found; the category, title and
			// layouts only change below when it is found.
			adapter.selectedIndex = selected;

			final CameraActivity.CategoryAdapter.IdCardViewHolder holder = (CameraActivity.CategoryAdapter.IdCardViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.selectedIndex);
			if (holder != null) {
				holder.itemView.setSelected(true);

				adapter.activity.currentCategory = adapter.items.get(selected);
				adapter.activity.cardLayout.setVisibility(View.GONE);
				adapter.activity.categoryTitle.setText(adapter.activity.currentCategory.getTitleRes());
				adapter.activity.cardHintLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private final CameraActivity.CategoryAdapter adapter;
}
