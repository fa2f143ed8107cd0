/*
 * Shows an agreement, privacy, help or membership-info page, or a caller-given URL, in a WebView,
 * chosen by the int "type" extra (0 to 4). onCreate does all the work in one pass: it sets the
 * title text and title-bar height, configures the WebView and its loading dialog, picks the cache
 * mode from the network type, builds the page address from locale flags and a channel-dependent
 * subfolder, and finally applies font sizes. The back arrow and the back key share one path that
 * walks WebView history before finishing. On pre-Honeycomb devices a zoom controller fetched by
 * reflection is hidden on every touch.
 */
package com.lz.qscanner.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.obvetro.util.AppUtils;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于展示协议和帮助H5页面
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout			backLayout;
	private WebView					webView;
	private LoadingDialog			loadingDialog;
	private int						screenType;
	private RelativeLayout			titleBar;
	private TextView				titleText;
	/**
	 * Set only below Honeycomb, through reflection; it stays null on newer devices or if
	 * reflection fails, which is why onTouchEvent checks for null.
	 */
	private ZoomButtonsController	zoomController;
	/**
	 * True on high-density screens; it picks the smaller font sizes at the end of onCreate (13 web
	 * / 15 title versus 16 / 18).
	 */
	private boolean					smallScreen	= false;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		Intent intent = getIntent();
		// A missing extra defaults to 0, the agreement page; any value outside 0 to 4 keeps the
		// layout's title and loads no page.
		int type = intent.getIntExtra("type", 0);

		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		screenType = ThemeColors.getThemeColor();
		smallScreen = DeviceUtils.isHighDensity();
		titleBar = (RelativeLayout) findViewById(R.id.rl_title);

		// When the status bar can be tinted, the title bar gets 35dp, otherwise 50dp.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) titleBar
					.getLayoutParams();
			params1.height = DeviceUtils.dpToPx(35);
		}
		else {
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) titleBar
					.getLayoutParams();
			params1.height = DeviceUtils.dpToPx(50);
		}

		titleText = (TextView) findViewById(R.id.tv_title);

		if (type == 0) {
			titleText.setText(getString(R.string.agree_title_agree));
		}
		else if (type == 1) {
			titleText.setText(getString(R.string.agree_title_privacy));
		}
		else if (type == 2) {
			titleText.setText(getString(R.string.agree_title_help));
		}
		else if (type == 3) {
			titleText.setText(getString(R.string.member_more));
		}
		else if (type == 4) {
			// Only type 4 takes its title from the caller, matching the caller's "url" extra
			// loaded further down.
			titleText.setText(title);
		}

		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);

		ImageView imageView = (ImageView) findViewById(R.id.iv_back);
		ScanUtils.styleTitleBar(titleBar, titleText, imageView);

		webView = (WebView) findViewById(R.id.wv_help);
		// The dialog is shown on every page start and dismissed on every finish, so each in-page
		// navigation or redirect shows it again.
		loadingDialog = new LoadingDialog(this, true, true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				String channel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
				if (channel.equals("google")) {
					final WarningDialog dialog = new WarningDialog(AgreementActivity.this, getString(R.string.warning_hint), getString(R.string.warning_ssl_fail), getString(R.string.warning_continue),
							getString(R.string.warning_cancel));
					dialog.show();

					dialog.listener = new WarningDialog.ButtonListener() {

						@Override
						public void onOk() {
							handler.proceed();
						}

						@Override
						public void onCancel() {
							handler.cancel();
						}
					};
				}
				else {
					handler.cancel();
				}
			}
		});

		WebSettings setting = webView.getSettings();
		setting.setSavePassword(false);
		setting.setAllowFileAccess(false);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true); // 设置显示缩放按钮
		setting.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
		setting.setAppCacheEnabled(true);
		setting.setJavaScriptEnabled(true);

		ScannerApiClient.getInstance();
		// Network type 0 reads the cached copy first; any other value always fetches fresh.
		if (ScannerApiClient.getNetworkType() != 0) {
			setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		else {
			setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// From Honeycomb on, pinch zoom stays but the on-screen buttons are hidden; older
		// platforms lack this setter, so the controller is pulled out reflectively for
		// onTouchEvent to hide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setting.setDisplayZoomControls(false);
		}
		else {
			try {
				Class<?> clazz = Class.forName("android.webkit.WebView");
				Method method = clazz.getMethod("getZoomButtonsController");
				zoomController = (ZoomButtonsController) method.invoke(webView);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean chineseLocale = DeviceUtils.isChineseLocale();
		boolean taiwanLocale = DeviceUtils.isTaiwanLocale();
		String channel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
		// Empty by default, so agreement and privacy pages resolve at the site root; help pages
		// replace an empty prefix with the app folder.
		String subDir = "";
		if (ScanUtils.isOtherPackage()) {
			subDir = "scanner_kuaipai/";
		}
		else if (channel.equals("vivo")) {
			subDir = "scanner_v/";
		}
		if (type == 0) {
			// Either locale flag selects the Chinese file for agreement and privacy pages.
			if (chineseLocale || taiwanLocale) {
				webView.loadUrl("http://pages.example/" + subDir + "scanner_EULA_zhcn.html");
			}
			else {
				webView.loadUrl("http://pages.example/" + subDir + "scanner_EULA.html");
			}
		}
		else if (type == 1) {
			if (chineseLocale || taiwanLocale) {
				webView.loadUrl("http://pages.example/" + subDir + "scanner_privacy_zhcn.html");
			}
			else {
				webView.loadUrl("http://pages.example/" + subDir + "scanner_privacy.html");
			}
		}
		else if (type == 2) {
			String appName = "scanner";
			// Help pages split traditional and simplified Chinese, but only when chineseLocale is
			// true; taiwanLocale alone falls through to English.
			if (chineseLocale) {
				if (taiwanLocale) {
					webView.loadUrl("http://pages.example/" + (TextUtils.isEmpty(subDir) ? appName + "/" : subDir) + "help/tc/index.html");
				}
				else {
					webView.loadUrl("http://pages.example/" + (TextUtils.isEmpty(subDir) ? appName + "/" : subDir) + "help/cn/index.html");
				}
			}
			else {
				webView.loadUrl("http://pages.example/" + (TextUtils.isEmpty(subDir) ? appName + "/" : subDir) + "help/en/index.html");
			}
		}
		else if (type == 3) {
			ArrayList<String> info = new ArrayList<String>();
			// Type 3 takes its address from system parameters keyed by locale rather than from a
			// built path.
			HashMap<String, String> sysParam = ScannerApiClient.getInstance().loadSysParams(info, false);

			if (chineseLocale) {
				if (taiwanLocale) {
					webView.loadUrl(sysParam.get("PAYMENT_MORE_URL_ZHHANT"));
				}
				else {
					webView.loadUrl(sysParam.get("PAYMENT_MORE_URL_ZHCN"));
				}
			}
			else {
				webView.loadUrl(sysParam.get("PAYMENT_MORE_URL_EN"));
			}
		}
		else if (type == 4) {
			webView.loadUrl(url);
		}
		setting.setDefaultFontSize(smallScreen ? 13 : 16);
		titleText.setTextSize(smallScreen ? 15f : 18f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (zoomController != null) {
			zoomController.setVisible(false);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first steps through pages opened inside the WebView and finishes only when there is
		// no history left.
		if (webView.canGoBack()) {
			webView.goBack();
		}
		else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title-bar back arrow follows the same history-then-finish rule as the back key.
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}
}
