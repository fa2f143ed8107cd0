/*
 * Four-digit PIN screen whose behavior depends on the mode read from EXTRA_INT_TYPE. The typed
 * text is checked as soon as it reaches four characters. Mode 1 starts a second instance in mode 2
 * with the first entry. Mode 2 stores the PIN on a match and returns RESULT_OK, which mode 1
 * passes on through onActivityResult. Mode 0 unlocks into FolderActivity or CameraActivity
 * depending on KEY_BOL_OPEN_FOLD_FIRST, and mode 3 overwrites the stored PIN after checking it.
 */
package com.lz.qscanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ScanUtils;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.EditTextPWD;
import com.lz.qscanner.R;

public class PSWActivity extends BaseActivity implements View.OnClickListener {

	//0: 正式使用
	//1: 设置密码
	//2：确认密码
	//3：取消密码
	private int mode;
	private EditTextPWD pwdInput;

	/**
	 * Set only in mode 2; it holds the entry typed in the mode 1 screen.
	 */
	private String expectedPwd;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_psw);

		RelativeLayout rl_title = findViewById(R.id.rl_title);
		boolean isLightStatusBar = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
		if(isLightStatusBar) {
			rl_title.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			rl_title.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}

		TextView title = findViewById(R.id.tv_title);
		findViewById(R.id.ll_back).setOnClickListener(this);
		ScanUtils.styleTitleBar(rl_title, title, findViewById(R.id.iv_back));

		Intent intent = getIntent();
		mode = intent.getIntExtra("EXTRA_INT_TYPE", -1);
		// A missing mode ends the screen before any input is wired up.
		if(mode == -1) {
			finish();
			return;
		}

		// Confirm mode has nothing to compare against without the first entry, so it finishes.
		if(mode == 2){
			expectedPwd = intent.getStringExtra("EXTRA_STR_PWD");
			if(TextUtils.isEmpty(expectedPwd)) {
				finish();
				return;
			}
		}

		// Modes 0 and 3 share a title; any other mode value keeps the layout's title, and the
		// watcher below ignores it.
		if(mode == 0){
			title.setText(R.string.psw_title_input_pwd);
		} else if(mode == 1) {
			title.setText(R.string.psw_title_set_pwd);
		} else if(mode == 2) {
			title.setText(R.string.psw_title_verify_pwd);
		} else if(mode == 3) {
			title.setText(R.string.psw_title_input_pwd);
		}

		pwdInput = findViewById(R.id.etPWD);
		pwdInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					String pwd = s.toString();
					// Checks run only when the text is exactly four characters; any other length
					// does nothing.
					if(pwd.length() == 4) {
						switch(mode){
							case 0:
								String pwdLock = AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK");
								if(pwdLock.equals(pwd)){

									if(AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST")) {
										Intent intent = new Intent(PSWActivity.this, FolderActivity.class);
										intent.putExtra("EXTRA_INT_PARENTID", 0);
										startActivity(intent);
									} else {
										Intent intent = new Intent(PSWActivity.this, CameraActivity.class);
										startActivity(intent);
									}

									finish();
								} else {
									CustomToast.showToast(getString(R.string.customtoast_psw_not_correct));
									// Clearing the field fires onTextChanged again with length 0,
									// which is ignored.
									pwdInput.setText("");
								}
								break;
							case 1:
								Intent intent = new Intent(PSWActivity.this, PSWActivity.class);
								intent.putExtra("EXTRA_INT_TYPE", 2);
								intent.putExtra("EXTRA_STR_PWD", pwd);
								// This screen stays open with the first entry until the confirm
								// screen returns; request code 0 is matched in onActivityResult.
								startActivityForResult(intent, 0);
								break;
							case 2:
								if(pwd.equals(expectedPwd)) {
									AppPrefs.getInstance().putString("KEY_STR_PWD_LOCK", expectedPwd);
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									CustomToast.showToast(getString(R.string.customtoast_psw_not_consistent));
									pwdInput.setText("");
								}
								break;
							case 3:
								String pwdLock2 = AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK");
								if(pwdLock2.equals(pwd)){
									// Overwrites the stored lock and reports RESULT_OK to the
									// caller.
									AppPrefs.getInstance().putString("KEY_STR_PWD_LOCK", "");
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									CustomToast.showToast(getString(R.string.customtoast_psw_not_correct));
									pwdInput.setText("");
								}
								break;
						}

					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the confirm screen closes the set screen and passes OK on; any other
		// result leaves it open.
		if(requestCode == 0) {
			if(resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ll_back:
				onBackPressed();
				break;
			default:
				break;
		}
	}
}
