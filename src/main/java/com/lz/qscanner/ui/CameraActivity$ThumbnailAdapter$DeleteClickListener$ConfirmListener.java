/*
 * Performs the removal after the user confirms the warning dialog. It finds the tapped thumbnail's
 * list item and drops its ScanProcess from the activity's photos. It marks the item in the
 * database through FileDao.updateHandleOver with 1, then refreshes the list and the empty view. It
 * also sets KEY_BOL_HINT_HANDLE_OVER to false, so later deletions run without the dialog.
 */
package com.lz.qscanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;

final class CameraActivity$ThumbnailAdapter$DeleteClickListener$ConfirmListener implements WarningDialog.ButtonListener {
	CameraActivity$ThumbnailAdapter$DeleteClickListener$ConfirmListener(final CameraActivity$ThumbnailAdapter$DeleteClickListener listener, final View v) {
		this.listener = listener;
		this.v = v;
	}

	@Override
	public final void onOk() {
		View item = null;
		View cur = v;
		// Walks up from the tapped view until a parent with id rl_parent is found; reaching a
		// parent that is not a View ends the walk with item still null.
		do {
			if (!(cur.getParent() instanceof View)) {
				break;
			}

			final View temp = (View) cur.getParent();
			if (temp.getId() == R.id.rl_parent) {
				item = temp;
				break;
			}
			cur = temp;
		} while (true);
		if (item != null) {
			final RecyclerView rv = listener.adapter.activity.recyclerView;
			final int position = rv.getChildAdapterPosition(item);
			if (position >= 0) {
				final ScanProcess removeProcess = listener.adapter.activity.photos.get(position);
				// The item is removed from photos before notifyItemRemoved, so the adapter's count
				// already matches when RecyclerView asks for it.
				listener.adapter.activity.photos.remove(position);
				final FileDao dao = new FileDao(listener.adapter.activity);
				dao.open();
				dao.updateHandleOver(removeProcess.processId, 1);
				dao.close();
				listener.adapter.activity.adapter.notifyItemRemoved(position);

				listener.adapter.activity.emptyView.setVisibility(listener.adapter.activity.photos.size() <= 0 ? View.VISIBLE : View.GONE);

				if (listener.adapter.activity.photos.size() <= 0) {
					CameraActivity.dismissItemBubble(listener.adapter.activity, false);

					listener.adapter.activity.dismissMoreBubble(true);
				}

				AppPrefs.getInstance().putBoolean("KEY_BOL_HINT_HANDLE_OVER", false);
			}
		}

	}

	@Override
	public final void onCancel() {

	}

	private final CameraActivity$ThumbnailAdapter$DeleteClickListener listener;
	private final View v;
}
