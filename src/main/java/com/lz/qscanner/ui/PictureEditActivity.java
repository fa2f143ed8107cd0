/*
 * Lets the user doodle and place text stickers on an image, then writes the result as a JPEG to a
 * path the caller gives. onCreate wires the toolbar and colour group, then DoodleInitThread
 * decodes the image off the UI thread and puts PictureEditView into doodle mode. The toolbar
 * handlers work directly on the view's EditState: stickers are added there and undo pops its
 * stack. Finish renders the view to a bitmap, compresses it to savePath and returns that path with
 * RESULT_OK.
 */
package com.lz.qscanner.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.picedit.ColorGroup;
import com.obvetro.widget.picedit.ColorPalette;
import com.obvetro.widget.picedit.EditItem;
import com.obvetro.widget.picedit.EditMode;
import com.obvetro.widget.picedit.EditState;
import com.obvetro.widget.picedit.PictureEditView;
import com.obvetro.widget.picedit.TextEditDialog;
import com.obvetro.widget.picedit.TextItem;
import com.obvetro.widget.picedit.TextStickerView;
import com.lz.qscanner.R;

public class PictureEditActivity extends BaseActivity implements View.OnClickListener{
	protected PictureEditView pictureEditView;
	/**
	 * The input image path and output JPEG path both come from intent extras. savePath is echoed
	 * back in the result.
	 */
	private String imagePath;
	private String savePath;
	private LoadingDialog loadingDialog;
	private View colorsLayout;
	private ColorGroup colorGroup;
	private ImageView undoButton;
	private ImageView doodleButton;
	private TextEditDialog textDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_edit);
		loadingDialog = new LoadingDialog(this, true, true);

		// 内容
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("path");
		savePath = intent.getStringExtra("savePath");
		pictureEditView = findViewById(R.id.pictureEditView);
		pictureEditView.setOnPathListener(new PictureEditView.PathListener() {});
		

		// 颜色选择
		colorsLayout = findViewById(R.id.ll_colors);
		colorGroup = findViewById(R.id.customColorGroup);
		// The group starts on the colour last chosen in the shared ColorPalette, and each change
		// of checked button sets the pen colour on the edit view.
		int penColor = ColorPalette.getInstance().getSelectedColor();
		colorGroup.setCheckColor(penColor);
		colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int colorValue = colorGroup.getCheckColor();
				// 设置画笔颜色
				pictureEditView.setPenColor(colorValue);
			}
		});
		
		// 底部撤销按钮
		undoButton = findViewById(R.id.iv_undo);
		Drawable undoDrawable = ImageUtils.createPressedBitmapSelector(50, R.drawable.picedit_undo);
		undoButton.setImageDrawable(undoDrawable);
		
		// 底部涂鸦工具
		doodleButton = (ImageView) findViewById(R.id.iv_doodle);
		Drawable doodleDrawable = ImageUtils.createPressedBitmapSelector(50, R.drawable.picedit_doodle);
		doodleButton.setImageDrawable(doodleDrawable);
		
		
		// 底部完成按钮
		ImageView finishButton = (ImageView) findViewById(R.id.iv_finish);
		Drawable finishDrawable = ImageUtils.createPressedBitmapSelector(50, R.drawable.handle_ok);
		finishButton.setImageDrawable(finishDrawable);
		undoButton.setOnClickListener(this);
		doodleButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		findViewById(R.id.iv_txt).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);

		// 加载图片
		new DoodleInitThread().start();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.iv_doodle:
			EditMode editMode = EditMode.DOODLE;
			// Pressing doodle while already in doodle or mosaic mode turns editing off instead of
			// switching modes. From mosaic, the button therefore ends in NONE, not DOODLE.
			EditMode curMode = pictureEditView.getMode();
			// 已处于涂鸦或马赛克模式时则关闭
			if((editMode == curMode) || 
					(editMode == EditMode.DOODLE && (curMode == EditMode.DOODLE || curMode == EditMode.MOSAIC))){
				editMode = EditMode.NONE;
			}
			pictureEditView.setMode(editMode);
			// vis is only a flag: the colour panel is visible exactly when the new mode is DOODLE.
			int vis = -1;
			// 显示颜色选择面板
			if (editMode == EditMode.DOODLE) {
				vis = 0;
			}
			if(vis < 0){
				colorsLayout.setVisibility(View.GONE);
			}else{
				colorsLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.iv_txt:
			// The dialog and its listener are created on the first tap and reused on later taps.
			if (textDialog == null) {
		        // 文本编辑框
				textDialog = new TextEditDialog(this, new TextEditDialog.TextEditListener() {
					@Override
					public void onConfirm(TextItem item) {
	                    // 创建文本框
	                    PictureEditView editView = pictureEditView;
	                    TextStickerView textSticker = new TextStickerView(editView.getContext());
	                    textSticker.item = item;
	                    textSticker.editable = true;
	                    if (textSticker.item != null && textSticker.textView != null) {
	                        textSticker.textView.setText(textSticker.item.text);
	                        GradientDrawable drawable = (GradientDrawable) textSticker.textView.getBackground();
	                        if (textSticker.item.hasBackground) {
	                            // With a background, the fill takes the chosen colour, and the
	                            // text is black on white and white on any other colour. Without a
	                            // background, the text takes the colour over a transparent fill.
	                            boolean light = item.color == Color.WHITE; // 亮色
	                            textSticker.textView.setTextColor(light ? Color.BLACK : Color.WHITE);
	                            drawable.setColor(item.color);
	                            int padding = 20;
	                            textSticker.setPadding(padding, padding, padding, padding);
	                        } else {
	                        	textSticker.textView.setTextColor(item.color);
	                            drawable.setColor(Color.TRANSPARENT);
	                            textSticker.setPadding(0, 0, 0, 0);
	                        }
	                    }
	                    
	                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	                    lp.gravity = Gravity.CENTER;
	                    // Offsetting by the view's scroll position places the sticker relative to
	                    // the part of the image currently shown.
	                    textSticker.setX(editView.getScrollX());
	                    textSticker.setY(editView.getScrollY());
	                    editView.addView(textSticker, lp);
	                    // 所在容器
	                    textSticker.parentView = editView;
	                    
	                    // 画布状态管理
	                    EditState editState = editView.editState;
	                    // The sticker is registered with EditState as well as added as a child
	                    // view, so the canvas state tracks it.
	                    editState.addSticker(textSticker);
		            }
		        });

				textDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	                @Override
	                public void onShow(DialogInterface dialog) {
	                }
				});
				textDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
	                public void onDismiss(DialogInterface dialog) {
	                }
				});
			}
			textDialog.show();
			break;
		case R.id.iv_undo:
			EditState editState = pictureEditView.editState;
	        // Undo removes the most recent EditItem, and for doodle or mosaic strokes it also
	        // drops the item from the matching list. Items of other modes are only popped, and an
	        // empty stack just triggers a redraw.
	        if (!editState.undoStack.isEmpty()) {
	            EditItem item = editState.undoStack.remove(editState.undoStack.size() - 1);
	            if (item.mode == EditMode.DOODLE) {
	                editState.doodles.remove(item);
	            }else if(item.mode == EditMode.MOSAIC){
	            	editState.mosaics.remove(item);
	            }
	        }
	        pictureEditView.invalidate();
			break;
		case R.id.iv_finish:
			Bitmap bmp2 = pictureEditView.getBitmap();
			// The rendered bitmap is written to savePath at quality 100 and recycled before the
			// activity returns the path.
			JpegUtil.native_Compress(bmp2, 100, savePath);
			ImageUtils.recycleBitmap(bmp2);
			Intent intent = new Intent().putExtra("savePath", savePath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.tv_cancel:
			finish();
			break;
		default:
			break;
		}
	}
	
	final class DoodleInitThread extends Thread{
		/**
		 * The constructor runs on the UI thread, so the loading dialog is up before decoding
		 * starts.
		 */
		public DoodleInitThread(){
			loadingDialog.show();
		}
		
		@Override
		public final void run(){
	        // The image is decoded scaled to the screen size. Dismissing the dialog and setting up
	        // the view happen back on the UI thread.
	        final Bitmap bitmap = ImageUtils.decodeBitmapWithScale(imagePath, DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight(), null);
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                loadingDialog.dismiss();
	                // 加载图片
	                pictureEditView.setImageBitmap(bitmap);
	                // 进入涂鸦模式
	                pictureEditView.setMode(EditMode.DOODLE);
	            }
	        });
		}
	}

}
