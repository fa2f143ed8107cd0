/*
 * Deletes a thumbnail from the activity's list when its delete control is tapped. While
 * KEY_BOL_HINT_HANDLE_OVER is false the removal happens at once. Otherwise a WarningDialog asks
 * first, and ConfirmListener does the same removal when OK is pressed.
 */
package com.lz.qscanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;

/**
 * 缩略图删除的监听
 */
final class CameraActivity$ThumbnailAdapter$DeleteClickListener implements View.OnClickListener {
	CameraActivity$ThumbnailAdapter$DeleteClickListener(final CameraActivity.ThumbnailAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View v) {
		if (!AppPrefs.getInstance().getBoolean("KEY_BOL_HINT_HANDLE_OVER")) {
			View item = null;
			View cur = v;
			// This is the same upward search as in ConfirmListener: the nearest ancestor with id
			// rl_parent is the item whose adapter position is used.
			while (cur.getParent() instanceof View) {
				final View temp = (View) cur.getParent();
				if (temp.getId() == R.id.rl_parent) {
					item = temp;
					break;
				}
				cur = temp;
			}
			if (item != null) {
				final RecyclerView rv = adapter.activity.recyclerView;
				final int position = rv.getChildAdapterPosition(item);
				if (position >= 0) {
					final ScanProcess removeProcess = adapter.activity.photos.get(position);
					adapter.activity.photos.remove(position);
					final FileDao dao = new FileDao(adapter.activity);
					dao.open();
					dao.updateHandleOver(removeProcess.processId, 1);
					dao.close();
					adapter.activity.adapter.notifyItemRemoved(position);

					adapter.activity.emptyView.setVisibility(adapter.activity.photos.size() <= 0 ? View.VISIBLE : View.GONE);
					// When the last photo is gone, the item bubble and the more bubble are
					// dismissed, and the empty view is shown.
					if (adapter.activity.photos.size() <= 0) {
						CameraActivity.dismissItemBubble(adapter.activity, false);

						adapter.activity.dismissMoreBubble(true);
					}
				}
			}
		} else {
			final WarningDialog dialog = new WarningDialog(adapter.activity, "", adapter.activity.getString(R.string.warning_remove_this_pic), adapter.activity.getString(R.string.warning_ok),
					adapter.activity.getString(R.string.warning_cancel));
			dialog.show();
			// The listener is attached after show(); it keeps the tapped view so that the item can
			// be located when OK is pressed.
			dialog.listener = new CameraActivity$ThumbnailAdapter$DeleteClickListener$ConfirmListener(this, v);
		}
	}

	final CameraActivity.ThumbnailAdapter adapter;
}
