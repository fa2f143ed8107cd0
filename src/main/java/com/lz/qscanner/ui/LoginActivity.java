/*
 * Checks the typed number on the UI thread, then runs the SMS login on a LoginThread and reports
 * back through LoginHandler, which closes the screen or shows a warning. The phone field's watcher
 * rewrites each edit in place. So the text read on login is already grouped and must be normalized
 * back to digits. The loading dialog is shown by the thread's constructor on the UI thread. The
 * handler dismisses it when the thread's message arrives.
 */
package com.lz.qscanner.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;

import java.lang.ref.WeakReference;

/**
 * Phone-number login for WoActivity (request 0). The number is typed in the 3-4-4 groups that
 * StringUtils.formatPhoneWithSeparators gives for country code 86; an empty number, or one that
 * does not make those 11 digits, is refused. A successful ScannerApiClient.loginBySms stores the
 * new user id, marks the account logged in and for reloading, and returns RESULT_OK.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to the formatter to choose the grouping, and prepended as "+86" to the number sent to
     * the server.
     */
    private static final String COUNTRY_CODE = "86";
    /**
     * Digit count required once the separators are stripped; the country code is not counted.
     */
    private static final int PHONE_LENGTH = 11;

    private EditText phoneEdit;
    private EditText codeEdit;
    private LoadingDialog loadingDialog;
    /**
     * Created on the UI thread in onCreate, so the messages LoginThread posts to it are handled
     * there.
     */
    private LoginHandler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        handler = new LoginHandler(this);
        loadingDialog = new LoadingDialog(this, false, false);

        RelativeLayout titleBar = findViewById(R.id.rl_title);
        int themeColor = ThemeColors.getThemeColor();
        // The title bar is made 35dp tall when setStatusBarColor returns true, otherwise 50dp.
        if (DeviceUtils.setStatusBarColor(this, themeColor)) {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35);
        } else {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50);
        }
        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.wo_login);
        LinearLayout back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);
        ScanUtils.styleTitleBar(titleBar, title, (ImageView) findViewById(R.id.iv_back));

        phoneEdit = findViewById(R.id.et_phone);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Regroups the digits as they are typed and keeps the cursor on the same digit.
                String formatted = StringUtils.formatPhoneWithSeparators(StringUtils.extractDigits(s.toString()), COUNTRY_CODE);
                // The text is rewritten only when the grouping changed, so plain cursor moves and
                // already-grouped text leave the field alone.
                if (!formatted.equals(s.toString())) {
                    // The cursor position is worked out before setText, while the field still
                    // holds the text as typed.
                    int position = StringUtils.computeCursorPosition(formatted, phoneEdit);
                    // The watcher is detached around setText so the rewrite does not re-enter
                    // afterTextChanged, then reattached for the next edit.
                    phoneEdit.removeTextChangedListener(this);
                    phoneEdit.setText(formatted);
                    phoneEdit.setSelection(position);
                    phoneEdit.addTextChangedListener(this);
                }
            }
        });
        codeEdit = findViewById(R.id.et_code);

        TextView login = findViewById(R.id.tv_login);
        int themeSubColor = ViewUtil.getColor(R.color.themeSub);
        ViewUtil.setBackground(login, ImageUtils.createRoundedSelector(themeSubColor, ThemeColors.withAlpha(themeSubColor, 0.5f), new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed));
        login.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x22000000, android.R.attr.state_pressed));
        login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.tv_login:
                // Strips the separators the watcher inserted. A field showing 11 digits in 3-4-4
                // groups yields those 11 digits and passes. A number of 10 digits is refused with
                // a toast.
                String phone = StringUtils.normalizePhone(phoneEdit.getText().toString());
                if (TextUtils.isEmpty(phone) || phone.length() != PHONE_LENGTH) {
                    CustomToast.showToast(getString(R.string.login_phone_invalid));
                    return;
                }
                // The code is only trimmed and is not checked here; the server decides whether it
                // matches.
                String code = codeEdit.getText().toString().trim();
                // The number goes out in international form, "+86" followed by the 11 digits. The
                // thread is built here on the UI thread.
                new LoginThread("+" + COUNTRY_CODE + phone, code).start();
                break;
        }
    }

    final class LoginThread extends Thread {
        private String phoneNumber;
        private String code;

        public LoginThread(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
            // Runs on the calling UI thread, so the dialog is up before run starts the network
            // call.
            loadingDialog.show();
        }

        @Override
        public void run() {
            // Taken before the request so both outcomes, success or ScanException, are reported
            // through the same message.
            Message msg = handler.obtainMessage();
            try {
                String account = ScannerApiClient.getInstance().loginBySms(code, phoneNumber);
                // The login reply is parsed into a new UserInfo only to read its userId.
                UserInfo userInfo = new UserInfo(false);
                userInfo.parseLoginResponse(account);
                // The next loadAccount logs in again with this id and refreshes the .ACC cache.
                AppPrefs.getInstance().putString("KEY_STR_USERID", userInfo.userId);
                AppPrefs.getInstance().putBoolean("KEY_BOL_LOGINED", true);
                AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                // A what of 0 tells the handler to return RESULT_OK; 1 carries the exception
                // message in obj for the warning dialog.
                msg.what = 0;
            } catch (ScanException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    public static final class LoginHandler extends Handler {
        /**
         * Held weakly, so a message that arrives after the screen is gone does not keep the
         * activity reachable.
         */
        private WeakReference<LoginActivity> activityRef;

        private LoginHandler(LoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = activityRef.get();
            // A reply can arrive after the user has left; then no view or dialog is touched.
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            // The dialog is dismissed for both outcomes before the result is acted on.
            activity.loadingDialog.dismiss();
            if (msg.what == 0) {
                activity.setResult(RESULT_OK);
                activity.finish();
            } else {
                // The error text is shown as the message and the screen stays open for another
                // try.
                new WarningDialog(activity, "", (String) msg.obj, activity.getString(R.string.warning_i_know), "").show();
            }
        }
    }
}
