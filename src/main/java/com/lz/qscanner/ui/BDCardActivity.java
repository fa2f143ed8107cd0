/*
 * Shows a card photo with its recognized text, runs card recognition off the UI thread for VIP
 * users, and lets the user edit, share or copy the text, offering to save edits on leaving.
 * onCreate validates the scan record, image path and card type extras and finishes early if any is
 * invalid; it then builds the title bar, a collapsible photo panel driven by two animators that
 * move the content's top margin, and starts RecognizeThread either directly or after a confirm
 * dialog when text already exists. RecognizeThread reports through ActivityHandler, which fills
 * the editor and the record's note. onBackPressed compares editor and note, offers a FileDao save,
 * and returns RESULT_OK when recognition ran.
 */
package com.lz.qscanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.zoom.PhotoView;
import com.obvetro.widget.zoom.PhotoViewAttributes;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.CardItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BDCardActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the activity weakly so queued messages do not keep it alive, and drops messages once
	 * it is destroyed; what 0 carries recognized text, what 1 an error message.
	 */
	public static final class ActivityHandler extends Handler {

		private WeakReference<BDCardActivity> activityRef;

		private ActivityHandler(BDCardActivity activity) {
			activityRef = new WeakReference<BDCardActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			final BDCardActivity activity = activityRef.get();
			if (ViewUtil.isActivityDestroyed(activity)) {
				return;
			}

			switch (msg.what) {
			case 0:
				activity.loadingDialog.dismiss();
				// Writing the text into both the editor and the note means that, right after
				// recognition, onBackPressed sees no unsaved edit.
				String text = (String) msg.obj;
				activity.contentEdit.setText(text);
				activity.scanRecord.note = text;
				break;
			case 1:
				activity.loadingDialog.dismiss();
				String warning = (String) msg.obj;
				WarningDialog dialog = new WarningDialog(activity, "", warning, activity.getString(R.string.warning_i_know), "");
				dialog.show();
				break;
			}
		}
	}

	final class RecognizeThread extends Thread {

		/**
		 * The constructor runs on the creating thread (the UI thread in onCreate and in the dialog
		 * listener), so the loading dialog is up before run starts.
		 */
		public RecognizeThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			super.run();
			// Non-VIP users get the membership screen with source and feature extras instead of
			// recognition, and the dialog is dismissed there.
			if (!ScanUtils.isVip()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(BDCardActivity.this, MemberActivity.class);
						intent.putExtra("EXTRA_STR_SOURCE", MemberActivity.EntrySource.BDCardActivity.name());
						intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.CARDRECOGNITION.name());
						startActivity(intent);
						loadingDialog.dismiss();
					}
				});
			}
			else {
				Message msg = handler.obtainMessage();
				try {
					// The call blocks this worker thread; modified is set only on success, so a
					// failed attempt does not make onBackPressed return RESULT_OK.
					String result = ScannerApiClient.getInstance().recognizeCard(cardType, imagePath, scanRecord);
					modified = true;
					msg.what = 0;
					msg.obj = result;
				}
				catch (ScanException e) {
					e.printStackTrace();
					msg.what = 1;
					msg.obj = e.getMessage();
				}
				// The handler was created on the UI thread, so the result is applied there.
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Extra key holding the name of a CardItem.CardType constant, formed as this class's full name
	 * plus ".EXTRA_ENUM_TYPE".
	 */
	public static final String			extraEnumType	= BDCardActivity.class.getName() + ".EXTRA_ENUM_TYPE";

	private ScanProcess					scanRecord;
	/**
	 * Height of the photo panel and the largest top margin the content reaches while the panel is
	 * shown.
	 */
	private int							photoHeight		= DeviceUtils.dpToPx(200);
	private RelativeLayout				photoLayout;
	private LinearLayout				hintLayout;
	private ValueAnimator				hideAnimator;
	private ValueAnimator				showAnimator;
	private LinearLayout				contentLayout;
	private EditText					contentEdit;
	/**
	 * Becomes true after a successful recognition and decides whether leaving returns RESULT_OK.
	 */
	private boolean						modified;
	private CardItem.CardType			cardType;
	private String						imagePath;
	private ActivityHandler				handler;
	private LoadingDialog				loadingDialog;
	private RelativeLayout				titleBar;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bd_card);

		Intent intent = getIntent();
		scanRecord = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
		imagePath = intent.getStringExtra("EXTRA_STR_PATH");
		String enumType = intent.getStringExtra(extraEnumType);
		try {
			// valueOf throws on a null or unknown name; the catch leaves cardType null, which ends
			// the activity just below.
			cardType = CardItem.CardType.valueOf(enumType);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// An empty size string for the image path is treated as an unreadable image, alongside a
		// missing record or card type.
		if (scanRecord == null || TextUtils.isEmpty(ImageUtils.getImageSizeString(imagePath)) || cardType == null) {
			finish();
			return;
		}

		loadingDialog = new LoadingDialog(this, false, false);
		handler = new ActivityHandler(this);

		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35);
		}
		else {
			titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		TextView title = findViewById(R.id.tv_title);

		LinearLayout back = findViewById(R.id.ll_back);
		back.setOnClickListener(this);
		ImageView imageView = findViewById(R.id.iv_back);

		LinearLayout menu = findViewById(R.id.ll_menu);
		menu.setOnClickListener(this);
		ImageView menuIcon = findViewById(R.id.iv_menu);
		// Same icon for both states, tinted white normally and translucent white while pressed.
		Drawable drawable = ImageUtils.createDualBitmapSelector(Color.WHITE, 0x88ffffff, R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed);
		menuIcon.setImageDrawable(drawable);

		ScanUtils.styleTitleBar(titleBar, title, imageView);

		hintLayout = findViewById(R.id.ll_hint);
		hintLayout.setOnClickListener(this);
		TextView hint = findViewById(R.id.tv_hint);
		final ImageView hintIcon = findViewById(R.id.iv_hint);

		PhotoView photoView = findViewById(R.id.photoView);
		photoView.zoomEnabled = true;
		photoView.setScaleType(PhotoViewAttributes.ScaleType.FIT_WIDTH);
		final int width = DeviceUtils.getScreenWidth();
		Bitmap bitmap = ImageUtils.loadBitmapOriented(imagePath);
		ViewGroup.LayoutParams params = photoView.getLayoutParams();
		params.width = width;
		params.height = photoHeight;
		photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));

		photoLayout = findViewById(R.id.rl_photoView);
		photoLayout.getLayoutParams().height = photoHeight;
		// The panel starts collapsed; the hint row toggles it.
		photoLayout.setVisibility(View.GONE);
		// The hint arrow turns 0 to 180 degrees on show and back on hide; fillAfter keeps the end
		// angle between clicks.
		final RotateAnimation rotateAnimation1 = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation1.setDuration(200);//设置动画持续时间
		rotateAnimation1.setRepeatCount(0);//设置重复次数
		rotateAnimation1.setFillAfter(true);
		final RotateAnimation rotateAnimation2 = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation2.setDuration(200);//设置动画持续时间
		rotateAnimation2.setRepeatCount(0);//设置重复次数
		rotateAnimation2.setFillAfter(true);

		// A single value makes the fraction run 0 to 1; the margin follows photoHeight times the
		// fraction, e.g. 200dp at 3x density is 600px, 300px halfway, so the content slides down
		// to uncover the panel made visible at start.
		showAnimator = ValueAnimator.ofFloat(1);
		showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float rate = animation.getAnimatedFraction();
				LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
				contentParams.topMargin = (int) (photoHeight * rate);
				contentLayout.setLayoutParams(contentParams);
			}
		});
		showAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				hintIcon.startAnimation(rotateAnimation1);
				photoLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The end sets the exact height, since the int cast on the last update could fall
				// short.
				LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
				contentParams.topMargin = photoHeight;
				contentLayout.setLayoutParams(contentParams);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		showAnimator.setDuration(200);

		hideAnimator = ValueAnimator.ofFloat(1);
		hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float rate = animation.getAnimatedFraction();
				LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
				// Hiding shrinks the margin back to 0, and the panel is made GONE only when the
				// animation ends.
				contentParams.topMargin = (int) (photoHeight * (1 - rate));
				contentLayout.setLayoutParams(contentParams);
			}
		});
		hideAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
				hintIcon.startAnimation(rotateAnimation2);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				photoLayout.setVisibility(View.GONE);
				LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
				contentParams.topMargin = 0;
				contentLayout.setLayoutParams(contentParams);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		hideAnimator.setDuration(200);

		// The animator listeners read contentLayout only when they run, which is after onCreate
		// has assigned it here.
		contentLayout = findViewById(R.id.ll_content);
		contentEdit = findViewById(R.id.et_content);
		ScanUtils.setSelectionEnabled(contentEdit, !ScanUtils.isVip());

		String content = scanRecord.note;
		if (!TextUtils.isEmpty(content)) {
			contentEdit.setText(content);
			// Labels are passed cancel-first here, so the listener's onOk keeps the stored text
			// and onCancel reruns recognition.
			final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
			warningDialog.show();
			warningDialog.listener = new WarningDialog.ButtonListener() {

				@Override
				public void onOk() {
				}

				@Override
				public void onCancel() {
					new RecognizeThread().start();
				}
			};
		}
		else {
			new RecognizeThread().start();
		}

		final RelativeLayout rootLayout = findViewById(R.id.rl_parent);
		rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			// bottoms[0] records the first visible-frame bottom as the full height; a later
			// smaller bottom, e.g. 1100 against 1920 when the soft keyboard opens, schedules the
			// title bar to hide after 500ms, and a return to the full bottom cancels that and
			// shows it again.
			private int[] bottoms = new int[2];
			private final Runnable hideTitle = new Runnable() {

				@Override
				public void run() {
					titleBar.setVisibility(View.GONE);
				}
			};

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Rect r = new Rect();
				rootLayout.getWindowVisibleDisplayFrame(r);
				if (bottoms[0] == 0) {
					bottoms[0] = r.bottom;
				}
				else if (bottoms[1] == 0 && r.bottom < bottoms[0]) {
					bottoms[1] = r.bottom;
				}
				if (r.bottom == bottoms[0]) {
					titleBar.removeCallbacks(hideTitle);
					titleBar.setVisibility(View.VISIBLE);
				}
				else if (r.bottom < bottoms[0]) {
					titleBar.postDelayed(hideTitle, 500);
				}
			}
		});

		hint.setTextSize(DeviceUtils.isHighDensity() ? 13 : 14);
	}

	@Override
	public void onBackPressed() {
		String oldContent = "";
		String newContent;
		// A null or empty note counts as "", so an empty editor on a record without a note is not
		// an edit.
		if (!TextUtils.isEmpty(scanRecord.note)) {
			oldContent = scanRecord.note;
		}
		newContent = contentEdit.getText() != null ? contentEdit.getText().toString() : "";
		if (oldContent.equals(newContent)) {
			if (modified) {
				setResult(RESULT_OK);
			}
			finish();
		}
		else {
			// OK writes the editor text into the note and saves it through FileDao before
			// finishing; Cancel finishes without saving. Both keep the RESULT_OK rule tied to
			// recognition.
			final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
			warningDialog.show();
			warningDialog.listener = new WarningDialog.ButtonListener() {

				@Override
				public void onOk() {
					FileDao dao = new FileDao(MyApplication.getInstance());
					dao.open();
					scanRecord.note = contentEdit.getText().toString();
					dao.saveCardContent(scanRecord);
					dao.close();

					if (modified) {
						setResult(RESULT_OK);
					}
					finish();
				}

				@Override
				public void onCancel() {
					if (modified) {
						setResult(RESULT_OK);
					}
					finish();
				}
			};
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_hint:
			// The choice rests on current visibility, which changes at the start of showing and
			// the end of hiding, so a click during a hide starts the hide again.
			if (photoLayout.getVisibility() == View.VISIBLE) {
				hideAnimator.start();
			}
			else {
				showAnimator.start();
			}
			break;

		case R.id.ll_menu:
			ArrayList<String> output = new ArrayList<String>();
			UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(output, false);
			// Sharing opens when no account is loaded or the account has a VIP expiry date;
			// otherwise the code drops to the membership screen below.
			if (userInfo == null || !TextUtils.isEmpty(userInfo.getVipExpireDate())) {

				String content;
				content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();

				ignoreNextStop = true;
				final String shareText = content;

				AppInfo info = new AppInfo();
				info.init(getString(R.string.sharesys_cpoy), ViewUtil.getDrawable(R.drawable.ssdk_oks_classic_copy), "", "");
				ShareDialog shareDialog = new ShareDialog(this, info);
				shareDialog.show();
				shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {

					@Override
					public void onShareTargetSelected(AppInfo appInfo) {
						// The copy entry built above has an empty package name, so it copies to
						// the clipboard; every other target gets a text share intent aimed at its
						// component.
						if (TextUtils.isEmpty(appInfo.packageName)) {
							ViewUtil.copyToClipboard(BDCardActivity.this, shareText);
							CustomToast.showToast(getString(R.string.customtoast_already_copied_to_clipboard));
						}
						else {
							ComponentName componentName = new ComponentName(appInfo.packageName, appInfo.className);
							Intent intent = ScanUtils.buildTextShareIntent(shareText, componentName);
							startActivity(intent);
						}
					}
				};
				break;
			}
			// Reached only when an account exists without a VIP expiry date.
			Intent intent = new Intent(BDCardActivity.this, MemberActivity.class);
			intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.CARDRECOGNITION.name());
			startActivity(intent);
			break;
		}
	}
}
