/*
 * Shows one image file full-screen in a zoomable view, and closes with a toast when the file
 * cannot be decoded.
 */
package com.lz.qscanner.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.zoom.PhotoView;
import com.obvetro.widget.zoom.PhotoViewAttributes;
import com.lz.qscanner.R;

public class PicPreviewActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pic_preview);

		String path = getIntent().getStringExtra("path");

		// 按屏幕尺寸解码图片
		int screenWidth = DeviceUtils.getScreenWidth();
		int screenHeight = DeviceUtils.getScreenHeight();
		// The image is decoded sampled to the screen size, which bounds memory for large scans. A
		// null result covers a missing or unreadable path.
		Bitmap bmp = ImageUtils.decodeSampledBitmap(path, screenWidth, screenHeight);
		if(bmp == null){
			CustomToast.showToast(getString(R.string.customtoast_pic_not_exist));
			finish();
			return;
		}

		// The view is sized to the screen, and CENTER_INSIDE fits the whole image inside it before
		// any zoom.
		PhotoView photoView = findViewById(R.id.photoView);
		ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
		layoutParams.width = screenWidth;
		layoutParams.height = screenHeight;
		Drawable drawable = new BitmapDrawable(getResources(), bmp);
		photoView.setImageDrawable(drawable);
		photoView.setScaleType(PhotoViewAttributes.ScaleType.CENTER_INSIDE);
		photoView.zoomEnabled = true;

		ImageView ivClose = findViewById(R.id.iv_close);
		int strokeColor = -1996488705;
		Drawable bgDrawable = ImageUtils.createBitmapSelector(strokeColor, 
				R.drawable.camera_close, R.drawable.camera_close, android.R.attr.state_pressed);
		ivClose.setImageDrawable(bgDrawable);
		ivClose.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The close icon leaves the same way as the system back action.
		case R.id.iv_close:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
