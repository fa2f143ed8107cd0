/*
 * Lets the user choose a destination folder for a set of selected items, then moves or copies them
 * there. onCreate reads the destination folder id, the selected ids and the operation type from
 * the intent, loads the selected records and the destination's rows through FileDao, and shows
 * those rows in a RecyclerView. Tapping a folder row replaces this activity with a new instance on
 * that folder, carrying the same extras. Tapping the action text runs moveOrCopy on the selected
 * records and then returns to FolderActivity for the current folder. Moving only re-parents the
 * records, while copying duplicates their image files and inserts new records.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MoveOrCopyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Rows shown by the adapter, loaded once in onCreate; adapter positions index straight into
	 * this list.
	 */
	private List<ScanProcess> folderItems;
	/**
	 * Records for selectedIds, mutated in place by moveOrCopy when copying.
	 */
	private List<ScanProcess> selectedPics;
	/**
	 * Destination folder for the operation, and the folder FolderActivity reopens on back.
	 */
	private int currentDirId;
	/**
	 * Passed unchanged to every nested instance so the selection survives navigation; also used to
	 * stop a selected folder from being opened as a destination.
	 */
	private ArrayList<Integer> selectedIds;
	// 0: move, otherwise copy
	private int operationType;

	private RecyclerView recyclerView;
	private FolderListAdapter adapter;
	private SpaceItemDecoration itemDecoration;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_move_or_copy);

		Intent intent = getIntent();
		// -1 is the default for a missing extra, so it means no destination was given and nothing
		// else in this screen can work.
		currentDirId = intent.getIntExtra("EXTRA_INT_DIR_ID", -1);
		if (currentDirId == -1) {
			CustomToast.showToast(getString(R.string.customtoast_no_dirid));
			finish();
			return;
		}

		// A null or empty list also ends the screen, since there is nothing to move or copy.
		selectedIds = intent.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS");
		if (selectedIds == null || selectedIds.size() <= 0) {
			CustomToast.showToast(getString(R.string.customtoast_no_pic));
			finish();
			return;
		}

		// The DAO is opened only for these two reads and is closed before any UI setup.
		FileDao fdb = new FileDao(this);
		fdb.open();
		selectedPics = fdb.getFilesByIds(selectedIds);
		folderItems = fdb.listFiles(currentDirId, true);
		fdb.close();

		if (selectedPics == null || selectedPics.size() <= 0) {
			CustomToast.showToast(getString(R.string.customtoast_no_pic));
			finish();
		}

		// A missing extra defaults to 1, which the labels below and moveOrCopy both treat as copy.
		operationType = intent.getIntExtra("EXTRA_INT_TYPE", 1);


		RelativeLayout rl_title = findViewById(R.id.rl_title);
		// The title bar is 35 dp or 50 dp tall, depending on what setStatusBarColor returns.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			rl_title.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			rl_title.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		findViewById(R.id.ll_back).setOnClickListener(this);
		ScanUtils.styleTitleBar(rl_title, null, findViewById(R.id.iv_back));

		TextView hint = findViewById(R.id.tv_hint);
		hint.setText(operationType == 1 ? R.string.moc_hintcopy: R.string.moc_hintmove);

		TextView move = findViewById(R.id.tv_move);
		move.setTextColor(ImageUtils.createColorStateList(-1, 0x88FFFFFF, android.R.attr.state_pressed));
		move.setOnClickListener(this);

		if (operationType == 1) {
			// The count in the label comes from the requested ids, not from the records that were
			// found.
			move.setText(getString(R.string.moc_copy, "" + selectedIds.size()));
		} else {
			move.setText(getString(R.string.moc_move, "" + selectedIds.size()));
		}

		recyclerView = findViewById(R.id.rcv);
		itemDecoration = new SpaceItemDecoration();
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setHasFixedSize(true);
		// Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, 1, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new FolderListAdapter();
		recyclerView.setAdapter(adapter);


		boolean isHighDensity = DeviceUtils.isHighDensity();
		hint.setTextSize(isHighDensity ? 14 : 16);
		move.setTextSize(isHighDensity ? 14 : 16);
	}

	/**
	 * Adds a 1 px gap under every row except the last row, which gets a 5 dp gap.
	 */
	public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {

		private int spacing, edgeOffset, firstGap, middleGap;

		public SpaceItemDecoration() {
			spacing = DeviceUtils.dpToPx(5);
			edgeOffset = DeviceUtils.dpToPx(0);
			firstGap = (int) ((2 * edgeOffset - spacing) / 3.0f);
			middleGap = (int) ((spacing + edgeOffset) / 3.0f);
		}

		@Override
		public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

			final int pos = parent.getChildAdapterPosition(view);
			final int count = parent.getAdapter().getItemCount();

			int paddingLR = DeviceUtils.dpToPx(5);
			// Example: with 3 rows, positions 0 and 1 get 1 px and position 2 gets 5 dp; with a
			// single row, position 0 matches pos == 0 and gets 1 px; a detached view (position -1)
			// also gets 1 px.
			if (pos == 0 || pos != count - 1) {
				outRect.set(0, 0, 0, 1);
			} else {
				outRect.set(0, 0, 0, paddingLR);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.tv_move:
				// The work runs synchronously on the main thread before navigating away.
				moveOrCopy(selectedPics, currentDirId);
				onBackPressed();
				break;
			default:
				break;
		}
	}

	/**
	 * Copy branch: for each non-folder item it duplicates the origin, handle and crop images into
	 * newly named files and points the record at them. Each item is then re-parented and inserted,
	 * and each folder is copied recursively with its children. Move branch: it only rewrites each
	 * item's parent id and asks HandleService (type 5) to process that id. Each recursive call
	 * opens its own DAO and starts HandleService type 1 once for its level.
	 */
	private void moveOrCopy(List<ScanProcess> list, int parentId) {
		FileDao fdb = new FileDao(this);
		fdb.open();

		// Set only in the copy branch, so a move never sends the refresh broadcast.
		boolean isStop = false;

		// Any value other than 0 takes the copy path.
		if (operationType != 0) {
			for (int i = 0; i <list.size(); i++) {
				ScanProcess sp = list.get(i);
				// The original id is kept so the folder's children can be looked up after
				// insertFile, while sp.processId is read again after the insert as the parent for
				// those children.
				int parentFileId = sp.processId;
				if (sp.directory != 1) {
					String originPic = sp.originPath;
					String handlePic = sp.handlePath;
					String cropPic = sp.cropPath;

					// New file names come from the current time in milliseconds, advanced past
					// any name already taken in the subfolder.
					String newOriginPath = newImageFile(".origin", null).getAbsolutePath();
					FileUtil.copyFile(originPic, newOriginPath);
					String newHandlePath = newImageFile(".handle", null).getAbsolutePath();
					FileUtil.copyFile(handlePic, newHandlePath);
					// The crop copy shares the ".handle" subfolder, so the handle copy's path is
					// passed as taken to keep the two names apart even if that copy did not create
					// a file.
					String newCropPath = newImageFile(".handle", newHandlePath).getAbsolutePath();
					FileUtil.copyFile(cropPic, newCropPath);

					sp.originPath = newOriginPath;
					sp.updateHandlePath(newHandlePath, false, sp.handleScale);
					sp.setCrop(newCropPath, sp.cropRatio);

					// Becomes true once any copied non-folder record has its selected flag set;
					// the flag is then used only for the broadcast after the loop.
					if (!isStop && sp.selected) {
						isStop = true;
					}
				}

				// Parent ids are stored as strings.
				sp.parentId = String.valueOf(parentId);
				fdb.insertFile(sp);

				// copy the folder's children into the new folder
				if (sp.directory == 1) {
					List<ScanProcess> children = fdb.listChildren(parentFileId);
					// Recursion continues while folders contain folders; each level adds its own
					// DAO and service start.
					moveOrCopy(children, sp.processId);
				}
			}

			Intent intentscan = new Intent(MoveOrCopyActivity.this, HandleService.class);
			intentscan.putExtra("type", 1);
			// Started once per call, after all inserts at this level.
			startService(intentscan);
		} else {
			for (int i = 0; i < list.size(); i++) {
				ScanProcess sp = list.get(i);
				sp.parentId = String.valueOf(parentId);
				fdb.updateParentId(sp);

				Intent intent = new Intent(MoveOrCopyActivity.this, HandleService.class);
				intent.putExtra("type", 5);
				intent.putExtra("id", sp.processId);
				startService(intent);
			}
		}

		fdb.close();
		if (isStop) {
			// Sent after the DAO is closed, and only by the call whose own list held a selected
			// copied file.
			sendBroadcast(new Intent(CameraActivity.ACTION_REFRESH));
		}

	}

	/**
	 * Names the file with the current milliseconds and counts upward until the name is neither on
	 * disk nor equal to taken. Example: at time 1000, if 1000.jpg exists, it tries 1001.jpg and so
	 * on. It only builds the File and does not create it.
	 */
	private static File newImageFile(String subDir, String taken) {
		long name = System.currentTimeMillis();
		File file = new File(FileUtil.getExternalFilesSubDir(subDir), name + ".jpg");
		while (file.exists() || file.getAbsolutePath().equals(taken)) {
			name++;
			file = new File(FileUtil.getExternalFilesSubDir(subDir), name + ".jpg");
		}
		return file;
	}

	@Override
	public void onBackPressed() {

		// super is not called, so back always lands on FolderActivity for currentDirId. Because
		// each folder tap finishes the previous instance, no earlier picker instance is left to
		// return to.
		Intent intent = new Intent(this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID", currentDirId);
		startActivity(intent);

		finish();
	}

	/**
	 * View type 0 is a file row and view type 1 is a folder row. Folder rows open a nested picker,
	 * and file rows only display information.
	 */
	final class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Drawable folderDrawable;
		private Bitmap placeholderBitmap;

		public FolderListAdapter() {
			this.folderDrawable = ViewUtil.getDrawable(R.drawable.folder_cloud);
			// pushedIcon shows this tinted bitmap when pushed is 0, and folderDrawable otherwise.
			this.placeholderBitmap = ImageUtils.createTintedResourceBitmap(R.drawable.folder_cloud, 0xffe5e5e5);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// getItemViewType returns only 0 or 1, so the switch covers every type it produces.
			RecyclerView.ViewHolder viewHolder = null;

			switch (viewType) {
				case 0:
					View layout1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
					FolderViewHolder folderViewHolder = new FolderViewHolder(layout1);
					viewHolder = folderViewHolder;

					StateListDrawable sl = ImageUtils.createRoundedSelector(-1, 0xfff0f0f0, null, android.R.attr.state_pressed);
					ViewUtil.setBackground(folderViewHolder.itemView, sl);

					int radius = DeviceUtils.dpToPx(8);
					int strokeWidth = DeviceUtils.dpToPx(5);
					// Eight values give an x and y radius for each of the four corners.
					float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

					StateListDrawable d = ImageUtils.createStrokedSelector(0xfff0f0f0, strokeWidth, 0x00ffffff, 0x00ffffff, radii);
					ViewUtil.setBackground(folderViewHolder.edgeView, d);

					boolean isHighDensity = DeviceUtils.isHighDensity();
					folderViewHolder.nameText.setTextSize(isHighDensity ? 13 : 14);
					folderViewHolder.timeText.setTextSize(isHighDensity ? 10 : 11);
					break;
				case 1:
					View layout2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
					DirViewHolder dirViewHolder = new DirViewHolder(layout2);
					viewHolder = dirViewHolder;

					StateListDrawable sl2 = ImageUtils.createRoundedSelector(-1, 0xfff0f0f0, null, android.R.attr.state_pressed);
					ViewUtil.setBackground(dirViewHolder.itemView, sl2);

					StateListDrawable sl3 = ImageUtils.createFolderSelector();
					dirViewHolder.selectIcon.setImageDrawable(sl3);

					boolean isHighDensity2 = DeviceUtils.isHighDensity();
					dirViewHolder.nameText.setTextSize(isHighDensity2 ? 13 : 14);
					dirViewHolder.timeText.setTextSize(isHighDensity2 ? 10 : 11);
					dirViewHolder.countText.setTextSize(isHighDensity2 ? 10 : 11);
					break;
			}

			return viewHolder;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			ScanProcess sp = folderItems.get(position);

			// The date and time are formatted separately and joined with a newline to make a
			// two-line time label.
			SimpleDateFormat format1 = DateUtil.createChinaFormat("yyyy/MM/dd");
			SimpleDateFormat format2 = DateUtil.createChinaFormat("HH:mm");

			long time = sp.createTime;
			Date d = new Date(time);
			String recentTime1 = format1.format(d);
			String recentTime2 = format2.format(d);

			switch (getItemViewType(position)) {
				case 0:
					final FolderViewHolder viewHolder1 = (FolderViewHolder) holder;
					ImageView picView = viewHolder1.picView;
					if (picView != null) {
						// Each bind starts a new thread; the tag lets the loader check, when it
						// finishes, that the view still belongs to this record.
						ThumbnailLoader loader = new ThumbnailLoader(picView, sp);
						picView.setTag(loader);
						loader.start();
					}
					if (sp.pushed == 0) {
						viewHolder1.pushedIcon.setImageBitmap(placeholderBitmap);
					} else {
						viewHolder1.pushedIcon.setImageDrawable(folderDrawable);
					}
					viewHolder1.nameText.setText(sp.name);
					viewHolder1.timeText.setText(recentTime1 + "\n" + recentTime2);
					// File rows cannot be chosen as a destination; clearing the listener drops any
					// listener a reused holder carried.
					viewHolder1.selectIcon.setVisibility(View.GONE);
					viewHolder1.itemView.setOnClickListener(null);
					break;
				case 1:
					final DirViewHolder viewHolder2 = (DirViewHolder) holder;
					viewHolder2.nameText.setText(sp.name);

					// A DAO is opened and closed on the main thread every time a folder row is
					// bound, to count its children.
					FileDao fdao = new FileDao(MoveOrCopyActivity.this);
					fdao.open();
					int subCount = fdao.countChildren(sp.processId);
					fdao.close();
					viewHolder2.countText.setText(String.valueOf(subCount));
					viewHolder2.timeText.setText(recentTime1 + "\n" + recentTime2);
					viewHolder2.selectIcon.setVisibility(View.GONE);
					viewHolder2.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is re-read at click time because the holder may have
							// moved. It is negative once the view is no longer bound. A selected
							// folder is not opened, so nothing is moved or copied into itself.
							int pos = recyclerView.getChildAdapterPosition(v);
							if (pos >= 0 && !selectedIds.contains(folderItems.get(pos).processId)) {
								ScanProcess sp = folderItems.get(pos);
								Intent intent = new Intent(MoveOrCopyActivity.this, MoveOrCopyActivity.class);
								intent.putExtra("EXTRA_INT_DIR_ID", sp.processId);
								intent.putExtra("EXTRA_INT_TYPE", operationType);
								intent.putExtra("EXTRA_INT_LIST_SELECTS", selectedIds);
								startActivity(intent);
								// Finishing keeps a single picker on the stack as the user moves
								// deeper into folders.
								finish();
							}
						}
					});
					break;
			}
		}

		@Override
		public final int getItemViewType(int position) {
			ScanProcess sp = folderItems.get(position);
			// Any nonzero directory value is shown as a folder.
			return sp.directory == 0 ? 0 : 1;
		}

		@Override
		public final int getItemCount() {
			return folderItems.size();
		}

		final class FolderViewHolder extends RecyclerView.ViewHolder {

			private ImageView picView;
			private ImageView selectIcon;
			private ImageView pushedIcon;
			private TextView nameText;
			private TextView timeText;
			private View edgeView;

			private FolderViewHolder(View view) {
				super(view);

				picView = (ImageView) view.findViewById(R.id.iv_pic);
				selectIcon = (ImageView) view.findViewById(R.id.iv_select);
				pushedIcon = (ImageView) view.findViewById(R.id.iv_pushed);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				timeText = (TextView) view.findViewById(R.id.tv_time);
				edgeView = (View) view.findViewById(R.id.v_edge);
			}
		}

		final class DirViewHolder extends RecyclerView.ViewHolder {

			private ImageView picView;
			private ImageView selectIcon;
			private TextView countText;
			private TextView nameText;
			private TextView timeText;

			private DirViewHolder(View view) {
				super(view);

				picView = (ImageView) view.findViewById(R.id.iv_pic);
				selectIcon = (ImageView) view.findViewById(R.id.iv_select);
				countText = (TextView) view.findViewById(R.id.tv_count);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				timeText = (TextView) view.findViewById(R.id.tv_time);
			}
		}

	}

	/**
	 * Loads a 100 dp × 100 dp handle bitmap off the main thread and posts it to the view on the UI
	 * thread.
	 */
	final class ThumbnailLoader extends Thread {

		private ImageView imageView;
		private ScanProcess pic;

		public ThumbnailLoader(ImageView imageView, ScanProcess pic) {
			this.imageView = imageView;
			this.pic = pic;
		}

		@Override
		public final void run() {
			final Bitmap bitmap = pic.getHandleBitmap(DeviceUtils.dpToPx(100), DeviceUtils.dpToPx(100));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// skip if the view has been rebound to another item meanwhile
					ThumbnailLoader tag =(ThumbnailLoader) imageView.getTag();
					// A null tag sets the bitmap anyway. Records are compared by processId, not by
					// loader identity, so a newer loader for the same record also passes.
					if (tag == null || pic.processId == tag.pic.processId) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
