package com.lz.qscanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;

/**
 * Handles the delete dialog; only onOk removes the thumbnail.
 */
final class CameraActivity$ThumbnailAdapter$DeleteClickListener$ConfirmListener implements WarningDialog.ButtonListener {
	CameraActivity$ThumbnailAdapter$DeleteClickListener$ConfirmListener(final CameraActivity$ThumbnailAdapter$DeleteClickListener listener, final View v) {
		this.listener = listener;
		this.v = v;
	}

	@Override
	public final void onOk() {
		View item = null;
		do {
			if (v.getParent() == null) {
				break;
			}

			final View temp = (View) v.getParent();
			if (temp.getId() == R.id.rl_parent) {
				item = temp;
				break;
			}
		} while (true);
		if (item != null) {
			final RecyclerView rv = listener.adapter.activity.recyclerView;
			final int position = RecyclerView.d(item);
			if (position >= 0) {
				// The entry is read before removal so its processId is still there for the
				// database update.
				final ScanProcess removeProcess = listener.adapter.activity.photos.get(position);
				listener.adapter.activity.photos.remove(position);
				final FileDao dao = new FileDao(listener.adapter.activity);
				dao.open();
				dao.updateHandleOver(removeProcess.processId, 1);
				dao.close();
				listener.adapter.activity.adapter.d(position);

				listener.adapter.activity.emptyView.setVisibility(listener.adapter.activity.photos.size() <= 0 ? View.VISIBLE : View.GONE);

				if (listener.adapter.activity.photos.size() <= 0) {
					listener.adapter.activity.work(false);

					listener.adapter.activity.updateThumbnail();
				}

				// Clearing the flag makes later deletes skip this dialog.
				AppPrefs.getInstance().putBoolean("KEY_BOL_HINT_HANDLE_OVER", false);
			}
		}

	}

	/**
	 * Cancelling leaves the item and the flag unchanged.
	 */
	@Override
	public final void onCancel() {

	}

	private final CameraActivity$ThumbnailAdapter$DeleteClickListener listener;
	private final View v;
}
