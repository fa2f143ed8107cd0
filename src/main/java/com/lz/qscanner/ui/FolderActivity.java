/*
 * Shows the documents and sub-folders of one folder in a three-column grid or a vertical list, and
 * offers select-mode actions on them. The folder comes from the parentId extra, with 0 as the
 * root. Records are read and written through FileDao. The first listing is loaded on a background
 * LoadDirThread, and later reloads come from broadcasts handled by ActionReceiver and
 * RefreshHandler. Opening a sub-folder or going back up starts a new instance of this activity and
 * finishes the current one, passing along a map of list scroll offsets keyed by folder id. Saves
 * and the zip and image exports run one at a time on a single-thread executor, which shares the
 * processCount and exportedCount progress fields with exportFiles.
 */
package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ZipArchiver;
import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.InputDialog;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.MiddleMenuDialog;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.RemoveWatermarkDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FolderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Broadcast when this screen hands control back to the camera, carrying the current folder id
	 * in EXTRA_INT_PARENTID; sent by the close and record buttons and by onBackPressed at the
	 * root.
	 */
	public static final String ACTION_CAMERA_DIR_CHANGE = FolderActivity.class.getName() + ".ACTION_NOTI_CAMERA_CHANEGE_DIR_ID";

	/**
	 * Id of the folder whose contents are listed; 0 is the root, where Back returns to the camera
	 * instead of to a parent folder.
	 */
	private int parentId;

	/**
	 * Drives getItemViewType; it must change before the layout manager is swapped so that rows
	 * rebound for the new manager get matching view types.
	 */
	private int viewMode;//0:网格，1:列表
	private MyGridLayoutManager gridLayoutManager;
	private RecyclerView recyclerView;
	private FolderAdapter adapter;
	private MyLinearLayoutManager linearLayoutManager;
	private TextView emptyView, allDocView;
	private FolderItemDecoration itemDecoration;

	private ImageView layoutToggle, selectToggle;
	private LinearLayout selectBottomMenu;//选择项底部菜单
	private RelativeLayout normalBottomMenu;//默认底部菜单
	/**
	 * Adapter data; indexes here are the adapter positions used by every click handler.
	 */
	private List<ScanProcess> items = new ArrayList<>();
	/**
	 * Entries picked in select mode. The save and export tasks copy this list when they are
	 * constructed, so later taps do not change a running job.
	 */
	private List<ScanProcess> selectedItems = new ArrayList<>();
	/**
	 * Turns ACTION_HAS_HANDLED broadcasts into a main-thread reload of items.
	 */
	private RefreshHandler refreshHandler;
	private ProgressDialog progressDialog;
	private LoadingDialog loadingDialog;
	/**
	 * Single worker thread. SaveThread, ZipShareThread and ShareImagesThread are passed to execute
	 * as Runnables, so they run one after another instead of being started as threads, and no two
	 * of them use the progress counters at once.
	 */
	private ExecutorService executor;
	private ActionReceiver actionReceiver;

	/**
	 * Holds the processId of the child folder the user came back from (set by that child's
	 * onBackPressed), or -1; once loaded, the list scrolls to that entry.
	 */
	private int parentPosition = -1;
	/**
	 * Maps a folder id to the pixel distance between the list top and the sub-folder row tapped in
	 * that folder. It is passed in EXTRA_HASH_OFFSET on each folder hop so a level can be
	 * restored, and it is null when no extra was sent.
	 */
	private HashMap<Integer, Integer> scrollOffsets;

	/**
	 * Number of pages the running export expects; it starts at the selection size and is adjusted
	 * by exportFiles as folders are expanded.
	 */
	private int processCount;
	/**
	 * Number of pictures already exported in the running export, used for the progress text.
	 */
	private int exportedCount;

	/**
	 * Builds the title bar, both bottom menus and the list, registers ActionReceiver, then starts
	 * LoadDirThread. The adapter, decoration and dialogs are created before the thread starts
	 * because its main-thread callback uses them.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);

		loadingDialog = new LoadingDialog(this, true, true);
		// Created on the main thread, so its messages are handled there and may touch views.
		refreshHandler = new RefreshHandler(this);

		int themeColor = ThemeColors.getThemeColor();

		progressDialog = new ProgressDialog(this, "", true);

		// Worker for saves and exports; onDestroy shuts it down.
		executor = Executors.newSingleThreadExecutor();

		// Registered on the application context, so onDestroy must unregister it from that same
		// context. As an inner class it keeps this activity reachable until then.
		actionReceiver = new ActionReceiver();
		IntentFilter filter = new IntentFilter(HandleService.ACTION_CONBINE_OVER);
		filter.addAction("ACTION_HAS_HANDLED");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getApplicationContext().registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(actionReceiver, filter);
		}

		Intent intent = getIntent();
		// In this class these extras come from onBackPressed and from the list-mode folder tap.
		// Without them parentPosition stays -1 and scrollOffsets stays null.
		parentId = intent.getIntExtra("EXTRA_INT_PARENTID", 0);
		parentPosition = intent.getIntExtra("EXTRA_INT_PARENTID_POS", -1);
		scrollOffsets = (HashMap) intent.getSerializableExtra("EXTRA_HASH_OFFSET");

		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35dp when setStatusBarColor reports that the status bar was tinted, and
		// 50dp otherwise.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			rlTitle.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			rlTitle.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		LinearLayout llDetail = (LinearLayout) findViewById(R.id.ll_detail);
		llDetail.setOnClickListener(this);
		ImageView ivDetail = (ImageView) findViewById(R.id.iv_detail);
		ivDetail.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.bdcrop_detail));

		LinearLayout llVip = (LinearLayout) findViewById(R.id.ll_vip);
		llVip.setOnClickListener(this);
		ImageView ivVip = (ImageView) findViewById(R.id.iv_vip);
		ivVip.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.camera_vip));

		ScanUtils.styleTitleBar(rlTitle, tvTitle, null);

		ImageView ivCloud = (ImageView) findViewById(R.id.iv_cloud);
		ivCloud.setImageDrawable(ImageUtils.createDualBitmapSelector(0xff676767, 0x88676767, R.drawable.folder_cloud, R.drawable.folder_cloud, android.R.attr.state_pressed));
		ivCloud.setOnClickListener(this);

		allDocView = (TextView) findViewById(R.id.tv_all_doc);
		allDocView.setOnClickListener(this);
		// Outside the root the path header also acts as a rename control and gets a small edit
		// icon; if dpToPx(9) is 27 px, the icon is 27 x 32 px (27 / 5 * 6 = 32.4, truncated).
		if (parentId != 0) {
			StateListDrawable sld = ImageUtils.createPressedBitmapSelector(0, R.drawable.folder_edit);
			int w = DeviceUtils.dpToPx(9);
			int h = (int) (w / 5.0f * 6.0f);
			sld.setBounds(0, 0, w, h);
			allDocView.setCompoundDrawables(null, null, sld, null);
			allDocView.setOnClickListener(this);
		}

		ImageView ivReturn = (ImageView) findViewById(R.id.iv_return);
		ivReturn.setImageDrawable(ImageUtils.createDualBitmapSelector(0xff000000, 0x88ffffff, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed));
		ivReturn.setOnClickListener(this);

		ImageView ivCreateDir = (ImageView) findViewById(R.id.iv_createDir);
		ivCreateDir.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_create_dir));
		ivCreateDir.setOnClickListener(this);

		ImageView ivOrder = (ImageView) findViewById(R.id.iv_order);
		ivOrder.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_order));
		ivOrder.setOnClickListener(this);

		layoutToggle = (ImageView) findViewById(R.id.iv_layout);
		// The selected state of layoutToggle means grid mode; the selector picks one icon per
		// state.
		StateListDrawable layoutDrawable = ImageUtils.createDualBitmapSelector(0, 0, R.drawable.folder_stretch, R.drawable.folder_list, android.R.attr.state_selected);
		layoutToggle.setImageDrawable(layoutDrawable);
		layoutToggle.setOnClickListener(this);

		ImageView ivSearch = (ImageView) findViewById(R.id.iv_search);
		ivSearch.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_search));
		ivSearch.setOnClickListener(this);

		selectToggle = (ImageView) findViewById(R.id.iv_select);
		StateListDrawable selectDrawable = ImageUtils.createDualBitmapSelector(0, themeColor, R.drawable.folder_select, R.drawable.folder_select, android.R.attr.state_selected);
		selectToggle.setImageDrawable(selectDrawable);
		selectToggle.setOnClickListener(this);

		//默认底部菜单
		normalBottomMenu = (RelativeLayout) findViewById(R.id.rl_bot_menu);
		normalBottomMenu.setBackgroundColor(themeColor);
		normalBottomMenu.setVisibility(View.VISIBLE);

		RelativeLayout rlRecord = (RelativeLayout) findViewById(R.id.rl_record);
		ViewUtil.setBackground(rlRecord, ImageUtils.createStrokedCircle(0xffffffff, DeviceUtils.dpToPx(3)));
		rlRecord.setOnClickListener(this);
		ImageView ivRecord = (ImageView) findViewById(R.id.iv_record);
		ivRecord.setImageDrawable(ImageUtils.createOvalSelector(0xffffc000, 0x88ffc000, android.R.attr.state_pressed));

		ImageView ivRecover = (ImageView) findViewById(R.id.iv_recover);
		ivRecover.setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, R.drawable.folder_recycle, R.drawable.folder_recycle, android.R.attr.state_pressed));
		ivRecover.setOnClickListener(this);

		ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
		ivClose.setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, R.drawable.warning_close, R.drawable.warning_close, android.R.attr.state_pressed));
		ivClose.setOnClickListener(this);

		//选择项底部菜单
		selectBottomMenu = (LinearLayout) findViewById(R.id.ll_bot_menu);
		selectBottomMenu.setBackgroundColor(themeColor);
		selectBottomMenu.setVisibility(View.GONE);

		TextView tvCopy = (TextView) findViewById(R.id.tv_copy);
		TextView tvPuzzle = (TextView) findViewById(R.id.tv_puzzle);
		TextView tvDel = (TextView) findViewById(R.id.tv_del);
		TextView tvSave = (TextView) findViewById(R.id.tv_save);
		TextView tvShare = (TextView) findViewById(R.id.tv_share);

		int iconSize = DeviceUtils.dpToPx(20);
		StateListDrawable tempSld = ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_copy_move);
		tempSld.setBounds(0, 0, iconSize, iconSize);
		tvCopy.setCompoundDrawables(null, tempSld, null, null);
		tempSld = ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_puzzle);
		tempSld.setBounds(0, 0, iconSize, iconSize);
		tvPuzzle.setCompoundDrawables(null, tempSld, null, null);
		tempSld = ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_delete);
		tempSld.setBounds(0, 0, iconSize, iconSize);
		tvDel.setCompoundDrawables(null, tempSld, null, null);
		tempSld = ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_save);
		tempSld.setBounds(0, 0, iconSize, iconSize);
		tvSave.setCompoundDrawables(null, tempSld, null, null);
		tempSld = ImageUtils.createPressedBitmapSelector(125, R.drawable.folder_share);
		tempSld.setBounds(0, 0, iconSize, iconSize);
		tvShare.setCompoundDrawables(null, tempSld, null, null);

		tvCopy.setTextColor(ImageUtils.createColorStateList(0x55ffffff, 0x22ffffff, android.R.attr.state_pressed));
		tvPuzzle.setTextColor(ImageUtils.createColorStateList(0x55ffffff, 0x22ffffff, android.R.attr.state_pressed));
		tvDel.setTextColor(ImageUtils.createColorStateList(0x55ffffff, 0x22ffffff, android.R.attr.state_pressed));
		tvSave.setTextColor(ImageUtils.createColorStateList(0x55ffffff, 0x22ffffff, android.R.attr.state_pressed));
		tvShare.setTextColor(ImageUtils.createColorStateList(0x55ffffff, 0x22ffffff, android.R.attr.state_pressed));

		tvCopy.setOnClickListener(this);
		tvPuzzle.setOnClickListener(this);
		tvDel.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		tvShare.setOnClickListener(this);

		// viewMode and the first layout manager both read layoutToggle's selected state, so they
		// agree from the start: selected gives grid (0), anything else gives list (1).
		viewMode = layoutToggle.isSelected() ? 0 : 1;
		gridLayoutManager = new MyGridLayoutManager();
		linearLayoutManager = new MyLinearLayoutManager();

		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		// The decoration must exist before onCreateViewHolder runs, because grid cell width is
		// computed from its spacing fields.
		itemDecoration = new FolderItemDecoration();
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutToggle.isSelected() ? gridLayoutManager : linearLayoutManager);
		adapter = new FolderAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setVisibility(View.VISIBLE);

		emptyView = (TextView) findViewById(R.id.tv_empty);
		emptyView.setVisibility(View.GONE);

		// Its constructor shows loadingDialog; it queries in the background and fills items on the
		// main thread.
		new LoadDirThread().start();

		boolean isHighDensity = DeviceUtils.isHighDensity();
		allDocView.setTextSize(isHighDensity ? 12 : 13);
		tvCopy.setTextSize(isHighDensity ? 12 : 13);
		tvPuzzle.setTextSize(isHighDensity ? 12 : 13);
		tvDel.setTextSize(isHighDensity ? 12 : 13);
		tvSave.setTextSize(isHighDensity ? 12 : 13);
		tvShare.setTextSize(isHighDensity ? 12 : 13);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (actionReceiver != null) {
			getApplicationContext().unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
		executor.shutdown();
	}

	/**
	 * Reloads the folder listing when ActionReceiver sees ACTION_HAS_HANDLED. The activity is held
	 * weakly so a pending message does not keep a finished screen alive, and messages that arrive
	 * after destruction are dropped.
	 */
	public static final class RefreshHandler extends Handler {

		private WeakReference<FolderActivity> activityRef;

		private RefreshHandler(FolderActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FolderActivity activity = activityRef.get();
			if (ViewUtil.isActivityDestroyed(activity)) {
				return;
			}
			switch (msg.what) {
				// Message 0 replaces items with a fresh query, switches between the list and the
				// empty view, then requests HandleService work type 3.
				case 0:
					FileDao dao = new FileDao(activity);
					dao.open();
					List<ScanProcess> files = dao.listFiles(activity.parentId, true);
					activity.items.clear();
					// A null query result leaves the list empty instead of failing.
					if (files != null) {
						activity.items.addAll(files);
					}
					activity.adapter.notifyDataSetChanged();
					if (activity.items.size() <= 0) {
						activity.emptyView.setVisibility(View.VISIBLE);
						activity.recyclerView.setVisibility(View.GONE);
					} else {
						activity.emptyView.setVisibility(View.GONE);
						activity.recyclerView.setVisibility(View.VISIBLE);
					}
					dao.close();
					Intent intent = new Intent(activity, HandleService.class);
					intent.putExtra("type", 3);
					activity.startService(intent);
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the code this class passes to PermissionHelper.requestPermissions, so
		// only those results are forwarded to it.
		if (requestCode == 0) {
			PermissionHelper.onSettingsResult(this, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards results for the same request code 0 used by the storage permission requests
		// below.
		if (requestCode == 0) {
			PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_close:
			case R.id.rl_record:
				// When getBoolean returns false, the current folder id is broadcast as
				// ACTION_CAMERA_DIR_CHANGE; when it returns true, CameraActivity is started. This
				// screen finishes in both cases.
				if (!AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST")) {
					Intent dirIntent = new Intent(ACTION_CAMERA_DIR_CHANGE);
					dirIntent.putExtra("EXTRA_INT_PARENTID", parentId);
					sendBroadcast(dirIntent);
				} else {
					startActivity(new Intent(this, CameraActivity.class));
				}
				finish();
				break;
			case R.id.ll_vip:
				Intent vipIntent = new Intent(this, MemberActivity.class);
				// Tells MemberActivity which entry point opened it, using the enum constant's
				// name.
				vipIntent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.OTHER.name());
				startActivity(vipIntent);
				break;
			case R.id.iv_return:
				onBackPressed();
				break;
			case R.id.iv_layout:
				// Grid mode gets a white list background and list mode a light grey one. viewMode
				// is set before setLayoutManager so rebound rows get types that match the new
				// manager, which FolderItemDecoration depends on when it casts to
				// MyGridLayoutManager.
				if (layoutToggle.isSelected()) {
					layoutToggle.setSelected(false);
				} else {
					layoutToggle.setSelected(true);
				}
				recyclerView.setBackgroundColor(layoutToggle.isSelected() ? 0xffffffff : 0xffe6e6e6);
				viewMode = layoutToggle.isSelected() ? 0 : 1;
				recyclerView.setLayoutManager(layoutToggle.isSelected() ? gridLayoutManager : linearLayoutManager);
				break;
			case R.id.iv_createDir:
				InputDialog dialog = new InputDialog(this, "", getString(R.string.input_dir_name), "", getString(R.string.warning_cancel), getString(R.string.warning_ok));
				dialog.show();
				dialog.confirmListener = new InputDialog.ConfirmListener() {
					@Override
					public void onConfirm(String name) {
						FileDao dao = new FileDao(FolderActivity.this);
						dao.open();
						ScanProcess process = new ScanProcess(parentId);
						process.name = name;
						process.directory = 1;
						dao.insertFile(process);
						dao.close();
						items.add(0, process);
						adapter.notifyItemInserted(0);
						recyclerView.scrollToPosition(0);
						if (items.size() <= 0) {
							emptyView.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
						}
						Intent intent = new Intent(FolderActivity.this, HandleService.class);
						intent.putExtra("type", 1);
						startService(intent);
					}
				};
				break;
			case R.id.iv_order:
				// The dialog entries are string resource ids, and the chosen id comes back in
				// onItemClick; the cancel entry matches no case and does nothing.
				List<Integer> orders = new ArrayList<>();
				orders.add(R.string.complete_order_new);
				orders.add(R.string.complete_order_old);
				orders.add(R.string.warning_cancel);
				CompleteDialog completeDialog = new CompleteDialog(this, orders, null);
				completeDialog.show();
				completeDialog.listener = new CompleteDialog.CompleteListener() {
					@Override
					public void onItemClick(int id) {
						switch (id) {
							case R.string.complete_order_old:
								FileDao dao = new FileDao(FolderActivity.this);
								dao.open();
								// The preference stores the SortOrder constant minus one and is
								// written before the folder is queried again. The list is replaced
								// only when the query returns rows, so a null or empty result
								// keeps the current items.
								AppPrefs.getInstance().putInt("KEY_INT_ORDER", AppPrefs.SortOrder.SORT_DATE - 1);
								List<ScanProcess> list = dao.listFiles(parentId, true);
								if (list != null && list.size() > 0) {
									items.clear();
									items.addAll(list);
								}
								dao.close();
								adapter.notifyDataSetChanged();
								break;
							case R.string.complete_order_new:
								dao = new FileDao(FolderActivity.this);
								dao.open();
								// Same steps as the entry above, storing SORT_NAME minus one for
								// the complete_order_new entry.
								AppPrefs.getInstance().putInt("KEY_INT_ORDER", AppPrefs.SortOrder.SORT_NAME - 1);
								list = dao.listFiles(parentId, true);
								if (list != null && list.size() > 0) {
									items.clear();
									items.addAll(list);
								}
								dao.close();
								adapter.notifyDataSetChanged();
								break;
						}
					}
				};
				break;
			case R.id.iv_search:
				// The search screen replaces this one and is scoped to the current folder.
				Intent intent = new Intent(this, SearchFileActivity.class);
				intent.putExtra("EXTRA_INT_DIR_ID", parentId);
				startActivity(intent);
				finish();
				break;
			case R.id.iv_select:
				// Toggling select mode rebinds every row so each one shows or hides its check
				// mark, and it swaps the bottom menus. selectedItems is not cleared here, so picks
				// survive leaving and re-entering select mode.
				if (selectToggle.isSelected()) {
					selectToggle.setSelected(false);
				} else {
					selectToggle.setSelected(true);
				}
				adapter.notifyDataSetChanged();
				if (selectToggle.isSelected()) {
					normalBottomMenu.setVisibility(View.GONE);
					selectBottomMenu.setVisibility(View.VISIBLE);
				} else {
					normalBottomMenu.setVisibility(View.VISIBLE);
					selectBottomMenu.setVisibility(View.GONE);
				}
				break;
			case R.id.tv_save:
				// With no selection, only a toast is shown. Once PermissionHelper runs the given
				// Runnable, the watermark dialog may appear first; paying and cancelling both
				// queue the same SaveThread, and when no tip is needed the task is queued at once.
				int size = selectedItems.size();
				if (size <= 0) {
					CustomToast.showToast(getString(R.string.customtoast_no_pic));
					return;
				}
				String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
				PermissionHelper.requestPermissions(this, 0, null, new Runnable() {
					@Override
					public void run() {
						if (ScanUtils.shouldShowWatermarkTip()) {
							RemoveWatermarkDialog dialog = new RemoveWatermarkDialog(FolderActivity.this);
							dialog.show();
							dialog.listener = new RemoveWatermarkDialog.DialogCallback() {

								@Override
								public void onPaySuccess() {
									executor.execute(new SaveThread());
								}

								@Override
								public void onCancel() {
									executor.execute(new SaveThread());
								}
							};
						} else {
							executor.execute(new SaveThread());
						}
					}
				}, null, perms);
				break;
			case R.id.tv_share:
				// shareItems and shareIcons are parallel lists; the icon 0 pairs with the cancel
				// entry.
				if (selectedItems.size() <= 0) {
					CustomToast.showToast(getString(R.string.customtoast_no_pic));
					return;
				}
				List<Integer> shareItems = new ArrayList<>();
				shareItems.add(R.string.share_as_pdf);
				shareItems.add(R.string.share_as_zip);
				shareItems.add(R.string.share_as_pic);
				shareItems.add(R.string.warning_cancel);
				List<Integer> shareIcons = new ArrayList<>();
				shareIcons.add(R.drawable.share_pdf);
				shareIcons.add(R.drawable.share_zip);
				shareIcons.add(R.drawable.share_photo);
				shareIcons.add(0);
				ShareDialog2 shareDialog = new ShareDialog2(this, shareItems, shareIcons, false);
				shareDialog.listener = new ShareDialog2.OnOptionSelectedListener() {
					@Override
					public void onOptionSelected(int id, final ShareDialog2.ReduceOption option, String fileName) {
						switch (id) {
							// The PDF is built by PdfActivity from the selected ids, the quality
							// option's enum name and the chosen file name.
							case R.string.share_as_pdf:
								Intent pdfIntent = new Intent(FolderActivity.this, PdfActivity.class);
								ArrayList<Integer> ids = new ArrayList<>();
								for (int i = 0; i < selectedItems.size(); i++) {
									ids.add(selectedItems.get(i).processId);
								}
								pdfIntent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", ids);
								pdfIntent.putExtra("EXTRA_STR_QUALITY", option.level.name());
								pdfIntent.putExtra("EXTRA_STR_FILE_NAME", fileName);
								startActivity(pdfIntent);
								break;
							case R.string.share_as_pic:
								// Image sharing asks for storage permissions first; zip sharing
								// below is queued without asking.
								PermissionHelper.requestPermissions(FolderActivity.this, 0, null, new Runnable() {
									@Override
									public void run() {
										executor.execute(new ShareImagesThread(option));
									}
								}, null, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
										"android.permission.WRITE_EXTERNAL_STORAGE"});
								break;
							case R.string.share_as_zip:
								executor.execute(new ZipShareThread(option, fileName));
								break;
						}
					}
				};
				shareDialog.show();
				break;
			case R.id.tv_del:
				if (selectedItems.size() <= 0) {
					CustomToast.showToast(getString(R.string.customtoast_no_pic));
					return;
				}
				// The confirmation text includes the size of the selection.
				WarningDialog delDialog = new WarningDialog(this, getString(R.string.warning_hint), getString(R.string.warning_del_select_pic, String.valueOf(selectedItems.size())), getString(R.string.warning_ok), getString(R.string.warning_cancel));
				delDialog.showImmersive();
				delDialog.listener = new WarningDialog.ButtonListener() {
					@Override
					public void onOk() {
						// deleteRecords also removes the entries from items. isGetSysFile is true
						// when any deleted top-level entry carried the selected flag, and in that
						// case the camera screen is told to refresh.
						boolean isGetSysFile = deleteRecords(selectedItems);
						selectedItems.clear();
						adapter.notifyDataSetChanged();
						if (items.size() <= 0) {
							emptyView.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
						}
						if (isGetSysFile) {
							Intent intent = new Intent(CameraActivity.ACTION_REFRESH);
							sendBroadcast(intent);
						}
						// Runs the iv_select case, which flips select mode and swaps the menus
						// back.
						selectToggle.performClick();
					}

					@Override
					public void onCancel() {

					}
				};
				break;
			case R.id.tv_copy:
				if (selectedItems.size() <= 0) {
					CustomToast.showToast(getString(R.string.customtoast_no_pic));
					return;
				}
				// This local list of dialog entries shadows the items field for the rest of this
				// case.
				List<Integer> items = new ArrayList<>();
				items.add(R.string.complete_copy);
				items.add(R.string.complete_move);
				items.add(R.string.warning_cancel);
				CompleteDialog dialog2 = new CompleteDialog(this, items, null);
				dialog2.show();
				dialog2.listener = new CompleteDialog.CompleteListener() {

					@Override
					public void onItemClick(int id) {
						// Cancel is filtered out explicitly. Copy gives EXTRA_INT_TYPE 1 and move
						// gives 0. The target screen receives dir id 0 and the selected
						// processIds, and this screen finishes.
						if (id == R.string.warning_cancel) return;
						Intent intent = new Intent(FolderActivity.this, MoveOrCopyActivity.class);
						intent.putExtra("EXTRA_INT_DIR_ID", 0);
						ArrayList<Integer> list = new ArrayList<>();
						for (int i = 0; i < selectedItems.size(); i++) {
							list.add(selectedItems.get(i).processId);
						}
						intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS", list);
						intent.putExtra("EXTRA_INT_TYPE", id != R.string.complete_move ? 1 : 0);
						startActivity(intent);
						finish();
					}
				};
				break;
			case R.id.tv_puzzle:
				// Passes the selected processIds in selection order, together with the current
				// folder id.
				ArrayList<Integer> integers = new ArrayList<>();
				for (int i = 0; i < selectedItems.size(); i++) {
					integers.add(selectedItems.get(i).processId);
				}
				Intent puzzleIntent = new Intent(this, PuzzleActivity.class);
				puzzleIntent.putExtra("EXTRA_INT_DIR_ID", parentId);
				puzzleIntent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", integers);
				startActivity(puzzleIntent);
				break;
			case R.id.iv_recover:
				// The recycle screen replaces this one and is scoped to the current folder.
				Intent recoverIntent = new Intent(this, RecoverActivity.class);
				recoverIntent.putExtra("EXTRA_INT_DIR_ID", parentId);
				startActivity(recoverIntent);
				finish();
				break;
			case R.id.tv_all_doc:
				// Renames the current folder from the path header; when no record exists for
				// parentId, the click ends without a dialog.
				FileDao dao2 = new FileDao(this);
				dao2.open();
				final ScanProcess process = dao2.getFileById(parentId);
				dao2.close();
				if (process == null) {
					return;
				}
				InputDialog inputDialog = new InputDialog(this, "", getString(R.string.input_name), process.name, getString(R.string.warning_cancel), getString(R.string.warning_ok));
				inputDialog.show();
				inputDialog.confirmListener = new InputDialog.ConfirmListener() {
					@Override
					public void onConfirm(String name) {
						// An empty name is replaced by a locale-dependent prefix followed by the
						// current time in yyyy-MM-dd HH.mm.ss form.
						long createTime = System.currentTimeMillis();
						SimpleDateFormat sdf = DateUtil.createChinaFormat("yyyy-MM-dd HH.mm.ss");
						if (TextUtils.isEmpty(name)) {
							name = (DeviceUtils.isChineseLocale() ? "\u65b0\u6587\u4ef6 " : "New File ") + sdf.format(new Date(createTime));
						}
						FileDao dao = new FileDao(FolderActivity.this);
						dao.open();
						ContentValues values = new ContentValues();
						// pushed is reset to 0, so the adapter shows the grey cloud icon for this
						// record again; updateTime moves to now.
						values.put("name", name);
						values.put("pushed", 0);
						values.put("updateTime", System.currentTimeMillis());
						dao.updateById(values, process.processId);
						// The path is rebuilt with the still-open dao after the update, so the
						// header shows the new name.
						String path = buildFolderPath(dao);
						dao.close();
						process.name = name;
						allDocView.setText(path);
						// Requests HandleService work type 5 for the renamed record.
						Intent intent = new Intent(FolderActivity.this, HandleService.class);
						intent.putExtra("type", 5);
						intent.putExtra("id", process.processId);
						startService(intent);
					}
				};
				break;
		}
	}

	/**
	 * Marks each entry deleted, drops it from items and, for folders, recurses into listChildren,
	 * with each level opening its own FileDao. Returns true when any entry of the given list has
	 * the selected flag; the recursive call's result is discarded, so children do not count toward
	 * it.
	 */
	private boolean deleteRecords(List<ScanProcess> items) {
		FileDao dao = new FileDao(this);
		dao.open();
		boolean getSysFile = false;
		for (int i = 0; i < items.size(); i++) {
			ScanProcess delItem = items.get(i);
			dao.markDeleted(delItem.processId);
			// Removal relies on ScanProcess equality; children reached by recursion are removed
			// from items only if they are also listed there.
			this.items.remove(delItem);
			if (!getSysFile && delItem.selected) {
				getSysFile = true;
			}
			if (delItem.directory == 1) {
				List<ScanProcess> list = dao.listChildren(delItem.processId);
				deleteRecords(list);
			}
		}
		dao.close();
		return getSysFile;
	}

	@Override
	public void onBackPressed() {
		if (parentId == 0) {
			Intent intent = new Intent(ACTION_CAMERA_DIR_CHANGE);
			intent.putExtra("EXTRA_INT_PARENTID", parentId);
			sendBroadcast(intent);
			finish();
			return;
		}
		FileDao dao = new FileDao(this);
		dao.open();
		ScanProcess process = dao.getFileById(parentId);
		// A missing record falls back to the root; Integer.valueOf throws if the stored parentId
		// is not numeric.
		String grandParentId = (process == null) ? "0" : process.parentId;
		dao.close();
		Intent intent = new Intent(this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID", Integer.valueOf(grandParentId));
		intent.putExtra("EXTRA_INT_PARENTID_POS", parentId);
		if (scrollOffsets == null) {
			scrollOffsets = new HashMap<>();
		}
		// Drops the offset recorded for the folder being left. The parent's own offset, stored
		// when this folder was opened, stays in the map for the new activity to use.
		scrollOffsets.remove(parentId);
		intent.putExtra("EXTRA_HASH_OFFSET", scrollOffsets);
		startActivity(intent);
		// Replaces the default transition with a fade-out animation of this screen.
		overridePendingTransition(0, R.anim.welcome_fade_away);
		finish();
	}

	/**
	 * 由当前目录向上拼出 "全部文档 > ... > 当前目录" 形式的路径
	 */
	private String buildFolderPath(FileDao dao) {
		// Walks parent links upward and prepends each name. Example: parentId is 9, record 9 is
		// named B with parentId 5, and record 5 is named A with parentId 0; the loop builds A > B
		// and the method returns the folder_all_doc string followed by ' > A > B'.
		int dirId = this.parentId;
		if (dirId != 0) {
			String empty = "";
			String path = "";
			// The loop ends at the root (0), at a missing record, or when parsing a parentId
			// throws; in the last two cases the path built so far is kept.
			while (dirId != 0) {
				try {
					ScanProcess process = dao.getFileById(dirId);
					if (process != null) {
						String name = process.name;
						if (TextUtils.isEmpty(name)) {
							if (DeviceUtils.isChineseLocale()) {
								// An empty folder name is shown as a locale-dependent placeholder.
								name = "\u672a\u547d\u540d";
							} else {
								name = "Not Named";
							}
						}
						path = name + (TextUtils.isEmpty(path) ? "" : " > ") + path;
						dirId = Integer.parseInt(process.parentId);
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			return getString(R.string.folder_all_doc) + (!TextUtils.isEmpty(path) ? " > " : empty) + path;
		}
		return getString(R.string.folder_all_doc);
	}

	/**
	 * Exports each page through ScanImageUtil and returns the resulting files in selection order,
	 * expanding folders depth-first. It runs on the executor thread and posts progress text to
	 * progressDialog after every page. No watermark is added when the caller asks to skip it, for
	 * VIP users, or for the other package.
	 */
	private List<File> exportFiles(ShareDialog2.ReduceOption option, List<ScanProcess> list, boolean skipWatermark) {
		List<File> files = new ArrayList<>();
		// IS_OVER_ACTION is held for the whole export. The recursive call for folder children
		// re-enters it on the same thread, which Java monitors allow.
		synchronized (StringUtils.IS_OVER_ACTION) {
			ScanImageUtil util = new ScanImageUtil();
			boolean addWatermark = !skipWatermark && !ScanUtils.isVip() && !ScanUtils.isOtherPackage();
			for (int i = 0; i < list.size(); i++) {
				ScanProcess process = list.get(i);
				if (process.directory != 1) {
					util.exportPage(process, option, false, addWatermark ? ScanImageUtil.WaterType.Normal : null);
					String path;
					// With the original option and no watermark, the handled file itself is used.
					// Otherwise the file written by exportPage at dataPath is used. Items with
					// an empty path are left out of the result.
					if (option == ShareDialog2.originOption && !addWatermark) {
						path = process.handlePath;
					} else {
						path = process.dataPath;
					}
					if (!TextUtils.isEmpty(path)) {
						files.add(new File(path));
					}
					// Example: a selection of two pages and then one folder holding four pages
					// starts with processCount 3. When the folder is reached the count becomes 3 -
					// 1 + 4 = 6, so the texts run 1/3, 2/3, then 3/6 through 6/6.
					final String progress = (++exportedCount) + "/" + processCount;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage(getString(R.string.camera_process_hint, progress));
						}
					});
				} else {
					// 目录：展开其子项并修正总数
					FileDao dao = new FileDao(this);
					dao.open();
					List<ScanProcess> children = dao.listChildren(process.processId);
					// The folder, counted as one page, is replaced by its direct children; nested
					// folders adjust the count again when the recursion reaches them.
					processCount = processCount - 1 + children.size();
					files.addAll(exportFiles(option, children, skipWatermark));
					dao.close();
				}
			}
		}
		return files;
	}

	/**
	 * Loads the folder's entries and header path off the main thread. The constructor runs on the
	 * creating thread and shows loadingDialog before the thread starts.
	 */
	class LoadDirThread extends Thread {

		public LoadDirThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			FileDao dao = new FileDao(FolderActivity.this);
			dao.open();
			final List<ScanProcess> list = dao.listFiles(parentId, true);
			final String path = buildFolderPath(dao);
			dao.close();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					allDocView.setText(path);
					// Requests HandleService work type 2 for this folder before the list is
					// merged.
					Intent intent = new Intent(FolderActivity.this, HandleService.class);
					intent.putExtra("parentId", parentId);
					intent.putExtra("type", 2);
					startService(intent);
					// Uses the same lock as ActionReceiver's reload. When items already has
					// entries, for example because a receiver reload finished first, this result
					// is dropped, and a null result is dropped too; the loading dialog, header and
					// service request above are handled either way.
					synchronized (StringUtils.INIT_FOLD_ACTION) {
						if (list == null || items.size() > 0) {
							return;
						}
						items.addAll(list);
						adapter.notifyDataSetChanged();
						if (items.size() <= 0) {
							emptyView.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
						}
						// The scroll waits for the first layout after the data change, when row
						// positions exist; the listener removes itself so it runs only once.
						recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								ViewUtil.removeOnGlobalLayoutListener(recyclerView, this);
								// Finds the entry whose processId equals parentPosition and
								// scrolls it to the offset stored for this folder, or to the top
								// (offset 0) when none is stored.
								if (parentPosition != -1) {
									for (int i = 0; i < items.size(); i++) {
										ScanProcess process = items.get(i);
										if (process.processId == parentPosition) {
											if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
												int offset = 0;
												Integer off;
												if (scrollOffsets != null && scrollOffsets.containsKey(parentId)
														&& (off = scrollOffsets.get(parentId)) != null) {
													offset = off;
												}
												linearLayoutManager.scrollToPositionWithOffset(i, offset);
											}
											break;
										}
									}
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Loads one row's thumbnail on its own thread. The view's tag holds the latest loader for that
	 * view, so a result meant for a recycled view is discarded.
	 */
	final class ThumbLoadThread extends Thread {

		private ImageView thumbView;
		private ScanProcess item;

		public ThumbLoadThread(ImageView thumbView, ScanProcess item) {
			this.thumbView = thumbView;
			this.item = item;
			thumbView.setImageBitmap(null);
		}

		@Override
		public void run() {
			// Tries the handled image at 100dp first; if that fails, it downloads a thumbnail and
			// decodes it at 300dp unless downloadThumbnail reported a message, leaving the bitmap
			// null in that case.
			Bitmap bitmap = item.getHandleBitmap(DeviceUtils.dpToPx(100), DeviceUtils.dpToPx(100));
			if (bitmap == null) {
				ScanImageUtil util = new ScanImageUtil();
				final List<String> messages = new ArrayList<>();
				String path = util.downloadThumbnail(item, messages);
				if (messages.size() <= 0) {
					bitmap = ImageUtils.decodeBitmapFill(path, DeviceUtils.dpToPx(300), DeviceUtils.dpToPx(300));
				}
			}
			final Bitmap result = bitmap;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A later bind may have replaced the tag; the bitmap is applied only when the
					// tag is null or the tagged loader is for the same processId.
					ThumbLoadThread loadThread = (ThumbLoadThread) thumbView.getTag();
					if (loadThread != null && item.processId != loadThread.item.processId) {
						return;
					}
					thumbView.setImageBitmap(result);
				}
			});
		}
	}

	/**
	 * Three columns with vertical orientation; FolderItemDecoration handles exactly three column
	 * indexes.
	 */
	public class MyGridLayoutManager extends GridLayoutManager {

		public MyGridLayoutManager() {
			super(FolderActivity.this, 3);
			setOrientation(1);
		}
	}

	/**
	 * Vertical list; LoadDirThread and onBackPressed restore positions through this manager.
	 */
	public class MyLinearLayoutManager extends LinearLayoutManager {

		public MyLinearLayoutManager() {
			super(FolderActivity.this);
			setOrientation(1);
		}
	}

	/**
	 * Adds spacing around list rows (types 0 and 2) and grid cells (types 1 and 3).
	 */
	public final class FolderItemDecoration extends RecyclerView.ItemDecoration {

		int outerSpacing = DeviceUtils.dpToPx(5);
		int innerSpacing = DeviceUtils.dpToPx(0);
		private int leftColumnPad, middleColumnPad;

		public FolderItemDecoration() {
			// Example with outerSpacing 15 px and innerSpacing 0: leftColumnPad = (0 - 15) / 3 =
			// -5 and middleColumnPad = 15 / 3 = 5. The horizontal insets then sum to 10 px in
			// every column (15 + -5, 5 + 5, -5 + 15), so all three cells have the same width.
			leftColumnPad = (int) ((innerSpacing * 2 - outerSpacing) / 3.0f);
			middleColumnPad = (int) ((innerSpacing + outerSpacing) / 3.0f);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int pos = parent.getChildAdapterPosition(view);
			int type = adapter.getItemViewType(pos);
			int topPad = 0, rightPad = 0, bottomPad = 0, leftPad = 0;
			switch (type) {
				case 0:
				case 2:
					int size = parent.getAdapter().getItemCount();
					int last = DeviceUtils.dpToPx(5);
					// List rows get a 1 px bottom gap as a divider; only the last row, when it is
					// not also the first, gets 5dp instead.
					if (pos == 0 || pos != size - 1) {
						outRect.set(0, 0, 0, 1);
					} else {
						outRect.set(0, 0, 0, last);
					}
					break;
				case 1:
				case 3:
					int rowSize = ((MyGridLayoutManager) parent.getLayoutManager()).getSpanCount();
					boolean isLast = false;
					int childPos = parent.getChildAdapterPosition(view);
					int itemCount = parent.getAdapter().getItemCount();
					// isLast marks cells in the bottom row. With 3 spans and 7 items, 7 % 3 = 1
					// and only position 6 qualifies (6 >= 7 / 3 * 3); with 6 items, positions 3 to
					// 5 qualify (6 - pos <= 3).
					if (itemCount % rowSize == 0 && itemCount - childPos <= rowSize
							|| itemCount % rowSize != 0 && childPos >= itemCount / rowSize * rowSize) {
						isLast = true;
					}
					boolean isFirst = false;
					if (childPos < rowSize) {
						isFirst = true;
					}
					// Column index within the row; a fourth or later column would get no offsets.
					childPos = childPos % rowSize;
					if (childPos == 0) {
						leftPad = outerSpacing;
						rightPad = leftColumnPad;
						// innerSpacing is applied vertically between rows, with none above the
						// first row and, below the rows, only under the last one.
						bottomPad = isLast ? innerSpacing : 0;
						topPad = isFirst ? 0 : innerSpacing;
					} else if (childPos == 1) {
						leftPad = middleColumnPad;
						rightPad = middleColumnPad;
						bottomPad = isLast ? innerSpacing : 0;
						topPad = isFirst ? 0 : innerSpacing;
					} else if (childPos == 2) {
						leftPad = leftColumnPad;
						rightPad = outerSpacing;
						bottomPad = isLast ? innerSpacing : 0;
						topPad = isFirst ? 0 : innerSpacing;
					} else {
						return;
					}
					outRect.set(leftPad, topPad, rightPad, bottomPad);
					break;
			}
		}
	}

	/**
	 * Binds items as four view types chosen by viewMode and the directory flag. File rows load
	 * thumbnails with ThumbLoadThread, and folder rows show a child count read from FileDao.
	 */
	final class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Bitmap themeCloudBitmap;
		private Bitmap grayCloudBitmap;
		private int width;

		public FolderAdapter() {
			// The cloud icons are tinted once: theme colour for pushed records and light grey for
			// unpushed ones.
			themeCloudBitmap = ImageUtils.createTintedResourceBitmap(R.drawable.folder_cloud, ThemeColors.getThemeColor());
			grayCloudBitmap = ImageUtils.createTintedResourceBitmap(R.drawable.folder_cloud, 0xffe5e5e5);
			width = DeviceUtils.getScreenWidth();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			StateListDrawable sld;
			switch (viewType) {
				case 0:
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
					holder = new ListFileHolder(view);
					sld = ImageUtils.createRoundedSelector(0xffffffff, 0xfff0f0f0, null, android.R.attr.state_pressed);
					ViewUtil.setBackground(((ListFileHolder) holder).itemView, sld);
					int cornerRadiusDp = DeviceUtils.dpToPx(8);
					int strokeWidthDp = DeviceUtils.dpToPx(5);
					// Eight radii: an x and y pair for each corner.
					float array[] = new float[]{cornerRadiusDp, cornerRadiusDp, cornerRadiusDp, cornerRadiusDp, cornerRadiusDp, cornerRadiusDp, cornerRadiusDp, cornerRadiusDp};
					sld = ImageUtils.createStrokedSelector(0xfff0f0f0, strokeWidthDp, 0xffffff, 0xffffff, array);
					ViewUtil.setBackground(((ListFileHolder) holder).edgeView, sld);

					sld = ImageUtils.createFolderSelector();
					((ListFileHolder) holder).selectView.setImageDrawable(sld);
					boolean isHighDensity = DeviceUtils.isHighDensity();
					((ListFileHolder) holder).nameView.setTextSize(isHighDensity ? 13 : 14);
					((ListFileHolder) holder).timeView.setTextSize(isHighDensity ? 10 : 11);
					break;
				case 1:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_grid, parent, false);
					holder = new GridFileHolder(view);
					sld = ImageUtils.createStrokedSelector(0xffffffff, DeviceUtils.dpToPx(5), 0xfff0f0f0, 0xffc8c8c8, new float[]{DeviceUtils.dpToPx(8)});
					ViewUtil.setBackground(((GridFileHolder) holder).itemView, sld);

					int cornerRadius = DeviceUtils.dpToPx(8);
					strokeWidthDp = DeviceUtils.dpToPx(5);
					// Only the first two corners get a radius for the grid file edge.
					float fArray[] = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
					sld = ImageUtils.createStrokedSelector(0xffffffff, strokeWidthDp, 0xffffff, 0xffffff, fArray);
					ViewUtil.setBackground(((GridFileHolder) holder).edgeView, sld);

					sld = ImageUtils.createRoundedSelector(0xfff0f0f0, 0xffc8c8c8, new float[]{0}, android.R.attr.state_pressed);
					ViewUtil.setBackground(((GridFileHolder) holder).nameLayout, sld);

					// Cell width is a third of the screen after the outer and inner spacing, and
					// the picture area is 1 / 1.2 of that width. For a 1080 px screen with 15 px
					// outer and 0 inner spacing: (1080 - 30 - 0) / 3 = 350 px wide and 350 / 1.2 =
					// 291 px high.
					int calculateWidth = (int) ((width - (itemDecoration.outerSpacing * 2) - (itemDecoration.innerSpacing * 2.0f)) / 3.0f);
					int h = (int) (calculateWidth * 1.0f / 1.2);
					((GridFileHolder) holder).itemView.getLayoutParams().width = calculateWidth;
					((GridFileHolder) holder).picLayout.getLayoutParams().height = h;

					sld = ImageUtils.createFolderSelector();
					((GridFileHolder) holder).selectView.setImageDrawable(sld);

					isHighDensity = DeviceUtils.isHighDensity();
					((GridFileHolder) holder).nameView.setTextSize(isHighDensity ? 12 : 13);
					((GridFileHolder) holder).timeView.setTextSize(isHighDensity ? 10 : 11);
					break;
				case 2:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
					holder = new ListDirHolder(view);
					sld = ImageUtils.createRoundedSelector(0xffffffff, 0xfff0f0f0, null, android.R.attr.state_pressed);
					ViewUtil.setBackground(((ListDirHolder) holder).itemView, sld);

					sld = ImageUtils.createFolderSelector();
					((ListDirHolder) holder).selectView.setImageDrawable(sld);
					isHighDensity = DeviceUtils.isHighDensity();
					((ListDirHolder) holder).nameView.setTextSize(isHighDensity ? 13 : 14);
					((ListDirHolder) holder).timeView.setTextSize(isHighDensity ? 10 : 11);
					((ListDirHolder) holder).countView.setTextSize(isHighDensity ? 10 : 11);
					break;
				case 3:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_grid_dir, parent, false);
					holder = new GridDirHolder(view);
					sld = ImageUtils.createStrokedSelector(0xffffffff, DeviceUtils.dpToPx(5), 0xfff0f0f0, 0xffc8c8c8, new float[]{DeviceUtils.dpToPx(8)});
					ViewUtil.setBackground(((GridDirHolder) holder).itemView, sld);

					calculateWidth = (int) ((width - (itemDecoration.outerSpacing * 2) - (itemDecoration.innerSpacing * 2.0f)) / 3.0f);
					h = (int) (calculateWidth * 1.0f / 1.2);
					((GridDirHolder) holder).itemView.getLayoutParams().width = calculateWidth;
					((GridDirHolder) holder).picView.getLayoutParams().height = h;

					sld = ImageUtils.createFolderSelector();
					((GridDirHolder) holder).selectView.setImageDrawable(sld);

					isHighDensity = DeviceUtils.isHighDensity();
					((GridDirHolder) holder).nameView.setTextSize(isHighDensity ? 12 : 13);
					((GridDirHolder) holder).timeView.setTextSize(isHighDensity ? 10 : 11);
					((GridDirHolder) holder).countView.setTextSize(isHighDensity ? 10 : 11);
					break;
			}
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0;
			switch (viewMode) {
				case 0:
					ScanProcess item = items.get(position);
					if (item.directory != 0) {
						type = 3;
					} else {
						type = 1;
					}
					break;
				case 1:
					item = items.get(position);
					if (item.directory == 0) {
						type = 0;
					} else {
						type = 2;
					}
					break;
			}
			return type;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ScanProcess item = items.get(position);
			ScanProcess process = item;
			SimpleDateFormat sdf = DateUtil.createChinaFormat("yyyy/MM/dd");
			SimpleDateFormat sdf2 = DateUtil.createChinaFormat("HH:mm");
			// The date and time shown in every row come from createTime.
			long updateTime = process.createTime;
			Date date = new Date(updateTime);
			String fileTime = sdf.format(date);
			String time = sdf2.format(date);
			int type = getItemViewType(position);
			boolean needReloadImage = false;
			ImageView imageView = null;
			switch (type) {
				case 0:
					imageView = ((ListFileHolder) holder).picView;
					ScanProcess temp = item;
					if (temp.pushed == 0) {
						((ListFileHolder) holder).pushedView.setImageBitmap(grayCloudBitmap);
					} else {
						((ListFileHolder) holder).pushedView.setImageBitmap(themeCloudBitmap);
					}
					((ListFileHolder) holder).nameView.setText(item.name);
					((ListFileHolder) holder).timeView.setText(fileTime + "\n" + time);
					((ListFileHolder) holder).selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
					((ListFileHolder) holder).selectView.setSelected(selectedItems.contains(temp));
					// A checked item draws its mark with no padding, and an unchecked one is inset
					// by 3dp on each side.
					int pad = DeviceUtils.dpToPx(3);
					if (selectedItems.contains(temp)) {
						((ListFileHolder) holder).selectView.setPadding(0, 0, 0, 0);
					} else {
						((ListFileHolder) holder).selectView.setPadding(pad, pad, pad, pad);
					}
					((ListFileHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is read at click time instead of being captured at
							// bind, because inserts and deletes shift positions without rebinding
							// every row; a negative value means the view no longer has an adapter
							// position.
							int pos = recyclerView.getChildAdapterPosition(v);
							if (pos < 0) {
								return;
							}
							if (selectToggle.isSelected()) {
								ScanProcess temp = items.get(pos);
								// In select mode a tap toggles membership and refreshes only this
								// row's mark, not the whole list.
								if (selectedItems.contains(temp)) {
									selectedItems.remove(temp);
								} else {
									selectedItems.add(temp);
								}
								RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
								if (holder != null) {
									ImageView selectView = null;
									if (holder instanceof ListFileHolder) {
										selectView = ((ListFileHolder) holder).selectView;
									} else if (holder instanceof ListDirHolder) {
										selectView = ((ListDirHolder) holder).selectView;
									} else if (holder instanceof GridFileHolder) {
										selectView = ((GridFileHolder) holder).selectView;
									} else if (holder instanceof GridDirHolder) {
										selectView = ((GridDirHolder) holder).selectView;
									}
									if (selectView != null) {
										ScanProcess posItem = items.get(pos);
										selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
										selectView.setSelected(selectedItems.contains(posItem));
										int pad = DeviceUtils.dpToPx(3);
										if (selectedItems.contains(posItem)) {
											selectView.setPadding(0, 0, 0, 0);
										} else {
											selectView.setPadding(pad, pad, pad, pad);
										}
									}
								}
							} else {
								// Outside select mode a file opens HandleActivity with this screen
								// as origin, the item's id and the current folder id.
								Intent intent = new Intent(FolderActivity.this, HandleActivity.class);
								intent.putExtra("origin", FolderActivity.class.getName());
								intent.putExtra("id", item.processId);
								intent.putExtra("dirId", parentId);
								startActivity(intent);
							}
						}
					});
					break;
				case 1:
					// The grid file cell follows the same steps as the list file row, using the
					// grid holder's views.
					GridFileHolder ghd = (GridFileHolder) holder;
					imageView = ghd.picView;
					ScanProcess temp2 = item;
					if (temp2.pushed == 0) {
						ghd.pushedView.setImageBitmap(grayCloudBitmap);
					} else {
						ghd.pushedView.setImageBitmap(themeCloudBitmap);
					}
					ghd.nameView.setText(item.name);
					ghd.timeView.setText(fileTime + "\n" + time);
					ghd.selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
					ghd.selectView.setSelected(selectedItems.contains(temp2));
					pad = DeviceUtils.dpToPx(3);
					if (selectedItems.contains(temp2)) {
						ghd.selectView.setPadding(0, 0, 0, 0);
					} else {
						ghd.selectView.setPadding(pad, pad, pad, pad);
					}
					ghd.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = recyclerView.getChildAdapterPosition(v);
							if (pos < 0) {
								return;
							}
							if (selectToggle.isSelected()) {
								ScanProcess temp = items.get(pos);
								if (selectedItems.contains(temp)) {
									selectedItems.remove(temp);
								} else {
									selectedItems.add(temp);
								}
								RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
								if (holder != null) {
									ImageView selectView = null;
									if (holder instanceof ListFileHolder) {
										selectView = ((ListFileHolder) holder).selectView;
									} else if (holder instanceof ListDirHolder) {
										selectView = ((ListDirHolder) holder).selectView;
									} else if (holder instanceof GridFileHolder) {
										selectView = ((GridFileHolder) holder).selectView;
									} else if (holder instanceof GridDirHolder) {
										selectView = ((GridDirHolder) holder).selectView;
									}
									if (selectView != null) {
										ScanProcess posItem = items.get(pos);
										selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
										selectView.setSelected(selectedItems.contains(posItem));
										int pad = DeviceUtils.dpToPx(3);
										if (selectedItems.contains(posItem)) {
											selectView.setPadding(0, 0, 0, 0);
										} else {
											selectView.setPadding(pad, pad, pad, pad);
										}
									}
								}
							} else {
								Intent intent = new Intent(FolderActivity.this, HandleActivity.class);
								intent.putExtra("origin", FolderActivity.class.getName());
								intent.putExtra("id", item.processId);
								intent.putExtra("dirId", parentId);
								startActivity(intent);
							}
						}
					});
					break;
				case 2:
					ListDirHolder ldh = (ListDirHolder) holder;
					ldh.nameView.setText(item.name);
					FileDao dao = new FileDao(FolderActivity.this);
					dao.open();
					// Shows the larger of the stored child count and pageNumber; for example, 3
					// children with pageNumber 5 shows 5.
					int count = dao.countChildren(item.processId);
					dao.close();
					int itemPN = item.pageNumber;
					int tempCount = Math.max(count, itemPN);
					ldh.countView.setText(String.valueOf(tempCount));
					ldh.timeView.setText(fileTime + "\n" + time);
					ldh.selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
					ldh.selectView.setSelected(selectedItems.contains(process));
					pad = DeviceUtils.dpToPx(3);
					if (selectedItems.contains(process)) {
						ldh.selectView.setPadding(0, 0, 0, 0);
					} else {
						ldh.selectView.setPadding(pad, pad, pad, pad);
					}
					ldh.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = recyclerView.getChildAdapterPosition(v);
							if (pos < 0) {
								return;
							}
							if (selectToggle.isSelected()) {
								ScanProcess temp = items.get(pos);
								if (selectedItems.contains(temp)) {
									selectedItems.remove(temp);
								} else {
									selectedItems.add(temp);
								}
								RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
								if (holder != null) {
									ImageView selectView = null;
									if (holder instanceof ListFileHolder) {
										selectView = ((ListFileHolder) holder).selectView;
									} else if (holder instanceof ListDirHolder) {
										selectView = ((ListDirHolder) holder).selectView;
									} else if (holder instanceof GridFileHolder) {
										selectView = ((GridFileHolder) holder).selectView;
									} else if (holder instanceof GridDirHolder) {
										selectView = ((GridDirHolder) holder).selectView;
									}
									if (selectView != null) {
										ScanProcess posItem = items.get(pos);
										selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
										selectView.setSelected(selectedItems.contains(posItem));
										int pad = DeviceUtils.dpToPx(3);
										if (selectedItems.contains(posItem)) {
											selectView.setPadding(0, 0, 0, 0);
										} else {
											selectView.setPadding(pad, pad, pad, pad);
										}
									}
								}
							} else {
								ScanProcess dir = items.get(pos);
								// A nonzero pageNumber resets subCount to 0 in the database before
								// the folder is opened.
								if (dir.pageNumber != 0) {
									FileDao dao = new FileDao(FolderActivity.this);
									dao.open();
									ContentValues values = new ContentValues();
									values.put("subCount", 0);
									dao.updateById(values, dir.processId);
									dao.close();
								}
								Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
								intent.putExtra("EXTRA_INT_PARENTID", dir.processId);
								int[] outLocation = new int[2];
								recyclerView.getLocationInWindow(outLocation);
								int[] itemLocation = new int[2];
								v.getLocationInWindow(itemLocation);

								// Pixel distance from the list's top to the tapped row, stored
								// under the current folder so this level can restore it when the
								// user comes back through onBackPressed.
								int offset = itemLocation[1] - outLocation[1];
								if (scrollOffsets == null) {
									scrollOffsets = new HashMap<>();
								}
								scrollOffsets.put(parentId, offset);
								intent.putExtra("EXTRA_HASH_OFFSET", scrollOffsets);
								startActivity(intent);
								overridePendingTransition(0, R.anim.welcome_fade_away);
								finish();
							}
						}
					});
					break;
				case 3:
					GridDirHolder gdh = (GridDirHolder) holder;
					gdh.nameView.setText(item.name);
					FileDao dao2 = new FileDao(FolderActivity.this);
					dao2.open();
					int count2 = dao2.countChildren(item.processId);
					dao2.close();
					int itemPN2 = item.pageNumber;
					int tempCount2 = Math.max(count2, itemPN2);
					gdh.countView.setText(String.valueOf(tempCount2));
					gdh.timeView.setText(fileTime + "\n" + time);
					gdh.selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
					gdh.selectView.setSelected(selectedItems.contains(process));
					pad = DeviceUtils.dpToPx(3);
					if (selectedItems.contains(process)) {
						gdh.selectView.setPadding(0, 0, 0, 0);
					} else {
						gdh.selectView.setPadding(pad, pad, pad, pad);
					}
					gdh.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = recyclerView.getChildAdapterPosition(v);
							if (pos < 0) {
								return;
							}
							if (selectToggle.isSelected()) {
								ScanProcess temp = items.get(pos);
								if (selectedItems.contains(temp)) {
									selectedItems.remove(temp);
								} else {
									selectedItems.add(temp);
								}
								RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
								if (holder != null) {
									ImageView selectView = null;
									if (holder instanceof ListFileHolder) {
										selectView = ((ListFileHolder) holder).selectView;
									} else if (holder instanceof ListDirHolder) {
										selectView = ((ListDirHolder) holder).selectView;
									} else if (holder instanceof GridFileHolder) {
										selectView = ((GridFileHolder) holder).selectView;
									} else if (holder instanceof GridDirHolder) {
										selectView = ((GridDirHolder) holder).selectView;
									}
									if (selectView != null) {
										ScanProcess posItem = items.get(pos);
										selectView.setVisibility(selectToggle.isSelected() ? View.VISIBLE : View.GONE);
										selectView.setSelected(selectedItems.contains(posItem));
										int pad = DeviceUtils.dpToPx(3);
										if (selectedItems.contains(posItem)) {
											selectView.setPadding(0, 0, 0, 0);
										} else {
											selectView.setPadding(pad, pad, pad, pad);
										}
									}
								}
							} else {
								ScanProcess dir = items.get(pos);
								if (dir.pageNumber != 0) {
									FileDao dao = new FileDao(FolderActivity.this);
									dao.open();
									ContentValues values = new ContentValues();
									values.put("subCount", 0);
									dao.updateById(values, dir.processId);
									dao.close();
								}
								// The grid-mode folder tap records no offset and passes no offset
								// map.
								Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
								intent.putExtra("EXTRA_INT_PARENTID", dir.processId);
								startActivity(intent);
								finish();
							}
						}
					});
					break;
			}
			((RecyclerView.ViewHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Shows a menu with delete, rename and, for entries without the selected flag,
					// add to workspace. Returning true consumes the press so no click follows it.
					final int pos = recyclerView.getChildAdapterPosition(v);
					if (pos < 0) {
						return true;
					}
					final ScanProcess item = items.get(pos);
					List<Integer> itemIds = new ArrayList<>();
					itemIds.add(R.string.middlemenu_del);
					itemIds.add(R.string.middlemenu_rename);
					//未加入工作区的文件/文件夹显示[加入工作区]选项
					if (!item.selected) {
						itemIds.add(R.string.middlemenu_into_workspace);
					}
					MiddleMenuDialog middleMenuDialog = new MiddleMenuDialog(itemIds, FolderActivity.this, true);
					middleMenuDialog.show();
					middleMenuDialog.itemClickListener = new MiddleMenuDialog.ItemClickListener() {
						@Override
						public void onItemSelected(int itemId) {
							switch (itemId) {
								case R.string.middlemenu_rename:
									InputDialog inputDialog = new InputDialog(FolderActivity.this, "", getString(R.string.input_name), item.name, getString(R.string.warning_cancel), getString(R.string.warning_ok));
									inputDialog.show();
									inputDialog.confirmListener = new InputDialog.ConfirmListener() {
										@Override
										public void onConfirm(String name) {
											// The entry is read again at pos on confirm; the
											// fields written match those of the header rename in
											// onClick.
											final ScanProcess process = items.get(pos);
											long createTime = System.currentTimeMillis();
											SimpleDateFormat sdf = DateUtil.createChinaFormat("yyyy-MM-dd HH.mm.ss");
											if (TextUtils.isEmpty(name)) {
												name = (DeviceUtils.isChineseLocale() ? "\u65b0\u6587\u4ef6 " : "New File ") + sdf.format(new Date(createTime));
											}
											FileDao dao = new FileDao(FolderActivity.this);
											dao.open();
											ContentValues values = new ContentValues();
											values.put("name", name);
											values.put("pushed", 0);
											values.put("updateTime", System.currentTimeMillis());
											dao.updateById(values, process.processId);
											dao.close();
											process.name = name;

											adapter.notifyItemChanged(pos);

											Intent intent = new Intent(FolderActivity.this, HandleService.class);
											intent.putExtra("type", 5);
											intent.putExtra("id", process.processId);
											startService(intent);
										}
									};
									break;
								case R.string.middlemenu_del:
									WarningDialog warningDialog = new WarningDialog(FolderActivity.this, getString(R.string.warning_hint), getString(R.string.warning_del_pic), getString(R.string.warning_ok), getString(R.string.warning_cancel));
									warningDialog.showImmersive();
									warningDialog.listener = new WarningDialog.ButtonListener() {
										@Override
										public void onOk() {
											FileDao dao = new FileDao(FolderActivity.this);
											dao.open();
											// deleteRecords removes the entry together with any
											// folder contents; the camera refresh below depends on
											// the entry's own selected flag.
											deleteRecords(Collections.singletonList(item));
											dao.close();
											adapter.notifyDataSetChanged();
											if (items.size() <= 0) {
												emptyView.setVisibility(View.VISIBLE);
												recyclerView.setVisibility(View.GONE);
											} else {
												emptyView.setVisibility(View.GONE);
												recyclerView.setVisibility(View.VISIBLE);
											}
											//如果删除的是已经放大到相机界面的，则刷新相机界面
											if (item.selected) {
												Intent intent = new Intent(CameraActivity.ACTION_REFRESH);
												sendBroadcast(intent);
											}
										}

										@Override
										public void onCancel() {

										}
									};
									break;
								case R.string.middlemenu_into_workspace:
									// Started as its own thread rather than through the executor;
									// its constructors show loadingDialog.
									new WorkspaceThread(item).start();
									break;
							}
						}
					};
					return true;
				}
			});
			// Folder types set no imageView, so only file rows reach the thumbnail logic.
			if (imageView == null) {
				return;
			}

			// A new load is skipped only when the view's current loader is for an item with the
			// same non-empty fileUrl. A null tag, or an empty or different URL, starts a fresh
			// ThumbLoadThread, and the tag is replaced before that thread starts.
			if (imageView.getTag() != null) {
				String tag = ((ThumbLoadThread) imageView.getTag()).item.fileUrl;
				String itemPath = item.fileUrl;
				if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(itemPath) && tag.equals(itemPath)) {
					needReloadImage = false;
				} else {
					needReloadImage = true;
				}
			} else {
				needReloadImage = true;
			}

			if (needReloadImage) {
				imageView.setImageBitmap(null);
				ThumbLoadThread loadThread = new ThumbLoadThread(imageView, item);
				imageView.setTag(loadThread);
				loadThread.start();
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Views of a list file row; edgeView carries the stroked rounded background.
		 */
		final class ListFileHolder extends RecyclerView.ViewHolder {

			private ImageView picView;
			private ImageView pushedView;
			private ImageView selectView;
			private TextView nameView;
			private TextView timeView;
			private View edgeView;
			public ListFileHolder(View view) {
				super(view);
				picView = (ImageView) view.findViewById(R.id.iv_pic);
				pushedView = (ImageView) view.findViewById(R.id.iv_pushed);
				selectView = (ImageView) view.findViewById(R.id.iv_select);
				nameView = (TextView) view.findViewById(R.id.tv_name);
				timeView = (TextView) view.findViewById(R.id.tv_time);
				edgeView = view.findViewById(R.id.v_edge);
			}
		}

		/**
		 * Views of a grid file cell; picLayout's height is set in onCreateViewHolder from the
		 * computed cell width.
		 */
		final class GridFileHolder extends RecyclerView.ViewHolder {

			private RelativeLayout picLayout;
			private ImageView picView;
			private ImageView pushedView;
			private ImageView selectView;
			private TextView nameView;
			private TextView timeView;
			private View edgeView;
			private LinearLayout nameLayout;
			public GridFileHolder(View view) {
				super(view);
				picLayout = (RelativeLayout) view.findViewById(R.id.rl_pic);
				picView = (ImageView) view.findViewById(R.id.iv_pic);
				pushedView = (ImageView) view.findViewById(R.id.iv_pushed);
				selectView = (ImageView) view.findViewById(R.id.iv_select);
				nameView = (TextView) view.findViewById(R.id.tv_name);
				timeView = (TextView) view.findViewById(R.id.tv_time);
				edgeView = view.findViewById(R.id.v_edge);
				nameLayout = (LinearLayout) view.findViewById(R.id.ll_name);
			}
		}

		/**
		 * Views of a list folder row; countView shows the child count and picView gets no image
		 * during binding.
		 */
		final class ListDirHolder extends RecyclerView.ViewHolder {

			private ImageView picView;
			private ImageView selectView;
			private TextView countView;
			private TextView nameView;
			private TextView timeView;
			public ListDirHolder(View view) {
				super(view);
				picView = (ImageView) view.findViewById(R.id.iv_pic);
				selectView = (ImageView) view.findViewById(R.id.iv_select);
				countView = (TextView) view.findViewById(R.id.tv_count);
				nameView = (TextView) view.findViewById(R.id.tv_name);
				timeView = (TextView) view.findViewById(R.id.tv_time);
			}
		}

		/**
		 * Views of a grid folder cell; picView's height is set in onCreateViewHolder and its image
		 * is not set during binding.
		 */
		final class GridDirHolder extends RecyclerView.ViewHolder {

			private ImageView picView;
			private ImageView selectView;
			private TextView countView;
			private TextView nameView;
			private TextView timeView;
			public GridDirHolder(View view) {
				super(view);
				picView = (ImageView) view.findViewById(R.id.iv_pic);
				selectView = (ImageView) view.findViewById(R.id.iv_select);
				countView = (TextView) view.findViewById(R.id.tv_count);
				nameView = (TextView) view.findViewById(R.id.tv_name);
				timeView = (TextView) view.findViewById(R.id.tv_time);
			}
		}
	}

	/**
	 * Exports the snapshot of the selection, zips the files as zipName.zip in the app's .zip
	 * directory and offers a share sheet whose extra entry saves the archive. It runs as a
	 * Runnable on the executor; the constructor shows progressDialog on the calling thread.
	 */
	final class ZipShareThread extends Thread {

		private ShareDialog2.ReduceOption shareFormat;
		private String zipName;
		/**
		 * Copied when the task is created, so later selection changes do not affect it.
		 */
		private List<ScanProcess> selection = new ArrayList<>(selectedItems);

		public ZipShareThread(ShareDialog2.ReduceOption shareFormat, String zipName) {
			progressDialog.setMessage(getString(R.string.camera_preparing));
			progressDialog.show();
			this.shareFormat = shareFormat;
			this.zipName = zipName;
		}

		@Override
		public void run() {
			// The counters are reset for each export; since the executor runs one task at a time,
			// no other export changes them during this one.
			processCount = selection.size();
			exportedCount = 0;
			final List<File> files = exportFiles(shareFormat, selection, false);
			if (files.size() <= 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.showToast(getString(R.string.customtoast_no_pic));
						progressDialog.dismiss();
					}
				});
				return;
			}
			final File zipFile = new File(FileUtil.getExternalFilesSubDir(".zip"), zipName + ".zip");
			try {
				ZipArchiver.zipFiles(files, zipFile);
			} catch (Exception e) {
				e.printStackTrace();
				zipFile.delete();
			}
			// A failed zip removes the archive. Success is judged by the archive existing with a
			// nonzero length.
			if (!zipFile.exists() || zipFile.length() <= 0L) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.showToast(getString(R.string.customtoast_gen_zip_fail));
						progressDialog.dismiss();
					}
				});
				return;
			}
			ignoreNextStop = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppInfo appItem = new AppInfo();
					appItem.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
					ShareDialog shareDialog = new ShareDialog(FolderActivity.this, appItem);
					shareDialog.show();
					shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
						@Override
						public void onShareTargetSelected(AppInfo appItem) {
							// The save entry built above has an empty package name, so an empty
							// name means the archive is saved to storage; any other entry shares
							// it to the chosen component.
							if (TextUtils.isEmpty(appItem.packageName)) {
								ScanUtils.saveFilesToDir(FolderActivity.this, 0, zipFile);
								return;
							}
							Intent intent = ScanUtils.buildFileShareIntent(zipFile, new ComponentName(appItem.packageName, appItem.className));
							startActivity(intent);
						}
					};
					progressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Same flow as ZipShareThread, except that the exported image files are shared or saved
	 * directly without an archive.
	 */
	final class ShareImagesThread extends Thread {

		private ShareDialog2.ReduceOption shareFormat;
		private List<ScanProcess> selection = new ArrayList<>(selectedItems);

		public ShareImagesThread(ShareDialog2.ReduceOption shareFormat) {
			this.shareFormat = shareFormat;
			progressDialog.setMessage(getString(R.string.camera_preparing));
			progressDialog.show();
		}

		@Override
		public void run() {
			processCount = selection.size();
			exportedCount = 0;
			final List<File> images = exportFiles(shareFormat, selection, false);
			if (images.size() <= 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CustomToast.showToast(getString(R.string.customtoast_no_pic));
						progressDialog.dismiss();
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppInfo appItem = new AppInfo();
					appItem.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
					ShareDialog shareDialog = new ShareDialog(FolderActivity.this, appItem);
					shareDialog.show();
					shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
						@Override
						public void onShareTargetSelected(AppInfo appItem) {
							if (TextUtils.isEmpty(appItem.packageName)) {
								// toArray fills the pre-sized array in list order.
								File[] files = new File[images.size()];
								images.toArray(files);
								ScanUtils.saveFilesToDir(FolderActivity.this, 0, files);
								return;
							}
							Intent intent = ScanUtils.buildImagesShareIntent(images, new ComponentName(appItem.packageName, appItem.className));
							startActivity(intent);
						}
					};
					progressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Runs ScanImageUtil.processPages over the snapshot of the selection on the executor thread,
	 * then dismisses the loading dialog and shows a success toast.
	 */
	class SaveThread extends Thread {

		private List<ScanProcess> selection = new ArrayList<>(selectedItems);

		public SaveThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			super.run();
			ScanImageUtil util = new ScanImageUtil();
			util.processPages(selection);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					CustomToast.showToast(getString(R.string.customtoast_save_suc));
				}
			});
		}
	}

	/**
	 * Reuses LoadDirThread only for its constructor, which shows loadingDialog; run is fully
	 * replaced and puts entries into the workspace.
	 */
	final class WorkspaceThread extends LoadDirThread {

		private ScanProcess item;

		WorkspaceThread(ScanProcess item) {
			this.item = item;
			loadingDialog.show();
		}

		@Override
		public void run() {
			List<ScanProcess> itemsList = new ArrayList<>();
			// Folders and entries already flagged selected expand to all descendants from
			// listFilesRecursive, keeping only those without the flag; an unflagged plain file is
			// added alone.
			if (item.directory == 1 || item.selected) {
				FileDao dao = new FileDao(FolderActivity.this);
				dao.open();
				List<ScanProcess> children = dao.listFilesRecursive(item.processId);
				dao.close();
				for (int i = 0; i < children.size(); i++) {
					ScanProcess temp = children.get(i);
					if (!temp.selected) {
						itemsList.add(temp);
					}
				}
			} else {
				itemsList.add(item);
			}
			if (itemsList.size() > 0) {
				for (int i = 0; i < itemsList.size(); i++) {
					ScanProcess p = itemsList.get(i);
					String imageSizeString = ImageUtils.getImageSizeString(p.originPath);
					// When no size can be read for the image at originPath, the handled image is
					// generated first. The first message from that step stops the loop with a
					// warning, and entries processed before it stay in the workspace.
					if (TextUtils.isEmpty(imageSizeString)) {
						ScanImageUtil util = new ScanImageUtil();
						final List<String> messages = new ArrayList<>();
						util.generateHandledImage(p, messages);
						if (messages.size() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									WarningDialog warningDialog = new WarningDialog(FolderActivity.this, "", messages.get(0), getString(R.string.warning_i_know), "");
									warningDialog.show();
								}
							});
							return;
						}
					}
					FileDao dao = new FileDao(FolderActivity.this);
					dao.open();
					// Each entry's handle state is set to 0, the entry is flagged selected in
					// memory, and it is sent to the camera screen in an ACTION_INTO_CAMERA
					// broadcast.
					dao.updateHandleOver(p.processId, 0);
					dao.close();
					p.selected = true;
					Intent intent = new Intent(CameraActivity.ACTION_INTO_CAMERA);
					intent.putExtra("EXTRA_SCANPROCESS", p);
					sendBroadcast(intent);
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					CustomToast.showToast(getString(R.string.customtoast_suc_in_workspace));
				}
			});
		}
	}

	/**
	 * Handles two broadcasts: a combine-finished signal reloads the list if it names this folder,
	 * and ACTION_HAS_HANDLED hands a reload to RefreshHandler.
	 */
	final class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent == null) {
				return;
			}
			final String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			if (action.equals(HandleService.ACTION_CONBINE_OVER)) {
				int dirId = intent.getIntExtra("parentId", -1);
				// Broadcasts without a parentId extra, or for another folder, are ignored.
				if (dirId == -1 || dirId != parentId) return;
				// Holds the same lock as LoadDirThread's main-thread merge, so when this reload
				// fills items first, the later background result is discarded.
				synchronized (StringUtils.INIT_FOLD_ACTION) {
					FileDao dao = new FileDao(FolderActivity.this);
					dao.open();
					List<ScanProcess> list = dao.listFiles(parentId, true);
					items.clear();
					items.addAll(list);
					adapter.notifyDataSetChanged();
					if (items.size() <= 0) {
						emptyView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						recyclerView.setVisibility(View.VISIBLE);
					}
					dao.close();
					// The scroll is posted one second later and uses scrollToPosition, so no saved
					// offset applies here.
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (parentPosition != -1) {
								for (int i = 0; i < items.size(); i++) {
									ScanProcess process = items.get(i);
									if (process.processId == parentPosition) {
										recyclerView.scrollToPosition(i);
										break;
									}
								}
							}
						}
					}, 1000);
				}
			} else if (action.equals("ACTION_HAS_HANDLED")) {
				refreshHandler.sendEmptyMessage(0);
			}
		}
	}
}
