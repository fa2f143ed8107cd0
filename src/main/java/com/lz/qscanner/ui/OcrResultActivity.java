/*
 * Shows the OCR result for one scanned image: the image sits in a panel that can fold open above
 * an editable text box, and the screen offers copy, share, export to .doc or .txt, translation and
 * sentence-by-sentence speech. onCreate reads the ScanProcess and image path from the intent and
 * picks a language. Choosing a language in LanguageDialog starts RecognizeThread, which posts its
 * result to ResultHandler as message 0 (text) or 1 (error); message 2 comes from speech start and
 * starts the speaker animation. Back press compares the edited text with the stored OCR text,
 * offers to save through FileDao, and returns the ScanProcess as the activity result only after a
 * recognition has succeeded. When the speech engine package is missing, the static downloadTts
 * method fetches its installer with a progress notification and a stop popup.
 */
package com.lz.qscanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.AppUtils;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileDownloader;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.TextToSpeechHelper;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.util.WordTemplate;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.ExportDialog;
import com.obvetro.widget.LanguageDialog;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.zoom.PhotoView;
import com.obvetro.widget.zoom.PhotoViewAttributes;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("all")
public class OcrResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Record passed in through the intent. Its OCR text is the baseline for spotting edits on back
     * press, ResultHandler updates it after recognition, and it is handed back to the caller as
     * the result.
     */
    private ScanProcess scanProcess;
    /**
     * languageCode is one of the entries of R.array.lan_code and is sent to the recognizer.
     * "CHN_ENG" and "handWrite" get special handling in reading and recognition.
     */
    private String imagePath, languageCode;
    /**
     * Download address of the speech engine installer. The stop popup also uses it as the key it
     * adds to FileDownloader.cancelledUrls.
     */
    private final String ttsUrl = "https://res.appfiles.example/apk/GoogleTextToSpeech.apk";
    /**
     * Parallel lists: langNames[i] is the label shown for langCodes[i], so the code changes
     * between the two with indexOf. Both resource arrays must have the same length and order.
     */
    private List<String> langNames, langCodes;
    /**
     * Position in the current sentence array. It survives a pause, so reading the same text again
     * resumes from this sentence instead of the start.
     */
    private int sentenceIndex;
    /**
     * Fixed height of the image panel in pixels (200dp). It is also the top margin the text area
     * slides down to when the panel opens.
     */
    private int photoHeight = DeviceUtils.dpToPx(200.0F);
    /**
     * -1 means the OCR quota has not yet been fetched. RecognizeThread fetches it only on its
     * first run in this activity, and later runs skip that check.
     */
    private int remainingQuota = -1;
    /**
     * reading is true while sentences are being spoken. readPaused stops the onDone chain after a
     * user tap. recognized turns true after a successful recognition and decides whether back
     * press returns RESULT_OK.
     */
    private boolean reading = false, readPaused = false, recognized;
    /**
     * Text of the last read request. If the current text differs, reading restarts at sentence 0.
     */
    private String lastReadText = "";
    
    private EditText contentEdit;
    private TextView languageText, readText;
    private LinearLayout hintLayout, contentLayout;
    private RelativeLayout titleLayout, photoLayout;
    private ImageView audioIcon;
    private AnimationDrawable audioAnimation;
    private Drawable audioIdleIcon;
    /**
     * Carries results from RecognizeThread and the speech callbacks to the UI thread. It is built
     * in onCreate, so it runs on the main looper.
     */
    private ResultHandler handler;
    /**
     * Slide the text area down to uncover the image panel, or up to cover it again. Tapping the
     * hint row starts them.
     */
    private ValueAnimator expandAnimator, collapseAnimator;
    private LoadingDialog loadingDialog;
    /**
     * Shown while the first sentence is queued for speech. It is dismissed when speech starts,
     * fails or errors.
     */
    private ProgressDialog ttsProgress;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_result);
        
        final Intent intent = getIntent();
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");
        // Finishes at once when ImageUtils gives no size string for the path or no ScanProcess
        // arrived. The return is needed because finish() does not stop the rest of onCreate, and
        // later code relies on both the bitmap and scanProcess.
        if (TextUtils.isEmpty(ImageUtils.getImageSizeString(imagePath))) {
            finish();
            return;
        }
        if (scanProcess == null) {
            finish();
            return;
        }
        
        loadingDialog = new LoadingDialog(this, true, true);
        ttsProgress = new ProgressDialog(this, getString(R.string.ocrres_ttl_yuyinhint), true);
        
        handler = new ResultHandler(this);
        // Only the display names depend on the device locale; the codes list is the same for every
        // locale.
        if (DeviceUtils.isTaiwanLocale()) {
            langNames = Arrays.asList(getResources().getStringArray(R.array.lan_tw));
        } else if (DeviceUtils.isChineseLocale()) {
            langNames = Arrays.asList(getResources().getStringArray(R.array.lan_zh));
        } else {
            langNames = Arrays.asList(getResources().getStringArray(R.array.lan_en));
        }
        langCodes = Arrays.asList(getResources().getStringArray(R.array.lan_code));
        // Language precedence: first the record's own language, then the last choice stored in
        // preferences, then (below) the first code in the list when neither matches a known code.
        languageCode = scanProcess.getLanguage();
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = AppPrefs.getInstance().getString("KEY_STR_LANGUAGE");
        }
        
        titleLayout = findViewById(R.id.rl_title);
        int themeColor = ThemeColors.getThemeColor();
        // The title bar is 35dp when setStatusBarColor reports true, otherwise 50dp.
        if (DeviceUtils.setStatusBarColor(this, themeColor)) {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }
        TextView titleText = findViewById(R.id.tv_title);
        
        LinearLayout backLayout = findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backIcon = findViewById(R.id.iv_back);
        
        LinearLayout menuLayout = findViewById(R.id.ll_menu);
        menuLayout.setOnClickListener(this);
        ImageView shareIcon = findViewById(R.id.iv_menu);
        shareIcon.setImageDrawable(ImageUtils.createDualBitmapSelector(
                Color.WHITE, 0x88ffffff,
                R.drawable.complete_share, R.drawable.complete_share,
                android.R.attr.state_pressed));
        
        ScanUtils.styleTitleBar(titleLayout, titleText, backIcon);
        
        hintLayout = findViewById(R.id.ll_hint);
        hintLayout.setOnClickListener(this);
        TextView hintText = findViewById(R.id.tv_hint);
        final ImageView hintIcon = findViewById(R.id.iv_hint);
        
        // The photo view takes the full screen width and the fixed panel height. FIT_WIDTH scaling
        // with zoom enabled lets the user pan and zoom inside the 200dp strip whatever the image
        // size.
        PhotoView photoView = findViewById(R.id.photoView);
        photoView.zoomEnabled = true;
        photoView.setScaleType(PhotoViewAttributes.ScaleType.FIT_WIDTH);
        int screenWidth = DeviceUtils.getScreenWidth();
        final Bitmap bitmap = ImageUtils.loadBitmapOriented(imagePath);
        ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
        layoutParams.width = screenWidth;
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        layoutParams.height = photoHeight;
        photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        
        photoLayout = findViewById(R.id.rl_photoView);
        photoLayout.getLayoutParams().height = photoHeight;
        // The panel starts hidden; the hint row toggles it with the animators below.
        photoLayout.setVisibility(View.GONE);
        // Arrow flips 0 to 180 degrees on expand and back on collapse. setFillAfter keeps the
        // final angle after the 200 ms animation, so the arrow stays pointing the new way.
        final RotateAnimation expandIconAnim = new RotateAnimation(
                0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandIconAnim.setDuration(200);
        expandIconAnim.setRepeatCount(0);
        expandIconAnim.setFillAfter(true);
        final RotateAnimation collapseIconAnim = new RotateAnimation(
                180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseIconAnim.setDuration(200);
        collapseIconAnim.setRepeatCount(0);
        collapseIconAnim.setFillAfter(true);
        // ofFloat(1) is only a timer; the listener uses the animated fraction. The top margin
        // grows from 0 to photoHeight, e.g. with photoHeight 600px, a fraction of 0.5 gives a
        // 300px margin. contentLayout is assigned further down, which works because this listener
        // only runs after a click.
        expandAnimator = ValueAnimator.ofFloat(1);
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float v = animator.getAnimatedFraction();
                RelativeLayout.LayoutParams contentParam = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                contentParam.topMargin = (int) (photoHeight * v);
                contentLayout.setLayoutParams(contentParam);
            }
        });
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hintIcon.startAnimation(expandIconAnim);
                // The panel becomes visible at the start, so it is uncovered while the text area
                // slides down over 200 ms.
                photoLayout.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                RelativeLayout.LayoutParams contentParam = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // The end pins the margin to exactly photoHeight, because the int cast in the
                // update frames can leave it a pixel short.
                contentParam.topMargin = photoHeight;
                contentLayout.setLayoutParams(contentParam);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            
            }
        });
        expandAnimator.setDuration(200);
        
        collapseAnimator = ValueAnimator.ofFloat(1);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float v = animator.getAnimatedFraction();
                RelativeLayout.LayoutParams contentParam = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // Mirror of expand: with photoHeight 600px, a fraction of 0.25 gives 600 × 0.75 =
                // 450px.
                contentParam.topMargin = (int) (photoHeight * (1 - v));
                contentLayout.setLayoutParams(contentParam);
            }
        });
        collapseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hintIcon.startAnimation(collapseIconAnim);
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel is hidden only when the slide ends, so it stays visible while the text
                // area moves up over it.
                photoLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams contentParam = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                contentParam.topMargin = 0;
                contentLayout.setLayoutParams(contentParam);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            
            }
        });
        collapseAnimator.setDuration(200);
        
        contentLayout = findViewById(R.id.ll_content);
        
        final LinearLayout languageLayout = findViewById(R.id.ll_lang);
        languageLayout.setOnClickListener(this);
        TextView lang = findViewById(R.id.tv_language);
        lang.setTextColor(ImageUtils.createColorStateList(0xff000000, 0x22000000, android.R.attr.state_pressed));
        languageText = findViewById(R.id.tv_language_select);
        StateListDrawable drawable = ImageUtils.createRoundedSelector(0xffeeeeee, 0xff666666, new float[]{DeviceUtils.dpToPx(3f)}, android.R.attr.state_pressed);
        ViewUtil.setBackground(languageText, drawable);
        // A code not in the list, such as an empty stored preference, falls back to the first code
        // and its label.
        int index = langCodes.indexOf(languageCode);
        if (index < 0) {
            languageCode = langCodes.get(0);
            index = 0;
        }
        languageText.setText(langNames.get(index));
        drawable = ImageUtils.createPressedBitmapSelector(0x32, R.drawable.ocrresult_arrow_right);
        int rightWidth = DeviceUtils.dpToPx(6.0F);
        // The arrow height keeps the 34:62 width-to-height ratio of the 6dp width. For example, at
        // 18px wide: 18 / 34 × 62 = 32.8, cast to 32px.
        int rightHeight = (int) ((float) rightWidth / 34 * 62);
        drawable.setBounds(0, 0, rightWidth, rightHeight);
        languageText.setCompoundDrawables(null, null, drawable, null);
        
        contentEdit = findViewById(R.id.et_content);
        String content = scanProcess.getOcrText();
        // With no stored text, the language picker opens at once, and a selection there starts
        // recognition. Otherwise the stored text is shown and a dialog asks about recognizing
        // again: onCancel reopens the picker, onOk keeps the stored text.
        if (TextUtils.isEmpty(content)) {
            languageLayout.performClick();
        } else {
            contentEdit.setText(content);
            final WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again),
                    getString(R.string.warning_cancel), getString(R.string.warning_ok));
            dialog.show();
            dialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    
                }
                
                @Override
                public void onCancel() {
                    languageLayout.performClick();
                }
            };
        }
        
        final LinearLayout bottomMenu = findViewById(R.id.ll_menuBottom);
        bottomMenu.setBackgroundColor(themeColor);
        RelativeLayout copyLayout = findViewById(R.id.rl_copy);
        copyLayout.setOnClickListener(this);
        TextView copyText = findViewById(R.id.tv_copy);
        // ARGB text colors shared by the bottom buttons: nearly opaque white normally and faint
        // white while pressed.
        int normalColor = 0xeeffffff;
        int pressedColor = 0x66ffffff;
        copyText.setTextColor(ImageUtils.createColorStateList(normalColor, pressedColor,
                android.R.attr.state_pressed));
        ImageView copyIcon = findViewById(R.id.iv_copy);
        copyIcon.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.ocrresult_copy));
        
        RelativeLayout exportLayout = findViewById(R.id.rl_export);
        exportLayout.setOnClickListener(this);
        TextView exportText = findViewById(R.id.tv_export);
        exportText.setTextColor(ImageUtils.createColorStateList(normalColor, pressedColor,
                android.R.attr.state_pressed));
        ImageView exportIcon = findViewById(R.id.iv_export);
        exportIcon.setImageDrawable(ImageUtils.createDualBitmapSelector(
                Color.WHITE, 0x44ffffff,
                R.drawable.complete_share, R.drawable.complete_share,
                android.R.attr.state_pressed));
        
        RelativeLayout translateLayout = findViewById(R.id.rl_translate);
        translateLayout.setOnClickListener(this);
        TextView translateText = findViewById(R.id.tv_translate);
        translateText.setTextColor(ImageUtils.createColorStateList(normalColor, pressedColor,
                android.R.attr.state_pressed));
        ImageView transIcon = findViewById(R.id.iv_translate);
        transIcon.setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.ocrresult_translate));
        
        readLayout = findViewById(R.id.rl_read);
        readLayout.setOnClickListener(this);
        readText = findViewById(R.id.tv_read);
        ColorStateList colorStateList = ImageUtils.createColorStateList(normalColor, pressedColor,
                android.R.attr.state_pressed);
        readText.setTextColor(colorStateList);
        readText.setText(R.string.ocrresult_read);
        audioIcon = findViewById(R.id.iv_read);
        audioIdleIcon = ViewUtil.getDrawable(R.drawable.ocrresult_audio_three);
        audioIcon.setImageDrawable(audioIdleIcon);
        
        final RelativeLayout rootLayout = findViewById(R.id.rl_parent);
        // Detects the soft keyboard from the visible window frame. The first layout records the
        // full visible bottom in heights[0]. A smaller bottom later means the keyboard is up, so
        // title, language bar and bottom menu hide after 500 ms. When the bottom returns to
        // heights[0], the pending hide is removed, so a late Runnable cannot hide the bars after
        // the keyboard has closed. For example, 1920 drops to 1100, so the bars hide; back to
        // 1920, they show again.
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // 记录初始可见底部位置，变小说明软键盘弹出
            private int[] heights = new int[2];
            private Runnable hideTask;
            
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rect = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(rect);
                if (heights[0] == 0) {
                    heights[0] = rect.bottom;
                } else if (heights[1] == 0 && rect.bottom < heights[0]) {
                    heights[1] = rect.bottom;
                }
                if (rect.bottom == heights[0]) {
                    titleLayout.removeCallbacks(hideTask);
                    bottomMenu.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                    languageLayout.setVisibility(View.VISIBLE);
                } else if (rect.bottom < heights[0]) {
                    titleLayout.removeCallbacks(hideTask);
                    titleLayout.postDelayed(hideTask = new Runnable() {
                        @Override
                        public void run() {
                            bottomMenu.setVisibility(View.GONE);
                            titleLayout.setVisibility(View.GONE);
                            languageLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });
        
        // On high-density screens every label is one step smaller.
        boolean densityHigh = DeviceUtils.isHighDensity();
        hintText.setTextSize(densityHigh ? 13 : 14);
        lang.setTextSize(densityHigh ? 13 : 14);
        copyText.setTextSize(densityHigh ? 12 : 13);
        translateText.setTextSize(densityHigh ? 12 : 13);
        readText.setTextSize(densityHigh ? 12 : 13);
    }
    
    @Override
    public void onBackPressed() {
        // A null stored text counts as "", so a record never recognized with an empty editor
        // counts as unchanged and just closes.
        String existedContent = scanProcess.getOcrText();
        if (existedContent == null) {
            existedContent = "";
        }
        String editedContent = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
        boolean changed = !existedContent.equals(editedContent);
        // Unchanged text closes at once, returning the record only when this screen recognized it.
        if (!changed) {
            if (recognized) {
                final Intent intent = getIntent();
                intent.putExtra("scanProcess", scanProcess);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else {
            // Edited text asks about saving. onOk writes the text and current language through a
            // DAO that is opened and closed around the one write. Both buttons then finish,
            // returning the record when it was recognized here.
            final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_save_edit),
                    getString(R.string.warning_ok), getString(R.string.warning_cancel));
            warningDialog.show();
            warningDialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    FileDao fileDao = new FileDao(MyApplication.getInstance());
                    fileDao.open();
                    scanProcess.setOcrAndLanguage(contentEdit.getText().toString(), languageCode);
                    fileDao.saveOcrContent(scanProcess);
                    fileDao.close();
                    if (recognized) {
                        Intent intent = getIntent();
                        intent.putExtra("scanProcess", scanProcess);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
                
                @Override
                public void onCancel() {
                    if (recognized) {
                        Intent intent = getIntent();
                        intent.putExtra("scanProcess", scanProcess);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            };
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            default:
                break;
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_hint:
                // Chooses the direction from the panel's visibility. It stays VISIBLE until a
                // collapse ends, so the panel counts as open for the whole collapse.
                if (photoLayout.getVisibility() == View.VISIBLE) {
                    collapseAnimator.start();
                } else {
                    expandAnimator.start();
                }
                break;
            case R.id.ll_lang:
                // The dialog gets the current code as the only preselected item, and the handler
                // uses the first element of the returned selection.
                List<String> selected = new ArrayList<>();
                selected.add(languageCode);
                final LanguageDialog languageDialog = new LanguageDialog(this, selected, langNames,
                        langCodes, getString(R.string.language_title));
                try {
                    if (languageDialog.dialog != null) {
                        languageDialog.dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                languageDialog.selectListener = new LanguageDialog.SelectListener() {
                    @Override
                    public void onSelected(List<String> selected) {
                        String code = selected.get(0);
                        languageText.setText(langNames.get(langCodes.indexOf(code)));
                        // The choice is saved to the same preference key onCreate falls back to,
                        // so it becomes the default for later screens.
                        AppPrefs.getInstance().putString("KEY_STR_LANGUAGE", code);
                        languageCode = code;
                        // Integer.MAX_VALUE is treated as unlimited. Any positive count starts a
                        // new recognition; zero or less opens the membership screen instead.
                        int remainingTime = ScanUtils.getRemainingOcrCount();
                        if (remainingTime == Integer.MAX_VALUE || remainingTime > 0) {
                            new RecognizeThread().start();
                        } else {
                            //会员不足
                            Intent intent = new Intent(OcrResultActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STRING_ORDER_FROM",
                                    ScannerApiClient.PaidFeature.OCR.name());
                            startActivity(intent);
                        }
                    }
                };
                break;
            case R.id.ll_menu:
                List<String> accounts = new ArrayList<>();
                // Membership gate shared by share, copy and export: a loaded account with an empty
                // VIP expiry date opens the membership screen and returns. A null account passes
                // through to the action.
                UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(accounts, false);
                if (userInfo != null && TextUtils.isEmpty(userInfo.getVipExpireDate())) {
                    //会员不足
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM",
                            ScannerApiClient.PaidFeature.OCR.name());
                    startActivity(intent);
                    return;
                }
                String text = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
                ignoreNextStop = true;
                // The extra "copy" entry has an empty package name, which is how the selection
                // handler tells it apart from real share targets. It copies to the clipboard
                // instead of sending a share intent.
                AppInfo copy = new AppInfo();
                copy.init(getString(R.string.sharesys_cpoy),
                        ViewUtil.getDrawable(R.drawable.ssdk_oks_classic_copy), "", "");
                final ShareDialog shareDialog = new ShareDialog(this, copy);
                shareDialog.show();
                // The text is captured when the sheet opens, so edits made after that are not
                // shared.
                final String copyText = text;
                shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
                    @Override
                    public void onShareTargetSelected(AppInfo other) {
                        if (TextUtils.isEmpty(other.packageName)) {
                            ViewUtil.copyToClipboard(OcrResultActivity.this, copyText);
                            CustomToast.showToast(getString(R.string.customtoast_already_copied_to_clipboard));
                        } else {
                            Intent intent = ScanUtils.buildTextShareIntent(copyText,
                                    new ComponentName(other.packageName, other.className));
                            startActivity(intent);
                        }
                    }
                };
                break;
            case R.id.rl_copy:
                List<String> accounts2 = new ArrayList<>();
                UserInfo info2 = ScannerApiClient.getInstance().loadAccount(accounts2, false);
                if (info2 != null && TextUtils.isEmpty(info2.getVipExpireDate())) {
                    //会员不足
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM",
                            ScannerApiClient.PaidFeature.OCR.name());
                    startActivity(intent);
                    return;
                }
                String copyString = contentEdit.getText().toString();
                ViewUtil.copyToClipboard(this, copyString);
                CustomToast.showToast(getString(R.string.translate_copied));
                break;
            case R.id.rl_export:
                List<String> accounts3 = new ArrayList<>();
                UserInfo info3 = ScannerApiClient.getInstance().loadAccount(accounts3, false);
                if (info3 != null && TextUtils.isEmpty(info3.getVipExpireDate())) {
                    //会员不足
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM",
                            ScannerApiClient.PaidFeature.OCR.name());
                    startActivity(intent);
                    return;
                }
                // Options are string resource ids. The dialog returns the chosen id as t plus a
                // file name f. Choosing cancel falls through the switch with no file and shows no
                // toast.
                final List<Integer> strings = new ArrayList<>();
                strings.add(R.string.exportocrres_word);
                strings.add(R.string.exportocrres_txt);
                strings.add(R.string.warning_cancel);
                final ExportDialog exportDialog = new ExportDialog(this, strings);
                try {
                    if (exportDialog.dialog != null) {
                        exportDialog.dialog.show();
                        // Slides the dialog's root up from one own height below its place to its
                        // place in 100 ms.
                        TranslateAnimation translateAnimation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                        translateAnimation.setDuration(100);
                        translateAnimation.setRepeatCount(0);
                        translateAnimation.setFillAfter(true);
                        translateAnimation.setInterpolator(new DecelerateInterpolator());
                        RelativeLayout rl = exportDialog.dialog.getWindow().findViewById(R.id.rl_parent);
                        rl.startAnimation(translateAnimation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                exportDialog.listener = new ExportDialog.ExportListener() {
                    @Override
                    public void onChosen(int t, String f) {
                        // The text is read when the option is chosen, not when the dialog opened.
                        String text = contentEdit.getText().toString();
                        File file = null;
                        InputStream in;
                        switch (t) {
                            default:
                                break;
                            case R.string.exportocrres_word:
                                try {
                                    in = getAssets().open("model.doc");
                                    File saveDir = FileUtil.getExternalFilesSubDir(".doc");
                                    file = new File(saveDir, f + ".doc");
                                    String savePath = file.getAbsolutePath();
                                    Map<String, String> map = new HashMap<>();
                                    map.put("$text$", text);
                                    WordTemplate.write(in, savePath, map);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    file = null;
                                }
                                break;
                            case R.string.exportocrres_txt:
                                FileOutputStream out = null;
                                try {
                                    File saveDir = FileUtil.getExternalFilesSubDir(".txt");
                                    file = new File(saveDir, f + ".txt");
                                    out = new FileOutputStream(file);
                                    // Plain-text export writes the text as UTF-8 bytes to f.txt.
                                    // Any exception clears file so the failure toast shows.
                                    out.write(text.getBytes("utf-8"));
                                    out.close();
    
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    file = null;
                                } finally {
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;
                        }
                        // A written file opens a second sheet. Its "save" entry (empty package
                        // name) copies the file to a folder through saveFilesToDir; any other
                        // target gets a file share intent.
                        if (t != R.string.warning_cancel) {
                            if (file == null) {
                                CustomToast.showToast(getString(R.string.customtoast_gen_fail));
                            } else {
                                AppInfo copy = new AppInfo();
                                copy.init(getString(R.string.sharesys_download),
                                        ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                final ShareDialog shareDialog = new ShareDialog(OcrResultActivity.this, copy);
                                shareDialog.show();
                                final File finalFile = file;
                                shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
                                    @Override
                                    public void onShareTargetSelected(AppInfo other) {
                                        if (TextUtils.isEmpty(other.packageName)) {
                                            ScanUtils.saveFilesToDir(OcrResultActivity.this,
                                                    1,
                                                    finalFile);
                                        } else {
                                            Intent intent = ScanUtils.buildFileShareIntent(finalFile,
                                                    new ComponentName(other.packageName, other.className));
                                            startActivity(intent);
                                        }
                                    }
                                };
                            }
                        }
                    }
                };
                break;
            case R.id.rl_translate:
                String content = "";
                try {
                    content = contentEdit.getText().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Empty text only shows a toast. Otherwise TranslateActivity starts with request
                // code 0, which onActivityResult handles.
                if (TextUtils.isEmpty(content)) {
                    CustomToast.showToast(getString(R.string.ocrresult_none_for_translate));
                } else {
                    Intent intent = new Intent(this, TranslateActivity.class);
                    intent.putExtra("toTranslate", content);
                    intent.putExtra("scanProcess", scanProcess);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.rl_read:
                // Reading needs SDK 21 or higher and is refused while the engine download is
                // running.
                if (Build.VERSION.SDK_INT < 21) {
                    CustomToast.showToast(getString(R.string.ocrresult_system_version_too_small));
                } else if (downloadingTts) {
                    CustomToast.showToast(getString(R.string.ocrresult_downloding_tts));
                } else {
                    boolean installedGTTS = false;
                    try {
                        // The engine counts as installed when the package manager knows
                        // com.google.android.tts. NameNotFoundException leaves the flag false and
                        // leads to the offer to download it.
                        PackageInfo info = getPackageManager().getPackageInfo("com.google.android.tts", 0);
                        installedGTTS = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (!installedGTTS) {
                        final WarningDialog dialog = new WarningDialog(this, "",
                                getString(R.string.ocrresult_need_to_install_tts),
                                getString(R.string.warning_download_now),
                                getString(R.string.warning_cancel));
                        dialog.show();
                        dialog.listener = new WarningDialog.ButtonListener() {
                            @Override
                            public void onOk() {
                                downloadTts(OcrResultActivity.this);
                            }
                            
                            @Override
                            public void onCancel() {
                            
                            }
                        };
                    } else {
                        String readContent = contentEdit.getText().toString();
                        if (TextUtils.isEmpty(readContent)) {
                            CustomToast.showToast(getString(R.string.ocrresult_no_text_for_read));
                            return;
                        }
                        // A tap while reading pauses: readPaused makes a pending onDone step the
                        // index back, so resuming speaks the interrupted sentence again.
                        if (reading) {
                            readPaused = true;
                            reading = false;
                            TextToSpeechHelper.InstanceHolder.INSTANCE.stopSpeaking();
                            readText.setText(R.string.ocrresult_read);
                            audioIcon.setImageDrawable(audioIdleIcon);
                        } else {
                            ttsProgress.show();
                            // For CHN_ENG, line breaks are removed so wrapped lines join into one
                            // sentence before splitting.
                            if (languageCode.equals("CHN_ENG")) {
                                readContent = readContent.replace("\n", "");
                            }
                            // Splits on Chinese and ASCII sentence punctuation, brackets and
                            // tilde. Trailing empty pieces are dropped but inner ones stay: "a..b"
                            // gives ["a", "", "b"], which speakSentences skips over.
                            String[] sentences = readContent.split("[？！。，；（）?!.,;()~]");
                            // Restarts from the first sentence when the text changed since the
                            // last read or the previous read reached the end.
                            if (!lastReadText.equals(readContent) || sentenceIndex >= sentences.length) {
                                sentenceIndex = 0;
                            }
                            lastReadText = readContent;
                            reading = true;
                            readPaused = false;
                            speakSentences(sentences);
                        }
                    }
                }
                break;
        }
    }
    
    /**
     * Speaks sentences[sentenceIndex] and then chains the next one. Each onDone moves the index on
     * and calls this method again on the UI thread until the end or a pause. Empty pieces are
     * skipped first, and a listener bound to this sentences array is installed on the shared
     * speech helper for each sentence.
     */
    private void speakSentences(final String[] sentences) {
        // Skips empty pieces. If skipping passes the last piece, reading ends and the controls
        // reset. If a pause arrived, the index steps back one and returns. Example: ["", "Hi"]
        // from index 0 moves to 1, then breaks out to speak "Hi".
        while (true) {
            if (sentenceIndex < 0 || sentenceIndex >= sentences.length) {
                break;
            } else if (TextUtils.isEmpty(sentences[sentenceIndex])) {
                sentenceIndex++;
                if (sentenceIndex > sentences.length - 1) {
                    ttsProgress.dismiss();
                    reading = false;
                    audioIcon.setImageDrawable(audioIdleIcon);
                    readText.setText(R.string.ocrresult_read);
                    return;
                } else if (readPaused) {
                    sentenceIndex--;
                    return;
                }
            } else {
                break;
            }
        }
        // Covers an index already out of range on entry, e.g. a negative value, by ending the read
        // and resetting the controls.
        if (sentenceIndex < 0 || sentenceIndex >= sentences.length) {
            ttsProgress.dismiss();
            reading = false;
            readText.setText(R.string.ocrresult_read);
            audioIcon.setImageDrawable(audioIdleIcon);
            return;
        }
        // Maps language codes to speech locales. Any other code, such as handWrite, leaves locale
        // null, which is passed to speak as it is.
        Locale locale = null;
        if (languageCode.equals("CHN_ENG")) {
            locale = Locale.CHINA;
        } else if (languageCode.equals("CHN")) {
            locale = Locale.CHINA;
        } else if (languageCode.equals("ENG")) {
            locale = Locale.ENGLISH;
        } else if (languageCode.equals("JAP")) {
            locale = Locale.JAPAN;
        } else if (languageCode.equals("KOR")) {
            locale = Locale.KOREA;
        } else if (languageCode.equals("FRE")) {
            locale = Locale.FRENCH;
        } else if (languageCode.equals("SPA")) {
            locale = new Locale("es", "ES");
        } else if (languageCode.equals("POR")) {
            locale = new Locale("pt", "PT");
        } else if (languageCode.equals("GER")) {
            locale = new Locale("de", "DE");
        } else if (languageCode.equals("ITA")) {
            locale = Locale.ITALY;
        } else if (languageCode.equals("RUS")) {
            locale = new Locale("ru", "RU");
        }
        boolean success = TextToSpeechHelper.InstanceHolder.INSTANCE.speak(sentences[sentenceIndex], locale);
        // 如果发声失败，停止朗读，恢复播放按钮状态
        if (!success) {
            ttsProgress.dismiss();
            reading = false;
            audioIcon.setImageDrawable(audioIdleIcon);
            readText.setText(R.string.ocrresult_read);
            return;
        }
        // These callbacks reach the UI through the handler or runOnUiThread. onStart sends message
        // 2 to start the speaker animation and pause label.
        TextToSpeechHelper.InstanceHolder.INSTANCE.progressListener = new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                ttsProgress.dismiss();
                handler.sendEmptyMessage(2);
            }
            
            @Override
            public void onDone(String s) {
                // At the end of the array, reading stops and the idle icon and label return.
                // Otherwise the next sentence is spoken unless a pause arrived; a pause moves the
                // index back one, so resume repeats the sentence that was stopped.
                sentenceIndex++;
                if (sentenceIndex > sentences.length - 1) {
                    reading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioIcon.setImageDrawable(audioIdleIcon);
                            readText.setText(R.string.ocrresult_read);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!readPaused) {
                                speakSentences(sentences);
                            } else {
                                sentenceIndex--;
                            }
                        }
                    });
                }
            }
            
            @Override
            public void onError(String s) {
                // An engine error ends reading, resets the controls and shows a toast about voice
                // data.
                reading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ttsProgress.dismiss();
                        audioIcon.setImageDrawable(audioIdleIcon);
                        readText.setText(R.string.ocrresult_read);
                        CustomToast.showToast(getString(R.string.ocrresult_downloading_voices));
                    }
                });
            }
        };
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
            // After translation returns OK, the record is reloaded by processId and only its uuid
            // is copied into the in-memory ScanProcess. The rest of the in-memory record,
            // including unsaved edits, is left alone.
            case 0:
                if (resultCode == RESULT_OK) {
                    FileDao dao = new FileDao(this);
                    dao.open();
                    ScanProcess temp = dao.getFileById(scanProcess.processId);
                    scanProcess.uuid = temp.uuid;
                    dao.close();
                }
                break;
            // Request code 1 is handed to PermissionHelper, both here for the settings screen and
            // in onRequestPermissionsResult.
            case 1:
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            default:
                break;
            case 1:
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Stops speech still running and clears the shared helper's listener, so later callbacks
        // no longer reach this activity's views and sentence array.
        if (reading) {
            reading = false;
            TextToSpeechHelper.InstanceHolder.INSTANCE.stopSpeaking();
        }
        TextToSpeechHelper.InstanceHolder.INSTANCE.progressListener = null;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }
    
    /**
     * The constructor runs on the creating UI thread, so the loading dialog shows before the
     * thread starts. run() checks the OCR quota only when remainingQuota is still -1; zero or less
     * opens the membership screen and finishes this activity. Otherwise it calls handwriting or
     * general recognition and posts message 0 with the text, or message 1 with the ScanException
     * message.
     */
    final class RecognizeThread extends Thread {
        public RecognizeThread() {
            loadingDialog.show();
        }
        
        @Override
        public void run() {
            super.run();
            if (remainingQuota == -1) {
                remainingQuota = ScanUtils.getRemainingOcrCount();
                if (remainingQuota <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Intent intent = new Intent(OcrResultActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STRING_ORDER_FROM",
                                    ScannerApiClient.PaidFeature.OCR.name());
                            startActivity(intent);
                            finish();
                        }
                    });
                    return;
                }
            }
            Message msg = handler.obtainMessage();
            try {
                String result;
                if (languageCode.equals("handWrite")) {
                    result = ScannerApiClient.getInstance().recognizeHandwriting(scanProcess, imagePath);
                } else {
                    result = ScannerApiClient.getInstance().recognizeGeneral(scanProcess, imagePath, languageCode);
                }
                // Set before the message is sent, so back press returns RESULT_OK even if the
                // handler has not yet shown the text.
                recognized = true;
                msg.what = 0;
                msg.obj = result;
            } catch (ScanException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Static with a weak reference so queued messages do not keep a finished activity alive.
     * Messages arriving after the activity is destroyed are dropped.
     */
    public static final class ResultHandler extends Handler {
        private WeakReference<OcrResultActivity> activityRef;
        
        private ResultHandler(OcrResultActivity a) {
            activityRef = new WeakReference<>(a);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OcrResultActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            switch (msg.what) {
                default:
                    break;
                // Success shows the text and stores text and language in the in-memory record
                // only. Writing to the database happens in the back-press dialog.
                case 0:
                    activity.loadingDialog.dismiss();
                    String result = (String) msg.obj;
                    activity.contentEdit.setText(result);
                    activity.scanProcess.setOcrAndLanguage(result, activity.languageCode);
                    break;
                // Failure shows the message in a dialog whose second button label is empty.
                case 1:
                    activity.loadingDialog.dismiss();
                    String info = (String) msg.obj;
                    new WarningDialog(activity, "", info, activity.getString(R.string.warning_i_know),
                            "").show();
                    break;
                // Speech started: the three-frame speaker animation is built once, 300 ms per
                // frame looping, a 900 ms cycle. The label switches to pause.
                case 2:
                    if (activity.audioAnimation == null) {
                        AnimationDrawable drawable = new AnimationDrawable();
                        drawable.addFrame(activity.getResources().getDrawable(R.drawable.ocrresult_audio_one),
                                300);
                        drawable.addFrame(activity.getResources().getDrawable(R.drawable.ocrresult_audio_two),
                                300);
                        drawable.addFrame(activity.getResources().getDrawable(R.drawable.ocrresult_audio_three),
                                300);
                        drawable.setOneShot(false);
                        activity.audioAnimation = drawable;
                    }
                    activity.audioIcon.setImageDrawable(activity.audioAnimation);
                    if (activity.audioAnimation != null && !activity.audioAnimation.isRunning()) {
                        activity.audioAnimation.start();
                    }
                    activity.readText.setText(R.string.ocrresult_pause);
                    break;
            }
        }
    }
    
    /**
     * Stop-download popup, created once by showStopPopup, shown while the engine downloads and
     * dismissed on error, success or destroy.
     */
    PopupWindow popupWindow;
    
    /**
     * Builds the popup the first time only. Its label is a rounded, translucent dark text view. A
     * tap registers ttsUrl in FileDownloader's cancelledUrls list, creating the list if needed and
     * adding under a lock on that list. The popup takes no focus and ignores outside touches, so
     * the screen stays usable.
     */
    static void showStopPopup(final OcrResultActivity activity) {
        if (activity.popupWindow == null) {
            boolean dh = DeviceUtils.isHighDensity();
            TextView textView = new TextView(activity);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(dh ? 14 : 16);
            int hor = DeviceUtils.dpToPx(8.0F);
            int ver = DeviceUtils.dpToPx(3.0F);
            textView.setPadding(hor, ver, hor, ver);
            textView.setTextColor(Color.WHITE);
            Drawable drawable = ImageUtils.createRoundedRectDrawable(0x44000000,
                    (float) DeviceUtils.dpToPx(8.0F));
            ViewUtil.setBackground(textView, drawable);
            textView.setText("停止下载");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileDownloader downloader = FileDownloader.getInstance();
                    if (downloader.cancelledUrls == null) {
                        downloader.cancelledUrls = new ArrayList<>();
                    }
                    List<String> urls = downloader.cancelledUrls;
                    synchronized (urls) {
                        urls.add(activity.ttsUrl);
                    }
                }
            });
            activity.popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            activity.popupWindow.setOutsideTouchable(false);
            activity.popupWindow.setFocusable(false);
            activity.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    
    /**
     * Anchor for the stop popup, set in onCreate.
     */
    RelativeLayout readLayout;
    
    /**
     * Set true on each progress callback and false on error or after success. onClick reads it to
     * refuse a second download or a read while one runs.
     */
    boolean downloadingTts = false;
    
    /**
     * Downloads the engine installer to a fixed path in the "app" files folder. Progress is shown
     * in a notification on the "update" channel, created on API 26 and above. Manager and builder
     * sit in one-element arrays so the anonymous listener can keep updating them. Every notify
     * uses the same id, so each update replaces the one notification entry.
     */
    static void downloadTts(final OcrResultActivity activity) {
        final String path = new File(FileUtil.getExternalFilesSubDir("app"),
                "GoogleTextToSpeech.apk").getAbsolutePath();
        final NotificationManager[] man = {(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("update", "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
            man[0].createNotificationChannel(channel);
        }
        final NotificationCompat.Builder b[] = {new NotificationCompat.Builder(activity.getApplicationContext(),
                "update")};
        b[0].setSmallIcon(activity.getApplicationInfo().icon);
        b[0].setTicker(activity.getString(R.string.notimana_update_ticker));
        b[0].setContentTitle(activity.getString(R.string.notimana_update_title));
        b[0].setContentText(activity.getString(R.string.notimana_update_tts_content));
        b[0].setNumber(0);
        b[0].setAutoCancel(true);
        man[0].notify(65536, b[0].build());
        FileDownloader.getInstance().download(activity.ttsUrl, path, new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // showAsDropDown places the popup below the anchor. The x offset of its
                        // width and y offset of minus its height move it to the right of the read
                        // button, level with its top.
                        showStopPopup(activity);
                        activity.popupWindow.showAsDropDown(activity.readLayout,
                                activity.readLayout.getWidth(), -activity.readLayout.getHeight());
                    }
                });
            }
            
            @Override
            public void onProgress(long c, long t) {
                activity.downloadingTts = true;
                // Converts byte counts to int for the progress bar. The ratio gives the percentage
                // text, e.g. 5,242,880 of 20,971,520 gives 0.25, shown as "25.00%".
                int current = Long.valueOf(c).intValue();
                int total = Long.valueOf(t).intValue();
                b[0].setProgress(total, current, false);
                b[0].setContentInfo(new DecimalFormat("0.00%").format((double) current * 1 / (double) total));
                man[0].notify(65536, b[0].build());
            }
            
            @Override
            public void onError(final String message) {
                // On error the notification is removed and a dialog shows the message. onOk starts
                // the whole download again. The popup dismissal sits in try so a popup that was
                // never created does not stop the handler.
                activity.downloadingTts = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        man[0].cancel(65536);
                        final WarningDialog warningDialog = new WarningDialog(activity, "",
                                activity.getString(R.string.notimana_update_fail_hint, message),
                                activity.getString(R.string.warning_ok),
                                activity.getString(R.string.warning_cancel));
                        warningDialog.show();
                        warningDialog.listener = new WarningDialog.ButtonListener() {
                            @Override
                            public void onOk() {
                                downloadTts(activity);
                            }
                            
                            @Override
                            public void onCancel() {
                            }
                        };
                        try {
                            activity.popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            
            @Override
            public void onSuccess(final String s, String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reads the downloaded archive's package name. Only an exact match with
                        // com.google.android.tts counts as the expected engine.
                        PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(s, PackageManager.GET_ACTIVITIES);
                        boolean equals = false;
                        String packageName = "", appName = "";
                        if (packageInfo != null) {
                            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            if (applicationInfo != null) {
                                packageName = applicationInfo.packageName;
                                equals = !TextUtils.isEmpty(packageName) && packageName.equals("com.google.android.tts");
                                if (!equals) {
                                    // 通过反射读取安装包的应用名
                                    try {
                                        Class<?> assetManagerClass = Class.forName(AssetManager.class.getName());
                                        Object newInstance = assetManagerClass.newInstance();
                                        Method addAssetPathMethod = assetManagerClass.getDeclaredMethod("addAssetPath", String.class);
                                        addAssetPathMethod.invoke(newInstance, s);
                                        Resources appResources = activity.getResources();
                                        Resources newResources = Resources.class.getConstructor(AssetManager.class,
                                                DisplayMetrics.class, Configuration.class)
                                                .newInstance(newInstance, appResources.getDisplayMetrics(),
                                                        appResources.getConfiguration());
                                        appName = (String) newResources.getText(applicationInfo.labelRes);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Vibrates for one second whether the package matched or not.
                        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                        if (equals) {
                            // 如果是谷歌的那说明没被劫持，直接安装更新
                            Intent intent = AppUtils.createInstallIntent(activity, s);
                            PendingIntent intent1 = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            b[0].setTicker(activity.getString(R.string.notimana_update_clickhint));
                            b[0].setContentText(activity.getString(R.string.notimana_update_clickhint));
                            b[0].setContentIntent(intent1);
                            man[0].notify(65536, b[0].build());
                            activity.startActivity(intent);
                        } else {
                            // A mismatched file is renamed to the current time in milliseconds
                            // plus .apk, so a retried download does not find it at the fixed path.
                            // The warning names the app label, or the package name when the label
                            // is empty, and onOk downloads again.
                            File f = new File(s);
                            f.renameTo(new File(f.getParent(), System.currentTimeMillis() + ".apk"));
                            // 如果没有名字，就写包名
                            if (TextUtils.isEmpty(appName)) {
                                appName = packageName;
                            }
                            final WarningDialog warningDialog = new WarningDialog(activity, "",
                                    activity.getString(R.string.warning_update_kidnapped, appName),
                                    activity.getString(R.string.warning_ok),
                                    activity.getString(R.string.warning_cancel));
                            warningDialog.show();
                            warningDialog.listener = new WarningDialog.ButtonListener() {
                                @Override
                                public void onOk() {
                                    downloadTts(activity);
                                }
                                
                                @Override
                                public void onCancel() {
                                
                                }
                            };
                        }
                    }
                });
                // Cleared on the downloader's callback thread right after the UI work is posted,
                // so it can be false before that work has run.
                activity.downloadingTts = false;
            }
        });
    }
}
