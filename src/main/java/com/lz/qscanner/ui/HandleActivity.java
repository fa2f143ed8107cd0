/*
 * Shows the scanned pages from FileDao in a horizontal pager and lets the user edit, share, save
 * or send the visible page to recognition. Every tool reads its page from
 * layoutManager.findFirstVisibleItemPosition(). Several tools first call showPreProcessWarning,
 * which may ask for confirmation before an edit that discards signatures, a watermark or a doodle.
 * Heavy work runs on plain Threads or on the two-thread pool: it changes the shared ScanProcess
 * objects in pages, saves through FileDao and posts view updates back with runOnUiThread. Crop,
 * filter and adjust saves and share exports hold the StringUtils.IS_OVER_ACTION lock. Editors
 * launched for a result report back through onActivityResult by request code, and leaving with
 * dataChanged set broadcasts ACTION_HAS_HANDLED.
 */
package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageFilterFactory;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ViewUtil;
import com.obvetro.util.ZipArchiver;
import com.obvetro.widget.AdjustCloseListener;
import com.obvetro.widget.AdjustOkListener;
import com.obvetro.widget.AdjustPopup;
import com.obvetro.widget.AdjustSeekListener;
import com.obvetro.widget.CardTypeDialog;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.FilterDialog;
import com.obvetro.widget.IVCrop;
import com.obvetro.widget.IVProgressBar;
import com.obvetro.widget.PageRecyclerViewH;
import com.obvetro.widget.ReceiptTypeDialog;
import com.obvetro.widget.RecognizeTypeDialog;
import com.obvetro.widget.RemoveWatermarkDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.WhRatioDialog;
import com.obvetro.widget.zoom.PhotoView;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AdjustItem;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.CardItem;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ReceiptItem;
import com.lz.qscanner.model.RecognizeItem;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.json.JSONArray;

public class HandleActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Horizontal manager for pageRecycler. Its first visible position is read throughout as the
     * index into pages, so a tool acts on whatever page is on screen at the moment that read
     * happens.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy. It stays
     * null when onCreate finishes early for an empty page list, which is why onDestroy checks it
     * before unregistering.
     */
    private RefreshReceiver refreshReceiver;
    /**
     * Main-thread handler that RefreshReceiver signals with message 0 after a payment succeeds; it
     * reaches the activity only through a weak reference.
     */
    private RefreshHandler refreshHandler;
    /**
     * Two fixed worker threads used for page decoding in the adapter, for zip and image sharing,
     * and for saves started from the watermark dialog. It is shut down in onDestroy and, like the
     * receiver, stays null if onCreate returns early.
     */
    private ExecutorService threadPool;
    /**
     * Shows the current page as position plus one over the page count, for example 3/5 for adapter
     * position 2 of five pages.
     */
    private TextView pageIndicator;
    /**
     * Tool identifiers passed to showPreProcessWarning, which uses them to decide which signature,
     * watermark and doodle warnings apply. The rotate button passes WH_RATIO, so rotating warns
     * about signatures only when the page has crop points.
     */
    public static final class ToolMode
    {
        public static final int CUT = 1;// 裁剪
        public static final int FILTER = 2;// 滤镜
        public static final int ADJUST = 3;// 调整
        public static final int SIGN = 4;// 签名
        public static final int WATERMARK = 5;// 水印
        public static final int WH_RATIO = 6;
        public static final int EXPORT = 7;
    }
    /**
     * Top and bottom toolbars. Crop mode hides both, leaving crop mode shows them again, and a tap
     * on a page photo toggles them together.
     */
    LinearLayout topLayout;
    LinearLayout bottomLayout;
    /**
     * Crop-mode bar holding the full, return and ok buttons; it is visible only while cropView is
     * shown.
     */
    private LinearLayout menuLayout;
    /**
     * Its selected state records which corner set the crop view starts from: set when corners
     * cover the whole image, cleared when they come from detection or a saved crop.
     */
    private ImageView fullButton;
    private ImageView cutButton;
    private ImageView okButton;
    /**
     * Corner editor shown only in crop mode. CropThread loads a decoded bitmap and starting
     * corners into it, and CropApplyThread reads the corners back and compares them against the
     * original image size.
     */
    private IVCrop cropView;
    private PageAdapter pageAdapter;
    PageRecyclerViewH pageRecycler;
    /**
     * Loaded once in onCreate and shared by the adapter and the worker threads. Deleting a page
     * removes its entry, so every later position shifts down by one.
     */
    List<ScanProcess> pages;
    private IVProgressBar progressBar;
    /**
     * Drawing area for page bitmaps: width is the screen width, height the root layout height.
     * Both stay 0 until the first global layout, which is why the adapter is attached only after
     * they are set.
     */
    int containerWidth;
    int containerHeight;
    /**
     * Live preview surface for the adjust tool; it stays GONE except while the adjust popup is
     * open.
     */
    private GPUImageView gpuImageView;
    /**
     * Set by edits; when true, leaving through onBackPressed broadcasts ACTION_HAS_HANDLED before
     * finishing.
     */
    private boolean dataChanged = false;
    /**
     * Remaining OCR count, written by ScanCountThread on its own thread. It is fetched at start,
     * after a payment broadcast, and again after being zeroed when an OCR crop reports handleOver.
     */
    private int scanCount;

    /**
     * Loads the opencv_java4 native library once, when the class is first loaded. A link failure
     * is printed and logged and then swallowed, so the class still loads.
     */
    static
    {
        // load opencv
        try
        {
            System.loadLibrary("opencv_java4");
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    /**
     * Loads the pages, picks the start page, registers the payment receiver and wires every
     * button. The adapter is not created here; it is set in the first global layout callback once
     * the container size is known.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle);

        Intent intent = getIntent();
        // The origin extra is required, since it is compared without a null check. Coming from
        // FolderActivity lists the files of folder dirId; any other origin lists the unhandled
        // files instead.
        int dirId = intent.getIntExtra("dirId", 0);
        String origin = intent.getStringExtra("origin");
        FileDao dao = new FileDao(this);
        dao.open();
        if (origin.equals(FolderActivity.class.getName()))
        {
            pages = dao.listFiles(dirId, false);
        }
        else
        {
            pages = dao.listUnhandledFiles();
        }
        // An id of -1, or an id not found among the pages, leaves the start page at 0; otherwise
        // the first page whose processId matches becomes the start page.
        int id = intent.getIntExtra("id", -1);
        int initIndex = 0;
        if (id != -1 && pages != null)
        {
            for (int i = 0; i < pages.size(); i++)
            {
                if (pages.get(i).processId == id)
                {
                    initIndex = i;

                    break;
                }
            }
        }
        dao.close();

        // With no pages there is nothing to show, so the activity finishes before the thread pool
        // and receiver exist. From here on pages holds at least one entry.
        if (pages == null || pages.size() <= 0)
        {
            CustomToast.showToast(getString(R.string.customtoast_no_data));
            finish();
            return;
        }

        threadPool = Executors.newFixedThreadPool(2);
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MemberActivity.PAY_SUCCESS_ACTION);
        // From Android O on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // sent by other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(refreshReceiver, filter);
        }
        refreshHandler = new RefreshHandler(this);

        // The adjust preview and the crop editor both start hidden, leaving the pager as the only
        // visible page view.
        gpuImageView = findViewById(R.id.gpuimage);
        gpuImageView.setVisibility(View.GONE);
        cropView = findViewById(R.id.cropIV);
        cropView.setVisibility(View.GONE);

        pageRecycler = findViewById(R.id.pageRecyclerViewH);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageRecycler.setLayoutManager(layoutManager);

        // Both calls use initIndex so the pager starts on the requested page; the indicator text
        // is set to match further down.
        pageRecycler.scrollToPosition(initIndex);
        pageRecycler.setCurrentItem(initIndex);

        pageRecycler.setCustomListener(new PageRecyclerViewH.CustomListener()
        {
            @Override
            public void onLoadMore(boolean isNeed)
            {
            }

            // Runs whenever the pager settles on a page, turning the 0-based position into 1-based
            // text over the current page count.
            @Override
            public void onPageChange(int pos)
            {
                pageIndicator.setText((pos + 1) + "/" + pages.size());
            }
        });

        pageIndicator = findViewById(R.id.tv_dot);
        if (pages.size() <= 0)
        {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
        else
        {
            pageIndicator.setText((initIndex + 1) + "/" + pages.size());
        }

        topLayout = findViewById(R.id.ll_top);
        bottomLayout = findViewById(R.id.ll_bot);

        menuLayout = findViewById(R.id.ll_menu2);
        menuLayout.setVisibility(View.GONE);
        fullButton = findViewById(R.id.iv_full);
        // The full button swaps between its on and off images through its selected state, which
        // both onClick and CropThread set.
        StateListDrawable fullDrawable = ImageUtils.createBitmapSelector(0xFFFFFFFF, R.drawable.camera_cut_on, R.drawable.camera_cut_off, android.R.attr.state_selected);
        fullButton.setImageDrawable(fullDrawable);
        fullButton.setOnClickListener(this);
        // Each remaining top-bar button gets a pressed-state selector built from the same image
        // for both states, and routes its click to onClick by view id.
        ImageView returnButton = findViewById(R.id.iv_return);
        StateListDrawable bitmapDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed);
        returnButton.setImageDrawable(bitmapDrawable);
        returnButton.setOnClickListener(this);
        okButton = findViewById(R.id.iv_ok);
        StateListDrawable okDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed);
        okButton.setImageDrawable(okDrawable);
        okButton.setOnClickListener(this);

        ImageView closeButton = findViewById(R.id.iv_close);
        StateListDrawable closeDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.camera_close, R.drawable.camera_close, android.R.attr.state_pressed);
        closeButton.setImageDrawable(closeDrawable);
        closeButton.setOnClickListener(this);
        ImageView deleteButton = findViewById(R.id.iv_delete);
        StateListDrawable deleteDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_delete, R.drawable.handle_delete, android.R.attr.state_pressed);
        deleteButton.setImageDrawable(deleteDrawable);
        deleteButton.setOnClickListener(this);
        ImageView rotateButton = findViewById(R.id.iv_rotate);
        StateListDrawable rotateDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_rotate, R.drawable.handle_rotate, android.R.attr.state_pressed);
        rotateButton.setImageDrawable(rotateDrawable);
        rotateButton.setOnClickListener(this);
        ImageView wRatioButton = findViewById(R.id.iv_wh);
        StateListDrawable wRatioDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_w_h_ratio, R.drawable.handle_w_h_ratio, android.R.attr.state_pressed);
        wRatioButton.setImageDrawable(wRatioDrawable);
        wRatioButton.setOnClickListener(this);
        ImageView doodleButton = findViewById(R.id.iv_doodle);
        StateListDrawable doodleDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_doodle, R.drawable.handle_doodle, android.R.attr.state_pressed);
        doodleButton.setImageDrawable(doodleDrawable);
        doodleButton.setOnClickListener(this);
        ImageView shareButton = findViewById(R.id.iv_share);
        StateListDrawable shareDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_share, R.drawable.handle_share, android.R.attr.state_pressed);
        shareButton.setImageDrawable(shareDrawable);
        shareButton.setOnClickListener(this);
        ImageView downloadButton = findViewById(R.id.iv_save);
        StateListDrawable saveDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_save, R.drawable.handle_save, android.R.attr.state_pressed);
        downloadButton.setImageDrawable(saveDrawable);
        downloadButton.setOnClickListener(this);

        // bot
        cutButton = findViewById(R.id.iv_cut);
        // Each bottom tool pairs an icon, a label whose color dims while pressed, and a
        // surrounding LinearLayout. Only the layout gets the click listener, so onClick sees the
        // ll_ ids for these tools.
        StateListDrawable cutDrawable = ImageUtils.createBitmapSelector(0x00FFFFFF, R.drawable.handle_cut, R.drawable.handle_cut, android.R.attr.state_pressed);
        cutButton.setImageDrawable(cutDrawable);
        TextView cutTextView = findViewById(R.id.tv_cut);
        ColorStateList cutColorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        cutTextView.setTextColor(cutColorStateList);
        final LinearLayout cutCoverLayout = findViewById(R.id.ll_cut);
        cutCoverLayout.setOnClickListener(this);

        ImageView filterButton = findViewById(R.id.iv_filter);
        StateListDrawable filterDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_filter, R.drawable.handle_filter, android.R.attr.state_pressed);
        filterButton.setImageDrawable(filterDrawable);
        TextView filterTextView = findViewById(R.id.tv_filter);
        ColorStateList filterColorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        filterTextView.setTextColor(filterColorStateList);
        LinearLayout filterCoverLayout = findViewById(R.id.ll_filter);
        filterCoverLayout.setOnClickListener(this);

        ImageView adjustButton = findViewById(R.id.iv_adjust);
        StateListDrawable adjustButtonDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_adjust, R.drawable.handle_adjust, android.R.attr.state_pressed);
        adjustButton.setImageDrawable(adjustButtonDrawable);
        TextView adjustTextView = findViewById(R.id.tv_adjust);
        ColorStateList adjustColorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        adjustTextView.setTextColor(adjustColorStateList);
        LinearLayout adjustCoverLayout = findViewById(R.id.ll_adjust);
        adjustCoverLayout.setOnClickListener(this);

        final ImageView signButton = findViewById(R.id.iv_sign);
        StateListDrawable signDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_signature, R.drawable.handle_signature, android.R.attr.state_pressed);
        signButton.setImageDrawable(signDrawable);
        TextView signTextView = findViewById(R.id.tv_sign);
        ColorStateList signColorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        signTextView.setTextColor(signColorStateList);
        LinearLayout signCoverLayout = findViewById(R.id.ll_sign);
        signCoverLayout.setOnClickListener(this);

        ImageView waterMarkButton = findViewById(R.id.iv_water);
        StateListDrawable waterMarkDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_watermark, R.drawable.handle_watermark, android.R.attr.state_pressed);
        waterMarkButton.setImageDrawable(waterMarkDrawable);
        TextView waterMarkTextView = findViewById(R.id.tv_water);
        ColorStateList waterMarkColorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        waterMarkTextView.setTextColor(waterMarkColorStateList);
        LinearLayout markCoverLayout = findViewById(R.id.ll_water);
        markCoverLayout.setOnClickListener(this);

        ImageView ocrButton = findViewById(R.id.iv_ocr);
        StateListDrawable ocrDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_ocr, R.drawable.handle_ocr, android.R.attr.state_pressed);
        ocrButton.setImageDrawable(ocrDrawable);
        // The OCR tool shows its VIP badge here, and the remaining OCR count is fetched in the
        // background at start.
        ImageView ocrVipImageView = findViewById(R.id.iv_vipocr);
        ocrVipImageView.setVisibility(View.VISIBLE);
        new ScanCountThread().start();
        TextView ocrTextView = findViewById(R.id.tv_ocr);
        ColorStateList ocrColorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        ocrTextView.setTextColor(ocrColorStateList);
        LinearLayout ocrCoverLayout = findViewById(R.id.ll_ocr);
        ocrCoverLayout.setOnClickListener(this);

        progressBar = findViewById(R.id.customPb);
        progressBar.setVisibility(View.GONE);

        final RelativeLayout rootLayout = findViewById(R.id.rl_parent);
        // Runs once: the listener removes itself on the first layout, records the container size
        // and only then creates and attaches the adapter. Page decoding therefore never starts
        // against a zero size.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ViewUtil.removeOnGlobalLayoutListener(rootLayout, this);
                containerHeight = rootLayout.getHeight();
                containerWidth = DeviceUtils.getScreenWidth();
                pageAdapter = new PageAdapter();
                pageRecycler.setAdapter(pageAdapter);
            }
        });

        // Tool labels use size 12 on high-density screens and 13 otherwise.
        boolean higher = DeviceUtils.isHighDensity();
        ocrTextView.setTextSize(higher ? 12 : 13);
        signTextView.setTextSize(higher ? 12 : 13);
        waterMarkTextView.setTextSize(higher ? 12 : 13);
        cutTextView.setTextSize(higher ? 12 : 13);
        filterTextView.setTextSize(higher ? 12 : 13);
        adjustTextView.setTextSize(higher ? 12 : 13);
    }
    /**
     * Also reached from the close button and after the last page is deleted. The
     * ACTION_HAS_HANDLED broadcast goes out only when dataChanged is set; the activity finishes
     * either way.
     */
    @Override
    public void onBackPressed()
    {
        if (dataChanged)
        {
            sendBroadcast(new Intent("ACTION_HAS_HANDLED"));
        }

        finish();
    }
    /**
     * Routes results by request code: 0 sign, 1 OCR, 2 watermark, 3, 5, 6 and 7 other
     * recognitions, 4 the permission settings screen, 8 the picture editor. Each result is applied
     * to the page visible now, read again from the layout manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 0:// AddSignActivity
                if (resultCode == RESULT_OK)
                {
                    // dataChanged is set before the position check, so it stays set even when the
                    // position is out of range and nothing else is updated.
                    dataChanged = true;
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    if (pos < 0 || pos > pages.size() - 1)
                    {

                        return;
                    }

                    ScanProcess page = pages.get(pos);
                    FileDao dao = new FileDao(HandleActivity.this);
                    dao.open();
                    // The sign screen saved its result itself, so the record is read back from the
                    // database. The in-memory page takes the new crop path, signs and flags only
                    // when the stored crop path is non-empty, and keeps its own crop ratio.
                    ScanProcess temp = dao.getFileById(pages.get(pos).processId);
                    String cropPath = temp.cropPath;
                    if (!TextUtils.isEmpty(cropPath))
                    {
                        page.setCrop(cropPath, page.cropRatio);
                        page.signs=temp.signs;
                        page.synced=temp.synced;
                        page.uploaded=temp.uploaded;
                    }
                    dao.close();

                    // Rebinding the item makes the adapter load its image again from the updated
                    // page.
                    pageAdapter.notifyItemChanged(pos);
                }

                break;
            case 1:// BDCropActivity ocr
                if (resultCode == RESULT_OK)
                {
                    if (data == null)
                    {

                        return;
                    }

                    // handleOver zeroes scanCount and fetches the remaining OCR count again.
                    boolean handleOver = data.getBooleanExtra("handleOver", false);
                    if (handleOver)
                    {
                        scanCount = 0;
                        new ScanCountThread().start();
                    }

                    // Either flag copies the returned crop points, crop file and OCR text into the
                    // visible page in memory; nothing is written to the database here.
                    if (data.getBooleanExtra("needRefresh", false) || handleOver)
                    {
                        ScanProcess process = (ScanProcess)data.getSerializableExtra("scanProcess");
                        int selectedIndex = layoutManager.findFirstVisibleItemPosition();
                        if (selectedIndex >= 0 && selectedIndex <= pages.size() - 1)
                        {
                            if (process != null)
                            {
                                ScanProcess pos = pages.get(selectedIndex);
                                pos.points = process.getPoints();
                                pos.setCrop(process.cropPath, process.cropRatio);
                                pos.setOcrJson(process.ocrContent);
                                pageAdapter.notifyItemChanged(selectedIndex);
                            }
                        }
                        dataChanged = true;
                    }
                }

                return;
            case 2:// AddWaterActivity
                if (resultCode == RESULT_OK)
                {
                    // The watermark screen wrote the new handle file itself. uploaded is set so
                    // showPreProcessWarning adds its watermark hint later, and the stored
                    // handlePath replaces the in-memory one when present, keeping handleScale.
                    dataChanged = true;
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    if (pos < 0 || pos > pages.size() - 1)
                    {

                        return;
                    }

                    ScanProcess page = pages.get(pos);
                    page.uploaded = true;
                    FileDao dao = new FileDao(HandleActivity.this);
                    dao.open();
                    String handlePath = dao.getFileById(pages.get(pos).processId).handlePath;
                    if (!TextUtils.isEmpty(handlePath))
                    {
                        page.updateHandlePath(handlePath, false, page.handleScale);
                    }
                    dao.close();

                    pageAdapter.notifyItemChanged(pos);

                }

                return;
            // Table, card, receipt and object recognitions share one path: besides points and crop
            // file, the page takes the returned extension, but no OCR text.
            case 3:// BDCropActivity table
            case 5:// BDCropActivity card
            case 6:// BDCropActivity receipt
            case 7:// BDCropActivity object
                if (resultCode == RESULT_OK)
                {
                    if (data == null)
                    {
                        return;
                    }

                    boolean handleOver = data.getBooleanExtra("handleOver", false);
                    if (data.getBooleanExtra("needRefresh", false) || handleOver)
                    {
                        ScanProcess process = (ScanProcess)data.getSerializableExtra("scanProcess");
                        int pos = layoutManager.findFirstVisibleItemPosition();
                        if (pos >= 0 && pos <= pages.size() - 1 && process != null)
                        {
                            ScanProcess page = pages.get(pos);
                            page.points = process.getPoints();
                            page.setCrop(process.cropPath, process.cropRatio);
                            page.extension = process.extension;
                            pageAdapter.notifyItemChanged(pos);
                        }
                        dataChanged = true;
                    }
                }

                return;
            // Code 4 is the code the permission requests in this class use; returning from the
            // settings screen hands control back to PermissionHelper.
            case 4:
                PermissionHelper.onSettingsResult(this, requestCode);

                return;
            case 8:// PictureEditActivity
                if (resultCode == RESULT_OK && data != null)
                {
                    // The editor writes to savePath, which PictureEditThread set to the same path
                    // as its input.
                    String savePath = data.getStringExtra("savePath");
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    if (pos < 0)
                    {

                        return;
                    }
                    ScanProcess page = pages.get(pos);
                    String oldSize = ImageUtils.getImageSizeString(page.handlePath);
                    int oldWidth = ImageUtils.getImageWidth(oldSize);
                    String newSize = ImageUtils.getImageSizeString(savePath);
                    int newWidth = ImageUtils.getImageWidth(newSize);
                    // A size that cannot be read aborts without saving or setting dataChanged.
                    if (oldWidth <= 0 || newWidth <= 0)
                    {

                        return;
                    }
                    // handleScale is recomputed so width divided by scale stays constant. Example:
                    // an old handle 2000 wide with handleScale 0.5 gives containerScale 4000; an
                    // edited image 1000 wide then gets handleScale 1000 / 4000 = 0.25.
                    float containerScale = oldWidth * 1.0f / page.handleScale;
                    page.updateHandlePath(savePath, false, newWidth / containerScale);
                    page.synced = true;

                    // Unlike the other results, this one is saved here; synced was set just above,
                    // so showPreProcessWarning adds its doodle hint for this page afterwards.
                    FileDao dao = new FileDao(this);
                    dao.open();
                    dao.updateHandled(page);
                    dao.close();

                    pageAdapter.notifyItemChanged(pos);
                    dataChanged = true;
                }

                return;
            default:

                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4, used by the storage permission prompts, is forwarded to
        // PermissionHelper.
        if (requestCode == 4)
        {
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
        }
    }

    @Override
    public void onDestroy()
    {
        // Undoes the registration made in onCreate on the same application context. shutdown lets
        // already submitted tasks finish but accepts no new ones.
        super.onDestroy();

        if (refreshReceiver != null)
        {
            getApplicationContext().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }

        if (threadPool != null)
        {
            threadPool.shutdown();
            threadPool = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches every toolbar click by view id. Most tools first resolve the visible page and
        // return quietly when there is none or its original image size cannot be read.
        int id = v.getId();
        // Only the width-height ratio tool uses this, to hold the bitmap on screen when its dialog
        // opens.
        Bitmap usedBitmap;
        switch (id)
        {
            case R.id.iv_close:
                onBackPressed();

                return;
            case R.id.iv_delete:// delete
            {
                // The listener is attached after show(), which works because it is read only when
                // a button is tapped. The position is read at confirm time, so the page deleted is
                // the one visible then.
                WarningDialog delDialog = new WarningDialog(HandleActivity.this, "", getString(R.string.warning_del_pic), getString(R.string.warning_ok), getString(R.string.warning_cancel));
                delDialog.show();
                delDialog.listener = new WarningDialog.ButtonListener()
                {
                    @Override
                    public void onOk()
                    {
                        int position = layoutManager.findFirstVisibleItemPosition();
                        if (position < 0)
                        {

                            return;
                        }

                        ScanProcess toDelete = pages.get(position);

                        pages.remove(position);
                        if (pages.size() > 0)
                        {
                            // The indicator clamps to the new size. Example: deleting position 2
                            // of three pages leaves two, and min(3, 2) shows 2/2.
                            pageIndicator.setText(Math.min(position + 1, pages.size()) + "/" + pages.size());
                        }
                        FileDao dao = new FileDao(HandleActivity.this);
                        dao.open();
                        // The record is only marked deleted in the database, while the in-memory
                        // entry is removed outright.
                        dao.markDeleted(toDelete.processId);
                        dao.close();

                        pageAdapter.notifyItemRemoved(position);
                        dataChanged = true;

                        // Removing the last page leaves through onBackPressed, which broadcasts
                        // because dataChanged was just set.
                        if (pages.size() == 0)
                        {
                            onBackPressed();
                        }
                    }

                    @Override
                    public void onCancel()
                    {

                    }
                };

                return;
            }
            case R.id.iv_doodle:// doodle
                // Opens the picture editor after making sure a handle image exists; see
                // PictureEditThread.
                new PictureEditThread().start();

                return;
            case R.id.iv_full:
                // Toggles between whole-image corners (button selected) and freshly detected
                // corners (cleared). useSavedCorners is false here, so saved crop points are not
                // reused from this button.
                if (!v.isSelected())
                {
                    v.setSelected(true);
                    new CropThread(false, false).start();
                }
                else
                {
                    v.setSelected(false);
                    new CropThread(true, false).start();
                }

                return;
            case R.id.iv_ok:
                // Applies the corners now in the crop view to the visible page.
                new CropApplyThread().start();

                return;
            case R.id.iv_return:
                // Leaves crop mode without saving: the crop view is emptied and the normal page UI
                // comes back.
                cropView.setImageBitmap(null);
                cropView.setCornerPoints(null, 0, 0);
                cropView.reset();
                cropView.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                pageRecycler.setVisibility(View.VISIBLE);

                if (layoutManager.findFirstVisibleItemPosition() < 0)
                {
                    return;
                }

                return;
            case R.id.iv_rotate:// rotate
            {
                int rotatePos = layoutManager.findFirstVisibleItemPosition();
                if (rotatePos < 0)
                {
                    return;
                }

                ScanProcess toRotate = pages.get(rotatePos);
                String originSize = ImageUtils.getImageSizeString(toRotate.originPath);
                if (TextUtils.isEmpty(originSize))
                {

                    return;
                }

                // dataChanged is set before the warning, so it stays set even when the user
                // cancels.
                dataChanged = true;

                // WH_RATIO is passed for rotation, so the signature hint appears only when the
                // page has crop points.
                WarningDialog rotateWarningDialog = showPreProcessWarning(toRotate, ToolMode.WH_RATIO);
                if (rotateWarningDialog != null)
                {
                    rotateWarningDialog.listener = new WarningDialog.ButtonListener()
                    {
                        @Override
                        public void onOk()
                        {
                            new RotateThread().start();
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    };
                    rotateWarningDialog.show();

                    return;
                }

                new RotateThread().start();

                return;
            }
            case R.id.ll_cut: // cut
            {
                int idx = layoutManager.findFirstVisibleItemPosition();
                if (idx < 0)
                {

                    return;
                }

                final ScanProcess page = pages.get(idx);
                String originSizeString = ImageUtils.getImageSizeString(page.originPath);
                if (TextUtils.isEmpty(originSizeString))
                {
                    return;
                }

                // When the page has signatures, a watermark or a doodle to warn about, the crop
                // view opens only after confirmation; otherwise it opens at once.
                WarningDialog warningDialog = showPreProcessWarning(page, ToolMode.CUT);
                if (warningDialog != null)
                {
                    warningDialog.listener = new WarningDialog.ButtonListener()
                    {
                        @Override
                        public void onOk()
                        {
                            // The original's size is read again when the user confirms, and
                            // nothing opens if it can no longer be read.
                            String imageSizeString = ImageUtils.getImageSizeString(page.originPath);
                            if (TextUtils.isEmpty(imageSizeString))
                            {

                                return;
                            }

                            // A page with saved crop points opens on those points, scaled to the
                            // decoded bitmap; a page without points opens on corners covering the
                            // whole image.
                            new CropThread(page.getPoints() != null, true).start();
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    };
                    warningDialog.show();

                    return;
                }

                new CropThread(page.getPoints() != null, true).start();

                return;
            }
            case R.id.iv_share: // share
            {
                int shareIdx = layoutManager.findFirstVisibleItemPosition();
                if (shareIdx < 0)
                {

                    return;
                }
                final ScanProcess shareProcess = pages.get(shareIdx);
                String handleSizeString2 = ImageUtils.getImageSizeString(shareProcess.originPath);
                if (TextUtils.isEmpty(handleSizeString2))
                {

                    return;
                }
                // Option string ids and logos pair up by index; the cancel entry has logo 0.
                List<Integer> shares = new ArrayList<>();
                shares.add(R.string.share_as_pdf);
                shares.add(R.string.share_as_zip);
                shares.add(R.string.share_as_pic);
                shares.add(R.string.warning_cancel);
                List<Integer> logos = new ArrayList<>();
                logos.add(R.drawable.share_pdf);
                logos.add(R.drawable.share_zip);
                logos.add(R.drawable.share_photo);
                logos.add(0);
                final ShareDialog2 shareDialog = new ShareDialog2(this, shares, logos, false);
                shareDialog.listener = new ShareDialog2.OnOptionSelectedListener()
                {
                    @Override
                    public void onOptionSelected(int positionId, final ShareDialog2.ReduceOption shareType, String fileName)
                    {
                        switch (positionId)
                        {
                            case R.string.share_as_pdf:
                                // PDF export is handed to PdfActivity with only this page's id,
                                // plus the chosen quality name and file name.
                                Intent intent = new Intent(HandleActivity.this, PdfActivity.class);
                                ArrayList<Integer> ids = new ArrayList<>();
                                ids.add(shareProcess.processId);
                                intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", ids);
                                String quality = shareType.level.name();
                                intent.putExtra("EXTRA_STR_QUALITY", quality);
                                intent.putExtra("EXTRA_STR_FILE_NAME", fileName);
                                startActivity(intent);

                                break;
                            case R.string.share_as_zip:
                                // Zipping runs on the pool; the task builds the archive and then
                                // offers share targets.
                                threadPool.execute(new ZipShareThread(shareType, shareProcess, fileName));

                                return;
                            case R.string.share_as_pic:
                                // Image sharing first asks for the storage permissions under
                                // request code 4 and queues ImageShareThread only after they are
                                // granted.
                                PermissionHelper.requestPermissions(HandleActivity.this, 4, null, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        threadPool.execute(new ImageShareThread(shareType, shareProcess));
                                    }
                                }, null, new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});

                                break;
                            default:
                                break;
                        }
                    }
                };
                shareDialog.show();

                return;
            }
            case R.id.iv_save: // save
            {
                int saveIdx = layoutManager.findFirstVisibleItemPosition();
                if (saveIdx < 0)
                {
                    return;
                }
                String handleSizeS = ImageUtils.getImageSizeString(pages.get(saveIdx).originPath);
                if (TextUtils.isEmpty(handleSizeS))
                {
                    return;
                }

                String[] permissions = {
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
                };
                PermissionHelper.requestPermissions(HandleActivity.this, 4, null, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The save quota is checked before anything is written. A stored count of
                        // -1 with a limited remaining count, or nothing remaining, opens
                        // MemberActivity instead of saving. Example: count -1 with 5 remaining
                        // stores 0 and opens the member page; count 3 with 5 remaining goes on to
                        // save. A remaining count of Integer.MAX_VALUE lets a stored -1 through.
                        int saveCount = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                        int remainingCount = ScanUtils.getRemainingSnapshotCount();
                        if ((saveCount == -1 && remainingCount != Integer.MAX_VALUE) || remainingCount <= 0)
                        {
                            // With nothing remaining the stored count becomes 0; otherwise the
                            // branch is only reached with a stored -1, which the increment turns
                            // into 0.
                            if (remainingCount <= 0)
                            {
                                AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", 0);
                            }
                            else
                            {
                                saveCount++;
                                AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", saveCount);
                            }
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Intent intent = new Intent(HandleActivity.this, MemberActivity.class);
                                    // The member screen is told SAVE_PHOTO as the order source.
                                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.SAVE_PHOTO.name());
                                    startActivity(intent);
                                }
                            });

                            return;
                        }
                        // When the watermark tip applies, the save waits for that dialog, and
                        // paying and cancelling both queue SaveThread on the pool; without the
                        // tip, SaveThread starts directly.
                        if (ScanUtils.shouldShowWatermarkTip())
                        {
                            final RemoveWatermarkDialog removeWatermarkDialog = new RemoveWatermarkDialog(HandleActivity.this);
                            removeWatermarkDialog.show();
                            removeWatermarkDialog.listener = new RemoveWatermarkDialog.DialogCallback()
                            {
                                @Override
                                public void onPaySuccess()
                                {
                                    threadPool.execute(new SaveThread());
                                }

                                @Override
                                public void onCancel()
                                {
                                    threadPool.execute(new SaveThread());
                                }
                            };

                            return;
                        }
                        new SaveThread().start();
                    }
                }, null, permissions);

                return;
            }
            case R.id.ll_ocr: // ocr
            {
                int ocrIndex = layoutManager.findFirstVisibleItemPosition();
                if (ocrIndex < 0)
                {
                    return;
                }
                ScanProcess currentProcess = pages.get(ocrIndex);
                String imageSizeString = ImageUtils.getImageSizeString(currentProcess.originPath);
                if (TextUtils.isEmpty(imageSizeString))
                {
                    return;
                }
                List<Integer> completes = new ArrayList<>();
                completes.add(R.string.complete_recog_txt);
                completes.add(R.string.complete_recog_table);
                completes.add(R.string.complete_recog_pic);
                completes.add(R.string.complete_recog_card);
                completes.add(R.string.complete_recog_receipt);
                completes.add(R.string.warning_cancel);
                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.dialog_complete_ocr);
                icons.add(R.drawable.dialog_complete_excel);
                icons.add(R.drawable.dialog_complete_image);
                icons.add(R.drawable.dialog_complete_card);
                icons.add(R.drawable.dialog_complete_receipt);
                icons.add(0);
                // Recognition options pair with icons by index, as in the share dialog. Each
                // choice reads the visible position again when tapped, then opens BDCropActivity
                // with a crop type and request code: text 1, table 3, object 7, card 5, receipt 6.
                CompleteDialog completeDialog = new CompleteDialog(HandleActivity.this, completes, icons);
                completeDialog.listener = new CompleteDialog.CompleteListener()
                {
                    @Override
                    public void onItemClick(int positionId)
                    {
                        final int pos = layoutManager.findFirstVisibleItemPosition();
                        if (pos < 0)
                        {

                            return;
                        }
                        final ScanProcess page2 = pages.get(pos);
                        switch (positionId)
                        {
                            case R.string.complete_recog_txt:
                                Intent intent1 = new Intent(HandleActivity.this, BDCropActivity.class);
                                intent1.putExtra("scanProcess", page2);
                                intent1.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OCR.name());
                                startActivityForResult(intent1, 1);

                                return;
                            case R.string.complete_recog_table:
                                Intent intent2 = new Intent(HandleActivity.this, BDCropActivity.class);
                                intent2.putExtra("scanProcess", page2);
                                intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.TABLE.name());
                                startActivityForResult(intent2, 3);

                                return;
                            case R.string.complete_recog_pic:
                                // Object recognition first asks which kind of object, then passes
                                // both the OBJECT crop type and the chosen recognize type.
                                RecognizeTypeDialog recognizeTypeDialog = new RecognizeTypeDialog(HandleActivity.this);
                                recognizeTypeDialog.listener = new RecognizeTypeDialog.RecognizeTypeListener()
                                {
                                    @Override
                                    public void onRecognizeTypeSelected(RecognizeItem item)
                                    {
                                        Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                        intent.putExtra("scanProcess", page2);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OBJECT.name());
                                        intent.putExtra(BDRecognizeActivity.extraEnumType, item.recognizeType.name());
                                        startActivityForResult(intent, 7);
                                    }
                                };

                                // Showing the type dialog is guarded: an exception is printed and
                                // no choice is offered.
                                try
                                {
                                    if (recognizeTypeDialog.dialog != null)
                                    {
                                        recognizeTypeDialog.dialog.show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                return;
                            case R.string.complete_recog_card:
                                CardTypeDialog cardTypeDialog = new CardTypeDialog(HandleActivity.this);
                                cardTypeDialog.listener = new CardTypeDialog.CardTypeListener()
                                {
                                    @Override
                                    public void onCardSelected(CardItem item)
                                    {
                                        Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                        intent.putExtra("scanProcess", page2);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.CARD.name());
                                        intent.putExtra(BDCardActivity.extraEnumType, item.cardType.name());
                                        startActivityForResult(intent, 5);
                                    }
                                };

                                // Card recognition follows the object pattern, adding the chosen
                                // card type under BDCardActivity's extra key.
                                try
                                {
                                    if (cardTypeDialog.dialog != null)
                                    {
                                        cardTypeDialog.dialog.show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                return;
                            case R.string.complete_recog_receipt:
                                ReceiptTypeDialog receiptTypeDialog = new ReceiptTypeDialog(HandleActivity.this);
                                receiptTypeDialog.listener = new ReceiptTypeDialog.ReceiptTypeListener()
                                {
                                    @Override
                                    public void onReceiptSelected(ReceiptItem receiptItem)
                                    {
                                        Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                        intent.putExtra("scanProcess", page2);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RECEIPT.name());
                                        intent.putExtra(BDReceiptActivity.EXTRA_ENUM_TYPE, receiptItem.receiptType.name());
                                        startActivityForResult(intent, 6);
                                    }
                                };

                                // Receipt recognition follows the same pattern with the chosen
                                // receipt type.
                                try
                                {
                                    if (receiptTypeDialog.dialog != null)
                                    {
                                        receiptTypeDialog.dialog.show();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                return;
                            default:
                                break;
                        }

                    }
                };
                completeDialog.show();

                return;
            }
            case R.id.ll_water: // watermark
            {
                int waterIndex = layoutManager.findFirstVisibleItemPosition();
                if (waterIndex < 0)
                {

                    return;
                }
                final ScanProcess waterProcess = pages.get(waterIndex);
                String waterString = ImageUtils.getImageSizeString(waterProcess.originPath);
                if (TextUtils.isEmpty(waterString))
                {

                    return;
                }

                // Watermarking opens AddWaterActivity with request code 2, after confirmation when
                // the warning has something to list.
                WarningDialog waterWarningDialog = showPreProcessWarning(waterProcess, ToolMode.WATERMARK);
                if (waterWarningDialog != null)
                {
                    waterWarningDialog.listener = new WarningDialog.ButtonListener()
                    {
                        @Override
                        public void onOk()
                        {
                            Intent intent = new Intent(HandleActivity.this, AddWaterActivity.class);
                            intent.putExtra("EXTRA_SCANPROCESS", waterProcess);
                            startActivityForResult(intent, 2);
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    };
                    waterWarningDialog.show();

                    return;
                }

                Intent intent = new Intent(this, AddWaterActivity.class);
                intent.putExtra("EXTRA_SCANPROCESS", waterProcess);
                startActivityForResult(intent, 2);

                return;
            }
            case R.id.ll_sign: // sign
            {
                int signIndex = layoutManager.findFirstVisibleItemPosition();
                if (signIndex < 0)
                {

                    return;
                }

                final ScanProcess signProcess = pages.get(signIndex);
                String s = ImageUtils.getImageSizeString(signProcess.originPath);
                if (TextUtils.isEmpty(s))
                {

                    return;
                }

                // Signing opens AddSignActivity with request code 0, after confirmation when the
                // warning has something to list.
                WarningDialog signWarningDialog = showPreProcessWarning(signProcess, ToolMode.SIGN);
                if (signWarningDialog != null)
                {
                    signWarningDialog.listener = new WarningDialog.ButtonListener()
                    {
                        @Override
                        public void onOk()
                        {
                            Intent intent = new Intent(HandleActivity.this, AddSignActivity.class);
                            intent.putExtra("EXTRA_SCANPROCESS", signProcess);
                            startActivityForResult(intent, 0);
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    };
                    signWarningDialog.show();

                    return;
                }

                Intent intent2 = new Intent(this, AddSignActivity.class);
                intent2.putExtra("EXTRA_SCANPROCESS", signProcess);
                startActivityForResult(intent2, 0);

                return;
            }
            case R.id.iv_wh:
            {
                int idx2 = layoutManager.findFirstVisibleItemPosition();
                if (idx2 < 0)
                {

                    return;
                }

                final ScanProcess wRatioProcess = pages.get(idx2);
                String wSizeString = ImageUtils.getImageSizeString(wRatioProcess.originPath);
                if (TextUtils.isEmpty(wSizeString))
                {

                    return;
                }
                final int wChangedIndex = idx2;
                // The bitmap on screen for this page is captured before the dialog opens; a
                // missing, non-bitmap or recycled drawable gives null, which makes ScaleThread
                // skip resizing.
                PageAdapter.PageViewHolder whViewHolder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(wChangedIndex);
                Drawable drawable = whViewHolder.photoView.getDrawable();
                if (drawable == null || !(drawable instanceof BitmapDrawable))
                {
                    usedBitmap = null;
                }
                else
                {
                    BitmapDrawable wRatioDrawable = (BitmapDrawable)drawable;
                    if (wRatioDrawable == null || wRatioDrawable.getBitmap() == null || wRatioDrawable.getBitmap()
                            .isRecycled())
                    {
                        usedBitmap = null;
                    }
                    else
                    {
                        usedBitmap = wRatioDrawable.getBitmap();
                    }
                }
                // The dialog gets the page as a serializable argument; the listener is attached
                // after show() and is used from the dialog's first callback.
                final WhRatioDialog whRatioDialog = new WhRatioDialog();
                Bundle wRatioBundle = new Bundle();
                wRatioBundle.putSerializable("BUNDLE_SERIAL", wRatioProcess);
                whRatioDialog.setArguments(wRatioBundle);

                FragmentManager fragmentManager = getSupportFragmentManager();
                whRatioDialog.show(fragmentManager, "tag");
                final Bitmap finalBitmap = usedBitmap;
                // Each callback starts a new ScaleThread from the same captured bitmap, so
                // previews never build on one another: FREE previews a ratio, FIXED_RATIO saves
                // it, ORIGINAL shows the captured bitmap again.
                whRatioDialog.listener = new WhRatioDialog.SizeChangeListener()
                {
                    @Override
                    public void onSizeChanged(float ratioWidth, float ratioHeight)
                    {
                        Thread divertThread = new ScaleThread(wRatioProcess, wChangedIndex, ratioWidth, ratioHeight, finalBitmap, AspectMode.FREE, whRatioDialog);
                        divertThread.start();
                    }

                    @Override
                    public void onSizeConfirmed(float ratioWidth, float ratioHeight)
                    {
                        Thread divertThread = new ScaleThread(wRatioProcess, wChangedIndex, ratioWidth, ratioHeight, finalBitmap, AspectMode.FIXED_RATIO, whRatioDialog);
                        divertThread.start();
                    }

                    @Override
                    public void onSizeCancelled(float ratioWidth, float ratioHeight)
                    {
                        Thread divertThread = new ScaleThread(wRatioProcess, wChangedIndex, ratioWidth, ratioHeight, finalBitmap, AspectMode.ORIGINAL, whRatioDialog);
                        divertThread.start();
                    }
                };

                return;
            }
            case R.id.ll_adjust:
            {
                int adjustIndex = layoutManager.findFirstVisibleItemPosition();
                if (adjustIndex < 0)
                {

                    return;
                }
                final ScanProcess adjustProcess = pages.get(adjustIndex);
                String s1 = ImageUtils.getImageSizeString(adjustProcess.originPath);
                if (TextUtils.isEmpty(s1))
                {

                    return;
                }

                // The adjust popup opens for this index, after confirmation when the warning has
                // something to list.
                final int finalAdjustIndex = adjustIndex;
                WarningDialog warningDialog2 = showPreProcessWarning(adjustProcess, ToolMode.ADJUST);
                if (warningDialog2 == null)
                {
                    new AdjustThread(finalAdjustIndex).start();
                }
                else
                {
                    warningDialog2.listener = new WarningDialog.ButtonListener()
                    {
                        @Override
                        public void onOk()
                        {
                            new AdjustThread(finalAdjustIndex).start();
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    };
                    warningDialog2.show();

                    return;
                }

                return;
            }
            case R.id.ll_filter: // filter
            {
                int filterIndex = layoutManager.findFirstVisibleItemPosition();
                if (filterIndex < 0)
                {

                    return;
                }
                final ScanProcess filterProcess = pages.get(filterIndex);
                String filterSizeString = ImageUtils.getImageSizeString(filterProcess.originPath);
                if (TextUtils.isEmpty(filterSizeString))
                {

                    return;
                }

                // The filter dialog opens for this index, after confirmation when the warning has
                // something to list.
                final int finalFilterIndex = filterIndex;

                WarningDialog warningDialog = showPreProcessWarning(filterProcess, ToolMode.FILTER);
                if (warningDialog == null)
                {
                    new EffectDialogThread(finalFilterIndex).start();
                }
                else
                {
                    warningDialog.listener = new WarningDialog.ButtonListener()
                    {
                        @Override
                        public void onOk()
                        {
                            new EffectDialogThread(finalFilterIndex).start();
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    };
                    warningDialog.show();

                    return;
                }

                return;
            }
            default:

        }
    }

    /**
     * Builds one dialog listing what the chosen tool will discard, or returns null when there is
     * nothing to warn about, in which case callers run the tool at once.
     */
    private WarningDialog showPreProcessWarning(ScanProcess page, int mode)
    {
        String signHint = "";
        // && binds tighter than ||, so signatures warn for CUT whenever present and for WH_RATIO
        // only when the page has crop points; other tools never show the signature hint.
        if (page.signs != null && page.signs.size() > 0 && (mode == ToolMode.CUT || mode == ToolMode.WH_RATIO && page.getPoints() != null))
        {
            signHint = getString(R.string.warning_sign);
        }

        // uploaded marks a watermark. EXPORT and WATERMARK add the hint only when the handle
        // process has not changed; other modes add it whenever uploaded is set.
        if (page.uploaded)
        {
            if (mode == ToolMode.EXPORT || mode == ToolMode.WATERMARK)
            {
                if (!page.isHandleProcessChanged())
                {
                    signHint = signHint + (TextUtils.isEmpty(signHint) ? "" : ", ") + getString(R.string.warning_watermark);
                }
            }
            else
            {
                signHint = signHint + (TextUtils.isEmpty(signHint) ? "" : ", ") + getString(R.string.warning_watermark);
            }
        }

        // synced marks a doodle and follows the same mode rule as the watermark.
        if (page.synced)
        {
            if (mode == ToolMode.EXPORT || mode == ToolMode.WATERMARK)
            {
                if (!page.isHandleProcessChanged())
                {
                    signHint = signHint + (TextUtils.isEmpty(signHint) ? "" : ", ") + getString(R.string.warning_doodle);
                }
            }
            else
            {
                signHint = signHint + (TextUtils.isEmpty(signHint) ? "" : ", ") + getString(R.string.warning_doodle);
            }
        }

        // Hints are joined with a comma. Example: CUT on a page with signatures and a watermark
        // puts warning_sign, a comma and warning_watermark into warning_clear_hint.
        if (!TextUtils.isEmpty(signHint))
        {
            return new WarningDialog(HandleActivity.this, "", getString(R.string.warning_clear_hint, signHint), getString(R.string.warning_continue), getString(R.string.warning_cancel));
        }

        return null;
    }

    /**
     * Static, so queued messages reach the activity only through a weak reference; messages
     * arriving after the activity is destroyed are dropped.
     */
    public static final class RefreshHandler extends Handler
    {
        private WeakReference<HandleActivity> activityRef;
        private RefreshHandler(HandleActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public final void handleMessage(Message message)
        {
            super.handleMessage(message);

            HandleActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity))
            {

                return;
            }
            // Message 0, sent by RefreshReceiver, fetches the remaining OCR count again.
            if (message.what == 0)
            {
                activity.new ScanCountThread().start();
            }
        }
    }

    /**
     * Action passed to ScaleThread: FREE previews a new ratio, FIXED_RATIO previews and saves it,
     * ORIGINAL shows the unchanged bitmap.
     */
    protected static final class AspectMode
    {
        public static final int FREE = 1;
        public static final int FIXED_RATIO = 2;
        public static final int ORIGINAL = 3;
    }

    /**
     * Builds a small unfiltered thumbnail of a page and opens FilterDialog with it. Selecting a
     * filter previews it, confirming saves it, and cancelling puts back the bitmap that was on
     * screen.
     */
    final class EffectDialogThread extends Thread
    {
        private int position;

        /**
         * The constructor runs on the caller's thread, so the progress bar is visible before run()
         * starts.
         */
        public EffectDialogThread(int position)
        {
            this.position = position;
            progressBar.setVisibility(View.VISIBLE);
        }

        public final void run()
        {
            if (position < 0)
            {

                return;
            }
            final ScanProcess page = pages.get(position);
            String pictureSize = ImageUtils.getImageSizeString(page.originPath);
            if (TextUtils.isEmpty(pictureSize))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.setVisibility(View.GONE);
                        new WarningDialog(HandleActivity.this, "", "no pic show", getString(R.string.warning_i_know), "")
                                .show();
                    }
                });
                return;
            }

            // Displaying Bitmap
            PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(position);
            // The bitmap on screen is captured so onCancel can restore it after previews have
            // replaced it.
            Drawable drawable = holder.photoView.getDrawable();
            Bitmap b;
            if (drawable == null || !(drawable instanceof BitmapDrawable))
            {
                b = null;
            }
            else
            {
                BitmapDrawable bDrawable = (BitmapDrawable)drawable;
                if (bDrawable == null || bDrawable.getBitmap() == null || bDrawable.getBitmap().isRecycled())
                {
                    b = null;
                }
                else
                {
                    b = bDrawable.getBitmap();
                }
            }
            final Bitmap originBitmap = b;
            final ScanImageUtil util = new ScanImageUtil();
            // The thumbnail targets 100 dp. Width is the crop width (x of corner 3 minus x of
            // corner 0) or the image width when uncropped, and ratio is min(1, target / width).
            // Example: 100 dp = 300 px with a crop 3000 wide gives 0.1; a 200-wide image gives
            // 1.5, clamped to 1.
            int size = 100;
            int pixByDp = DeviceUtils.dpToPx(size);
            double width;
            double[][] points = page.getPoints();
            if (points == null)
            {
                width = ImageUtils.getImageWidth(pictureSize);
            }
            else
            {
                width = (int)(points[3][0] - points[0][0]);
            }
            float scale = pixByDp * 1.0f / (float)width;
            float ratio = 1.0f;
            if (scale > 1.0f)
            {
                ratio = 1.0f;
            }
            else
            {
                ratio = scale;
            }
            // The filter is cleared only for this render so the thumbnail shows the unfiltered
            // page, then restored; the page keeps its filter until a confirm.
            FilterItem oldEffect = page.filter;
            page.filter = null;
            List<Float> newRatios = new ArrayList<>();
            newRatios.add(ratio);
            final Bitmap previewBitmap = util.renderPage(page, newRatios, false);
            page.filter = oldEffect;
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    // Each selection renders a full preview on its own thread, and confirm starts
                    // EffectSaveThread.
                    FilterDialog dialog = new FilterDialog(HandleActivity.this, page, previewBitmap, new FilterDialog.FilterListener()
                    {
                        public final void onSelect(FilterItem effect)
                        {
                            new EffectPreviewThread(effect).start();
                        }

                        public final void onConfirm(FilterItem effect)
                        {
                            new EffectSaveThread(effect).start();
                        }

                        public final void onCancel()
                        {
                            int pos = layoutManager.findFirstVisibleItemPosition();
                            PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(pos);
                            holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), originBitmap));
                        }
                    });
                    try
                    {
                        if (dialog.dialog != null)
                        {
                            dialog.dialog.show();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });


        }
    }
    /**
     * Saves the crop view's corners into the visible page, renders and writes the cropped image,
     * saves the points and returns to the page view, all under the StringUtils.IS_OVER_ACTION
     * lock.
     */
    public final class CropApplyThread extends Thread
    {
        public CropApplyThread()
        {
            // ok stays disabled while this apply runs and is enabled again when the UI is
            // restored.
            okButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }
        public final void run()
        {
            synchronized(StringUtils.IS_OVER_ACTION)
            {
                dataChanged = true;
                final int pos = layoutManager.findFirstVisibleItemPosition();
                final ScanProcess page = pages.get(pos);
                String pictureSize = ImageUtils.getImageSizeString(page.originPath);
                int imageWidth = ImageUtils.getImageWidth(pictureSize);
                int imageHeight = ImageUtils.getImageHeight(pictureSize);
                double[][] points = cropView.getCornerPoints();
                // Corners that all sit on the image border, within 1 pixel, mean no crop, so
                // points become null. Example: for a 2000x3000 image the corners (0,0), (0,3000),
                // (2000,3000), (2000,0) match and are dropped.
                if (points[0][0] <= 0 && points[0][1] <= 0 && points[1][0] <= 0 && imageHeight - points[1][1] < 1 && imageWidth - points[2][0] < 1 && imageHeight - points[2][1] < 1 && imageWidth - points[3][0] < 1 && points[3][1] <= 0)
                {
                    points = null;
                }
                page.points = points;
                ScanImageUtil util = new ScanImageUtil();
                // new ratio
                List<Float> newRatios = new ArrayList<>();
                newRatios.add(1f);
                // Cropping discards signatures: the sign file is deleted and the page's signs
                // cleared before rendering.
                String oldSign = page.signFile;
                if (!TextUtils.isEmpty(oldSign))
                {
                    FileUtil.deleteRecursive(new File(oldSign), true);
                }
                page.signs = null;
                // Rendered at ratio 1, then written as JPEG quality 50 to the existing crop path,
                // or to a new timestamped file under .handle when the page had none.
                Bitmap bitmap = util.renderPage(page, newRatios, false);
                String cropPath = page.cropPath;
                if (TextUtils.isEmpty(cropPath))
                {
                    cropPath = new File(FileUtil.getExternalFilesSubDir(".handle"), String.valueOf(System.currentTimeMillis()) + ".jpg")
                            .getAbsolutePath();
                }
                // A failed write is only printed; the page still records the crop path.
                try
                {
                    JpegUtil.native_Compress(bitmap, 50, cropPath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                page.setCrop(cropPath, newRatios.get(0));

                FileDao dao = new FileDao(HandleActivity.this);
                dao.open();
                // The new crop drops the watermark and doodle flags before the points are saved.
                page.uploaded = false;
                page.synced = false;
                dao.updatePoints(page);
                dao.close();

                final Bitmap scaled = ImageUtils.scaleBitmap(bitmap, containerWidth, containerHeight);
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        okButton.setEnabled(true);
                        cropView.setImageBitmap(null);
                        cropView.reset();
                        cropView.setCornerPoints(null, 0, 0);
                        cropView.setVisibility(View.GONE);
                        menuLayout.setVisibility(View.GONE);
                        topLayout.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                        pageRecycler.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        // Displaying Bitmap
                        PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(pos);
                        // The new bitmap is also stored as the photo view's tag.
                        holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                        holder.photoView.setTag(scaled);
                    }
                });

            }
        }
    }

    /**
     * Makes sure the visible page has a handle image and opens PictureEditActivity on it with
     * request code 8.
     */
    final class PictureEditThread extends Thread
    {
        public PictureEditThread()
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        public final void run()
        {
            int idx = layoutManager.findFirstVisibleItemPosition();
            if (idx < 0)
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                return;
            }

            ScanProcess page = pages.get(idx);

            String handlePath = "";
            // An existing handle file is reused only when the handle process has changed and the
            // file can still be read; otherwise the page is rendered again.
            if (page.isHandleProcessChanged() && !TextUtils.isEmpty(ImageUtils.getImageSizeString(page.handlePath)))
            {
                handlePath = page.handlePath;
            }

            if (TextUtils.isEmpty(handlePath))
            {
                ScanImageUtil util = new ScanImageUtil();
                // new ratio
                List<Float> newRatios = new ArrayList<>();
                newRatios.add(1f);
                // Rendered at ratio 1 with the last flag true, written as JPEG quality 100 to the
                // existing handle path or a new .handle file, then saved with updateHandled. An
                // empty bitmap skips the write but the path is still recorded.
                Bitmap bitmap = util.renderPage(page, newRatios, true);
                handlePath = page.handlePath;
                if (TextUtils.isEmpty(handlePath))
                {
                    handlePath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg")
                            .getAbsolutePath();
                }
                if (bitmap != null && bitmap.getWidth() > 0)
                {
                    JpegUtil.native_Compress(bitmap, 100, handlePath);
                }

                page.updateHandlePath(handlePath, false, newRatios.get(0));

                FileDao dao = new FileDao(HandleActivity.this);
                dao.open();
                dao.updateHandled(page);
                dao.close();
            }

            if (TextUtils.isEmpty(handlePath))
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                return;
            }

            // The same path is passed as input and as save path, so the editor overwrites the
            // handle file in place.
            final String path = handlePath;
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(HandleActivity.this, PictureEditActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("savePath", path);
                    HandleActivity.this.startActivityForResult(intent, 8);
                }
            });

        }
    }

    /**
     * Prepares crop mode for the visible page: decodes the original, sizes the crop view to fit
     * the container, picks starting corners and switches the UI to crop mode.
     */
    final class CropThread extends Thread
    {
        private boolean fullScreen;
        private boolean useSavedCorners;
        /**
         * fullScreen false starts on corners covering the whole image; true starts on saved
         * corners when useSavedCorners is set and four saved points exist, otherwise on detected
         * corners.
         */
        public CropThread(boolean fullScreen, boolean useSavedCorners)
        {
            this.fullScreen = fullScreen;

            cutButton.setEnabled(false);
            fullButton.setSelected(!fullScreen);
            progressBar.setVisibility(View.VISIBLE);
            this.useSavedCorners = useSavedCorners;
        }
        public final void run()
        {
            super.run();

            int idx = layoutManager.findFirstVisibleItemPosition();
            if (idx < 0)
            {

                return;
            }

            ScanProcess page = pages.get(idx);
            final String originPath = page.originPath;

            // width & height
            List<Float> floatWrapper = new ArrayList<>();
            // The original is decoded with the arguments 1700 and 2000, and the scale used comes
            // back in floatWrapper; ratio turns original-image coordinates into coordinates on
            // this bitmap, as the restored corners below show.
            final Bitmap bitmap = ImageUtils.decodeBitmapWithScale(originPath, 1700, 2000, floatWrapper);
            final float ratio = floatWrapper.get(0);
            int originWidth = bitmap.getWidth();
            int originHeight = bitmap.getHeight();

            // crop view size
            int availWidth = containerWidth - cropView.getPaddingLeft() - cropView.getPaddingRight();
            int availHeight = containerHeight - cropView.getPaddingTop() - cropView.getPaddingBottom();

            // calculate crop view size
            int viewWidth = 0;
            int viewHeight = 0;
            // Fits the bitmap's aspect into the container minus the view's padding. Example:
            // 1000x1600 available (0.625) and a 1500x2000 bitmap (0.75): the bitmap is wider, so
            // width 1000 and height 1000 / 0.75 = 1333.
            float originRatio = originWidth * 1.0f / originHeight;
            float availRatio = availWidth * 1.0f / availHeight;
            if (availRatio > originRatio)
            {
                viewHeight = availHeight;
                viewWidth = (int)(viewHeight * originRatio);
            }
            else
            {
                viewWidth = availWidth;
                viewHeight = (int)(viewWidth / originRatio);
            }

            final int finalWidth = viewWidth;
            final int finalHeight = viewHeight;
            // The crop view's layout params are set on the UI thread to the fitted size plus
            // padding.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewGroup.LayoutParams params = cropView.getLayoutParams();
                    params.width = finalWidth + cropView.getPaddingLeft() + cropView.getPaddingRight();
                    params.height = finalHeight + cropView.getPaddingTop() + cropView.getPaddingBottom();
                }
            });

            // calculate corners
            double[][] corners = null;
            // Whole-image corners in the order top-left, bottom-left, bottom-right, top-right, the
            // same order CropApplyThread checks.
            if (!fullScreen)
            {
                corners = new double[4][2];
                corners[0] = new double[] {0, 0};
                corners[1] = new double[] {0, originHeight};
                corners[2] = new double[] {originWidth, originHeight};
                corners[3] = new double[] {originWidth, 0};
            }
            else
            {
                double[][] restored = page.getPoints();
                // Saved points are kept in original-image coordinates, so each is multiplied by
                // ratio to land on the decoded bitmap.
                if (restored == null || restored.length != 4 || !useSavedCorners)
                {
                    new ScanImageUtil();
                    corners = ScanImageUtil.detectCorners(ScanImageUtil.bitmapToGrayMat(bitmap));
                }
                else
                {
                    corners = new double[4][2];
                    for (int i = 0; i < restored.length; i++)
                    {
                        corners[i][0] = restored[i][0] * (double)ratio;
                        corners[i][1] = restored[i][1] * (double)ratio;
                    }
                }

            }

            // When detection finds nothing, the starting box is the middle half of the bitmap.
            // Example: 1600x2000 gives corners from (400, 500) to (1200, 1500).
            if (corners == null)
            {
                float quarterWidth = originWidth / 4.0f;
                float quarterHeight = originHeight / 4.0f;
                corners = new double[4][2];
                corners[0] = new double[] {quarterWidth, quarterHeight};
                corners[1] = new double[] {quarterWidth, quarterHeight * 3.0f};
                corners[2] = new double[] {quarterWidth * 3.0f, quarterHeight * 3.0f};
                corners[3] = new double[] {quarterWidth * 3.0f, quarterHeight};
            }

            final double[][] finalCorners = corners;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    cropView.setImageBitmap(bitmap);
                    cropView.setPath(originPath);
                    // setCornerPoints gets the fitted view width per bitmap pixel and the decode
                    // ratio along with the corners.
                    cropView.setCornerPoints(finalCorners, finalWidth * 1.0 / bitmap.getWidth(), ratio);
                    cropView.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    pageRecycler.setVisibility(View.GONE);
                    cutButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }
    /**
     * Pager adapter with one item per entry of pages, each showing that page's bitmap in a
     * PhotoView.
     */
    final class PageAdapter extends RecyclerView.Adapter
    {
        final HandleActivity activity = HandleActivity.this;
        final class PageViewHolder extends RecyclerView.ViewHolder
        {
            PhotoView photoView;
            IVProgressBar progressBar;

            private PageViewHolder(View itemView)
            {
                super(itemView);
                photoView = itemView.findViewById(R.id.photoView);
                progressBar = itemView.findViewById(R.id.customPb);
            }
        }
        public PageAdapter()
        {
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_handle, parent, false);
            PageViewHolder pageViewHolder = new PageViewHolder(v);
            return pageViewHolder;
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i)
        {
            final int position = i;
            PageViewHolder pageViewHolder = (PageViewHolder)holder;
            // Clearing first keeps a recycled holder from showing the previous page while the new
            // one loads; the position is also stored as the item view's tag.
            pageViewHolder.photoView.setImageDrawable(null);
            pageViewHolder.photoView.setOnClickListener(new ToggleOverlayListener(this));
            pageViewHolder.itemView.setTag(position);
            runOnUiThread(new ShowTitleRunnable(this, pageViewHolder));
            // Decoding runs on the two-thread pool with the position captured at bind time. The
            // task shows the handle file when it is current (watermark, doodle), else the crop.
            threadPool.execute(new LoadImageTask(this, position, pageViewHolder));
        }
        @Override
        public int getItemCount()
        {
            // Reads pages directly, so a removal has to be followed by a notify call, as the
            // delete path does.
            return pages.size();
        }

        /**
         * Resets a holder to its loading state: progress visible, image cleared.
         */
        final class BindUiTask implements Runnable
        {
            private PageViewHolder holder;

            public BindUiTask(PageAdapter outer, PageViewHolder holder)
            {
                this.holder = holder;
            }
            @Override
            public final void run()
            {
                if (holder.progressBar != null)
                {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                holder.photoView.setImageDrawable(null);
            }
        }

        /**
         * Loads one page into a holder from the crop file when present, else the original, decoded
         * and scaled to the container size.
         */
        final class LoadTask implements Runnable
        {
            private int position;
            private PageViewHolder holder;

            public LoadTask(PageAdapter outer, int position, PageViewHolder holder)
            {
                this.position = position;
                this.holder = holder;
            }

            public final void run()
            {
                // position is the one captured when the task was created.
                ScanProcess page = pages.get(position);

                String bitmapPath = page.cropPath;
                if (TextUtils.isEmpty(bitmapPath))
                {
                    bitmapPath = page.originPath;
                }

                final String imageSizeString = ImageUtils.getImageSizeString(bitmapPath);
                // An unreadable file shows a warning and hides the holder's progress bar; a null
                // decode returns with nothing changed on screen.
                if (TextUtils.isEmpty(imageSizeString))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new WarningDialog(HandleActivity.this, "", "loaded pic fail", getString(R.string.warning_i_know), "")
                                    .show();
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });

                    return;
                }

                Bitmap bitmap = ImageUtils.decodeBitmapWithScale(bitmapPath, containerWidth, containerHeight, new ArrayList<Float>());
                if (bitmap == null)
                {
                    return;
                }

                final Bitmap scaled = ImageUtils.scaleBitmap(bitmap, containerWidth, containerHeight);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                        holder.photoView.setTag(scaled);
                    }
                });

            }
        }
        final class ClickListener implements View.OnClickListener
        {
            public ClickListener(PageAdapter outer)
            {
            }

            public final void onClick(View view)
            {
                // Tapping a page toggles both toolbars together, keyed on the bottom bar's
                // visibility.
                if (bottomLayout.getVisibility() == View.VISIBLE)
                {
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                } else
                {
                    topLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Renders a preview of the visible page with a chosen filter, without keeping the filter in
     * the page.
     */
    final class EffectPreviewThread extends Thread
    {
        private FilterItem effect;

        public EffectPreviewThread(FilterItem effect)
        {
            progressBar.setVisibility(View.VISIBLE);
            this.effect = effect;
        }
        public final void run()
        {
            int idx = layoutManager.findFirstVisibleItemPosition();
            if (idx < 0)
            {

                return;
            }
            ScanImageUtil util = new ScanImageUtil();
            final PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(idx);
            ScanProcess page = pages.get(idx);
            FilterItem oldEffect = page.filter;
            page.filter = effect;
            // Unlike the dialog thumbnail, this preview targets the full screen width, so ratio is
            // min(1, screen width / crop width). Example: a 1080 screen and a crop 2160 wide give
            // 0.5.
            int pixByDp = DeviceUtils.getScreenWidth();
            double width;
            double[][] points = page.getPoints();
            if (points == null)
            {
                width = ImageUtils.getImageWidth(ImageUtils.getImageSizeString(page.originPath));
            }
            else
            {
                width = (int)(points[3][0] - points[0][0]);
            }
            float scale = pixByDp * 1.0f / (float)width;
            float ratio = 1.0f;
            if (scale > 1.0f)
            {
                ratio = 1.0f;
            }
            else
            {
                ratio = scale;
            }
            List<Float> newRatios = new ArrayList<>();
            newRatios.add(ratio);
            Bitmap previewBitmap = util.renderPage(page, newRatios, false);
            // The old filter is restored right after rendering; only EffectSaveThread stores a new
            // one.
            page.filter = oldEffect;
            final Bitmap scaled = ImageUtils.scaleBitmap(previewBitmap, containerWidth, containerHeight);
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                }
            });


        }
    }


    /**
     * Stores the confirmed filter in the page, renders at ratio 1 and writes over the crop file,
     * under the StringUtils.IS_OVER_ACTION lock.
     */
    final class EffectSaveThread extends Thread
    {
        private FilterItem effect;

        public EffectSaveThread(FilterItem effect)
        {
            progressBar.setVisibility(View.VISIBLE);
            this.effect = effect;
        }

        public final void run()
        {
            synchronized(StringUtils.IS_OVER_ACTION)
            {
                dataChanged = true;
                final int pos = layoutManager.findFirstVisibleItemPosition();
                ScanProcess page = pages.get(pos);
                page.filter = effect;
                ScanImageUtil util = new ScanImageUtil();
                List<Float> newRatios = new ArrayList<>();
                newRatios.add(1f);
                Bitmap bitmap = util.renderPage(page, newRatios, true);
                String cropPath = page.cropPath;
                if (TextUtils.isEmpty(cropPath))
                {
                    cropPath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                }
                // Written at JPEG quality 100; an empty render skips the write, but the crop path
                // and ratio 1 are still recorded.
                if (bitmap != null && bitmap.getWidth() > 0)
                {
                    JpegUtil.native_Compress(bitmap, 100, cropPath);
                }
                page.setCrop(cropPath, newRatios.get(0));

                FileDao dao = new FileDao(HandleActivity.this);
                dao.open();
                // The new filter drops the watermark and doodle flags before updateEdit saves the
                // page.
                page.uploaded = false;
                page.synced = false;
                dao.updateEdit(page);
                dao.close();

                final Bitmap scaled = ImageUtils.scaleBitmap(bitmap, containerWidth, containerHeight);
                // Both posts run on the UI thread in order: the new bitmap first, then the
                // progress bar is hidden.
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(pos);
                        holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                    }
                });
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        }

    }
    /**
     * Saves the adjustments chosen in the adjust popup: renders the page with them, writes the
     * crop file and updates the record column by column.
     */
    final class FilterSaveThread extends Thread
    {
        private List<AdjustItem> adjustments;

        public FilterSaveThread(List<AdjustItem> adjustments)
        {
            progressBar.setVisibility(View.VISIBLE);
            this.adjustments = adjustments;
        }
        public final void run()
        {
            final int pos = layoutManager.findFirstVisibleItemPosition();
            if (pos < 0)
            {

                return;
            }

            // The position is read before taking the lock; the page work below runs under it like
            // the other page writers.
            synchronized(StringUtils.IS_OVER_ACTION)
            {
                ScanProcess page = pages.get(pos);
                page.adjusts = adjustments;
                ScanImageUtil util = new ScanImageUtil();
                List<Float> newRatios = new ArrayList<>();
                newRatios.add(1f);
                Bitmap bitmap = util.renderPage(page, newRatios, false);
                String cropPath = page.cropPath;
                if (TextUtils.isEmpty(cropPath))
                {
                    cropPath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                }
                // Written with FileUtil.saveBitmap at JPEG quality 100.
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, bitmap, cropPath);
                page.setCrop(cropPath, newRatios.get(0));

                FileDao dao = new FileDao(HandleActivity.this);
                dao.open();
                page.uploaded = false;
                page.synced = false;
                int id = page.processId;
                JSONArray adjustArray = AdjustItem.toJsonArray(page.adjusts);
                // A null JSON array is stored as an empty string.
                String adjustsJson = adjustArray == null ? "" : adjustArray.toString();
                ContentValues values = new ContentValues();
                values.put("adjusts", adjustsJson);
                values.put("previewPath", page.cropPath);
                values.put("previewRatio", page.cropRatio);
                values.put("updateTime", System.currentTimeMillis());
                // Marks the record unpushed and clears file_url, keeping any previous fileUrl in
                // lastFileUrl.
                values.put("pushed", 0);
                values.put("file_url", "");
                String fileUrl = page.fileUrl;
                if (!TextUtils.isEmpty(fileUrl))
                {
                    values.put("lastFileUrl", fileUrl);
                }
                String handlePath = page.handlePath;
                if (!TextUtils.isEmpty(handlePath))
                {
                    // Any existing handle file is deleted here.
                    FileUtil.deleteRecursive(new File(handlePath), true);
                }
                // The doodle and waterMark columns come from the flags cleared just above, so both
                // are written as 0.
                values.put("doodle", page.synced ? 1 : 0);
                values.put("waterMark", page.uploaded ? 1 : 0);
                dao.database.update("file", values, "id=?", new String[] {String.valueOf(id)});
                dao.close();

                final Bitmap scaled = ImageUtils.scaleBitmap(bitmap, containerWidth, containerHeight);
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(pos);
                        holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                        holder.photoView.setTag(scaled);

                        // dataChanged is set on the UI thread, after the new image is shown.
                        dataChanged = true;

                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        }
    }
    /**
     * Exports the page for image sharing, then offers share targets plus a save entry.
     */
    final class ImageShareThread extends Thread
    {
        private ShareDialog2.ReduceOption shareType;
        private ScanProcess page;

        public ImageShareThread(ShareDialog2.ReduceOption shareType, ScanProcess page)
        {
            this.shareType = shareType;
            progressBar.setVisibility(View.VISIBLE);
            this.page = page;
        }
        public final void run()
        {
            final List<File> shared = collectShareFiles(shareType, page);
            if (shared.size() <= 0)
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        CustomToast.showToast(getString(R.string.customtoast_no_pic));
                        progressBar.setVisibility(View.GONE);
                    }
                });

                return;
            }

            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    // The extra entry has an empty package name: choosing it saves the files into
                    // a folder with request code 4, while any other target gets an image share
                    // intent aimed at its component.
                    AppInfo info = new AppInfo();
                    info.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                    ShareDialog dlg = new ShareDialog(HandleActivity.this, info);
                    dlg.show();

                    dlg.shareListener = new ShareDialog.OnShareTargetSelectedListener()
                    {
                        @Override
                        public void onShareTargetSelected(AppInfo info)
                        {
                            if (TextUtils.isEmpty(info.packageName))
                            {
                                File[] files = new File[shared.size()];
                                shared.toArray(files);
                                ScanUtils.saveFilesToDir(HandleActivity.this, 4, files);
                            }
                            else
                            {
                                Intent shareIntent = ScanUtils.buildImagesShareIntent(shared, new ComponentName(info.packageName, info.className));
                                startActivity(shareIntent);
                            }
                        }
                    };

                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }
    /**
     * Exports the page, zips the exported file as fileName.zip in the .zip folder and offers the
     * archive for sharing or saving.
     */
    final class ZipShareThread extends Thread
    {
        private ShareDialog2.ReduceOption shareType;
        private ScanProcess page;
        private String fileName;

        public ZipShareThread(ShareDialog2.ReduceOption shareType, ScanProcess page, String fileName)
        {
            progressBar.setVisibility(View.VISIBLE);
            this.page = page;
            this.shareType = shareType;
            this.fileName = fileName;
        }
        public final void run()
        {
            final List<File> shared = collectShareFiles(shareType, page);
            if (shared.size() <= 0)
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        CustomToast.showToast(getString(R.string.customtoast_no_pic));
                        progressBar.setVisibility(View.GONE);
                    }
                });

                return;
            }
            File folder = FileUtil.getExternalFilesSubDir(".zip");
            final File zipFile = new File(folder, fileName + ".zip");
            try
            {
                ZipArchiver.zipFiles(shared, zipFile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                zipFile.delete();
            }
            // A failed zip removes the archive, so success is judged by a file that exists and
            // is not empty.
            if (!zipFile.exists() || zipFile.length() <= 0)
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        CustomToast.showToast(getString(R.string.customtoast_gen_zip_fail));
                        progressBar.setVisibility(View.GONE);
                    }
                });

                return;
            }

            ignoreNextStop = true;
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    AppInfo info = new AppInfo();
                    info.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                    ShareDialog dlg = new ShareDialog(HandleActivity.this, info);
                    dlg.show();

                    dlg.shareListener = new ShareDialog.OnShareTargetSelectedListener()
                    {
                        @Override
                        public void onShareTargetSelected(AppInfo info)
                        {
                            // The extra entry's empty package name means the zip is saved to a
                            // folder rather than shared.
                            if (TextUtils.isEmpty(info.packageName))
                            {
                                ScanUtils.saveFilesToDir(HandleActivity.this, 4, zipFile);
                            }
                            else
                            {
                                Intent shareIntent = ScanUtils.buildFileShareIntent(zipFile, new ComponentName(info.packageName, info.className));
                                startActivity(shareIntent);
                            }

                        }
                    };

                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Exports one page and returns the file to share: an empty list for a null page or an empty
     * chosen path, otherwise exactly one file.
     */
    private static List<File> collectShareFiles(ShareDialog2.ReduceOption shareType, ScanProcess page)
    {
        List<File> shared = new ArrayList<>();
        if (page == null)
        {

            return shared;
        }

        synchronized(StringUtils.IS_OVER_ACTION)
        {
            ScanImageUtil util = new ScanImageUtil();
            // Users who are neither VIP nor on the other package get the Normal watermark on
            // export.
            boolean addWatermark = !ScanUtils.isVip() && !ScanUtils.isOtherPackage();
            util.exportPage(page, shareType, false, addWatermark ? ScanImageUtil.WaterType.Normal : null);

            // The original-quality option without a watermark shares handlePath; any other case
            // shares dataPath.
            String sharePath = shareType == ShareDialog2.originOption && !addWatermark ? page.handlePath : page.dataPath;
            if (!TextUtils.isEmpty(sharePath))
            {
                File share = new File(sharePath);
                shared.add(share);
            }

        }

        return shared;
    }

    /**
     * Opens the adjust popup for a page, with a GPU preview rendered from the page without its
     * current adjustments.
     */
    final class AdjustThread extends Thread
    {
        private int position;

        public AdjustThread(int position)
        {
            this.position = position;
            progressBar.setVisibility(View.VISIBLE);
        }

        public final void run()
        {
            if (position < 0)
            {
                return;
            }

            final ScanProcess page = pages.get(position);
            String cropPath = page.cropPath;
            File tempFile;
            // The crop file is used for sizing when it exists and is non-empty; otherwise the
            // original.
            if (!TextUtils.isEmpty(cropPath))
            {
                tempFile = new File(cropPath);
            }
            else
            {
                tempFile = null;
            }
            String originPath = page.originPath;
            File sizeFile2 = tempFile;
            if (tempFile == null || tempFile.length() <= 0)
            {
                sizeFile2 = !TextUtils.isEmpty(originPath) ? new File(originPath) : tempFile;
            }
            String pictureSize = ImageUtils.getImageSizeString(sizeFile2.getAbsolutePath());
            if (TextUtils.isEmpty(pictureSize))
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        new WarningDialog(HandleActivity.this, "", "show pic fail", getString(R.string.warning_i_know), "")
                                .show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

                return;
            }

            // show photo
            int width = ImageUtils.getImageWidth(pictureSize);
            // gpuImageView is sized to fit the container. Example: a 1080x1920 container (0.5625)
            // and a 2000x3000 image (0.667): the image is wider, so 1080x1620.
            int height = ImageUtils.getImageHeight(pictureSize);
            float appRatio = containerWidth * 1.0f / containerHeight;
            float imageRatio = width * 1.0f / height;
            int newWidth;
            int newHeight;
            if (appRatio > imageRatio) {
                newHeight = containerHeight;
                newWidth = (int) (newHeight * imageRatio);
            } else {
                newWidth = containerWidth;
                newHeight = (int) (newWidth / imageRatio);
            }
            final int finalWidth = newWidth;
            final int finalHeight = newHeight;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = gpuImageView.getLayoutParams();
                    params.width = finalWidth;
                    params.height = finalHeight;
                }
            });
            // Same render scale rule as the filter preview: min(1, screen width / crop or image
            // width).
            int pixByDp = DeviceUtils.getScreenWidth();
            double[][] points = page.getPoints();
            double width2 = (points == null ? ImageUtils.getImageWidth(ImageUtils.getImageSizeString(page.originPath)) : (int)(points[3][0] - points[0][0]));
            float scale = pixByDp * 1.0f / (float)width2;
            float ratio = 1.0f;
            if (scale > 1.0f)
            {
                ratio = 1.0f;
            }
            else
            {
                ratio = scale;
            }

            final ScanImageUtil util = new ScanImageUtil();
            List<AdjustItem> oldAdjusts = page.adjusts;
            // Adjusts are cleared for this render so the sliders apply to the base image, then
            // restored; the page keeps them until onApply saves new ones.
            page.adjusts = null;
            List<Float> newRatios = new ArrayList<>();
            newRatios.add(ratio);
            final Bitmap bitmap = util.renderPage(page, newRatios, false);
            page.adjusts = oldAdjusts;
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    gpuImageView.setVisibility(View.INVISIBLE);

                    //设置GPUImage
                    gpuImageView.setBitmap(bitmap);
                    gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

                    //实例化
                    AdjustPopup op = new AdjustPopup();
                    // onPreview rebuilds a GPU filter group from every item on each change and
                    // renders again; onApply starts FilterSaveThread with the list.
                    op.listener = new AdjustPopup.AdjustListener()
                    {
                        public final void onPreview(List<AdjustItem> adjusts)
                        {
                            GPUImageFilterGroup adGroup = new GPUImageFilterGroup();
                            new ImageFilterFactory();
                            for (int i = 0; i < adjusts.size(); i++)
                            {
                                AdjustItem item = adjusts.get(i);
                                adGroup.addFilter(ImageFilterFactory.createFilter(item.index, item.value));
                            }
                            gpuImageView.setFilter(adGroup);
                            gpuImageView.requestRender();
                            if (gpuImageView.getVisibility() != View.VISIBLE) gpuImageView.setVisibility(View.VISIBLE);
                        }

                        public final void onApply(List<AdjustItem> adjusts)
                        {
                            new FilterSaveThread(adjusts).start();
                        }
                    };
                    View view = View.inflate(HandleActivity.this, R.layout.popup_adjust, null);
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
                    animation.setDuration(100);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(true);
                    animation.setInterpolator(new DecelerateInterpolator());
                    final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
                    WindowManager manager = (WindowManager)HandleActivity.this.getSystemService(Context.WINDOW_SERVICE);
                    //获取设备的高度
                    int screenHeight = manager.getDefaultDisplay().getHeight();
                    //获取设备的宽度
                    manager.getDefaultDisplay().getWidth();
                    //需要设置以下才能获取高宽
                    view.measure(0, 0);
                    // view.measure(0, 0) measures without limits so the height is known before
                    // showing; placing the popup's top that far above the screen height puts it at
                    // the bottom edge.
                    final int toTopY = screenHeight - view.getMeasuredHeight();
                    view.startAnimation(animation);
                    window.showAtLocation(progressBar, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, toTopY);

                    op.seekBar = view.findViewById(R.id.sb);
                    op.seekBar.setOnSeekBarChangeListener(new AdjustSeekListener(op, op.listener));
                    op.recyclerView = view.findViewById(R.id.rcv);
                    op.recyclerView.addItemDecoration(op.new SpaceDecoration());
                    op.recyclerView.setHasFixedSize(true);
                    op.recyclerView.setLayoutManager(new LinearLayoutManager(HandleActivity.this, LinearLayoutManager.HORIZONTAL, false));
                    // Six items, indices 0 to 5, start from the page's stored values; any value
                    // other than 50 is also put in changedItems.
                    AdjustItem item = new AdjustItem();
                    float adjustValue = AdjustPopup.getAdjustValue(page, 0);
                    item.init(0, adjustValue);
                    op.items.add(item);
                    if (adjustValue - 50 != 0)
                    {
                        op.changedItems.add(item);
                    }
                    item = new AdjustItem();
                    adjustValue = AdjustPopup.getAdjustValue(page, 1);
                    item.init(1, adjustValue);
                    op.items.add(item);
                    if (adjustValue - 50 != 0)
                    {
                        op.changedItems.add(item);
                    }
                    item = new AdjustItem();
                    adjustValue = AdjustPopup.getAdjustValue(page, 2);
                    item.init(2, adjustValue);
                    op.items.add(item);
                    if (adjustValue - 50 != 0)
                    {
                        op.changedItems.add(item);
                    }
                    item = new AdjustItem();
                    adjustValue = AdjustPopup.getAdjustValue(page, 3);
                    item.init(3, adjustValue);
                    op.items.add(item);
                    if (adjustValue - 50 != 0)
                    {
                        op.changedItems.add(item);
                    }

                    item = new AdjustItem();
                    adjustValue = AdjustPopup.getAdjustValue(page, 4);
                    item.init(4, adjustValue);
                    op.items.add(item);
                    if (adjustValue - 50 != 0)
                    {
                        op.changedItems.add(item);
                    }

                    item = new AdjustItem();
                    adjustValue = AdjustPopup.getAdjustValue(page, 5);
                    item.init(5, adjustValue);
                    op.items.add(item);
                    if (adjustValue - 50 != 0)
                    {
                        op.changedItems.add(item);
                    }

                    op.adapter = op.new AdjustAdapter();
                    op.recyclerView.setAdapter(op.adapter);

                    ImageView returnButton = view.findViewById(R.id.iv_return);
                    StateListDrawable bitmapDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed);
                    returnButton.setImageDrawable(bitmapDrawable);
                    returnButton.setOnClickListener(new AdjustCloseListener(op, window));
                    ImageView okButton = view.findViewById(R.id.iv_ok);
                    StateListDrawable okDrawable = ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed);
                    okButton.setImageDrawable(okDrawable);
                    okButton.setOnClickListener(new AdjustOkListener(op, op.listener, window));
                    // Dismissing the popup releases the GPU image and hides the preview surface.
                    window.setOnDismissListener(new PopupWindow.OnDismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            gpuImageView.getGPUImage().deleteImage();
                            gpuImageView.setVisibility(View.GONE);
                        }
                    });


                }
            });

        }
    }

    /**
     * Applies a width-height ratio to the captured page bitmap and shows it, saving it when the
     * action is FIXED_RATIO. mode holds the adapter position the caller passed and is used to find
     * the view holder.
     */
    final class ScaleThread extends Thread
    {
        private ScanProcess page;
        private int mode;
        private float scaleX;
        private float scaleY;
        private Bitmap bitmap;
        private int actionType;
        private WhRatioDialog dialog;
        public ScaleThread(ScanProcess page, int mode, float scaleX, float scaleY, Bitmap bitmap, int actionType, WhRatioDialog dialog)
        {
            this.page = page;
            this.mode = mode;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.actionType = actionType;
            this.bitmap = bitmap;
            progressBar.setVisibility(View.VISIBLE);
            this.dialog = dialog;
        }
        public final void run()
        {
            String pictureSize = ImageUtils.getImageSizeString(page.originPath);
            if (TextUtils.isEmpty(pictureSize))
            {
                runOnUiThread(new Runnable()
                {
                    public final void run()
                    {
                        progressBar.setVisibility(View.GONE);
                        new WarningDialog(HandleActivity.this, "", "no pic show", getString(R.string.warning_i_know), "")
                                .show();
                    }
                });

                return;
            }

            // ORIGINAL, or a null captured bitmap, skips resizing.
            if (actionType != AspectMode.ORIGINAL && bitmap != null)
            {
                // Either branch lengthens only one side to reach the target ratio, so the area
                // never shrinks; the square-root step then brings the pixel count back to the
                // original. Example: 1000x1000 to 1:2 becomes 1000x2000, area doubled, divided by
                // sqrt 2 to about 707x1414.
                float oldW = bitmap.getWidth() * 1.0f / (float)bitmap.getHeight();
                float newW = scaleX / scaleY;
                float newSizeW = 0;
                float newSizeH = 0;
                if (oldW > newW)
                {
                    newSizeW = bitmap.getWidth();
                    newSizeH = newSizeW / newW;
                }
                else
                {
                    newSizeH = bitmap.getHeight();
                    newSizeW = newSizeH * newW;
                }
                float newSize = newSizeW * newSizeH;
                if (newSize > bitmap.getWidth() * bitmap.getHeight())
                {
                    double value = newSize / (bitmap.getWidth() * bitmap.getHeight());
                    double ratio = Math.sqrt(value);
                    newSizeW = (float)(newSizeW / ratio);
                    newSizeH = (float)(newSizeH / ratio);
                }

                bitmap = ImageUtils.resizeBitmap(bitmap, newSizeW, newSizeH);
            }

            if (actionType == AspectMode.FIXED_RATIO)
            {
                dataChanged = true;
                // Confirming the dialog's original ratio stores 0 for both values instead of the
                // ratio.
                boolean wRatioSame = dialog.originalHeight == scaleY && dialog.originalWidth == scaleX;
                if (wRatioSame)
                {
                    page.wRatio = 0;
                    page.hRatio = 0;
                }
                else
                {
                    page.wRatio = scaleX;
                    page.hRatio = scaleY;
                }
                String cropPath = page.cropPath;
                if (TextUtils.isEmpty(cropPath))
                {
                    cropPath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                }
                // The resized bitmap is written at quality 100 to the crop path, a new .handle
                // file if the page had none, keeping the crop ratio.
                if (bitmap != null && bitmap.getWidth() > 0)
                {
                    JpegUtil.native_Compress(bitmap, 100, cropPath);
                }
                page.setCrop(cropPath, page.cropRatio);

                FileDao dao = new FileDao(HandleActivity.this);
                dao.open();
                int id = page.processId;
                // Stores the ratio, the crop path as previewPath and the update time, resets
                // file_url and pushed, and keeps any previous fileUrl in lastFileUrl.
                ContentValues values = new ContentValues();
                values.put("w", page.wRatio);
                values.put("h", page.hRatio);
                values.put("previewPath", page.cropPath);
                values.put("updateTime", System.currentTimeMillis());
                values.put("file_url", "");
                values.put("pushed", 0);
                String fileUrl = page.fileUrl;
                if (!TextUtils.isEmpty(fileUrl))
                {
                    values.put("lastFileUrl", fileUrl);
                }
                dao.database.update("file", values, "id=?", new String[] {String.valueOf(id)});

                // The handle file, when it can be loaded, is re-encoded in place at quality 100
                // before updateHandled saves the page.
                Bitmap handleBitmap = ImageUtils.loadBitmapOriented(page.handlePath);
                if (handleBitmap != null)
                {
                    JpegUtil.native_Compress(handleBitmap, 100, page.handlePath);
                }
                dao.updateHandled(page);
                dao.close();
            }

            final Bitmap shown = bitmap;
            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    // All three actions end by showing the resulting bitmap in the holder at that
                    // position.
                    PageAdapter.PageViewHolder holder = (PageAdapter.PageViewHolder)pageRecycler.findViewHolderForAdapterPosition(mode);
                    holder.photoView.setImageDrawable(new BitmapDrawable(getResources(), shown));
                }
            });

        }
    }
    /**
     * Rotates the visible page through ScanUtils.applyEdits and then reloads its item.
     */
    final class RotateThread extends Thread
    {
        public RotateThread()
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        public final void run()
        {
            final int idx = layoutManager.findFirstVisibleItemPosition();
            if (idx < 0)
            {
                return;
            }

            ScanProcess page = pages.get(idx);
            // discard signs
            boolean hadSignsBefore = page.signs != null && page.signs.size() > 0;
            // Signature presence is compared before and after applyEdits; dataChanged is set here
            // only when signatures disappeared, the click handler having set it already.
            ScanUtils.applyEdits(page);
            boolean hasSignsAfter = page.signs != null && page.signs.size() > 0;
            if (hadSignsBefore && !hasSignsAfter)
            {
                dataChanged = true;
            }

            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    pageAdapter.notifyItemChanged(idx);
                }
            });
        }
    }

    /**
     * Exports the visible page through processPages and counts the save in KEY_INT_SNAPSHOT_COUNT.
     */
    final class SaveThread extends Thread
    {
        public SaveThread()
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public final void run()
        {
            super.run();

            final int index = layoutManager.findFirstVisibleItemPosition();
            if (index < 0)
            {
                return;
            }

            final ScanProcess page = pages.get(index);

            ScanImageUtil util = new ScanImageUtil();
            List<ScanProcess> sublist = new ArrayList<>();
            sublist.add(page);
            util.processPages(sublist);

            // Each save adds one to the stored count, so a count set to 0 by the quota check reads
            // 1 after the next save.
            int saveCount = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
            saveCount++;
            AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", saveCount);

            runOnUiThread(new Runnable()
            {
                public final void run()
                {
                    progressBar.setVisibility(View.GONE);
                    CustomToast.showToast(getString(R.string.customtoast_save_suc));
                }
            });

        }
    }

    /**
     * Fetches the remaining OCR count off the UI thread and stores it in scanCount.
     */
    final class ScanCountThread extends Thread
    {
        ScanCountThread()
        {
        }
        @Override
        public final void run()
        {
            scanCount = ScanUtils.getRemainingOcrCount();
        }
    }
    /**
     * Reacts only to MemberActivity.PAY_SUCCESS_ACTION, and hands the work to refreshHandler
     * rather than doing it in onReceive.
     */
    final class RefreshReceiver extends BroadcastReceiver
    {
        RefreshReceiver()
        {
        }
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
            {
                return;
            }
            if (action.equals(MemberActivity.PAY_SUCCESS_ACTION))
            {
                refreshHandler.sendEmptyMessage(0);
            }
        }
    }
}
