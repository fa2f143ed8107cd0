package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.IVProgressBar;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

	ThumbnailAdapter adapter;

	private int flashMode = 2;

	List<ScanProcess> photos = new ArrayList<ScanProcess>();

	int dirId = 0;

	public final class SpacingDecoration extends RecyclerView.ItemDecoration {

		@Override
		public final void a(Rect outRect, View view, RecyclerView parent) {
			// This gives ten dp above and below each item, and nothing at the sides.
			int spacing = DeviceUtils.dpToPx(10.0F);
			outRect.set(0, spacing, 0, spacing);
		}
	}

	public final class NoOpItemDecoration extends RecyclerView.ItemDecoration {

		@Override
		public final void a(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
			super.a(canvas, parent, state);
		}

		@Override
		public final void a(Rect outRect, View view, RecyclerView parent) {
			//do nothing.
		}
	}
	
	final class ThumbnailAdapter extends RecyclerView.Adapter {

		public ThumbnailAdapter() {
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View root = inflater.inflate(R.layout.recycler_camera, parent, false);
			CameraViewHolder holder = new CameraViewHolder(root);

			// The frame takes the theme color with 5 dp corners, and skin changes repaint it in
			// onReceive.
			GradientDrawable frame = ImageUtils.createRoundRect(backgroundColor, DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(5.0F));
			ViewUtil.setBackground(holder.frameBackground, frame);

			GradientDrawable drawable2 = ImageUtils.createRoundRect(587202559, DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(5.0F));
			ViewUtil.setBackground(holder.overlay, drawable2);

			StateListDrawable drawable = ImageUtils.createDualBitmapSelector(-1, -1996488705,
					R.drawable.camera_close, R.drawable.camera_close,
					android.R.attr.state_pressed);
			holder.deleteIcon.setImageDrawable(drawable);

			GradientDrawable black = ImageUtils.createCircleDrawable(1140850688);
			ViewUtil.setBackground(holder.deleteBackground, black);
			return holder;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			CameraViewHolder holder = (CameraViewHolder) viewHolder;
			ScanProcess process = photos.get(position);

			BitmapLoadTask task = new BitmapLoadTask(holder, process);
			holder.thumbnail.setTag(task);
			task.start();

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

		@Override
		public final int getItemCount() {
			return photos.size();
		}

		final class CameraViewHolder extends RecyclerView.ViewHolder {
			private ImageView thumbnail;
			private View frameBackground;
			private View overlay;
			private IVProgressBar progressBar;
			private ImageView deleteIcon;
			private View deleteBackground;

			private CameraViewHolder(View view) {
				super(view);
				thumbnail = view.findViewById(R.id.iv);
				frameBackground = view.findViewById(R.id.v1);
				overlay = view.findViewById(R.id.v2);
				progressBar = view.findViewById(R.id.progress);
				deleteIcon = view.findViewById(R.id.iv_delete);
				deleteBackground = view.findViewById(R.id.v_deleteBg);
			}
		}
	}

	public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";
	public static final String ACTION_INTO_CAMERA = CameraActivity.class.getName() + ".ACTION_INTO_CAMERA";
	RecyclerView recyclerView;
	private CameraHandler handler;
	TextView emptyView;
	private RelativeLayout topBar;
	private RelativeLayout bottomBar2;
	private RelativeLayout cropOverlay;
	private int backgroundColor;
	private int previewHeight2;

	final class CameraReceiver extends BroadcastReceiver {

		private CameraReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Broadcasts with no intent or an empty action are ignored.
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}

			if(action.equals(FolderActivity.ACTION_CHANGE_DIR)) {
				// A missing extra falls back to the current dirId and counts as no change.
				int parentId = intent.getIntExtra("EXTRA_INT_PARENTID", dirId);
				if (parentId != dirId) {
					dirId = parentId;
					// 切换目录后，判断图片是否为空
					emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);
				}
			} else if(action.equals(ACTION_INTO_CAMERA)) {

				ScanProcess sp = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");

				// The lookup, the database writes and the append all run under StringUtils.lock,
				// so they do not interleave with other code holding that lock.
				synchronized (StringUtils.lock) {
					if (sp == null) {
						return;
					}

					FileDao fileDao = new FileDao(CameraActivity.this);
					fileDao.open();

					// The insert point is the first photo whose lastModified is greater than sp's.
					// If no photo is later, it stays at photos.size() and nothing is reordered.
					int workingCount = photos.size();
					for (int i = 0; i < photos.size(); ++i) {
						// The comparison is strict, so a photo with the same value as sp stays
						// ahead of it.
						if (photos.get(i).lastModified > sp.lastModified) {
							workingCount = i;
							break;
						}
					}

					// sp is appended at the end, so its display order is swapped up past the later pages
					if (workingCount != photos.size()) {
						// Walking from the end hands each value down the tail, so the largest one
						// lands on sp. Example: a=1, b=5, c=7 and sp=3 give workingCount 1, and
						// after the loop a=1, b=3, c=5, sp=7, so appending sp keeps the list
						// ascending.
						for (int i = photos.size() - 1; i >= workingCount; --i) {
							ScanProcess p = photos.get(i);
							ScanProcess targetP = i == workingCount ? sp : photos.get(i - 1);

							long pDisplayOrder = p.lastModified;
							long targetPDisplayOrder = targetP.lastModified;
							// 同时更新数据库和列表lm
							ContentValues values = new ContentValues();
							// Each swap is written to the database and to the in-memory list
							// together, so both keep the same order.
							values.put("displayOrder", targetPDisplayOrder);
							fileDao.update(values, p.processId);

							values = new ContentValues();
							values.put("displayOrder", pDisplayOrder);
							fileDao.update(values, targetP.processId);
							p.lastModified = targetPDisplayOrder;
							targetP.lastModified = pDisplayOrder;
						}
					}

					fileDao.close();

					// sp is appended only after the swaps, so the loop bounds never include it.
					photos.add(sp);
					adapter.c(photos.size() - 1);
					emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);
				}
			} else if(action.equals("ACTION_HAS_HANDLED")) {
				handler.sendEmptyMessage(3);
			} else if(action.equals(HandleService.ACTION_CONBINE_OVER)) {
				handler.sendEmptyMessage(4);
			} else if (action.equals("ACTION_SKIN_CHANGE")) {
				backgroundColor = ThemeColors.getThemeColor();
				DeviceUtils.setStatusBarColor(CameraActivity.this, backgroundColor);
				cropOverlay.setBackgroundColor(backgroundColor);
				// bottomBar2 may be null here, while cropOverlay is used without a check.
				if (bottomBar2 != null) {
					bottomBar2.setBackgroundColor(backgroundColor);
				}

				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int start = layoutManager.k();
				int end = layoutManager.m();

				// The range is inclusive at both ends, and positions with no holder are skipped.
				for (; start <= end; start++) {
					CameraActivity.ThumbnailAdapter.CameraViewHolder v = (CameraActivity.ThumbnailAdapter.CameraViewHolder) CameraActivity.this.recyclerView.d(start);
					if (v != null) {
						// Keep this in step with the frame drawable built in onCreateViewHolder.
						GradientDrawable drawable = ImageUtils.createRoundRect(backgroundColor, DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(5.0F));
						ViewUtil.setBackground(v.frameBackground, drawable);
					}
				}
			} else if (action.equals(ACTION_REFRESH)) {
				// This sends the same message as ACTION_CONBINE_OVER.
				handler.sendEmptyMessage(4);
			}
		}
	}
}
