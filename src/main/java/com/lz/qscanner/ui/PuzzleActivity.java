/*
 * Arranges a selected set of scanned photos onto pages of a chosen grid and paper size, lets the
 * user lift one photo off a page, move and rotate it as a sticker, and drop it onto another page,
 * then exports the pages. onCreate loads the shared photos list by id, and PageAdapter cuts that
 * list into consecutive pages whose photo counts come from getItemViewType, with rowCounts
 * overriding the grid default. PageLoadTask decodes each page's bitmaps on its own thread and
 * places each image view by the photo's saved position or by computeSlotBounds. Tapping a photo
 * moves it from photos into stickerView as selectedPhoto, and placeSticker inserts it into the
 * page under the sticker's centre and writes its rotation and position to the database. Most
 * actions call placeSticker first, and the export tasks, queued on a single-thread executor, call
 * renderPages to redraw every page at 3000 px wide using the same slot positions scaled from
 * screen pixels.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.util.PdfExporter;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient.PaidFeature;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.util.ZipArchiver;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.ShareDialog2.ReduceOption;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.sticker.StickerItem;
import com.obvetro.widget.sticker.StickerView;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity itself is the click listener for the back button, the share menu button and the
 * five paper-size labels; onClick tells them apart by view id.
 */
public class PuzzleActivity extends BaseActivity implements View.OnClickListener {

	// 排版布局
	enum LayoutType {
		// 证件照
		ZHENG_JIAN,		
		// 1*1
		ONE_ONE,
		// 1*2
		ONE_TWO,
		// 2*1
		TWO_ONE,
		// 2*2
		TWO_TWO,
		// 2*3
		TWO_THR,
		// 3*2
		THR_TWO,
		// 3*3
		THR_THR,
		// 8*1
		EGH_ONE,

	}

	/**
	 * Holds a LayoutType ordinal. Because menuItems is filled in values() order, this is also the
	 * adapter position of the selected menu item, which MenuAdapter relies on both when it
	 * highlights an item and when it handles a click.
	 */
	int layoutType = LayoutType.ONE_ONE.ordinal();

	/**
	 * Int codes for the five paper formats. paperSize holds one of them, and onClick,
	 * updateSizeSelection, SharePdfTask and renderPages each compare against these constants one
	 * by one.
	 */
	static final class PaperSize {
		public static final int SIZE_A5 = 1;
		public static final int SIZE_A4 = 2;
		public static final int SIZE_A3 = 3;
		public static final int SIZE_B5 = 4;
		public static final int SIZE_B4 = 5;

		private static final int[] sizeValues = new int[] { SIZE_A5, SIZE_A4, SIZE_A3, SIZE_B5, SIZE_B4 };

		@SuppressWarnings("unused")
		protected PaperSize() {
		}
	}

	/**
	 * Drives which size label is highlighted, the on-screen page height set in onClick, the PDF
	 * page size in SharePdfTask and the output bitmap height in renderPages.
	 */
	private int paperSize = PaperSize.SIZE_A4;

	// 菜单
	RecyclerView menuRecycler;
	MenuAdapter menuAdapter;

	// 所有照片
	List<ScanProcess> photos;
	
	/**
	 * Per-page photo count overrides, keyed by page index. A lifted photo lowers its page's entry
	 * by one and a dropped photo raises the target page's entry by one, so the boundaries of the
	 * other pages stay put; a layout change clears the map.
	 */
	HashMap<Integer, Integer> rowCounts = new HashMap<Integer, Integer>();

	// 当前选中的照片
	private ScanProcess selectedPhoto;
	/**
	 * Shows the lifted photo as a movable sticker. The photo click handler clears it before adding
	 * one, and placeSticker reads only the first entry of its bank.
	 */
	private StickerView stickerView;
	/**
	 * Set when a photo is picked up so the next tap on a photo unlocks instead of picking again; a
	 * tap on the page background also clears it.
	 */
	private boolean clickLocked;

	private RecyclerView pageRecycler;
	private LinearLayoutManager pageLayoutManager;
	PageAdapter pageAdapter;

	private TextView sizeA5View, sizeA4View, sizeA3View, sizeB5View, sizeB4View;

	/**
	 * A single worker thread, so export tasks run one at a time in the order queued. The tasks
	 * extend Thread but only their run() is called by the executor; they are never started
	 * themselves.
	 */
	private ExecutorService executor;
	/**
	 * Shown by each export task's constructor and dismissed from runOnUiThread when the task
	 * finishes or fails; renderPages also updates its message with progress.
	 */
	ProgressDialog loadingDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle);

		Intent intent = getIntent();
		// The directory id is checked for presence only: without it the screen closes at once.
		int dirId = intent.getIntExtra("EXTRA_INT_DIR_ID", -1);
		if (dirId == -1) {
			CustomToast.showToast(this.getString(R.string.customtoast_no_dirid));
			this.finish();
			return;
		}
		ArrayList<Integer> selectIds = intent.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS");
		if (selectIds == null || selectIds.size() <= 0) {
			CustomToast.showToast(this.getString(R.string.customtoast_pic_not_exist));
			this.finish();
			return;
		}

		// Loads the selected photos synchronously; the order of the returned list is the order
		// photos are laid out across pages.
		FileDao dao = new FileDao(this);
		dao.open();
		photos = dao.expandFilesByIds(selectIds);
		dao.close();

		if (photos == null || photos.size() <= 0) {
			CustomToast.showToast(this.getString(R.string.customtoast_no_data));
			this.finish();
			return;
		}

		executor = Executors.newSingleThreadExecutor();

		loadingDialog = new ProgressDialog(this, "", true);

		// 获取主题色
		int themeColor = ThemeColors.getThemeColor();

		// 标题栏
		RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35 dp tall when the status bar colour could be applied and 50 dp
		// otherwise, going by DeviceUtils' return value.
		if (DeviceUtils.setStatusBarColor(this, themeColor)) {
			rl_title.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			rl_title.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);

		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(this);
		ImageView iv_menu = (ImageView) findViewById(R.id.iv_menu);
		Drawable d_menu_normal = ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, 
				R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed);
		iv_menu.setImageDrawable(d_menu_normal);

		ScanUtils.styleTitleBar(rl_title, tv_title, iv_back);
		// 菜单项
		for (LayoutType type : LayoutType.values()) {
			menuItems.add(type);
		}
		menuRecycler = (RecyclerView) findViewById(R.id.rcv_menu);
		menuRecycler.setBackgroundColor(themeColor);
		menuRecycler.addItemDecoration(new MenuSpacingDecoration());
		menuRecycler.setHasFixedSize(true);
		menuRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		menuAdapter = new MenuAdapter();
		menuRecycler.setAdapter(menuAdapter);

		// 编辑区
		pageRecycler = (RecyclerView) findViewById(R.id.rcv);
		pageRecycler.addItemDecoration(new PageSpacingDecoration());
		pageRecycler.setHasFixedSize(true);
		pageLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		pageRecycler.setLayoutManager(pageLayoutManager);
		pageAdapter = new PageAdapter();
		pageRecycler.setAdapter(pageAdapter);
		
		// 贴纸布局
		FrameLayout fl_sticker = (FrameLayout) findViewById(R.id.fl_sticker);
		// Any touch that reaches this frame first commits the lifted photo through placeSticker;
		// returning false leaves the event unconsumed for other handling.
		fl_sticker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				placeSticker();
				return false;
			}
		});

		// 贴纸
		stickerView = (StickerView) findViewById(R.id.sticker);

		// 尺寸选项
		LinearLayout ll_size = (LinearLayout) findViewById(R.id.ll_size);
		ll_size.setBackgroundColor(themeColor);
		this.sizeA5View = (TextView) findViewById(R.id.tv_a5);
		ColorStateList csl = ImageUtils.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		this.sizeA5View.setTextColor(csl);
		this.sizeA5View.setOnClickListener(this);
		this.sizeA4View = (TextView) findViewById(R.id.tv_a4);
		ColorStateList csl2 = ImageUtils.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		this.sizeA4View.setTextColor(csl2);
		this.sizeA4View.setOnClickListener(this);
		this.sizeA3View = (TextView) findViewById(R.id.tv_a3);
		ColorStateList csl3 = ImageUtils.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		this.sizeA3View.setTextColor(csl3);
		this.sizeA3View.setOnClickListener(this);
		this.sizeB5View = (TextView) findViewById(R.id.tv_b5);
		ColorStateList csl4 = ImageUtils.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		this.sizeB5View.setTextColor(csl4);
		this.sizeB5View.setOnClickListener(this);
		this.sizeB4View = (TextView) findViewById(R.id.tv_b4);
		ColorStateList csl5 = ImageUtils.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
		this.sizeB4View.setTextColor(csl5);
		this.sizeB4View.setOnClickListener(this);

		// A4 matches the 210:297 cellHeight that PageAdapter's constructor starts with, so the
		// highlighted label and the page shape agree before any size is chosen.
		this.paperSize = PaperSize.SIZE_A4;
		this.updateSizeSelection();
	}

	/**
	 * Drops the lifted photo back into the page that lies under the vertical centre of the
	 * sticker. The photo's saved position becomes the sticker's centre and size relative to that
	 * page's top-left, it is inserted at the end of that page in photos, and its rotation and
	 * position are written to the file row. With no selection or no sticker it does nothing; if no
	 * visible page is under the sticker, the photo stays lifted.
	 */
	void placeSticker() {
		if (selectedPhoto != null) {
			// 贴纸在屏幕中的绝对位置
			int[] stickerAreaPos = new int[2];
			stickerView.getLocationOnScreen(stickerAreaPos);

			// LinkedHashMap keeps insertion order, so the loop takes the first sticker added and
			// stops.
			LinkedHashMap<Integer, StickerItem> stickers = stickerView.getBank();
			StickerItem sticker = null;
			for (int id : stickers.keySet()) {
				sticker = stickers.get(id);
				break;
			}

			if (sticker != null) {
				RectF rect = sticker.rect;
				// 计算屏幕坐标y（Y轴中心）
				float y = stickerAreaPos[1] + rect.top + (rect.height() / 2.0f);
				// 遍历当前可见页面，看y落在了谁之下
				int firstVisibleItemPosition = pageLayoutManager.findFirstVisibleItemPosition();
				int rowPageIndex = -1;
				PageAdapter.PageHolder rowPageHolder = null;
				int[] pageViewPos = new int[2];
				// Hit-tests only the visible pages, using a half-open range: for a page at screen
				// y 400 with height 1000, y 1399.9 falls inside and y 1400 does not. pageViewPos
				// keeps the matched page's screen position after the break, which the position
				// maths below needs.
				for (int i = firstVisibleItemPosition; i <= pageLayoutManager.findLastVisibleItemPosition(); i++) {
					rowPageHolder = (PageAdapter.PageHolder) pageRecycler.findViewHolderForAdapterPosition(i);
					if (rowPageHolder != null) {
						rowPageHolder.itemView.getLocationOnScreen(pageViewPos);
						if (y >= pageViewPos[1] && y < (pageViewPos[1] + rowPageHolder.itemView.getHeight())) {
							rowPageIndex = i;
							break;
						}
					}
				}

				// 存在y落在某一页中
				if (rowPageIndex != -1) {
					// 照片位置
					double[] position = selectedPhoto.position;
					// Converts from sticker-view coordinates to page coordinates, giving the same
					// [centreX, centreY, width, height] layout that computeSlotBounds returns.
					// Example: sticker view at screen x 0, rect centre x 300, page at screen x 30
					// gives position[0] = 270.
					position[0] = stickerAreaPos[0] + rect.centerX() - pageViewPos[0];
					position[1] = stickerAreaPos[1] + rect.centerY() - pageViewPos[1];
					position[2] = rect.width();
					position[3] = rect.height();
					
					// 照片旋转角度
					float rotate = sticker.rotation;
					selectedPhoto.rotate = rotate;

					// 将选中照片插入到所在页面
					// 先计算前面部分的张数加上该页本身的张数（不包括选中的照片）
					int positionCount = 0;
					// Sums the counts of the earlier pages to find where the target page starts in
					// photos. Example: page counts 4 and 4 with target page 1 holding 3 photos
					// gives a start of 4 and an insertion index of 4 + 3 = 7.
					for (int i = 0; i < rowPageIndex; i++) {
						positionCount += pageAdapter.getItemViewType(i);
					}
					// The page's photos are read before its count is raised. Raising the count
					// first would make getRowPhotos take one photo from the next page, which would
					// push the insertion point one place too far.
					List<ScanProcess> pagePhotos = pageAdapter.getRowPhotos(rowPageIndex);
					// 更新该行的数量缓存
					rowCounts.put(rowPageIndex, pageAdapter.getItemViewType(rowPageIndex)+1);
					photos.add(positionCount + pagePhotos.size(), selectedPhoto);
					
					// 同步排列信息到数据库
					FileDao dao = new FileDao(this);
					dao.open();
					ContentValues rotateValues = new ContentValues();
					rotateValues.put("rotate", Float.valueOf(selectedPhoto.rotate));
					rotateValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
					rotateValues.put("file_url", "");
					rotateValues.put("pushed", Integer.valueOf(0));
					if (!TextUtils.isEmpty(selectedPhoto.fileUrl)) {
						rotateValues.put("lastFileUrl", selectedPhoto.fileUrl);
					}
					dao.database.update("file", rotateValues, "id=?", new String[]{String.valueOf(selectedPhoto.processId)});
					String positionText;
					// Stored as four comma-separated doubles, for example
					// "270.0,512.5,300.0,400.0"; an array of any other length is stored as null.
					if (position != null && position.length == 4) {
						positionText = position[0] + "," + position[1] + "," + position[2] + "," + position[3];
					} else {
						positionText = null;
					}
					ContentValues positionValues = new ContentValues();
					positionValues.put("position", positionText);
					positionValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
					positionValues.put("file_url", "");
					positionValues.put("pushed", Integer.valueOf(0));
					if (!TextUtils.isEmpty(selectedPhoto.fileUrl)) {
						positionValues.put("lastFileUrl", selectedPhoto.fileUrl);
					}
					dao.database.update("file", positionValues, "id=?", new String[]{String.valueOf(selectedPhoto.processId)});
					dao.close();
				}

				// The selection and sticker are kept when no page contained the sticker.
				if (rowPageIndex != -1) {
					// The selection is dropped and the sticker removed only after a successful
					// drop, then the target page is rebound so it shows the inserted photo.
					selectedPhoto = null;

					stickerView.clearStickers();

					// 移除后刷新当前页
					pageAdapter.notifyItemChanged(rowPageIndex);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the export queue when the screen closes; any task already running continues until
		// it returns.
		if (executor != null) {
			executor.shutdown();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_menu:
			// Commits a lifted photo first so that it is back in photos and is included in the
			// export.
			placeSticker();
			List<Integer> options = new ArrayList<>();
			options.add(R.string.complete_share);
			options.add(R.string.complete_save_to_album);
			options.add(R.string.warning_cancel);
			List<Integer> icons = new ArrayList<>();
			icons.add(R.drawable.complete_share);
			icons.add(R.drawable.complete_save);
			icons.add(0);
			CompleteDialog completeDlg = new CompleteDialog(this, options, icons);
			completeDlg.listener = new CompleteDialog.CompleteListener() {
				@Override
				public void onItemClick(int option) {
					List<String> alerts = new ArrayList<String>();
					if (alerts.size() > 0) {
						new WarningDialog(PuzzleActivity.this, "", alerts.get(0), getString(R.string.warning_i_know), "").show();
						return;
					}
					// 判断会员
					if (!ScanUtils.isChannelAllowed("ADR_PUZLLE_IS_VIP")) {
						Intent in = new Intent(PuzzleActivity.this, MemberActivity.class);
						in.putExtra("EXTRA_STRING_ORDER_FROM", PaidFeature.PUZZLE.name());
						startActivity(in);
						return;
					}
					
					switch (option) {
					case R.string.complete_share:
						List<Integer> shareOptions = new ArrayList<>();
						shareOptions.add(R.string.share_as_pdf);
						shareOptions.add(R.string.share_as_zip);
						shareOptions.add(R.string.share_as_pic);
						shareOptions.add(R.string.warning_cancel);
						List<Integer> shareIcons = new ArrayList<>();
						shareIcons.add(R.drawable.share_pdf);
						shareIcons.add(R.drawable.share_zip);
						shareIcons.add(R.drawable.share_photo);
						shareIcons.add(0);
						ShareDialog2 shareDialog2 = new ShareDialog2(PuzzleActivity.this, shareOptions, shareIcons, true);
						shareDialog2.listener = new ShareDialog2.OnOptionSelectedListener() {

							@Override
							public void onOptionSelected(int option, ReduceOption shareType, String shareText) {
								switch (option) {
								case R.string.share_as_pdf:
									// The share text typed in the dialog becomes the PDF or ZIP
									// file name.
									executor.execute(new SharePdfTask(shareType, shareText));
									break;
								case R.string.share_as_zip:
									executor.execute(new ShareZipTask(shareType, shareText));
									break;
								case R.string.share_as_pic:
									// Image sharing asks for storage permissions with request code
									// 0; the task is queued from the Runnable handed to
									// PermissionHelper, and onActivityResult and
									// onRequestPermissionsResult forward code 0 back to it.
									String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
									PermissionHelper.requestPermissions(PuzzleActivity.this, 0, null, new Runnable() {
										public void run() {
											executor.execute(new ShareImagesTask(shareType));
										}
									}, null, permissions);
									break;
								}
							}
						};
						shareDialog2.show();
						break;
					case R.string.complete_save_to_album:
						String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						PermissionHelper.requestPermissions(PuzzleActivity.this, 0, null, new Runnable() {
							public void run() {
								// Saving to the album takes its quality from
								// ScanImageUtil.getExportQuality rather than from a dialog choice.
								executor.execute(new SaveAlbumTask());
							}
						}, null, permissions);
						break;
					}
				}
			};
			completeDlg.show();
			break;
		case R.id.tv_a5:
			placeSticker();
			this.paperSize = PaperSize.SIZE_A5;
			this.updateSizeSelection();

			// Each size keeps cellWidth and sets cellHeight by the paper's height-to-width ratio,
			// then rebinds every page. Example: cellWidth 1020 on A5 gives 1020 / 148 × 210 ≈
			// 1447.3, truncated to 1447. Saved photo positions are kept, unlike a layout change,
			// which clears them.
			this.pageAdapter.cellHeight = (int) (this.pageAdapter.cellWidth / 148f * 210f);
			this.pageAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_a4:
			placeSticker();
			this.paperSize = PaperSize.SIZE_A4;
			this.updateSizeSelection();

			this.pageAdapter.cellHeight = (int) (this.pageAdapter.cellWidth / 210f * 297f);
			this.pageAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_a3:
			placeSticker();
			this.paperSize = PaperSize.SIZE_A3;
			this.updateSizeSelection();

			this.pageAdapter.cellHeight = (int) (this.pageAdapter.cellWidth / 297f * 420f);
			this.pageAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_b5:
			placeSticker();
			this.paperSize = PaperSize.SIZE_B5;
			this.updateSizeSelection();

			// B5 uses 176:250 and B4 uses 250:353. renderPages derives its output heights from the
			// same ratios.
			this.pageAdapter.cellHeight = (int) (this.pageAdapter.cellWidth / 176f * 250f);
			this.pageAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_b4:
			placeSticker();
			this.paperSize = PaperSize.SIZE_B4;
			this.updateSizeSelection();

			this.pageAdapter.cellHeight = (int) (this.pageAdapter.cellWidth / 250f * 353f);
			this.pageAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 从系统设置返回时做相应动作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one every PermissionHelper call on this screen uses, so only that
		// result is passed on.
		switch (requestCode) {
		case 0:
			PermissionHelper.onSettingsResult(this, requestCode);
			break;
		}
	}

	/**
	 * 请求权限回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 0:
			PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
			break;
		}
	}

	/**
	 * Exactly one label is selected, the one whose constant equals paperSize; the selected state
	 * switches its text colour through the ColorStateList set in onCreate.
	 */
	private void updateSizeSelection() {
		this.sizeA5View.setSelected(this.paperSize == PaperSize.SIZE_A5);
		this.sizeA4View.setSelected(this.paperSize == PaperSize.SIZE_A4);
		this.sizeA3View.setSelected(this.paperSize == PaperSize.SIZE_A3);
		this.sizeB5View.setSelected(this.paperSize == PaperSize.SIZE_B5);
		this.sizeB4View.setSelected(this.paperSize == PaperSize.SIZE_B4);
	}

	/**
	 * Puts 10 dp on every side of each menu item except the outer left of the first and the outer
	 * right of the last, so neighbouring items sit 20 dp apart.
	 */
	public final class MenuSpacingDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int offset = DeviceUtils.dpToPx(10);

			int idx = parent.getChildAdapterPosition(view);
			if (idx == 0) {
				outRect.set(0, offset, offset, offset);
			} else if (idx == menuItems.size() - 1) {
				outRect.set(offset, offset, 0, offset);
			} else {
				outRect.set(offset, offset, offset, offset);
			}
		}
	}

	/**
	 * Shows one entry per LayoutType with an icon, a label and a selection bar; tapping an entry
	 * relays out all pages.
	 */
	final class MenuAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			return menuItems.size();
		}

		@Override
		public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_puzzle_menu, parent, false);
			MenuHolder holder = new MenuHolder(view);

			// Unselected labels use translucent white and selected ones opaque white, switched by
			// state_selected below.
			ColorStateList csl = ImageUtils.createColorStateList(0x99ffffff, 0xffffffff, android.R.attr.state_selected);
			holder.nameView.setTextColor(csl);

			GradientDrawable d = ImageUtils.createRoundRect(0xfffbbf2d, 4, DeviceUtils.dpToPx(2));
			ViewUtil.setBackground(holder.selectorView, d);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			MenuHolder holder = (MenuHolder) viewHolder;
			LayoutType type = menuItems.get(position);
			Drawable iconDrawable = null;
			String name = "";
			switch (type) {
			case ZHENG_JIAN:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_idcard);
				name = getString(R.string.puzzle_idcard);
				break;
			case ONE_ONE:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_one_one);
				name = "1×1";
				break;
			case ONE_TWO:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_one_two);
				name = "1×2";
				break;
			case TWO_ONE:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_two_one);
				name = "2×1";
				break;
			case TWO_TWO:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_two_two);
				name = "2×2";
				break;
			case TWO_THR:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_two_thr);
				name = "2×3";
				break;
			case THR_TWO:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_thr_two);
				name = "3×2";
				break;
			case THR_THR:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_thr_thr);
				name = "3×3";
				break;
			case EGH_ONE:
				iconDrawable = ViewUtil.getDrawable(R.drawable.puzzle_egh_one);
				name = "8×1";
				break;
			}
			holder.iconView.setImageDrawable(iconDrawable);
			holder.nameView.setText(name);
			// Comparing layoutType with the adapter position works only because menuItems follows
			// enum order.
			holder.nameView.setSelected(layoutType == position);
			// Position 0 is the ZHENG_JIAN entry, whose text label gets one size smaller than the
			// others.
			if (position == 0) {
				holder.nameView.setTextSize(11);
			} else {
				holder.nameView.setTextSize(12);
			}

			holder.selectorView.setVisibility(layoutType == position ? View.VISIBLE : View.GONE);

			// The clicked position is read from the view when the click happens, not captured at
			// bind time; a negative value (view detached) or the current layout is ignored.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					placeSticker();
					
					int prevLayoutType = layoutType;
					int newLayoutType = menuRecycler.getChildAdapterPosition(v);
					if (newLayoutType < 0 || newLayoutType == layoutType) {
						return;
					}
					layoutType = newLayoutType;
					// A new grid invalidates every page boundary and slot, so the count overrides
					// and each photo's in-memory position are cleared and computeSlotBounds places
					// them afresh; the stored database positions are not touched here.
					rowCounts.clear();
					for (int i = 0; i < photos.size(); i++) {
						ScanProcess photo = photos.get(i);
						photo.position = null;
					}
					// Both the newly selected and the previously selected items are rebound so the
					// highlight moves.
					menuAdapter.notifyItemChanged(layoutType);
					// 刷新上次选择的
					menuAdapter.notifyItemChanged(prevLayoutType);
					// 刷新所有page
					pageAdapter.notifyDataSetChanged();
				}
			});
		}

		final class MenuHolder extends RecyclerView.ViewHolder {
			private ImageView iconView;
			private TextView nameView;
			private View selectorView;

			private MenuHolder(View view) {
				super(view);

				this.iconView = (ImageView) view.findViewById(R.id.iv_icon);
				this.nameView = (TextView) view.findViewById(R.id.tv_name);
				this.selectorView = view.findViewById(R.id.v_selector);
			}
		}
	}

	/**
	 * 分页偏移
	 */
	public final class PageSpacingDecoration extends RecyclerView.ItemDecoration {
		/**
		 * Gives pages 10 dp on the left and right, 10 dp above the first page and 5 dp above the
		 * rest, and 10 dp below the last page only. Example: offset 30 px gives (int) 15 px
		 * between pages.
		 */
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int offset = DeviceUtils.dpToPx(10);

			int idx = parent.getChildAdapterPosition(view);
			if (idx == 0) {
				outRect.set(offset, offset, offset, 0);
			} else if (idx == pageAdapter.getItemCount() - 1) {
				outRect.set(offset, (int) (offset / 2f), offset, offset);
			} else {
				outRect.set(offset, (int) (offset / 2f), offset, 0);
			}
		}
	}

	/**
	 * Each item is one page. Its view type is the number of photos on that page, so a holder is
	 * built with that many image children and is reused only for a page with the same count.
	 */
	final class PageAdapter extends RecyclerView.Adapter {

		private int screenWidth;
		private int screenHeight;

		public PageAdapter() {
			this.screenWidth = DeviceUtils.getScreenWidth();
			this.screenHeight = DeviceUtils.getScreenHeight();

			// The page width leaves the 10 dp side offsets of PageSpacingDecoration. Example: a
			// 1080 px screen at 3 px per dp gives 1080 − 60 = 1020 and an A4 height of 1020 / 210
			// × 297 ≈ 1442.6, truncated to 1442.
			cellWidth = screenWidth - DeviceUtils.dpToPx(10) * 2;
			cellHeight = (int) (cellWidth / 210f * 297f);
		}

		int cellWidth;
		int cellHeight;

		@Override
		public int getItemCount() {
			// A lifted photo still counts, so the page count does not shrink while it is on the
			// sticker. Example: 7 photos in TWO_TWO (4 per page) gives ceil(7 / 4) = 2 pages.
			int total = photos.size() +  (selectedPhoto == null?0:1);
			
			int countPerRow = 1;
			if (layoutType == LayoutType.ZHENG_JIAN.ordinal() || layoutType == LayoutType.ONE_TWO.ordinal() || layoutType == LayoutType.TWO_ONE.ordinal()) {
				countPerRow = 2;
			} else if (layoutType == LayoutType.ONE_ONE.ordinal()) {
				countPerRow = 1;
			} else if (layoutType == LayoutType.TWO_TWO.ordinal()) {
				countPerRow = 4;
			} else if (layoutType == LayoutType.TWO_THR.ordinal() || layoutType == LayoutType.THR_TWO.ordinal()) {
				countPerRow = 6;
			} else if (layoutType == LayoutType.THR_THR.ordinal()) {
				countPerRow = 9;
			} else if (layoutType == LayoutType.EGH_ONE.ordinal()) {
				countPerRow = 8;
			}
			// With no photos and none lifted, the result is 0 pages.
			if ((int) Math.ceil(total / (double) countPerRow) <= 0) {
				return 0;
			}
			
			return (int) Math.ceil(total / (double) countPerRow);
		}
		
		/**
		 * 根据选择的布局方式获取某一行的照片数量
		 * @param position 第几行（0开始）
		 */
		@Override
		public int getItemViewType(int position) {
			// 缓存的数量
			if (rowCounts.containsKey(position)) {
				// A count stored by a lift or a drop takes priority over the grid default.
				return rowCounts.get(position);
			}
			
			int countPerRow = 1;
			// This per-page table must match the one in getItemCount() and the column × row grid in
			// computeSlotBounds. EGH_ONE is 8 = 1 column × 8 rows.
			if (layoutType == LayoutType.ZHENG_JIAN.ordinal() || layoutType == LayoutType.ONE_TWO.ordinal() || layoutType == LayoutType.TWO_ONE.ordinal()) {
				countPerRow = 2;
			} else if (layoutType == LayoutType.ONE_ONE.ordinal()) {
				countPerRow = 1;
			} else if (layoutType == LayoutType.TWO_TWO.ordinal()) {
				countPerRow = 4;
			} else if (layoutType == LayoutType.TWO_THR.ordinal() || layoutType == LayoutType.THR_TWO.ordinal()) {
				countPerRow = 6;
			} else if (layoutType == LayoutType.THR_THR.ordinal()) {
				countPerRow = 9;
			} else if (layoutType == LayoutType.EGH_ONE.ordinal()) {
				countPerRow = 8;
			}
			// With one photo per page every page holds exactly one.
			if (countPerRow == 1) {
				return 1;
			}
			// Only the last page can be short: it holds the remainder. Example: 7 photos at 4 per
			// page leaves 3 on page 1, while 8 photos leaves a remainder of 0, so page 1 holds the
			// full 4.
			if (position == this.getItemCount() - 1) {
				int currentRowCount = (photos.size() + (selectedPhoto==null?0:1)) % countPerRow;
				if (currentRowCount != 0) {
					return currentRowCount;
				}
			}
			return countPerRow;
		}

		final class PageHolder extends RecyclerView.ViewHolder {
			private FrameLayout photoContainer;
			private TextView pageNumberView;

			private PageHolder(View view) {
				super(view);

				this.photoContainer = (FrameLayout) view.findViewById(R.id.fl);
				this.pageNumberView = (TextView) view.findViewById(R.id.tv_page);
			}
		}

		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// One image layout is inflated and attached to the container per photo slot, with the
			// count taken from viewType.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_puzzle_number, parent, false);
			PageHolder holder = new PageHolder(view);
			int cnt = viewType;
			for (int i = 0; i < cnt; i++) {
				LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_puzzle_image, holder.photoContainer, true);
			}
			boolean isHighDensity = DeviceUtils.isHighDensity();
			holder.pageNumberView.setTextSize(isHighDensity ? 12 : 14);
			return holder;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// Releases the bitmaps held by the page's image views when the holder leaves the
			// screen, before the holder is bound to another page.
			PageHolder pageHolder = (PageHolder) holder;
			super.onViewRecycled(pageHolder);

			// 进行bitmap回收
			int childCount = pageHolder.photoContainer.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = pageHolder.photoContainer.getChildAt(i);
				if (child instanceof ImageView) {
					ImageView iv = (ImageView) child;
					ImageUtils.recycleImageViewBitmap(iv);
				}
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			PageHolder holder = (PageHolder) viewHolder;
			holder.pageNumberView.setText(String.valueOf(position + 1));

			// 调整页面尺寸
			ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
			// The page size follows cellWidth and cellHeight, which the paper-size buttons change.
			if (params.width != cellWidth || params.height != cellHeight) {
				params.width = cellWidth;
				params.height = cellHeight;
			}

			// The tag is set before the task starts, so any older task still running for this
			// holder sees a different tag and stops before it can show its bitmaps.
			PageLoadTask pageLoadTask = new PageLoadTask(position, holder);
			holder.photoContainer.setTag(pageLoadTask);
			pageLoadTask.start();
		}
		
		/**
		 * 获取某一行的照片对象
		 * @param position 第几行（0开始）
		 */
		final List<ScanProcess> getRowPhotos(int position) {
			// The page's first index in photos is the sum of the counts of the earlier pages;
			// indexes past the end of photos are skipped. Example: counts 4, 4, 3 over 11 photos
			// make page 2 start at 8 and hold indexes 8, 9 and 10. While a photo is lifted, the
			// last page comes back one short.
			int positionCount = 0;
			for (int i = 0; i < position; i++) {
				positionCount += getItemViewType(i);
			}
			List<ScanProcess> pagePhotos = new ArrayList<>();
			int count = getItemViewType(position);
			for (int i = 0; i < count; i++) {
				int idx = positionCount + i;
				if (idx < photos.size()) {
					pagePhotos.add(photos.get(idx));
				}
			}
			return pagePhotos;
		}
		
		/**
		 * 计算单个图片的位置
		 * @param i 位置信息（0开始）
		 * @param rawWidth bitmap宽度
		 * @param rawHeight bitmap高度
		 * @param width 需要的宽（包括旋转角度）
		 * @param height 需要的高（包括旋转角度）
		 */
		private double[] computeSlotBounds(int i, int rawWidth, int rawHeight, double width, double height) {
			// Returns [centreX, centreY, width, height] in page pixels for slot i. The rotated
			// bounding box (width × height) is fitted inside a grid cell with its aspect ratio
			// kept and centred in the cell, and the raw size is scaled by the same factor, so the
			// unrotated image, once turned by the photo's angle, fills that box.
			float vw = 0, vh = 0;
			// 原图宽高比
			float rawAspectRatio = (float) (width / height);
			
			// 证件照
			if (layoutType == LayoutType.ZHENG_JIAN.ordinal()) {
				// 单列两行，图片宽度不超过屏幕宽度的1/3
				int columnCount = 1, rowCount = 2;
				// ZHENG_JIAN is one column by two rows, with the image width capped at a third of
				// the screen and 10 dp between the rows instead of 2 dp.
				vw = (screenWidth - DeviceUtils.dpToPx(40) - DeviceUtils.dpToPx(2) * (columnCount - 1)) * 1.0f / columnCount;
				float maxWidth = screenWidth * 1.0f / 3.0f;
				vh = (cellHeight - DeviceUtils.dpToPx(20) - DeviceUtils.dpToPx(10) * (rowCount - 1)) * 1.0f / rowCount;
				
				double realRenderedWidth, realRenderedHeight;
				// Compares the capped cell's shape with the image's. Example: maxWidth 360 and vh
				// 600 give 0.6, which is less than an image ratio of 0.75, so the width is
				// limited: 360 wide and 360 / 0.75 = 480 high.
				if (maxWidth / vh > rawAspectRatio) {
					// 以高为准，宽度缩放
					realRenderedHeight = (int) vh;
					realRenderedWidth = (int) (rawAspectRatio * realRenderedHeight);
				} else {
					// 以宽为准，高度缩放
					realRenderedWidth = (int) maxWidth;
					realRenderedHeight = (int) (realRenderedWidth / rawAspectRatio);
				}
				
				int columnIndex = i % columnCount;
				int rowIndex = i / columnCount;
				double marginLeft = (int) ((vw - realRenderedWidth) / 2.0 + DeviceUtils.dpToPx(10) + DeviceUtils.dpToPx(2) * columnIndex + maxWidth * columnIndex);
				double marginTop = 0;
				// The first row's image is pushed to the bottom of its cell and the second row's
				// sits at the top of its own, so the two images meet at the gap in the middle.
				if (rowIndex == 0) {
					marginTop = (vh - realRenderedHeight);
				}
				marginTop = (int) (marginTop + DeviceUtils.dpToPx(10) + DeviceUtils.dpToPx(10) * rowIndex + rowIndex * vh);

				// 计算偏移返回
				double scale = width / realRenderedWidth;
				return new double[]{
				        marginLeft + realRenderedWidth / 2.0, marginTop + realRenderedHeight / 2.0, rawWidth / scale, rawHeight / scale };
			}

			// Columns × rows per layout. Each product must equal the per-page count in
			// getItemCount and getItemViewType, for example THR_TWO 2 × 3 = 6.
			int columnCount = 1, rowCount = 1;
			if (layoutType == LayoutType.ONE_ONE.ordinal()) {
				columnCount = 1;
				rowCount = 1;
			} else if (layoutType == LayoutType.ONE_TWO.ordinal()) {
				columnCount = 2;
				rowCount = 1;
			} else if (layoutType == LayoutType.TWO_ONE.ordinal()) {
				columnCount = 1;
				rowCount = 2;
			} else if (layoutType == LayoutType.TWO_TWO.ordinal()) {
				columnCount = 2;
				rowCount = 2;
			} else if (layoutType == LayoutType.TWO_THR.ordinal()) {
				columnCount = 3;
				rowCount = 2;
			} else if (layoutType == LayoutType.THR_TWO.ordinal()) {
				columnCount = 2;
				rowCount = 3;
			} else if (layoutType == LayoutType.THR_THR.ordinal()) {
				columnCount = 3;
				rowCount = 3;
			} else if (layoutType == LayoutType.EGH_ONE.ordinal()) {
				columnCount = 1;
				rowCount = 8;
			}
			
			// The cell size is the page width less 10 dp of padding on each side and 2 dp between
			// cells, split evenly. Example: a 1080 px screen at 3 px per dp in TWO_TWO gives (1080
			// − 120 − 6) / 2 = 477 px wide.
			vw = (screenWidth - DeviceUtils.dpToPx(40) - DeviceUtils.dpToPx(2) * (columnCount - 1)) * 1.0f / columnCount;
			vh = (cellHeight - DeviceUtils.dpToPx(20) - DeviceUtils.dpToPx(2) * (rowCount - 1)) * 1.0f / rowCount;
			
			double realRenderedWidth, realRenderedHeight;
			// When the cell is relatively wider than the image, height limits the fit; otherwise
			// width does.
			if (vw / vh > rawAspectRatio) {
				// 以高为准，宽度缩放
				realRenderedHeight = (int) vh;
				realRenderedWidth = (int) (rawAspectRatio * realRenderedHeight);
			} else {
				// 以宽为准，高度缩放
				realRenderedWidth = (int) vw;
				realRenderedHeight = (int) (realRenderedWidth / rawAspectRatio);
			}

			int columnIndex = i % columnCount;
			int rowIndex = i / columnCount;
			
			// Offset = centring inside the cell + 10 dp padding + one 2 dp gap and one cell per
			// earlier column or row. Example: a 400 px image in column 1 of a 477 px cell gives
			// (int)(38.5 + 30 + 6 + 477) = 551.
			double marginLeft = (int) ((vw - realRenderedWidth) / 2.0 + DeviceUtils.dpToPx(10) + DeviceUtils.dpToPx(2) * columnIndex + vw * columnIndex);
			double marginTop = (int) ((vh - realRenderedHeight) / 2.0 + DeviceUtils.dpToPx(10) + DeviceUtils.dpToPx(2) * rowIndex + vh * rowIndex);

			// 计算偏移返回
			double scale = width / realRenderedWidth;
			return new double[]{
					marginLeft + realRenderedWidth / 2.0, marginTop + realRenderedHeight / 2.0, rawWidth / scale, rawHeight / scale};
		}
		
		/**
		 * Runs once per bind on its own thread, decoding the page's photos off the UI thread and
		 * handing each bitmap to the UI thread for placement and click handling.
		 */
		final class PageLoadTask extends Thread {
			private int position;
			private PageHolder holder;
			private List<ScanProcess> pagePhotos;

			public PageLoadTask(int position, PageAdapter.PageHolder holder) {
				this.position = position;
				this.holder = holder;
				// The page's photos are read here, on the UI thread where the task is created.
				this.pagePhotos = getRowPhotos(position);
			}

			@Override
			public void run() {
				List<ScanProcess> pagePhotos = this.pagePhotos;

				ScanImageUtil util = new ScanImageUtil();
				List<String> outputFiles = new ArrayList<String>();
				for (int i = 0; i < pagePhotos.size(); i++) {
					final ScanProcess photo = pagePhotos.get(i);
					final int idx = i + 1;

					String path = photo.handlePath;
					Bitmap decoded = null;
					if (photo.isHandleProcessChanged()) {
						// Decoding falls back in order: handlePath (only when the handle process
						// changed), cropPath, then originPath.
						decoded = ImageUtils.decodeBitmapDimensions(path, 1f);
					}
					if (decoded == null) {
						decoded = ImageUtils.decodeBitmapDimensions(photo.cropPath, 1f);
					}
					if (decoded == null) {
						decoded = ImageUtils.decodeBitmapDimensions(photo.originPath, 1f);
					}
					// When all three decodes fail, generateHandledImage is asked to produce the
					// image, and originPath is decoded once more only when that leaves outputFiles
					// empty.
					if (decoded == null) {
						outputFiles.clear();
						util.generateHandledImage(photo, outputFiles);
						if (outputFiles.size() <= 0) {
							decoded = ImageUtils.decodeBitmapDimensions(photo.originPath, 1f);
						}
					}
					// A photo that cannot be decoded is skipped, and its image view stays empty.
					if (decoded == null) {
						continue;
					}
					final Bitmap bitmap = decoded;

					// The container's tag holds the latest task bound to this holder. If that task
					// is not this one, this one stops, so stale bitmaps are never shown in
					// a reused holder.
					final PageLoadTask curTask = (PageLoadTask) holder.photoContainer.getTag();
					// 该页已绑定了新的加载任务
					if (curTask != null && curTask != this) {
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Photo i goes into container child i + 1, and slot index idx − 1 is
							// used for computeSlotBounds.
							ImageView childAt = (ImageView) holder.photoContainer.getChildAt(idx);
							childAt.setImageBitmap(bitmap);

							// 计算旋转角度，默认为图片本身旋转角度
							float rotate = photo.rotate;
							double[] slotBounds = photo.position;

							FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) childAt.getLayoutParams());
							// A saved position wins; otherwise one is computed from the bitmap and
							// stored on the photo so later binds and renderPages reuse the same
							// slot.
							if (slotBounds != null) {
								params.leftMargin = (int) (slotBounds[0] - slotBounds[2] / 2);
								params.topMargin = (int) (slotBounds[1] - slotBounds[3] / 2);
								params.width = (int) slotBounds[2];
								params.height = (int) slotBounds[3];
							} else {
								// 根据图片本身旋转角度调整边框位置
								int rawWidth = bitmap.getWidth();
								int rawHeight = bitmap.getHeight();
								double[] rotateSize = computeRotatedBounds(rotate, rawWidth, rawHeight);
								double width = rotateSize[0];
								double height = rotateSize[1];
								double[] margins = computeSlotBounds(idx - 1, rawWidth, rawHeight, width, height);
								params.leftMargin = (int) (margins[0] - margins[2] / 2);
								params.topMargin = (int) (margins[1] - margins[3] / 2);
								params.width = (int) margins[2];
								params.height = (int) margins[3];
								
								photo.position = margins;
							}

							childAt.setLayoutParams(params);

							// Rotation is about the view centre; it is reset to 0 explicitly
							// because the view may still carry an angle from a photo it showed
							// earlier.
							if (rotate != 0) {
								childAt.setPivotX(params.width / 2);
								childAt.setPivotY(params.height / 2);
								childAt.setRotation(rotate);
							} else {
								childAt.setRotation(0);
							}

							// A tap on the page background only releases clickLocked.
							holder.itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (clickLocked) {
										clickLocked = false;
									}
								}
							});

							childAt.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A photo is picked up only when no sticker is showing and the
									// lock is off; any other tap just releases the lock.
									if (stickerView.getBank().size() == 0 && !clickLocked) {
										clickLocked = true;

										// 纠正边框在贴纸区的位置
										int[] areaPos = new int[2];
										stickerView.getLocationOnScreen(areaPos);
										// 文件所在行位置
										int viewPosition = pageRecycler.getChildAdapterPosition((View) v.getParent());
										PageHolder rowPageHolder = (PageHolder) pageRecycler.findViewHolderForAdapterPosition(viewPosition);
										int[] moved = new int[2];
										rowPageHolder.itemView.getLocationOnScreen(moved);
										double[] slotBounds = photo.position;
										double[] items = new double[4];
										float rotate = photo.rotate;
										items[2] = v.getWidth();
										items[3] = v.getHeight();
										// Moves the slot's top-left from page coordinates to
										// sticker-view coordinates by adding the page's screen
										// position and subtracting the sticker view's. The size
										// comes from the image view as laid out.
										items[0] = slotBounds[0] - slotBounds[2] / 2 + moved[0] - areaPos[0];
										items[1] = slotBounds[1] - slotBounds[3] / 2 + moved[1] - areaPos[1];
										stickerView.clearStickers();
										// The sticker gets its own mutable copy, so recycling the
										// bitmap held by the page's image view does not affect it.
										Bitmap stickerBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
										stickerView.addSticker(stickerBitmap, "", items, rotate);

										// The photo leaves photos and its page's count drops by
										// one, so the later pages keep the same photos. Example:
										// page 0 of TWO_TWO goes from 4 to 3, so page 1 now starts
										// at index 3, where its old first photo has shifted to.
										selectedPhoto = photo;
										
										// 删除图片
										List<ScanProcess> pagePhotos = pageAdapter.getRowPhotos(viewPosition);
										rowCounts.put(viewPosition, pagePhotos.size()-1);
										photos.remove(photo);
										
										pageAdapter.notifyItemChanged(viewPosition);
									} else {
										clickLocked = false;
									}
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * Builds every page as a JPEG in the pictures directory. The constructor shows the loading
	 * dialog before the task is queued, and run() dismisses it with a success toast.
	 */
	final class SaveAlbumTask extends Thread {
		public SaveAlbumTask() {
			loadingDialog.setMessage(getString(R.string.camera_preparing));
			loadingDialog.show();
		}
		
		@Override
		public void run() {
			ReduceOption shareType = ScanImageUtil.getExportQuality();
			// With saveToAlbum true, renderPages writes the pictures itself and returns an empty
			// list, so the result is ignored.
			renderPages(PuzzleActivity.this, true, shareType);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					
					CustomToast.showToast(getString(R.string.customtoast_save_suc));
				}
			});
		}
	}
	final class ShareImagesTask extends Thread {
		private ReduceOption shareType;

		public ShareImagesTask(ReduceOption shareType) {
			this.shareType = shareType;
			loadingDialog.setMessage(getString(R.string.camera_preparing));
			loadingDialog.show();
		}
		
		@Override
		public void run() {
			// An empty result means no pages were produced, so a toast replaces the share dialog.
			final List<File> outputFiles = PuzzleActivity.renderPages(PuzzleActivity.this, false, shareType);
			if (outputFiles.size() <= 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.showToast(getString(R.string.customtoast_no_pic));
						loadingDialog.dismiss();
					}
				});
				return;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppInfo defaultApp = new AppInfo();
					defaultApp.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
					ShareDialog shareDialog = new ShareDialog(PuzzleActivity.this, defaultApp);
					shareDialog.show();
					shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
						@Override
						public void onShareTargetSelected(AppInfo appInfo) {
							// An empty package name marks the default save entry, which copies the
							// files to a directory; any other entry opens a share intent aimed at
							// that app's component.
							if (TextUtils.isEmpty(appInfo.packageName)) {
								File[] files = new File[outputFiles.size()];
								outputFiles.toArray(files);
								ScanUtils.saveFilesToDir(PuzzleActivity.this, 0, files);
							} else {
								Intent intent = ScanUtils.buildImagesShareIntent(outputFiles, new ComponentName(appInfo.packageName, appInfo.className));
								startActivity(intent);
							}
						}
					};
					loadingDialog.dismiss();
				}
			});
		}
	}

	final class ShareZipTask extends Thread {
		private ReduceOption shareType;
		private String zipName;

		public ShareZipTask(ReduceOption shareType, String zipName) {
			this.shareType = shareType;
			loadingDialog.setMessage(getString(R.string.camera_preparing));
			loadingDialog.show();
			this.zipName = zipName;
		}

		@Override
		public void run() {
			List<File> inputFiles = PuzzleActivity.renderPages(PuzzleActivity.this, false, shareType);
			// The archive is named from the share text and placed in the .zip files subdirectory.
			File zipFile = new File(FileUtil.getExternalFilesSubDir(".zip"), zipName+".zip");
			// A failed zip removes the archive. Success is decided by the zip existing and being
			// non-empty.
			try {
				ZipArchiver.zipFiles(inputFiles, zipFile);
			} catch (Exception e) {
				e.printStackTrace();
				zipFile.delete();
			}
			if (zipFile.exists() && zipFile.length() > 0) {
				// 生成完毕，进行分享
				PuzzleActivity.this.ignoreNextStop = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppInfo defaultApp = new AppInfo();
						defaultApp.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
						ShareDialog shareDialog = new ShareDialog(PuzzleActivity.this, defaultApp);
						shareDialog.show();
						shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
							@Override
							public void onShareTargetSelected(AppInfo appInfo) {
								if (TextUtils.isEmpty(appInfo.packageName)) {
									ScanUtils.saveFilesToDir(PuzzleActivity.this, 0, zipFile);
								} else {
									Intent intent = ScanUtils.buildFileShareIntent(zipFile, new ComponentName(appInfo.packageName, appInfo.className));
									startActivity(intent);
								}
							}
						};
						loadingDialog.dismiss();
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CustomToast.showToast(getString(R.string.customtoast_gen_zip_fail));
					loadingDialog.dismiss();
				}
			});
		}
	}

	final class SharePdfTask extends Thread {
		private ReduceOption shareType;
		private String shareText;

		public SharePdfTask(ReduceOption shareType, String shareText) {
			this.shareType = shareType;
			this.shareText = shareText;
			loadingDialog.setMessage(getString(R.string.camera_preparing));
			loadingDialog.show();
		}

		@Override
		public void run() {
			// 生成图片
			final List<File> inputFiles = PuzzleActivity.renderPages(PuzzleActivity.this, false, shareType);

			// 尺寸
			PdfExporter bookEx = new PdfExporter();
			final File outputFile = new File(FileUtil.getExternalFilesSubDir(".pdf"), shareText+".pdf");
			// Maps paperSize to the matching library page size, falling back to A4.
			Rectangle pageSize = PageSize.A4;
			if (paperSize == PaperSize.SIZE_A5) {
				pageSize = PageSize.A5;
			} else if (paperSize == PaperSize.SIZE_A4) {
				pageSize = PageSize.A4;
			} else if (paperSize == PaperSize.SIZE_A3) {
				pageSize = PageSize.A3;
			} else if (paperSize == PaperSize.SIZE_B5) {
				pageSize = PageSize.B5;
			} else if (paperSize == PaperSize.SIZE_B4) {
				pageSize = PageSize.B4;
			}
			// 不留白
			float[] margins = new float[]{0};
			// The writer's outcome is judged only afterwards, by the PDF existing and being
			// non-empty.
			PdfExporter.writeImagesToPdf(outputFile, inputFiles, margins, pageSize);

			if (outputFile.exists() && outputFile.length() > 0) {
				// 生成完毕，进行分享
				PuzzleActivity.this.ignoreNextStop = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppInfo defaultApp = new AppInfo();
						defaultApp.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
						ShareDialog shareDialog = new ShareDialog(PuzzleActivity.this, defaultApp);
						shareDialog.show();
						shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
							@Override
							public void onShareTargetSelected(AppInfo appInfo) {
								if (TextUtils.isEmpty(appInfo.packageName)) {
									ScanUtils.saveFilesToDir(PuzzleActivity.this, 0, outputFile);
								} else {
									Intent intent = ScanUtils.buildFileShareIntent(outputFile, new ComponentName(appInfo.packageName, appInfo.className));
									startActivity(intent);
								}
							}
						};
						loadingDialog.dismiss();
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CustomToast.showToast(getString(R.string.customtoast_gen_pdf_fail));
					loadingDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * 排版并将每一页内容生成bitmap并压缩
	 * @return 生成的图片文件（保存到相册时为空列表）
	 */
	static List renderPages(PuzzleActivity activity, boolean saveToAlbum, ReduceOption reduceOption) {
		// Runs on the export thread. Each page is drawn onto a white 3000 px wide bitmap, each
		// photo is decoded at its slot size scaled from screen to output pixels, turned by its
		// rotation and centred on its slot, then the page is compressed to JPEG. Photos without
		// size information are left out of the page. Returns the JPEG files, or an empty list when
		// saving to the album.
		List files = new ArrayList();
		// 一条边上像素数量
		int pixelCount = 3000;
		
		// 纸张不同比例（宽固定）
		int targetHeight = 4242;
		// Heights keep the same paper ratios as the on-screen pages at a fixed 3000 px width.
		// Example: A4 gives 3000 / 210 × 297 ≈ 4242.9, taken as 4242, and A5 gives 3000 / 148 ×
		// 210 ≈ 4256.8, taken as 4256.
		if (activity.paperSize == PaperSize.SIZE_A5){
			targetHeight=4256;
		}else if(activity.paperSize == PaperSize.SIZE_A4 ||activity.paperSize == PaperSize.SIZE_A3){
			targetHeight=4242;
		}else if(activity.paperSize == PaperSize.SIZE_B5){
			targetHeight=4261;
		}else if (activity.paperSize == PaperSize.SIZE_B4){
			targetHeight=4236;
		}

		// 比例
		float ratio = 1.0f * activity.pageAdapter.cellWidth / pixelCount;
		
		// y counts photos across all pages for the progress text. The ratio above is screen pixels
		// per output pixel; for example cellWidth 1020 gives 0.34, so a 400 px slot becomes about
		// 1176 output pixels.
		int y = 0;
		// 默认背景
		Paint pptPaint = new Paint();
		pptPaint.setColor(Color.WHITE);
		ScanImageUtil sciu = new ScanImageUtil();
		// Pages are cut exactly as the adapter currently cuts them, including any rowCounts
		// overrides.
		for (int i = 0; i < activity.pageAdapter.getItemCount(); i++) {
			// 遍历每一行，获取每一页
			List<ScanProcess> pagePhotos = activity.pageAdapter.getRowPhotos(i);
			// 接下来按位置信息的坐标进行布局（此时需要根据比例进行相同的计算）
			Bitmap dstBitmap = Bitmap.createBitmap(pixelCount, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);

			canvas.drawRect(0, 0, pixelCount, targetHeight, pptPaint);
			for(int k = 0;k<pagePhotos.size();k++) {
				ScanProcess photo = pagePhotos.get(k);
				// 生成校正和美化后的图片
				sciu.exportPage(photo, reduceOption, false, null);
				String imagePath;
				if (reduceOption == ShareDialog2.originOption) {
					imagePath = photo.handlePath;
				}else{
					imagePath = photo.dataPath;
				}
				
				y++;
				
				String imageSize = ImageUtils.getImageSizeString(imagePath);
				// A photo whose size cannot be read is not drawn but still advances the progress
				// count.
				if (!TextUtils.isEmpty(imageSize)) {
					int imageWidth = ImageUtils.getImageWidth(imageSize);
					int imageHeight = ImageUtils.getImageHeight(imageSize);

					// 优先使用已经有的位置信息
					double[] position = photo.position;
					// 旋转角度
					float rotate = photo.rotate;

					// 根据图片本身旋转角度调整边框位置
					if (position == null) {
						// The fallback uses the file's own dimensions with the same slot maths as
						// the screen, and the result is not stored on the photo.
						int rawWidth = imageWidth;
						int rawHeight = imageHeight;
						double[] rotateSize = computeRotatedBounds(rotate, rawWidth, rawHeight);
						double width = rotateSize[0];
						double height = rotateSize[1];
						position = activity.pageAdapter.computeSlotBounds(k, rawWidth, rawHeight, width, height);
					}
					
					// 按比例换算到输出图片的尺寸和位置
					double[] slotBounds = position;
					// Decodes at the slot size in output pixels with the rotation applied, then
					// centres the result on the slot centre. Example: centre (270, 500) at ratio
					// 0.34 becomes about (794, 1470) before half the bitmap size is subtracted.
					Bitmap render = ImageUtils.decodeBitmapWithRatio(imagePath, (int)(slotBounds[2] / ratio), (int)(slotBounds[3] / ratio), rotate);
					
					canvas.drawBitmap(render, (int) (slotBounds[0] / ratio - render.getWidth() / 2.0f), (int) (slotBounds[1] / ratio - render.getHeight() / 2.0f), null);
				}
				
				// The total in the progress text is photos.size(), which excludes a photo still
				// lifted on the sticker.
				final String progress = y + "/" + activity.photos.size();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.loadingDialog.setMessage(activity.getString(R.string.camera_process_hint, progress));
					}
				});
			}//end for(int k = 0;k<pagePhotos.size();k++)
			
			int quality = reduceOption.quality;
			// 输出文件
			String outputPath;
			if (saveToAlbum) {
				// Each page file is named by the current time in milliseconds.
				File photoFile = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".jpg");
				outputPath = photoFile.getAbsolutePath();
			} else {
				File outputFile = new File(FileUtil.getExternalFilesSubDir(".puzzle"), System.currentTimeMillis() + ".jpg");
				outputPath = outputFile.getAbsolutePath();
			}
			// The JPEG quality comes from the chosen ReduceOption.
			JpegUtil.native_Compress(dstBitmap, quality, outputPath);

			if (saveToAlbum) {
				// 显示到媒体库
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(new File(outputPath));
					mediaScanIntent.setData(contentUri);
					activity.sendBroadcast(mediaScanIntent);
				} else {
					activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
			} else {
				files.add(new File(outputPath));
			}
		}//end for (int i = 0; i < activity.pageAdapter.getItemCount(); i++)
		
		return files;
	}
	
	// 菜单数据
	private List<LayoutType> menuItems = new ArrayList<LayoutType>();
	
	/**
	 * 根据旋转角度计算缩放后图片边框的新尺寸
	 */
	private static double[] computeRotatedBounds(float rotate, int width, int height) {
		// 旋转前的四个顶点
		double[][] points = new double[4][2];
		// Computes the axis-aligned bounding box of a width × height rectangle turned by rotate
		// degrees. The four corners are placed around the origin, rotated, and the spread of their
		// x and y values is returned as [boxWidth, boxHeight].
		points[0][0] = -width / 2.0f;
		points[0][1] = height / 2.0f;

		points[1][0] = -width / 2.0f;
		points[1][1] = -height / 2.0f;

		points[2][0] = width / 2.0f;
		points[2][1] = -height / 2.0f;

		points[3][0] = width / 2.0f;
		points[3][1] = height / 2.0f;

		double[][] rotatedPoints = new double[4][2];
		for (int i = 0; i < points.length; i++) {
			// A standard 2D rotation of each corner. Example: 400 × 300 at 90° gives a 300 × 400
			// box, and 100 × 100 at 45° gives about 141.4 × 141.4.
			rotatedPoints[i][0] = points[i][0] * Math.cos(Math.toRadians(rotate)) + points[i][1] * Math.sin(Math.toRadians(rotate));
			rotatedPoints[i][1] = points[i][0] * -Math.sin(Math.toRadians(rotate)) + points[i][1] * Math.cos(Math.toRadians(rotate));
		}

		// 获取旋转后的面积宽高
		double maxWidth = rotatedPoints[0][0];
		// The extremes start from corner 0 and are widened by every corner, including corner 0
		// again.
		double minWidth = rotatedPoints[0][0];
		double maxHeight = rotatedPoints[0][1];
		double minHeight = rotatedPoints[0][1];
		for (int i = 0; i < rotatedPoints.length; i++) {
			if (rotatedPoints[i][0] > maxWidth) {
				maxWidth = rotatedPoints[i][0];
			}
			if (rotatedPoints[i][0] < minWidth) {
				minWidth = rotatedPoints[i][0];
			}
			if (rotatedPoints[i][1] > maxHeight) {
				maxHeight = rotatedPoints[i][1];
			}
			if (rotatedPoints[i][1] < minHeight) {
				minHeight = rotatedPoints[i][1];
			}
		}
		// For a rotation of 0 the result equals the input size, apart from floating-point
		// rounding.
		return new double[]{
				maxWidth - minWidth, maxHeight - minHeight};
	}
}
