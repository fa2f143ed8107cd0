/*
 * Opens IDPhotoActivity for a tapped photo-size item, passing that item's sizeType under
 * EXTRA_INT_TYPE.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

final class CameraActivity$ImageAdapter$PhotoClickListener implements View.OnClickListener {
	CameraActivity$ImageAdapter$PhotoClickListener(final CameraActivity.ImageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		// The tapped view's direct parent is taken as the RecyclerView, so the listener must be
		// set on the item's root view.
		final RecyclerView recyclerView = (RecyclerView) view.getParent();
		final int position = recyclerView.getChildAdapterPosition(view);
		final int type = adapter.sizes.get(position).sizeType;
		final Intent intent = new Intent(adapter.activity, IDPhotoActivity.class);
		intent.putExtra("EXTRA_INT_TYPE", type);
		adapter.activity.startActivity(intent);
	}

	private final CameraActivity.ImageAdapter adapter;
}
