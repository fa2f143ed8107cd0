/*
 * Builds the "me" screen: a title bar tinted with the skin colour and a pull-to-refresh list with
 * a VIP card, an account row, a cloud-space row and menu rows for share, settings and help.
 * LoadDataThread fetches the account, system parameters and used storage off the UI thread into
 * activity fields, then posts back to stop the spinner and rebind every row. MenuAdapter reads
 * those shared fields on each bind, so rows show blanks or non-member styling until a load
 * finishes. A broadcast receiver and MainHandler refresh the account after a purchase and re-tint
 * the screen after a skin change.
 */
package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JsonHelper;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.MiddleMenuDialog;
import com.obvetro.widget.SharePopup;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.CustomToast;
import com.lz.qscanner.R;
import com.lz.qscanner.model.ShareContent;
import com.lz.qscanner.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/*
 * 该Activity为本APP的“我”界面
 */
public class WoActivity extends BaseActivity implements View.OnClickListener {
	/** 上中下文本框样式的ViewType*/
	private static final int VIEW_TYPE_TEXT = 1;
	/** VIP样式的ViewType*/
	private static final int VIEW_TYPE_VIP = 0;
	/** 底部菜单样式的ViewType*/
	private static final int VIEW_TYPE_MENU = 2;

	/**
	 * Message code sent by the receiver when a purchase succeeds; MainHandler answers it by
	 * reloading the account and rebinding the list.
	 */
	private static final int MSG_ACC_CHANGED = 0;
	/**
	 * Current theme colour, read in onCreate and read again on every skin-change broadcast.
	 */
	private int skinColor;
	private LinearLayout parentLayout;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private UserInfo userInfo;
	private RelativeLayout titleLayout;
	/**
	 * System parameters from the last load, keyed by name; the cloud-space row reads the quota
	 * sizes from it and the share row reads the share image URL.
	 */
	private HashMap<String, String> configMap;
	private SkinChangeReceiver skinReceiver;
	/**
	 * Bytes of cloud storage in use; it stays -1 until a load succeeds or when the size request
	 * throws, and the cloud row then leaves the used part blank.
	 */
	private long usedSpace = -1;	//云存储已使用空间
	/**
	 * Created in onCreate, so it is bound to the main thread's looper and its messages run there.
	 */
	private MainHandler handler;
	private MenuAdapter adapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wo);
		// The colour must be read before the receiver and views are set up, because the layout
		// background and status bar are painted with it below.
		skinColor = ThemeColors.getThemeColor();
		handler = new MainHandler(this);
		// One receiver handles both the purchase-success action and the skin-change action; it is
		// registered on the application context and unregistered in onDestroy.
		skinReceiver = new SkinChangeReceiver();
		IntentFilter filter = new IntentFilter(MemberActivity.PAY_SUCCESS_ACTION);
		filter.addAction("ACTION_SKIN_CHANGE");
		// From API level O onward the receiver is registered with the not-exported flag; older
		// levels use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getApplicationContext().registerReceiver(skinReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getApplicationContext().registerReceiver(skinReceiver, filter);
		}
		parentLayout = (LinearLayout) findViewById(R.id.ll_parent);
		parentLayout.setBackgroundColor(skinColor);

		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// The helper's boolean result picks the title bar height: 35dp when it returns true,
		// otherwise 50dp.
		boolean isDisplayWhite = DeviceUtils.setStatusBarColor(this, skinColor);
		ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
		if (isDisplayWhite) {
			layoutParams.height = DeviceUtils.dpToPx(35);
		} else {
			layoutParams.height = DeviceUtils.dpToPx(50);
		}
		TextView titleText = (TextView) findViewById(R.id.tv_title);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		ImageView iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		// Centres an 18dp icon in a square of title-bar height. For example, at a density of 2 a
		// 50dp bar is 100px and the icon is 36px, so the padding is (100 - 36) / 2 = 32px on each
		// side.
		int padding = (int) ((layoutParams.height - DeviceUtils.dpToPx(18)) / 2f);
		iv_refresh.setPadding(padding, padding, padding, padding);
		iv_refresh.setOnClickListener(this);
		iv_refresh.setImageDrawable(ImageUtils.createPressedBitmapSelector(0, R.drawable.wo_refresh));
		ScanUtils.styleTitleBar(titleLayout, titleText, iv_back);
		// 下拉刷新效果
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefresh.setColorSchemeColors(ViewUtil.getColor(R.color.theme));
		// Pulling down clears the two loaded flags in AppPrefs before a new load starts; the
		// refresh icon does the same, while onCreate and the login result start a load without
		// clearing them.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//下拉时重新获取用户信息和系统参数
				AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
				AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
				new LoadDataThread().start();
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		SpaceItemDecoration divider = new SpaceItemDecoration();
		recyclerView.addItemDecoration(divider);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
		adapter = new MenuAdapter();
		recyclerView.setAdapter(adapter);
		// The first load runs after the adapter is attached, so its notifyDataSetChanged rebinds
		// rows that are already on screen.
		new LoadDataThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.iv_refresh:
				// Same steps as a pull-down refresh: clear both loaded flags, then reload in the
				// background.
				AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
				AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
				new LoadDataThread().start();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 comes only from the account row's click into LoginActivity; a successful
		// login reloads everything so the phone and VIP state change.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			new LoadDataThread().start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null check plus reset means a second call cannot unregister the receiver again.
		if (skinReceiver != null) {
			getApplicationContext().unregisterReceiver(skinReceiver);
			skinReceiver = null;
		}
	}
	
	/**
	 * Holds the activity through a WeakReference, so a message still queued after the screen
	 * closes neither keeps the activity alive nor touches its views.
	 */
	public static final class MainHandler extends Handler {
		private WeakReference<WoActivity> activityRef;

		private MainHandler(WoActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			WoActivity activity = activityRef.get();
			// Skips the message when the activity has been collected or destroyed.
			if (ViewUtil.isActivityDestroyed(activity)) {
				return;
			}
			switch (msg.what) {
				case MSG_ACC_CHANGED:
					ArrayList<String> errMsgList1 = new ArrayList<>();
					// Reloads the account synchronously on the main thread and rebinds the list;
					// this path starts no LoadDataThread, so no spinner is shown.
					activity.userInfo = ScannerApiClient.getInstance().loadAccount(errMsgList1, false);
					activity.adapter.notifyDataSetChanged();
					break;
			}
		}
	}

	//处理广播
	final class SkinChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// A null intent or empty action is ignored; any action other than the two registered
			// ones falls through and does nothing.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			// After a purchase the handler reloads the account, which switches the VIP card to its
			// member styling.
			if (action.equals(MemberActivity.PAY_SUCCESS_ACTION)) {	// 购买会员成功
				handler.sendEmptyMessage(MSG_ACC_CHANGED);
			} else if (action.equals("ACTION_SKIN_CHANGE")) {	// 更换皮肤
				// Re-tints the background, title bar and status bar with the new colour; the title
				// bar height chosen in onCreate is left as it was.
				skinColor = ThemeColors.getThemeColor();
				parentLayout.setBackgroundColor(skinColor);
				titleLayout.setBackgroundColor(skinColor);
				DeviceUtils.setStatusBarColor(WoActivity.this, skinColor);
			}
		}
	}

	// 获取用户账户信息线程
	public final class LoadDataThread extends Thread {
		/**
		 * The constructor runs on the caller's thread, which is the UI thread at every call site
		 * here, so the spinner is turned on before any background work begins.
		 */
		public LoadDataThread() {
			swipeRefresh.setRefreshing(true);
		}

		/**
		 * Three loads run in sequence on the background thread, and each writes its own activity
		 * field; any of them may leave null or -1 behind, which the adapter shows as blank text.
		 */
		@Override
		public final void run() {
			// 获取用户信息
			ArrayList<String> errMsgList1 = new ArrayList<>();
			userInfo = ScannerApiClient.getInstance().loadAccount(errMsgList1, false);
			// 获取系统参数
			ArrayList<String> errMsgList2 = new ArrayList<>();
			configMap = ScannerApiClient.getInstance().loadSysParams(errMsgList2, false);
			// 计算云存储已使用空间
			long usedSpace1;
			// A failed size request turns into -1 rather than ending the thread, so the spinner is
			// still stopped and the list still rebinds.
			try {
				usedSpace1 = ScannerApiClient.getInstance().getStorageSize();
			} catch (ScanException e) {
				e.printStackTrace();
				usedSpace1 = -1;
			}
			// The result goes into a local first so the shared field is written only once, with
			// either the size or -1.
			usedSpace = usedSpace1;
			// View work must happen on the UI thread, so stopping the spinner and rebinding are
			// posted back there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	//设置RecyclerView条目的间距
	public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {
		@Override
		public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		    // Spacing depends only on adapter position: the VIP card gets 20dp above and 25dp
		    // below, and every later row gets 15dp below.
		    int pos = parent.getChildAdapterPosition(view);
			RecyclerView.Adapter adapter = parent.getAdapter();
			int count = adapter.getItemCount();
			if(pos == 0) {
				outRect.set(0, DeviceUtils.dpToPx(20), 0, DeviceUtils.dpToPx(25));
			} else {
				outRect.set(0, 0, 0, DeviceUtils.dpToPx(15));
			}
		}
	}
	
	/**
	 * Binds the list from the activity fields each time it is notified, mapping positions to rows
	 * by hand and styling each row by its view type.
	 */
	final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private int cardWidth;
		
		public MenuAdapter() {
			// Cards span the screen width minus 40dp, which is 20dp of margin per side; the VIP
			// card height is derived from this width.
			cardWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// View types come from getItemViewType; each holder's backgrounds, arrow and text
			// sizes are set once here, and the data-dependent parts are set in onBindViewHolder.
			RecyclerView.ViewHolder viewHolder = null;
			switch (viewType) {
				case VIEW_TYPE_VIP:	// VIP部分
					View headView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_wo_head, parent, false);
					viewHolder = new VipHolder(headView);
					VipHolder vipHolder = (VipHolder) viewHolder;
					ViewGroup.LayoutParams layoutParams = vipHolder.vipBg.getLayoutParams();
					// Scales the card height to 619/977 of its width. For example, a 1040px card
					// gives 1040 / 977 * 619 ≈ 658px, and anything under 180dp is raised to 180dp.
					layoutParams.height = (int) (cardWidth*1.0f/977f*619);
					int minHeight = DeviceUtils.dpToPx(180);
					if (layoutParams.height < minHeight)	// 防止屏幕宽度小时，显示不全 vip按钮和等级
						layoutParams.height = minHeight;
					// The whole row is 8dp taller than the card background.
					vipHolder.itemView.getLayoutParams().height = layoutParams.height + DeviceUtils.dpToPx(8);

					//VIP卡片：半透明黑色背景
					GradientDrawable vipSelect = ImageUtils.createRoundedRectDrawable(0x22000000, (float) DeviceUtils.dpToPx(30));
					ViewUtil.setBackground(vipHolder.bgView, vipSelect);
					//VIP遮罩：半透明白色背景
					GradientDrawable vipSelect1 = ImageUtils.createRoundedRectDrawable(0x44FFFFFF, (float) DeviceUtils.dpToPx(19.5f));
					ViewUtil.setBackground(vipHolder.maskView, vipSelect1);
					if (DeviceUtils.isHighDensity()) {
						vipHolder.userIdText.setTextSize(14);
						vipHolder.vipLabel.setTextSize(14);
						vipHolder.becomeVipText.setTextSize(14);
					} else {
						vipHolder.userIdText.setTextSize(14);
						vipHolder.vipLabel.setTextSize(14);
						vipHolder.becomeVipText.setTextSize(14);
					}
					break;
				case VIEW_TYPE_TEXT:	// 中间“手机号”和“云存储空间”部分
					View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_wo_cloud_space, parent, false);
					viewHolder = new TextHolder(textView);
					TextHolder textHolder = (TextHolder) viewHolder;
					//绑定手机框和云存储空间框：淡白色背景
					GradientDrawable textSelect = ImageUtils.createRoundedRectDrawable(0xEEFFFFFF, (float) DeviceUtils.dpToPx(40));
					ViewUtil.setBackground(textHolder.itemView, textSelect);
					// Fake bold is set once here; the account and cloud rows both reuse this
					// holder type.
					textHolder.subTitle.getPaint().setFakeBoldText(true);
					if (DeviceUtils.isHighDensity()) {
						textHolder.title.setTextSize(14);
						textHolder.subTitle.setTextSize(13);
					} else {
						textHolder.title.setTextSize(14);
						textHolder.subTitle.setTextSize(13);
					}
					break;
				case VIEW_TYPE_MENU:	// 底部其它设置
					View menuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_wo_set, parent, false);
					viewHolder = new MenuHolder(menuView);
					MenuHolder menuHolder = (MenuHolder) viewHolder;
					//设置、帮助、分享框：淡白色背景
					GradientDrawable menuSelect = ImageUtils.createRoundedRectDrawable(0xEEFFFFFF, (float) DeviceUtils.dpToPx(40));
					ViewUtil.setBackground(menuHolder.itemView, menuSelect);
					// 创建右箭头的按压状态图像
					int alpha = 175;
					StateListDrawable rightArrow = ImageUtils.createPressedBitmapSelector(alpha, R.drawable.next);
					menuHolder.arrow.setImageDrawable(rightArrow);
					if (DeviceUtils.isHighDensity()) {
						menuHolder.title.setTextSize(14);
					} else {
						menuHolder.title.setTextSize(14);
					}
					break;
			}
			return viewHolder;
		}

		/**
		 * When ScanUtils.isOtherPackage() is true the list has five rows and the share row is
		 * dropped, so positions 3 and 4 shift to the settings and help cases. For example,
		 * position 3 maps to 4 (settings) and position 4 maps to 5 (help); without this shift,
		 * position 3 would bind the share row.
		 */
		private static int remapViewType(int viewType) {
			if (ScanUtils.isOtherPackage()) {
				if (viewType == 3) {
					viewType = 4;
				}
				else if (viewType == 4) {
					viewType = 5;
				}
			}
			return viewType;
		}

		@Override
		public final int getItemViewType(int position) {
			// Case 0 is the VIP card, cases 1–2 are the account and cloud text rows, and cases 3–5
			// are menu rows; any other case keeps the VIP default.
			int viewType = VIEW_TYPE_VIP;
			switch (remapViewType(position)) {
				case 0:
					viewType = VIEW_TYPE_VIP;
					break;
				case 1:
				case 2:
					viewType = VIEW_TYPE_TEXT;
					break;
				case 3:
				case 4:
				case 5:
					viewType = VIEW_TYPE_MENU;
					break;
			}
			return viewType;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Cases are keyed by the remapped position, so the order is VIP, account, cloud,
			// share, settings, help, with share skipped under isOtherPackage.
			switch (remapViewType(position)) {
				case 0:
					VipHolder vipHolder = (VipHolder) holder;
					String expireDate = "";
					// A missing account or an empty expiry date both count as not a member and
					// drive every styling choice below.
					if (userInfo != null) {
						expireDate = userInfo.getVipExpireDate();
					}
					Drawable vipBgDrawable;
					if (TextUtils.isEmpty(expireDate)) {	// 还不是会员
						vipBgDrawable = ViewUtil.getDrawable(R.drawable.wo_notvip_bg);
					} else {
						vipBgDrawable = ViewUtil.getDrawable(R.drawable.wo_vip_bg);
					}
					ViewUtil.setBackground(vipHolder.bgView1, vipBgDrawable);
					if (userInfo != null) {
						vipHolder.userIdText.setText("518 " + userInfo.userId);
					}

					Drawable vipIocnDrawable;
					if (TextUtils.isEmpty(expireDate)) {
						vipIocnDrawable = ViewUtil.getDrawable(R.drawable.wo_not_vip);
					} else {
						vipIocnDrawable = ViewUtil.getDrawable(R.drawable.wo_vip);
					}
					vipHolder.vipIcon.setImageDrawable(vipIocnDrawable);
					// Although named alpha1, this holds 20dp in pixels and is used as the corner
					// radius of the button backgrounds in both branches.
					int alpha1 = DeviceUtils.dpToPx(20);
					// Non-members get white label text, a black call-to-action and a white outline
					// shadow on the ID text; members get the expiry date on a gold gradient with
					// the colours reversed.
					if (TextUtils.isEmpty(expireDate)) {	// 还不是会员
						vipHolder.vipLabel.setText(R.string.wo_not_vip);
						vipHolder.vipLabel.setTextColor(0xFFFFFFFF);
						
						vipHolder.becomeVipText.setText(R.string.wo_become_zip);
						vipHolder.becomeVipText.setTextColor(0xFF000000);
						vipHolder.becomeVipText.getPaint().setFakeBoldText(false);
						
						vipHolder.userIdText.setTextColor(0xFFFFFFFF);
						vipHolder.userIdText.setShadowLayer(DeviceUtils.dpToPx(1), DeviceUtils.dpToPx(1), DeviceUtils.dpToPx(1), 0xFF000000);
						int startColor = 0xEEFFFFFF;
						int endColor = 0x00FFFFFF;
						StateListDrawable vipBtCheckBox1 = ImageUtils.createRoundedSelector(startColor, endColor, new float[] {alpha1}, android.R.attr.state_pressed);
						ViewUtil.setBackground(vipHolder.becomeVipText, vipBtCheckBox1);
					} else {	// 已是会员
						vipHolder.vipLabel.setText(R.string.wo_be_vip);
						vipHolder.vipLabel.setTextColor(0xFF806019);
						
						vipHolder.becomeVipText.setText(expireDate);
						vipHolder.becomeVipText.setTextColor(0xFFFFFFFF);
						vipHolder.becomeVipText.getPaint().setFakeBoldText(true);
						
						vipHolder.userIdText.setTextColor(0xff000000);
						vipHolder.userIdText.setShadowLayer(DeviceUtils.dpToPx(1), DeviceUtils.dpToPx(1), DeviceUtils.dpToPx(1), 0xFFFFFFFF);
						// State order matters: a StateListDrawable picks the first matching state,
						// and the empty state set matches everything, so the pressed gradient must
						// be added before the default one.
						StateListDrawable vipBtCheckBox2 = new StateListDrawable();
						int sColor = 0xFFFFC639;
						int eColor = 0xFFFFA619;
						GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{sColor, eColor});
						drawable.setCornerRadius(alpha1);
						drawable.setShape(GradientDrawable.RECTANGLE);
						
						int sColor2 = 0x88FFC639;
						int eColor2 = 0x88FFA619;
						GradientDrawable drawable2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{sColor2, eColor2});
						drawable2.setCornerRadius(alpha1);
						drawable2.setShape(GradientDrawable.RECTANGLE);
						vipBtCheckBox2.addState(new int[] {android.R.attr.state_pressed}, drawable2);
						vipBtCheckBox2.addState(new int[] {}, drawable);
						ViewUtil.setBackground(vipHolder.becomeVipText, vipBtCheckBox2);
					}
					
					// Tapping anywhere on the card opens MemberActivity and tags the order as
					// coming from this screen; a purchase then comes back through the PAY_SUCCESS
					// broadcast.
					vipHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WoActivity.this, MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.ME.name());
							startActivity(intent);
						}
					});
					break;
					case 1:	// 账户信息
						TextHolder textHolder1 = (TextHolder) holder;
						// The raw number is normalised before testing, so a number that normalises
						// to empty is treated as unbound.
						String phoneNumber1 = "";
						if (userInfo != null && (!TextUtils.isEmpty(userInfo.phoneNumber)))
							phoneNumber1 = userInfo.phoneNumber;
						phoneNumber1 = StringUtils.normalizePhone(phoneNumber1);
						// Three states: no number shows the bind text, a number without the
						// logged-in flag shows the login text, and a number while logged in shows
						// the bound text with the masked number.
						if (TextUtils.isEmpty(phoneNumber1)) {	// 未绑定手机号
							textHolder1.title.setText(R.string.wo_bind);
							textHolder1.subTitle.setText("");
						} else {	// 已绑定手机号
							if (!AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED")) {
								textHolder1.title.setText(R.string.wo_login);
								textHolder1.subTitle.setText("");
							} else {
								textHolder1.title.setText(R.string.wo_bound);
								phoneNumber1 = StringUtils.maskPhone(phoneNumber1);
								textHolder1.subTitle.setText(phoneNumber1);
								ColorStateList colorStateList = ImageUtils.createColorStateList(0xff000000, 0x88FFFFFF, android.R.attr.state_pressed);
								textHolder1.subTitle.setTextColor(colorStateList);
								// The subtitle toggles between full and masked number on each tap;
								// this listener is attached only in the logged-in state.
								textHolder1.subTitle.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 切换手机号显示隐藏
										View llParent = ScanUtils.findLlParent(v);
										if (llParent == null)
											return;
										// The holder is found again from the clicked view at click
										// time, and the tap is ignored if the row has no adapter
										// position or holder.
										int childPos = recyclerView.getChildAdapterPosition(llParent);
										if (childPos < 0)
											return;
										RecyclerView.ViewHolder viewHolder1 = recyclerView.findViewHolderForAdapterPosition(childPos);
										if (viewHolder1 == null) {
											return;
										}
										if (viewHolder1 instanceof TextHolder) {
											TextHolder textHolder2 = (TextHolder) viewHolder1;
											String phoneNumber2 = "";
											if (userInfo != null && (!TextUtils.isEmpty(userInfo.phoneNumber)))
												phoneNumber2 = userInfo.phoneNumber;
											phoneNumber2 = StringUtils.normalizePhone(phoneNumber2);
											String labelText = textHolder2.subTitle.getText() == null ? "" : textHolder2.subTitle.getText().toString();
											// An asterisk in the shown text marks the masked form,
											// so the full number is shown; any other text is
											// replaced by the masked number.
											if (labelText.contains("*")) {
												textHolder2.subTitle.setText(phoneNumber2);
											} else {
												phoneNumber2 = StringUtils.maskPhone(phoneNumber2);
												textHolder2.subTitle.setText(phoneNumber2);
											}
										}
									}
								});
							}
						}
						Drawable phoneDrawable1 = ViewUtil.getDrawable(R.drawable.wo_phone);
						int drawableSize4 = DeviceUtils.dpToPx(18);
						phoneDrawable1.setBounds(0, 0, drawableSize4, drawableSize4);
						textHolder1.title.setCompoundDrawables(phoneDrawable1, null, null, null);
						// Every state of the account row opens LoginActivity with request code 0,
						// which onActivityResult uses to reload.
						textHolder1.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(WoActivity.this, LoginActivity.class);
								startActivityForResult(intent, 0);
							}
						});
						break;
				case 2:	// 云存储空间
					TextHolder textHolder2 = (TextHolder) holder;
					textHolder2.title.setText(R.string.wo_cloud_space);
					String expireDate1 = "";
					String totalSpaceText = "";
					//计算云存储空间总容量
					if (configMap != null && userInfo != null) {
						expireDate1 = userInfo.getVipExpireDate();
						try {
							long totalSpace;
							if (TextUtils.isEmpty(expireDate1))	// 未开通会员的
								totalSpace = Long.parseLong(configMap.get("ADR_CLOUD_SPACE_SIZE"));
							else	// 已开通会员
								totalSpace = Long.parseLong(configMap.get("ADR_CLOUD_SPACE_SIZE_VIP"));
							// Quota values are in megabytes. For example, a parameter of "500"
							// becomes 500 * 1024 * 1024 = 524288000 bytes before formatting; a
							// missing or non-numeric value makes Long.parseLong throw, and the
							// total stays blank.
							totalSpace = totalSpace * 1024 * 1024; //单位是M
							totalSpaceText = FileUtil.formatFileSize(totalSpace);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					String usedSpaceText = "";
					// A negative usedSpace means unknown, so only the total is shown; with nothing
					// loaded the subtitle reads " / ".
					if (usedSpace >= 0) {
						usedSpaceText = FileUtil.formatFileSize(usedSpace);
					}
					Drawable spaceDrawable = ViewUtil.getDrawable(R.drawable.wo_cloud);
					int drawableSize3 = DeviceUtils.dpToPx(18);
					spaceDrawable.setBounds(0, 0, drawableSize3, drawableSize3);
					textHolder2.title.setCompoundDrawables(spaceDrawable, null, null, null);
					// Shown as "used / total", with either side possibly empty.
					textHolder2.subTitle.setText(usedSpaceText + " / " + totalSpaceText);
					break;
				// Settings appear at position 4, or at position 3 under isOtherPackage through
				// remapViewType.
				case 4:	// 设置
					MenuHolder menuHolder1 = ((MenuHolder) holder);
					menuHolder1.title.setText(R.string.wo_setting);

					Drawable setDrawable = ViewUtil.getDrawable(R.drawable.wo_set);
					int drawableSize2 = DeviceUtils.dpToPx(18);
					setDrawable.setBounds(0, 0, drawableSize2, drawableSize2);
					menuHolder1.title.setCompoundDrawables(setDrawable, null, null, null);

					menuHolder1.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WoActivity.this, SetActivity.class);
							startActivity(intent);
						}
					});
					break;
				// Reached only when isOtherPackage is false, since remapViewType never yields 3
				// otherwise.
				case 3:	// 分享
					MenuHolder menuHolder2 = ((MenuHolder) holder);
					menuHolder2.title.setText(R.string.wo_share);
					Drawable shareDrawable = ViewUtil.getDrawable(R.drawable.wo_share);
					int drawableSize1 = DeviceUtils.dpToPx(18);
					shareDrawable.setBounds(0, 0, drawableSize1, drawableSize1);
					menuHolder2.title.setCompoundDrawables(shareDrawable, null, null, null);

					menuHolder2.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String content = getString(R.string.share_content);

							// The share image is rewritten from a drawable resource on every tap;
							// a write failure is only logged, and sharing still goes ahead with
							// that file path.
							File shareFile = new File(FileUtil.getExternalFilesSubDir("pic"), "share.png");
							try (FileOutputStream fileOutputStream = new FileOutputStream(shareFile)) {
								Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.share);
								bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
							} catch (IOException e) {
								e.printStackTrace();
							}

							String title = getString(R.string.share_title);
							//从系统参数中获取分享图片的链接
							ArrayList<String> errMsgList = new ArrayList<>();
							// Reads the parameters loaded by LoadDataThread. This local map hides the
							// activity's configMap field.
							HashMap<String, String> configMap = WoActivity.this.configMap;
							String imgUrl = configMap == null ? null : configMap.get("SHARE_IMG_URL");

							ShareContent shareContent = new ShareContent();
							shareContent.title = title;
							shareContent.titleUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=YOUR_PACKAGE_NAME&ckey=YOUR_CKEY";
							shareContent.originTitleUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=YOUR_PACKAGE_NAME&ckey=YOUR_CKEY";
							shareContent.text = content;
							shareContent.siteUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=YOUR_PACKAGE_NAME&ckey=YOUR_CKEY";
							shareContent.imagePath = shareFile.getAbsolutePath();
							shareContent.imageUrl = imgUrl;

							// The popup is anchored to the tapped row, and the result listener is
							// attached to it after it is shown.
							SharePopup popup = new SharePopup(WoActivity.this, 0, shareContent);
							popup.show(v);
							popup.listener = new SharePopup.ShareListener() {
								@Override
								public void onSuccess(String platForm) {
									// "Copy" shows a copied-to-clipboard toast, Email and Message
									// stay silent, and every other platform shows a success toast.
									if (platForm.equals("Copy")) {
										CustomToast.showToast(getString(R.string.customtoast_already_copied_to_clipboard));
									} else if (platForm.equals("Email") || platForm.equals("Message")) {
										// Email和Message不提示分享成功
									} else {
										CustomToast.showToast(getString(R.string.share_suc));
									}
								}
								@Override
								public void onFailure(String platForm) {
									WarningDialog warningDialog = new WarningDialog(WoActivity.this, "", 
											getString(R.string.share_failure, platForm), getString(R.string.warning_i_know), "");
									warningDialog.show();
								}
								@Override
								public void onCancel() {
									CustomToast.showToast(getString(R.string.share_cancel));
								}
							};
						}
					});
					break;
				// Help is always the last row: position 5, or position 4 under isOtherPackage.
				case 5:	// 帮助
					MenuHolder menuHolder3 = ((MenuHolder) holder);
					menuHolder3.title.setText(R.string.wo_help);
					Drawable helpDrawable = ViewUtil.getDrawable(R.drawable.wo_help);
					int drawableSize = DeviceUtils.dpToPx(18);
					helpDrawable.setBounds(0, 0, drawableSize, drawableSize);
					menuHolder3.title.setCompoundDrawables(helpDrawable, null, null, null);
					menuHolder3.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Under isOtherPackage help opens the agreement screen with type 2
							// directly; otherwise a dialog lists seven guide topics.
							if (ScanUtils.isOtherPackage()) {
								Intent intent = new Intent(WoActivity.this, AgreementActivity.class);
								intent.putExtra("type", 2);
								startActivity(intent);
							} else {
								List<Integer> textList = new ArrayList<>();
								textList.add(R.string.about_course_single);
								textList.add(R.string.about_course_serial);
								textList.add(R.string.about_course_ocr);
								textList.add(R.string.about_course_excel);
								textList.add(R.string.about_course_old_restore);
								textList.add(R.string.about_course_motion);
								textList.add(R.string.about_course_other);
								MiddleMenuDialog menuDialog = new MiddleMenuDialog(textList, WoActivity.this, false);
								menuDialog.show();
								menuDialog.itemClickListener = new MiddleMenuDialog.ItemClickListener() {
									// Belongs to this listener, not the activity: it starts null,
									// is filled by the first topic that needs it, and is reused
									// for later picks in the same dialog.
									private HashMap<String, String> configMap;
									@Override
									public void onItemSelected(int resId) {
										// The "other" topic opens the agreement screen instead of
										// a video, so the switch below has no case for it.
										if (resId == R.string.about_course_other) {
											Intent intent = new Intent(WoActivity.this, AgreementActivity.class);
											intent.putExtra("type", 2);
											startActivity(intent);
											return;
										}
										try {
											// Parameters are loaded synchronously here, on the
											// thread that delivers the dialog's selection.
											if (configMap == null) {
												ArrayList<String> errMsgList = new ArrayList<>();
												configMap = ScannerApiClient.getInstance().loadSysParams(errMsgList, false);
											}
											String videoJson = configMap.get("MENU_GUIDE_VIDEO");
											if (TextUtils.isEmpty(videoJson))
												return;
											// MENU_GUIDE_VIDEO holds a JSON object keyed by topic;
											// invalid JSON throws and lands in the catch below.
											JSONObject videoJsonObj = new JSONObject(videoJson);
											String vidUrl = "";
											switch (resId) {
												case R.string.about_course_single:
													vidUrl = JsonHelper.getJsonString(videoJsonObj, "single");
													break;
												case R.string.about_course_serial:
													vidUrl = JsonHelper.getJsonString(videoJsonObj, "batch");
													break;
												case R.string.about_course_ocr:
													// The OCR video sits one level down, under
													// imageToText and then adr; if imageToText is
													// absent, optJSONObject returns null and JsonHelper
													// receives null.
													JSONObject imageToTextObj = videoJsonObj.optJSONObject("imageToText");
													vidUrl = JsonHelper.getJsonString(imageToTextObj, "adr");
													break;
												case R.string.about_course_motion:
													vidUrl = JsonHelper.getJsonString(videoJsonObj, "motion");
													break;
												case R.string.about_course_old_restore:
													vidUrl = JsonHelper.getJsonString(videoJsonObj, "photoRestore");
													break;
												case R.string.about_course_excel:
													vidUrl = JsonHelper.getJsonString(videoJsonObj, "imageToExcel");
													break;
											}
											// A topic with no URL in the JSON does nothing, with
											// no toast.
											if (TextUtils.isEmpty(vidUrl)) {
												return;
											}
											
											Intent intent = new Intent(WoActivity.this, PlayVidActivity.class);
										    intent.putExtra("vid_url", vidUrl);
										    startActivity(intent);
										    // Passing 0 for both animations switches to the player
										    // with no transition.
										    overridePendingTransition(0, 0);
										} catch (Exception e) {
											// No parameters (a failed first load) or an unreadable MENU_GUIDE_VIDEO.
											e.printStackTrace();
											CustomToast.showToast(getString(R.string.if_resolve_error));
										}
									}
								};
							}
						}
					});
					break;
			}
		}

			@Override
			public final int getItemCount() {
				// Five rows under isOtherPackage (share omitted) and six otherwise; remapViewType
				// relies on this count.
				if (ScanUtils.isOtherPackage()) {
					return 6 - 1;
				}
				return 6;
			}
		
		//********************************************************************
		// 头部，也就是VIP部分
		final class VipHolder extends RecyclerView.ViewHolder {
			/**
			 * Two background layers are used: bgView gets the rounded tint set in
			 * onCreateViewHolder, and bgView1 gets the VIP or non-VIP image on each bind.
			 */
			private View bgView, maskView, bgView1;
			private TextView userIdText, vipLabel, becomeVipText;
			private LinearLayout vipBg;
			private ImageView vipIcon;
		
			private VipHolder(View itemView) {
				super(itemView);
				vipBg = (LinearLayout) itemView.findViewById(R.id.ll_vipBG);
				vipIcon = (ImageView) itemView.findViewById(R.id.iv_vipIndicater);
				vipLabel = (TextView) itemView.findViewById(R.id.tv_vipIndicater);
				becomeVipText = (TextView) itemView.findViewById(R.id.tv_becomeVip);
				userIdText = (TextView) itemView.findViewById(R.id.tv_userId);
				bgView = itemView.findViewById(R.id.v_bg);
				maskView = itemView.findViewById(R.id.v_mask);
				bgView1 = itemView.findViewById(R.id.v_bg1);
			}
		}
		
		//********************************************************************
		// 中间部分，也就是手机号和云存储空间部分
		final class TextHolder extends RecyclerView.ViewHolder {
			/**
			 * Shared by the account and cloud rows; each bind overwrites the title, subtitle and
			 * icon.
			 */
			private TextView title, subTitle;
		
			private TextHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.tv_title);
				subTitle = (TextView) itemView.findViewById(R.id.tv_subTitle);
			}
		}
		
		//********************************************************************
		// 底部部分，也就是设置、分享和帮助部分
		final class MenuHolder extends RecyclerView.ViewHolder {
			/**
			 * Used by the share, settings and help rows; only the title and icon change per row.
			 */
			private ImageView arrow;
			private TextView title;
			
			private MenuHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.tv_title);
				arrow = (ImageView) itemView.findViewById(R.id.iv_next);
			}
		}
	}
}
