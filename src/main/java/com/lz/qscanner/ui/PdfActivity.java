/*
 * Previews a set of scanned pages as A4-shaped cards and exports them into a single PDF that the
 * user can save or share. onCreate loads the pages for the selected ids from FileDao and starts
 * PreviewInitThread, which sizes the cards, builds watermark bitmaps for non-members and only then
 * installs PageAdapter. Each bound card starts a ThumbnailLoader. The share button queues a
 * PdfSaveThread on a single-thread executor; it calls collectPdfFiles, writes the PDF with
 * PdfExporter and opens a ShareDialog. A payment-success broadcast clears the watermark bitmaps
 * and rebinds the list, and background threads report back through runOnUiThread.
 */
package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.PageSize;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PdfExporter;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.ShareDialog2;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Pages selected for export, as expanded by FileDao. Entries with directory == 1 are folders
     * whose children are fetched only while exporting.
     */
    private List<ScanProcess> pages;

    private PageAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Card size in pixels, set by PreviewInitThread before the adapter exists, so every view
     * holder is created with these values.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Watermark overlays for the preview cards. Both stay null for members and are cleared on
     * payment, and onBindViewHolder shows the overlay only when both are non-null.
     */
    private Bitmap codeBitmap;
    private Bitmap fontBitmap;
    private ProgressDialog loadingDialog;
    private VipStatusReceiver receiver;
    private ShareDialog2.ReduceOption quality;
    private String fileName;
    private ExecutorService executor; // 单线程池
    /**
     * Progress counters shown as pageDone/pageCount. PdfSaveThread.run resets them and
     * collectPdfFiles updates them on the executor thread.
     */
    private int pageCount;
    private int pageDone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        // 预览的页面列表
        Intent intent = getIntent();
        // An empty or missing id list leaves nothing to preview, so the activity closes before any
        // other state is built.
        ArrayList<Integer> selectIds = intent.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS");
        if (selectIds == null || selectIds.size() <= 0) {
            CustomToast.showToast(getString(R.string.customtoast_pic_not_exist));
            finish();
            return;
        }
        // 导出参数-图片质量
        String name = intent.getStringExtra("EXTRA_STR_QUALITY");
        // Enum.valueOf throws if the extra is missing or names no ResolutionLevel.
        quality = new ShareDialog2.ReduceOption(ShareDialog2.ReduceOption.ResolutionLevel.valueOf(name));
        // 导出参数-文件名字
        fileName = intent.getStringExtra("EXTRA_STR_FILE_NAME");

        FileDao dao = new FileDao(this);
        dao.open();
        pages = dao.expandFilesByIds(selectIds);
        dao.close();
        if (pages == null || pages.size() <= 0) {
            CustomToast.showToast(getString(R.string.customtoast_no_data));
            finish();
            return;
        }
        // With one worker thread, repeated taps on the share button produce PDFs one after
        // another, never concurrently.
        executor = Executors.newSingleThreadExecutor();
        loadingDialog = new ProgressDialog(this, "", true);
        receiver = new VipStatusReceiver();

        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MemberActivity.PAY_SUCCESS_ACTION);
        // The receiver is registered on the application context rather than the activity, so
        // onDestroy must unregister it from that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(receiver, intentFilter);
        }

        // 状态栏和标题栏
        RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp when the status bar colour could be applied and 50dp otherwise.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            layoutTitle.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            layoutTitle.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }
        TextView textTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.ll_back);
        layoutBack.setOnClickListener(this);
        ImageView imageBack = (ImageView) findViewById(R.id.iv_back);
        LinearLayout layoutMenu = (LinearLayout) findViewById(R.id.ll_menu);
        layoutMenu.setOnClickListener(this);
        ImageView imageMenu = (ImageView) findViewById(R.id.iv_menu);
        Drawable drawable = ImageUtils.createDualBitmapSelector(Color.WHITE, -1996488705, 
        		R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed);
        imageMenu.setImageDrawable(drawable);
        ScanUtils.styleTitleBar(layoutTitle, textTitle, imageBack);

        // 页面预览列表
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The list stays empty until PreviewInitThread has computed the card size and watermarks
        // and attached the adapter.
        new PreviewInitThread().start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the code this activity passes to ScanUtils.saveFilesToDir when saving
        // the PDF. Other codes are left to the superclass.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown lets an export that is already queued finish, but the executor accepts no
            // new tasks.
            executor.shutdown();
        }
        if (receiver != null) {
            // 注销广播
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_menu:
                // Each tap builds a PdfSaveThread on the UI thread, and its constructor shows the
                // progress dialog. The executor then runs it as a Runnable, so run() executes on
                // the worker thread instead of a separately started thread.
                executor.execute(new PdfSaveThread(quality));
                break;
            default:
                break;
        }

    }

    /**
     * 导出图片，然后搜集
     */
    private List<File> collectPdfFiles(ShareDialog2.ReduceOption quality, List<ScanProcess> pages, boolean isSave) {
    	// Walks the page list in order, recursing into folders, and exports each page with
    	// ScanImageUtil. It collects the resulting image files; a page whose chosen path is empty
    	// is skipped and not counted as done.
    	List<File> files = new ArrayList<File>();

        // The whole walk, including the recursion, holds the monitor of
        // StringUtils.IS_OVER_ACTION, so other code synchronizing on that object waits until
        // collection ends. The lock is reentrant, so the recursive call does not block itself.
        synchronized (StringUtils.IS_OVER_ACTION) {
            ScanImageUtil util = new ScanImageUtil();
            // 该图片要不要显示水印
            boolean showWater = !isSave && !ScanUtils.isVip();
            ScanImageUtil.WaterType waterType = showWater ? ScanImageUtil.WaterType.Normal : null;
            for (ScanProcess page : pages) {
                // 如果是目录，先导出目录下所有的图片
                if (page.directory == 1) {
                    // 目录要自己去查询
                    FileDao dao = new FileDao(this);
                    dao.open();
                    List<ScanProcess> childs = dao.listChildren(page.processId);
                    // A folder counted as one page is replaced by its children. For example, 3
                    // selected entries with one folder of 4 images give 3 - 1 + 4 = 6.
                    pageCount = pageCount - 1 + childs.size();
                    // The DAO stays open across the recursive call and is closed only after the
                    // children are exported.
                    files.addAll(collectPdfFiles(quality, childs, isSave));
                    dao.close();
                } else {
                    util.exportPage(page, quality, false, waterType);
                    // 写到PDF中的绝对路径
                    String path = quality == ShareDialog2.originOption && !showWater ? page.handlePath : page.dataPath;
                    if (!TextUtils.isEmpty(path)) {
                        files.add(new File(path));
                        pageDone++;
                    }
                    // The text is built here, on the worker thread, because pageDone and pageCount
                    // keep changing there while the UI update runs later.
                    final String progress = pageDone + "/" + pageCount;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.setMessage(getString(R.string.camera_process_hint, progress));
                        }
                    });
                }
            }
        }
        return files;
    }

    public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every card gets 10dp on the left, top and right. Only the last adapter position also
            // gets bottom spacing, so the gaps between cards are not doubled.
            int space = DeviceUtils.dpToPx(10.0F);
            int pos = parent.getChildAdapterPosition(view);
            if (pos == parent.getAdapter().getItemCount() - 1) {
                outRect.set(space, space, space, space);
            } else {
                outRect.set(space, space, space, 0);
            }
        }
    }

    final class VipStatusReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(MemberActivity.PAY_SUCCESS_ACTION)) {
                // 清除水印
                codeBitmap = null;
                fontBitmap = null;
                // 重新显示列表
                adapter.notifyDataSetChanged();
            }
        }
    }

    final class PageAdapter extends RecyclerView.Adapter {
        public PageAdapter() {}

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_activity_pdf, viewGroup, false);
            PageViewHolder holder = new PageViewHolder(view);
            int strokeColor = -14540254;
            int bgColor = -14540254;
            int pressedColor = 2236962;
            int width = DeviceUtils.dpToPx(1.0F);
            GradientDrawable containerDrawable = ImageUtils.createRoundRect(strokeColor, Color.TRANSPARENT, width);
            ViewUtil.setBackground(holder.waterContainer, containerDrawable);
            Drawable btnDrawable = ImageUtils.createOvalSelector(bgColor, pressedColor, android.R.attr.state_pressed);
            ViewUtil.setBackground(holder.closeButton, btnDrawable);
            Bitmap closeBmp = ImageUtils.createTintedResourceBitmap(R.drawable.close, Color.WHITE);
            holder.closeButton.setImageBitmap(closeBmp);
            // The card size comes from pageWidth and pageHeight, which PreviewInitThread sets
            // before this adapter is created.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = pageWidth;
            layoutParams.height = pageHeight;
            return holder;
        }

        final class PageViewHolder extends RecyclerView.ViewHolder {
            private ImageView previewImage;
            private ImageView closeButton;
            private ImageView codeImage;
            private ImageView fontImage;
            private LinearLayout waterContainer;
            private TextView pageNumber;

            private PageViewHolder(View v) {
                super(v);
                previewImage = (ImageView) v.findViewById(R.id.iv_pic);
                closeButton = (ImageView) v.findViewById(R.id.iv_close);
                codeImage = (ImageView) v.findViewById(R.id.iv_code);
                fontImage = (ImageView) v.findViewById(R.id.iv_font);
                waterContainer = (LinearLayout) v.findViewById(R.id.ll_water);
                pageNumber = (TextView) v.findViewById(R.id.tv_page);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, final int i) {
            PageViewHolder viewHolder = (PageViewHolder) v;
            // Page numbers are shown 1-based.
            viewHolder.pageNumber.setText(String.valueOf(i + 1));
            ThumbnailLoader loader = new ThumbnailLoader(i, viewHolder);
            // The loader is stored as the tag so that a loader finishing after this holder has
            // been rebound can tell its result is stale.
            viewHolder.waterContainer.setTag(loader);
            loader.start();
            // The close button opens MemberActivity with the watermark-removal feature as the
            // order source. It is visible only while the watermark is shown.
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PdfActivity.this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.REMOVE_WATERMARK.name());
                    startActivity(intent);
                }
            });

            if (codeBitmap != null && fontBitmap != null) {
                viewHolder.waterContainer.setVisibility(View.VISIBLE);
                viewHolder.closeButton.setVisibility(View.VISIBLE);
                viewHolder.codeImage.setImageBitmap(codeBitmap);
                // The overlay images are sized to the bitmaps' own pixel dimensions.
                ViewGroup.LayoutParams layoutParams = viewHolder.codeImage.getLayoutParams();
                layoutParams.width = codeBitmap.getWidth();
                layoutParams.height = codeBitmap.getHeight();
                viewHolder.fontImage.setImageBitmap(fontBitmap);
                layoutParams = viewHolder.fontImage.getLayoutParams();
                layoutParams.width = fontBitmap.getWidth();
                layoutParams.height = fontBitmap.getHeight();
            } else {
                viewHolder.waterContainer.setVisibility(View.GONE);
                viewHolder.closeButton.setVisibility(View.GONE);
            }

        }

        @Override
        public final int getItemCount() {
            return pages.size();
        }

    }

    /** 图片预览加载线程 */
    final class ThumbnailLoader extends Thread {
        private int position;
        private PageAdapter.PageViewHolder holder;

        public ThumbnailLoader(int position, PageAdapter.PageViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public final void run() {
            // Runs off the UI thread and keeps the first preview source that decodes: handled
            // image, then crop, then original, then a regenerated image.
            ScanProcess page = pages.get(position);
            Bitmap bmp = null;
            ScanImageUtil util = new ScanImageUtil();
            List<String> outPaths = new ArrayList<String>();
            // 处理过则使用最终图片作预览图
            String path = page.handlePath;
            // The handled image is tried only when isHandleProcessChanged reports a change;
            // otherwise the crop image is the first choice.
            if (page.isHandleProcessChanged()) {
                bmp = ImageUtils.decodeBitmapDimensions(path, 1.0F);
            }
            if (bmp == null) {
                // 否则使用裁剪图
                bmp = ImageUtils.decodeBitmapDimensions(page.cropPath, 1.0F);
            }
            if (bmp == null) {
                // 再使用原图
                bmp = ImageUtils.decodeBitmapDimensions(page.originPath, 1.0F);
            }
            if (bmp == null) {
                // 都没有，则重新生成处理图
                outPaths.clear();
                util.generateHandledImage(page, outPaths);
                // 生成成功（无错误信息）则解码刚下载的原图
                if (outPaths.size() <= 0) {
                    bmp = ImageUtils.decodeBitmapDimensions(page.originPath, 1.0F);
                }
            }
            final Bitmap finBmp = bmp;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 列表项已被复用到其他位置时不再显示
                    ThumbnailLoader tag = (ThumbnailLoader) holder.waterContainer.getTag();
                    // tag.position differs when the holder was rebound, so this result is dropped.
                    // A rebind to the same position lets both loaders set the image.
                    if (tag != null && position != tag.position) {
                        return;
                    }
                    holder.previewImage.setImageBitmap(finBmp);
                }
            });
        }
    }

    final class PreviewInitThread extends Thread {

        @Override
        public void run() {
            // 初始化水印和预览宽高
            int width = DeviceUtils.getScreenWidth();
            int margin = DeviceUtils.dpToPx(10.0F);
            // The width is the screen width less 10dp on each side, and the height keeps the A4
            // ratio 297:210. On a 1080px screen at density 3, the 30px margin gives width 1020 and
            // height (int)(1020 / 210 * 297) = 1442.
            pageWidth = width - 2 * margin;
            pageHeight = (int) (pageWidth / 210f * 297f);
            // Watermarks are built only when the user is neither a member nor on the other
            // package, the same check PdfSaveThread uses for the PDF watermark.
            if (!ScanUtils.isVip() && !ScanUtils.isOtherPackage()) {
                // 非会员才加载水印
                ArrayList<String> keys = new ArrayList<String>();
                ScannerApiClient api = ScannerApiClient.getInstance();
                // An empty key list is passed, and the returned parameter map feeds both watermark
                // builders.
                HashMap<String, String> map = api.loadSysParams(keys, false);
                codeBitmap = PdfExporter.createCodeWatermark(pageWidth, pageHeight, map);
                fontBitmap = PdfExporter.createTextWatermark(pageWidth, pageHeight, map);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Creating the adapter on the UI thread after the fields above are set means
                    // onCreateViewHolder sees the final card size.
                    adapter = new PageAdapter();
                    recyclerView.setAdapter(adapter);
                }
            });
        }
    }

    /** PDF保存线程 */
    final class PdfSaveThread extends Thread {
        private ShareDialog2.ReduceOption quality;

        /**
         * The constructor runs on the UI thread from onClick, which is why it shows the dialog
         * before the work is queued.
         */
        public PdfSaveThread(ShareDialog2.ReduceOption quality) {
            this.quality = quality;
            loadingDialog.setMessage(getString(R.string.camera_preparing));
            loadingDialog.show();
        }

        @Override
        public final void run() {
            // The counters are reset for each export; collectPdfFiles grows pageCount as it
            // expands folders.
            pageCount = pages.size();
            pageDone = 0;
            // Passing true keeps watermarks out of the page images. The PDF watermark is decided
            // separately below.
            List<File> files = collectPdfFiles(quality, pages, true);
            if (files.size() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(getString(R.string.customtoast_no_pic));
                        loadingDialog.dismiss();
                    }
                });
                return;
            }
            PdfExporter pdfExporter = new PdfExporter();
            // The output goes to the .pdf subfolder of external files, named from the file-name
            // extra.
            final File pdfFile = new File(FileUtil.getExternalFilesSubDir(".pdf"), fileName + ".pdf");
            // 加水印
            boolean water = !ScanUtils.isVip() && !ScanUtils.isOtherPackage();
            if (water) {
                pdfExporter.writePdfWithWatermarks(pdfFile, files, PageSize.A4);
            } else {
            	pdfExporter.writeImagesToPdf(pdfFile, files, null, PageSize.A4);
            }

            // Success is judged only by a non-empty output file, since no result from the writer
            // calls is used.
            if (pdfFile.exists() && pdfFile.length() > 0) {
                // 成功
                ignoreNextStop = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppInfo app = new AppInfo();
                        String download = getString(R.string.sharesys_download);
                        app.init(download, ViewUtil.getDrawable(R.drawable.share_save), "", "");
                        ShareDialog dialog = new ShareDialog(PdfActivity.this, app);
                        dialog.show();
                        dialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
                            @Override
                            public void onShareTargetSelected(AppInfo appInfo) {
                                // An empty package name saves the PDF to a folder through
                                // ScanUtils.saveFilesToDir with request code 0, which this
                                // activity's result callbacks forward. Any other choice sends a
                                // share intent to that app's component.
                                if (TextUtils.isEmpty(appInfo.packageName)) {
                                    ScanUtils.saveFilesToDir(PdfActivity.this, 0, pdfFile);
                                } else {
                                    ComponentName comp = new ComponentName(appInfo.packageName, appInfo.className);
                                    Intent intent = ScanUtils.buildFileShareIntent(pdfFile, comp);
                                    startActivity(intent);
                                }
                            }
                        };
                        loadingDialog.dismiss();
                    }
                });
            } else {
                // 失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(getString(R.string.customtoast_gen_pdf_fail));
                        loadingDialog.dismiss();
                    }
                });
            }
        }
    }
}
