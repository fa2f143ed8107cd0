/*
 * Shows an image file for cropping and writes the crop to a given path. onCreate decodes the file
 * at a size that fits the screen above the button bar. It can also fix the aspect ratio and place
 * a starting crop rectangle scaled from original-image coordinates. On OK the crop is saved, then
 * redone from a larger decode of the original when that decode succeeds, and the path is returned
 * with RESULT_OK; Cancel just finishes.
 */
package com.lz.qscanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.widget.cropper.CropImageView;
import com.lz.qscanner.R;

import java.util.ArrayList;

public class CropActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_crop);

		// 计算底部按钮高度
		LinearLayout layoutBtns = (LinearLayout) findViewById(R.id.ll_btns);
		// measure(0, 0) uses UNSPECIFIED specs, which gives the bar's natural height before any
		// layout pass so it can be subtracted below.
		layoutBtns.measure(0, 0);

		final CropImageView cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		// 原始图片路径
		Intent intent = getIntent();
		String path = getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(path)) {
			finish();
			return;
		}
		// 加载到手机显示大小
		int width = DeviceUtils.getScreenWidth() - cropImageView.getPaddingLeft() - cropImageView.getPaddingRight();
		// Besides the button bar and the view's vertical padding, the height also leaves out 70dp.
		int height = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(70.0F) - layoutBtns.getMeasuredHeight() - cropImageView.getPaddingTop() - cropImageView.getPaddingBottom();
		final Bitmap bitmap = ImageUtils.decodeBitmapFill(path, width, height);

		// Without a decoded bitmap there is nothing to crop, so the screen closes.
		if (bitmap == null) {
			finish();
			return;
		}

		cropImageView.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
		// The view's layout size is the decoded bitmap's size plus the view's padding.
		layoutParams.width = bitmap.getWidth() + cropImageView.getPaddingLeft() + cropImageView.getPaddingRight();
		layoutParams.height = bitmap.getHeight() + cropImageView.getPaddingTop() + cropImageView.getPaddingBottom();

		float aspectRatioX = intent.getFloatExtra("aspectRatioX", -1);
		float aspectRatioY = intent.getFloatExtra("aspectRatioY", -1);
		// The extras default to -1, so a fixed ratio is set only when both are given and positive.
		if (aspectRatioX > 0 && aspectRatioY > 0) {
			cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
			cropImageView.setFixedAspectRatio(true);
		}

		cropRect = intent.getParcelableExtra("rectf");
		if (cropRect != null) {
			// 按原图与加载后图片的高度比换算rectf的坐标
			String str = ImageUtils.getImageSizeString(path);
			int height_origin = ImageUtils.getImageHeight(str);
			// Only the height ratio is used for all four edges; for an original 4000 high loaded
			// at 1000, radio is 0.25 and a left of 400 becomes 100.
			float radio = bitmap.getHeight() * 1.0f / height_origin;
			final float left = cropRect.left * radio;
			final float top = cropRect.top * radio;
			final float right = cropRect.right * radio;
			final float bottom = cropRect.bottom * radio;

			cropImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so the rectangle is applied only once,
					// after the view has been laid out.
					cropImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					cropImageView.setCropRect(left, top, right, bottom);
				}
			});
		}

		// 裁切完成后的文件存放路径
		savePath = intent.getStringExtra("savePath");
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bitmap bm = cropImageView.getCroppedImage();
				// A quality-50 copy is written first; the full-resolution crop below, when the
				// original decodes, overwrites the same file.
				FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, bm, savePath);

				// 用原图裁切
				ArrayList<Float> scales = new ArrayList<>();
				Bitmap origin = ImageUtils.decodeBitmapWithScale(path, 3000, 4000, scales);
				if (origin != null) {
					RectF rectF = cropImageView.getCroppedRange();
					// The crop range is scaled by the width ratio to the larger decode; for
					// example, 3000 wide against a 750-wide display gives 4, so a left of 50
					// becomes 200.
					float radio = origin.getWidth() * 1.0f / bitmap.getWidth();
					Bitmap cropBitmap = ImageUtils.cropBitmap(origin, (int) (rectF.left * radio), (int) (rectF.top * radio), (int) (rectF.width() * radio), (int) (rectF.height() * radio), true);
					FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, cropBitmap, savePath);
				}

				Intent intent = getIntent();
				intent.putExtra("savePath", savePath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing without setResult leaves the result as RESULT_CANCELED.
				finish();
			}
		});
	}

	/**
	 * Output path read from the savePath extra; it is passed back in the result intent.
	 */
	private String savePath;
	private RectF cropRect;
}
