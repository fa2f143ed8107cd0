/*
 * Plays one recorded video in a looping player sized to fit the screen area, then lets the user
 * save it to the pictures folder, share it to a chosen app, or finish with RESULT_OK. onCreate
 * reads the "path" and "type" extras, styles the title bar and buttons, and registers a layout
 * listener that resizes the SurfaceView plus surface callbacks that build and tear down the
 * MediaPlayer. The player field is shared by the surface callbacks, the completion listener and
 * onDestroy, and each of these touches it inside a lock on StringUtils.PLAY_ACTION. Save, share
 * and finish first pass a paid-feature check, and saving also asks for storage permissions.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.SingleClickListener;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.ShareDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.AppInfo;

import java.io.File;

public class MotionResultActivity extends BaseActivity implements View.OnClickListener {

	private String videoPath;
	/**
	 * Playback offset in milliseconds, stored when the surface is destroyed during playback, so a
	 * recreated surface resumes from it; it starts at 0.
	 */
	protected int seekPosition;
	/**
	 * Exists only between a successful surfaceCreated and the next release, and is null at all
	 * other times, which is why every user checks for null under the PLAY_ACTION lock.
	 */
	private MediaPlayer player;
	private ResultKind resultKind;


	/**
	 * Chosen from the "type" extra; GifHistory hides the finish button, and MotionActivity is the
	 * fallback.
	 */
	public enum ResultKind
	{
		MotionActivity,
		GifHistory
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_result);
		
		Intent intent = getIntent();
		videoPath = intent.getStringExtra("path");
		String kind = intent.getStringExtra("type");
		// valueOf throws on a null or unknown name, leaving resultKind null so the check below
		// falls back to MotionActivity; for example, a missing extra gives MotionActivity and
		// "GifHistory" gives GifHistory.
		try {
			resultKind = ResultKind.valueOf(kind);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(resultKind == null)
			resultKind = ResultKind.MotionActivity;

		RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		int color = ThemeColors.getThemeColor();
		// The boolean returned here picks the title bar height: 35dp when true, 50dp otherwise.
		boolean li = DeviceUtils.setStatusBarColor(this, color);
		ViewGroup.LayoutParams lp = rl_title.getLayoutParams();
		if(li){
			lp.height = DeviceUtils.dpToPx(35);
		}
		else{
			lp.height = DeviceUtils.dpToPx(50);
		}
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
		ScanUtils.styleTitleBar(rl_title, tv_title, (ImageView) findViewById(R.id.iv_back));

		((ImageView) findViewById(R.id.iv_finish)).setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x44ffffff, R.drawable.handle_ok, R.drawable.handle_ok,android.R.attr.state_pressed));
		LinearLayout finish = (LinearLayout) findViewById(R.id.ll_finish);
		finish.setOnClickListener(clickListener);
		finish.setVisibility(resultKind == ResultKind.GifHistory ? View.GONE : View.VISIBLE);
		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setBackgroundColor(color);

		TextView tv_share = (TextView) findViewById(R.id.tv_share);
		// The share and save buttons share one style: a pill with a 30dp corner radius in the sub
		// theme color, drawn at half alpha while pressed.
		int themeColor = ViewUtil.getColor(R.color.themeSub);

		ViewUtil.setBackground(tv_share, ImageUtils.createRoundedSelector(themeColor, ThemeColors.withAlpha(themeColor, 0.5f), new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed));
		tv_share.setTextColor(ImageUtils.createColorStateList(0xeeffffff, 0x22000000,android.R.attr.state_pressed));
		tv_share.setOnClickListener(clickListener);

		TextView tv_save = (TextView) findViewById(R.id.tv_save);
		themeColor = ViewUtil.getColor(R.color.themeSub);
		ViewUtil.setBackground(tv_save, ImageUtils.createRoundedSelector(themeColor, ThemeColors.withAlpha(themeColor, 0.5f), new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed));
		tv_save.setTextColor(ImageUtils.createColorStateList(0xeeffffff, 0x22000000,android.R.attr.state_pressed));
		tv_save.setOnClickListener(clickListener);


		final SurfaceView sv = (SurfaceView) findViewById(R.id.surfaceView);
		final RelativeLayout rl_pic = (RelativeLayout) findViewById(R.id.rl_pic);
		ViewTreeObserver vto = rl_pic.getViewTreeObserver();
		// Global layout fires on every layout pass, including the one caused by setLayoutParams
		// below, so the stored height lets repeat passes return early instead of resizing again.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at the full screen height, so the first pass where rl_pic is shorter than the
			// screen triggers a resize.
			int currentHeight = DeviceUtils.getScreenHeight();

			@Override
			public void onGlobalLayout() {
				int newHeight = rl_pic.getHeight();
				if (currentHeight == newHeight) {
					return;
				}
				currentHeight = newHeight;

				// Fit the video's aspect ratio into the available area
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
				float max_width = DeviceUtils.getScreenWidth() -params.leftMargin - params.rightMargin;
				float max_height = currentHeight - params.topMargin -params.bottomMargin;
				int width;
				int height;
				// The info string is parsed as "width+height", split on the plus sign.
				String info = ImageUtils.getVideoInfo(videoPath);
				width = !TextUtils.isEmpty(info)?Integer.parseInt(info.split("\\+")[0]) : 0;
				height = !TextUtils.isEmpty(info)?Integer.parseInt(info.split("\\+")[1]) : 0;
				float ratio1;
				float ratio2;
				ratio1 = max_width * 1.0f / width;
				ratio2 = max_height * 1.0f / height;
				int adapterWidth, adapterHeight;
				// Fits the video inside the area while keeping its aspect ratio. Example: a
				// 1000x1500 area and a 1920x1080 video give ratio1 ≈ 0.52 and ratio2 ≈ 1.39, so
				// the width limit applies: width 1000 and height 1000/1920*1080 ≈ 562.
				if(ratio1 > ratio2)
				{
					adapterHeight = (int) max_height;
					adapterWidth = (int) (adapterHeight * 1.0f / height * width);
				}
				else
				{
					adapterWidth = (int) max_width;
					adapterHeight = (int) (adapterWidth * 1.0f / width * height);
				}
				params.width = adapterWidth;
				params.height = adapterHeight;
				sv.setLayoutParams(params);

			}
		});

		SurfaceHolder  sh= sv.getHolder();
		// Push buffers are needed only on old platform versions, and newer ones set the surface
		// type on their own.
		sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		sh.addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Holding the same lock as onDestroy and the completion listener means a restart
				// or release cannot run while another release is in progress.
				synchronized (StringUtils.PLAY_ACTION) {
					if(player!=null)
					{
						// The position is saved only while playing; otherwise the earlier
						// seekPosition is kept.
						if(player.isPlaying())
							seekPosition = player.getCurrentPosition();
						
						player.stop();
						player.release();
						player = null;
					}
				}
			}
			
			@Override
			public void surfaceCreated(final SurfaceHolder holder) {
				try{
					
						player = new MediaPlayer();
						player.setDataSource(videoPath);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDisplay(holder);
						// prepare is synchronous and throws for an unreadable path or format,
						// which the catch below handles.
						player.prepare();
						
						int width = player.getVideoWidth();
						int height = player.getVideoHeight();
						
					// A zero video dimension leaves the player prepared but not started, and it is
					// released later with the surface.
					if(width!=0&&height!=0){
						
						player.seekTo(seekPosition);// 定位到上次播放视频的位置
						player.start();// 开始播放
						
						// Looping comes from the completion listener restarting the player, not
						// from the MediaPlayer looping setting.
						player.setOnCompletionListener(new LoopCompletionListener());//设置播放完毕事件
					}
				}catch(Exception e){
					e.printStackTrace();
					// Releasing the partly built player here leaves the field null, so later
					// callbacks and onDestroy skip it.
					synchronized (StringUtils.PLAY_ACTION) {
						if(player != null){
							player.release();
							player = null;
						}
					}
				}
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});

		ViewUtil.setBackground(findViewById(R.id.v_edge), ImageUtils.createRoundRect(0xffffffff, 0, DeviceUtils.dpToPx(6)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//释放播放资源
		synchronized (StringUtils.PLAY_ACTION) {
			if(player!=null){
				
				player.stop();
				player.release();
				player = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Restarts the activity's current player field rather than the mp argument, and does nothing
	 * once that field has been released to null.
	 */
	public final class LoopCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public final void onCompletion(MediaPlayer mp) {
			synchronized (StringUtils.PLAY_ACTION){
				if(player != null){
					player.start();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ll_back){
			onBackPressed();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the code the save button passes to PermissionHelper, so results for
		// that request are forwarded back to it.
		if (requestCode == 0) {
			PermissionHelper.onSettingsResult(this, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
		}
	}

	/**
	 * Handles the finish, save and share buttons, which all go through the same paid-feature check
	 * first.
	 */
	private SingleClickListener clickListener = new SingleClickListener() {
		@Override
		public final void onSingleClick(final View view) {
			int id = view.getId();
			if (id == R.id.ll_finish || id == R.id.tv_save || id == R.id.tv_share) {
				// If the check fails, nothing is saved or shared; the member screen opens instead,
				// with PHOTO_MOTION passed as the order source.
				if (!ScanUtils.isChannelAllowed("")) {
					Intent intent = new Intent(MotionResultActivity.this, MemberActivity.class);
					intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.PHOTO_MOTION.name());
					startActivity(intent);
				} else {
					if(view.getId() == R.id.tv_save){
						// Saving needs storage read and write permissions; the first Runnable runs
						// once they are granted, and the second, empty one runs when they are
						// refused.
						String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						PermissionHelper.requestPermissions(MotionResultActivity.this, 0, null,
								new Runnable() {
									@Override
									public void run() {
										if(view.getId() == R.id.tv_save){
											// The copy is named from the current time in
											// milliseconds, so each save makes a new .mp4 file
											// instead of overwriting an older one.
											final File file = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".mp4");
											String path = file.getAbsolutePath();
											FileUtil.copyFile(videoPath, path);
											// From KitKat on, only the new file is sent to the
											// media scanner; older versions broadcast
											// MEDIA_MOUNTED for the whole external storage so the
											// gallery picks up the copy.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
												Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
												File file1 = new File(file.getAbsolutePath());
												Uri contentUri = Uri.fromFile(file1);
												mediaScanIntent.setData(contentUri);
												sendBroadcast(mediaScanIntent);
											} else {
												sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
														Uri.parse("file://" + Environment.getExternalStorageDirectory())));
											}
											CustomToast.showToast(getString(R.string.customtoast_save_suc));
										}else if(view.getId() == R.id.tv_share){
											final File file = new File(videoPath);

											AppInfo appInfo = new AppInfo();
											// The dialog gets an extra entry with an empty package
											// name; choosing it copies the file to a folder
											// through saveFilesToDir instead of sending it to an
											// app.
											appInfo.init(MotionResultActivity.this.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
											ShareDialog dialog = new ShareDialog(MotionResultActivity.this, appInfo);
											dialog.show();
											dialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
												@Override
												public void onShareTargetSelected(AppInfo appInfo) {
													if(TextUtils.isEmpty(appInfo.packageName)){
														ScanUtils.saveFilesToDir(MotionResultActivity.this, 0, file);
													}else{
														ComponentName comp = new ComponentName(appInfo.packageName, appInfo.className);
														Intent intent = new Intent(Intent.ACTION_SEND);
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
															// From Marshmallow on, the file is shared as a
															// FileProvider content URI under the authority
															// packageName + ".fileProvider" with a read grant;
															// older versions pass a plain file URI.
															Uri uri = FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName() + ".fileProvider", file);
															intent.putExtra(Intent.EXTRA_STREAM, uri);
															intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
														} else {
															intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
														}

														intent.setType("video/*");
														intent.setComponent(comp);
														intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(intent);
													}
												}
											};
										}else if(view.getId() == R.id.ll_finish){
											setResult(RESULT_OK);
											finish();
										}
									}
								},
								new Runnable() {
									public void run() {

									}
								}, permissions);
					}else{
						if(view.getId() == R.id.tv_save){
							final File file = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".mp4");
							String path = file.getAbsolutePath();
							FileUtil.copyFile(videoPath, path);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								File file1 = new File(file.getAbsolutePath());
								Uri contentUri = Uri.fromFile(file1);
								mediaScanIntent.setData(contentUri);
								sendBroadcast(mediaScanIntent);
							} else {
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
										Uri.parse("file://" + Environment.getExternalStorageDirectory())));
							}
							CustomToast.showToast(getString(R.string.customtoast_save_suc));
						}else if(view.getId() == R.id.tv_share){
							final File file = new File(videoPath);

							AppInfo appInfo = new AppInfo();
							appInfo.init(MotionResultActivity.this.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
							ShareDialog dialog = new ShareDialog(MotionResultActivity.this, appInfo);
							dialog.show();
							dialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
								@Override
								public void onShareTargetSelected(AppInfo appInfo) {
									if(TextUtils.isEmpty(appInfo.packageName)){
										ScanUtils.saveFilesToDir(MotionResultActivity.this, 0, file);
									}else{
										ComponentName comp = new ComponentName(appInfo.packageName, appInfo.className);
										Intent intent = new Intent(Intent.ACTION_SEND);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											Uri uri = FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName() + ".fileProvider", file);
											intent.putExtra(Intent.EXTRA_STREAM, uri);
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else {
											intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
										}

										intent.setType("video/*");
										intent.setComponent(comp);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}
							};
						}else if(view.getId() == R.id.ll_finish){
							// Returns RESULT_OK to the caller; this button is hidden for
							// GifHistory results.
							setResult(RESULT_OK);
							finish();
						}
					}
				}
			}
		}
	};
}
