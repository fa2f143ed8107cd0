/*
 * Opens HandleActivity for a tapped thumbnail, passing this class's name as origin, the photo's
 * processId as id and the activity's dirId.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 点击缩略图进入处理页的监听
 */
final class CameraActivity$ThumbnailAdapter$OpenHandleListener implements View.OnClickListener {
	CameraActivity$ThumbnailAdapter$OpenHandleListener(final CameraActivity.ThumbnailAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		final RecyclerView rv = adapter.activity.recyclerView;
		final int position = rv.getChildAdapterPosition(view);
		if (position >= 0) {
			final Intent intent = new Intent(adapter.activity, HandleActivity.class);
			intent.putExtra("origin", CameraActivity.class.getName());
			intent.putExtra("id", adapter.activity.photos.get(position).processId);
			intent.putExtra("dirId", adapter.activity.dirId);
			adapter.activity.startActivity(intent);
		}

		// The item bubble is dismissed on every tap, even when the position is -1 and no activity
		// is started.
		CameraActivity.dismissItemBubble(adapter.activity, true);
	}

	private final CameraActivity.ThumbnailAdapter adapter;
}
