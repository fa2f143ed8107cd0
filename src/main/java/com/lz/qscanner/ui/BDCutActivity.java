/*
 * Lets the user adjust the four crop corners of a scanned page and saves the cropped result. Once
 * the root layout has been measured, a LoadImageThread decodes the original image off the UI
 * thread, fits the crop view to the image's aspect ratio, and picks corners from the saved points,
 * from corner detection or from the full frame. Tapping OK starts a SaveCropThread, which renders
 * and compresses the page, stores the points and crop path through FileDao, and broadcasts a
 * refresh. Both threads show the shared loading dialog and post their view changes back with
 * runOnUiThread.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.IVCrop;
import com.obvetro.widget.LoadingDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BDCutActivity extends BaseActivity implements View.OnClickListener{

	private ScanProcess scanProcess;
	private LoadingDialog loadingDialog;
	private IVCrop cropView;

	private String cropMode;

	private int layoutHeight;
	private int layoutWidth;
	private ImageView okButton;

	static {
		try {
			System.loadLibrary("opencv_java4");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
		}
	}

	public enum CropMode {
		BDCROP
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bd_cut);
		Intent intent = getIntent();
		scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
		if (scanProcess == null) {
			finish();
			return;
		}
		cropMode = intent.getStringExtra("EXTRA_ENUM_TYPE");
		if (TextUtils.isEmpty(cropMode)) {
			finish();
			return;
		}
		loadingDialog = new LoadingDialog(BDCutActivity.this, true, true);
		cropView = findViewById(R.id.cropIV);
		ImageView fullIv = (ImageView) findViewById(R.id.iv_full);
		StateListDrawable fullBg2 = ImageUtils.createBitmapSelector(-1, R.drawable.camera_cut_on, R.drawable.camera_cut_off, android.R.attr.state_selected);
		fullIv.setImageDrawable(fullBg2);
		fullIv.setOnClickListener(this);

		ImageView cancelIv = (ImageView) findViewById(R.id.iv_return);
		StateListDrawable cancelbg = ImageUtils.createBitmapSelector(-1996488705, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed);
		cancelIv.setImageDrawable(cancelbg);
		cancelIv.setOnClickListener(this);

		okButton = (ImageView) findViewById(R.id.iv_ok);
		StateListDrawable okbg = ImageUtils.createBitmapSelector(-1996488705, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed);
		okButton.setImageDrawable(okbg);
		okButton.setOnClickListener(this);

		final RelativeLayout parent = (RelativeLayout) findViewById(R.id.rl_parent);
		// Waits for the first layout pass so the parent's height is known before the image is
		// sized. The listener removes itself, so this runs only once.
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public final void onGlobalLayout() {
				ViewUtil.removeOnGlobalLayoutListener(parent, this);
				layoutHeight = parent.getHeight();
				// The width comes from the screen rather than the parent, while the height comes
				// from the parent.
				layoutWidth = DeviceUtils.getScreenWidth();
				// The first load reuses saved points when there are any (useSavedCorners true);
				// a page without points is stored as full frame and opens on the full image.
				new LoadImageThread(scanProcess.getPoints() != null, fullIv, true).start();
			}
		});

	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_return: {
				// The crop view is released on a background thread so that leaving the screen is
				// not blocked.
				new Thread(){
					public void run() {
						cropView.release();
					};
				}.start();
				onBackPressed();
				break;
			}
			case R.id.iv_ok: {
				new SaveCropThread().start();
				break;
			}
			case R.id.iv_full: {
				// Selected means the full image. Deselecting re-runs detection, because useSavedCorners
				// is false here.
				if (!v.isSelected()) {
					// LoadImageThread sets the selection again from !isAuto, so passing false
					// keeps the view selected and yields full-frame corners.
					v.setSelected(true);
					new LoadImageThread(false, (ImageView) v, false).start();
				} else {
					v.setSelected(false);
					new LoadImageThread(true, (ImageView) v, false).start();
				}
			}
		}
	}

	/**
	 * Each thread's constructor runs on the calling UI thread, so the dialog and selection state
	 * change before any background work starts.
	 */
	final class LoadImageThread extends Thread {

		private boolean isAuto;
		private boolean useSavedCorners;

		public LoadImageThread(boolean isAuto, ImageView iv, boolean useSavedCorners) {
			loadingDialog.show();
			this.isAuto = isAuto;
			iv.setSelected(!isAuto);
			this.useSavedCorners = useSavedCorners;
		}

		public final void run() {
			super.run();
			final String originPath = scanProcess.originPath;
			final List<Float> sampleSizes = new ArrayList();
			// decodeBitmapWithScale limits decoding to 1700x2000 and writes its scale into
			// sampleSizes, whose first entry is then read.
			final Bitmap loadedBitmap = ImageUtils.decodeBitmapWithScale(originPath, 1700, 2000, sampleSizes);
			final float scale = ((Float) sampleSizes.get(0)).floatValue();
			final int bitmapWidth = loadedBitmap.getWidth();
			final int bitmapHeight = loadedBitmap.getHeight();
			int layoutWidth; //裁剪框宽
			int layoutHeight; //裁剪框高
			// Fits the image into the padded area. For example, 1000x1800 available (ratio 0.556)
			// and a 1700x2000 bitmap (ratio 0.85) take the width branch, giving 1000x1176. A
			// 1000x1000 area takes the height branch instead, giving 850x1000.
			if (1.0F * (BDCutActivity.this.layoutWidth - cropView.getPaddingLeft() - cropView.getPaddingRight()) / (BDCutActivity.this.layoutHeight - cropView.getPaddingTop() - cropView.getPaddingBottom()) > (1.0F * bitmapWidth / bitmapHeight)) {
				//window高是裁剪框
				layoutHeight = BDCutActivity.this.layoutHeight - cropView.getPaddingTop() - cropView.getPaddingBottom();
				layoutWidth = (int) ((layoutHeight * (1.0F * bitmapWidth / bitmapHeight)));
			} else {
				//window宽是裁剪框
				layoutWidth = BDCutActivity.this.layoutWidth - cropView.getPaddingLeft() - cropView.getPaddingRight();
				layoutHeight = (int) (layoutWidth / (1.0F * bitmapWidth / bitmapHeight));
			}
			final int finalLayoutHeight = layoutHeight;
			final int finalLayoutWidth = layoutWidth;
			runOnUiThread(new Runnable() { //重置裁剪框为计算的高宽
				public final void run() {
					ViewGroup.LayoutParams params = cropView.getLayoutParams();
					// Padding is added back, because the crop view's size includes it while the
					// fitted size does not.
					params.width = finalLayoutWidth + cropView.getPaddingLeft() + cropView.getPaddingRight();
					params.height = finalLayoutHeight + cropView.getPaddingTop() + cropView.getPaddingBottom();
				}
			});
			double[][] corners;
			double[][] oldPoint = scanProcess.getPoints();
			if (!isAuto) {
				// Corners are ordered top-left, bottom-left, bottom-right, top-right, in decoded
				// bitmap pixels.
				corners = new double[][]{{0D, 0D}, {0D, bitmapHeight}, {bitmapWidth, bitmapHeight}, {bitmapWidth, 0D}};
			} else if (oldPoint != null && oldPoint.length == 4 && useSavedCorners) {
				corners = new double[4][2];
				for (int i = 0; i < oldPoint.length; i++) {
					corners[i][0] = oldPoint[i][0] * scale;
					corners[i][1] = oldPoint[i][1] * scale;
				}
			} else {
				ScanImageUtil sU = new ScanImageUtil();
				corners = sU.detectCorners(ScanImageUtil.bitmapToGrayMat(loadedBitmap)); //获取四角坐标
			}
			if(corners == null) { //若识别失败，取图片中部区域的坐标
				// For an 800x1200 bitmap, the fallback gives (200,300), (200,900), (600,900) and
				// (600,300).
				double[][] temp = new double[][]{{bitmapWidth/4f, bitmapHeight/4f}, {bitmapWidth/4f, bitmapHeight/4f*3f}, {bitmapWidth/4f*3f, bitmapHeight/4f*3f}, {bitmapWidth/4f*3f, bitmapHeight/4f}};
				corners = temp;
			}
			final double[][] cropCorners = corners;
			runOnUiThread(new Runnable() {
				public final void run() {
					cropView.setImageBitmap(loadedBitmap);
					cropView.setPath(originPath);
					// The view scale is the fitted width divided by the bitmap width, and the
					// decoder scale is passed along with it.
					cropView.setCornerPoints(cropCorners, 1.0D * finalLayoutWidth / loadedBitmap.getWidth(), scale);
					loadingDialog.dismiss(); //关闭弹窗
				}
			});
		}
	}

	/**
	 * The constructor disables OK so that repeated taps cannot start overlapping saves. The final
	 * UI runnable enables it again.
	 */
	public final class SaveCropThread extends Thread {

		public SaveCropThread() {
			loadingDialog.show();
			okButton.setEnabled(false);
		}

		public final void run() {
			// Locks on a lock shared with other code, so this save cannot overlap other work that
			// uses the same lock.
			synchronized (StringUtils.IS_OVER_ACTION) {
				boolean saved = false;
				try {
					final double[][] corners = cropView.getCornerPoints();
					if (corners != null) {
						String savePath = scanProcess.cropPath;
						// The points are stored on the process before renderPage, which is given
						// that process.
						scanProcess.points = corners;
						ScanImageUtil scanImageUtil = new ScanImageUtil();
						List<Float> sizes = new ArrayList<Float>();
						// Starts with 1.0. setCrop later receives whatever index 0 holds after
						// renderPage.
						sizes.add(1.0f);
						final Bitmap bmpCrop = scanImageUtil.renderPage(scanProcess, sizes, false);
						if (TextUtils.isEmpty(savePath)) {
							// Without a stored crop path, a timestamped JPEG in the .handle
							// subdirectory is used.
							savePath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
						}
						try {
							JpegUtil.native_Compress(bmpCrop, 50, savePath);
						} catch (Exception e) {
							e.printStackTrace();
							// The rethrown exception reaches the outer catch, which leaves saved
							// false, so the dialog closes but the activity stays open.
							throw e;
						}
						FileDao fileDao = new FileDao(BDCutActivity.this);
						fileDao.open();
						scanProcess.setCrop(savePath, sizes.get(0));
						fileDao.updatePoints(scanProcess);
						fileDao.close();
						//通知刷新图片界面
						Intent intent = new Intent(CameraActivity.ACTION_REFRESH);
						BDCutActivity.this.sendBroadcast(intent);
					}
					// Also reached when getCornerPoints returns null: nothing is written, yet the
					// save still counts as successful.
					saved = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean success = saved;
				runOnUiThread(new Runnable() {
					public final void run() {
						loadingDialog.dismiss();
						okButton.setEnabled(true);
						// Only a completed save in BDCROP mode returns the updated process and closes.
						if (success && cropMode.equals(CropMode.BDCROP.name())) {
							Intent intent = getIntent();
							intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
							// -1 is Activity.RESULT_OK. The same intent is returned with the
							// updated process.
							setResult(-1, intent);
							cropView.release();
							cropView.setImageBitmap(null);
							finish();
						}
					}
				});
			}
		}
	}

}
