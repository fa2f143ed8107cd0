/*
 * Static helpers for the scanner screens: view lookup, keyboard control, title bar styling,
 * permission plus AppOps checks, share, email and launch intents, and quota, VIP and splash-ad
 * decisions. Most decisions read the account from ScannerApiClient.loadAccount, where VIP means a
 * non-empty VIP expiry date, and server settings from loadSysParams, then combine them with
 * counters kept in AppPrefs. For the splash ad, getWelcomePlatform filters by time, channel and
 * VIP, then pickAdPlatform turns weights into cumulative ranges and pickByRange draws one with
 * Math.random. applyEdits turns a stored scan a quarter turn in its data: it rewrites EXIF
 * orientation, moves crop and sign coordinates through rotatePoint, and saves the changes with
 * FileDao.
 */
package com.obvetro.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obvetro.widget.CustomToast;
import com.obvetro.widget.SharePopup;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.ShareContent;
import com.lz.qscanner.model.SignInfo;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.ui.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 和业务相关的工具类
 */
public final class ScanUtils {
	/**
	 * Walks up the parent chain from the given view until it meets the view whose id is
	 * R.id.ll_parent; returns null if the chain ends first, or if a parent is not a View, in which
	 * case the failed cast is caught and logged.
	 */
	public static final View findLlParent(View view) {
		View ll_parent = null;
		try {
			while (view != null) {
				if (view.getId() == R.id.ll_parent) {
					ll_parent = view;
					break;
				} else {
					view = (View) view.getParent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logErrorWithThrowable(Logger.scannerTag, "id:" + R.id.ll_parent, e);
		}
		return ll_parent;
	}

	/**
	 * 判断渠道号是否已放开
	 * 
	 * @param channel
	 *            渠道号
	 * @return true——放开 false——未放开
	 */
	public static boolean isChannelAllowed(String channel) {
		// Returns false only for a non-VIP user (no account also counts as non-VIP) whose channel
		// is not allowed; a missing params map, an empty channel key or an empty value under that
		// key also count as not allowed. Any user with a VIP expiry date gets true.
		ArrayList<String> errMsg = new ArrayList<String>();
		UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, false);
		{
			String vipExpireDate = userInfo != null ? userInfo.getVipExpireDate() : ""; // 获取VIP过期时间
			HashMap<String, String> params = ScannerApiClient.getInstance().loadSysParams(new ArrayList<String>(), false);
			String channelEnable = "";
			if (params != null && !TextUtils.isEmpty(channel)) {
				channelEnable = params.get(channel);
			}
			// The build's channel value, tested against the list stored in the params under the
			// key given by the caller.
			String currentChannel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
			if (TextUtils.isEmpty(vipExpireDate) && (TextUtils.isEmpty(channelEnable) || (!TextUtils.isEmpty(channelEnable) && !StringUtils.containsPathSegment(currentChannel, channelEnable)))) { // 非VIP且渠道未放开
				return false;
			}
		}
		return true;
	}

	/**
	 * 弹出软键盘
	 * 
	 * @param editText
	 *            获取焦点的输入框
	 */
	public static void showKeyboard(final EditText editText) {
		// Focus is requested at once on the calling thread; only the keyboard is delayed.
		editText.requestFocus();
		// A one-shot Timer shows the keyboard 100 ms later, and the task cancels its own Timer so
		// the timer thread ends after that single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() { // 延迟0.1s弹出

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
						timer.cancel();
					}

				}, 100L);
	}

	/**
	 * 切换软键盘的状态
	 */
	public static void toggleKeyboard() {
		// Uses the application context's InputMethodManager, so no view or focus is needed to open
		// or close the keyboard.
		InputMethodManager inputMethodManager = (InputMethodManager) MyApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 设置标题栏风格, 统一标题栏风格的操作
	 * 
	 * @param titleBar
	 *            标题栏
	 * @param txtTitle
	 *            标题文字
	 * @param ivBack
	 *            返回按钮
	 */
	public static void styleTitleBar(View titleBar, TextView txtTitle, ImageView ivBack) {
		// 设置主题色
		titleBar.setBackgroundColor(ThemeColors.getThemeColor());
		// The back button is resized to a 26 dp square with 5 dp padding on each side, and its
		// image is replaced by the drawable ImageUtils.createDualBitmapSelector builds from the
		// back icon, keyed on the pressed state.
		if (ivBack != null) {
			ViewGroup.LayoutParams params = ivBack.getLayoutParams();
			params.width = DeviceUtils.dpToPx(26f);
			params.height = DeviceUtils.dpToPx(26f);
			int margin = DeviceUtils.dpToPx(5f);
			ivBack.setPadding(margin, margin, margin, margin);
			Drawable drawable = ImageUtils.createDualBitmapSelector(Color.WHITE, 0xffffff, R.drawable.back, R.drawable.back, android.R.attr.state_pressed);
			ivBack.setImageDrawable(drawable);
		}
		// High-density screens get a 16 sp title and others 18 sp; in both cases the text is white
		// and drawn with fake bold.
		boolean density = DeviceUtils.isHighDensity();
		if (txtTitle != null) {
			txtTitle.setTextSize(density ? 16 : 18);
			txtTitle.getPaint().setFakeBoldText(true);
			txtTitle.setTextColor(Color.WHITE);
		}
	}	

	/**
	 * 判断是否有某些权限
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasPermissions(Activity activity, String[] permissions) {
		// Below Android M, permissions are granted at install time, so true is returned without
		// any check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				// A permission passes only if it is granted and, when the chain below maps it to
				// an AppOps operation, that operation is MODE_ALLOWED for this uid and package; a
				// permission with no mapping passes on the grant alone.
				boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED ? true : false;
				String operation = "";
				if (permission.equals(Manifest.permission.CALL_PHONE)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_CALL_PHONE;
					}
				} else if (permission.equals(Manifest.permission.CAMERA)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_CAMERA;
					}
				} else if (permission.equals(Manifest.permission.READ_CALL_LOG)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_READ_CALL_LOG;
					}
				} else if (permission.equals(Manifest.permission.WRITE_CALL_LOG)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_WRITE_CALL_LOG;
					}
				} else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_READ_CONTACTS;
					}
				} else if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_WRITE_CONTACTS;
					}
				} else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
					}
				} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
					}
				} else if (permission.equals(Manifest.permission.READ_SMS)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_READ_SMS;
					}
				} else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_READ_PHONE_STATE;
					}
				} else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_RECORD_AUDIO;
					}
				} else if (permission.equals(Manifest.permission.USE_SIP)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						operation = AppOpsManager.OPSTR_USE_SIP;
					}
				}
				boolean hasOp = false;
				if (hasPermission) {
					if (!TextUtils.isEmpty(operation)) {
						AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
						// checkOp reports the operation's mode for this app, which can be set to
						// deny even while the runtime permission is granted.
						int opMode = appOpsManager.checkOp(operation, Process.myUid(), activity.getPackageName());
						hasOp = opMode == AppOpsManager.MODE_ALLOWED;
					} else {
						hasOp = true;
					}
				}
				// The first permission that fails either check ends the loop with false; an empty
				// array reaches the end and returns true.
				if (hasPermission && hasOp) {// 权限和对应的AppOps都需允许
				} else {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * 反射取值
	 * 
	 * @param object
	 *            目标对象
	 * @param fieldName
	 *            字段名
	 * @return 字段值
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		// Only fields declared on the object's runtime class are searched, not inherited ones; a
		// missing name throws NoSuchFieldException, and setAccessible lets private fields be read.
		Class<?> objClass = object.getClass();
		Field field = objClass.getDeclaredField(fieldName);
		if (field != null) {
			field.setAccessible(true);
			return field.get(object);
		} else {
			return null;
		}
	}

	/**
	 * 根据文本分享构建Intent
	 */
	public static Intent buildTextShareIntent(String text, ComponentName componentName) {
		// Builds a plain-text ACTION_SEND aimed at one component; FLAG_ACTIVITY_NEW_TASK lets it
		// be started from a non-activity context such as the application.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		intent.setComponent(componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 根据文件分享Intent
	 */
	public static Intent buildFileShareIntent(File file, ComponentName componentName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// From API 23 the file is shared as a content URI from the app's FileProvider, with the
		// authority made of the package name plus .fileProvider; older versions pass a file URI.
		if (Build.VERSION.SDK_INT >= 23) { // 打开文件的隐形Uri处理
			Uri uri = FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName() + ".fileProvider", file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			Uri shareUri = Uri.fromFile(file);
			intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		}
		intent.setType("*/*");
		intent.setComponent(componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent buildImagesShareIntent(List<File> imageList, ComponentName componentName) {
		final ArrayList<Uri> imageUris = new ArrayList<Uri>();

		Intent intent = new Intent();

		// From API 24 each file becomes a MediaStore URI: a row whose DATA column equals the
		// absolute path gives the external images URI with that row id appended, otherwise an
		// existing file is inserted as a new row. A file neither found nor existing adds a null
		// entry, so the URI list keeps the same length as imageList.
		if (Build.VERSION.SDK_INT >= 24) { // 打开文件的隐形Uri处理
			Context context = MyApplication.getInstance();
			// 1.添加媒体记录并获取 uri
			for (File file : imageList) {
				String path = file.getAbsolutePath();
				Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
						new String[] { path }, null);
				Uri uri = null;
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), String.valueOf(id));
				} else {
					if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, path);
						uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
				}
				// The cursor is closed whether or not a row was found.
				if (cursor != null) {
					cursor.close();
				}
				imageUris.add(uri);
			}
		} else {
			for (File file : imageList) {
				Uri uri = Uri.fromFile(file);
				imageUris.add(uri);
			}
		}

		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("image/*");
		intent.setComponent(componentName);
		return intent;
	}

	/**
	 * 保存文件到SD卡
	 */
	public static void saveFilesToDir(final Activity activity, int requestCode, final File... files) {
		// Copies each file into FileUtil.getDownloadsDir under its own name inside a Runnable
		// handed to PermissionHelper together with WRITE_EXTERNAL_STORAGE, then shows a dialog
		// naming the folder; a null files array skips copying but still shows the dialog.
		PermissionHelper.requestPermissions(activity, requestCode, null, new Runnable() {

			@Override
			public void run() {
				File downloadsDir = FileUtil.getDownloadsDir();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						File targetFile = new File(downloadsDir, file.getName());
						FileUtil.copyFile(file.getAbsolutePath(), targetFile.getAbsolutePath());
					}
				}
				File sdCard = Environment.getExternalStorageDirectory();
				// Where the path contains the external storage root, that root is replaced by the
				// R.string.sd label, so a root followed by /Download reads as the label followed
				// by /Download.
				String location = downloadsDir.getAbsolutePath().replace(sdCard.getAbsolutePath(), activity.getString(R.string.sd));
				WarningDialog builder = new WarningDialog(activity, "", activity.getString(R.string.warning_saved_to) + location, activity.getString(R.string.warning_ok),
						activity.getString(R.string.warning_cancel));
				builder.show();
			}
		}, null, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
	}

	/**
	 * Opens a chooser for an ACTION_SEND with recipients, subject and body; the file is attached
	 * only if it is non-null, exists and is non-empty, as a FileProvider URI from API 24 and a
	 * file URI below.
	 */
	public static void sendEmail(Context context, final File file, String content, String subject, String[] receivers) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, receivers);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (file != null && file.exists() && file.length() > 0) {
			if (Build.VERSION.SDK_INT >= 24) { // 打开文件的隐形Uri处理
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				Uri uri = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		// This type is set whether or not a file was attached.
		intent.setType("application/octet-stream");
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_app_to_use)));
	}

	/**
	 * 启动第三方App
	 * 
	 * @param appName
	 *            未安装时提示的应用名
	 * @return 是否已启动
	 */
	public static boolean launchApp(Context context, String packageName, String appName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed; that
		// case shows a toast naming appName and returns false instead of launching.
		boolean installed = false;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			installed = false;
		}
		if (installed) {
			Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
			context.startActivity(launchIntentForPackage);

			return true;
		} else {
			CustomToast.showToast(context.getString(R.string.app_not_installed, appName));
			return false;
		}
	}

	/**
	 * Passing true turns text selection off: long-click is disabled, the selection action mode is
	 * refused, and each touch-down switches off the insertion and selection controllers of the
	 * hidden Editor by reflection. Passing false only restores long-click; a callback and touch
	 * listener set by an earlier call with true stay installed.
	 */
	public static void setSelectionEnabled(final EditText editText, boolean enabled) {
		if (enabled) {
			editText.setLongClickable(false);
			editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Returning false here cancels the action mode, so no selection toolbar
					// appears.
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			});
			editText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// mEditor, mInsertionControllerEnabled and mSelectionControllerEnabled are
						// private framework fields; if any is missing on a device, the exception
						// is printed and the touch is handled as usual.
						try {
							// 通过反射关闭插入和选择控制器
							Field editor = TextView.class.getDeclaredField("mEditor");
							editor.setAccessible(true);
							Object obj = editor.get(editText);
							Class<?> clazz = Class.forName("android.widget.Editor");

							Field iCE = clazz.getDeclaredField("mInsertionControllerEnabled");
							iCE.setAccessible(true);
							iCE.set(obj, false);
							Field sCE = clazz.getDeclaredField("mSelectionControllerEnabled");
							sCE.setAccessible(true);
							sCE.set(obj, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					// Returning false leaves the event to the EditText itself, so focus and cursor
					// placement still work.
					return false;
				}
			});
		} else {
			editText.setLongClickable(true);
		}
	}

	/**
	 * Reads title, text and URL from the ocrParams JSON, with the string resources and a built-in
	 * URL as defaults when the JSON is invalid or lacks the keys, writes the bundled share image
	 * to a file, and shows a SharePopup anchored at parent, which is also returned.
	 */
	public static SharePopup buildShareDialog(View parent, String ocrParams, Activity activity) {
		JSONObject json = null;
		try {
			json = new JSONObject(ocrParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 加载参数
		String shareTitle = StringUtils.getLocalizedString(json, "ocrTitle", activity.getString(R.string.share_title));
		String shareContent = StringUtils.getLocalizedString(json, "ocrContent", activity.getString(R.string.share_content));
		String shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.scanner&ckey=CK1485345102569";
		if (json != null) {
			shareUrl = json.optString("url", shareUrl);
		}

		// The drawable is decoded and written as a full-quality PNG on each call, overwriting the
		// last share.png; its path becomes imagePath, while imageUrl comes from SHARE_IMG_URL and
		// is null when the params map is missing.
		File sharePicFile = new File(FileUtil.getExternalFilesSubDir("pic"), "share.png");
		FileOutputStream fOutputStream;
		try {
			fOutputStream = new FileOutputStream(sharePicFile);
			BitmapFactory.decodeResource(activity.getResources(), R.drawable.share).compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
			fOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<String> errMsg = new ArrayList<String>();
		HashMap<String, String> paramsMap = ScannerApiClient.getInstance().loadSysParams(errMsg, false);
		String sharePicUrl = paramsMap != null ? paramsMap.get("SHARE_IMG_URL") : null;

		// 配置分享内容
		ShareContent content = new ShareContent();
		content.title = shareTitle;
		content.titleUrl = shareUrl;
		content.originTitleUrl = shareUrl;
		content.text = shareContent;
		content.siteUrl = shareUrl;
		content.imagePath = sharePicFile.getAbsolutePath();
		content.imageUrl = sharePicUrl;

		final SharePopup sharePopup = new SharePopup(activity, 1, content);
		sharePopup.show(parent);

		return sharePopup;
	}

	/**
	 * 解析配置
	 * 
	 * @param value
	 *            JSON格式的配置
	 * @return 1——开启 0——关闭
	 */
	public static int parseAdSwitch(String value) {
		// Returns 1 when the JSON's status (1 if absent) is still 1 after the ban rule, else 0;
		// invalid JSON or a non-numeric ban value returns 0. StringUtils.getPathParamValue is
		// asked for a value in ban for the channel, then for the version code, then for the
		// channel with the version code appended, and the first non-empty answer is used.
		int isShowOpeningAd = 0;
		try {
			JSONObject obj = new JSONObject(value);
			int status = obj.optInt("status", 1);
			if (status == 1) {
				String ban = obj.optString("ban");
				int versionCode = AppUtils.getVersionCode();
				String channelItem = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
				// logic of catching numbers
				String numbers = StringUtils.getPathParamValue(channelItem, ban);
				if (TextUtils.isEmpty(numbers)) {
					numbers = StringUtils.getPathParamValue(String.valueOf(versionCode), ban);
				}
				if (TextUtils.isEmpty(numbers)) {
					numbers = StringUtils.getPathParamValue(channelItem + versionCode, ban);
				}
				// The value acts as the chance of keeping the ad: with 0.3, Math.random() exceeds
				// it about 70% of the time and status drops to 0, so the ad shows in about 30% of
				// calls.
				if (!TextUtils.isEmpty(numbers)) {
					float f = Float.parseFloat(numbers);
					if (Math.random() > f) {
						status = 0;
					}
				}
			}
			if (status == 1) {
				isShowOpeningAd = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
		}

		return isShowOpeningAd;
	}

	/**
	 * VIPs get Integer.MAX_VALUE. Others get the monthly allowance from
	 * ADR_OCR_TRIAL_TIMES_PER_MONTH minus this month's OCR uses, floored at 0, plus unspent share
	 * credits; a missing params map gives 0.
	 */
	public static int getRemainingOcrCount() {
		// 获取VIP信息
		ArrayList<String> errMsg = new ArrayList<String>();
		UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, false);
		boolean isVip = !TextUtils.isEmpty((userInfo != null ? userInfo.getVipExpireDate() : ""));
		int counts = 0;
		if (isVip) {
			counts = Integer.MAX_VALUE;
		} else {
			errMsg.clear();
			try {
				HashMap<String, String> paramsMap = ScannerApiClient.getInstance().loadSysParams(errMsg, false);
				if (paramsMap != null) {
					String str = paramsMap.get("ADR_OCR_TRIAL_TIMES_PER_MONTH");
					int totalLimit = 0;
					try {
						// A missing or non-numeric limit leaves it at 0, so only share credits can
						// remain.
						totalLimit = Integer.parseInt(str);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 1.每月识别次数是否用完
					String pre = AppPrefs.getInstance().getString("KEY_STR_OCR_DATE");
					SimpleDateFormat formatter = DateUtil.createChinaFormat("yyyy-MM");
					Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
					String current = formatter.format(curDate);
					// The month stamp is a yyyy-MM string, so plain string comparison orders
					// months; a missing stamp or a later month resets the used count to 0 and
					// stores the current month.
					if ((!TextUtils.isEmpty(pre) && current.compareTo(pre) > 0) || TextUtils.isEmpty(pre)) {
						// 清零
						AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", 0);
						AppPrefs.getInstance().putString("KEY_STR_OCR_DATE", current);
					}

					// Share credits are the share count minus OCR uses paid by shares, floored at
					// 0; e.g. limit 10 with 12 uses gives 0, and 5 shares with 2 share-funded uses
					// add 3, for 3 in all.
					counts = totalLimit - AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT");
					counts = counts <= 0 ? 0 : counts;

					int curShareLeftCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR") - AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT_FROM_SHARE");
					counts = counts + (curShareLeftCount < 0 ? 0 : curShareLeftCount);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return counts;
	}

	/**
	 * 快拍剩余拍摄次数(剩余免费次数)
	 * 
	 * @return 剩余次数，VIP为Integer.MAX_VALUE
	 */
	public static int getRemainingSnapshotCount() {
		// 获取VIP信息
		ArrayList<String> errMsg = new ArrayList<String>();
		// Same VIP shortcut as the OCR count; otherwise ADR_SINGLESHOT_SHOWVIP minus the stored
		// snapshot count (a negative count counts as 0), floored at 0, e.g. limit 3 after 5 shots
		// gives 0. This count has no monthly reset and no share bonus.
		UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, false);
		boolean isVip = !TextUtils.isEmpty((userInfo != null ? userInfo.getVipExpireDate() : ""));
		int counts = 0;
		if (isVip) {
			counts = Integer.MAX_VALUE;
		} else {
			errMsg.clear();
			try {
				HashMap<String, String> paramsMap = ScannerApiClient.getInstance().loadSysParams(errMsg, false);
				if (paramsMap != null) {
					String str = paramsMap.get("ADR_SINGLESHOT_SHOWVIP");
					int freeLimit = 0;
					try {
						freeLimit = Integer.parseInt(str);
					} catch (Exception e) {
						e.printStackTrace();
					}
					int freeShotCount = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
					int curLeftCount = freeLimit - (freeShotCount < 0 ? 0 : freeShotCount);
					counts = curLeftCount <= 0 ? 0 : curLeftCount;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return counts;

	}

	/**
	 * 获取打开广告的平台
	 * 
	 * @param activity
	 *            当前界面
	 * @return 广告平台，不展示时为空串
	 */
	public static String getWelcomePlatform(final Activity activity) {
		String adPlatform = "";

		// configure is_need_enter_welcome
		AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED");
		boolean isEnteredWelcome = AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED");
		String curVer = "1.0";
		String prevVer = AppPrefs.getInstance().getString("KEY_STR_WELCOME_ENTERED_VERSION");
		// Welcome is needed until its flag is set, or while the stored version string sorts below
		// the fixed 1.0; in that case no platform is picked and loadSysParams gets true as its
		// second argument.
		boolean isNeedEnterWelcome = !isEnteredWelcome || prevVer.compareTo(curVer) < 0;

		// load sysParams
		HashMap<String, String> sysParams = ScannerApiClient.getInstance().loadSysParams(new ArrayList<String>(), isNeedEnterWelcome);

		if (!isNeedEnterWelcome && sysParams != null) {
			int splashTimeInterval = 0;
			long lastLoadSplashAdTime = 0;
			long currentLoadSplashAdTime = 0;
			String configuredAd = "";
			String channel = "";
			boolean isNeedOpDate = false;
			try {
				lastLoadSplashAdTime = AppPrefs.getInstance().getLong("KEY_LON_SPLASH_LOAD_TIME");
				currentLoadSplashAdTime = System.currentTimeMillis();
				splashTimeInterval = Integer.parseInt(sysParams.get("ADR_SplashAd_Time_Interval"));
				configuredAd = sysParams.get("ADR_AD_SPLASH_CONFIG");

				// The interval is in seconds while the times are in milliseconds: with 30 and a
				// last load 20000 ms ago, 20000 > 30000 is false and no platform is picked.
				boolean isOutTimeRange = currentLoadSplashAdTime - lastLoadSplashAdTime > splashTimeInterval * 1000;
				if (isOutTimeRange && !TextUtils.isEmpty(configuredAd) && !isOtherPackage()) {
					// The config is split on + into platform weights such as name:30/name:70, a
					// slash-separated list of channels that get no ad, and a VIP flag; fewer than
					// three parts means no platform.
					String[] split = configuredAd.split("\\+");
					if (split.length >= 3) {
						// analyse configure
						String p = split[0];
						String configuredChannel = split[1];
						boolean underVipCondition = split[2].equals("1");

						boolean hasVipExpireDate = false;
						if (underVipCondition) {
							// With the VIP flag set, the account is loaded with !isNeedOpDate as
							// loadAccount's second argument, so it is true unless phone-state
							// permission is held and the user is logged in; an account with a VIP
							// expiry date then gets no ad.
							isNeedOpDate = hasPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE })
									&& AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED");
							// account info
							ArrayList<String> errMsg = new ArrayList<String>();
							UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, !isNeedOpDate);
							hasVipExpireDate = userInfo != null && !TextUtils.isEmpty(userInfo.getVipExpireDate());
						}

						channel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
						if (!containsPathSegment(channel, configuredChannel) && !hasVipExpireDate) {
							String buildChannel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
							// Builds whose channel matches either overseas pattern tested here
							// also get no platform.
							boolean isOverseaVersion = buildChannel.equals("google") || buildChannel.endsWith("Foreign");
							if (!isOverseaVersion) {
								adPlatform = pickAdPlatform(p, StringUtils.AD_PLATFORMS);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Logged whenever welcome is not needed and params were loaded, also when no platform
			// was picked, with whatever values were set before any exception.
			Logger.logError(
					"scanner",
					"needEnterWelcome:" + isNeedEnterWelcome + ",interval:" + splashTimeInterval + ",current-last:" + (currentLoadSplashAdTime - lastLoadSplashAdTime) + ",last:"
							+ lastLoadSplashAdTime + ",current:" + currentLoadSplashAdTime + ",config:" + configuredAd + ",channel:" + channel + ",platform:" + adPlatform + ",grant:" + isNeedOpDate);
		}

		return adPlatform;
	}

	/**
	 * 根据某广告设置和广告平台配置，选择广告平台
	 * 
	 * @param adPlatformSettings
	 *            广告平台配置，形如 name:30/name:70
	 * @param adChannels
	 *            可选的广告平台
	 * 
	 * @return 选中的广告平台
	 */
	private static String pickAdPlatform(String adPlatformSettings, String[] adChannels) {
		// Keeps only name:number entries whose name is in adChannels, where gdt also needs
		// SplashAdHelper.notGoogleChannel, then walks adChannels in order and gives each kept
		// platform a slice of 0 to 1 in proportion to its weight.
		float totalPercent = 0, tempPs = 0, tempPe = 0;
		String[] split = adPlatformSettings.split("/");
		Map<String, Float> name2Percent = new HashMap<String, Float>();
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			// Entries that fail StringUtils.matchesRegex for name:digits are skipped; the name is
			// the text before the first colon and the weight all text after it.
			if (StringUtils.matchesRegex("[\\s\\S]+:\\d+", s)) {
				String channelName = s.substring(0, s.indexOf(":"));
				boolean hasChannel = false;
				for (int j = 0; j < adChannels.length; j++) {
					if (adChannels[j].equals(channelName)) {
						hasChannel = true;
						break;
					}
				}
				if (hasChannel && channelName.equals("gdt")) {
					hasChannel = SplashAdHelper.notGoogleChannel;
				}
				if (hasChannel) {
					Float value = Float.valueOf(s.substring(s.indexOf(":") + 1));
					totalPercent += value;

					// A repeated name keeps its last weight in the map, while every copy is added
					// to the total, so its slice shrinks.
					name2Percent.put(channelName, value);
				}
			}
		}

		Logger.logError("scanner", "OtherUtil--getAdPlatform--name2percent:" + name2Percent.toString());

		Map<String, String> name2Range = new HashMap<String, String>();
		// 按平台顺序计算累计区间
		for (int i = 0; i < adChannels.length; i++) {
			String key = adChannels[i];
			if (name2Percent.containsKey(key)) {
				// Slices follow adChannels order, not config order: weights a:30 and b:70 with
				// adChannels ordered a then b give a the range 0.0 to 0.3 and b 0.3 to 1.0.
				tempPe = tempPs + name2Percent.get(key) / totalPercent;
				name2Range.put(key, Float.toString(tempPs) + "," + Float.toString(tempPe));
				tempPs = tempPe;
			}
		}
		Logger.logError("scanner", "OtherUtil--getAdPlatform--name2range:" + name2Range.toString());

		return pickByRange(name2Range);
	}

	/**
	 * 根据某广告平台范围，选择广告平台
	 * 
	 * @param name2Range
	 *            平台名到区间"起,止"的映射
	 * @return 选中的广告平台，未命中时为"other"
	 */
	private static String pickByRange(Map<String, String> name2Range) {
		// Draws one Math.random() value and returns the name whose half-open start to end range
		// holds it, or other when none does, as with an empty map. With a at 0.0 to 0.3 and b at
		// 0.3 to 1.0, a draw of 0.45 picks b; HashMap order does not matter because the ranges do
		// not overlap.
		String platform = "other";
		Double random = Math.random();

		for (Map.Entry<String, String> entry : name2Range.entrySet()) {
			String[] split = entry.getValue().split(",");
			Float startR = Float.valueOf(split[0]);
			Float endR = Float.valueOf(split[1]);
			if (random >= startR && random < endR) {
				platform = entry.getKey();
				break;
			}
		}

		Logger.logError("scanner", "OtherUtil--generatePlatform--name2range:" + name2Range.toString() + ",random:" + random + "," + platform);

		return platform;
	}

	/**
	 * 判断target是否为以/分隔的列表中的一项
	 * 
	 * @param target
	 *            要查找的项
	 * @param regex
	 *            以/分隔的列表
	 * @return 是否包含
	 */
	private static boolean containsPathSegment(String target, String regex) {
		// A trailing slash is added first, so a/b and a/b/ are treated alike; the list must then
		// pass StringUtils.matchesRegex for slash-terminated items, and target must equal one item
		// exactly, e.g. x is found in x/y but not in xy/.
		if (!regex.endsWith("/")) {
			regex += "/";
		}
		if (TextUtils.isEmpty(regex) || !StringUtils.matchesRegex("([\\s\\S]+/)+", regex)) {
			return false;
		} else {
			boolean bool = false;
			String[] split = regex.split("/");
			for (int i = 0; i < split.length; i++) {
				if (split[i] != null && split[i].equals(target)) {
					bool = true;
					break;
				}
			}
			return bool;
		}
	}

	/**
	 * 判断是否为vip
	 */
	public static boolean isVip() {
		// VIP here means the account has a non-empty VIP expiry date; the date is not compared
		// with the current time.
		ArrayList<String> errMsg = new ArrayList<String>();
		UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, false);
		boolean isVip = userInfo != null && !TextUtils.isEmpty(userInfo.getVipExpireDate());
		return isVip;
	}

	/**
	 * 判断是否为vip （强检查）
	 */
	public static boolean isVipStrict() {
		// Same test as isVip, but passes true as loadAccount's second argument where isVip passes
		// false.
		ArrayList<String> errMsg = new ArrayList<String>();
		UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, true);
		boolean isVip = userInfo != null && !TextUtils.isEmpty(userInfo.getVipExpireDate());
		return isVip;
	}

	/**
	 * 点击保存相册后是否显示水印提示
	 */
	public static boolean shouldShowWatermarkTip() {
		// 判断是VIP后，再判断是否显示
		ArrayList<String> errMsg = new ArrayList<String>();
		// The save counter is bumped on every call, VIP or not, and wraps at 1000. A non-VIP
		// account sees the tip when the count before the bump is a multiple of WATERMARK_SHOW_TIP,
		// e.g. counts 0, 5 and 10 with the default of 5; no account means no tip.
		UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errMsg, false);
		boolean showTip = false;
		if (userInfo != null) {
			boolean vip = !TextUtils.isEmpty(userInfo.getVipExpireDate());
			if (!vip) {
				errMsg = new ArrayList<String>();
				// 加载配置参数
				HashMap<String, String> sysParams = ScannerApiClient.getInstance().loadSysParams(errMsg, false);
				int convertInterval = 5;
				try {
					String get = sysParams.get("WATERMARK_SHOW_TIP");
					// A missing params map or a non-numeric value keeps the default of 5.
					convertInterval = Integer.valueOf(get);
				} catch (Exception e) {
					e.printStackTrace();
				}
				showTip = AppPrefs.getInstance().getInt("KEY_INT_SAVE_TO_ALBUM_COUNT") % convertInterval == 0;
			}
		}
		// 计数器增1
		int next = (AppPrefs.getInstance().getInt("KEY_INT_SAVE_TO_ALBUM_COUNT") + 1) % 1000;
		AppPrefs.getInstance().putInt("KEY_INT_SAVE_TO_ALBUM_COUNT", next);
		showTip = showTip && !isOtherPackage();
		return showTip;
	}

	/**
	 * Turns a stored scan a quarter turn by editing its data: EXIF orientation of the original,
	 * crop and edit images, the crop corners and their width and height ratios, and the signs.
	 * Signs on a cropped scan are cleared and the crop is re-rendered; rotate, watermark and
	 * doodle are then reset in the database row.
	 */
	public static final void applyEdits(ScanProcess scanProcess) {
		ContentValues values = new ContentValues();
		String imgPath = scanProcess.originPath;
		String imgPath4Crop = scanProcess.cropPath;
		String imgPath4Edit = scanProcess.handlePath;
		String[] imgPaths = new String[] { imgPath, imgPath4Crop, imgPath4Edit };
		// 1、修正旧图像旋转角度信息
		String imgPathArg;
		for (int i = 0; i < imgPaths.length; i++) {
			imgPathArg = imgPaths[i];
			if (!TextUtils.isEmpty(imgPathArg)) {
				try {
					ExifInterface ei = new ExifInterface(imgPathArg);
					// The orientation is stepped back 90 degrees and wrapped into 0 to 359, e.g. 0
					// becomes 270 and 90 becomes 0, then written back as an EXIF tag; any failure
					// on one path is ignored and the next path is tried.
					int oldDegree = ImageUtils.getExifRotation(imgPathArg) - 90;// -90度
					while (oldDegree < 0) {
						oldDegree += 360;
					}
					oldDegree = oldDegree % 360;
					ei.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ImageUtils.exifOrientationFromDegrees(oldDegree));
					ei.saveAttributes();
				} catch (Throwable e) {
				}
			}
		}
		// 2、旋转裁切点坐标
		double[][] points = scanProcess.getPoints();
		if (points != null && points.length == 4) {
			String imageSizeString = ImageUtils.getImageSizeString(imgPath);
			int width = ImageUtils.getImageWidth(imageSizeString);
			int height = ImageUtils.getImageHeight(imageSizeString);
			double[][] rotatePoints = new double[4][2];
			// Each turned corner moves one slot forward, from index i to (i+1) mod 4, so the
			// corner order follows the turn; the width and height ratios are swapped to match.
			for (int i = 0; i < points.length; i++) {
				int index = (i + 1) % 4;
				rotatePoint(width, height, points[i], rotatePoints[index]);
			}
			scanProcess.points = rotatePoints;
			// 交换2个边长
			float w = scanProcess.wRatio;
			scanProcess.wRatio = scanProcess.hRatio;
			scanProcess.hRatio = w;
			values.put("points", scanProcess.pointsToJson());
			values.put("w", scanProcess.wRatio);
			values.put("h", scanProcess.hRatio);
		}
		// 3、签名旋转
		if (scanProcess.signs != null && scanProcess.signs.size() > 0) {
			// 依据是否裁切采用不同的宽高名，表示裁切图或原图
			int width, height;
			String imgPathArg2;
			// Four crop points mean the scan is cropped; its signs are then dropped instead of
			// turned.
			if (points != null && points.length == 4) {
				Logger.logError(Logger.crashTag, "对于裁剪后的图片，签名后，再旋转图片");
				imgPathArg2 = "";
				width = 0;
				height = 0;
			} else {
				imgPathArg2 = ImageUtils.getImageSizeString(imgPath);
				width = ImageUtils.getImageWidth(imgPathArg2);
				height = ImageUtils.getImageHeight(imgPathArg2);
			}
			// An empty size string, in the cropped case or when no size could be read, leads to
			// the clearing branch; otherwise each sign's position is turned with the original
			// image size, its third value kept, and its angle reduced by 90 and wrapped into 0 to
			// 359.
			if (!TextUtils.isEmpty(imgPathArg2)) {
				// 更新签名信息
				for (int i = 0; i < scanProcess.signs.size(); i++) {
					SignInfo info = scanProcess.signs.get(i);
					double[] oldPos = info.position;
					double[] pos = new double[4];
					rotatePoint(width, height, oldPos, pos);
					pos[2] = oldPos[2];
					info.position = pos;
					float rotate = info.rotate - 90;
					while (rotate < 0) {
						rotate += 360;
					}
					rotate = rotate % 360;
					info.rotate = rotate;
				}
				scanProcess.saveSignsToFile();
				values.put("signInfoPath", scanProcess.signFile);
			} else {
				Logger.logError(Logger.crashTag, "需要清空签名");
				// 已裁切时，签名清空，并重新生成crop图像
				// 删除文件
				String signFilePath = scanProcess.signFile;
				if (!TextUtils.isEmpty(signFilePath)) {
					File signDir = new File(signFilePath);
					FileUtil.deleteRecursive(signDir, true);
				}
				values.put("signInfoPath", "");
				scanProcess.signs = null;

				// 生成crop图像
				ScanImageUtil scanUtil = new ScanImageUtil();
				List<Float> ratios = new ArrayList<Float>();
				ratios.add(1f);
				// The page is re-rendered without signs, which were just set to null; the ratio
				// list is read back after rendering and its first entry is stored with the crop
				// path.
				Bitmap bmpForCrop = scanUtil.renderPage(scanProcess, ratios, false);

				// Without a crop path, a new .jpg named by the current time in the .handle folder
				// is used; if rendering gives no bitmap, the path is still stored though no file
				// is written.
				if (TextUtils.isEmpty(imgPath4Crop)) {
					imgPath4Crop = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
				}

				if (bmpForCrop != null && bmpForCrop.getWidth() > 0) {
					// 2.产生图像文件
					JpegUtil.native_Compress(bmpForCrop, 100, imgPath4Crop);
				}
				scanProcess.setCrop(imgPath4Crop, ratios.get(0));

				// This branch saves the edit at once through updateEdit; the other changes are
				// written together at the end.
				FileDao fileDao = new FileDao(MyApplication.getInstance());
				fileDao.open();
				fileDao.updateEdit(scanProcess);
				fileDao.close();

			}
		}
		// 4、重置旋转角度
		if (scanProcess.rotate != 0) {
			scanProcess.rotate = 0;
			values.put("rotate", 0);
		}

		// 5、重置涂鸦和水印信息
		scanProcess.uploaded = false;
		scanProcess.synced = false;
		values.put("waterMark", 0);
		values.put("doodle", 0);
		if (values.size() > 0) {
			FileDao fileDao = new FileDao(MyApplication.getInstance());
			fileDao.open();
			fileDao.updateById(values, scanProcess.processId);
			fileDao.close();
		}
	}

	/**
	 * 旋转坐标
	 * 
	 * @param w
	 *            图像宽度
	 * @param h
	 *            图像高度
	 * @param originPoint
	 *            原坐标
	 * @param rotatePoint
	 *            旋转后的坐标
	 */
	private static void rotatePoint(int w, int h, double[] originPoint, double[] rotatePoint) {
		// 中心点
		double[] centerPoint = { w / 2f, h / 2f };
		// 新的中心点
		double[] newLeftTop = { centerPoint[1], centerPoint[0] };
		// calculate clockwise coordinate in new system
		double[] vector = { originPoint[0] - newLeftTop[0], newLeftTop[1] - originPoint[1] };
		// rotate anti-clockwise
		double[] vector2 = { -vector[1], vector[0] };
		// calculate origin coordinate
		rotatePoint[0] = vector2[0] + centerPoint[0];
		// Net effect: (x, y) becomes (y, h - x), e.g. with w 400 and h 300, (100, 50) becomes (50,
		// 200).
		rotatePoint[1] = centerPoint[1] - vector2[1];
	}

	public static boolean isOtherPackage() {
		// True under any package name other than com.obvetro.scanner; such packages get no splash ad
		// and no watermark tip.
		return !MyApplication.getInstance().getPackageName().equals("com.obvetro.scanner");
	}

}
