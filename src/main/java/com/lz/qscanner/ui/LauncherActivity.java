/*
 * Runs the launch screen and the one-time startup work, then routes the user to the first real
 * screen. onCreate reads the launch extras and starts SplashThread, which may show a splash ad and
 * then posts message 2 to LauncherHandler. Handler messages then run in a fixed order. Message 2
 * handles privacy consent, message 0 handles the phone-state permission and starts InitThread, and
 * InitThread posts message 1 when its setup is done. Message 1 picks the next activity and
 * finishes this one. The threads and the handler share the platform field, the source field and
 * the AppPrefs flags, so the order of these messages must be kept.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.obvetro.util.AdDownloadListener;
import com.obvetro.util.AdGlobals;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.AppUtils;
import com.obvetro.util.CrashHandler;
import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.OCVUtil;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.SplashAdHelper;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.AgreementClauseSpan;
import com.obvetro.widget.PrivacyClauseSpan;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.service.HandleService;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Both worker threads are inner classes, so they read this activity's fields and call its methods
 * directly. They never touch those fields through the handler.
 */
public class LauncherActivity extends BaseActivity {

	/**
	 * Parsed from the "source" intent extra. The value Other makes message 1 finish without
	 * opening the camera screen.
	 */
	public static enum LaunchSource {
		Normal,
		Other
	}

	/**
	 * Stays null when the extra is missing or unknown, and message 1 treats null the same as
	 * Normal.
	 */
	private LaunchSource source;
	private LauncherHandler launchHandler;
	/**
	 * Comes from the "platform" extra when one is given, otherwise SplashThread looks it up. "gdt"
	 * and "toutiao" pick an ad path, and any other non-empty value skips the ad.
	 */
	private String platform;

	private ImageView splashImage;
	private TextView copyRightText;

	/**
	 * Holds the activity weakly, so messages queued by the worker threads do not keep a finished
	 * activity alive. Each message is dropped once the activity is destroyed.
	 */
	static final class LauncherHandler extends Handler {

		private WeakReference<LauncherActivity> activityRef;

		private LauncherHandler(LauncherActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void handleMessage(final Message msg) {
			super.handleMessage(msg);
			final LauncherActivity activity = activityRef.get();
			if (ViewUtil.isActivityDestroyed(activity)) {
				return;
			}

			// Message codes: 2 is privacy consent, 0 is the permission request and init, and 1
			// routes to the next screen. SplashThread always enters at 2, and InitThread always
			// ends with 1.
			switch (msg.what) {
			case 2:
				// Consent is stored once accepted, so later launches skip the dialog and go
				// straight to message 0.
				if (AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY")) {
					sendEmptyMessage(0);
					break;
				}

				final WarningDialog privacyDialog = new WarningDialog(activity, activity.getString(R.string.warning_privacy_hint), "",
						activity.getString(R.string.warning_agree), activity.getString(R.string.warning_not_use_now));
				privacyDialog.setCloseButtonVisible(false);
				// Only styles the message when the dialog window exists. The dialog is shown and
				// its listener set either way.
				if (privacyDialog.dialog != null) {
					TextView msgView = privacyDialog.dialog.getWindow().findViewById(R.id.tv_message);
					msgView.setMovementMethod(LinkMovementMethod.getInstance());
					// Caps the text at the golden-ratio share of the screen so a long policy
					// scrolls. For example, a 1920 px screen gives (int)(1186.56) = 1186 px.
					msgView.setMaxHeight((int)(DeviceUtils.getScreenHeight() * 0.618));

					String str1 = privacyDialog.dialog.getContext().getString(R.string.warning_privacy_msg1);
					String str2 = privacyDialog.dialog.getContext().getString(R.string.warning_privacy_msg2);
					// The two clause titles are inserted into the formatted message. Both must
					// appear in the result, because their indexOf positions anchor every span
					// below.
					String privacyStr = privacyDialog.dialog.getContext().getString(R.string.warning_privacy_msg, privacyDialog.dialog.getContext().getString(R.string.app_name), str1, str2);

					int loc1 = privacyStr.indexOf(str1);
					int loc2 = privacyStr.indexOf(str2);
					SpannableStringBuilder sb = new SpannableStringBuilder(privacyStr);
					int color = ThemeColors.getThemeColor();
					// The colour spans cover the whole title. The clickable spans below drop a
					// leading 《 and a trailing 》. For example, a six-character title found at
					// index 10 is coloured over 10 to 16 but is clickable only over 11 to 15.
					sb.setSpan(new ForegroundColorSpan(color), loc1, loc1 + str1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(color), loc2, loc2 + str2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					sb.setSpan(new AgreementClauseSpan(privacyDialog, activity, color), str1.startsWith("《") ? loc1 + 1 : loc1,
							str1.endsWith("》") ? loc1 + str1.length() - 1 : loc1 + str1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					sb.setSpan(new PrivacyClauseSpan(privacyDialog, activity, color), str2.startsWith("《") ? loc2 + 1 : loc2,
							str2.endsWith("》") ? loc2 + str2.length() - 1 : loc2 + str2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					msgView.setText(sb);
					msgView.setGravity(Gravity.LEFT);
				}
				// The listener is assigned after show(). It is only read when a button is pressed.
				privacyDialog.show();
				privacyDialog.listener = new WarningDialog.ButtonListener() {
					@Override
					public final void onOk() {
						// Accepting stores the flag and then continues the chain with message 0.
						// Declining closes the launcher without running init.
						AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_PRIVACY", true);
						sendEmptyMessage(0);
					}

					@Override
					public final void onCancel() {
						activity.finish();
					}
				};
				break;
			case 0:
				/** 读取设备信息权限，每两天最多申请一次 */
				long now = System.currentTimeMillis();
				long last = AppPrefs.getInstance().getLong("KEY_LON_DATE_READ_PHONE_STATE");
				if (now - last > 2L * 24 * 3600 * 1000) {
					// The timestamp is stored before asking, so a refusal also waits out the full
					// two days before the next prompt.
					AppPrefs.getInstance().putLong("KEY_LON_DATE_READ_PHONE_STATE", now);
					String[] permissions = {Manifest.permission.READ_PHONE_STATE};
					// The grant and deny callbacks both start InitThread, so startup goes on
					// whatever the user chooses. Request code 1 is the one passed back through the
					// two permission overrides below.
					PermissionHelper.requestPermissions(activity, 1, new String[]{activity.getString(R.string.launcher_permission_phonestate)}, new Runnable() {
						@Override
						public void run() {
							activity.new InitThread().start();
						}
					}, new Runnable() {
						@Override
						public void run() {
							activity.new InitThread().start();
						}
					}, permissions);
				} else {
					activity.new InitThread().start();
				}
				break;
			case 1:
				boolean hasEntered = AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED");
				String enteredVersion = AppPrefs.getInstance().getString("KEY_STR_WELCOME_ENTERED_VERSION");
				// The version check is a plain string comparison. "0.9" sorts before "1.0" and
				// shows the welcome screen again, while "1.0" and "1.1" do not.
				if (!hasEntered || enteredVersion.compareTo("1.0") < 0) {
					// The welcome screen depends on ScanUtils.isOtherPackage(). The launcher
					// finishes right after it, so no other branch runs.
					if (ScanUtils.isOtherPackage()) {
						activity.startActivity(new Intent(activity, WelcomeQscanActivity.class));
					} else {
						activity.startActivity(new Intent(activity, WelcomeActivity.class));
					}
					activity.finish();
					break;
				}

				String pswlock = AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK");
				// A stored lock password routes to PSWActivity with type 0 before any other
				// screen.
				if (!TextUtils.isEmpty(pswlock)) {
					Intent intent = new Intent(activity, PSWActivity.class);
					intent.putExtra("EXTRA_INT_TYPE", 0);
					activity.startActivity(intent);
				} else {
					boolean openFirst = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
					if (openFirst) {
						Intent intent = new Intent(activity, FolderActivity.class);
						intent.putExtra("EXTRA_INT_PARENTID", 0);
						activity.startActivity(intent);
					} else if (activity.source != null && activity.source == LaunchSource.Other) {
						activity.finish();
					} else {
						activity.startActivity(new Intent(activity, CameraActivity.class));
					}
				}
				// Every path through this case finishes the launcher, so back navigation never
				// returns here.
				activity.finish();
				break;
			}
		}
	}

	/**
	 * Picks the splash platform off the main thread. It either shows an ad or falls straight
	 * through to message 2. Every failure, including any exception, also sends message 2, so the
	 * launch chain keeps going.
	 */
	final class SplashThread extends Thread {
		public void run() {
			try {
				if (TextUtils.isEmpty(platform)) {
					platform = ScanUtils.getWelcomePlatform(LauncherActivity.this);
				}
				boolean hideCopyRight = ((splashImage.getVisibility() != View.VISIBLE) && !TextUtils.isEmpty(platform));
				// No platform means no ad, so the flow skips to privacy consent at once.
				if (TextUtils.isEmpty(platform)) {
					launchHandler.sendEmptyMessage(2);
					return;
				}
				AppPrefs.getInstance().putLong("KEY_LON_SPLASH_LOAD_TIME", System.currentTimeMillis());

				// Looked up from the worker thread. It is only changed later, inside UI-thread
				// callbacks or the helper.
				final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.rlAdContainer);
				// For "gdt", launchHandler goes to the helper, which is then responsible for
				// sending the follow-up message.
				if (platform.equals("gdt")) {
					// The helper touches views, so it runs on the main thread.
					runOnUiThread(new Runnable() {
						public void run() {
							SplashAdHelper.showSplashAd(LauncherActivity.this, hideCopyRight,
									copyRightText, launchHandler, adContainer);
						}
					});
				} else if (platform.equals("toutiao")) {
					final LauncherActivity activity = LauncherActivity.this;
					// The SDK is set up again only when the shared AdGlobals belong to another
					// activity or were never created. Later launches from the same activity reuse
					// the existing native loader.
					if (AdGlobals.activity != activity || AdGlobals.ttAdManager == null) {
						AdGlobals.activity = activity;
						AdGlobals.ttAdManager = TTAdSdk.getAdManager();
						TTAdSdk.init(LauncherActivity.this, new TTAdConfig.Builder()
								.appId("YOUR_TT_APP_ID")
								.useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
								.appName("北瓜电话")
								.titleBarTheme(TTAdConstant.TITLE_BAR_THEME_DARK)
								.allowShowNotify(true) //是否允许sdk展示通知栏提示
								.allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
								.debug(true) //可以通过日志排查问题
								.directDownloadNetworkType(new int[]{TTAdConstant.NETWORK_STATE_WIFI, TTAdConstant.NETWORK_STATE_3G}) //允许直接下载的网络状态集合
								.supportMultiProcess(false)//是否支持多进程，true支持
								.build());
						AdGlobals.ttAdNative = AdGlobals.ttAdManager.createAdNative(activity);
					}

					// The load uses a 3000 ms timeout. Errors, timeouts, a null ad, a skip and the
					// end of display each send message 2.
					AdGlobals.ttAdNative.loadSplashAd(new AdSlot.Builder()
							.setCodeId("YOUR_TT_SPLASH_CODE_ID")
							.setSupportDeepLink(true)
							.setImageAcceptedSize(1080, 1920)
							.build(), new TTAdNative.SplashAdListener() {
						public void onError(int code, String message) {
							Logger.logError("scanner", "onError:" + code + "," + message);
							launchHandler.sendEmptyMessage(2);
						}

						public void onTimeout() {
							Logger.logError("scanner", "onTimeout");
							launchHandler.sendEmptyMessage(2);
						}

						@Override
						public void onSplashAdLoad(TTSplashAd ad) {
							Logger.logError("scanner", "onSplashAdLoad," + Thread.currentThread().getName());
							if (ad == null) {
								launchHandler.sendEmptyMessage(2);
								return;
							}

							// Uses the flag captured when the thread started, not the current view
							// state.
							if (hideCopyRight) {
								copyRightText.setVisibility(View.GONE);
							}
							View vsplash = ad.getSplashView();
							// The SDK's splash view is added into the layout container. The
							// launcher itself does not remove it.
							adContainer.addView(vsplash);

							//设置SplashView的交互监听器
							ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
								@Override
								public void onAdClicked(View view, int i) {
									Logger.logError("scanner", "onAdClicked,view:" + view + ",type:" + i);
								}

								@Override
								public void onAdShow(View view, int i) {
									Logger.logError("scanner", "onAdShow,view:" + view + ",type:" + i);
								}

								@Override
								public void onAdSkip() {
									Logger.logError("scanner", "onAdSkip");
									launchHandler.sendEmptyMessage(2);
								}

								@Override
								public void onAdTimeOver() {
									Logger.logError("scanner", "onAdTimeOver");
									launchHandler.sendEmptyMessage(2);
								}
							});
							// Only download-type ads get a download listener.
							if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
								ad.setDownloadListener(new AdDownloadListener());
							}
						}
					}, 3000);
				} else {
					launchHandler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				// The crash is logged for later upload, then the flow goes on without the ad so
				// startup still finishes.
				String crashReport = CrashHandler.getInstance().buildCrashReport(LauncherActivity.this, e);
				CrashHandler.getInstance().saveCrashLog(crashReport);

				e.printStackTrace();
				launchHandler.sendEmptyMessage(2);
			}
		}
	}


	/**
	 * Sets up the handler first, because SplashThread, which is started last, posts to it.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		OCVUtil.decode("");

		launchHandler = new LauncherHandler(this);

		Intent intent = getIntent();
		String sourceStr = intent.getStringExtra("source");
		// Enum.valueOf throws on a null or unknown name. The catch leaves source null, which
		// routing treats as a normal launch.
		try {
			source = LaunchSource.valueOf(sourceStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		platform = intent.getStringExtra("platform");
		// Resets these per-session flags to false on every launch so that later screens start from
		// a known state.
		AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
		AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
		AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);

		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rl_parent);
		int mainColor = ThemeColors.getThemeColor();
		rootView.setBackgroundColor(mainColor);

		splashImage = (ImageView) findViewById(R.id.iv_shoufa);
		String channel = AppUtils.getMetaString("SFChannel");
		long deadline = DateUtil.parseTime(AppUtils.getMetaString("SFTime"), "yyyy-MM-dd");
		String curChannel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
		// The splash image is shown only when the build channel matches the SFChannel metadata and
		// the SFTime date is still in the future. Its size comes from the SFWidth and SFHeight
		// metadata in dp.
		if (!TextUtils.isEmpty(curChannel) && !TextUtils.isEmpty(channel) && curChannel.equals(channel) && deadline > System.currentTimeMillis()) {
			int width = AppUtils.getMetaInt("SFWidth");
			int height = AppUtils.getMetaInt("SFHeight");
			ViewGroup.LayoutParams layoutParams = splashImage.getLayoutParams();
			layoutParams.width = DeviceUtils.dpToPx(width);
			layoutParams.height = DeviceUtils.dpToPx(height);
			splashImage.setVisibility(View.VISIBLE);
		} else {
			splashImage.setVisibility(View.GONE);
		}
		copyRightText = (TextView) findViewById(R.id.tv_copyRight);

		new SplashThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 程序退到后台
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Passes the result from the system settings screen to PermissionHelper, using the same
	 * request code as message 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PermissionHelper.onSettingsResult(this, requestCode);
	}

	/**
	 * Hands the permission dialog result to PermissionHelper, which holds the grant and deny
	 * callbacks given in message 0.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
	}

	/**
	 * Does one-time and per-launch setup off the main thread after consent. It always finishes by
	 * posting message 1 to route onward. The push blocks catch their own errors so that this last
	 * send is reached.
	 */
	final class InitThread extends Thread {
		public void run() {
			String curChannel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
			UMConfigure.init(LauncherActivity.this, "YOUR_UMENG_APPKEY", curChannel, UMConfigure.DEVICE_TYPE_PHONE, "");

			/** 初始化国家区号表 */
			FileDao dao = new FileDao(MyApplication.getInstance());
			dao.open();
			if (!AppPrefs.getInstance().getBoolean("KEY_BOL_INIT_COUNTRYCODE")) {
				// Each comma-separated entry has the form country|code|timezone.
				String[] ccodeArr = "Angola|244|Africa/Luanda,Afghanistan|93|Asia/Kabul,Albania|355|Europe/Tirane,Algeria|213|Africa/Algiers,Andorra|376|Europe/Andorra,Anguilla|1264|America/Anguilla,Antigua and Barbuda|1268|America/Antigua,Argentina|54|America/Argentina/Buenos_Aires,Armenia|374|Asia/Yerevan,Ascension|247|Europe/Dublin,Australia|61|Australia/Sydney,Austria|43|Europe/Vienna,Azerbaijan|994|Asia/Baku,Bahamas|1242|America/Nassau,Bahrain|973|Asia/Bahrain,Bangladesh|880|Asia/Dhaka,Barbados|1246|America/Barbados,Belarus|375|Europe/Minsk,Belgium|32|Europe/Brussels,Belize|501|America/Belize,Benin|229|Africa/Porto-Novo,Bermuda Is.|1441|Atlantic/Bermuda,Bolivia|591|America/La_Paz,Botswana|267|Africa/Gaborone,Brazil|55|America/Sao_Paulo,Brunei|673|Asia/Brunei,Bulgaria|359|Europe/Sofia,Burkina-faso|226|Africa/Ouagadougou,Burma|95|Asia/Rangoon,Burundi|257|Africa/Bujumbura,Cameroon|237|Africa/Douala,Canada|1|America/Vancouver,Cayman Is.|1345|America/Cayman,Central African Republic|236|Africa/Bangui,Chad|235|Africa/Ndjamena,Chile|56|America/Santiago,China|86|Asia/Shanghai,Colombia|57|America/Bogota,Congo|242|Africa/Brazzaville,Cook Is.|682|Pacific/Rarotonga,Costa Rica|506|America/Costa_Rica,Cuba|53|America/Havana,Cyprus|357|Asia/Nicosia,Czech Republic|420|Europe/Prague,Denmark|45|Europe/Copenhagen,Djibouti|253|Africa/Djibouti,Dominica Rep.|1890|America/Santo_Domingo,Ecuador|593|America/Guayaquil,Egypt|20|Africa/Cairo,Salvador|503|America/El_Salvador,Estonia|372|Europe/Tallinn,Ethiopia|251|Africa/Addis_Ababa,Fiji|679|Pacific/Fiji,Finland|358|Europe/Helsinki,France|33|Europe/Paris,French Guiana|594|America/Cayenne,Gabon|241|Africa/Libreville,Gambia|220|Africa/Banjul,Georgia|995|Asia/Tbilisi,Germany|49|Europe/Berlin,Ghana|233|Africa/Accra,Gibraltar|350|Europe/Gibraltar,Greece|30|Europe/Athens,Guam|1671|Pacific/Guam,Guatemala|502|America/Guatemala,Guinea|224|Africa/Malabo,Guyana|592|America/Guyana,Haiti|509|America/Port-au-Prince,Honduras|504|America/Tegucigalpa,Hongkong|852|Asia/Hong_Kong,Hungary|36|Europe/Budapest,Iceland|354|Atlantic/Reykjavik,India|91|Asia/Kolkata,Indonesia|62|Asia/Jakarta,Iran|98|Asia/Tehran,Iraq|964|Asia/Baghdad,Ireland|353|Europe/Dublin,Israel|972|Asia/Jerusalem,Italy|39|Europe/Rome,Ivory Coast|225|Africa/Abidjan,Jamaica|1876|America/Jamaica,Japan|81|Asia/Tokyo,Jordan|962|Asia/Amman,Kampuchea (Cambodia)|855|Asia/Phnom_Penh,Kazakstan|327|Asia/Almaty,Kenya|254|Africa/Nairobi,Korea|82|Asia/Seoul,Kuwait|965|Asia/Kuwait,Kyrgyzstan|331|Asia/Bishkek,Laos|856|Asia/Vientiane,Latvia|371|Europe/Riga,Lebanon|961|Asia/Beirut,Lesotho|266|Africa/Maseru,Liberia|231|Africa/Monrovia,Libya|218|Africa/Tripoli,Liechtenstein|423|Europe/Vaduz,Lithuania|370|Europe/Vilnius,Luxembourg|352|Europe/Luxembourg,Macao|853|Asia/Macau,Madagascar|261|Indian/Antananarivo,Malawi|265|Africa/Blantyre,Malaysia|60|Asia/Kuala_Lumpur,Maldives|960|Indian/Maldives,Mali|223|Africa/Bamako,Malta|356|Europe/Malta,Mariana Is|1670|Pacific/Guam,Martinique|596|America/Martinique,Mauritius|230|Indian/Mauritius,Mexico|52|America/Mexico_City,Moldova|373|Europe/Chisinau,Monaco|377|Europe/Monaco,Mongolia|976|Asia/Ulaanbaatar,Montserrat Is|1664|America/Montserrat,Morocco|212|Africa/Casablanca,Mozambique|258|Africa/Maputo,Namibia|264|Africa/Windhoek,Nauru|674|Pacific/Nauru,Nepal|977|Asia/Kathmandu,Netheriands Antilles|599|America/Caracas,Netherlands|31|Europe/Amsterdam,New Zealand|64|Pacific/Auckland,Nicaragua|505|America/Managua,Niger|227|Africa/Niamey,Nigeria|234|Africa/Lagos,North Korea|850|Asia/Pyongyang,Norway|47|Europe/Oslo,Oman|968|Asia/Muscat,Pakistan|92|Asia/Karachi,Panama|507|America/Panama,Papua New Cuinea|675|Pacific/Port_Moresby,Paraguay|595|America/Asuncion,Peru|51|America/Lima,Philippines|63|Asia/Manila,Poland|48|Europe/Warsaw,French Polynesia|689|Pacific/Tahiti,Portugal|351|Europe/Lisbon,Puerto Rico|1787|America/Puerto_Rico,Qatar|974|Asia/Qatar,Reunion|262|Indian/Reunion,Romania|40|Europe/Bucharest,Russia|7|Europe/Moscow,Saint Lueia|1758|America/St_Lucia,Saint Vincent|1784|America/St_Vincent,Samoa Eastern|684|Pacific/Pago_Pago,Samoa Western|685|Pacific/Apia,San Marino|378|Europe/San_Marino,Sao Tome and Principe|239|Africa/Sao_Tome,Saudi Arabia|966|Asia/Riyadh,Senegal|221|Africa/Dakar,Seychelles|248|Indian/Mahe,Sierra Leone|232|Africa/Freetown,Singapore|65|Asia/Singapore,Slovakia|421|Europe/Bratislava,Slovenia|386|Europe/Ljubljana,Solomon Is|677|Pacific/Guadalcanal,Somali|252|Africa/Mogadishu,South Africa|27|Africa/Johannesburg,Spain|34|Europe/Madrid,Sri Lanka|94|Asia/Colombo,Sudan|249|Africa/Khartoum,Suriname|597|America/Paramaribo,Swaziland|268|Africa/Mbabane,Sweden|46|Europe/Stockholm,Switzerland|41|Europe/Zurich,Syria|963|Asia/Damascus,Taiwan|886|Asia/Taipei,Tajikstan|992|Asia/Dushanbe,Tanzania|255|Africa/Dar_es_Salaam,Thailand|66|Asia/Bangkok,Togo|228|Africa/Lome,Tonga|676|Pacific/Tongatapu,The Dominican Republic|1809|America/Santo_Domingo,Tunisia|216|Africa/Tunis,Turkey|90|Europe/Istanbul,Turkmenistan|993|Asia/Ashgabat,Uganda|256|Africa/Kampala,Ukraine|380|Europe/Kiev,United Arab Emirates|971|Asia/Dubai,United Kingdom|44|Europe/London,United States of America|1|America/New_York,Uruguay|598|America/Montevideo,Uzbekistan|233|Asia/Tashkent,Venezuela|58|America/Caracas,Vietnam|84|Asia/Ho_Chi_Minh,Yemen|967|Asia/Aden,Yugoslavia|381|Europe/Belgrade,Zimbabwe|263|Africa/Harare,Zaire|243|Africa/Kinshasa,Zambia|260|Africa/Lusaka,Bosnia and Herzegovina|387|Europe/Sarajevo,South Sudan|211|Africa/Juba,Mauritania|222|America/Los_Angeles,Cape Verde|238|Atlantic/Cape_Verde,Equatorial Guinea|240|Africa/Malabo,Guinea-Bissau|245|Asia/Shanghai,Rwanda|250|Africa/Kigali,Comoros|269|Indian/Comoro,Aruba|297|Asia/Shanghai,Faroe Islands|298|Asia/Shanghai,Greenland|299|America/Los_Angeles,Montenegro|382|Europe/Podgorica,Croatia|385|Europe/Zagreb,Macedonia|389|Asia/Shanghai,Guadeloupe|590|Asia/Shanghai,East Timor|670|Asia/Shanghai,Vanuatu|678|Asia/Shanghai,Palau|680|Asia/Shanghai,Kiribati|686|Asia/Shanghai,New Caledonia|687|Asia/Shanghai,Palestinian|970|Asia/Shanghai,Bhutan|975|Asia/Shanghai,Kyrgyzstan|996|Asia/Shanghai,Uzbekistan|998|Asia/Samarkand,Virgin Islands (US)|1284|America/St_Thomas,Virgin Islands (British)|1340|Asia/Shanghai,Grenada|1473|Asia/Shanghai,Turks and Caicos Islands|1649|Asia/Shanghai,Dominica Federation|1767|Asia/Shanghai,Trinidad/Tobago|1868|Asia/Shanghai,Saint Kitts and Nevis|1869|Asia/Shanghai"
						.split(",");

				String countryStr;
				String codeStr;
				String timeZoneStr;
				int idx1;
				int idx2;
				for (String line : ccodeArr) {
					// The fields are split on the first two pipes. For example,
					// "China|86|Asia/Shanghai" gives idx1=5 and idx2=8, so country is "China",
					// code is "86" and timezone is "Asia/Shanghai".
					idx1 = line.indexOf("|");
					idx2 = line.indexOf("|", idx1 + 1);
					// A malformed entry still inserts a row, but with three empty strings.
					if (idx1 > 0 && idx2 > 0) {
						countryStr = line.substring(0, idx1);
						codeStr = line.substring(idx1 + 1, idx2);
						timeZoneStr = line.substring(idx2 + 1);
					} else {
						countryStr = codeStr = timeZoneStr = "";
					}
					ContentValues initialValues = new ContentValues();
					initialValues.put("country", countryStr);
					initialValues.put("areacode", codeStr);
					initialValues.put("timezone", timeZoneStr);
					dao.database.insert("countrycode", null, initialValues);
				}
				AppPrefs.getInstance().putBoolean("KEY_BOL_INIT_COUNTRYCODE", true);
			}
			// The DAO is closed before the network and service calls below.
			dao.close();

			ScannerApiClient.getInstance().loadAccount(new ArrayList<>(), false);

			/** 启动后台服务 */
			try {
				// HandleService is started twice with separate type extras, 1 and 4, so that it
				// does two kinds of work. Start failures are only printed.
				Intent intent = new Intent(LauncherActivity.this, HandleService.class);
				intent.putExtra("type", 1);
				startService(intent);

				Intent intent2 = new Intent(LauncherActivity.this, HandleService.class);
				intent2.putExtra("type", 4);
				startService(intent2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			/** 清除临时文件 */
			File tempDir = FileUtil.getExternalFilesSubDir(".zip");
			FileUtil.deleteRecursive(tempDir, true);
			tempDir = FileUtil.getExternalFilesSubDir(".pdf");
			FileUtil.deleteRecursive(tempDir, true);
			tempDir = FileUtil.getExternalFilesSubDir(".puzzle");
			FileUtil.deleteRecursive(tempDir, true);
			tempDir = FileUtil.getExternalFilesSubDir("temp");
			FileUtil.deleteRecursive(tempDir, true);

			/** 初始化华为推送 */
			if (DeviceUtils.isBrand("huawei")) {
				try {
					String appId = AGConnectServicesConfig.fromContext(LauncherActivity.this).getString("client/app_id");
					// A blocking token call, which is one reason this work runs on a worker
					// thread. Only ApiException is caught here.
					String token = HmsInstanceId.getInstance(LauncherActivity.this).getToken(appId, "HCM");
					Logger.logError("scanner", "get token suc: " + token);
					AppPrefs.getInstance().putString("KEY_STR_PUSH_TOKEN", token);
				} catch (ApiException e) {
					Logger.logErrorWithThrowable("scanner", "get token failed", e);
				}
			}
			
			/** 初始化OPPO推送 */
			try {
				if (DeviceUtils.isBrand("oppo")) {
					HeytapPushManager.init(LauncherActivity.this, true);
					HeytapPushManager.register(LauncherActivity.this, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET", new ICallBackResultService() {
						@Override 
						public void onRegister(int code, String registerID) {
							if (code == 0) {
								Logger.logError("scanner", "oppo--注册成功");
							} else {
			                    Logger.logError("scanner", "oppo--注册失败");
							}
							Logger.logError("scanner", "oppo--onRegister--responseCode: " + code + ",registerID: " + registerID + ",isSupportPush: " + HeytapPushManager.isSupportPush());
							// The register ID is stored whatever the response code is.
							AppPrefs.getInstance().putString("KEY_STR_PUSH_TOKEN", registerID);
						}

						@Override
						public void onUnRegister(int code) {
							Logger.logError("scanner", "oppo--onUnRegister--responseCode: " + code);
						}

						@Override
						public void onSetPushTime(int code, String time) {
							Logger.logError("scanner", "oppo--onSetPushTime--responseCode: " + code + ",pushTime: " + time);
						}

						@Override
						public void onGetPushStatus(int code, int status) {
							Logger.logError("scanner", "oppo--onGetPushStatus--responseCode: " + code + ",status: " + status);
						}

						@Override
						public void onGetNotificationStatus(int code, int status) {
							Logger.logError("scanner", "oppo--onGetNotificationStatus--responseCode: " + code + ",status: " + status);
						}
					});

					//请求通知权限
					HeytapPushManager.requestNotificationPermission();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logErrorWithThrowable("scanner", "oppo--register failed", e);
			}
			// Sent last, so routing waits until all the setup above has run.
			launchHandler.sendEmptyMessage(1);
		}
	}

}
