/*
 * Shows a before-and-after pair of images from an OldRestore passed in the launching intent, and
 * offers saving, sharing and finishing. onCreate builds the themed title bar and buttons. A global
 * layout listener on the picture container then starts a BitmapLoaderThread whenever the
 * container's height changes. The thread decodes and sizes both images off the UI thread and hands
 * them to the IVPicConstract view on the UI thread. Save, share and finish clicks must pass a
 * channel check, and save also a storage permission request with code 0, before performAction
 * carries them out.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.IVPicConstract;
import com.obvetro.widget.SharePopup;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.OldRestore;
import com.lz.qscanner.model.ShareContent;

import java.io.File;

public class RestoreResultActivity extends BaseActivity implements View.OnClickListener {
	private OldRestore oldRestore;
	private IVPicConstract picContract;
	
	private int picWidth;
	private int picHeight;
	/**
	 * Counts the height changes seen by the layout listener; each loader thread captures it at
	 * construction, so only the most recently started load updates the view.
	 */
	private int loadGeneration;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_result);
		
		// Without this extra there is nothing to display, so the activity closes before any view
		// setup.
		oldRestore = (OldRestore) getIntent().getSerializableExtra("oldRestore");
		if (oldRestore == null) {
			finish();
			return ;
		}
		
		RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		
		int iColor = ThemeColors.getThemeColor();
		boolean bSetColorOk = DeviceUtils.setStatusBarColor(this, iColor);
		ViewGroup.LayoutParams lp = rl_title.getLayoutParams();
		// The title bar is 35dp tall when the status bar colour could be set and 50dp otherwise.
		if (bSetColorOk) {
			lp.height = DeviceUtils.dpToPx(35);
		} else {
			lp.height = DeviceUtils.dpToPx(50);
		}
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		LinearLayout ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
		ll_finish.setOnClickListener(this);
		
		ScanUtils.styleTitleBar(rl_title, tv_title, (ImageView) findViewById(R.id.iv_back));
		
		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setBackgroundColor(iColor);
		
		int themeSubColor = ViewUtil.getColor(R.color.themeSub);
		TextView tv_share = (TextView) findViewById(R.id.tv_share);
		// When ScanUtils.isOtherPackage returns true, the share button and its spacer are hidden
		// and no click listener is attached, so tv_share clicks never reach onClick.
		if (ScanUtils.isOtherPackage()) {
			tv_share.setVisibility(View.GONE);
			findViewById(R.id.v_pad1).setVisibility(View.GONE);
		} else {
			tv_share.setVisibility(View.VISIBLE);
			ViewUtil.setBackground(tv_share, ImageUtils.createRoundedSelector(themeSubColor, ThemeColors.withAlpha(themeSubColor, 0.5f), new float[]{ DeviceUtils.dpToPx(30) }, android.R.attr.state_pressed));
			tv_share.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x22000000, android.R.attr.state_pressed));
			tv_share.setOnClickListener(this);
		}
		
		TextView tv_save = (TextView) findViewById(R.id.tv_save);
		themeSubColor = ViewUtil.getColor(R.color.themeSub);
		ViewUtil.setBackground(tv_save, ImageUtils.createRoundedSelector(themeSubColor, ThemeColors.withAlpha(themeSubColor, 0.5f), new float[]{ DeviceUtils.dpToPx(30) }, android.R.attr.state_pressed));
		tv_save.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x22000000, android.R.attr.state_pressed));
		tv_save.setOnClickListener(this);
		
		picContract = (IVPicConstract) findViewById(R.id.ivPicContract);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)picContract.getLayoutParams();
		int margin = layoutParams.leftMargin + layoutParams.rightMargin;
		// The usable picture width is the screen width minus the image view's horizontal margins;
		// the height is only known after layout.
		picWidth = DeviceUtils.getScreenWidth() - margin;
		
		// 添加小白边
		ViewUtil.setBackground(findViewById(R.id.v_edge), ImageUtils.createRoundRect(0xFFFFFFFF, 0, DeviceUtils.dpToPx(6)));
		
		final RelativeLayout picLayout = (RelativeLayout) findViewById(R.id.rl_pic);
		ViewTreeObserver vto = picLayout.getViewTreeObserver();
		// The listener stays registered and runs on every layout pass; only a change of the
		// container's height triggers a reload, which hides the image view until the new bitmaps
		// arrive.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()  {
				int tempHeight = picLayout.getHeight();
				if (RestoreResultActivity.this.picHeight != tempHeight) {
					RestoreResultActivity.this.picHeight = tempHeight;
					RestoreResultActivity.this.loadGeneration++;
					picContract.setVisibility(View.GONE);
					new BitmapLoaderThread().start();
				}
			}
		});
	}
	
	/**
	 * Decodes both images to fit picWidth by the height captured at construction. Field
	 * initialisers run in the constructor on the UI thread, so loadGen and loadHeight are
	 * snapshots taken when the load was started.
	 */
	final class BitmapLoaderThread extends Thread {
		private final int loadGen = RestoreResultActivity.this.loadGeneration;
		private final int loadHeight = RestoreResultActivity.this.picHeight;
		
		@Override
		public final void run() {
			Bitmap oldBitmap = ImageUtils.decodeBitmapFill(oldRestore.getOldPath(), RestoreResultActivity.this.picWidth, loadHeight);
			// If either image fails to decode, the activity is finished on the UI thread.
			if (oldBitmap == null) {
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						finish();
					}
				});
				return ;
			}
			
			// 缩放大图
			int width = oldBitmap.getWidth();
			int height = oldBitmap.getHeight();
			float ratio = width * 1.0f / height;
			int maxWidth = RestoreResultActivity.this.picWidth * 1;
			int maxHeight = loadHeight * 1;
			float maxRatio = maxWidth * 1.0f / maxHeight;
			// Fits the old image inside maxWidth by maxHeight, keeping its aspect ratio. With 1000
			// by 500 available (ratio 2.0), a 1200 by 400 bitmap (ratio 3.0) becomes 1000 wide,
			// and an 800 by 800 bitmap (ratio 1.0) becomes 500 wide.
			if (ratio > maxRatio) {
				width = maxWidth;
			} else
				width = (int) (maxHeight * ratio);
			if (width != oldBitmap.getWidth())
				oldBitmap = ImageUtils.scaleBitmapToWidth(oldBitmap, width);
			
			final Bitmap finalOldBitmap = oldBitmap;
			final Bitmap finalNewBitmap;
			
			Bitmap newBitmap = ImageUtils.decodeBitmapFill(oldRestore.getNewPath(), picWidth, loadHeight);
			if (newBitmap == null) {
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						finish();
					}
				});
				return ;
			}
			
			// The new image must match the old one's pixel size. An equal aspect ratio needs only
			// a width scale; otherwise the matrix stretches each axis separately, so 400 by 600
			// onto 500 by 500 scales by 1.25 and about 0.83.
			if (newBitmap.getWidth() * 1.0f / newBitmap.getHeight() == finalOldBitmap.getWidth() * 1.0f / finalOldBitmap.getHeight()) {
				if (newBitmap.getWidth() != finalOldBitmap.getWidth())
					newBitmap = ImageUtils.scaleBitmapToWidth(newBitmap, finalOldBitmap.getWidth());
			} else {
				Matrix m = new Matrix();
				m.postScale(finalOldBitmap.getWidth() * 1.0f / newBitmap.getWidth(), finalOldBitmap.getHeight() * 1.0f / newBitmap.getHeight());
				newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), m, true);
			}
			
			finalNewBitmap = newBitmap;
			
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// A newer load was started after this one, so these bitmaps are stale and are
					// dropped.
					if (loadGen != RestoreResultActivity.this.loadGeneration)
						return ;
					picContract.setVisibility(View.VISIBLE);
					picContract.startReveal();
					picContract.setImages(finalOldBitmap, finalNewBitmap, finalNewBitmap.getWidth(), finalNewBitmap.getHeight());
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.ll_finish:
			// All three actions require ScanUtils.isChannelAllowed to pass; otherwise
			// MemberActivity is opened with the PHOTO_MOTION feature name and nothing else
			// happens.
			case R.id.tv_save:
			case R.id.tv_share:
				final View view = v;
				if (!ScanUtils.isChannelAllowed("")) {
					Intent intent = new Intent(this, MemberActivity.class);
					intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.PHOTO_MOTION.name());
					startActivity(intent);
					return;
				}
				
				// Only saving asks for storage read and write permissions. performAction runs from
				// the granted callback, and the denied callback does nothing.
				if (view.getId() == R.id.tv_save) {
					final String[] neededPermissions = {
				            Manifest.permission.READ_EXTERNAL_STORAGE,
				            Manifest.permission.WRITE_EXTERNAL_STORAGE
					};
					PermissionHelper.requestPermissions(this, 0, null, 
							new Runnable() {
								@Override
								public void run() {
									performAction(view);
								}
					}, 
							new Runnable() {
								@Override
								public void run() {
								}
					}
							,
							neededPermissions);
				} else {
					performAction(view);
				}

				break;
		}
	}
	
	private void performAction(View view) {
		
		// 保存
		if (view.getId() == R.id.tv_save) {
			// The copy is named by the current time in milliseconds and then announced to the
			// media scanner. From KitKat on this is a single-file scan; before it, a media-mounted
			// broadcast for the whole external storage.
			String filePath = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
			FileUtil.copyFile(oldRestore.getNewPath(), filePath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	            Uri contentUri = Uri.fromFile(new File(filePath));
	            intent.setData(contentUri);
	            sendBroadcast(intent);
	        } else {
	            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	        }
			
			CustomToast.showToast(getString(R.string.customtoast_save_suc));
			
			return ;
		}
		
		// 分享
		if (view.getId() == R.id.tv_share) {
			ShareContent shareContent = new ShareContent();
			// The restored (new) image is shared, not the original.
			shareContent.imagePath = oldRestore.getNewPath();
			
			SharePopup sharePopup = new SharePopup(this, 2, shareContent);
			sharePopup.show(view);
			sharePopup.listener = new SharePopup.ShareListener() {
				@Override
				public final void onSuccess(String msg) {
					CustomToast.showToast(getString(R.string.share_suc));
				}
				@Override
				public final void onFailure(String msg) {
					new WarningDialog(RestoreResultActivity.this, "", RestoreResultActivity.this.getString(R.string.share_failure, msg), RestoreResultActivity.this.getString(R.string.warning_i_know), "").show();
				}
				@Override
				public final void onCancel() {
					CustomToast.showToast(getString(R.string.share_cancel));
				}
			};
			return ;
		}
		
		// Finishing reports RESULT_OK to the caller, whereas back finishes without setting a
		// result.
		if (view.getId() == R.id.ll_finish) {
			setResult(Activity.RESULT_OK);
			finish();
			return ;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the one passed to PermissionHelper.requestPermissions in onClick,
		// so returns from the settings screen are forwarded to it.
		if (requestCode == 0) {
			PermissionHelper.onSettingsResult(this, requestCode);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission answers for the same request code 0 are likewise handed to PermissionHelper,
		// which decides whether the granted or denied callback runs.
		if (requestCode == 0) {
			PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
		}
	}
}
