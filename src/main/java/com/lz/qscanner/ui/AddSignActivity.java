/*
 * Lets the user place signature images as stickers over a scanned page and then draws them into
 * the page image. Signature files found in the ".sign" external subdirectory fill signPaths, which
 * SignAdapter shows in a horizontal strip; tapping an item calls addSticker, and the delete button
 * removes both the file and the item. New signatures come from handwriting (request 3), the camera
 * (2) or the album (1); the camera and album paths pass through CropActivity (request 0), whose
 * output goes through the OpenCV sign routine. On completion SignSaveThread maps each sticker from
 * screen space to page pixels, renders and saves the page, updates scanProcess and the "file"
 * table, then finishes with RESULT_OK.
 */
package com.lz.qscanner.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.OCVUtil;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.sticker.StickerItem;
import com.obvetro.widget.sticker.StickerView;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.MediaInfo;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.SignInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Holds the page preview, the sticker layer and the signature strip. addSticker reads edgeView,
 * which is only assigned in the layout callback set up in onCreate, so that callback must have run
 * before any sticker is added.
 */
public class AddSignActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Gives each item the same margin on all four sides, so two neighbouring items sit two margins
     * apart, because each item contributes its own.
     */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The spacing is recomputed on every call from the 5 dp value, and the same value is
            // applied to left, top, right and bottom.
            int space = DeviceUtils.dpToPx(5.0f);
            outRect.set(space, space, space, space);
        }
    }

    /**
     * Binds each entry of the activity's signPaths list to a thumbnail cell. The list belongs to
     * the activity, so every change to it must be followed by a notify call at the same index, as
     * the delete handler and onActivityResult do.
     */
    final class SignAdapter extends RecyclerView.Adapter {
        final class SignViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbView;
            private ImageView deleteView;
            private View deleteBgView;

            private SignViewHolder(View itemView) {
                super(itemView);

                thumbView = (ImageView) itemView.findViewById(R.id.iv);

                deleteView = (ImageView) itemView.findViewById(R.id.iv_delete);
                deleteBgView = itemView.findViewById(R.id.v_deleteBg);
            }

        }

        /**
         * Both dimensions use the same 100 dp value, so each thumbnail is sampled to fit a square
         * bound.
         */
        private int thumbSize = DeviceUtils.dpToPx(100.0f);
        private int thumbHeight = thumbSize;

        @Override
        public int getItemCount() {
            // The count is read live from the signPaths field, so the adapter sees the list that
            // onCreate assigns after constructing it.
            return signPaths.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_addsign, parent, false);

            SignViewHolder viewHolder = new SignViewHolder(view);

            // Styling is done once per holder here rather than in onBindViewHolder, because none
            // of these drawables depend on the item's position.
            GradientDrawable rectDrawable =
                    ImageUtils.createRoundedRectDrawable(Color.WHITE, (float) DeviceUtils.dpToPx(5.0f));
            ViewUtil.setBackground(viewHolder.thumbView, rectDrawable);

            // The same close icon is passed for both states, so only the two colour arguments
            // differ between normal and pressed.
            StateListDrawable selector =
                    ImageUtils.createDualBitmapSelector(
                            Color.WHITE,
                            0x88ffffff,
                            R.drawable.camera_close,
                            R.drawable.camera_close,
                            android.R.attr.state_pressed);
            viewHolder.deleteView.setImageDrawable(selector);

            // The variable is reused to hold the circular background placed behind the delete
            // icon.
            rectDrawable = ImageUtils.createCircleDrawable(0x44000000);
            ViewUtil.setBackground(viewHolder.deleteBgView, rectDrawable);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SignViewHolder holder = (SignViewHolder) viewHolder;
            String path = signPaths.get(position);
            // Starting from null means an empty path clears any bitmap left over from a recycled
            // holder instead of showing a stale image.
            Bitmap thumb = null;
            if (!TextUtils.isEmpty(path)) {
                // Decoding happens synchronously during binding, sampled toward thumbSize by
                // thumbHeight.
                thumb = ImageUtils.decodeSampledBitmap(path, thumbSize, thumbHeight);
            }
            holder.thumbView.setImageBitmap(thumb);

            // The position is looked up when the click happens rather than captured at bind time.
            // Later items are not rebound after notifyItemRemoved, so a captured index would point
            // at the wrong path.
            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = recyclerView.getChildAdapterPosition(v);
                            // A negative result is RecyclerView.NO_POSITION, for example while the
                            // item is being animated out; such clicks are ignored.
                            if (position >= 0) {
                                String path = signPaths.get(position);
                                addSticker(path);
                            }
                        }
                    });
            holder.deleteView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // walks up from the delete button to the item root
                            View parentView;
                            // The loop climbs until it reaches the view with id rl_parent, or
                            // stops with null once there is no parent. getChildAdapterPosition
                            // accepts only a direct child of the RecyclerView, so the nested
                            // delete icon cannot be passed to it directly.
                            do {
                                if (v.getParent() == null) {
                                    parentView = null;
                                    break;
                                }
                                parentView = (View) v.getParent();
                                v = parentView;
                            } while (parentView.getId() != R.id.rl_parent);
                            if (parentView != null) {
                                int position = recyclerView.getChildAdapterPosition(parentView);
                                if (position >= 0) {
                                    String path = signPaths.get(position);
                                    // The file is deleted first, then the list entry is removed
                                    // and the adapter is notified at the same index, which keeps
                                    // the list and the adapter positions aligned.
                                    FileUtil.deleteRecursive(new File(path), false);
                                    signPaths.remove(position);
                                    adapter.notifyItemRemoved(position);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Package-visible so that the inner adapter's click handlers can call notifyItemRemoved on it.
     */
    SignAdapter adapter;

    private LoadingDialog loadingDialog;

    static {

        try {
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    /**
     * The page being edited, taken from the intent. SignSaveThread mutates it and writes it to the
     * database.
     */
    ScanProcess scanProcess;

    private StickerView stickerView;
    /**
     * Absolute paths of the signature images. Index i is always the adapter position i.
     */
    List<String> signPaths = new ArrayList<String>();

    private ImageView pictureView;
    RecyclerView recyclerView;

    /**
     * Path of the file the camera is asked to write. It is saved in the instance state because the
     * activity can be recreated while the camera app is in front, and request 2 needs it
     * afterwards.
     */
    private String capturePath;

    private int bgColor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // capturePath is restored before the early return below, so a pending camera result can
        // still find its file.
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capturePath");
        }
        setContentView(R.layout.activity_addsign);
        scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        // Without a ScanProcess, the method returns before any listener, adapter or layout
        // callback is set up.
        if (scanProcess == null) {
            return;
        }

        loadingDialog = new LoadingDialog(this, true, true);

        RelativeLayout titleView = (RelativeLayout) findViewById(R.id.rl_title);
        bgColor = ThemeColors.getThemeColor();
        // The boolean returned here selects the title bar height: 35 dp when true, 50 dp
        // otherwise.
        boolean light = DeviceUtils.setStatusBarColor(this, bgColor);
        ViewGroup.LayoutParams rlParams = titleView.getLayoutParams();
        if (light) {
            rlParams.height = DeviceUtils.dpToPx(35.0f);
        } else {
            rlParams.height = DeviceUtils.dpToPx(50.0f);
        }

        TextView textView = (TextView) findViewById(R.id.tv_title);
        LinearLayout backView = (LinearLayout) findViewById(R.id.ll_back);

        backView.setOnClickListener(this);

        ImageView imageView = (ImageView) findViewById(R.id.iv_back);

        LinearLayout completeView = (LinearLayout) findViewById(R.id.ll_complete);
        completeView.setOnClickListener(this);

        ImageView completeImage = (ImageView) findViewById(R.id.iv_complete);
        StateListDrawable selector =
                ImageUtils.createDualBitmapSelector(
                        Color.WHITE,
                        0x88ffffff,
                        R.drawable.handle_ok,
                        R.drawable.handle_ok,
                        android.R.attr.state_pressed);
        completeImage.setImageDrawable(selector);

        ScanUtils.styleTitleBar(titleView, textView, imageView);

        pictureView = (ImageView) findViewById(R.id.iv_pic);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        bottom.setBackgroundColor(bgColor);

        TextView leftView = (TextView) findViewById(R.id.tv_add);
        StateListDrawable d =
                ImageUtils.createPressedBitmapSelector(125, R.drawable.addsign_add);
        int size = DeviceUtils.dpToPx(20.0f);
        // setCompoundDrawables uses the drawable's existing bounds, so the 20 dp bounds must be
        // set first. Putting the drawable in the second slot places the icon above the text.
        d.setBounds(0, 0, size, size);
        leftView.setCompoundDrawables(null, d, null, null);
        leftView.setOnClickListener(this);
        ColorStateList csl =
                ImageUtils.createColorStateList(
                        Color.WHITE, 0x22ffffff, android.R.attr.state_pressed);
        leftView.setTextColor(csl);

        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        adapter = new SignAdapter();

        // Replaces the list created by the field initializer. The adapter reads the field lazily,
        // so it sees this new list.
        signPaths = new ArrayList<>();
        File outside = FileUtil.getExternalFilesSubDir(".sign");
        File[] files = outside.listFiles();
        // listFiles returns null when the directory cannot be listed, and its order is
        // unspecified. A file is kept only if ImageUtils.getImageSizeString returns a non-empty
        // string for it.
        if (files != null && files.length > 0) {
            for (int i = 0, n = files.length; i < n; i++) {
                File childFile = files[i];
                if (!TextUtils.isEmpty(ImageUtils.getImageSizeString(childFile.getAbsolutePath()))) {
                    signPaths.add(childFile.getAbsolutePath());
                }
            }
        }

        recyclerView.addItemDecoration(new SpacingDecoration());

        // Declares that adding or removing items does not change the RecyclerView's own size, so
        // item changes do not force it to re-measure.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        stickerView = (StickerView) findViewById(R.id.sticker);
        // The page bitmap and the edge frame both need the StickerView's measured size, which
        // exists only after layout; this is why the work runs in a global layout listener.
        stickerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so the page is decoded only
                                // once and not on every later layout pass.
                                ViewUtil.removeOnGlobalLayoutListener(stickerView, this);

                                int width = stickerView.getWidth();
                                int height = stickerView.getHeight();
                                Bitmap bitmap = scanProcess.getHandleBitmap(width, height);
                                pictureView.setImageBitmap(bitmap);
                                // Fits the image inside the view while keeping its aspect ratio.
                                // With a 1080x1600 view and a 1000x2000 bitmap, the ratio is 0.5
                                // and the view's ratio is 0.675, so the width becomes 1600*0.5=800
                                // and the frame is 800x1600.
                                float ratio = 1.0f * bitmap.getWidth() / bitmap.getHeight();

                                int w = width;
                                int h = height;
                                float scaleX = 1.0f * w / h;
                                if (scaleX > ratio) {
                                    w = (int) (h * ratio);
                                } else {
                                    h = (int) (w / ratio);
                                }

                                // edgeView is assigned only here, so addSticker depends on this
                                // callback having run.
                                edgeView = findViewById(R.id.v_edge);
                                ViewGroup.LayoutParams params = edgeView.getLayoutParams();
                                params.width = w;
                                params.height = h;

                                GradientDrawable rectDrawable = ImageUtils.createRoundRect(0x11000000, 0, 1);
                                ViewUtil.setBackground(edgeView, rectDrawable);
                            }
                        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturePath", capturePath);
    }

    @Override
    public void onClick(View v) {
        // The view ids decide the action: back, complete (save), or add (the source chooser).
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.ll_complete:
                if (!ScanUtils.isChannelAllowed("ADR_SIGN_IS_VIP")) {// 会员功能
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra(
                            "EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.SIGNATURE.name());
                    startActivity(intent);
                    return;
                }

                // The bank holds the stickers that were placed. If it is empty, the activity
                // returns RESULT_CANCELED without touching scanProcess or the database.
                LinkedHashMap<Integer, StickerItem> bank = stickerView.getBank();
                if (bank.size() <= 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                }

                // The thread's constructor shows the loading dialog while still on the UI thread.
                // run dismisses it and finishes the activity when the save is done.
                SignSaveThread thread = new SignSaveThread(bank);
                thread.start();

                break;

            case R.id.tv_add:
                // The two lists are parallel, with text i paired with icon i; cancel gets 0
                // instead of a drawable id. onItemClick receives the string id, and cancel matches
                // no branch, so choosing it does nothing.
                List<Integer> strItems = new ArrayList<>();
                strItems.add(R.string.complete_handwrite);
                strItems.add(R.string.complete_takepic_sign);
                strItems.add(R.string.complete_album_sign);
                strItems.add(R.string.warning_cancel);
                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.complete_hand);
                icons.add(R.drawable.complete_camera);
                icons.add(R.drawable.share_photo);
                icons.add(0);
                CompleteDialog dialog = new CompleteDialog(this, strItems, icons);
                dialog.show();

                // The listener is a field that is read at click time, so assigning it just after
                // show still takes effect for the user's choice.
                dialog.listener =
                        new CompleteDialog.CompleteListener() {
                            @Override
                            public void onItemClick(int resid) {
                                if (resid == R.string.complete_album_sign) {
                                    Intent intent;
                                    try {
                                        intent = new Intent(AddSignActivity.this, AlbumActivity.class);
                                        intent.putExtra("selectCount", 0);
                                        startActivityForResult(intent, 1);
                                    } catch (Exception e) {
                                        CustomToast.showToast(
                                                getString(R.string.customtoast_not_support));
                                        e.printStackTrace();
                                    }
                                } else if (resid == R.string.complete_handwrite) {
                                    Intent intent = new Intent(AddSignActivity.this, SignActivity.class);
                                    startActivityForResult(intent, 3);
                                } else if (resid == R.string.complete_takepic_sign) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    File file =
                                            new File(
                                                    FileUtil.getExternalFilesSubDir(".origin"),
                                                    System.currentTimeMillis() + ".jpg");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.setFlags(
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        Uri contentUri =
                                                FileProvider.getUriForFile(
                                                        AddSignActivity.this,
                                                        getPackageName() + ".fileProvider",
                                                        file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                                    } else {
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                    }
                                    // The path is recorded before the launch so that request 2 can
                                    // find the file, including after the activity is recreated.
                                    capturePath = file.getAbsolutePath();
                                    startActivityForResult(intent, 2);
                                }
                            }
                        };
                break;
        }

    }

    /**
     * Request codes: 1 is the album and 2 is the camera, and both forward to CropActivity under
     * code 0; 3 is handwriting, whose result is used directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The crop output named by "savePath" goes through the native sign routine, and the
            // result is written as a new timestamped PNG in ".sign". The crop file is then
            // deleted, and the new path is listed and placed as a sticker. The native handle is
            // created and cleaned up around the single sign call.
            case 0: {
                if (data != null) {
                    String filePath = data.getStringExtra("savePath");
                    if (!TextUtils.isEmpty(filePath)) {
                        OCVUtil ocvUtil = new OCVUtil();
                        long nativeUtilObj = ocvUtil.createOCVUtil();
                        Mat originMat = Imgcodecs.imread(filePath);

                        Mat signMat = new Mat();
                        ocvUtil.sign(
                                nativeUtilObj, originMat.nativeObj, signMat.nativeObj, false);
                        ocvUtil.cleanOCVUtil(nativeUtilObj);
                        String path = null;
                        ScanImageUtil imageUtil = (new ScanImageUtil());
                        File file =
                                new File(
                                        FileUtil.getExternalFilesSubDir(".sign"),
                                        System.currentTimeMillis() + ".png");
                        path = file.getAbsolutePath();
                        ScanImageUtil.saveMat(signMat, path);
                        FileUtil.deleteRecursive(new File(filePath), true);

                        // The size is taken before the add, so it equals the new item's index;
                        // with 3 items, the insert is notified at position 3.
                        int pos = signPaths.size();
                        signPaths.add(path);
                        adapter.notifyItemInserted(pos);

                        addSticker(path);
                    }
                }
            }
            break;
            case 1: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Only the first selected image is used.
                        List<MediaInfo> selections =
                                (List<MediaInfo>) data.getSerializableExtra("selections");
                        if (selections == null) {
                            return;
                        }
                        if (selections != null && selections.size() <= 0) {
                            return;
                        }
                        MediaInfo mediaInfo = selections.get(0);
                        String path = mediaInfo.path;

                        // The crop target is a PNG path in ".sign". Request 0 reads it back from
                        // the result's "savePath" extra.
                        File file =
                                new File(
                                        FileUtil.getExternalFilesSubDir(".sign"),
                                        System.currentTimeMillis() + ".png");
                        String savePath = file.getAbsolutePath();
                        Intent i = new Intent(AddSignActivity.this, CropActivity.class);
                        i.putExtra("path", path);
                        i.putExtra("savePath", savePath);
                        startActivityForResult(i, 0);
                    }
                }
            }
            break;
            case 2: {
                // A null path means no capture was started in this instance, and none was restored
                // from saved state.
                if (capturePath == null) {
                    break;
                }
                File file = new File(capturePath);
                // A missing or empty output file is skipped; the resultCode is not consulted for
                // this request.
                if (file.exists() && file.length() > 0) {
                    File signFile =
                            new File(
                                    FileUtil.getExternalFilesSubDir(".sign"),
                                    System.currentTimeMillis() + ".png");
                    String savePath = signFile.getAbsolutePath();

                    Intent i = new Intent(AddSignActivity.this, CropActivity.class);
                    i.putExtra("path", capturePath);
                    i.putExtra("savePath", savePath);
                    startActivityForResult(i, 0);
                }
            }
            break;
            // The handwriting screen returns a finished image under "path". It is listed and
            // placed as a sticker without the OpenCV step.
            case 3: {
                if (data != null) {
                    String path = data.getStringExtra("path");
                    if (!TextUtils.isEmpty(path)) {
                        int pos = signPaths.size();
                        signPaths.add(path);
                        adapter.notifyItemInserted(pos);

                        addSticker(path);
                    }
                }
            }
            break;
        }

    }

    /**
     * Scales the longer side down to at most 100 dp while keeping the aspect ratio. For an 800x400
     * bitmap with 100 dp = 300 px, r[2]=300 and r[3]=150.
     */
    final void addSticker(final String path) {
        Bitmap bitmap = ImageUtils.decodeBitmapDimensions(path, 1.0f);
        double[] r = new double[4];
        if (bitmap.getWidth() > bitmap.getHeight()) {
            r[2] = Math.min(DeviceUtils.dpToPx(100.0f), bitmap.getWidth());
            r[3] = 1.0 * r[2] / bitmap.getWidth() * bitmap.getHeight();
        } else {
            r[3] = Math.min(DeviceUtils.dpToPx(100.0f), bitmap.getHeight());
            r[2] = 1.0 * r[3] / bitmap.getHeight() * bitmap.getWidth();
        }
        // The frame's right and bottom edges minus the sticker's size, treating the frame as
        // centred in the StickerView. With a 1080x1600 view and an 800x1600 frame,
        // r[0]=140+800-300=640 and r[1]=0+1600-150=1450, so the box sits flush with the frame's
        // bottom-right corner.
        r[0] = (stickerView.getWidth() - edgeView.getWidth()) / 2.0f + edgeView.getWidth() - r[2];
        r[1] = (stickerView.getHeight() - edgeView.getHeight()) / 2.0f + edgeView.getHeight()
                - r[3];

        stickerView.addSticker(bitmap, path, r, 0f);
    }

    /**
     * Does the rendering, file writing and database work away from the UI thread, then posts the
     * finish back to it.
     */
    final class SignSaveThread extends Thread {
        private LinkedHashMap<Integer, StickerItem> bank;

        public SignSaveThread(LinkedHashMap<Integer, StickerItem> bank) {
            loadingDialog.show();
            this.bank = bank;
        }

        @Override
        public void run() {
            // The difference between the two window positions converts a point in StickerView
            // coordinates into coordinates relative to pictureView.
            int[] p0Arr = new int[2];
            stickerView.getLocationInWindow(p0Arr);

            int[] p1Arr = new int[2];
            pictureView.getLocationInWindow(p1Arr);
            List<Float> scaleList = new ArrayList<Float>();
            scaleList.add(1.0f);
            ScanImageUtil scanImageUtil = new ScanImageUtil();
            // The list is passed in and then read back, so renderPage can report the scale it
            // rendered at; the value stays 1.0 if it is not changed.
            Bitmap bitmap = scanImageUtil.renderPage(scanProcess, scaleList, false);
            float scale = scaleList.get(0);
            // These are bitmap pixels per view pixel along each axis, before the aspect-fit
            // correction below.
            float scaleX = 1.0f * bitmap.getWidth() / pictureView.getWidth();
            float scaleY = 1.0f * bitmap.getHeight() / pictureView.getHeight();

            List<SignInfo> signList = scanProcess.signs;
            if (signList == null) {
                signList = new ArrayList<SignInfo>();
                scanProcess.signs = signList;
            }

            List<SignInfo> newSigns = new ArrayList<>();
            List<SignInfo> drawList = new ArrayList<>();

            float imageWidth;
            float imageHeight;
            // The larger factor marks the axis that limits the fit. For a 1000x1500 view and a
            // 2000x2000 bitmap, scaleX=2 and scaleY≈1.33, so the image is 1000x1000, the y offset
            // grows by 250, and 2 becomes the single uniform factor.
            if (scaleX > scaleY) {
                imageWidth = pictureView.getWidth();
                imageHeight = bitmap.getHeight() / scaleX;
                p1Arr[1] += (pictureView.getHeight() - imageHeight) / 2.0f;
                scaleY = scaleX;
            } else {
                imageHeight = pictureView.getHeight();
                imageWidth = bitmap.getWidth() / scaleY;
                p1Arr[0] += (pictureView.getWidth() - imageWidth) / 2.0f;
            }

            Collection<Integer> keys = bank.keySet();
            for (Integer key : keys) {
                StickerItem item = bank.get(key);
                RectF rectF = item.rect;
                double[] itemPos = new double[4];
                double[] cropPos = new double[4];

                // This is the sticker's centre relative to the top-left corner of the displayed
                // image.
                itemPos[0] = p0Arr[0] + rectF.centerX() - p1Arr[0];
                itemPos[1] = p0Arr[1] + rectF.centerY() - p1Arr[1];
                double borderX = rectF.width() / 2.0f;
                double borderY = rectF.height() / 2.0f;
                double maxX = imageWidth - borderX;
                double maxY = imageHeight - borderY;
                // The centre is clamped so the unrotated box stays inside the image. A 200-wide
                // box on a 1000-wide image keeps its x between 100 and 900.
                if (itemPos[0] < borderX) {
                    itemPos[0] = borderX;
                }
                if (itemPos[1] < borderY) {
                    itemPos[1] = borderY;
                }
                if (itemPos[0] > maxX) {
                    itemPos[0] = maxX;
                }
                if (itemPos[1] > maxY) {
                    itemPos[1] = maxY;
                }

                // These values are the centre and width in rendered-bitmap pixels. Index 3 is
                // never set and stays 0, here and in itemPos.
                cropPos[2] = rectF.width() * scaleY;// width
                cropPos[0] = itemPos[0] * scaleY;
                cropPos[1] = itemPos[1] * scaleY;

                // stored position, independent of the render scale
                itemPos[2] = cropPos[2] / scale;
                // With a render scale of 0.5, a width of 400 in rendered pixels is stored as 800.
                itemPos[0] = cropPos[0] / scale;
                itemPos[1] = cropPos[1] / scale;

                float rotate = item.rotation;
                SignInfo aInfo = new SignInfo();
                aInfo.path = item.path;
                aInfo.position = itemPos;
                aInfo.rotate = rotate;
                newSigns.add(aInfo);

                // A second copy holds rendered-pixel coordinates, used only for drawing in this
                // save.
                aInfo = new SignInfo();
                aInfo.path = item.path;
                aInfo.position = cropPos;
                aInfo.rotate = rotate;
                drawList.add(aInfo);
            }

            // Earlier signs are stored in scale-free units, so each copy is multiplied by the
            // current scale and appended after the new ones. The stored entries themselves are
            // left unchanged.
            if (signList != null) {
                SignInfo aInfo = null;
                for (int i = 0, n = signList.size(); i < n; i++) {
                    SignInfo signInfo = signList.get(i);
                    aInfo = new SignInfo();
                    aInfo.path = signInfo.path;
                    aInfo.rotate = signInfo.rotate;
                    double[] pos = signInfo.position;
                    if (pos != null) {
                        double[] positionTemp = new double[pos.length];
                        aInfo.position = positionTemp;
                        for (int di = 0; di < pos.length; di++) {
                            positionTemp[di] = pos[di] * scale;
                        }
                    }
                    drawList.add(aInfo);
                }
            }

            // If drawStamps returns null, nothing is written and setCrop is skipped, but the
            // database update below still runs.
            Bitmap handleBitmap = ScanImageUtil.drawStamps(drawList, bitmap);
            if (handleBitmap != null) {
                String path = scanProcess.cropPath;
                // The existing cropPath is overwritten if there is one; otherwise a new
                // timestamped JPEG is created in ".handle".
                if (TextUtils.isEmpty(path)) {
                    File file =
                            new File(
                                    FileUtil.getExternalFilesSubDir(".handle"),
                                    System.currentTimeMillis() + ".jpg");
                    path = file.getAbsolutePath();
                }
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, handleBitmap, path);

                scanProcess.setCrop(path, scale);
            }

            FileDao dao = new FileDao(AddSignActivity.this);
            dao.open();

            // The new signs are merged only after drawing, so the loop above drew only the older
            // ones from signList and nothing is drawn twice.
            signList.addAll(newSigns);
            scanProcess.signs = signList;
            scanProcess.synced = false;
            scanProcess.uploaded = false;
            dao.updateSignInfo(scanProcess);

            // save processInfo
            ScanProcess process = scanProcess;
            int processId = process.processId;
            // Updates the "file" row whose id is processId. It sets the preview path and ratio
            // from setCrop's result and the update time, clears file_url and resets pushed to 0,
            // and keeps the previous fileUrl as lastFileUrl when it is not empty.
            ContentValues values = new ContentValues();
            values.put("previewPath", process.cropPath);
            values.put("previewRatio", Float.valueOf(process.cropRatio));
            long time = System.currentTimeMillis();
            values.put("updateTime", Long.valueOf(time));
            values.put("file_url", "");
            values.put("pushed", Integer.valueOf(0));
            String lastUrl = process.fileUrl;
            if (!TextUtils.isEmpty(lastUrl)) {
                values.put("lastFileUrl", lastUrl);
            }
            // Any previous handlePath file is deleted, since the page has been re-rendered with
            // its signatures.
            String lastPath = process.handlePath;
            if (!TextUtils.isEmpty(lastPath)) {
                FileUtil.deleteRecursive(new File(lastPath), true);
            }
            dao.database.update("file", values, "id=?", new String[]{String.valueOf(processId)});
            dao.close();

            // Dismissing the dialog, setting the result and finishing must happen on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * The frame view sized to the area the page image occupies. It is null until the layout
     * callback in onCreate runs.
     */
    private View edgeView;
}
