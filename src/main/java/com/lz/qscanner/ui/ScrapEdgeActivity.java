/*
 * Lets the user adjust the four corner points of a scanned page, then renders the cropped page and
 * hands it to FilterActivity. onCreate reads the ScanProcess from the intent and waits for the
 * first layout of rl_parent before starting LoadImageThread. That thread decodes a downscaled
 * bitmap, fits the crop view to the image's aspect ratio, and takes its corners from one of three
 * sources: OpenCV detection, the corners cached by this activity, or the full image frame.
 * Confirming runs ConfirmCornersThread, which stores or clears the points, renders and compresses
 * the page, sets a default filter and opens FilterActivity. A RESULT_OK from FilterActivity is
 * passed back to this activity's caller, and this activity then finishes.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.obvetro.util.AppPrefs;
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
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScrapEdgeActivity extends BaseActivity implements View.OnClickListener {
    static {
		try {
			System.loadLibrary("opencv_java4");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
		}
	}
    private IVCrop cropView;
    private ScanProcess scanProcess;
    private LoadingDialog loadingDialog;
    private int screenWidth;
    /**
     * Height of rl_parent measured at first layout, while the width comes from the device screen
     * width.
     */
    private int screenHeight; 
    /**
     * Corners from this activity's first detection, in original-image coordinates; while it holds
     * four points, later non-full-frame loads reuse it instead of detecting again.
     */
    private double[][] cachedCorners;
    
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrap_edge);
        
        scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        // Without a ScanProcess there is nothing to crop, so the activity closes before binding
        // any views.
        if (scanProcess == null) {
        	finish();
        	return;
        }
        loadingDialog = new LoadingDialog(this, true, true);
        
        cropView = (IVCrop) findViewById(R.id.cropIV);
        ImageView btnReturn = (ImageView) findViewById(R.id.iv_return);
        btnReturn.setImageDrawable(ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed));
        btnReturn.setOnClickListener(this);
        ImageView btnOk = (ImageView) findViewById(R.id.iv_ok);
        btnOk.setImageDrawable(ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed));
        btnOk.setOnClickListener(this);
        
        ImageView btnFull = (ImageView) findViewById(R.id.iv_full);
        // The selected state of this button means full-frame mode, and the selector swaps the two
        // drawables on that state.
        btnFull.setImageDrawable(ImageUtils.createBitmapSelector(0xffffffff, R.drawable.camera_cut_on, R.drawable.camera_cut_off, android.R.attr.state_selected));
        btnFull.setOnClickListener(this);
        final RelativeLayout parent = (RelativeLayout) findViewById(R.id.rl_parent);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public final void onGlobalLayout() {
				// The global layout callback can fire many times, so it removes itself first and
				// the initial load starts only once, after the parent has a real height.
				ViewUtil.removeOnGlobalLayoutListener(parent, this);
				screenHeight = parent.getHeight();
                screenWidth = DeviceUtils.getScreenWidth();
                new LoadImageThread(true).start();
			}
        });
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_full) {
			// Selecting switches to full-frame corners with no detection; deselecting reloads with
			// cached or detected corners.
			if (!v.isSelected()) {
				v.setSelected(true);
				new LoadImageThread(false).start();;
			} else {
				v.setSelected(false);
				new LoadImageThread(true).start();;
			}
		} else if (id == R.id.iv_ok) {
			new ConfirmCornersThread().start();
		} else if (id == R.id.iv_return) {
			// Releasing the crop view and deleting the original image run off the UI thread, and
			// back navigation does not wait for them.
			new Thread() {
				public final void run() {
					cropView.release();
					String originPath = scanProcess.originPath;
					FileUtil.deleteRecursive(new File(originPath), true);
				};
			}.start();
			onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the startActivityForResult call in ConfirmCornersThread.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			cropView.release();
			cropView.setImageBitmap(null);
			finish();
		}
	}
	
	/**
	 * Decodes the image and places corners on the crop view; the useCachedCorners flag chooses
	 * between full-frame corners (false) and detected or cached ones (true).
	 */
	final class LoadImageThread extends Thread {
		private boolean useCachedCorners;
		
		public LoadImageThread(boolean useCachedCorners) {
			this.useCachedCorners = useCachedCorners;
			// The constructor runs on the caller's thread, so the dialog shows before the
			// background work starts; run() dismisses it at the end.
			loadingDialog.show();
		}
		
		@Override
		public final void run() {
			super.run();
			int viewWidth = screenWidth - cropView.getPaddingLeft() - cropView.getPaddingRight();
			int viewHeight = screenHeight - cropView.getPaddingTop() - cropView.getPaddingBottom();
			final String originPath = scanProcess.originPath;
			List<Float> outScale = new ArrayList<Float>();
			//解码时会先对图片进行缩小，提升处理效率；outScale用来返回该缩小比率，缩小后图片上的坐标除以该比率才得到原图上的坐标。
			final Bitmap bitmap = ImageUtils.decodeBitmapWithScale(originPath, 1700, 2000, outScale);
			final float scale = outScale.get(0); //该比率
			
			int w = bitmap.getWidth(); //scale后的宽度
			int h = bitmap.getHeight(); //scale后的高度
			float aspect = 1.0f * w / h;
			// Fits the image inside the area. For example, a 1000x1600 area (0.625) and a
			// 1200x1600 bitmap (0.75) keep the width of 1000 and shrink the height to 1000/0.75 =
			// 1333.
			if (1.0f * viewWidth / viewHeight > aspect) {
				viewWidth = (int) (viewHeight * aspect);
			} else {
				viewHeight = (int) (viewWidth / aspect);
			}
			final int viewWidth2 = viewWidth;
			final int viewHeight2 = viewHeight;
			// Layout params belong to the view hierarchy, so they are changed on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					ViewGroup.LayoutParams lp  = cropView.getLayoutParams();
					lp.width = viewWidth2 + cropView.getPaddingLeft() + cropView.getPaddingRight();
					lp.height = viewHeight2 + cropView.getPaddingTop() + cropView.getPaddingBottom();
				}
			});
			
			double[][] corners;
			double[][] points = scanProcess.getPoints(); //上次处理后进行保存的points坐标
			if (!useCachedCorners) { //useCachedCorners为false表示用户点击了不裁剪边框按钮，所以直接给四个角点。
				// Order is top-left, bottom-left, bottom-right, top-right, in scaled-bitmap
				// coordinates.
				corners = new double[4][2];
				corners[0] = new double[]{0, 0}; 
				corners[1] = new double[]{0, h};
				corners[2] = new double[]{w, h};
				corners[3] = new double[]{w, 0};
			} else {
				if (cachedCorners == null || cachedCorners.length != 4) { //如果本次打开该界面后cachedCorners为空，表示还没有调用过opencv的检测边框方法
					new ScanImageUtil();
					corners = ScanImageUtil.detectCorners(ScanImageUtil.bitmapToGrayMat(bitmap));
					if (corners != null && corners.length == 4) {
						points = new double[4][2];
						for (int i = 0; i < corners.length; i++) { //识别结果为缩小后图片上的坐标，除以scale转成原始尺寸图片上的坐标，并保存到scanProcess.points里面
							points[i][0] = corners[i][0] / scale;
							points[i][1] = corners[i][1] / scale;
						}
						scanProcess.points = points;
					}
					// If detection fails, this keeps the previously saved points, which may be
					// null, so a later load detects again.
					cachedCorners = points;
					// The two stored ratios are copied into scanProcess whenever corners are
					// chosen in this branch.
					float ratioW_ = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
					float ratioH_ = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");
					scanProcess.wRatio = ratioW_;
					scanProcess.hRatio = ratioH_;
					// Fallback is a rectangle inset by a quarter on each side. For example, w=1200
					// and h=1600 give (300,400), (300,1200), (900,1200) and (900,400).
					if (corners == null) { //opencv识别失败
						corners = new double[4][2];
						corners[0] = new double[]{w / 4.0f, h / 4.0f};
						corners[1] = new double[]{w / 4.0f, h / 4.0f * 3.0f};
						corners[2] = new double[]{w / 4.0f * 3.0f, h / 4.0f * 3.0f};
						corners[3] = new double[]{w / 4.0f * 3.0f, h / 4.0f};
					}
				} else { //使用上次识别结果
					scanProcess.points = cachedCorners;
					corners = new double[4][2];
					float ratioW_ = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
					float ratioH_ = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");
					scanProcess.wRatio = ratioW_;
					scanProcess.hRatio = ratioH_;
					// Cached corners are in original-image coordinates, so multiplying by the
					// decode scale maps them onto the bitmap. For example, a scale of 0.5 turns
					// (2000,3000) into (1000,1500).
					for (int i = 0; i < cachedCorners.length; i++) {
						corners[i][0] = cachedCorners[i][0] * scale;
						corners[i][1] = cachedCorners[i][1] * scale;
					}
				}
			}
			final double[][] corners2 = corners;
			final int viewWidth3 = viewWidth;
			final float scale2 = scale;
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					cropView.setImageBitmap(bitmap);
					cropView.setPath(originPath);
					// The second argument maps bitmap pixels to view pixels. For example, a 1000
					// px view and a 1200 px bitmap give 0.833.
					cropView.setCornerPoints(corners2, 1.0 * viewWidth3 / bitmap.getWidth(), scale2);
					loadingDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Turns the edited corners into a rendered crop file and opens FilterActivity. If the crop
	 * view does not return four corners, it skips rendering and still opens the filter screen.
	 */
	public final class ConfirmCornersThread extends Thread {
		public ConfirmCornersThread() {
			loadingDialog.show();
		}
		
		@Override
		public final void run() {
			// Locks on StringUtils.IS_OVER_ACTION, so a second confirm waits for the first, along
			// with any other code holding the same lock.
			synchronized (StringUtils.IS_OVER_ACTION) {
				String originPath = scanProcess.originPath;
				double[][] corners = cropView.getCornerPoints();
				if (corners != null && corners.length == 4) {
					// Width and height come from the original file, so they are in the same units
					// as the edge test below.
					String sizeString = ImageUtils.getImageSizeString(originPath);
					int w = ImageUtils.getImageWidth(sizeString);
					int h = ImageUtils.getImageHeight(sizeString);
					//如果有一个不在边框，说明有裁剪，否则就是没有裁剪
					if (!(corners[0][0] <= 0 && corners[0][1] <= 0 && corners[1][0] <= 0 && h - corners[1][1] < 1 && w - corners[2][0] < 1 && h - corners[2][1] < 1 && w - corners[3][0] < 1 && corners[3][1] <= 0)) {
						scanProcess.points = corners;
						float ratioW1 = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
						float ratioH1 = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");
						scanProcess.wRatio = ratioW1;
						scanProcess.hRatio = ratioH1;
					} else {
						scanProcess.points = null;
						scanProcess.wRatio = 0;
						scanProcess.hRatio = 0;
					}
					
					ScanImageUtil scanImageUtil = new ScanImageUtil();
					List<Float> actualRatio = new ArrayList<Float>();
					// A one-element list preset to 1.0 is passed to renderPage, and its first
					// element is what setCrop records afterwards.
					actualRatio.add(1.0f);
					Bitmap bitmap = scanImageUtil.renderPage(scanProcess, actualRatio, false);
					String cropPath = scanProcess.cropPath;
					// With no earlier crop path, a new jpg named by the current time in
					// milliseconds is placed in the ".handle" external files subdirectory.
					if(TextUtils.isEmpty(cropPath)){
						File tempFile = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg");
						cropPath = tempFile.getAbsolutePath();
					}

					try {
						// A compression failure is printed and the filter screen is not opened.
						JpegUtil.native_Compress(bitmap, 50, cropPath);
					} catch (Exception e) {
						e.printStackTrace();
						bitmap = null;
					}
					// A null bitmap, whether from rendering or from a failed compression, only
					// dismisses the dialog and leaves the user on this screen.
					if (bitmap == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingDialog.dismiss();
							}
						});
						return;
					}
					scanProcess.setCrop(cropPath, actualRatio.get(0));
                    boolean isA4 = false;
					if(bitmap != null && bitmap.getWidth() >0 && bitmap.getHeight() > 0){
                        final float ratioCrop = 1.0f*bitmap.getWidth()/bitmap.getHeight();
                        // A band of ±0.05 around the logged 0.7070707 counts as A4-like. For
                        // example, a 2100x2970 crop gives 0.707, which is A4.
                        if(ratioCrop > 0.6570707f  && ratioCrop < 0.7570707f ){
                            isA4 = true;
                        }
					    Logger.logError("scanner", "ratioCut: " + ratioCrop + ",A4Ratio:0.7070707,isA4:" + isA4);
                    }
					// A filter already chosen earlier is kept; only a missing one gets a default
					// based on isA4.
					if(scanProcess.filter == null) {
                        FilterItem filterItem = new FilterItem( isA4 ? 1 : 2);
                        scanProcess.filter = filterItem;
                    }
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						Intent intent = new Intent(ScrapEdgeActivity.this, FilterActivity.class);
						intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
						startActivityForResult(intent, 0);
					}
				});
			}
		}
	}
}
