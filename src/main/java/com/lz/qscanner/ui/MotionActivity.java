/*
 * Shows a picture and a horizontal pager of motion styles, and turns the picture into a motion
 * video in the chosen style. On start, a background thread reads the style list from system
 * parameters and posts the outcome to a weak-referenced handler. The handler then builds the
 * two-per-page adapter and its page dots on the UI thread. Tapping generate starts a second thread
 * that checks membership, then reuses a cached video for the same picture path and style or asks
 * the server for a new one; the handler opens the result screen. When the screen closes, the
 * launching intent is returned with the process object and three flags that tell the caller what
 * happened.
 */
package com.lz.qscanner.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileDownloader;
import com.obvetro.util.FileUtil;
import com.obvetro.util.HashUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.GuideDialog;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.PageRecyclerViewH;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.gif.GifDrawable;
import com.obvetro.widget.gif.GifImageView;
import com.lz.qscanner.R;
import com.lz.qscanner.model.Gif;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UrlConfig;
import com.lz.qscanner.model.UserInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The loading dialog covers the style-list download and the progress dialog covers video
     * generation; each is shown in a worker thread's constructor and dismissed from the handler.
     */
    private LoadingDialog loadingDialog;
    private ProgressDialog progressDialog;
    /**
     * Receives worker results on the main thread: what 0 and 1 come from generation (success,
     * failure), 2 and 3 from loading the style list (success, failure).
     */
    private MotionHandler handler;

    /**
     * Carried through untouched and handed back to the caller in onBackPressed.
     */
    private ScanProcess scanProcess;
    private String sourcePath;
    /**
     * Filled by LoadMotionsThread in the order of the server's JSON array, and read later by the
     * adapter and GenerateGifThread. The adapter is only created after the list is complete.
     */
    private List<UrlConfig> motionItems = new ArrayList<>();

    /**
     * Returned to the caller as extras. handleOver becomes true once the result screen returns;
     * shouldFinish and jumpedToRestore are set together from the restore guide.
     */
    private boolean handleOver = false;
    private boolean shouldFinish = false;
    private boolean jumpedToRestore = false;

    /**
     * previewWidth is fixed once from the screen width, while previewHeight is only known after
     * layout and is updated by the global layout listener below.
     */
    private int previewWidth;
    private int previewHeight;
    private Bitmap previewBitmap;
    private ImageView previewImage;

    PageRecyclerViewH pageView;
    private LinearLayout dotsLayout;
    private TextView generateButton;

    /**
     * Stays null until the style list has loaded; GenerateGifThread treats null as a failed start.
     */
    private MotionAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion);

        handler = new MotionHandler(this);
        loadingDialog = new LoadingDialog(this, true, true);
        progressDialog = new ProgressDialog(this, getString(R.string.progress_hint_making), false);

        Intent intent = getIntent();
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        sourcePath = intent.getStringExtra("path");

        RelativeLayout llTitle = findViewById(R.id.rl_title);
        int themeColor = ThemeColors.getThemeColor();
        // The returned flag picks the title bar height: 35 dp when it is true, 50 dp otherwise.
        boolean darkContent = DeviceUtils.setStatusBarColor(this, themeColor);
        ViewGroup.LayoutParams layoutParams = llTitle.getLayoutParams();
        if (darkContent) {
            layoutParams.height = DeviceUtils.dpToPx(35.0F);
        } else {
            layoutParams.height = DeviceUtils.dpToPx(50.0F);
        }

        TextView tvTitle = findViewById(R.id.tv_title);
        LinearLayout llBack = findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        ImageView imageView = findViewById(R.id.iv_back);
        ScanUtils.styleTitleBar(llTitle, tvTitle, imageView);
        imageView = findViewById(R.id.iv_finish);
        int cHighlight = 0xFFFFFFFF;
        int cNorm = 0xFFFFFF;
        Drawable drawable = ImageUtils.createDualBitmapSelector(cHighlight, cNorm, R.drawable.motion_history, R.drawable.motion_history, android.R.attr.state_pressed);
        imageView.setImageDrawable(drawable);
        LinearLayout llFinish = findViewById(R.id.ll_finish);
        llFinish.setOnClickListener(this);

        LinearLayout llMenu = findViewById(R.id.ll_menu);
        llMenu.setBackgroundColor(themeColor);
        generateButton = findViewById(R.id.tv_generate);
        int colorThemeSub = ViewUtil.getColor(R.color.themeSub);
        // Pill-shaped generate button background with a 30 dp corner radius; the second color is
        // the theme sub color at half alpha.
        StateListDrawable stateListDrawable = ImageUtils.createRoundedSelector(colorThemeSub, ThemeColors.withAlpha(colorThemeSub, 0.5f), new float[]{DeviceUtils.dpToPx(30.0F)}, android.R.attr.state_pressed);
        ViewUtil.setBackground(generateButton, stateListDrawable);
        int normColor = 0xEEFFFFFF;
        int selectedColor = 0x22000000;
        ColorStateList colorStateList = ImageUtils.createColorStateList(normColor, selectedColor, android.R.attr.state_pressed);
        generateButton.setTextColor(colorStateList);
        generateButton.setOnClickListener(this);

        TextView restoreTextView = findViewById(R.id.tv_restore);
        colorStateList = ImageUtils.createColorStateList(themeColor, ThemeColors.withAlpha(themeColor, 0.5f), android.R.attr.state_pressed);
        restoreTextView.setTextColor(colorStateList);
        restoreTextView.setOnClickListener(this);

        pageView = findViewById(R.id.pageRecyclerViewH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        pageView.setLayoutManager(layoutManager);
        pageView.setCustomListener(new PageRecyclerViewH.CustomListener() {

            // Starts at 0 to match the handler, which marks the first dot selected when it builds
            // the dots.
            private int currentPage = 0;

            @Override
            public void onPageChange(int page) {
                // Both indexes are bounds-checked because dots exist only when there is more than
                // one page. With a single page the layout has no children, so nothing is touched.
                if (currentPage >= 0 && currentPage < dotsLayout.getChildCount()) {
                    dotsLayout.getChildAt(currentPage).setSelected(false);
                }
                if (page < dotsLayout.getChildCount()) {
                    dotsLayout.getChildAt(page).setSelected(true);
                }
                currentPage = page;
            }

            @Override
            public void onLoadMore(boolean isNext) {
            }
        });

        // Assigned after the page listener is registered; the listener reads this field only when
        // a page change happens, by which time it is set.
        dotsLayout = findViewById(R.id.ll_dots);
        Drawable drawableNorm = ImageUtils.createRoundRect(0xFFFFFFFF, 0, DeviceUtils.dpToPx(6.0F));
        View viewEdge = findViewById(R.id.v_edge);
        ViewUtil.setBackground(viewEdge, drawableNorm);
        previewImage = findViewById(R.id.iv_pic);
        RelativeLayout rlPic = findViewById(R.id.rl_pic);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // Width available to the preview is the screen width minus the image's horizontal margins,
        // computed once here.
        previewWidth = DeviceUtils.getScreenWidth() - params.leftMargin - params.rightMargin;
        pageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, but the bitmap is only decoded again when the usable
                // height actually changes. The first pass with a non-zero height always triggers,
                // because previewHeight starts at 0.
                int nowHeight = rlPic.getHeight() - params.topMargin - params.bottomMargin;
                if (previewHeight != nowHeight) {
                    previewHeight = nowHeight;
                    refreshPreviewBitmap();
                    if (previewBitmap != null) {
                        showPreviewBitmap(previewBitmap);
                    }
                }
            }
        });

        // Kicks off loading the style list; the constructor shows the loading dialog before the
        // thread runs.
        LoadMotionsThread loadMotionsThread = new LoadMotionsThread();
        loadMotionsThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                // Back is routed through onBackPressed so the result extras are always set before
                // finishing.
                onBackPressed();
                break;
            case R.id.ll_finish: {
                Intent history = new Intent(this, GifHistoryActivity.class);
                startActivity(history);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.tv_generate: {
                // Each tap starts a new thread for the original picture path; the constructor
                // shows the progress dialog first.
                GenerateGifThread generateGifThread = new GenerateGifThread(sourcePath);
                generateGifThread.start();
                break;
            }
            case R.id.tv_restore: {
                GuideDialog guideDialog = new GuideDialog(this, GuideDialog.GuideType.typeFive);
                guideDialog.show();
                // The listener is attached after show(), so it only matters for clicks that happen
                // once the dialog is already visible.
                guideDialog.listener = new GuideDialog.GuideListener() {
                    @Override
                    public void onCloseClick() {
                        // Closing the guide marks both flags and leaves, so the caller receives
                        // jumpedToRestore and shouldFinish as true.
                        jumpedToRestore = true;
                        shouldFinish = true;
                        onBackPressed();
                    }

                    @Override
                    public void onActionClick() {
                    }
                };
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The launching intent itself is reused as the result, with four extras added. The result
        // code is always RESULT_OK, so the caller must read the flags to tell the outcomes apart.
        Intent intent = getIntent();
        intent.putExtra("scanProcess", this.scanProcess);
        intent.putExtra("shouldFinish", shouldFinish);
        intent.putExtra("handleOver", handleOver);
        intent.putExtra("jumpedToRestore", jumpedToRestore);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 0 is the result screen opened by handler case 0. handleOver is set whatever
            // the result code is. When the result is OK, this screen closes too, passing
            // handleOver true back to its caller.
            case 0:
                handleOver = true;
                if (resultCode == RESULT_OK) {
                    onBackPressed();
                }
                break;
            case 1:
                // Request 1 is handed to PermissionHelper for returns from the settings screen.
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
            }
            break;
        }
    }

    /**
     * Reads the PHOTO_MOTION_TYPE system parameter and turns its JSON array into motionItems,
     * reporting success or a message to the handler.
     */
    final class LoadMotionsThread extends Thread {

        public LoadMotionsThread() {
            // The constructor runs on the thread that creates the object, here the UI thread, so
            // the dialog is visible before run starts. Handler case 2 or 3 dismisses it.
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message message = handler.obtainMessage();
            try {
                List<String> erroredList = new ArrayList<>();
                ScannerApiClient scannerApiClient = ScannerApiClient.getInstance();
                // Failures are collected into erroredList instead of thrown; the first collected
                // message becomes the ScanException text shown to the user.
                HashMap<String, String> sysParams = scannerApiClient.loadSysParams(erroredList, false);
                if (erroredList.size() > 0) {
                    throw new ScanException(erroredList.get(0));
                }
                String typeStr = sysParams.get("PHOTO_MOTION_TYPE");
                JSONArray jsonArray;
                try {
                    // The parameter holds a JSON array as a string; a parse failure is reported
                    // with the resolve-error message instead of the raw JSON exception.
                    jsonArray = new JSONArray(typeStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new ScanException(getString(R.string.if_resolve_error));
                }
                // An empty array is reported as a failure, so the adapter is never built with zero
                // items.
                if (jsonArray.length() <= 0) {
                    throw new ScanException(getString(R.string.if_no_data));
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    UrlConfig urlConfig = new UrlConfig();
                    // gifUrl becomes defaultUrl, which is the preview download. type becomes
                    // level, the style code used for generation and as the cache key. The three
                    // title translations land in padUrl, tvUrl and phoneUrl.
                    urlConfig.defaultUrl = StringUtils.getJsonString(jsonObject, "gifUrl");
                    urlConfig.level = jsonObject.optInt("type");
                    JSONObject titleJsonObject = jsonObject.optJSONObject("title");
                    if (titleJsonObject != null) {
                        urlConfig.padUrl = StringUtils.getJsonString(titleJsonObject, "zh_CN");
                        urlConfig.tvUrl = StringUtils.getJsonString(titleJsonObject, "zh_Hant");
                        urlConfig.phoneUrl = StringUtils.getJsonString(titleJsonObject, "en");
                    }
                    motionItems.add(urlConfig);
                }
                // what 2 means the list is ready; what 3 carries the exception message for the
                // warning dialog.
                message.what = 2;
            } catch (final ScanException e) {
                e.printStackTrace();
                message.what = 3;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Produces the motion video for mediaPath in the selected style, reusing a cached result when
     * one exists, and reports the path or an error to the handler.
     */
    final class GenerateGifThread extends Thread {

        private String mediaPath;

        public GenerateGifThread(String mediaPath) {
            this.mediaPath = mediaPath;
            // Shown on the creating thread; it is dismissed by handler case 0 or 1, or by the
            // non-member branch below.
            progressDialog.show();
        }

        @Override
        public void run() {
            ArrayList<String> errLogs = new ArrayList<>();
            UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errLogs, false);
            // The user counts as a member only when the account loaded and carries a non-empty VIP
            // expiry date.
            boolean isVIP = userInfo != null && !TextUtils.isEmpty(userInfo.getVipExpireDate());
            // For non-members no handler message is sent. The progress dialog is dismissed on the
            // UI thread and the member screen opens with the entry source and paid feature names.
            if (!isVIP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent goToActivation = new Intent(MotionActivity.this, MemberActivity.class);
                        goToActivation.putExtra("EXTRA_STR_SOURCE", MemberActivity.EntrySource.MotionActivity.name());
                        goToActivation.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.PHOTO_MOTION.name());
                        startActivity(goToActivation);
                    }
                });
                return;
            }
            Message message = handler.obtainMessage();
            try {
                // A null adapter means the style list never loaded, so there is no selected style;
                // the error goes out as what 1.
                if (adapter == null) {
                    throw new ScanException("初始化失败");
                }

                // The file named gifs under the gif directory holds a serialized List<Gif>. A null
                // read, such as no file yet, starts an empty list.
                File gifFile = new File(FileUtil.getExternalFilesSubDir("gif"), "gifs");
                List<Gif> cache = (List<Gif>) FileUtil.readObjectFile(gifFile);
                if (cache == null) {
                    cache = new ArrayList<>();
                }

                // selectedIndex is a direct index into motionItems kept by the adapter's click
                // handling.
                UrlConfig item = motionItems.get(adapter.selectedIndex);
                int type = item.level;
                String resultVideoPath = "";
                // Looks for an entry with the same source path and style type, skipping entries
                // with a null path. New entries go in at index 0, so the first match is the most
                // recent one.
                for (int i = 0; i < cache.size(); i++) {
                    Gif g = cache.get(i);
                    if (g == null || g.getPath() == null) {
                        continue;
                    }
                    if (g.getPath().equals(mediaPath) && g.getType() == type) {
                        resultVideoPath = g.getVideoPath();
                        break;
                    }
                }
                // On a miss, the server generates the video on this thread. The new entry is put
                // first and the whole list is written back. Example: cache [A(path p, type 2)] and
                // a request for p with type 3 misses, giving [new(p,3), A].
                if (TextUtils.isEmpty(resultVideoPath)) {
                    resultVideoPath = ScannerApiClient.getInstance().generateMotionVideo(mediaPath, type);
                    Gif gif = new Gif();
                    gif.init(type, mediaPath, resultVideoPath, item.getUrl());
                    cache.add(0, gif);
                    FileUtil.writeObjectFile(cache, gifFile);
                }
                // what 0 carries the video path; any exception, including one from generation or
                // the cache read, becomes what 1 with its message.
                message.what = 0;
                message.obj = resultVideoPath;
            } catch (final Exception e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Downloads one style's animated preview to a local cache file and shows it in the given view
     * if the view is still bound to that url.
     */
    final class GifPreviewThread extends Thread {

        private String gifUrl;
        private String cachePath;
        private GifImageView gifView;

        public GifPreviewThread(String gifUrl, GifImageView gifView) {
            this.gifUrl = gifUrl;
            this.gifView = gifView;
            // The cache file name is a hash of the url plus .gif, so rebinding the same style
            // reuses the file already downloaded by downloadIfMissing.
            this.cachePath = new File(FileUtil.getExternalFilesSubDir("gif"), HashUtil.hash(gifUrl) + ".gif").getAbsolutePath();
        }

        @Override
        public void run() {
            FileDownloader.getInstance().downloadIfMissing(this.gifUrl, this.cachePath, new FileDownloader.DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(long downloaded, long total) {

                }

                @Override
                public void onSuccess(final String path, final String url) {
                    // only show the gif if the view has not been rebound to another url
                    GifPreviewThread gifPreviewThread = (GifPreviewThread) gifView.getTag();
                    if (gifPreviewThread == null || !gifPreviewThread.gifUrl.equals(url)) {
                        return;
                    }
                    // Decoding and setting the drawable happen on the UI thread. On an IOException
                    // the error is logged and the view keeps whatever it showed before.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File tempFile = new File(path);
                                GifDrawable gifDrawable = new GifDrawable(tempFile);
                                gifView.setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
                            }
                        }
                    });
                }

                @Override
                public void onError(String message) {

                }
            });
        }
    }

    // Each page shows two motion items.
    final class MotionAdapter extends RecyclerView.Adapter<MotionAdapter.MotionViewHolder> {

        /**
         * Side length of each square preview tile: screen width / 8 × 2.5. For example, 1080 px
         * gives 135 × 2.5 = 337.5, truncated to 337.
         */
        private int itemSize;
        /**
         * Index into motionItems, not a page index; the first style starts selected.
         */
        int selectedIndex = 0;

        public MotionAdapter() {
            float brotherCount = 8f;
            float columnCount = 2.5f;
            itemSize = (int) (DeviceUtils.getScreenWidth() / brotherCount * columnCount);
        }

        @Override
        public int getItemCount() {
            // One adapter item is one page of two styles, so the count is the number of styles
            // divided by two, rounded up: 5 styles give 3 pages.
            int cnt = motionItems.size() / 2;
            if (motionItems.size() % 2 != 0) {
                cnt++;
            }
            return cnt;
        }

        @NonNull
        @Override
        public MotionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_motion, parent, false);
            MotionViewHolder holder = new MotionViewHolder(view);
            // A separate selector drawable is built for each slot so the two views do not share
            // one drawable object and its state.
            StateListDrawable background = ImageUtils.createRoundRectSelector(0xEEC506, 0xFFEEC506, DeviceUtils.dpToPx(4.0F), DeviceUtils.dpToPx(2.0F));
            ViewUtil.setBackground(holder.selectorView1, background);
            background = ImageUtils.createRoundRectSelector(0xEEC506, 0xFFEEC506, DeviceUtils.dpToPx(4.0F), DeviceUtils.dpToPx(2.0F));
            ViewUtil.setBackground(holder.selectorView2, background);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.gifView1.getLayoutParams();
            // Both preview views are forced to itemSize square.
            params.width = params.height = itemSize;
            params = (RelativeLayout.LayoutParams) holder.gifView2.getLayoutParams();
            params.width = params.height = itemSize;
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MotionViewHolder holder, int position) {
            // Page p shows styles 2p and 2p+1; for example, page 2 binds styles 4 and 5.
            int firstPosition = position * 2;
            int secondPosition = firstPosition + 1;
            for (int i = firstPosition; i <= secondPosition; i++) {
                if (i >= motionItems.size()) {
                    // odd item count: the last page holds a single item
                    holder.itemLayout2.setVisibility(View.INVISIBLE);
                    break;
                }
                UrlConfig urlConfig = motionItems.get(i);
                TextView textView = i == firstPosition ? holder.titleView1 : holder.titleView2;
                textView.setText(urlConfig.getUrl());

                GifImageView gifImageView = i == firstPosition ? holder.gifView1 : holder.gifView2;
                // Each bind starts a fresh download thread and stores it as the view's tag, which
                // the download callback checks so a recycled view ignores its older request.
                GifPreviewThread gifPreviewThread = new GifPreviewThread(urlConfig.defaultUrl, gifImageView);
                gifImageView.setTag(gifPreviewThread);
                gifPreviewThread.start();
                RelativeLayout relativeLayoutItem = i == firstPosition ? holder.itemLayout1 : holder.itemLayout2;
                // Set visible on every bind because a recycled holder may have had its second slot
                // hidden for a one-style last page.
                relativeLayoutItem.setVisibility(View.VISIBLE);
                View selector = i == firstPosition ? holder.selectorView1 : holder.selectorView2;
                RelativeLayout relativeLayoutRound = i == firstPosition ? holder.roundCornerLayout1 : holder.roundCornerLayout2;
                // The selected style is drawn at full scale and all others at 0.9, so the
                // selection looks larger even without the animation.
                if (selectedIndex == i) {
                    relativeLayoutItem.setSelected(true);
                    relativeLayoutRound.setScaleX(1f);
                    relativeLayoutRound.setScaleY(1f);
                    selector.setScaleX(1f);
                    selector.setScaleY(1f);
                } else {
                    relativeLayoutItem.setSelected(false);
                    relativeLayoutRound.setScaleX(0.9f);
                    relativeLayoutRound.setScaleY(0.9f);
                    selector.setScaleX(0.9f);
                    selector.setScaleY(0.9f);
                }
                relativeLayoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The previous selection is remembered so its tile can be shrunk back
                        // after the new one is chosen.
                        int lastIndex = selectedIndex;
                        // Walks up from the tapped slot to the page's item view, whose adapter
                        // position is the page index.
                        View childView = ScanUtils.findLlParent(v);
                        if (childView == null) {
                            return;
                        }
                        int childPosition = pageView.getChildAdapterPosition(childView);
                        if (childPosition < 0) {
                            return;
                        }
                        MotionViewHolder holder = (MotionViewHolder) pageView.findViewHolderForAdapterPosition(childPosition);
                        if (holder == null) {
                            return;
                        }
                        // The tapped view is one of the two slot layouts, so comparing it with
                        // itemLayout1 picks slot 1 or slot 2 for all three views.
                        final RelativeLayout relativeLayoutItem = v == holder.itemLayout1 ? holder.itemLayout1 : holder.itemLayout2;
                        final RelativeLayout relativeLayoutRound = v == holder.itemLayout1 ? holder.roundCornerLayout1 : holder.roundCornerLayout2;
                        final View selector = v == holder.itemLayout1 ? holder.selectorView1 : holder.selectorView2;
                        relativeLayoutItem.setSelected(true);
                        // Grows the tapped tile from the unselected 0.9 scale to full size over 80
                        // ms.
                        ValueAnimator va = ValueAnimator.ofFloat(0.9f, 1f);

                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float val = (Float) animation.getAnimatedValue();
                                relativeLayoutRound.setScaleX(val);
                                relativeLayoutRound.setScaleY(val);
                                selector.setScaleX(val);
                                selector.setScaleY(val);
                            }
                        });
                        va.setDuration(80L);
                        va.start();
                        // Page index times two plus the slot gives the style index: tapping the
                        // second slot on page 1 selects 3.
                        selectedIndex = childPosition * 2 + (v == holder.itemLayout1 ? 0 : 1);
                        // The previous style's page is lastIndex / 2 and its slot is lastIndex %
                        // 2, so lastIndex 3 maps to page 1, slot 2. If that page is not currently
                        // bound, the holder is null and onBindViewHolder later draws it small from
                        // selectedIndex.
                        childPosition = lastIndex / 2;
                        if (lastIndex != selectedIndex) {
                            holder = (MotionViewHolder) pageView.findViewHolderForAdapterPosition(childPosition);
                            if (holder != null) {
                                int r = lastIndex % 2;
                                RelativeLayout lastItemLayout = r == 0 ? holder.itemLayout1 : holder.itemLayout2;
                                View lastSelector = r == 0 ? holder.selectorView1 : holder.selectorView2;
                                RelativeLayout lastRoundLayout = r == 0 ? holder.roundCornerLayout1 : holder.roundCornerLayout2;
                                lastRoundLayout.setScaleX(0.9f);
                                lastRoundLayout.setScaleY(0.9f);
                                lastSelector.setScaleX(0.9f);
                                lastSelector.setScaleY(0.9f);
                                lastItemLayout.setSelected(false);
                            }
                        }
                    }
                });
            }
        }

        final class MotionViewHolder extends RecyclerView.ViewHolder {

            private GifImageView gifView1;
            private TextView titleView1;

            private GifImageView gifView2;
            private TextView titleView2;

            View selectorView1;
            View selectorView2;

            RelativeLayout itemLayout1;
            RelativeLayout itemLayout2;

            RelativeLayout roundCornerLayout1;
            RelativeLayout roundCornerLayout2;

            /**
             * Looks up both slots' views once so binding and click handling can switch between
             * them by slot.
             */
            private MotionViewHolder(@NonNull View itemView) {
                super(itemView);
                this.gifView1 = itemView.findViewById(R.id.giftView1);
                this.titleView1 = itemView.findViewById(R.id.tv_title1);
                this.selectorView1 = itemView.findViewById(R.id.v_selector1);
                this.gifView2 = itemView.findViewById(R.id.giftView2);
                this.titleView2 = itemView.findViewById(R.id.tv_title2);
                this.selectorView2 = itemView.findViewById(R.id.v_selector2);
                this.itemLayout1 = itemView.findViewById(R.id.rl_one);
                this.itemLayout2 = itemView.findViewById(R.id.rl_two);
                this.roundCornerLayout1 = itemView.findViewById(R.id.rlRoundCornerOne);
                this.roundCornerLayout2 = itemView.findViewById(R.id.rlRoundCornerTwo);
            }
        }
    }


    // Loads the picture and scales it to fit inside the preview area.
    private void refreshPreviewBitmap() {
        Bitmap tmp;
        int scaleWidth;
        // Decodes the picture for the current preview bounds; if decoding yields null, the field
        // stays null and the caller skips showing it.
        this.previewBitmap = ImageUtils.decodeBitmapFill(sourcePath, previewWidth, previewHeight);
        tmp = this.previewBitmap;
        if (tmp == null) {
            return;
        }
        // Compares the picture's aspect ratio with the preview's to choose the limiting side. With
        // a 1000×800 preview (ratio 1.25), a 1200×600 picture (ratio 2) is limited by width, so
        // the width is 1000; a 600×1200 picture (ratio 0.5) is limited by height, so the width is
        // 800 × 0.5 = 400.
        float sizeScale = tmp.getWidth() * 1f / tmp.getHeight();
        if (sizeScale > previewWidth * 1f / previewHeight) {
            scaleWidth = previewWidth;
        } else {
            scaleWidth = (int) (previewHeight * sizeScale);
        }
        tmp = this.previewBitmap;
        // The bitmap is only rescaled when its width differs from the target, avoiding a needless
        // copy.
        if (tmp != null && scaleWidth != tmp.getWidth()) {
            tmp = ImageUtils.scaleBitmapToWidth(this.previewBitmap, scaleWidth);
            this.previewBitmap = tmp;
        }
    }

    /**
     * Sizes the image view to the bitmap's pixel dimensions so the view wraps the already scaled
     * picture.
     */
    private void showPreviewBitmap(Bitmap bitmap) {
        previewImage.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        params.width = bitmap.getWidth();
        params.height = bitmap.getHeight();
        previewImage.setLayoutParams(params);
        previewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Static with a weak reference so queued messages do not keep a closed activity alive;
     * messages that arrive after the activity is destroyed are dropped.
     */
    public static final class MotionHandler extends Handler {

        private WeakReference<MotionActivity> activityRef;

        private MotionHandler(MotionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MotionActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                // Generation succeeded: opens the result screen with request code 0, which
                // onActivityResult uses to set handleOver.
                case 0: {
                    activity.progressDialog.dismiss();
                    Intent viewResult = new Intent(activity, MotionResultActivity.class);
                    String videoPath = (String) msg.obj;
                    viewResult.putExtra("path", videoPath);
                    activity.startActivityForResult(viewResult, 0);
                    activity.overridePendingTransition(0, 0);
                    break;
                }
                case 1:
                // Both failure paths dismiss both dialogs, since either one may be showing, and
                // fall back to a fixed text when the exception had no message.
                case 3:
                    activity.progressDialog.dismiss();
                    activity.loadingDialog.dismiss();
                    String errMsg = (String) msg.obj;
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = "未知异常";
                    }
                    new WarningDialog(activity, "", errMsg, activity.getString(R.string.warning_i_know), "").show();
                    break;
                case 2: {
                    // Built only here, after the loader thread has finished filling motionItems.
                    activity.adapter = activity.new MotionAdapter();
                    activity.pageView.setAdapter(activity.adapter);
                    int dotVisibility;
                    int itemCount = activity.adapter.getItemCount();

                    // A single page gets no dots; the page listener's bounds check relies on that.
                    if (itemCount <= 1) {
                        dotVisibility = View.GONE;
                        activity.dotsLayout.setVisibility(dotVisibility);
                    } else {
                        dotVisibility = View.VISIBLE;
                        activity.dotsLayout.setVisibility(dotVisibility);

                        for (int i = 0; i < itemCount; i++) {
                            int tempColor = -5592406;
                            int normColor = -12303292;
                            // Each dot gets its own selector that changes with the selected state,
                            // sized 6 dp square with a 10 dp gap before every dot except the
                            // first.
                            StateListDrawable state = ImageUtils.createOvalSelector(tempColor, normColor, android.R.attr.state_selected);

                            ImageView pointView = new ImageView(activity);
                            ViewUtil.setBackground(pointView, state);
                            activity.dotsLayout.addView(pointView);

                            LinearLayout.LayoutParams layoutParams =
                                    (LinearLayout.LayoutParams) pointView.getLayoutParams();
                            layoutParams.width = DeviceUtils.dpToPx(6.0F);
                            layoutParams.height = layoutParams.width;
                            if (i != 0) {
                                layoutParams.leftMargin = DeviceUtils.dpToPx(10.0F);
                            } else {
                                layoutParams.leftMargin = 0;
                            }
                        }

                        // The first dot starts selected, matching the page listener's starting
                        // page of 0.
                        activity.dotsLayout.getChildAt(0).setSelected(true);
                    }
                    MotionActivity motionActivity = activity;
                    // On success the loading dialog is only dismissed at this point, after the
                    // adapter and dots exist.
                    motionActivity.loadingDialog.dismiss();
                }
            }
        }
    }
}
