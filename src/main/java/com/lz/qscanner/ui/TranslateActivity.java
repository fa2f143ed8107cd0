/*
 * Shows text passed in the intent, translates it through ScannerApiClient on a background thread,
 * and displays the result through a Handler bound to the main thread. The user can change the
 * source and target languages, and each real change starts a new translation; the result can be
 * copied to the clipboard. A translation already stored in scanProcess.uuid is shown first, with a
 * prompt before translating again. On back, a changed result can be written to the database
 * through FileDao, and RESULT_OK tells the caller that a translation ran or a save happened.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CountrySearchDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * fromLang and toLang are read by TranslateThread on each run, so a new selection must be stored
 * before its thread starts.
 */
public class TranslateActivity extends BaseActivity implements View.OnClickListener {

    private EditText sourceText;
    private EditText translatedText;
    private TextView fromLangView;
    private TextView toLangView;
    /**
     * These start as "auto" and "", and onCreate resets them to "auto" and "en" before the first
     * translation.
     */
    private String fromLang = "auto";
    private String toLang = "";
    /**
     * Set by any successful translation; on back it makes the activity report RESULT_OK even when
     * the stored text is kept.
     */
    private boolean edited;
    private LoadingDialog loadingDialog;
    private ScanProcess scanProcess;
    private TranslateHandler handler;
    /**
     * Maps each language code to its display string; lookups unbox the Integer into an int, so
     * every code passed to get must be a key here.
     */
    private HashMap<String, Integer> langResIds = new HashMap<String, Integer>() {{
        put("auto", R.string.translate_auto);
        put("zh", R.string.translate_zh);
        put("en", R.string.translate_en);
        put("yue", R.string.translate_yue);
        put("wyw", R.string.translate_wyw);
        put("jp", R.string.translate_jp);
        put("kor", R.string.translate_kor);
        put("fra", R.string.translate_fra);
        put("spa", R.string.translate_spa);
        put("th", R.string.translate_th);
        put("ara", R.string.translate_ara);
        put("ru", R.string.translate_ru);
        put("pt", R.string.translate_pt);
        put("de", R.string.translate_de);
        put("it", R.string.translate_it);
        put("el", R.string.translate_el);
        put("nl", R.string.translate_nl);
        put("pl", R.string.translate_pl);
        put("bul", R.string.translate_bul);
        put("est", R.string.translate_est);
        put("dan", R.string.translate_dan);
        put("fin", R.string.translate_fin);
        put("cs", R.string.translate_cs);
        put("rom", R.string.translate_rom);
        put("slo", R.string.translate_slo);
        put("swe", R.string.translate_swe);
        put("hu", R.string.translate_hu);
        put("cht", R.string.translate_cht);
        put("vie", R.string.translate_vie);
    }};
    /**
     * The codes offered by CountrySearchDialog, loaded from the trans_lan_code array resource.
     */
    private List<String> langCodes;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);
        Intent intent = getIntent();
        String toTranslate = intent.getStringExtra("toTranslate");
        // Null or empty text ends the screen before the handler or any view is set up.
        if (TextUtils.isEmpty(toTranslate)) {
            CustomToast.showToast(getString(R.string.customtoast_no_data));
            finish();
            return;
        }
        scanProcess = (ScanProcess) intent.getSerializableExtra("scanProcess");
        // Created here on the main thread, so messages posted by TranslateThread are handled
        // there.
        handler = new TranslateHandler(this);
        loadingDialog = new LoadingDialog(this, true, true);
        RelativeLayout titleLayout = findViewById(R.id.rl_title);
        int titleColor = ThemeColors.getThemeColor();
        boolean isCloseStatusbar = DeviceUtils.setStatusBarColor(this, titleColor);
        ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
        // The title bar is 35 dp tall when setStatusBarColor returns true and 50 dp otherwise.
        if (isCloseStatusbar) {
            layoutParams.height = DeviceUtils.dpToPx(35.0F);
        } else {
            layoutParams.height = DeviceUtils.dpToPx(50.0F);
        }
        TextView title = findViewById(R.id.tv_title);
        findViewById(R.id.ll_back).setOnClickListener(this);
        ScanUtils.styleTitleBar(titleLayout, title, (ImageView) findViewById(R.id.iv_back));
        //样式、背景
        fromLangView = findViewById(R.id.tv_from);
        GradientDrawable normalLangDrawable = ImageUtils.createStrokedRounded(285212672, DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)});
        ViewUtil.setBackground(fromLangView, normalLangDrawable);
        ColorStateList colorStateList = ImageUtils.createColorStateList(0xFF000000, 0x88000000, android.R.attr.state_pressed);
        fromLangView.setTextColor(colorStateList);
        StateListDrawable stateDrawable = ImageUtils.createPressedBitmapSelector(125, R.drawable.album_more);
        stateDrawable.setBounds(0, 0, DeviceUtils.dpToPx(11.2f), DeviceUtils.dpToPx(7.0F));
        fromLangView.setCompoundDrawables(null, null, stateDrawable, null);
        fromLangView.setOnClickListener(this);
        //设置语言
        fromLang = "auto";
        int langResId = langResIds.get(fromLang);
        fromLangView.setText(langResId);
        //样式、背景
        toLangView = findViewById(R.id.tv_to);
        ViewUtil.setBackground(toLangView, ImageUtils.createStrokedRounded(285212672, DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)}));
        toLangView.setTextColor(colorStateList);
        stateDrawable = ImageUtils.createPressedBitmapSelector(125, R.drawable.album_more);
        stateDrawable.setBounds(0, 0, DeviceUtils.dpToPx(11.2f), DeviceUtils.dpToPx(7.0F));
        toLangView.setCompoundDrawables(null, null, stateDrawable, null);
        toLangView.setOnClickListener(this);
        //设置语言
        toLang = "en";
        langResId = langResIds.get(toLang);
        toLangView.setText(langResId);
        //样式、背景
        sourceText = findViewById(R.id.et_from);
        ViewUtil.setBackground(sourceText, ImageUtils.createStrokedRounded(285212672, DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)}));
        sourceText.setText(toTranslate);
        //样式、背景
        translatedText = findViewById(R.id.et_to);
        ViewUtil.setBackground(translatedText, ImageUtils.createStrokedRounded(285212672, DeviceUtils.dpToPx(1.0F), new float[]{DeviceUtils.dpToPx(5.0F)}));
        // The uuid field holds a translation stored earlier; when it is present it is shown and
        // the dialog decides whether to replace it, otherwise translation starts at once.
        String translate = scanProcess.uuid;
        if (!TextUtils.isEmpty(translate)) {
            translatedText.setText(translate);
            WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_translate_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
            dialog.show();
            // onOk leaves the stored text in the editor; onCancel starts a new translation whose
            // result replaces it.
            dialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                }

                @Override
                public void onCancel() {
                    new TranslateThread().start();
                }
            };
        } else {
            new TranslateThread().start();
        }
        TextView copy = findViewById(R.id.tv_copy);
        colorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x66FFFFFF, android.R.attr.state_pressed);
        copy.setTextColor(colorStateList);
        copy.setOnClickListener(this);
        copy.setBackgroundColor(titleColor);
        //获取国家代码列表
        langCodes = Arrays.asList(getResources().getStringArray(R.array.trans_lan_code));
        //隐藏标题
        RelativeLayout rootLayout = findViewById(R.id.rl_parent);
        LinearLayout menuLayout = findViewById(R.id.ll_menu);
        // Detects the soft keyboard from the visible frame: the first layout records the full
        // bottom edge, and a smaller bottom means the keyboard is up. Returning to the recorded
        // bottom shows the title, menu and copy button at once, while a smaller bottom hides them
        // after 500 ms. For example, with 2000 recorded, a drop to 1200 hides the bars half a
        // second later, and a return to 2000 shows them again.
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            private int[] originHeight = new int[2];
            private Runnable hideTask;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rect = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(rect);
                // Zero means not yet recorded; only the first layout fills slot 0, and only the
                // first smaller bottom fills slot 1.
                if (originHeight[0] == 0) {
                    //记住原始高度
                    originHeight[0] = rect.bottom;
                } else if (originHeight[1] == 0 && rect.bottom < originHeight[0]) {
                    //记住被软键盘顶起来的高度
                    originHeight[1] = rect.bottom;
                }
                if (rect.bottom == originHeight[0]) {
                    titleLayout.removeCallbacks(hideTask);
                    menuLayout.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                    copy.setVisibility(View.VISIBLE);
                } else if (rect.bottom < originHeight[0]) {
                    // Cancels any pending hide first; hideTask keeps the last posted runnable so
                    // this call can find it.
                    titleLayout.removeCallbacks(hideTask);
                    titleLayout.postDelayed(hideTask = new Runnable() {
                        @Override
                        public void run() {
                            menuLayout.setVisibility(View.GONE);
                            titleLayout.setVisibility(View.GONE);
                            copy.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });
        // High-density screens get text one sp smaller: 13 instead of 14 for the language labels,
        // and 14 instead of 15 for the copy button.
        boolean isHighDispity = DeviceUtils.isHighDensity();
        fromLangView.setTextSize(isHighDispity ? 13 : 14);
        toLangView.setTextSize(isHighDispity ? 13 : 14);
        copy.setTextSize(isHighDispity ? 14 : 15);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.tv_from:
            case R.id.tv_to:
                // Captured as final so the dialog callback, which runs later, knows which label
                // was tapped.
                final int viewId = v.getId();
                CountrySearchDialog dialog = new CountrySearchDialog(this, langCodes, langResIds);
                dialog.show();
                dialog.listener = new CountrySearchDialog.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(Map<String, String> country) {
                        String countryCode = country.get("country_code");
                        int langId = langResIds.get(countryCode);
                        // Picking the language already in use does nothing; a new one updates the
                        // label and starts a translation with it.
                        if (viewId == R.id.tv_to) {
                            if (!countryCode.equals(toLang)) {
                                toLang = countryCode;
                                toLangView.setText(langId);
                                new TranslateThread().start();
                            }
                        } else if (viewId == R.id.tv_from) {
                            if (!countryCode.equals(fromLang)) {
                                fromLang = countryCode;
                                fromLangView.setText(langId);
                                new TranslateThread().start();
                            }
                        }
                    }
                };
                break;
            case R.id.tv_copy:
                // Copies the current editor text, so edits the user made to the result are
                // included.
                ViewUtil.copyToClipboard(this, translatedText.getText().toString());
                CustomToast.showToast(getString(R.string.translate_copied));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A null stored translation is treated as "" so it compares equal to an empty editor.
        String translate = scanProcess.uuid;
        if (TextUtils.isEmpty(translate)) {
            translate = "";
        }
        String edit = "";
        if (translatedText.getText() != null) {
            edit = translatedText.getText().toString();
        }
        // When the text matches the stored one, the screen finishes at once and reports RESULT_OK
        // only if a translation ran; otherwise the user is asked whether to save.
        if (translate.equals(edit)) {//未改变
            if (edited) {
                setResult(RESULT_OK);
            }
            finish();
        } else {
            WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
            dialog.show();
            dialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    // Writes the editor text into uuid and saves it with saveTranslateContent,
                    // using the application context; RESULT_OK is always set afterwards.
                    FileDao fileDao = new FileDao(MyApplication.getInstance());
                    fileDao.open();
                    scanProcess.uuid = translatedText.getText().toString();
                    fileDao.saveTranslateContent(scanProcess);
                    fileDao.close();
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onCancel() {
                    // Declining the save still reports RESULT_OK when a translation ran, the same
                    // as the unchanged branch.
                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            };
        }
    }

    /**
     * Each instance shows the loading dialog in its constructor, which runs on the calling main
     * thread. run then reads the source editor and the current languages, calls the blocking
     * translateText and posts the outcome to handler. Threads started in quick succession can each
     * post a result, and the editor keeps whichever message is handled last.
     */
    final class TranslateThread extends Thread {

        public TranslateThread() {
            loadingDialog.show();
        }

        @Override
        public final void run() {
            String content = sourceText.getText().toString();
            Message message = handler.obtainMessage();
            try {
                // Success posts what 0 with the translated string, and a ScanException posts what
                // 1 with its message; edited is set only on success.
                String translatedContent = ScannerApiClient.getInstance().translateText(scanProcess, content, fromLang, toLang);
                message.what = 0;
                message.obj = translatedContent;
                edited = true;
            } catch (ScanException e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive; when
     * ViewUtil reports the activity as destroyed, handleMessage returns without touching any
     * views.
     */
    public static final class TranslateHandler extends Handler {

        private WeakReference<TranslateActivity> activityRef;

        private TranslateHandler(TranslateActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            TranslateActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            // Both outcomes dismiss the loading dialog; what 0 replaces the editor text, and what
            // 1 shows the error message in a toast.
            switch (msg.what) {
                case 0:
                    activity.loadingDialog.dismiss();
                    String fontString = (String) msg.obj;
                    activity.translatedText.setText(fontString);
                    break;
                case 1:
                    activity.loadingDialog.dismiss();
                    String errMsg = (String) msg.obj;
                    CustomToast.showToast(errMsg);
                    break;
            }
        }
    }
}
