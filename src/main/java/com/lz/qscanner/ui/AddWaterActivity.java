/*
 * Lets the user lay a repeated, tilted text watermark over one scanned page, preview it, and save
 * it into the page's processed image. onCreate reads the ScanProcess from the intent, fits the
 * page preview to the screen, and wires four setting tabs (size, alpha, space, angle) to a sliding
 * menu that holds either a SeekBar or an angle selector. Each change to the text or a setting
 * queues a PreviewThread on one single-thread executor; it draws the watermark alone onto a
 * transparent bitmap shown in waterView. The complete button queues SaveWatermarkThread, which
 * redraws the watermark on the full-resolution export, writes a JPEG, updates the database and
 * starts HandleService.
 */
package com.lz.qscanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.JpegUtil;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.widget.VAngleSelect;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.InputDialog;
import com.obvetro.widget.LoadingDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;
import com.lz.qscanner.database.FileDao;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddWaterActivity extends BaseActivity implements View.OnClickListener {

	private ScanProcess scanProcess;
	private ImageView picView;
	private ImageView waterView;
	private String watermarkText;
	/**
	 * alpha, size and space are ratios from 0 to 1, set as SeekBar progress divided by its max;
	 * angle is in degrees. Both worker tasks copy them into locals before drawing.
	 */
	private float alpha = 0.25f;
	private float size = 0.25f;
	private float space = 0.5f;
	private float angle = 30f;
	private LinearLayout menuLayout;
	private SeekBar seekBar;
	private VAngleSelect angleSelect;
	private TextView sizeText, alphaText, spaceText, angleText;
	private ValueAnimator showAnimator, hideAnimator;
	private LoadingDialog loadingDialog;
	/**
	 * With a single thread, previews and the save run one at a time in click order. Each queued
	 * Thread object only has run() called on this executor thread; it is never started as a thread
	 * of its own.
	 */
	private ExecutorService executor;
	/**
	 * Set while a save holds the loading dialog, so previews leave the dialog up.
	 */
	private boolean saving;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwater);
		loadingDialog = new LoadingDialog(this, true, true);
		executor = Executors.newSingleThreadExecutor();

		scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
		// Every view setup below depends on the page, so without one the activity keeps only the
		// inflated layout.
		if (scanProcess == null)
			return;

		RelativeLayout meLayout = findViewById(R.id.rl_title);
		int themeColor = ThemeColors.getThemeColor();
		boolean isSet = DeviceUtils.setStatusBarColor(this, themeColor);
		ViewGroup.LayoutParams params = meLayout.getLayoutParams();
		// The title bar is 35dp tall when the status bar could be tinted and 50dp otherwise; this
		// height is also subtracted from the preview area below.
		if (isSet) {
			params.height = DeviceUtils.dpToPx(35);
		} else {
			params.height = DeviceUtils.dpToPx(50);
		}
		TextView titleText = findViewById(R.id.tv_title);
		LinearLayout backLayout = findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backImage = findViewById(R.id.iv_back);
		LinearLayout completeLayout = findViewById(R.id.ll_complete);
		completeLayout.setOnClickListener(this);
		ImageView comImage = findViewById(R.id.iv_complete);
		StateListDrawable comDraw = ImageUtils.createDualBitmapSelector(0xFFFFFFFF, 0x88FFFFFF, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed);
		comImage.setImageDrawable(comDraw);
		ScanUtils.styleTitleBar(meLayout, titleText, backImage);

		picView = findViewById(R.id.iv_pic);
		waterView = findViewById(R.id.iv_water);
		int vWidth = DeviceUtils.getScreenWidth();
		// The free preview height is the screen minus the 80dp bottom area, the title bar and the
		// status bar.
		int vHeight = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(80)
				- params.height - DeviceUtils.getStatusBarHeight(this);
		Bitmap bmp = scanProcess.getHandleBitmap(vWidth, vHeight);
		picView.setImageBitmap(bmp);
		int realWidth = bmp.getWidth();
		int realHeight = bmp.getHeight();
		float virtualRatio = vWidth * 1f / vHeight;
		float realRatio = realWidth * 1f / realHeight;
		// Shrinks one side to keep the bitmap's aspect ratio. Example: an area of 1080x1600 (ratio
		// 0.675) and a 1000x2000 bitmap (ratio 0.5) give vWidth = 1600 * 0.5 = 800, so picView
		// becomes 800x1600.
		if (virtualRatio > realRatio) {
			vWidth = (int) (vHeight * realRatio);
		} else {
			vHeight = (int) (vWidth / realRatio);
		}
		ViewGroup.LayoutParams imgParams = picView.getLayoutParams();
		imgParams.width = vWidth;
		imgParams.height = vHeight;

		LinearLayout bottomLayout = findViewById(R.id.ll_bottom);
		bottomLayout.setBackgroundColor(themeColor);
		// add
		TextView addTxt = findViewById(R.id.tv_add);
		Drawable drawable = ImageUtils.createPressedBitmapSelector(125, R.drawable.addsign_add);
		int iconSize = DeviceUtils.dpToPx(20);
		drawable.setBounds(0, 0, iconSize, iconSize);
		addTxt.setCompoundDrawables(null, drawable, null, null);
		addTxt.setOnClickListener(this);
		ColorStateList tsColor = ImageUtils.createColorStateList(0xFFFFFFFF,
				0x22FFFFFF, android.R.attr.state_pressed);
		addTxt.setTextColor(tsColor);
		// size
		sizeText = findViewById(R.id.tv_size);
		bmp = ImageUtils.decodeResourceSampled(R.drawable.water_size, 1);
		drawable = new BitmapDrawable(getResources(), bmp);
		iconSize = DeviceUtils.dpToPx(20);
		drawable.setBounds(0, 0, iconSize, iconSize);
		sizeText.setCompoundDrawables(null, drawable, null, null);
		sizeText.setOnClickListener(this);
		// A tab's label changes colour while it is selected, which marks the setting the menu is
		// currently editing.
		tsColor = ImageUtils.createColorStateList(0xFFFFFFFF,
				0xFFFFC000, android.R.attr.state_selected);
		sizeText.setTextColor(tsColor);
		// alpha
		alphaText = findViewById(R.id.tv_alpha);
		bmp = ImageUtils.decodeResourceSampled(R.drawable.water_alpha, 1);
		drawable = new BitmapDrawable(getResources(), bmp);
		iconSize = DeviceUtils.dpToPx(20);
		drawable.setBounds(0, 0, iconSize, iconSize);
		alphaText.setCompoundDrawables(null, drawable, null, null);
		alphaText.setOnClickListener(this);
		tsColor = ImageUtils.createColorStateList(0xFFFFFFFF,
				0xFFFFC000, android.R.attr.state_selected);
		alphaText.setTextColor(tsColor);
		// space
		spaceText = findViewById(R.id.tv_space);
		bmp = ImageUtils.decodeResourceSampled(R.drawable.water_space, 1);
		drawable = new BitmapDrawable(getResources(), bmp);
		iconSize = DeviceUtils.dpToPx(20);
		drawable.setBounds(0, 0, iconSize, iconSize);
		spaceText.setCompoundDrawables(null, drawable, null, null);
		spaceText.setOnClickListener(this);
		tsColor = ImageUtils.createColorStateList(0xFFFFFFFF,
				0xFFFFC000, android.R.attr.state_selected);
		spaceText.setTextColor(tsColor);
		// angle
		angleText = findViewById(R.id.tv_angle);
		bmp = ImageUtils.decodeResourceSampled(R.drawable.water_angle, 1);
		drawable = new BitmapDrawable(getResources(), bmp);
		iconSize = DeviceUtils.dpToPx(20);
		drawable.setBounds(0, 0, iconSize, iconSize);
		angleText.setCompoundDrawables(null, drawable, null, null);
		angleText.setOnClickListener(this);
		tsColor = ImageUtils.createColorStateList(0xFFFFFFFF,
				0xFFFFC000, android.R.attr.state_selected);
		angleText.setTextColor(tsColor);
		// menu
		menuLayout = findViewById(R.id.ll_menu);
		menuLayout.setVisibility(View.GONE);

		// Runs from 1 to 0, so bottomMargin moves from minus the menu height to 0 and the menu
		// slides up into view.
		showAnimator = ValueAnimator.ofFloat(1f, 0f);
		showAnimator.setDuration(200);
		showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				float ratio = (Float)arg0.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
				params.bottomMargin = (int) (- menuLayout.getHeight() * ratio);
			}
		});
		showAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				menuLayout.setVisibility(View.VISIBLE);
				// The menu is filled before the first frame. If none of the first three tabs is
				// selected, the angle selector is used.
				View gritView = sizeText.isSelected() ? sizeText :
						(alphaText.isSelected() ? alphaText :
								(spaceText.isSelected() ? spaceText : angleText));
				showMenu(gritView);
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Pins the margin to exactly 0 and applies the params, since the update steps only
				// change the params object in place.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
				params.bottomMargin = 0;
				menuLayout.setLayoutParams(params);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		// The reverse slide, from margin 0 to minus the menu height. At the end the menu is GONE,
		// so the next tab click goes through showAnimator again.
		hideAnimator = ValueAnimator.ofFloat(0f, 1f);
		hideAnimator.setDuration(200);
		hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				float ratio = (Float)arg0.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
				params.bottomMargin = (int) (- menuLayout.getHeight() * ratio);
			}
		});
		hideAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			@Override
			public void onAnimationEnd(Animator arg0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuLayout.getLayoutParams();
				params.bottomMargin = - menuLayout.getHeight();
				menuLayout.setLayoutParams(params);
				menuLayout.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Tasks already queued still run, but no new ones are accepted.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			return;
		case R.id.ll_complete:
			// SaveWatermarkThread's constructor runs here on the UI thread, so the saving flag and
			// loading dialog are set before the task waits behind any queued previews.
			executor.execute(new SaveWatermarkThread());
			return;
		case R.id.tv_add:
			InputDialog inputDialog = new InputDialog(this, "",
					getString(R.string.input_watermark), "",
					getString(R.string.warning_cancel), getString(R.string.warning_ok));
			inputDialog.show();
			inputDialog.confirmListener = new InputDialog.ConfirmListener() {

				@Override
				public void onConfirm(String input) {
					// Empty input is ignored, so the previous watermark text and preview stay as
					// they were.
					if (!TextUtils.isEmpty(input)) {
						watermarkText = input;
						executor.execute(new PreviewThread());
					}
				}
			};
			break;
		case R.id.tv_size:
		case R.id.tv_alpha:
		case R.id.tv_space:
		case R.id.tv_angle:
			// Clicking the selected tab clears every selection and hides the menu. Clicking
			// another tab selects only that tab, then swaps the menu's content if the menu is
			// visible or slides it in if not.
			boolean hadSel = v.isSelected();
			sizeText.setSelected(false);
			alphaText.setSelected(false);
			spaceText.setSelected(false);
			angleText.setSelected(false);
			if (hadSel) {
				v.setSelected(false);
				hideAnimator.start();
			} else {
				v.setSelected(true);
				if (menuLayout.getVisibility() == View.VISIBLE) {
					showMenu(v);
				} else {
					showAnimator.start();
				}
			}
			break;
		}
	}

	/**
	 * The angle tab gets a VAngleSelect and the other three tabs share one SeekBar. Both are
	 * inflated once, and whichever is not needed is removed, so the menu holds just one of them.
	 */
	private void showMenu(View gritView) {
		if (gritView == angleText) {
			if (angleSelect == null) {
				angleSelect = (VAngleSelect) getLayoutInflater().inflate(R.layout.water_menu_angleselect, menuLayout, false);
				angleSelect.setListener(new VAngleSelect.AngleListener() {
					@Override
					public void onAngleChanged(float angle1) {
						angle = angle1;
						executor.execute(new PreviewThread());
					}
				});
			}
			if (seekBar != null && menuLayout.indexOfChild(seekBar) >= 0)
				menuLayout.removeView(seekBar);
			if (menuLayout.indexOfChild(angleSelect) < 0)
				menuLayout.addView(angleSelect);
			// Syncs the selector to the stored angle, so it shows the current value each time it
			// is brought back.
			angleSelect.setAngle(angle);
		} else {
			if (seekBar == null) {
				seekBar = (SeekBar) getLayoutInflater().inflate(R.layout.water_menu_seekbar, menuLayout, false);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
						// Nothing is stored until watermark text exists, so slider moves before
						// text is added have no effect. The target field is chosen by which tab is
						// selected at the moment of the change.
						if (!TextUtils.isEmpty(watermarkText)) {
							if (sizeText.isSelected()) {
								size = progress * 1f / seekBar.getMax();
							} else if (alphaText.isSelected()) {
								alpha = progress * 1f / seekBar.getMax();
							} else {
								space = progress * 1f / seekBar.getMax();
							}
							executor.execute(new PreviewThread());
						}
					}
				});
			}
			// Tab selection changes before showMenu runs, so the ratio read here belongs to the
			// new tab. It is scaled by 100; for example, size 0.25 becomes progress 25.
			float ratio = sizeText.isSelected() ? size : (alphaText.isSelected() ? alpha : space);
			int progress = (int) (ratio * 100);
			seekBar.setProgress(progress);
			if (angleSelect != null && menuLayout.indexOfChild(angleSelect) >= 0)
				menuLayout.removeView(angleSelect);
			if (menuLayout.indexOfChild(seekBar) < 0)
				menuLayout.addView(seekBar);
		}
	}

	final class PreviewThread extends Thread {
		@Override
		public void run() {
			// The watermark bitmap matches the pixel size of the displayed page bitmap, so the two
			// images line up in the preview.
			Drawable drawable = picView.getDrawable();
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			String text = watermarkText;
			float size1 = size;
			float alpha1 = alpha;
			float space1 = space;
			float angle1 = angle;
			// 生成水印
			Bitmap bmp = null;
			// With no text, result stays null and the overlay is cleared.
			if (!TextUtils.isEmpty(text)) {
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				Paint paint = new Paint();
				// 初始化尺寸
				double k = width * height / 1200;
				int minSize = (int) (Math.sqrt(k) * 2);
				int maxSize = (int) (Math.sqrt(k) * 8);
				paint.setTextSize(DeviceUtils.pxToSp(minSize + (maxSize - minSize) * size1));
				paint.setAntiAlias(true);
				paint.setColor(ThemeColors.withAlpha(Color.BLACK, alpha1));
				
				// 倾斜画布
				canvas.save();
				// The canvas rotates about its top-left corner. The grid below therefore spans
				// -length to length on both axes, where length is the page diagonal, so the
				// rotated rows still cover the whole page.
				canvas.rotate(- angle1);
				// 计算文字空间
				Rect rect = new Rect();
				paint.getTextBounds(text, 0, text.length(), rect);
				float textHeight = rect.bottom - rect.top;
				float textWidth = rect.right - rect.left;
				// The horizontal gap is two text widths times space. The vertical gap is height /
				// 5 (integer division) times space; for example, height 1600 and space 0.5 give
				// 160.
				float spaceX = textWidth * 2 * space1;
				float spaceY = height / 5 * space1;
				// 画点阵
				int length = (int) Math.sqrt(width * width + height * height);
				float startX = - length;
				float startY = - length;
				int line = 0;
				// Each row advances by the gap plus the text height. On odd rows the start shifts
				// by one text width, which staggers neighbouring rows.
				for (float y = startY + spaceY; y <= length; y += (spaceY + textHeight)) {
					// 斜一个文字的距离
					float x = startX + line % 2 * textWidth;
					line++;
					for (; x < length; x += (spaceX + textWidth))
						canvas.drawText(text, x, y, paint);
				}
				canvas.restore();
			}
			final Bitmap result = bmp;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// While a save holds the dialog, a preview that finishes does not close it.
					if (!saving)
						loadingDialog.dismiss();
					waterView.setImageBitmap(result);
				}
			});
		}
	}

	
	final class SaveWatermarkThread extends Thread {

		/**
		 * Runs on the UI thread at click time.
		 */
		public SaveWatermarkThread() {
			saving = true;
			loadingDialog.show();
		}

		@Override
		public void run() {
			// If the channel check fails, nothing is exported or saved; the flag and dialog are
			// cleared and MemberActivity opens instead.
			if (!ScanUtils.isChannelAllowed("ADR_WATER_IS_VIP")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saving = false;
						loadingDialog.dismiss();
						Intent intent = new Intent(AddWaterActivity.this, MemberActivity.class);
						intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.OTHER.name());
						startActivity(intent);
					}
				});
				return;
			}
			// get image
			ScanImageUtil imgUtil = new ScanImageUtil();
			// Exports the page with ShareDialog2.originOption. A null, zero-width or recycled
			// result ends the save, leaving only the dialog to close.
			Bitmap srcBmp = imgUtil.exportPage(scanProcess, ShareDialog2.originOption, true, null);
			if (srcBmp == null || srcBmp.getWidth() <= 0 || srcBmp.isRecycled()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saving = false;
						loadingDialog.dismiss();
					}
				});
				return;
			}
			// 生成水印
			Bitmap bmp = null;
			String text = watermarkText;
			float size1 = size;
			float alpha1 = alpha;
			float space1 = space;
			float angle1 = angle;
			if (srcBmp != null) {
				if (!TextUtils.isEmpty(text)) {
					int width = srcBmp.getWidth();
					int height = srcBmp.getHeight();
					bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);
					Paint paint = new Paint();
					// 初始化尺寸
					double k = width * height / 1200;
					int minSize = (int) (Math.sqrt(k) * 2);
					int maxSize = (int) (Math.sqrt(k) * 8);
					paint.setTextSize(DeviceUtils.pxToSp(minSize + (maxSize - minSize) * size1));
					paint.setAntiAlias(true);
					// The page is drawn while the paint still has its default opaque colour. The
					// watermark colour and alpha are set only afterwards, so the page itself is
					// not faded.
					canvas.drawBitmap(srcBmp, 0, 0, paint);
					paint.setColor(ThemeColors.withAlpha(Color.BLACK, alpha1));
					
					// 倾斜画布
					canvas.save();
					canvas.rotate(- angle1);
					// 计算文字空间
					Rect rect = new Rect();
					paint.getTextBounds(text, 0, text.length(), rect);
					float textHeight = rect.bottom - rect.top;
					float textWidth = rect.right - rect.left;
					float spaceX = textWidth * 2 * space1;
					float spaceY = height / 5 * space1;
					// 画点阵
					int length = (int) Math.sqrt(width * width + height * height);
					float startX = - length;
					float startY = - length;
					int line = 0;
					for (float y = startY + spaceY; y <= length; y += (spaceY + textHeight)) {
						// 斜一个文字的距离
						float x = startX + line % 2 * textWidth;
						line++;
						for (; x < length; x += (spaceX + textWidth))
							canvas.drawText(text, x, y, paint);
					}
					canvas.restore();
				} else {
					// With no watermark text, the exported page is saved unchanged.
					bmp = srcBmp;
				}
			}
			// save
			if (bmp != null) {
				FileDao dao = new FileDao(AddWaterActivity.this);
				String handlePath = scanProcess.handlePath;
				// An existing handled image is overwritten. Otherwise a new file named by the
				// current time in milliseconds is created in the .handle subdirectory.
				if (TextUtils.isEmpty(handlePath)) {
					handlePath = new File(FileUtil.getExternalFilesSubDir(".handle"),
							System.currentTimeMillis() + ".jpg").getAbsolutePath();
				}
				// The JPEG quality comes from the same originOption used for the export.
				JpegUtil.native_Compress(bmp, ShareDialog2.originOption.quality, handlePath);
				scanProcess.updateHandlePath(handlePath, false, scanProcess.handleScale);
				dao.open();
				// The uploaded flag is set before updateHandled, so it is written to the database
				// along with the new handle path.
				scanProcess.uploaded = true;
				dao.updateHandled(scanProcess);
				dao.close();
				Intent intent = new Intent(AddWaterActivity.this, HandleService.class);
				// Starts HandleService with type 3 once the file and database row are written.
				intent.putExtra("type", 3);
				startService(intent);
				// 结束
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						// Reports RESULT_OK to the launching activity and closes. The saving flag
						// is left set because the activity is finishing.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}
	}
}
