/*
 * Runs the camera screen of a document scanner. It opens a Camera, fits the preview and the
 * controls to the layout, and checks preview frames for document corners; it can also shoot
 * automatically once the corners stop moving. Each camera shot or album picture is cropped,
 * filtered and saved, then either added to the workspace strip or passed to a follow-up screen
 * chosen by the slider page. Heavy work runs on a single-thread executor or on worker threads that
 * take turns on the cutMask lock and use wait and notify to keep pace with the UI thread.
 * CameraHandler carries UI steps and page-by-page export chains, and CameraReceiver reloads or
 * reorders the workspace when broadcasts arrive.
 */
package com.lz.qscanner.ui;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.itextpdf.text.PageSize;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.BubblePositioner;
import com.obvetro.util.ContinuousFocusCallback;
import com.obvetro.util.CrashHandler;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.FocusRectHelper;
import com.obvetro.util.GuideViewHelper;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.LinearLayoutManagerCustom;
import com.obvetro.util.Logger;
import com.obvetro.util.OCVUtil;
import com.obvetro.util.PdfExporter;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.TextToSpeechHelper;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.UpdateManager;
import com.obvetro.util.ViewUtil;
import com.obvetro.util.ZipArchiver;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.GuideDialog.GuideType;
import com.obvetro.widget.IVProgressBar;
import com.obvetro.widget.LLBubble;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.RLRoundCorner;
import com.obvetro.widget.RatioDialog;
import com.obvetro.widget.RemoveWatermarkDialog;
import com.obvetro.widget.ShareDialog2.ReduceOption.ResolutionLevel;
import com.obvetro.widget.ShareDialog2.ReduceOption;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.cutmask.PointsEvaluator;
import com.obvetro.widget.gou.GAvancingAnimator;
import com.obvetro.widget.gou.LineDrawer;
import com.obvetro.widget.gou.NodeBuilder;
import com.obvetro.widget.gou.ShrinkVectorProgressiveAnimator;
import com.obvetro.widget.gou.SimpleLineView;
import com.obvetro.widget.slider.PagerSlider;
import com.obvetro.widget.slider.Slider;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.CardItem;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.IdPhotoSize;
import com.lz.qscanner.model.MediaInfo;
import com.lz.qscanner.model.MenuItem2;
import com.lz.qscanner.model.ReceiptItem;
import com.lz.qscanner.model.RecognizeItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Camera screen that runs a Camera preview sized to fit rootLayout, detects corners on preview
 * frames in the background, and switches category lists by the position of pagerSlider.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes handled by CameraHandler. MSG_ADD_ITEM carries in obj the index of a page that
     * the sender has already appended to photos, so the handler only notifies the adapter, updates
     * the empty hint and scrolls to the page.
     */
    private final static int MSG_ADD_ITEM = 0;
    private final static int MSG_RM_ITEM = 1;
    private final static int MSG_SELECT_ITEM = 2;
    private final static int MSG_LOAD_PHOTOS = 3;
    private final static int MSG_PROCESS_PHOTOS = 4;
    /**
     * The surface callbacks send MSG_START_PREVIEW and MSG_STOP_PREVIEW 200 ms late.
     * surfaceCreated removes a pending stop by its value 6, so a surface that is destroyed and
     * created again inside that window keeps its camera open.
     */
    private final static int MSG_START_PREVIEW = 5;
    private final static int MSG_STOP_PREVIEW = 6;
    /**
     * MSG_HINT_TORCH drives the guide countdown. Callers remove pending copies by the value 7
     * before sending a new one, so only one countdown chain runs at a time.
     */
    private final static int MSG_HINT_TORCH = 7;
    /**
     * MSG_EXP_ZIP and MSG_SAVE_SRC each handle one page on the executor and then send themselves
     * again with the next index. The progress dialog can therefore be updated between pages of a
     * long export.
     */
    private final static int MSG_EXP_ZIP = 9;
    private final static int MSG_SAVE_SRC = 10;
    /**
     * MSG_CLEAR_PHOTO carries a finished ScanProcess from PictureSaver. Its data Bundle holds the
     * slider position the picture was taken on and whether the crop mask was visible at the time.
     */
    private final static int MSG_CLEAR_PHOTO = 11;
    /**
     * The broadcast actions are built from the class name so they stay distinct from other
     * actions. onCreate registers both with the receiver, together with the folder, handling and
     * skin actions.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";
    public static final String ACTION_INTO_CAMERA = CameraActivity.class.getName() + ".ACTION_INTO_CAMERA";
    private final static String EXP_FILES_DIR = ".zip";//the directory store the compressed files

    static {
        // load opencv, as the other OpenCV screens do; PageAdapter builds a Mat in onCreate
        try {
            // A load failure is printed and logged, and class initialization goes on without
            // rethrowing.
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    /**
     * A single worker thread shared by frame corner detection, album import and the export and
     * save chains, so these tasks never overlap. onDestroy shuts it down, and onPreviewFrame stops
     * queuing once it is shut down or terminated.
     */
    private ExecutorService executor;
    /**
     * The overlay that draws the detected document outline. It is also the lock object that
     * CornerDetectThread, ImportThread and PictureSaver synchronize on, and the monitor they wait
     * on until a UI-thread block calls notify.
     */
    private CutMask cutMask;
    /**
     * The adapter reads photos directly. Every change to photos must therefore be followed by the
     * matching notify call on the UI thread before the strip lays out again.
     */
    ThumbnailAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Created early in onCreate, before anything can post to it. It holds the activity only
     * through a WeakReference.
     */
    private CameraHandler handler;
    private CameraReceiver actionReceiver;
    private RelativeLayout recordLayout;
    /**
     * Kept so that setupPreview can subtract the title bar height, which onCreate sets to 40dp or
     * 50dp, when it shares out the space below the preview.
     */
    private ViewGroup.LayoutParams titleBarParams;
    private PagerSlider pagerSlider;
    private Slider bottomSlider;
    /**
     * The slider page titles. The index of each title is the position number that every mode check
     * in this class compares against, from 0 for ID photo to 9 for object recognition.
     */
    private ArrayList<String> modeTitles;
    private LinearLayout bottomBar;
    LinearLayout cardLayout;
    LinearLayout cardHintLayout;
    TextView categoryTitle;
    TextView emptyView;
    private RelativeLayout bottomBar2;
    /**
     * The theme colour used for thumbnail frames. CameraReceiver refreshes it on a skin change and
     * repaints the visible frames.
     */
    private int backgroundColor;
    private GuideViewHelper guideHelper;
    View guideView;
    /**
     * The text view returned by guideHelper.setupLayout. The MSG_HINT_TORCH handler writes the
     * guide text and the seconds left into it, and taps on it go to
     * CameraActivity$GuideCloseListener.
     */
    private TextView cropButton;
    LinearLayout filterPanel;
    private LinearLayout hintLayout;
    RecyclerView filterList;
    private TextView hintText;
    ImageView moreSetButton;
    ImageView filterButton;
    private TextView autoSnapShotText;
    private TextView cropText;
    private SimpleLineView checkmarkView;
    private ImageView previewImage;
    private CategoryAdapter cardAdapter;
    private CategoryAdapter receiptAdapter;
    private CategoryAdapter recognizeAdapter;
    private UpdateManager updateManager;
    private LoadingDialog loadingDialog;
    /**
     * Shown during the multi-page save and export chains. Each step sets its message to a running
     * count such as 2/5, and the dialog is dismissed after the last page or at once when there are
     * no pages.
     */
    private ProgressDialog progressDialog;
    private SurfaceView previewSurface;
    private SurfaceHolder previewHolder;
    /**
     * The open camera, or null after releaseCamera. initCamera and surfaceCreated open it with
     * cameraDirection as the camera id. The switch button opens it with the id it found while
     * searching.
     */
    private Camera camera;
    /**
     * Built once in setupPreview. It starts a PictureSaver and sets canCapture again; both shutter
     * paths test canCapture before they call takePicture.
     */
    private Camera.PictureCallback pictureCallback;
    private ImageView shutterButton;
    private ScaleAnimation focusAnimation;
    /**
     * Grows the shutter dot from half size back to full size over 200 ms and keeps the end state.
     * Both manual and automatic shots start it.
     */
    private ScaleAnimation shutterAnimation;
    private FocusRectHelper dialogHelper;
    private RelativeLayout titleBar;
    private RelativeLayout rootLayout;
    /**
     * The flash setting in the codes that applyFlashMode uses: 0 auto, 1 on, 2 off, 3 torch, 4
     * red-eye. onCreate loads it from KEY_STR_FLASH, and the flash button cycles through 0, 1 and
     * 2.
     */
    private int flashMode = 2;
    /**
     * 0 for the back camera and 1 for the front, loaded from KEY_STR_CAMERA_DIRECTION. initCamera
     * and surfaceCreated also pass this value to Camera.open as the camera id.
     */
    private int cameraDirection = 0;
    /**
     * The unhandled pages of the workspace, in display order. Worker threads read it. The UI
     * thread changes it through handler messages, import callbacks, the receiver and the drag
     * helper.
     */
    List<ScanProcess> photos = new ArrayList<>();
    /**
     * Blocks a second takePicture until the first picture has arrived. Both shutter paths test and
     * clear it under StringUtils.SAFE_TAKE_ACTION, and onPictureTaken sets it again.
     */
    private boolean canCapture = true;
    /**
     * Set back to true by dismissItemBubble when the task is kept.
     */
    boolean itemBubblePending = true;
    /**
     * The folder id given to every new ScanProcess and passed to FolderActivity and
     * PuzzleActivity. CameraReceiver changes it when the folder changes.
     */
    int dirId = 0;
    private boolean previewReady = false;
    private RelativeLayout bottomLayout;
    private TextView modeLabel;
    /**
     * Built on the first setupPreview and reused after that. Setting it to null, as the camera
     * switch does, makes the next setupPreview query sizes, focus, format and frame rate again
     * from the new camera.
     */
    private Camera.Parameters cameraParameters;
    /**
     * Holds the preview frame rate chosen in setupPreview; the selection loop there shows how it
     * is picked.
     */
    private int cameraId;
    private int pictureHeight;
    private int pictureWidth;
    /**
     * The preview pixel format taken from the parameter object. CornerDetectThread uses it to
     * choose the colour conversion for each frame.
     */
    private int previewFormat;

    /**
     * True while a CornerDetectThread holds the frame lock. onPreviewFrame drops frames while it
     * is set, instead of queuing them behind the one in progress.
     */
    private boolean isPreviewing = false;
    /**
     * True while a captured picture is being saved, and while it is away on a follow-up screen.
     * While it is true, onPreviewFrame queues no detection. PictureSaver sets it; the end of
     * PictureSaver or onActivityResult clears it.
     */
    private boolean busy = false;
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * The degrees passed to setDisplayOrientation and to the native corner finder, so the detected
     * corners come back in the orientation the preview is shown in.
     */
    private int displayOrientation;
    private int previewWidth;
    /**
     * The rotation in degrees that PictureSaver turns into each captured JPEG's EXIF orientation
     * tag.
     */
    private int pictureRotation;
    /**
     * Set by adjustPreviewSize and sent to the camera as the preview size. CornerDetectThread
     * sizes its frame buffer from previewWidth and previewHeight, so they must match what the
     * camera delivers.
     */
    private int previewHeight;
    /**
     * Set at the end of the first setupPreview. After that, later calls skip the view resizing and
     * keep the existing pictureCallback; they only reapply camera settings and restart the
     * preview.
     */
    private boolean isAutoCropping = false;
    private List<MenuItem2> cardItems;
    private RecyclerView cardRecycler;
    private List<MenuItem2> receiptItems;
    /**
     * The category lists for the card, receipt and recognition pages, built once by initCardLists.
     */
    private List<MenuItem2> recognizeItems;
    /**
     * A colour copy of the latest preview frame. Each detection pass replaces it, and
     * releaseCamera and onDestroy release the last one.
     */
    private Mat colorMat;
    /**
     * The category picked on the card, receipt or recognition page. PictureSaver and ImportThread
     * send a picture to the card, receipt or object screen only when this holds the item type that
     * page expects.
     */
    MenuItem2 currentCategory;
    /**
     * The time the mask was last animated to new corners. CornerDetectThread skips a frame without
     * any work when less than 500 ms have passed, so the outline moves at most about twice a
     * second.
     */
    private long lastCaptureTime = 0;
	/**
	 * The four-corner result the mask was last animated to. The next animation starts from these
	 * points.
	 */
	private Object[] lastCorners;

    /**
     * Up to three recent corner results for auto shoot, oldest first. Failed results are kept too.
     * The list is cleared once a shot is triggered.
     */
    private List<Object[]> cornerHistory = new ArrayList<>();

    /**
     * Puts 10dp above and below each filter thumbnail and nothing at the sides.
     */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int space = DeviceUtils.dpToPx(10.0F);
            outRect.set(0, space, 0, space);
        }
    }

    /**
     * Leaves every offset at zero, so the workspace thumbnails sit next to each other with no
     * extra gap.
     */
    public final class NoOpItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        }
    }

    /**
     * Builds the screen in one pass: receiver, handler, dialogs, workspace pages from the
     * database, the saved camera, flash, crop and mode settings, then the buttons, lists and
     * slider. The camera starts only at the end, in checkCameraPermission. The slider page is
     * restored after the views its page logic touches have been found, because initCardLists and
     * the guide setup use them at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        int color = ThemeColors.getThemeColor();
        backgroundColor = color;
        actionReceiver = new CameraReceiver();
        // The receiver listens for folder changes, finished handling, combine results, theme
        // changes, pages sent into the camera and refresh requests. onDestroy unregisters it from
        // the same application context.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FolderActivity.ACTION_CAMERA_DIR_CHANGE);
        intentFilter.addAction("ACTION_HAS_HANDLED");
        intentFilter.addAction(HandleService.ACTION_CONBINE_OVER);
        intentFilter.addAction("ACTION_SKIN_CHANGE");
        intentFilter.addAction(ACTION_INTO_CAMERA);
        intentFilter.addAction(ACTION_REFRESH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(actionReceiver, intentFilter);
        }
        handler = new CameraHandler(this);
        dialogHelper = new FocusRectHelper();
        // The spacer under the status bar takes the status bar height from API 19 on and is 0
        // below that.
        View statusPlugin = findViewById(R.id.v_adjust);
        if (statusPlugin != null) {
            ViewGroup.LayoutParams statusPluginParams = statusPlugin.getLayoutParams();
            int sdk_int = Build.VERSION.SDK_INT;
            boolean statusBar = sdk_int >= 19;
            if (statusBar) {
                statusPluginParams.height = DeviceUtils.getStatusBarHeight(this);
            } else  {
                statusPluginParams.height = 0;
            }
        }
        loadingDialog = new LoadingDialog(this, true, true);
        progressDialog = new ProgressDialog(this, "", true);
        // Loads the pages still marked unhandled, so the workspace strip survives a restart. A
        // null result keeps the empty list the field was created with.
        FileDao fileDao = new FileDao(this);
        fileDao.open();
        List<ScanProcess> photoList = fileDao.listUnhandledFiles();
        if (photoList != null) {
            photos = photoList;
        }
        // With no pages the item bubble is armed, so it can appear when the first page arrives.
        if (photos.size() >0) {} else {
            itemBubblePending = true;
        }
        fileDao.close();
        updateManager = new UpdateManager(this);
        // Because there is one thread, queued corner detection, imports and export steps run
        // strictly one after another in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        // The stored name must match an AppPrefs.CameraDirection constant. Back maps to 0 and
        // Front to 1.
        AppPrefs.CameraDirection direction = AppPrefs.CameraDirection.valueOf(AppPrefs.getInstance().getString("KEY_STR_CAMERA_DIRECTION"));
        switch (direction) {
            case Back: {
                cameraDirection = 0;
                break;
            }
            case Front: {
                cameraDirection = 1;
                break;
            }
        }
        // AUTO, ON and OFF map to the flash codes 0, 1 and 2 that applyFlashMode understands.
        AppPrefs.FlashMode flashMode = AppPrefs.FlashMode.valueOf(AppPrefs.getInstance().getString("KEY_STR_FLASH"));
        switch (flashMode) {
            case AUTO: {
                this.flashMode = 0;
                break;
            }
            case OFF: {
                this.flashMode = 2;
                break;
            }
            case ON: {
                this.flashMode = 1;
                break;
            }
        }
        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        // When the status bar could be tinted the title bar is 40dp high, otherwise 50dp.
        // setupPreview subtracts this height later.
        boolean tintStatusBar = DeviceUtils.setStatusBarColor(this, color);
        titleBarParams = titleBar.getLayoutParams();
        if (tintStatusBar) {
            titleBarParams.height = DeviceUtils.dpToPx(40.0F);
        } else  {
            titleBarParams.height = DeviceUtils.dpToPx(50.0F);
        }
        TextView title = (TextView) findViewById(R.id.tv_title);
        ScanUtils.styleTitleBar(titleBar, title, null);
        cutMask = (CutMask) findViewById(R.id.cutMask);
        checkmarkView = (SimpleLineView) findViewById(R.id.gou);
        NodeBuilder b1 = new NodeBuilder(new int[]{43, 65, 38});
        GAvancingAnimator a1 = new GAvancingAnimator(b1, 500, false);
        ShrinkVectorProgressiveAnimator s = new ShrinkVectorProgressiveAnimator(new NodeBuilder(new int[]{1, 100}), 200, -120.0F);
        // The animator list is cleared back to its base animator before the shrink and advance
        // animators are added, so only these follow the base one. The view stays invisible until a
        // multi-shot picture is taken.
        SimpleLineView lineView = checkmarkView;
        lineView.animators.clear();
        lineView.animators.add(lineView.baseAnimator);
        checkmarkView.addAnimator(s).addAnimator(a1);
        checkmarkView.setVisibility(View.INVISIBLE);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        previewImage.setVisibility(View.GONE);
        previewSurface = (SurfaceView) findViewById(R.id.surfaceView);
        previewHolder = previewSurface.getHolder();

        filterButton = (ImageView) findViewById(R.id.iv_filter);
        StateListDrawable stateListDrawable = ImageUtils.createDualBitmapSelector(0xffffffff, 0x11ffffff, R.drawable.camera_filter, R.drawable.camera_filter, android.R.attr.state_pressed);
        filterButton.setImageDrawable(stateListDrawable);
        filterButton.setOnClickListener(this);

        moreSetButton = (ImageView) findViewById(R.id.iv_moreSet);
        Bitmap source = ImageUtils.decodeResourceSampled(R.drawable.camera_unfold, 1);
        // 将图标着色为白色
        Bitmap bitmap = source;
        // SRC_IN keeps the icon's alpha and replaces its colours with the filter colour. The icon
        // is drawn into a new bitmap of the same size and config, so the decoded resource is left
        // unchanged. A null decode leaves the button without an image.
        Bitmap output;
        if (bitmap == null) {
            output = null;
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        }

        moreSetButton.setImageBitmap(output);
        moreSetButton.setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_vip)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_vip)).setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.camera_vip));
        ((RelativeLayout) findViewById(R.id.rl_wo)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_wo)).setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.camera_wo));
        // PageAdapter's constructor reads filterList's left padding for its item width, so the
        // list must be found before the adapter is created.
        filterList = (RecyclerView) findViewById(R.id.rcv_filter);
        filterList.addItemDecoration(new SpacingDecoration());
        filterList.setHasFixedSize(true);
        filterList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(new PageAdapter());
        filterList.setVisibility(View.GONE);
        filterPanel = (LinearLayout) findViewById(R.id.ll_fold);
        filterPanel.setVisibility(View.GONE);
        hintText = (TextView) findViewById(R.id.tv_hint);
        hintText.getPaint().setFakeBoldText(true);
        hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
        hintLayout.setVisibility(View.GONE);
        // The crop toggle, where the selected state means auto crop. Its state comes from
        // KEY_BOL_CROP_AUTO. It decides whether cutMask shows, and that in turn decides whether
        // frames are analysed and whether pictures get corner detection.
        cropText = (TextView) findViewById(R.id.tv_crop);
        ColorStateList colorStateList = ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed);
        cropText.setTextColor(colorStateList);
        StateListDrawable drawable = ImageUtils.createDualBitmapSelector(0, 0, R.drawable.camera_cut_off, R.drawable.camera_cut_on, android.R.attr.state_selected);
        int size1 = DeviceUtils.dpToPx(22.0F);
        drawable.setBounds(0, 0, size1, size1);
        cropText.setCompoundDrawables(null, drawable, null, null);
        cropText.setOnClickListener(this);
        boolean onOpen = AppPrefs.getInstance().getBoolean("KEY_BOL_CROP_AUTO");
        cropText.setSelected(onOpen);
        cropText.setOnClickListener(this);

        // The auto-shoot toggle, loaded from KEY_BOL_SNAPSHOT_AUTO. CornerDetectThread reads the
        // preference itself on every frame, not the state of this view.
        autoSnapShotText = (TextView) findViewById(R.id.tv_autoSnapShot);
        ColorStateList colorStateList2 = ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed);
        autoSnapShotText.setTextColor(colorStateList2);
        StateListDrawable drawable2 = ImageUtils.createDualBitmapSelector(0, 0, R.drawable.camera_auto_close, R.drawable.camera_auto_open, android.R.attr.state_selected);
        int size2 = DeviceUtils.dpToPx(22.0F);
        drawable2.setBounds(0, 0, size2, size2);
        autoSnapShotText.setCompoundDrawables(null, drawable2, null, null);
        autoSnapShotText.setOnClickListener(this);
        boolean onOpen2 = AppPrefs.getInstance().getBoolean("KEY_BOL_SNAPSHOT_AUTO");
        autoSnapShotText.setSelected(onOpen2);
        TextView ratioText = (TextView) findViewById(R.id.tv_whRatio);
        ratioText.setTextColor(ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed));
        StateListDrawable drawable3 = ImageUtils.createPressedBitmapSelector(55, R.drawable.camera_w_h_ratio);
        int size3 = DeviceUtils.dpToPx(22.0F);
        drawable3.setBounds(0, 0, size3, size3);
        ratioText.setCompoundDrawables(null, drawable3, null, null);
        ratioText.setOnClickListener(this);
        TextView flashText = (TextView) findViewById(R.id.tv_flash);
        flashText.setTextColor(ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed));
        // The flash icon follows the stored preference through updateFlashIcon, not the flashMode
        // field.
        updateFlashIcon(flashText);
        flashText.setOnClickListener(this);
        TextView cameraText = (TextView) findViewById(R.id.tv_camera);
        cameraText.setTextColor(ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed));
        StateListDrawable pressedBitmapSelector = ImageUtils.createPressedBitmapSelector(55, R.drawable.camera_switch);
        int size4 = DeviceUtils.dpToPx(22.0F);
        pressedBitmapSelector.setBounds(0, 0, size4, size4);
        cameraText.setCompoundDrawables(null, pressedBitmapSelector, null, null);
        cameraText.setOnClickListener(this);
        // The pill shown on card pages when the category list is folded away. Tapping it unfolds
        // the list again through onClick.
        cardHintLayout = (LinearLayout) findViewById(R.id.ll_selectType);
        cardHintLayout.setOnClickListener(this);
        GradientDrawable backgroundDrawable4 = ImageUtils.createRoundedRectDrawable(0x44000000, (float) DeviceUtils.dpToPx(20.0F));
        ViewUtil.setBackground(cardHintLayout, backgroundDrawable4);
        categoryTitle = (TextView) findViewById(R.id.tv_selectType);
        ((ImageView) findViewById(R.id.iv_selectType)).setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, R.drawable.album_more, R.drawable.album_more, android.R.attr.state_pressed));
        cardHintLayout.setVisibility(View.GONE);
        // bottomBar is null on a new instance, so the ID-photo panel, with its three sizes in a
        // three-column grid, is built here once.
        if (bottomBar == null) {
            bottomBar = (LinearLayout) findViewById(R.id.ll_parentIdPhoto);
            GradientDrawable drawable5 = ImageUtils.createRoundedRectDrawable(0xffffffff, (float) DeviceUtils.dpToPx(5.0F));
            ViewUtil.setBackground(bottomBar, drawable5);
            TextView idPhotoTitle = (TextView) findViewById(R.id.tv_titleIdPhoto);
            List<IdPhotoSize> allData = new ArrayList<>();
            allData.add(new IdPhotoSize(0));
            allData.add(new IdPhotoSize(1));
            allData.add(new IdPhotoSize(2));
            View idPhotoDataView = findViewById(R.id.v_idPhoto);
            GradientDrawable backgroundDrawable6 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0, 0x11000000, 0x44000000, 0x44000000, 0x11000000, 0});
            backgroundDrawable6.setShape(GradientDrawable.RECTANGLE);
            ViewUtil.setBackground(idPhotoDataView, backgroundDrawable6);
            RecyclerView idPhotoList = (RecyclerView) findViewById(R.id.rcv_idPhoto);
            GridItemDecoration itemDecoration = new GridItemDecoration();
            idPhotoList.addItemDecoration(itemDecoration);
            idPhotoList.setHasFixedSize(true);
            idPhotoList.setLayoutManager(new GridLayoutManager(this, 3));
            idPhotoList.setAdapter(new ImageAdapter(allData, itemDecoration));
            idPhotoTitle.setTextSize(DeviceUtils.isHighDensity() ? 14.0F : 15.0F);
        }
        // The bar behind the workspace strip takes the theme colour. The skin-change broadcast
        // recolours it.
        bottomBar2 = (RelativeLayout) findViewById(R.id.rl_pics);
        bottomBar2.setBackgroundColor(ThemeColors.getThemeColor());
        // Inflating with attachToRoot false uses rootLayout only to build the layout params.
        // recordLayout is not added to any parent here.
        recordLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_camera_record, rootLayout, false);
        RelativeLayout recordView = (RelativeLayout) recordLayout.findViewById(R.id.rl_record);
        ViewUtil.setBackground(recordView, ImageUtils.createStrokedCircle(0xffffffff, DeviceUtils.dpToPx(3.0F)));
        // The shutter touch handler. It acts only on ACTION_UP and returns true for every event,
        // so the touch is always consumed. A disabled shutter means a picture is still being
        // processed, and the tap is ignored.
        recordView.setOnTouchListener(new View.OnTouchListener() {
          @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (!shutterButton.isEnabled()) {
                        return true;
                    }
                    shutterButton.startAnimation(shutterAnimation);
                    // Page 0 only shows a hint. Pages 1 to 9 shoot, but the card, receipt and
                    // recognition pages first need a category chosen in their adapter.
                    int pos = pagerSlider.getSelectedPosition();
                    if (pos == 0) {
                        new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_click_idphoto), getString(R.string.warning_i_know), "").show();
                        return true;
                    } else if (pos == 3 || pos == 2 || pos == 1 || pos ==4 || pos ==6 || pos ==7 || pos ==8 || pos ==9 || pos ==5) {
                        // The test and clear of canCapture happen under the same lock that
                        // CornerDetectThread takes for auto shoot, so a manual shot and an
                        // automatic shot cannot both start a takePicture.
                        synchronized (StringUtils.SAFE_TAKE_ACTION) {
                            if (pos == 7 && (cardAdapter == null || cardAdapter != null && cardAdapter.selectedIndex == -1)) {
                                new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_choose_card_type), getString(R.string.warning_i_know), "").show();
                                return true;
                            } else if (pos == 8 && (receiptAdapter == null || receiptAdapter != null && receiptAdapter.selectedIndex == -1)) {
                                new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_choose_card_type), getString(R.string.warning_i_know), "").show();
                                return true;
                            } else if (pos == 9 && (recognizeAdapter == null || recognizeAdapter != null && recognizeAdapter.selectedIndex == -1)) {
                                new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_choose_card_type), getString(R.string.warning_i_know), "").show();
                                return true;
                            }
                            if (canCapture) {//防止连拍
                                canCapture = false;
                                // Open panels are folded first by clicking their own buttons,
                                // which runs the same hide animation as a user tap.
                                if (filterPanel.getVisibility() == View.VISIBLE)
                                    moreSetButton.performClick();
                                if (filterList.getVisibility() == View.VISIBLE)
                                    filterButton.performClick();
                                camera.takePicture(null, null, pictureCallback);
                            }

                        }
                    }
                }
                return true;
            }
        });
        // The shutter dot lives inside recordLayout. setupPreview later decides whether
        // recordLayout sits in rl_placeHolder or in rootLayout.
        shutterButton = (ImageView) recordLayout.findViewById(R.id.iv_record);
        GradientDrawable drawable6 = ImageUtils.createCircleDrawable(0xffffc000);
        shutterButton.setImageDrawable(drawable6);
        focusAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        focusAnimation.setDuration(200L);
        focusAnimation.setRepeatCount(0);
        focusAnimation.setFillAfter(true);
        shutterAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shutterAnimation.setDuration(200L);
        shutterAnimation.setRepeatCount(0);
        shutterAnimation.setFillAfter(true);
        ((ImageView) recordLayout.findViewById(R.id.iv_gallery)).setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, R.drawable.camera_gallery, R.drawable.camera_gallery, android.R.attr.state_pressed));
        TextView tempTextView = (TextView) recordLayout.findViewById(R.id.tv_gallery);
        tempTextView.setTextColor(ImageUtils.createColorStateList(0xffffffff, 0x00ffffff, android.R.attr.state_pressed));
        ((LinearLayout) recordLayout.findViewById(R.id.ll_gallery)).setOnClickListener(this);
        ((ImageView) recordLayout.findViewById(R.id.iv_more)).setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, R.drawable.camera_more, R.drawable.camera_more, android.R.attr.state_pressed));
        TextView tempTextView2 = (TextView) recordLayout.findViewById(R.id.tv_more);
        tempTextView2.setTextColor(ImageUtils.createColorStateList(0xffffffff, 0x00ffffff, android.R.attr.state_pressed));
        ((LinearLayout) recordLayout.findViewById(R.id.ll_more)).setOnClickListener(this);
        pagerSlider = (PagerSlider) findViewById(R.id.pagerSlider);
        bottomSlider = (Slider) findViewById(R.id.slider);
        // Titles are inserted by index; their order is the numbering used by every position check,
        // the saved tab mapping and the guide tables.
        modeTitles = new ArrayList<>();
        modeTitles.add(0, getString(R.string.pagerslider_idphoto));//证件照
        modeTitles.add(1, getString(R.string.pagerslider_gif));
        modeTitles.add(2, getString(R.string.pagerslider_restore)); // 恢复
        modeTitles.add(3, getString(R.string.pagerslider_take_pic)); //拍照
        modeTitles.add(4, getString(R.string.pagerslider_take_pics)); //多拍
        modeTitles.add(5, getString(R.string.pagerslider_ocr)); //文字识别
        modeTitles.add(6, getString(R.string.pagerslider_excel)); //表格
        modeTitles.add(7, getString(R.string.pagerslider_card)); //名片
        modeTitles.add(8, getString(R.string.pagerslider_receipt)); // 发票
        modeTitles.add(9, getString(R.string.pagerslider_reg_what)); //识物
        bottomSlider.setTitles(modeTitles);
        // A tap on the slider area focuses and meters at the touch point. Autofocus is cancelled,
        // the focus mode is forced to auto, and one focus area and, where supported, one metering
        // area are set, each with weight 1000, the highest weight the Camera API accepts.
        bottomSlider.setOnClickListener(new Slider.TapListener() {
            private FocusRectHelper focusHelper = new FocusRectHelper();

            @Override
            public final void onTap(MotionEvent event) {
                FocusRectHelper focusRectHelper = focusHelper;
                Camera camera1 = camera;
                SurfaceView surfaceView = previewSurface;
                FocusRectHelper.FocusCallback focusCallback = new FocusRectHelper.FocusCallback() {};
                if (camera1 != null) {
                    camera1.cancelAutoFocus();
                    // The same touch point gives a focus rectangle with factor 1.0 and a metering
                    // rectangle with factor 1.5.
                    Rect focusRect = focusRectHelper.getFocusRect(surfaceView, event.getX(), event.getY(), 1.0f);
                    Rect meterRect = focusRectHelper.getFocusRect(surfaceView, event.getX(), event.getY(), 1.5f);
                    Camera.Parameters parameters = null;
                    // If reading the parameters fails, the tap does nothing further.
                    try {
                        parameters = camera1.getParameters();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (parameters != null) {
                        parameters.setFocusMode("auto");
                        // Focus and metering areas exist from API 14. Below that only the focus
                        // mode changes.
                        if (Build.VERSION.SDK_INT >= 14) {
                            List<Camera.Area> areas = new ArrayList<>();
                            areas.add(new Camera.Area(focusRect, 1000));
                            parameters.setFocusAreas(areas);
                            if (parameters.getMaxNumMeteringAreas() > 0) {
                                List<Camera.Area> meteringAreas = new ArrayList<>();
                                meteringAreas.add(new Camera.Area(meterRect, 1000));
                                parameters.setMeteringAreas(meteringAreas);
                            }
                        }
                        try {
                            camera1.setParameters(parameters);
                            camera1.autoFocus(new ContinuousFocusCallback(focusRectHelper, focusCallback));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
        // Linking the pager slider to bottomSlider lets the title strip follow the pages; page
        // changes reach pageChangeListener, which is set further down.
        pagerSlider.setViewPager(bottomSlider);
        // 将保存的标签序号映射为滑块页码，默认为拍照
        int pagerCurrentItem = 3;
        int id = AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX");
        // The saved tab index and the slider page use different numbering. Stored 0→0, 2→4, 3→5,
        // 4→2, 5→6, 6→7, 7→8, 8→9 and 9→1. Stored 1, and any value not listed here, keeps page 3.
        // For example, a stored 4 opens page 2. If modeTitles is reordered, this table, the shutter
        // position checks and the guide selection below must all change with it.
        switch (id) {
            case 0:
                pagerCurrentItem = 0;
                break;
            case 2:
                pagerCurrentItem = 4;
                break;
            case 3:
                pagerCurrentItem = 5;
                break;
            case 4:
                pagerCurrentItem = 2;
                break;
            case 5:
                pagerCurrentItem = 6;
                break;
            case 6:
                pagerCurrentItem = 7;
                break;
            case 7:
                pagerCurrentItem = 8;
                break;
            case 8:
                pagerCurrentItem = 9;
                break;
            case 9:
                pagerCurrentItem = 1;
                break;
        }

        // bottomBar is the ID-photo panel, so it shows only on page 0.
        bottomSlider.setCurrentItem(pagerCurrentItem);
        bottomBar.setVisibility(bottomSlider.getCurrentItem() == 0 ? View.VISIBLE : View.GONE);
        // initCardLists must run before cardLayout is used, because it finds cardLayout on its
        // first call.
        initCardLists();
        cardLayout.setVisibility((pagerCurrentItem == 7 || pagerCurrentItem == 8 || pagerCurrentItem == 9) ? View.VISIBLE : View.GONE);
        // The mask shows when auto crop is on and the page is 3 or higher, which matches the page
        // listener's position > 2 test.
        cutMask.setVisibility(onOpen && !(pagerCurrentItem == 2 || pagerCurrentItem == 1 || pagerCurrentItem == 0) ? View.VISIBLE : View.GONE);
        Slider slider = bottomSlider;
        // The guide card is inflated into the slider itself and centred with 20dp margins on each
        // side. Its inner width, the screen width minus both margins, is passed to setupLayout.
        View guideLayout = LayoutInflater.from(slider.getContext()).inflate(R.layout.dialog_guide, slider, false);
        slider.addView(guideLayout);
        guideView = guideLayout.findViewById(R.id.ll_parent);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.leftMargin = DeviceUtils.dpToPx(20.0F);
        layoutParams.rightMargin = layoutParams.leftMargin;
        guideLayout.setLayoutParams(layoutParams);
        guideHelper = new GuideViewHelper();
        cropButton = guideHelper.setupLayout(guideView, DeviceUtils.getScreenWidth() - layoutParams.leftMargin - layoutParams.rightMargin);
        cropButton.setOnClickListener(new CameraActivity$GuideCloseListener(this));
        // Pages 1 to 6 have a guide. The chosen type is shown at once and a countdown starts:
        // setImageType resets the count to 3, and any pending countdown message is removed before
        // the first one is sent.
        if (pagerCurrentItem == 3 ||pagerCurrentItem == 4 || pagerCurrentItem == 6 || pagerCurrentItem ==5 || pagerCurrentItem == 2 || pagerCurrentItem == 1) {
            int typeIndex = GuideType.typeFive;
            if(pagerCurrentItem == 3) {
                typeIndex = GuideType.typeOne;
            } else if (pagerCurrentItem == 4) {
                typeIndex = GuideType.typeTwo;
            } else if (pagerCurrentItem == 6) {
                typeIndex = GuideType.typeThree;
            } else if (pagerCurrentItem == 5)
                typeIndex = GuideType.typeFour;
            else if (pagerCurrentItem == 2)
                typeIndex = GuideType.typeFive;
            else if (pagerCurrentItem == 1)
                typeIndex = GuideType.typeEight;

            guideView.setVisibility(View.VISIBLE);
            guideHelper.showGuide(typeIndex, CameraActivity.this);
            handler.setImageType();
            handler.removeMessages(7);
            handler.sendEmptyMessage(MSG_HINT_TORCH);
        } else {
            guideView.setVisibility(View.GONE);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        pagerSlider.setIndicatorColor(0xFFF5FD32);
        pagerSlider.setTextColor(0xFFFFFFFF);
        pagerSlider.setSelectedTextColor(0xFFF5FD32);
        pagerSlider.setUnderlineHeight(0.0F);
        pagerSlider.setOnPageChangeListener(pageChangeListener);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_dirPic);
        int top = DeviceUtils.dpToPx(60.0F);
        float radius = top;
        float[] radii = new float[]{radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius, radius};
        GradientDrawable backgroundDrawable7 = ImageUtils.createRoundedDrawable(0x22ffffff, radii);
        ViewUtil.setBackground(relativeLayout, backgroundDrawable7);
        ((ImageView) findViewById(R.id.iv_dir)).setOnClickListener(this);
        ImageView deleteBtn = (ImageView) findViewById(R.id.iv_delete);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setImageDrawable(ImageUtils.createDualBitmapSelector(0xEEFFFFFF, 0x44000000, R.drawable.camera_delete, R.drawable.camera_delete, android.R.attr.state_pressed));
        // The workspace strip. Dragging a thumbnail left or right reorders pages through
        // itemTouchHelper.
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        recyclerView.addItemDecoration(new NoOpItemDecoration());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerCustom(this));
        adapter = new ThumbnailAdapter();
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        emptyView = (TextView) findViewById(R.id.tv_emptyHint);
        // The empty hint shows only while the workspace has no pages.
        emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);

        boolean isHD = false;
        isHD = DeviceUtils.isHighDensity();
        // Slider text is 12sp on high-density screens and 13sp otherwise, converted to pixels with
        // the display metrics.
        int px12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, isHD ? 12 : 13, dm);
        pagerSlider.setTextSize(px12);
        emptyView.setTextSize(isHD ? 13.0F : 14.0F);
        // The gallery and more labels use millimetre units, so they keep the same physical size on
        // every screen.
        tempTextView2.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.2f);
        tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.2f);
        // Opening the camera is the last step, after every view it touches exists.
        checkCameraPermission();
    }

    /**
     * Applies the per-page views when the slider page changes, as onCreate does for the page it
     * opens on: the ID-photo sizes on page 0, the card types on pages 7 to 9, the crop mask from
     * page 3 on, and the guide on pages 1 to 6.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            bottomBar.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            boolean cardPage = position == 7 || position == 8 || position == 9;
            // On a card page, initCardLists swaps the card list's adapter to match the new page.
            if (cardPage) initCardLists();
            cardLayout.setVisibility(cardPage ? View.VISIBLE : View.GONE);
            // The folded-list pill is hidden on every page change. It comes back only when a panel
            // is closed on a card page.
            cardHintLayout.setVisibility(View.GONE);
            cutMask.setVisibility(cropText.isSelected() && position > 2 ? View.VISIBLE : View.GONE);
            // Indexed by slider position. Index 0 is a placeholder because page 0 has no guide.
            int[] guideTypes = {0, GuideType.typeEight, GuideType.typeFive, GuideType.typeOne, GuideType.typeTwo, GuideType.typeFour, GuideType.typeThree};
            if (position >= 1 && position <= 6) {
                guideView.setVisibility(View.VISIBLE);
                guideHelper.showGuide(guideTypes[position], CameraActivity.this);
                handler.setImageType();
                handler.removeMessages(7);
                handler.sendEmptyMessage(MSG_HINT_TORCH);
            } else {
                guideView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Drag a thumbnail sideways to reorder the workspace. The two pages swap their displayOrder in
     * the database and in the list, as CameraReceiver does.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // lastModified serves as the display order. The two pages trade values in memory and
            // in the displayOrder column, then trade list positions, so a reload from the database
            // gives the same order. For example, pages with orders 100 and 200 that are dragged
            // past each other end with 200 and 100.
            int a = from.getAdapterPosition(), b = to.getAdapterPosition();
            ScanProcess p = photos.get(a), q = photos.get(b);
            long order = p.lastModified;
            p.lastModified = q.lastModified;
            q.lastModified = order;
            FileDao dao = new FileDao(CameraActivity.this);
            dao.open();
            ContentValues values = new ContentValues();
            values.put("displayOrder", p.lastModified);
            dao.updateById(values, p.processId);
            values.put("displayOrder", q.lastModified);
            dao.updateById(values, q.processId);
            dao.close();
            Collections.swap(photos, a, b);
            adapter.notifyItemMoved(a, b);
            return true;
        }

        // Swiping never happens, because the callback was created with no swipe directions.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    });

    /**
     * Opens the camera if needed, defers setupPreview until the first layout pass and wires up the
     * surface callbacks. If opening throws, the error is printed; surfaceCreated tries the open
     * again when the surface appears.
     */
    private void initCamera() {
        try {
            if (camera == null) camera = Camera.open(cameraDirection);
            // setupPreview reads rootLayout.getHeight(), so it waits for a layout pass instead of
            // running here, where the height can still be 0.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtil.removeOnGlobalLayoutListener(rootLayout, this);
                    setupPreview();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The surface callbacks delay start and stop by 200 ms through the handler, so
        // setupPreview and releaseCamera run on the UI thread after the surface state has settled.
        previewHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                handler.sendEmptyMessageDelayed(MSG_STOP_PREVIEW, 200);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A stop scheduled by a recent surfaceDestroyed is cancelled, so a quick destroy
                // and create keeps the same camera.
                handler.removeMessages(6);
                try {
                    if (camera == null) camera = Camera.open(cameraDirection);
                    // Built once. A failed focus is retried every 3 seconds for as long as the
                    // camera and the callback exist. A successful one only cancels the focus
                    // cycle.
                    if (autoFocusCallback == null)
                        autoFocusCallback = new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera arg1) {
                                if (success) {
                                    camera.cancelAutoFocus();
                                } else {
                                    camera.cancelAutoFocus();
                                    cutMask.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (camera != null && autoFocusCallback != null) {
                                                try {
                                                    camera.autoFocus(autoFocusCallback);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, 3000);
                                }
                            }
                        };
                    CameraActivity.this.handler.sendEmptyMessageDelayed(MSG_START_PREVIEW, 200);
                } catch (Exception e) {
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    // The first autofocus runs 3 seconds after the surface changes, well after the
                    // 200 ms preview start. Posting on cutMask only uses the UI thread's queue.
                    cutMask.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (autoFocusCallback != null && camera != null)
                                try {
                                    camera.autoFocus(autoFocusCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
                                }
                        }
                    }, 3000);
                } catch (Exception e) {
                }
            }
        });
        // modeLabel exists only after a refused permission. Once the camera opens, the label is
        // removed and the current page's views are restored by calling the page listener directly.
        if (modeLabel != null) {
            bottomSlider.removeView(modeLabel);
            modeLabel = null;
            pageChangeListener.onPageSelected(pagerSlider.getSelectedPosition());
        }
    }

    /**
     * Request code 7 ties this request to onRequestPermissionsResult and onActivityResult, which
     * both hand it to PermissionHelper. One runnable opens the camera. The other adds a retry
     * label and hides the guide, card list and ID-photo panel it would cover.
     */
    private void checkCameraPermission() {
        if (ScanUtils.hasPermissions(this, new String[]{"android.permission.CAMERA"})) {
            initCamera();
        } else {
            PermissionHelper.requestPermissions(this, 7, null, new Runnable() {
                @Override
                public void run() {
                    initCamera();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The null check keeps repeated refusals from adding a second label. The
                    // label's own click calls this method again.
                    if (modeLabel == null) {
                        modeLabel = (TextView) getLayoutInflater()
                                .inflate(R.layout.popup_camera_request_per, bottomSlider, false);
                        int color = ThemeColors.getThemeColor();
                        StateListDrawable createStrokedSelector = ImageUtils.createStrokedSelector(-1, DeviceUtils.dpToPx(1.0F), color, ThemeColors.withAlpha(color, 0.2F), new float[]{DeviceUtils.dpToPx(5.0F)});
                        ViewUtil.setBackground(modeLabel, createStrokedSelector);
                        modeLabel.getPaint().setUnderlineText(true);
                        ColorStateList colorStateList = ImageUtils.createColorStateList(-1, 587202559, android.R.attr.state_pressed);
                        modeLabel.setTextColor(colorStateList);
                        modeLabel.getPaint().setFakeBoldText(true);
                        modeLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkCameraPermission();
                            }
                        });
                        bottomSlider.addView(modeLabel);
                        guideView.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            }, new String[]{"android.permission.CAMERA"});
        }
    }

    /**
     * Chooses the icon from the stored KEY_STR_FLASH value, not the flashMode field, so the
     * preference must be saved before this is called, as the flash button does. Compound drawables
     * need explicit bounds, hence the 22dp square.
     */
    private void updateFlashIcon(final TextView tv_flash) {
        BitmapDrawable create = null;
        switch (AppPrefs.FlashMode.valueOf(AppPrefs.getInstance().getString("KEY_STR_FLASH"))) {
            case AUTO:
                create = new BitmapDrawable(getResources(), ImageUtils.createTintedResourceBitmap(R.drawable.camera_flash_auto, -1));
                break;
            case ON:
                create = new BitmapDrawable(getResources(), ImageUtils.createTintedResourceBitmap(R.drawable.camera_flash_on, -1));
                break;
            case OFF:
                create = new BitmapDrawable(getResources(), ImageUtils.createTintedResourceBitmap(R.drawable.camera_flash_off, -1));
                break;
        }
        int drawableSize = DeviceUtils.dpToPx(22.0F);
        create.setBounds(0, 0, drawableSize, drawableSize);
        tv_flash.setCompoundDrawables(null, create, null, null);
    }

    /**
     * Builds the three category lists and their adapters once. On every call it then puts the
     * adapter for the current page into the shared card list: page 7 cards, 8 receipts, 9
     * recognition. On other pages the list keeps whatever adapter it had.
     */
    private void initCardLists() {
        if (cardLayout == null) {
            cardLayout = (LinearLayout) findViewById(R.id.ll_card);
            GradientDrawable createRoundedRectDrawable = ImageUtils.createRoundedRectDrawable(-1, (float) DeviceUtils.dpToPx(5.0F));
            ViewUtil.setBackground(cardLayout, createRoundedRectDrawable);

            TextView tvCard = (TextView) findViewById(R.id.tv_card);

            cardItems = new ArrayList<>();
            CardItem idCard = new CardItem(CardItem.CardType.IDCard);
            cardItems.add(idCard);
            cardItems.add(new CardItem(CardItem.CardType.BankCard));
            cardItems.add(new CardItem(CardItem.CardType.BusinessLicense));
            cardItems.add(new CardItem(CardItem.CardType.Passport));
            cardItems.add(new CardItem(CardItem.CardType.VehicleLicense));
            cardItems.add(new CardItem(CardItem.CardType.DriverLicense));

            receiptItems = new ArrayList<>();
            ReceiptItem invoicePrint = new ReceiptItem(ReceiptItem.ReceiptType.VatInvoice);
            receiptItems.add(invoicePrint);
            receiptItems.add(new ReceiptItem(ReceiptItem.ReceiptType.QuotaInvoice));
            receiptItems.add(new ReceiptItem(ReceiptItem.ReceiptType.Invoice));
            receiptItems.add(new ReceiptItem(ReceiptItem.ReceiptType.TrainTicket));
            receiptItems.add(new ReceiptItem(ReceiptItem.ReceiptType.TaxiReceipt));
            receiptItems.add(new ReceiptItem(ReceiptItem.ReceiptType.Receipt));

            recognizeItems = new ArrayList<>();
            RecognizeItem nine = new RecognizeItem(RecognizeItem.RecognizeType.ALL);
            recognizeItems.add(nine);
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Animal));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Plant));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Brand));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Fruit));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Food));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Wine));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Coin));
            recognizeItems.add(new RecognizeItem(RecognizeItem.RecognizeType.Architecture));

            View vCardLine = findViewById(R.id.v_card);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0, 285212672, 1140850688, 1140850688, 285212672, 0});
            gradientDrawable.setShape(0);
            ViewUtil.setBackground(vCardLine, gradientDrawable);

            cardRecycler = (RecyclerView) findViewById(R.id.rcv_card);
            // One decoration serves all three adapters, and they read its spacing to size their
            // items.
            CardDecoration cardDecoration = new CardDecoration(cardRecycler);
            cardRecycler.addItemDecoration(cardDecoration);
            cardRecycler.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            cardRecycler.setLayoutManager(layoutManager);
            cardAdapter = new CategoryAdapter(cardItems, cardDecoration, cardRecycler);
            receiptAdapter = new CategoryAdapter(receiptItems, cardDecoration, cardRecycler);
            recognizeAdapter = new CategoryAdapter(recognizeItems, cardDecoration, cardRecycler);

            int selectedPosition = pagerSlider.getSelectedPosition();
            if (selectedPosition == 7) {
                cardRecycler.setAdapter(cardAdapter);
            } else if (selectedPosition == 8) {
                cardRecycler.setAdapter(receiptAdapter);
            } else if (selectedPosition == 9) {
                cardRecycler.setAdapter(recognizeAdapter);
            }

            tvCard.setTextSize(DeviceUtils.isHighDensity() ? 14 : 15);

        } else {
            int selectedPosition = pagerSlider.getSelectedPosition();
            if (selectedPosition == 7) {
                cardRecycler.setAdapter(cardAdapter);
            } else if (selectedPosition == 8) {
                cardRecycler.setAdapter(receiptAdapter);
            } else if (selectedPosition == 9) {
                cardRecycler.setAdapter(recognizeAdapter);
            }
        }
    }

    /**
     * Configures the open camera and starts its preview: orientation, parameters, flash, the
     * first-time view layout, the frame callback for corner detection and the picture callback.
     * Each stage has its own try, so a failure in one is logged and the next stage still runs. It
     * is called after the first layout pass, by MSG_START_PREVIEW and by the camera switch, and it
     * needs camera to be set.
     */
    protected final void setupPreview() {
        try {
            this.camera.setPreviewDisplay(this.previewHolder);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
        int cameraDirection = this.cameraDirection;
        Camera camera = this.camera;
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraDirection, cameraInfo);
            // Display rotation constants 0 to 3 become 0, 90, 180 and 270 degrees.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case 0:
                    rotation = 0;
                    break;
                case 1:
                    rotation = 90;
                    break;
                case 2:
                    rotation = 180;
                    break;
                case 3:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                    break;
            }
            // For the front camera the sensor angle and the display rotation are added, and the
            // display value is mirrored. For example, a sensor at 270 with rotation 0 gives 270,
            // so pictures get 270 and the display gets (360 − 270) % 360 = 90.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                this.displayOrientation = (cameraInfo.orientation + rotation) % 360;
                // pictureRotation receives the angle in degrees before the front-camera inversion.
                this.pictureRotation = displayOrientation;
                this.displayOrientation = (360 - displayOrientation) % 360;
            } else {
                // For the back camera the rotation is subtracted. A sensor at 90 with the screen
                // at rotation 0 gives 90 for both the display and pictures; at rotation 90 it
                // gives 0.
                this.displayOrientation = ((cameraInfo.orientation - rotation) + 360) % 360;
                this.pictureRotation = displayOrientation;
            }
            camera.setDisplayOrientation(this.displayOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only the first call, or the first call after the camera switch clears
            // cameraParameters, chooses sizes, focus, format and frame rate.
            if (this.cameraParameters == null) {
                this.cameraParameters = this.camera.getParameters();
                this.cameraParameters.setPictureFormat(256);
                // Continuous-picture focus is used when the camera offers it. Otherwise the first
                // listed mode is used, so a focus mode is set whenever the camera reports any.
                List<String> supportedFocusModes = this.cameraParameters.getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains("continuous-picture")) {
                    this.cameraParameters.setFocusMode("continuous-picture");
                } else if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
                    this.cameraParameters.setFocusMode(supportedFocusModes.get(0));
                }
                // adjustPreviewSize may remove entries from the picture size list while it
                // searches.
                List<Camera.Size> supportedPreviewSizes = this.cameraParameters.getSupportedPreviewSizes();
                List<Camera.Size> supportedPictureSizes = this.cameraParameters.getSupportedPictureSizes();
                adjustPreviewSize(supportedPreviewSizes, supportedPictureSizes);

                // The preview size is previewWidth by previewHeight, and the picture size is
                // pictureWidth by pictureHeight.
                this.cameraParameters.setPreviewSize(this.previewWidth, this.previewHeight);
                this.cameraParameters.setPictureSize(this.pictureWidth, this.pictureHeight);

                // emulators get YV12, real devices NV21
                if (!(Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT))) {
                    this.cameraParameters.setPreviewFormat(ImageFormat.NV21);
                } else {
                    this.cameraParameters.setPreviewFormat(ImageFormat.YV12);
                }

                // Read back from the parameter object, so previewFormat is whichever of NV21 or
                // YV12 was requested just above.
                this.previewFormat = this.cameraParameters.getPreviewFormat();
                // The frame rate is chosen by walking the supported list in order. cameraId takes
                // each rate larger than the current one and stops once it has reached 20 or more.
                // For example, [15, 24, 30] gives 15, then 24, then stops at 24; [30, 15] stops at
                // 30. If cameraId is still 0 afterwards, it falls back to maxRate.
                List<Integer> supportedPreviewFrameRates = this.cameraParameters.getSupportedPreviewFrameRates();
                this.cameraId = 0;
                int maxRate = 0;
                for (Integer num : supportedPreviewFrameRates) {
                    if (this.cameraId >= 20) break;
                    if (this.cameraId < num.intValue()) this.cameraId = num;
                    if (num.intValue() > maxRate) maxRate = num;
                }
                if (this.cameraId == 0) this.cameraId = maxRate;
                // The rate is only applied if one was found. The range is given in fps×1000, and
                // the first supported range that contains the rate is used; for example, 24 needs
                // a range that covers 24000.
                if (this.cameraId > 0) {
                    List<int[]> fpsRanges = this.cameraParameters.getSupportedPreviewFpsRange();
                    if (fpsRanges != null) {
                        for (int[] range : fpsRanges) {
                            if (range[0] <= this.cameraId * 1000 && range[1] >= this.cameraId * 1000) {
                                this.cameraParameters.setPreviewFpsRange(range[0], range[1]);
                                break;
                            }
                        }
                    }
                    this.cameraParameters.setPreviewFrameRate(this.cameraId);
                }
            }

            // Flash is applied on every call with the current flashMode, so a camera switch keeps
            // the chosen flash where the new camera supports it.
            applyFlashMode(this.camera, this.cameraParameters, this.flashMode);

            // On the first call only, the preview surface is sized to the preview's aspect ratio
            // inside the screen width and rootLayout height, and the controls are fitted into the
            // space left below it.
            if (!this.isAutoCropping) {
                int surfaceWidth = DeviceUtils.getScreenWidth();
                int layoutHeight = this.rootLayout.getHeight();
                // previewRatio is height over width of the camera frame and is compared with the
                // layout's width over height. For a 1280 × 720 preview the ratio is 0.5625. A 1080
                // × 2200 layout (0.49) gives a 1080 × 1920 surface, and a 1200 × 1600 layout
                // (0.75) gives 900 × 1600.
                float previewRatio = (previewHeight * 1.0f) / previewWidth;
                float layoutRatio = (surfaceWidth * 1.0f) / layoutHeight;
                int surfaceHeight;
                if (previewRatio > layoutRatio) {
                    surfaceHeight = (int) (surfaceWidth / previewRatio);
                } else {
                    if (previewRatio < layoutRatio) {
                        surfaceWidth = (int) (layoutHeight * previewRatio);
                    }
                    surfaceHeight = layoutHeight;
                }
                // recordLayout is not attached to the window yet, so its bottom bar is looked up
                // inside it rather than through findViewById.
                if (bottomLayout == null) {
                    bottomLayout = recordLayout.findViewById(R.id.rl_bottom);
                }
                // The fixed parts of the sum are 74dp for the shutter bar and 65dp of bottom
                // padding, plus the slider's own measured height.
                int bottomBarHeight = DeviceUtils.dpToPx(74.0F);
                int bottomPadding1 = DeviceUtils.dpToPx(65.0F);
                int sliderHeight = this.pagerSlider.getSvHeight();
                int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
                // remainingHeight is what is left under the status bar, title bar and preview.
                // contentHeight also takes away the shutter bar, and remainingAfterBars then takes
                // away the padding and the slider. A value of zero or more means everything fits
                // below the preview.
                int remainingHeight = ((layoutHeight - statusBarHeight) - this.titleBarParams.height) - surfaceHeight;
                int contentHeight = remainingHeight - bottomBarHeight;
                int remainingAfterBars = contentHeight - bottomPadding1 - sliderHeight;
                RelativeLayout placeholder = findViewById(R.id.rl_placeHolder);

                // When the controls fit, recordLayout moves from rootLayout into rl_placeHolder
                // and the spare space is shared out as margins. At 1 px per dp, a value of 50
                // gives an id margin of 0, a flash top of 10 and a flash bottom of 20.
                if (remainingAfterBars >= 0) {
                    for (int index = 0; index < rootLayout.getChildCount(); index++) {
                        // A view can have only one parent, so recordLayout has to leave rootLayout
                        // before it is added elsewhere; otherwise addView throws.
                        if (rootLayout.getChildAt(index) == recordLayout) {
                            rootLayout.removeView(recordLayout);
                            break;
                        }
                    }
                    // The empty check keeps repeated layouts from adding recordLayout twice.
                    if (placeholder.getChildCount() == 0) placeholder.addView(recordLayout);

                    int topMargin_Id;
                    int topMargin_Flash;
                    int bottomMargin_Flash;
                    int topMargin_pagerSlider;
                    // With 20dp or more to spare, the margins grow from the top. With less, the
                    // slider margin takes the space and the others sit 10dp lower. At 1 px per dp
                    // a spare 18 gives a slider margin of 0, an id margin of −10, a flash top of 0
                    // and a flash bottom of −10.
                    if (remainingAfterBars >= DeviceUtils.dpToPx(20.0F)) {
                        topMargin_Id = (int) ((remainingAfterBars + DeviceUtils.dpToPx(10.0F)) / 3.0f - DeviceUtils.dpToPx(20.0F));
                        topMargin_Flash = DeviceUtils.dpToPx(10.0F) + topMargin_Id;
                        bottomMargin_Flash = DeviceUtils.dpToPx(10.0F) + topMargin_Flash;
                        topMargin_pagerSlider = 0;
                    } else {
                        topMargin_pagerSlider = (int) ((remainingAfterBars + DeviceUtils.dpToPx(20.0F)) / 4.0f - DeviceUtils.dpToPx(10.0F));
                        topMargin_Id = topMargin_pagerSlider - DeviceUtils.dpToPx(10.0F);
                        bottomMargin_Flash = topMargin_pagerSlider - DeviceUtils.dpToPx(10.0F);
                        topMargin_Flash = topMargin_pagerSlider;
                    }

                    ((RelativeLayout.LayoutParams) pagerSlider.getLayoutParams()).topMargin = topMargin_pagerSlider;
                    ((RelativeLayout.LayoutParams) placeholder.getLayoutParams()).topMargin = topMargin_Id;

                    RelativeLayout defaultLayout = findViewById(R.id.rl_dirPic);
                    RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) defaultLayout.getLayoutParams();
                    flashParams.topMargin = topMargin_Flash;
                    flashParams.bottomMargin = bottomMargin_Flash;
                } else {
                    // recordLayout is removed from rl_placeHolder first, so it has no parent when
                    // it goes back into rootLayout.
                    placeholder.removeAllViews();
                    // Looks for recordLayout among rootLayout's children and adds it only if it is
                    // missing, so repeated calls do not add it twice.
                    int index = 0;
                    boolean attached;
                    while (true) {
                        if (index >= rootLayout.getChildCount()) {
                            attached = false;
                            break;
                        } else if (rootLayout.getChildAt(index) == recordLayout) {
                            attached = true;
                            break;
                        } else {
                            index++;
                        }
                    }
                    if (!attached) rootLayout.addView(recordLayout);

                    int threshold = bottomBarHeight + sliderHeight + DeviceUtils.dpToPx(20.0F);
                    // A shortfall pulls bottomBar2 up by a negative margin and pushes recordLayout
                    // and bottomSlider up by the same amount plus 10dp. At 1 px per dp,
                    // remainingHeight 100 against a threshold of 134 gives margins of -34, 44 and
                    // 109.
                    if (remainingHeight < threshold) {
                        ((RelativeLayout.LayoutParams) bottomBar2.getLayoutParams()).topMargin = remainingHeight - threshold;
                        ((RelativeLayout.LayoutParams) recordLayout.getLayoutParams()).bottomMargin = DeviceUtils.dpToPx(10.0F) + threshold - remainingHeight;
                        ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.rl_dirPic)).getLayoutParams()).topMargin = DeviceUtils.dpToPx(5.0F);
                    } else {
                        // There is enough room, so the folder button is centred in the content
                        // space left after the slider and 10dp. At 1 px per dp, contentHeight 150
                        // with a 44 px slider gives (150 − 44 − 10) / 2 = 48.
                        int topMargin_Dir = (int) ((contentHeight - sliderHeight - DeviceUtils.dpToPx(10.0F)) / 2.0f);
                        RelativeLayout defaultLayout = findViewById(R.id.rl_dirPic);
                        ((RelativeLayout.LayoutParams) defaultLayout.getLayoutParams()).topMargin = topMargin_Dir;
                    }
                    ((RelativeLayout.LayoutParams) bottomSlider.getLayoutParams()).bottomMargin = bottomPadding1 + (remainingHeight < threshold ? (DeviceUtils.dpToPx(10.0F) + threshold) - remainingHeight : 0);
                }

                // The preview surface and the mask get the same size, so mask coordinates line up
                // with preview pixels once CornerDetectThread applies its scale ratio.
                ViewGroup.LayoutParams layoutParams = previewSurface.getLayoutParams();
                layoutParams.width = surfaceWidth;
                layoutParams.height = surfaceHeight;
                previewSurface.setLayoutParams(layoutParams);
                layoutParams = cutMask.getLayoutParams();
                layoutParams.width = surfaceWidth;
                layoutParams.height = surfaceHeight;
                cutMask.setLayoutParams(layoutParams);
            }
            try {
                // All the parameter changes above reach the camera in this one call. A rejected
                // combination is printed, and the preview is still started.
                this.camera.setParameters(this.cameraParameters);
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        } catch (Exception e53) {
            e53.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e53);
        }
        try {
            this.camera.startPreview();
        } catch (Exception e52) {
            e52.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e52);
        }
        try {
            // Every preview frame comes here, but it is queued for detection only when no
            // detection is running, the mask is visible (visibility 0 is View.VISIBLE), no picture
            // is in progress and the executor still accepts work.
            this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    if (!isPreviewing && cutMask.getVisibility() == 0 && !busy && !executor.isShutdown() && !executor.isTerminated())
                        executor.execute(new CornerDetectThread(bytes));
                }
            });
        } catch (Exception e51) {
            e51.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e51);
        }
        // The picture callback is created only on the first call. Later calls keep the one already
        // built.
        if (!this.isAutoCropping) {
            try {
                this.camera.cancelAutoFocus();
                // onPictureTaken hands the JPEG to a new PictureSaver thread and then sets
                // canCapture again under the shot lock. The PictureSaver constructor has already
                // disabled the shutter, and that keeps both manual taps and auto shots out while
                // the picture is processed.
                pictureCallback = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        new PictureSaver(bytes).start();
                        synchronized (StringUtils.SAFE_TAKE_ACTION) {
                            if (!canCapture) {
                                canCapture = true;
                            }
                        }
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
            }
        }
        // From here on setupPreview behaves as a plain restart of camera settings and preview.
        this.isAutoCropping = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update check runs on every resume. The manager is unregistered in onDestroy.
        updateManager.checkUpdate();
    }

    /**
     * Sets the requested flash mode when the camera lists it, shows a toast when it does not, and
     * then applies the parameters to prevCamera. Any other code applies the parameters unchanged.
     * When a camera has no flash, getSupportedFlashModes returns null, contains throws, and the
     * empty catch skips setParameters without a toast.
     */
    private void applyFlashMode(Camera prevCamera, Camera.Parameters cameraParameters,
                                int flashMode) {
        List<String> flashModes = cameraParameters.getSupportedFlashModes();
        try {
            switch (flashMode) {
                case 0:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_auto_flash));
                    }
                    break;
                case 1:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_flash_on));
                    }
                    break;
                case 2:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_flash_off));
                    }
                    break;
                case 3:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_torch));
                    }
                    break;
                case 4:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_redeye));
                    }
                    break;
            }
            prevCamera.setParameters(cameraParameters);
            return;
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> paths;
        ScanProcess scanProcess;
        int i;
        switch (requestCode) {
            case 7:
            case 4:
                //权限
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            case 1:// 本地数据
                // A single pick is checked first: storage must be mounted and the image must
                // report a positive width and height, or a toast explains why nothing is imported.
                // Several picks are taken as they are.
                if (resultCode == RESULT_OK && data != null) {
                    List<MediaInfo> infoList = (List<MediaInfo>) data.getSerializableExtra("selections");
                    if (infoList == null) {
                        return;
                    }
                    if (infoList != null && infoList.size() <= 0) {
                        return;
                    }
                    paths = new ArrayList<>();
                    if (infoList != null && infoList.size() == 1) {
                        if (android.os.Environment.getExternalStorageState()
                                .equals(android.os.Environment.MEDIA_MOUNTED)) {
                            String path = infoList.get(0).path;
                            String size = ImageUtils.getImageSizeString(path);
                            // 检查图片大小
                            int width = ImageUtils.getImageWidth(size);
                            int height = ImageUtils.getImageHeight(size);
                            if (width > 0 && height > 0) {
                                paths.add(path);
                            } else {
                                CustomToast.showToast(getString(R.string.customtoast_wrongmediaformat));
                            }
                        } else {
                            CustomToast.showToast(getString(R.string.customtoast_sd_unmoun));
                        }
                    } else {
                        for (int index = 0; index < infoList.size(); index++) {
                            paths.add(infoList.get(index).path);
                        }
                    }

                    // ImportThread runs on the executor, behind any detection already queued. Its
                    // constructor runs here on the UI thread and hides the mask.
                    executor.execute(new ImportThread(paths));
                }
                break;
            case 2:
            case 3:
            case 6:
                scanProcess = null;
                if (resultCode == RESULT_OK && data != null) {
                    // Code 2 returns the page under EXTRA_SCANPROCESS. Codes 3 and 6 use
                    // scanProcess and may also ask to jump to the other of the two screens.
                    boolean isRedo = false;
                    if (requestCode == 2) {
                        scanProcess = (ScanProcess) data.getSerializableExtra("EXTRA_SCANPROCESS");
                    } else {
                        scanProcess = (ScanProcess) data.getSerializableExtra("scanProcess");
                        isRedo = data.getBooleanExtra("jumpedToRestore", false);
                        // A jump sends the same page straight to the other crop type: from restore
                        // (3) to GIF with code 6, and from GIF (6) to restore with code 3.
                        if (isRedo) {
                            if (requestCode == 3) {
                                Intent intent = new Intent(this, BDCropActivity.class);
                                intent.putExtra("scanProcess", scanProcess);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.GIF.name());
                                startActivityForResult(intent, 6);
                            } else if (requestCode == 6) {
                                Intent intent = new Intent(this, BDCropActivity.class);
                                intent.putExtra("scanProcess", scanProcess);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RESTORE.name());
                                startActivityForResult(intent, 3);
                            }
                        }
                        // A negative processId means the page was never stored. Unless the user
                        // jumped screens, its origin, crop and handle files are deleted; the
                        // handle file is kept when a restore result was modified. The page is then
                        // dropped, so nothing joins the strip.
                        if (scanProcess.processId < 0) {
                            if (!isRedo) {
                                try {
                                    File file = new File(scanProcess.originPath);
                                    FileUtil.deleteRecursive(file, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    File file = new File(scanProcess.cropPath);
                                    FileUtil.deleteRecursive(file, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (requestCode != 3 || !scanProcess.modified) {
                                        File file = new File(scanProcess.handlePath);
                                        FileUtil.deleteRecursive(file, true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            scanProcess = null;
                        }
                    }
                }
                // A stored page is appended only if no page in photos has the same processId, so a
                // page already in the workspace is not added twice. A new page also triggers both
                // bubbles and starts HandleService with type 1.
                if (scanProcess != null) {
                    boolean b = false;
                    for (i = 0; i < this.photos.size(); i++) {
                        ScanProcess process = this.photos.get(i);
                        if (process.processId == scanProcess.processId) {
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        int pos = this.photos.size();
                        this.photos.add(scanProcess);
                        this.adapter.notifyItemInserted(pos);
                        recyclerView.scrollToPosition(pos);

                        showItemBubble();
                        showMoreBubble();

                        emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);

                        Intent service = new Intent(this, HandleService.class);
                        service.putExtra("type", 1);
                        startService(service);
                    }
                }
                // For all three codes the capture state is reset: busy is cleared, the shutter is
                // enabled, and the camera is reconnected and previewing again.
                try {
                    busy = false;
                    this.shutterButton.setEnabled(true);
                    camera.reconnect();
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // These screens report handleOver when they have stored their result. The
                // workspace is then reloaded from the database instead of having the page
                // appended.
                if (resultCode == RESULT_OK && data != null) {
                    boolean handleOver = data.getBooleanExtra("handleOver", false);
                    if (handleOver) {
                        handler.sendEmptyMessage(MSG_LOAD_PHOTOS);
                        Intent service = new Intent(this, HandleService.class);
                        service.putExtra("type", 1);
                        startService(service);
                    }
                }
                busy = false;
                this.shutterButton.setEnabled(true);
                // ImportThread hid the mask while it imported. This restores it from the crop
                // toggle and the current page.
                cutMask.setVisibility(cropText.isSelected() && pagerSlider.getSelectedPosition() > 2 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results for codes 4 (storage) and 7 (camera) are handed to PermissionHelper;
        // other codes are ignored.
        switch (requestCode) {
            case 4:
            case 7:
                //权限
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
                break;
            default:
                break;
        }
    }


    /**
     * 列表项的提示气泡
     */
    BubblePositioner itemBubble;

    /**
     * Shows the item hint bubble over the first fully visible thumbnail, once per arming. It
     * returns quietly when the bubble is not armed, the workspace is empty, no item is fully
     * visible yet, or that item has no view holder. itemBubblePending is cleared only when a
     * bubble is actually shown, and dismissItemBubble with false arms it again.
     */
    private void showItemBubble() {
        if (!itemBubblePending || photos.size() <= 0) return;
        LinearLayoutManager l = (LinearLayoutManager) recyclerView.getLayoutManager();
        int fv = l.findFirstCompletelyVisibleItemPosition();
        if (fv < 0) return;
        RecyclerView.ViewHolder childHolder = recyclerView.findViewHolderForAdapterPosition(fv);
        if (childHolder == null) return;
        itemBubblePending = false;
        if (itemBubble == null) {
            itemBubble = new BubblePositioner();
        }
        // The bubble view is inflated the first time the helper has none to reuse.
        LLBubble bubble = itemBubble.bubble;
        if (bubble == null) {
            bubble = (LLBubble) View.inflate(this, R.layout.popup_camera, null);
        }
        itemBubble.show(this, bubble, childHolder.itemView, DeviceUtils.getScreenHeight(), DeviceUtils.getScreenWidth(), 0);
    }


    /**
     * 更多按钮的提示气泡
     */
    private BubblePositioner moreBubble;

    /**
     * Arms the more-button bubble. It is cleared when the bubble shows and set again by
     * dismissMoreBubble(true).
     */
    private boolean isFirstLaunch = true;

    /**
     * Shows the more-button hint once the workspace holds at least two pages, then stays quiet
     * until the flag is armed again.
     */
    private void showMoreBubble() {
        if (isFirstLaunch & photos.size() > 1) {
            isFirstLaunch = false;
            if (moreBubble == null) {
                moreBubble = new BubblePositioner();
            }
            LLBubble bubble = moreBubble.bubble;
            if (bubble == null) {
                bubble = (LLBubble) View.inflate(this, R.layout.popup_camera, null);
                TextView tvHint = bubble.findViewById(R.id.tv);
                tvHint.setText(R.string.camera_pop_more_hint);
            }

            int[] location = new int[2];
            ImageView iv_more = recordLayout.findViewById(R.id.iv_more);
            iv_more.getLocationInWindow(location);
// 若想实现箭头在middle顶点，
// 使用宽度
// （（屏幕宽度 - 中点距左边的距离（左边距 + 控件宽度/2）） * 2  ）
// 再减去边距（一般两边同时加）
            int margin = DeviceUtils.dpToPx(5.0F);
            // For example, on a 1080 px screen at 3 px per dp with the button at x = 900, the
            // centre is at 900 + 90 / 2 = 945, so the width is (1080 − 945) × 2 − 2 × 15 = 240.
            int layoutWidth = (int) ((DeviceUtils.getScreenWidth() - (location[0] + DeviceUtils.dpToPx(30.0F) / 2.f)) * 2 - margin * 2);
            moreBubble.show(this, bubble, iv_more, DeviceUtils.getScreenHeight(),
                    DeviceUtils.getScreenWidth(), View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * Hides the more-button bubble if it was ever created. Passing true also arms it again, so it
     * can show once the workspace refills. Passing false only hides it, as when a picture preview
     * covers the screen.
     */
    void dismissMoreBubble(boolean destroy) {
        if (this.moreBubble != null) {
            this.moreBubble.dismiss(this);
            if (destroy) {
                this.isFirstLaunch = true;
            }
        }
    }

    /**
     * Picks a picture size and a matching preview size, trying picture sizes from the largest
     * down. Below 1,000,000 pixels it stops and takes the largest preview and the largest
     * remaining picture. Otherwise it looks for a preview of at least 960 × 720 pixels with
     * exactly the same height-to-width ratio, or failing that the largest within 0.1 of it. If
     * neither exists, that picture size is removed from sizesPicture and the next largest is
     * tried.
     */
    private void adjustPreviewSize(List<Camera.Size> sizePreview,
                                   List<Camera.Size> sizesPicture) {
        while (true) {
            Camera.Size imageSize = findLargestSize(sizesPicture);
            if (imageSize.width * imageSize.height < 1000000) {
                Camera.Size previewSize = findLargestSize(sizePreview);
                this.previewWidth = previewSize.width;
                this.previewHeight = previewSize.height;
                previewSize = findLargestSize(sizesPicture);
                this.pictureWidth = previewSize.width;
                this.pictureHeight = previewSize.height;
                return;
            }

            Camera.Size goodPreview = null;
            // For example, a 4000 × 3000 picture has ratio 0.75. A 1440 × 1080 preview matches it
            // exactly and is large enough, so it is taken at once. With only a 1920 × 1080 preview
            // (0.5625, which is 0.1875 away) nothing fits, and 4000 × 3000 is dropped.
            float imageRatio = imageSize.height * 1.0f / imageSize.width;
            Camera.Size similarPreview = null;
            for (Camera.Size previewSize : sizePreview) {
                if ((previewSize.height * 1.0f / previewSize.width) == imageRatio
                        && (previewSize.height * previewSize.width >= 960 * 720)) {
                    goodPreview = previewSize;
                    break;
                }
                if (Math.abs(previewSize.height * 1.0f / previewSize.width - imageRatio) <= 0.1
                        && previewSize.height * previewSize.width >= 960 * 720
                        && (similarPreview == null
                        || previewSize.height * previewSize.width > similarPreview.height
                        * similarPreview.width
                        || similarPreview == null)) {
                    similarPreview = previewSize;
                }
            }

            if (goodPreview != null) {
                // pictureWidth and pictureHeight hold the chosen picture width and height, and
                // previewWidth and previewHeight hold the preview's.
                this.pictureWidth = imageSize.width;
                this.pictureHeight = imageSize.height;
                this.previewWidth = goodPreview.width;
                this.previewHeight = goodPreview.height;
                return;
            }
            if (similarPreview != null) {
                this.pictureWidth = imageSize.width;
                this.pictureHeight = imageSize.height;
                this.previewWidth = similarPreview.width;
                this.previewHeight = similarPreview.height;
                return;
            }
            sizesPicture.remove(imageSize);
        }
    }

    /**
     * Returns the size with the largest pixel area, or null for an empty list. On a tie the first
     * size wins, because only a strictly larger area replaces it.
     */
    private static Camera.Size findLargestSize(List<Camera.Size> sizes) {
        Camera.Size largestSize = null;
        double sizesMax = 0;
        for (Camera.Size size : sizes) {
            if (size.width * size.height > sizesMax) {
                sizesMax = size.width * size.height;
                largestSize = size;
            }
        }
        return largestSize;
    }

    /**
     * The preview callback is removed before the preview stops, so no frame reaches onPreviewFrame
     * with a released camera. camera becomes null, so surfaceCreated and initCamera open it again.
     * The last colour frame is released as well.
     */
    protected final void releaseCamera() {
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        if (this.colorMat != null) {
            this.colorMat.release();
            this.colorMat = null;
        }
    }


    @Override
    protected void onDestroy() {
        // shutdown lets tasks already queued finish but accepts no new ones; onPreviewFrame checks
        // for this before queuing. The filter adapter's own executor is shut down too. Then the
        // speech, update manager and receiver are stopped, and the camera and last frame are
        // released as in releaseCamera.
        super.onDestroy();
        executor.shutdown();
        if (filterList.getAdapter() instanceof PageAdapter) {
            ((PageAdapter) filterList.getAdapter()).executor.shutdown();
        }
        TextToSpeechHelper.InstanceHolder.INSTANCE.stopSpeaking();
        updateManager.unregister();
        if (actionReceiver != null) {
            getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (colorMat != null) {
            colorMat.release();
            colorMat = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onClick(View view) {
        // Handles every button on the screen by view id. Several branches fold open panels by
        // performing clicks on their toggle buttons, so the panel animations and the card pill
        // logic stay in one place.
        int id = view.getId();
        int noLimit = 0;
        switch (id) {
            case com.lz.qscanner.R.id.iv_delete:
                {
                    // The delete icon asks for confirmation before clearing the workspace.
                    WarningDialog warningDialog = new WarningDialog(this, "",
                            getString(com.lz.qscanner.R.string.warning_remove_all_pic),
                            getString(com.lz.qscanner.R.string.warning_ok),
                            getString(com.lz.qscanner.R.string.warning_cancel));
                    warningDialog.show();
                    warningDialog.listener = new WarningDialog.ButtonListener() {
                        @Override
                        public final void onOk() {
                            FileDao dao = new FileDao(CameraActivity.this);
                            dao.open();
                            // Marks every workspace row handled (markAllHandled), so the pages leave
                            // the workspace and stay in the library, unlike the clear in the more
                            // menu, which deletes only the processId values held in photos.
                            dao.markAllHandled();
                            dao.close();
                            CameraActivity.this.photos.clear();
                            CameraActivity.this.adapter.notifyDataSetChanged();
                            CameraActivity.this.emptyView.setVisibility(View.VISIBLE);
                            // Passing false keeps the itemBubble reference and turns itemBubblePending
                            // back on once the task is dismissed.
                            CameraActivity.dismissItemBubble(CameraActivity.this, false);
                            CameraActivity.this.dismissMoreBubble(true);
                        }

                        @Override
                        public final void onCancel() {}
                    };
                    break;
                }
            case com.lz.qscanner.R.id.iv_dir:
                {
                    Intent intent = new Intent(this, FolderActivity.class);
                    // FolderActivity opens on the current folder. A change there comes back as
                    // ACTION_CAMERA_DIR_CHANGE.
                    intent.putExtra("EXTRA_INT_PARENTID", dirId);
                    startActivity(intent);
                    return;
                }
            case com.lz.qscanner.R.id.iv_filter:
                {
                    // The filter strip toggle. Hiding slides the strip up by its own height over
                    // 100 ms and sets it GONE when the animation ends. Showing slides it down from
                    // above and makes it visible at once. Only one of the filter strip and the
                    // settings panel is open at a time.
                    if (filterList.getVisibility() == View.VISIBLE) {
                        RecyclerView filterList = this.filterList;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(filterList, "translationY",
                                new float[]{0.0F, -filterList.getHeight()});
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(100L);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public final void onAnimationEnd(Animator animator) {
                                CameraActivity.this.filterList.setVisibility(View.GONE);
                            }

                            @Override
                            public final void onAnimationCancel(Animator animator) {}

                            @Override
                            public final void onAnimationRepeat(Animator animator) {}

                            @Override
                            public final void onAnimationStart(Animator animator) {}
                        });
                        // On card pages with the category list folded, the pill to reopen it comes
                        // back once the strip closes.
                        int selectedPosition = pagerSlider.getSelectedPosition();
                        if ((selectedPosition == 7 || selectedPosition == 8 || selectedPosition == 9)
                                && cardLayout.getVisibility() != View.VISIBLE) {
                            cardHintLayout.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    RecyclerView filterList = this.filterList;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(filterList, "translationY",
                            new float[]{-filterList.getHeight(), 0.0F});
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(100L);
                    animator.start();
                    this.filterList.setVisibility(View.VISIBLE);
                    if (this.filterPanel.getVisibility() == View.VISIBLE) {
                        moreSetButton.performClick();
                    }
                    if (cardHintLayout.getVisibility() == View.VISIBLE) {
                        cardHintLayout.setVisibility(View.GONE);
                    }
                    return;
                }
            case com.lz.qscanner.R.id.iv_moreSet:
                {
                    // The settings panel toggle, animated like the filter strip. The arrow button
                    // also turns 180 degrees when opening and back to 0 when closing.
                    if (this.filterPanel.getVisibility() == View.VISIBLE) {
                        LinearLayout filterPanel = this.filterPanel;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(filterPanel, "translationY",
                                new float[]{0.0F, -filterPanel.getHeight()});
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(100L);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public final void onAnimationEnd(Animator animator) {
                                CameraActivity.this.filterPanel.setVisibility(View.GONE);
                            }

                            @Override
                            public final void onAnimationCancel(Animator animator) {}

                            @Override
                            public final void onAnimationRepeat(Animator animator) {}

                            @Override
                            public final void onAnimationStart(Animator animator) {}
                        });
                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "rotation", new float[]{180.0F, 0.0F});
                        animator2.setInterpolator(new LinearInterpolator());
                        animator2.setDuration(100L);
                        animator2.start();
                        int selectedPosition = pagerSlider.getSelectedPosition();
                        if ((selectedPosition == 7 || selectedPosition == 8 || selectedPosition == 9)
                                && cardLayout.getVisibility() != View.VISIBLE) {
                            cardHintLayout.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    LinearLayout filterPanel = this.filterPanel;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(filterPanel, "translationY",
                            new float[]{-filterPanel.getHeight(), 0.0F});
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(100L);
                    animator.start();
                    this.filterPanel.setVisibility(View.VISIBLE);
                    ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0F, 180.0F});
                    animator2.setInterpolator(new LinearInterpolator());
                    animator2.setDuration(100L);
                    animator2.start();
                    if (filterList.getVisibility() == View.VISIBLE) {
                        filterButton.performClick();
                    }
                    if (cardHintLayout.getVisibility() == View.VISIBLE) {
                        cardHintLayout.setVisibility(View.GONE);
                    }
                    return;
                }
            case com.lz.qscanner.R.id.ll_gallery:
                {
                    if (this.filterPanel.getVisibility() == View.VISIBLE) {
                        moreSetButton.performClick();
                    }
                    if (filterList.getVisibility() == View.VISIBLE) {
                        filterButton.performClick();
                    }
                    // Album import makes the same page checks as the shutter: page 0 only
                    // explains, and the category pages need a category first.
                    int selectedPosition = pagerSlider.getSelectedPosition();
                    if (selectedPosition == 0) {
                        new WarningDialog(this, "", getString(com.lz.qscanner.R.string.warning_hint_click_idphoto),
                                getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                        return;
                    }
                    // card modes need a chosen card type before picking from the album
                    if (selectedPosition == 7) {
                        CategoryAdapter cardAdapter = this.cardAdapter;
                        if (cardAdapter == null || cardAdapter != null && cardAdapter.selectedIndex == -1) {
                            new WarningDialog(this, "",
                                    getString(com.lz.qscanner.R.string.warning_hint_choose_card_type),
                                    getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                            return;
                        }
                    }
                    if (selectedPosition == 8) {
                        CategoryAdapter receiptAdapter = this.receiptAdapter;
                        if (receiptAdapter == null || receiptAdapter != null && receiptAdapter.selectedIndex == -1) {
                            new WarningDialog(this, "",
                                    getString(com.lz.qscanner.R.string.warning_hint_choose_card_type),
                                    getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                            return;
                        }
                    }
                    if (selectedPosition == 9) {
                        CategoryAdapter recognizeAdapter = this.recognizeAdapter;
                        if (recognizeAdapter == null || recognizeAdapter != null && recognizeAdapter.selectedIndex == -1) {
                            new WarningDialog(this, "",
                                    getString(com.lz.qscanner.R.string.warning_hint_choose_card_type),
                                    getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, AlbumActivity.class);
                    // selectCount is noLimit (0, no cap) for the scan modes 3 and 4, whose import
                    // goes through every picture, and 1 (single pick) for modes 1, 2 and 5 to 9,
                    // whose import hands only the first picture on. Position 0 never gets here
                    // because it returned above.
                    intent.putExtra("selectCount",
                            selectedPosition != 5 && selectedPosition != 6 && selectedPosition != 7
                            && selectedPosition != 8 && selectedPosition != 9 && selectedPosition != 2
                            && selectedPosition != 1 ? noLimit : 1);
                    // Code 1 brings the selection back to onActivityResult, which starts
                    // ImportThread.
                    startActivityForResult(intent, 1);
                    break;
                }
            case com.lz.qscanner.R.id.ll_more:
                {
                    // The more menu first hides and re-arms the more bubble, then folds any open
                    // panel.
                    dismissMoreBubble(true);
                    if (this.filterPanel.getVisibility() == View.VISIBLE) {
                        moreSetButton.performClick();
                    }
                    if (filterList.getVisibility() == View.VISIBLE) {
                        filterButton.performClick();
                    }
                    List<Integer> titles = new ArrayList<>();
                    titles.add(Integer.valueOf(com.lz.qscanner.R.string.complete_share));
                    titles.add(Integer.valueOf(com.lz.qscanner.R.string.complete_save_to_album));
                    titles.add(Integer.valueOf(com.lz.qscanner.R.string.complete_jigsaw));
                    titles.add(Integer.valueOf(com.lz.qscanner.R.string.complete_clear_pic));
                    titles.add(Integer.valueOf(com.lz.qscanner.R.string.warning_cancel));
                    List<Integer> icons = new ArrayList<>();
                    icons.add(Integer.valueOf(com.lz.qscanner.R.drawable.complete_share));
                    icons.add(Integer.valueOf(com.lz.qscanner.R.drawable.complete_save));
                    icons.add(Integer.valueOf(com.lz.qscanner.R.drawable.complete_puzzle));
                    icons.add(Integer.valueOf(com.lz.qscanner.R.drawable.complete_clear));
                    icons.add(Integer.valueOf(0));
                    // Menu entries are identified by their string resource ids, which onItemClick
                    // switches on; titles and icons pair up by index.
                    CompleteDialog completeDialog = new CompleteDialog(this, titles, icons);
                    completeDialog.listener = new CompleteDialog.CompleteListener() {
                        @Override
                        public final void onItemClick(int itemId) {
                            int index = 0;
                            switch (itemId) {
                                case com.lz.qscanner.R.string.complete_clear_pic:
                                    {
                                        CameraActivity activity;
                                        WarningDialog clearDialog = new WarningDialog(activity = CameraActivity.this,
                                                "",
                                                activity.getString(com.lz.qscanner.R.string.warning_del_all_pic_in_workspace),
                                                CameraActivity.this.getString(com.lz.qscanner.R.string.warning_ok),
                                                CameraActivity.this.getString(com.lz.qscanner.R.string.warning_cancel));
                                        clearDialog.show();
                                        clearDialog.listener = new WarningDialog.ButtonListener() {
                                            @Override
                                            public final void onOk() {
                                                FileDao dao = new FileDao(CameraActivity.this);
                                                dao.open();
                                                // Marks each workspace page deleted by its
                                                // processId, then empties the list and resets both
                                                // bubbles as the delete icon does.
                                                for (int i = 0; i < CameraActivity.this.photos.size(); i++) {
                                                    dao.markDeleted(((ScanProcess) CameraActivity.this.photos.get(i)).processId);
                                                }
                                                dao.close();
                                                CameraActivity.this.photos.clear();
                                                CameraActivity.this.adapter.notifyDataSetChanged();
                                                CameraActivity.this.emptyView.setVisibility(CameraActivity.this.photos.size() <= 0
                                                        ? View.VISIBLE : View.GONE);
                                                CameraActivity.dismissItemBubble(CameraActivity.this, false);
                                                CameraActivity.this.dismissMoreBubble(true);
                                            }

                                            @Override
                                            public final void onCancel() {}
                                        };
                                        break;
                                    }
                                case com.lz.qscanner.R.string.complete_jigsaw:
                                    {
                                        // Passes every workspace page's processId, together with
                                        // the current folder, to PuzzleActivity.
                                        ArrayList<Integer> selectIds = new ArrayList<>();
                                        for (; index < CameraActivity.this.photos.size(); index++) {
                                            selectIds.add(Integer.valueOf(((ScanProcess) CameraActivity.this.photos.get(index)).processId));
                                        }
                                        Intent puzzleIntent = new Intent(CameraActivity.this, PuzzleActivity.class);
                                        puzzleIntent.putExtra("EXTRA_INT_DIR_ID", CameraActivity.this.dirId);
                                        puzzleIntent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", selectIds);
                                        CameraActivity.this.startActivity(puzzleIntent);
                                        return;
                                    }
                                case com.lz.qscanner.R.string.complete_save_to_album:
                                    {
                                        // Saving needs storage permission, requested with code 4.
                                        // When ScanUtils.shouldShowWatermarkTip is true, the
                                        // watermark dialog is shown first, and both its outcomes
                                        // go on to startProcessing, so the save runs either way.
                                        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                                                "android.permission.WRITE_EXTERNAL_STORAGE"};
                                        PermissionHelper.requestPermissions(CameraActivity.this, 4, null, new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (ScanUtils.shouldShowWatermarkTip()) {
                                                    RemoveWatermarkDialog watermarkDialog = new RemoveWatermarkDialog(CameraActivity.this);
                                                    watermarkDialog.show();
                                                    watermarkDialog.listener = new RemoveWatermarkDialog.DialogCallback() {
                                                        @Override
                                                        public final void onPaySuccess() {
                                                            CameraActivity.startProcessing(CameraActivity.this);
                                                        }

                                                        @Override
                                                        public final void onCancel() {
                                                            CameraActivity.startProcessing(CameraActivity.this);
                                                        }
                                                    };
                                                    return;
                                                }
                                                CameraActivity.startProcessing(CameraActivity.this);
                                            }
                                        }, null, permissions);
                                        return;
                                    }
                                case com.lz.qscanner.R.string.complete_share:
                                    {
                                        List<Integer> shareTitles = new ArrayList<>();
                                        shareTitles.add(Integer.valueOf(com.lz.qscanner.R.string.share_as_pdf));
                                        shareTitles.add(Integer.valueOf(com.lz.qscanner.R.string.share_as_zip));
                                        shareTitles.add(Integer.valueOf(com.lz.qscanner.R.string.share_as_pic));
                                        shareTitles.add(Integer.valueOf(com.lz.qscanner.R.string.warning_cancel));
                                        List<Integer> shareIcons = new ArrayList<>();
                                        shareIcons.add(Integer.valueOf(com.lz.qscanner.R.drawable.share_pdf));
                                        shareIcons.add(Integer.valueOf(com.lz.qscanner.R.drawable.share_zip));
                                        shareIcons.add(Integer.valueOf(com.lz.qscanner.R.drawable.share_photo));
                                        shareIcons.add(Integer.valueOf(0));
                                        ShareDialog2 shareDialog = new ShareDialog2(CameraActivity.this, shareTitles, shareIcons, false);
                                        shareDialog.listener = new ShareDialog2.OnOptionSelectedListener() {
                                            @Override
                                            public final void onOptionSelected(int shareId, ShareDialog2.ReduceOption settings, String fileName) {
                                                int position = 0;
                                                switch (shareId) {
                                                    case com.lz.qscanner.R.string.share_as_pdf:
                                                        {
                                                            // PDF sharing hands the page ids, the chosen quality
                                                            // level's name and the file name to PdfActivity.
                                                            Intent intent = new Intent(CameraActivity.this,
                                                                    PdfActivity.class);
                                                            ArrayList<Integer> selectIds = new ArrayList<>();
                                                            for (; position < CameraActivity.this.photos.size(); position++) {
                                                                selectIds.add(Integer.valueOf(((ScanProcess) CameraActivity.this.photos.get(position)).processId));
                                                            }
                                                            intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS",
                                                                    selectIds);
                                                            intent.putExtra("EXTRA_STR_QUALITY", settings.level.name());
                                                            intent.putExtra("EXTRA_STR_FILE_NAME", fileName);
                                                            CameraActivity.this.startActivity(intent);
                                                            break;
                                                        }
                                                    case com.lz.qscanner.R.string.share_as_pic:
                                                    case com.lz.qscanner.R.string.share_as_zip:
                                                        // Picture and zip sharing run the MSG_EXP_ZIP chain
                                                        // from page 0, collecting the exported files in the
                                                        // empty list carried in obj. With no pages it shows
                                                        // a toast and closes the progress dialog.
                                                        CameraActivity.this.progressDialog.setMessage(CameraActivity.this.getString(com.lz.qscanner.R.string.camera_preparing));
                                                        CameraActivity.this.progressDialog.show();
                                                        if (CameraActivity.this.photos != null
                                                                && CameraActivity.this.photos.size() > 0) {
                                                            Message message = CameraActivity.this.handler.obtainMessage();
                                                            message.what = MSG_EXP_ZIP;
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("position", 0);
                                                            bundle.putString("quality", settings.level.name());
                                                            // The process name tells the chain what to build
                                                            // after the last page: IMGS shares the page files,
                                                            // and ZIP packs them into one archive.
                                                            if (shareId == com.lz.qscanner.R.string.share_as_pdf) {
                                                                bundle.putString("process", CameraHandler.ExportType.PDF.name());
                                                            } else if (shareId == com.lz.qscanner.R.string.share_as_pic) {
                                                                bundle.putString("process", CameraHandler.ExportType.IMGS.name());
                                                            } else if (shareId == com.lz.qscanner.R.string.share_as_zip) {
                                                                bundle.putString("process", CameraHandler.ExportType.ZIP.name());
                                                            }
                                                            bundle.putString("name", fileName);
                                                            message.setData(bundle);
                                                            message.obj = new ArrayList<>();
                                                            CameraActivity.this.handler.sendMessage(message);
                                                            break;
                                                        }
                                                        CustomToast.showToast(CameraActivity.this.getString(com.lz.qscanner.R.string.customtoast_no_pic));
                                                        CameraActivity.this.progressDialog.dismiss();
                                                        return;
                                                    default:
                                                        break;
                                                }
                                            }
                                        };
                                        shareDialog.show();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    };
                    completeDialog.show();
                    return;
                }
            case com.lz.qscanner.R.id.ll_selectType:
                {
                    // Tapping the pill unfolds the category list for the current card page and
                    // sets its adapter.
                    int selectedPosition = pagerSlider.getSelectedPosition();
                    if (selectedPosition == 7 || selectedPosition == 8 || selectedPosition == 9) {
                        cardHintLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        initCardLists();
                    }
                    return;
                }
            case com.lz.qscanner.R.id.rl_vip:
                {
                    Intent intent = new Intent(this, MemberActivity.class);
                    // The order source tells MemberActivity that the purchase started from this
                    // screen.
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.SELF_RECHARGE.name());
                    startActivity(intent);
                    return;
                }
            case com.lz.qscanner.R.id.rl_wo:
                startActivity(new Intent(this, WoActivity.class));
                return;
            case com.lz.qscanner.R.id.tv_autoSnapShot:
                // The auto-shoot toggle. Turning it on shows the searching hint, hides the guide
                // and also turns auto crop on, because frames are analysed only while the mask is
                // visible.
                if (view.isSelected()) {
                    view.setSelected(false);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_SNAPSHOT_AUTO", false);
                    hintLayout.setVisibility(View.GONE);
                    CustomToast.showToast(getString(com.lz.qscanner.R.string.customtoast_takepic_manual_open));
                    return;
                }
                view.setSelected(true);
                hintLayout.setVisibility(View.VISIBLE);
                guideView.setVisibility(View.GONE);
                hintText.setText(com.lz.qscanner.R.string.camera_searching_doc);
                AppPrefs.getInstance().putBoolean("KEY_BOL_SNAPSHOT_AUTO", true);
                // auto snapshot relies on auto crop
                if (!cropText.isSelected()) {
                    cropText.setSelected(true);
                    cutMask.setVisibility(View.VISIBLE);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_CROP_AUTO", true);
                    return;
                }
                break;
            case com.lz.qscanner.R.id.tv_camera:
                // The camera switch finds the first camera facing the other way (facing 1 is
                // front, 0 is back), releases the current one, opens the found id and reruns
                // setupPreview with cameraParameters cleared, so sizes and rates are chosen again.
                // View sizes are not recomputed, because isAutoCropping is already true. If no
                // camera faces the other way, nothing changes.
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    int numberOfCameras = Camera.getNumberOfCameras();
                    for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                        Camera.getCameraInfo(cameraId, info);
                        if (cameraDirection == 0) {
                            if (info.facing == 1) {
                                AppPrefs.getInstance().putString("KEY_STR_CAMERA_DIRECTION", AppPrefs.CameraDirection.Front.name());
                                releaseCamera();
                                camera = Camera.open(cameraId);
                                cameraDirection = 1;
                                previewReady = false;
                                cameraParameters = null;
                                previewReady = false;
                                setupPreview();
                                return;
                            }
                        } else if (info.facing == 0) {
                            AppPrefs.getInstance().putString("KEY_STR_CAMERA_DIRECTION", AppPrefs.CameraDirection.Back.name());
                            releaseCamera();
                            camera = Camera.open(cameraId);
                            cameraDirection = 0;
                            previewReady = false;
                            cameraParameters = null;
                            previewReady = false;
                            setupPreview();
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case com.lz.qscanner.R.id.tv_crop:
                // The auto crop toggle. The mask follows the selection, which switches frame
                // analysis and corner detection on captured pictures on or off.
                view.setSelected(!view.isSelected());
                cutMask.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
                AppPrefs.getInstance().putBoolean("KEY_BOL_CROP_AUTO", view.isSelected());
                CustomToast.showToast(getString(view.isSelected() ? com.lz.qscanner.R.string.customtoast_crop_auto_open
                        : com.lz.qscanner.R.string.customtoast_crop_manual_open));
                // turning auto crop off also turns auto snapshot off
                if (!view.isSelected() && autoSnapShotText.isSelected()) {
                    autoSnapShotText.setSelected(false);
                    hintLayout.setVisibility(View.GONE);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_SNAPSHOT_AUTO", false);
                    return;
                }
                break;
            case com.lz.qscanner.R.id.tv_flash:
                // cycles auto (0) -> on (1) -> off (2) -> auto
                try {
                    int mode = this.flashMode;
                    // Each step applies the new code to the camera's current parameters, saves the
                    // matching preference and then redraws the icon from that preference.
                    if (mode != 0) {
                        if (mode != 1) {
                            if (mode == 2) {
                                this.flashMode = 0;
                                applyFlashMode(camera, camera.getParameters(), this.flashMode);
                                AppPrefs.getInstance().putString("KEY_STR_FLASH", AppPrefs.FlashMode.AUTO.name());
                                CustomToast.showToast(getString(com.lz.qscanner.R.string.toast_flash_auto));
                            }
                        } else {
                            this.flashMode = 2;
                            applyFlashMode(camera, camera.getParameters(), this.flashMode);
                            AppPrefs.getInstance().putString("KEY_STR_FLASH", AppPrefs.FlashMode.OFF.name());
                            CustomToast.showToast(getString(com.lz.qscanner.R.string.toast_flash_close));
                        }
                    } else {
                        this.flashMode = 1;
                        applyFlashMode(camera, camera.getParameters(), this.flashMode);
                        AppPrefs.getInstance().putString("KEY_STR_FLASH", AppPrefs.FlashMode.ON.name());
                        CustomToast.showToast(getString(com.lz.qscanner.R.string.toast_flash_open));
                    }
                    updateFlashIcon((TextView) view);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case com.lz.qscanner.R.id.tv_whRatio:
                {
                    // The ratio dialog is shown only when RatioDialog has created its inner
                    // dialog.
                    RatioDialog ratioDialog = new RatioDialog(this);
                    try {
                        if (ratioDialog.dialog != null) {
                            ratioDialog.dialog.show();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Does nothing when no auto-crop task is held. With clear == true it dismisses the task and
     * drops the reference, leaving itemBubblePending untouched. With clear == false it keeps the
     * reference and sets itemBubblePending back to true.
     */
    static void dismissItemBubble(CameraActivity activity, boolean clear) {
        BubblePositioner itemBubble = activity.itemBubble;
        if (itemBubble != null) {
            itemBubble.dismiss(activity);
            if (clear) {
                activity.itemBubble = null;
                return;
            }
            activity.itemBubblePending = true;
        }
    }

    /**
     * Starts the save chain at page 0. Each MSG_SAVE_SRC step processes one page on the executor,
     * queues the next and updates the progress dialog. With no pages it shows a toast and closes
     * the dialog it just opened.
     */
    static void startProcessing(CameraActivity activity) {
        activity.progressDialog.setMessage(activity.getString(R.string.camera_preparing));
        activity.progressDialog.show();
        List<ScanProcess> list = activity.photos;
        if (list != null && list.size() > 0) {
            Message message = activity.handler.obtainMessage();
            message.what = MSG_SAVE_SRC;
            message.obj = 0;
            activity.handler.sendMessage(message);
            return;
        }
        CustomToast.showToast(activity.getString(R.string.customtoast_no_pic));
        activity.progressDialog.dismiss();
    }

    /**
     * The filter picker. Position 0 is automatic choice and positions 1 to 5 are the five filters,
     * so list position p maps to filters.get(p − 1). PictureSaver and ImportThread read
     * selectedIndex to decide the filter a new page gets. Previews are rendered from one sample
     * image on this adapter's own single thread.
     */
    final class PageAdapter extends RecyclerView.Adapter {

        final CameraActivity activity = CameraActivity.this;

        List<FilterItem> filters = new ArrayList<>();

        /**
         * The stored filter index plus one, so a stored 0 selects position 1, the first real
         * filter.
         */
        int selectedIndex = 0;

        private Bitmap originBitmap;

        Mat originMat;

        private ExecutorService executor = Executors.newSingleThreadExecutor();

        private int itemWidth;

        public PageAdapter() {

            filters.add(new FilterItem(0));
            filters.add(new FilterItem(1));
            filters.add(new FilterItem(2));
            filters.add(new FilterItem(3));
            filters.add(new FilterItem(4));

            originBitmap = ImageUtils.decodeResourceSampled(R.drawable.camera_filter_origin, 1);

            originMat = new Mat();

            Utils.bitmapToMat(originBitmap, originMat);

            // The six items share the screen width minus twice the left padding, so the whole
            // strip fits at once. A 1080 px screen with 30 px padding gives 170 px per item.
            itemWidth = (int) ((DeviceUtils.getScreenWidth() - filterList.getPaddingLeft() * 2) / 6f);

            selectedIndex = AppPrefs.getInstance().getInt("KEY_INT_FILTER_INDEX") + 1;
        }

        @Override
        public final int getItemCount() {
            // One extra item at the front for automatic choice.
            return filters.size() + 1;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_camera_filter, viewGroup, false);

            FilterViewHolder filterViewHolder = new FilterViewHolder(view);

            int radi = DeviceUtils.dpToPx(5f);

            RLRoundCorner cornerView = filterViewHolder.cornerView;

            cornerView.setRadii(new float[]{radi, radi, radi, radi, radi, radi, radi, radi});

            int colorSub = ViewUtil.getColor(R.color.themeSub);

            StateListDrawable selectedBg = ImageUtils.createRoundRectSelector(0x0, colorSub, radi, DeviceUtils.dpToPx(2f));
            ViewUtil.setBackground(filterViewHolder.selectedView, selectedBg);

            ColorStateList colorStateList = ImageUtils.createColorStateList(Color.WHITE, colorSub, android.R.attr.state_selected);
            filterViewHolder.nameView.setTextColor(colorStateList);

            filterViewHolder.itemView.getLayoutParams().width = itemWidth;

            return filterViewHolder;
        }

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder v) {
            super.onViewRecycled(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            final FilterViewHolder viewHolder = (FilterViewHolder) v;
            final int pos = position - 1;

            // Positions 0 and 1 show the unfiltered sample. The others are filtered off the UI
            // thread by FilterRunnable with the filter type for position − 1.
            if (originBitmap == null) {
                viewHolder.thumbnail.setImageBitmap(null);
            } else if (position == 1 || position == 0) {
                viewHolder.thumbnail.setImageBitmap(originBitmap);
            } else {

                executor.execute(new CameraActivity$PageAdapter$FilterRunnable(this, filters.get(pos).type, viewHolder));

            }

            // pos is −1 for position 0, but filters is read only for positions 1 and up.
            viewHolder.nameView.setText(position == 0 ? getString(R.string.camera_auto) : filters.get(pos).name);

            viewHolder.itemView.setOnClickListener(new CameraActivity$PageAdapter$FilterClickListener(this));

            // Selection is drawn from selectedIndex on every bind, so a change to it shows only
            // after a rebind.
            viewHolder.itemView.setSelected(selectedIndex == position);
        }

        final class FilterViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;

            private TextView nameView;

            public View selectedView;

            private RLRoundCorner cornerView;

            private FilterViewHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.iv_filter);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                selectedView = itemView.findViewById(R.id.v_selected);
                cornerView = (RLRoundCorner) itemView.findViewById(R.id.rlRoundCorner);
            }

        }

    }

    /**
     * The ID-photo sizes in a three-column grid.
     */
    final class ImageAdapter extends RecyclerView.Adapter {

        final CameraActivity activity = CameraActivity.this;

        List<IdPhotoSize> sizes;

        private GridItemDecoration spacing;

        private int screenWidth = DeviceUtils.getScreenWidth();

        public ImageAdapter(List<IdPhotoSize> sizes, GridItemDecoration spacing) {
            this.sizes = sizes;
            this.spacing = spacing;
        }

        @Override
        public final int getItemCount() {
            return sizes.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_selectsize, viewGroup, false);

            SizeViewHolder sizeViewHolder = new SizeViewHolder(view);

            ViewGroup.LayoutParams layoutParams = sizeViewHolder.itemView.getLayoutParams();

            // Each item is a third of the screen width minus 40dp and the decoration's gaps. At 1
            // px per dp on a 400 px screen, (400 − 40 − 10 − 0) / 3 gives 116 px.
            float width = spacing.gap * 2 + spacing.edge * 2f;
            float w = screenWidth - DeviceUtils.dpToPx(40f) - width;
            int itemWidth = (int) (w / 3f);

            layoutParams.width = itemWidth;

            DeviceUtils.isHighDensity();
            sizeViewHolder.titleView.setTextSize(13f);
            sizeViewHolder.valueView.setTextSize(11f);

            return sizeViewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            SizeViewHolder viewHolder = (SizeViewHolder) v;

            final IdPhotoSize idPhotoSize = sizes.get(position);

            viewHolder.icon.setImageDrawable(ViewUtil.getDrawable(idPhotoSize.iconRes));
            viewHolder.titleView.setText(idPhotoSize.titleRes);
            viewHolder.valueView.setText(idPhotoSize.sizeLabel);

            viewHolder.itemView.setOnClickListener(new CameraActivity$ImageAdapter$PhotoClickListener(this));
        }

        final class SizeViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;

            private TextView titleView;

            private TextView valueView;

            private SizeViewHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.iv_pic);
                titleView = (TextView) itemView.findViewById(R.id.tv_name);
                valueView = (TextView) itemView.findViewById(R.id.tv_value);

            }

        }

    }

    /**
     * 证件照分类适配器
     */
    final class CategoryAdapter extends RecyclerView.Adapter {

        final CameraActivity activity = CameraActivity.this;

        List<MenuItem2> items;

        private CardDecoration spacing;

        /**
         * −1 means nothing is picked. The shutter, auto-shoot and album paths refuse to go on for
         * the page while it is −1.
         */
        int selectedIndex = -1;

        private int screenWidth;

        RecyclerView recyclerView;

        /**
         * With selectedIndex still at its initial −1 the guard is false, so building an adapter
         * leaves currentCategory as it was.
         */
        public CategoryAdapter(List<MenuItem2> items, CardDecoration spacing, RecyclerView recyclerView) {
            this.screenWidth = DeviceUtils.getScreenWidth();

            this.items = items;
            this.spacing = spacing;

            if (items != null && selectedIndex >= 0 && selectedIndex <= items.size() - 1) {
                currentCategory = items.get(selectedIndex);
            }

            this.recyclerView = recyclerView;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_camera_idcard, parent, false);

            IdCardViewHolder holder = new IdCardViewHolder(view);

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();

            // The item width is the screen minus 40dp, twice the decoration's start padding and
            // twice its spacing, split over three columns.
            float width = (spacing.paddingStart * 2 + spacing.spacing * 2f
            );
            float w = (screenWidth - DeviceUtils.dpToPx(40f) - width);

            int itemWidth = (int) (w / 3f);

            layoutParams.width = itemWidth;

            final StateListDrawable bg = ImageUtils.createRoundedSelector(
                    Color.WHITE,
                    0xFFEEEEEE,
                    new float[]{DeviceUtils.dpToPx(5f)},
                    android.R.attr.state_selected);

            ViewUtil.setBackground(holder.itemView, bg);

            DeviceUtils.isHighDensity();
            holder.nameView.setTextSize(12f);

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            final IdCardViewHolder holder = (IdCardViewHolder) v;

            final MenuItem2 item = items.get(position);
            int iconRes = item.getIconRes();

            holder.thumbnail.setImageDrawable(ViewUtil.getDrawable(iconRes));
            holder.nameView.setText(item.getTitleRes());

            holder.itemView.setOnClickListener(new CameraActivity$CategoryAdapter$SelectListener(this));

            // The selected state picks between the two colours of the selector set in
            // onCreateViewHolder.
            holder.itemView.setSelected(selectedIndex == position);

        }

        final class IdCardViewHolder extends RecyclerView.ViewHolder {

            private ImageView thumbnail;

            private TextView nameView;

            private IdCardViewHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.iv_pic);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
            }

        }

    }

    /**
     * Every column gets half a spacing on both sides, and every row after the first gets 10dp on
     * top.
     */
    public final class CardDecoration extends RecyclerView.ItemDecoration {

        int spacing = DeviceUtils.dpToPx(8f);

        /**
         * recyclerview item start padding
         */
        int paddingStart;

        public CardDecoration(RecyclerView parent) {
            // paddingStart is the list's left padding plus half a spacing. CategoryAdapter reads
            // it for its item width, so the RecyclerView must already have its padding when this
            // is built.
            paddingStart = (int) (parent.getPaddingLeft() + spacing / 2f);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();

            int itemPosition = parent.getChildAdapterPosition(view);
            parent.getAdapter().getItemCount();

            int topMargin = itemPosition < spanCount ? 0 : DeviceUtils.dpToPx(10f);

            int i = spacing / 2;

            int column = itemPosition % spanCount;
            if (column == 0) { //第0列
                outRect.set(i, topMargin, i, 0);
            } else if (column == 1) { //第1列
                outRect.set(i, topMargin, i, 0);
            } else if (column == 2) { //第2列
                outRect.set(i, topMargin, i, 0);
            }

        }

    }

    /**
     * Offsets for a three-column grid: the outer columns get gap on their outer side, and
     * firstOffset or middleOffset on their inner sides. With gap 5 and edge 0 at 1 px per dp,
     * firstOffset is (0 − 5) / 3 truncated to −1 and middleOffset is 5 / 3 truncated to 1.
     */
    public final class GridItemDecoration extends RecyclerView.ItemDecoration {

        int gap = DeviceUtils.dpToPx(5f);//item间间隔

        int edge = DeviceUtils.dpToPx(0f);//边缘间隔

        private int firstOffset;

        private int middleOffset;

        public GridItemDecoration() {
            firstOffset = (int) ((edge * 2 - gap) / 3f);
            middleOffset = (int) ((gap + edge) / 3f);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int pos = parent.getChildAdapterPosition(view);

            adapter.getItemViewType(pos);

            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int itemPosition = parent.getChildAdapterPosition(view);
            final int childCount = parent.getAdapter().getItemCount();

            final boolean lastRow;
            // The last-row test. When the count divides evenly, the last row is the last spanCount
            // items; otherwise it is every position from the last full row on. For 7 items in 3
            // columns that is position 6; for 3 items it is all three, which are also the first
            // row.
            if (childCount % spanCount == 0) {
                lastRow = childCount - itemPosition <= spanCount;
            } else {
                lastRow = itemPosition >= childCount / spanCount * spanCount;
            }

            final boolean firstRow = itemPosition < spanCount;

            final int column = itemPosition % spanCount;
            if (column == 0) { //第0列
                outRect.set(gap, firstRow ? 0 : edge, firstOffset, lastRow ? edge : 0);
            } else if (column == 1) { //第1列
                outRect.set(middleOffset, firstRow ? 0 : edge, middleOffset, lastRow ? edge : 0);
            } else if (column == 2) { //第2列
                outRect.set(firstOffset, firstRow ? 0 : edge, gap, lastRow ? edge : 0);
            }
        }

    }

    /**
     * Decodes a thumbnail for one page on its own thread and sets it on the UI thread if the view
     * still shows that page. The holder's tag is the latest task bound to it, so a late result for
     * a reused view is dropped by comparing processId.
     */
    final class BitmapLoadTask extends Thread {

        private ThumbnailAdapter.CameraViewHolder holder;

        private ScanProcess photo;

        private int reqWidth;
        private int reqHeight;

        public BitmapLoadTask(ThumbnailAdapter.CameraViewHolder holder, ScanProcess photo) {
            this.holder = holder;
            this.photo = photo;

            // The decode targets about 100dp square.
            int size = DeviceUtils.dpToPx(100f);
            reqWidth = reqHeight = size;
        }

        @Override
        public final void run() {

            String handlePath = photo.handlePath;

            Bitmap handleBitmap = null;

            // The source order: when cropPath is set, its decode replaces the handle result, even
            // if it is null; the handle file is used only when its processing changed; and a null
            // result falls back to the original.
            if (!TextUtils.isEmpty(handlePath)
                    && photo.isHandleProcessChanged()) {
                handleBitmap = ImageUtils.decodeSampledBitmap(handlePath, reqWidth, reqHeight);
            }

            String cropPath = photo.cropPath;
            if (!TextUtils.isEmpty(cropPath)) {

                Bitmap crop = ImageUtils.decodeSampledBitmap(cropPath, reqWidth, reqHeight);

                handleBitmap = crop;
            }

            final Bitmap bitmap = handleBitmap != null ? handleBitmap : ImageUtils.decodeSampledBitmap(photo.originPath, reqWidth, reqHeight);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 缩略图已被其他任务占用时不再设置
                    BitmapLoadTask afterTagPhoto = (BitmapLoadTask) holder.thumbnail.getTag();
                    if (afterTagPhoto != null && photo.processId != afterTagPhoto.photo.processId) {
                        return;
                    }

                    if (bitmap != null) {

                        ScanProcess photo1 = photo;

                        // The progress ring hides when the crop or handle file reports a size, or
                        // when the page has no processing left. Otherwise the page is still being
                        // processed.
                        boolean hasPicture = !TextUtils.isEmpty(photo1.cropPath)
                                && !TextUtils.isEmpty(ImageUtils.getImageSizeString(photo1.cropPath));

                        hasPicture = !TextUtils.isEmpty(photo1.handlePath)
                                && !TextUtils.isEmpty(ImageUtils.getImageSizeString(photo1.handlePath)) || hasPicture;

                        hasPicture = !photo1.hasProcessing() || hasPicture;

                        holder.progressBar.setVisibility(hasPicture ? View.GONE : View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    holder.thumbnail.setImageBitmap(bitmap);
                }
            });

        }
    }

    /**
     * Imports album pictures one at a time under the cutMask lock, doing for each what
     * PictureSaver does for a camera shot: copy to the origin folder, crop and filter, then store
     * it or send it to a follow-up screen. After queuing each UI step it waits on cutMask until
     * the UI thread notifies, so pages join the strip in order.
     */
    final class ImportThread extends Thread {
        private List<String> paths;
        private boolean detectEdges;

        /**
         * Runs on the UI thread from onActivityResult. It records whether corner detection was on
         * and hides the mask during the import; the mask comes back after a page only if it was
         * on.
         */
        public ImportThread(List<String> paths) {
            super();
            this.paths = paths;

            detectEdges = cutMask.getVisibility() == View.VISIBLE;
            cutMask.setVisibility(View.GONE);
        }

        @Override
        public final void run() {
            super.run();
            synchronized (CameraActivity.this.cutMask) {
                for (int index = 0; index < this.paths.size(); index++) {
                    // The page is read for every picture, so changing the slider during a long
                    // import changes how the later pictures are handled.
                    final int position = CameraActivity.this.pagerSlider.getSelectedPosition();
                    final ScanProcess process = new ScanProcess(CameraActivity.this.dirId);
                    CameraActivity.this.photos.size();
                    String path = this.paths.get(index);
                    // The copy is named by the current time in milliseconds in the .origin folder.
                    // Its EXIF orientation is set from the source's rotation, and a failure there
                    // leaves the copy without it.
                    String originPath = new File(FileUtil.getExternalFilesSubDir(".origin"),
                            String.valueOf(System.currentTimeMillis()) + ".jpg").getAbsolutePath();
                    FileUtil.copyFile(path, originPath);
                    try {
                        try {
                            ExifInterface exif = new ExifInterface(originPath);
                            exif.setAttribute("Orientation",
                                    "" + ImageUtils.exifOrientationFromDegrees(ImageUtils.getExifRotation(path)));
                            exif.saveAttributes();
                        } catch (Throwable ignored) {
                        }
                        process.originPath = originPath;
                        // Restore (2) and GIF (1) pages open their crop screen with the first
                        // picture and end the import. The album allows only one pick on these
                        // pages.
                        if (position == 2) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (position == 2) {
                                        Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent2.putExtra("scanProcess", process);
                                        intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RESTORE.name());
                                        CameraActivity.this.startActivityForResult(intent2, 3);
                                    }
                                }
                            });
                            return;
                        }
                        if (position == 1) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (position == 1) {
                                        Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent2.putExtra("scanProcess", process);
                                        intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.GIF.name());
                                        CameraActivity.this.startActivityForResult(intent2, 6);
                                    }
                                }
                            });
                            return;
                        }
                        List<Float> ratios = new ArrayList<>();
                        // Decoded with the bounds 1700 and 2000. ratios receives the scale the
                        // helper used, read below as ratios.get(0).
                        final Bitmap bitmap = ImageUtils.decodeBitmapWithScale(originPath, 1700, 2000, ratios);
                        if (position == 4) {
                            // Show the picture first and wait until the UI thread has done so
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (CameraActivity.this.cutMask) {
                                        CameraActivity.this.previewImage.bringToFront();
                                        CameraActivity.this.previewImage.setVisibility(View.VISIBLE);
                                        if (CameraActivity.this.itemBubble != null) {
                                            CameraActivity.dismissItemBubble(CameraActivity.this, false);
                                        }
                                        if (CameraActivity.this.moreBubble != null) {
                                            CameraActivity.this.dismissMoreBubble(false);
                                        }
                                        CameraActivity.this.previewImage.setImageBitmap(bitmap);
                                        CameraActivity.this.cutMask.notify();
                                    }
                                }
                            });
                            // The UI block locks cutMask, which this thread gives up only inside
                            // wait, so its notify cannot arrive before the wait starts.
                            CameraActivity.this.cutMask.wait();
                        }
                        new ScanImageUtil();
                        Mat mat = ScanImageUtil.bitmapToMat(bitmap);
                        float ratio = ratios.get(0);
                        double[][] corners = null;
                        // Corners are searched only when the mask was visible at the start of the
                        // import.
                        if (this.detectEdges) {
                            corners = ScanImageUtil.detectCorners(mat);
                            Logger.logError("scanner",
                                    "ThreadPicSelect--after getPoint, corners:" + corners + ",ratio:" + ratios.get(0));
                        }
                        // Corners are divided by the decode scale. With ratio 0.5, a corner found
                        // at (400, 300) is stored as (800, 600) in the original's pixels.
                        if (corners != null && corners.length == 4) {
                            // Scale the corners back to the size of the original picture
                            double[][] originCorners = new double[4][2];
                            for (int i = 0; i < corners.length; i++) {
                                originCorners[i][0] = corners[i][0] / ratio;
                                originCorners[i][1] = corners[i][1] / ratio;
                                Logger.logError("scanner", i + ",originCorners[i]:" + originCorners[i][0] + ","
                                        + originCorners[i][1]);
                                Logger.logError("scanner", i + ",corners[i]:" + corners[i][0] + "," + corners[i][1]);
                            }
                            process.points = originCorners;
                        }
                        boolean isA4 = false;
                        if (corners != null && corners.length == 4) {
                            // The saved aspect ratio is copied onto the page only when both parts
                            // are positive; otherwise both are stored as 0.
                            float ratioW = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
                            float ratioH = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");
                            process.wRatio = ratioW > 0.0F && ratioH > 0.0F ? ratioW : 0.0F;
                            process.hRatio = ratioW > 0.0F && ratioH > 0.0F ? ratioH : 0.0F;
                            mat = ScanImageUtil.cropAndWarp(corners, mat);
                            if (mat.width() > 0 && mat.height() > 0 && ratioW > 0.0F && ratioH > 0.0F
                                    && mat.width() * 1.0F / mat.height() != ratioW / ratioH) {
                                // Fit the cropped picture to the saved aspect ratio without growing its area
                                double width;
                                double height;
                                // For example, with ratio 3:4 and an 800 × 1200 crop, the height
                                // stays 1200 and the width becomes 1200 / 4 × 3 = 900, an area of
                                // 1,080,000. That exceeds 960,000, so both sides are divided by
                                // √1.125 ≈ 1.061, giving about 848 × 1131.
                                if (mat.width() > mat.height()) {
                                    width = mat.width();
                                    height = width / ratioW * ratioH;
                                } else {
                                    height = mat.height();
                                    width = height / ratioH * ratioW;
                                }
                                double area = width * height;
                                if (area > mat.width() * mat.height()) {
                                    double scale = Math.sqrt(area / (mat.width() * mat.height()));
                                    width /= scale;
                                    height /= scale;
                                }
                                Size size = new Size(width, height);
                                Mat resized = new Mat();
                                Imgproc.resize(mat, resized, size);
                                mat = resized;
                            }
                            if (mat.width() > 0 && mat.height() > 0) {
                                float ratioCut = mat.width() * 1.0F / mat.height();
                                // Crops whose width over height lies between 0.657 and 0.757 count
                                // as A4. A landscape crop is wider than tall, so it never counts.
                                isA4 = ratioCut > 0.6570707F && ratioCut < 0.7570707F;
                                Logger.logError("scanner", "ratioCut: " + ratioCut + ",A4Ratio:0.7070707,isA4:" + isA4);
                            }
                        }
                        PageAdapter filterAdapter = (PageAdapter) CameraActivity.this.filterList.getAdapter();
                        // A filter picked in the strip applies on every page. With automatic
                        // choice, the scan pages get filter 1 for A4-like crops and 2 otherwise,
                        // while GIF, OCR, table, card, receipt and object pages stay unfiltered.
                        if (filterAdapter.selectedIndex != 0) {
                            FilterItem filter = filterAdapter.filters.get(filterAdapter.selectedIndex - 1);
                            ScanImageUtil.applyFilter(filter.type, mat);
                            process.filter = filter;
                        } else if (!(position == 7 || position == 6 || position == 5 || position == 8 || position == 9
                                || position == 1)) {
                            FilterItem filter = new FilterItem(isA4 ? 1 : 2);
                            ScanImageUtil.applyFilter(filter.type, mat);
                            process.filter = filter;
                        }
                        File file = new File(FileUtil.getExternalFilesSubDir(".handle"),
                                String.valueOf(System.currentTimeMillis()) + ".jpg");
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA); // imwrite reads BGRA
                        ScanImageUtil.saveMat(mat, file.getAbsolutePath());
                        // setCrop stores the saved file and the decode scale on the page.
                        process.setCrop(file.getAbsolutePath(), ratio);
                        if (position == 4) {
                            // Multi-shot shows the processed result in place of the raw picture
                            // and waits again until the UI thread has set it.
                            final Bitmap handled = ScanImageUtil.matToBitmap(mat, true);
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (CameraActivity.this.cutMask) {
                                        CameraActivity.this.previewImage.setImageBitmap(handled);
                                        CameraActivity.this.cutMask.notify();
                                    }
                                }
                            });
                            CameraActivity.this.cutMask.wait();
                        }
                        // OCR, table and category pages open BDCropActivity with their crop type
                        // and request code, and end the import after the first picture.
                        if (position == 5) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OCR.name());
                                    CameraActivity.this.startActivityForResult(intent2, 9);
                                }
                            });
                            return;
                        }
                        if (position == 6) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.TABLE.name());
                                    CameraActivity.this.startActivityForResult(intent2, 8);
                                }
                            });
                            return;
                        }
                        // A category page whose currentCategory is of another type falls through
                        // and is stored as a plain page.
                        if (position == 7 && CameraActivity.this.currentCategory instanceof CardItem) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.CARD.name());
                                    intent2.putExtra(BDCardActivity.extraEnumType,
                                            ((CardItem) CameraActivity.this.currentCategory).cardType.name());
                                    CameraActivity.this.startActivityForResult(intent2, 10);
                                }
                            });
                            return;
                        }
                        if (position == 8 && CameraActivity.this.currentCategory instanceof ReceiptItem) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RECEIPT.name());
                                    intent2.putExtra(BDReceiptActivity.EXTRA_ENUM_TYPE,
                                            ((ReceiptItem) CameraActivity.this.currentCategory).receiptType.name());
                                    CameraActivity.this.startActivityForResult(intent2, 12);
                                }
                            });
                            return;
                        }
                        if (position == 9 && CameraActivity.this.currentCategory instanceof RecognizeItem) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OBJECT.name());
                                    intent2.putExtra(BDRecognizeActivity.extraEnumType,
                                            ((RecognizeItem) CameraActivity.this.currentCategory).recognizeType.name());
                                    CameraActivity.this.startActivityForResult(intent2, 11);
                                }
                            });
                            return;
                        }
                        // Plain pages are written to the database first, then HandleService is
                        // started with type 1, and the page joins the strip on the UI thread.
                        FileDao dbHelper = new FileDao(CameraActivity.this);
                        dbHelper.open();
                        dbHelper.insertFile(process);
                        dbHelper.close();
                        Intent intent = new Intent(CameraActivity.this, HandleService.class);
                        intent.putExtra("type", 1);
                        CameraActivity.this.startService(intent);
                        CameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // Multi-shot imports keep the processed picture on screen for 1.5
                                // s, then shrink it and slide it toward the strip over 200 ms
                                // before the page is added.
                                if (position == 4) {
                                    // Shrink the preview into the thumbnail list
                                    CameraActivity.this.previewImage.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The target x is 1.0 of the image's own width when
                                            // one more 70dp thumbnail would fill the strip, 0 for
                                            // an empty strip, and 0.5 otherwise. At 1 px per dp
                                            // with a 350 px strip, four pages give (4 + 1) × 70 =
                                            // 350, so 1.0.
                                            float toX = (CameraActivity.this.photos.size() + 1)
                                                    * DeviceUtils.dpToPx(70.0F) >= CameraActivity.this.recyclerView.getWidth()
                                                    ? 1.0F
                                                    : CameraActivity.this.photos.size() == 0 ? 0.0F : 0.5F;
                                            AnimationSet set = new AnimationSet(false);
                                            TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                                                    0.0F, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0.0F,
                                                    Animation.RELATIVE_TO_SELF, 1.0F);
                                            translate.setDuration(200L);
                                            // Scaling to 70dp over the preview width leaves the
                                            // image at about thumbnail size; for example 70 / 350
                                            // = 0.2.
                                            float scale = DeviceUtils.dpToPx(70.0F) * 1.0F
                                                    / CameraActivity.this.previewImage.getWidth();
                                            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, scale, 1.0F, scale,
                                                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                            scaleAnimation.setDuration(200L);
                                            set.addAnimation(translate);
                                            set.addAnimation(scaleAnimation);
                                            set.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public final void onAnimationEnd(Animation animation) {
                                                    CameraActivity.this.previewImage.setImageBitmap(null);
                                                    CameraActivity.this.previewImage.setVisibility(View.GONE);
                                                    ImageUtils.recycleImageViewBitmap(CameraActivity.this.previewImage);
                                                    if (ImportThread.this.detectEdges) {
                                                        CameraActivity.this.cutMask.setVisibility(View.VISIBLE);
                                                    }
                                                    int insertPosition = CameraActivity.this.photos.size();
                                                    CameraActivity.this.photos.add(process);
                                                    CameraActivity.this.adapter.notifyItemInserted(insertPosition);
                                                    CameraActivity.this.emptyView.setVisibility(
                                                            CameraActivity.this.photos.size() <= 0 ? View.VISIBLE : View.GONE);
                                                    // After the strip lays out the new item, the bubbles
                                                    // are tried, and one second later the waiting import
                                                    // thread is woken for the next picture.
                                                    CameraActivity.this.recyclerView.getViewTreeObserver()
                                                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                @Override
                                                                public final void onGlobalLayout() {
                                                                    ViewUtil.removeOnGlobalLayoutListener(
                                                                            CameraActivity.this.recyclerView, this);
                                                                    CameraActivity.this.showItemBubble();
                                                                    CameraActivity.this.showMoreBubble();
                                                                    CameraActivity.this.cutMask.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public final void run() {
                                                                            synchronized (CameraActivity.this.cutMask) {
                                                                                CameraActivity.this.cutMask.notify();
                                                                            }
                                                                        }
                                                                    }, 1000L);
                                                                }
                                                            });
                                                    CameraActivity.this.recyclerView.scrollToPosition(insertPosition);
                                                }

                                                @Override
                                                public final void onAnimationRepeat(Animation animation) {}

                                                @Override
                                                public final void onAnimationStart(Animation animation) {}
                                            });
                                            CameraActivity.this.previewImage.startAnimation(set);
                                        }
                                    }, 1500L);
                                    return;
                                }
                                if (ImportThread.this.detectEdges) {
                                    CameraActivity.this.cutMask.setVisibility(View.VISIBLE);
                                }
                                int insertPosition = CameraActivity.this.photos.size();
                                CameraActivity.this.photos.add(process);
                                CameraActivity.this.adapter.notifyItemInserted(insertPosition);
                                CameraActivity.this.emptyView.setVisibility(
                                        CameraActivity.this.photos.size() > 0 ? View.GONE : View.VISIBLE);
                                CameraActivity.this.recyclerView.getViewTreeObserver()
                                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public final void onGlobalLayout() {
                                                ViewUtil.removeOnGlobalLayoutListener(CameraActivity.this.recyclerView, this);
                                                CameraActivity.this.showItemBubble();
                                                CameraActivity.this.showMoreBubble();
                                                CameraActivity.this.cutMask.postDelayed(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        synchronized (CameraActivity.this.cutMask) {
                                                            CameraActivity.this.cutMask.notify();
                                                        }
                                                    }
                                                }, 1000L);
                                            }
                                        });
                                CameraActivity.this.recyclerView.scrollToPosition(insertPosition);
                            }
                        });
                        // Continue with the next picture once it has been added to the list
                        CameraActivity.this.cutMask.wait();
                    } catch (Exception e) {
                        CrashHandler.getInstance();
                        String message = CrashHandler.buildCrashReport(CameraActivity.this, e);
                        CrashHandler.getInstance();
                        CrashHandler.saveCrashLog(message);
                        Logger.logErrorWithThrowable(Logger.scannerTag,
                                "\u4ece\u76f8\u518c\u5bfc\u5165\u56fe\u7247\u5931\u8d25", e);
                    }
                }
            }
        }
    }

    /**
     * Analyses one preview frame: it converts the frame to colour, asks the native OCVUtil for the
     * document corners, may decide on an automatic shot, and animates the mask to the new corners
     * on the UI thread. The whole pass holds the cutMask lock and waits for the UI thread to apply
     * its result.
     */
    final class CornerDetectThread extends Thread {
        private Mat frameMat;

        private CornerDetectThread(byte[] data) {
            // rows are previewHeight plus half of it because a 4:2:0 frame stores a full-size
            // luma plane followed by the chroma. A previewHeight of 720 gives 1080 rows of
            // single-byte pixels, so data must hold width × height × 3/2 bytes.
            frameMat = new Mat(previewHeight + (previewHeight / 2), previewWidth, CvType.CV_8UC1);
            // Mat.put copies the bytes, so later reuse of the frame buffer does not affect this
            // Mat.
            frameMat.put(0, 0, data);
        }

        @Override
        public void run() {
            super.run();

            synchronized (cutMask) {

                // Set inside the lock so that onPreviewFrame drops new frames while this one runs.
                // It is cleared at the end of the pass.
                isPreviewing = true;

                final long currentTime = System.currentTimeMillis();
                // Frames within 500 ms of the last mask update are skipped without any work.
                if (currentTime - lastCaptureTime > 500L) {
                    boolean uiPosted = false;
                    try {
                        // colorMat is a field, so releaseCamera and onDestroy can free the latest
                        // frame.
                        colorMat = new Mat();
                        // the last argument is the number of output channels
                        if (previewFormat == ImageFormat.NV21) {
                            Imgproc.cvtColor(frameMat, colorMat, 97, 4);
                        } else if (previewFormat == ImageFormat.YV12) {
                            Imgproc.cvtColor(frameMat, colorMat, 101, 4);
                        }
                        OCVUtil ocvUtil = new OCVUtil();
                        // The native helper is created for each frame and cleaned up after the UI
                        // block is posted. It receives the frame's native pointer, false and the
                        // display orientation; the code treats a result of four double[] points as
                        // a found document.
                        final long ocvUtilAddr = ocvUtil.createOCVUtil();
                        final Object[] nowCorner = ocvUtil.getTransformedImageArray(
                                colorMat.nativeObj, false, displayOrientation, ocvUtilAddr);

                        // ratio from preview pixels to mask pixels, taken against previewHeight;
                        // a 1080 px wide mask over a 720 high preview gives 1.5.
                        final double scaleRatio = cutMask.getWidth() * 1f / previewHeight;
                        // The auto-shoot preference is read on every frame, so the toggle takes
                        // effect at the next frame.
                        if (AppPrefs.getInstance().getBoolean("KEY_BOL_SNAPSHOT_AUTO")) {
                            boolean canShot = true;

                            // cornerHistory keeps the last three results, including failed ones:
                            // the oldest is dropped before the new one is added. Fewer than three
                            // entries means the search is still going.
                            if (cornerHistory.size() == 3) {
                                cornerHistory.remove(0);
                            }

                            cornerHistory.add(nowCorner);

                            if (cornerHistory.size() < 3) {
                                canShot = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hintLayout.getVisibility() != View.VISIBLE) {
                                            hintLayout.setVisibility(View.VISIBLE);
                                        }
                                        hintText.setText(R.string.camera_searching_doc);
                                    }
                                });
                            }

                            if (canShot) {
                                exitLoop:
                                for (int i = 0; i < 2; i++) {
                                    if (cornerHistory.get(i) == null ||
                                            cornerHistory.get(i).length != 4 ||
                                            cornerHistory.get(i + 1) == null ||
                                            cornerHistory.get(i + 1).length != 4) {
                                        canShot = false;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (hintLayout.getVisibility() != View.VISIBLE) {
                                                    hintLayout.setVisibility(View.VISIBLE);
                                                }
                                                hintText.setText(R.string.camera_facing_to_doc);
                                            }
                                        });

                                        break exitLoop;
                                    }

                                    Object[] curHistoryCorner = cornerHistory.get(i);

                                    double corDis = Math.sqrt(Math.pow(((double[]) curHistoryCorner[0])[0] - ((double[]) curHistoryCorner[1])[0], 2) +
                                            Math.pow(((double[]) curHistoryCorner[0])[1] - ((double[]) curHistoryCorner[1])[1], 2)) +

                                            Math.sqrt(Math.pow(((double[]) curHistoryCorner[1])[0] - ((double[]) curHistoryCorner[2])[0], 2) +
                                                    Math.pow(((double[]) curHistoryCorner[1])[1] - ((double[]) curHistoryCorner[2])[1], 2)) +

                                            Math.sqrt(Math.pow(((double[]) curHistoryCorner[2])[0] - ((double[]) curHistoryCorner[3])[0], 2) +
                                                    Math.pow(((double[]) curHistoryCorner[2])[1] - ((double[]) curHistoryCorner[3])[1], 2)) +

                                            Math.sqrt(Math.pow(((double[]) curHistoryCorner[3])[0] - ((double[]) curHistoryCorner[0])[0], 2) +
                                                    Math.pow(((double[]) curHistoryCorner[3])[1] - ((double[]) curHistoryCorner[0])[1], 2));

                                    // corDis is now the mean side length of the older result's
                                    // quadrilateral, the sum of its four edges divided by 4.
                                    corDis /= 4;

                                    for (int index = 0; index < 4; index++) {
                                        if (cornerHistory.get(i)[index] == null ||
                                                cornerHistory.get(i + 1)[index] == null) {
                                            canShot = false;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (hintLayout.getVisibility() != View.VISIBLE) {
                                                        hintLayout.setVisibility(View.VISIBLE);
                                                    }
                                                    hintText.setText(R.string.camera_facing_to_doc);
                                                }
                                            });

                                            break;
                                        }

                                        double[] corner = (double[]) cornerHistory.get(i)[index];
                                        double[] nextCorner = (double[]) cornerHistory.get(i + 1)[index];
                                        double dis = Math.sqrt(Math.pow(corner[0] - nextCorner[0], 2) +
                                                Math.pow(corner[1] - nextCorner[1], 2));
                                        // Each corner may move at most one fortieth of that mean
                                        // side between frames. For a 400 px square, corDis is 400
                                        // and the limit is 10 px, so a corner that moves 12 px
                                        // shows the hold-still hint and blocks the shot.
                                        if (dis > corDis / 40) {
                                            canShot = false;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (hintLayout.getVisibility() != View.VISIBLE) {
                                                        hintLayout.setVisibility(View.VISIBLE);
                                                    }
                                                    hintText.setText(R.string.camera_not_moving);
                                                }
                                            });

                                            break;
                                        }
                                    }
                                }
                            }

                            // A shot also needs the shutter enabled, which means no picture is
                            // being processed. The history is cleared, so the next shot needs
                            // three new steady frames.
                            if (canShot &&
                                    shutterButton.isEnabled()) {
                                cornerHistory.clear();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        shutterButton.startAnimation(shutterAnimation);

                                        if (filterPanel.getVisibility() == View.VISIBLE) {
                                            moreSetButton.performClick();
                                        }

                                        if (filterList.getVisibility() == View.VISIBLE) {
                                            filterButton.performClick();
                                        }
                                        if (hintLayout.getVisibility() != View.VISIBLE) {
                                            hintLayout.setVisibility(View.VISIBLE);
                                        }
                                        hintText.setText(R.string.camera_taking_pic_now);
                                    }
                                });

                                // The page checks mirror the shutter handler, and page 0 never
                                // shoots. takePicture is called here on the executor thread, under
                                // the same shot lock and canCapture guard as manual shots.
                                int position = pagerSlider.getSelectedPosition();

                                if (position != 0) {
                                    if (position == 3 ||
                                            position == 2 ||
                                            position == 1 ||
                                            position == 4 ||
                                            position == 6 ||
                                            position == 7 ||
                                            position == 8 ||
                                            position == 9 ||
                                            position == 5) {

                                        synchronized (StringUtils.SAFE_TAKE_ACTION) {
                                            if (position == 7 && cardAdapter == null) {
                                                //card adapter has not been initialized
                                                canShot = false;
                                            } else if (position == 7 &&
                                                    cardAdapter != null &&
                                                    cardAdapter.selectedIndex == -1){

                                                canShot = false;
                                            }

                                            if (position == 8 && receiptAdapter == null) {
                                                //card adapter has not been initialized
                                                canShot = false;
                                            } else if (position == 8 &&
                                                    receiptAdapter != null &&
                                                    receiptAdapter.selectedIndex == -1){

                                                canShot = false;
                                            }

                                            if (position == 9 && recognizeAdapter == null) {
                                                //card adapter has not been initialized
                                                canShot = false;
                                            } else if (position == 9 &&
                                                    recognizeAdapter != null &&
                                                    recognizeAdapter.selectedIndex == -1){

                                                canShot = false;
                                            }

                                            if (canShot && canCapture) {
                                                canCapture = false;
                                                camera.takePicture(null, null, pictureCallback);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // With auto shoot off, the hint line is hidden on every analysed
                            // frame.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hintLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The UI block takes the same lock, so it runs only once this
                                // thread is inside wait. It always notifies, even when the
                                // animation fails, so the worker is always released.
                                synchronized (cutMask) {
                                    try {
                                        if (nowCorner != null && nowCorner.length == 4) {
                                            // The first result has no earlier outline, so the mask
                                            // animates from the same points to themselves.
                                            if (lastCorners == null) {
                                                lastCorners = nowCorner;
                                            }
                                            CutMask mask = cutMask;
                                            Object[] previousCorner = lastCorners;
                                            Point[] fromPoints = new Point[previousCorner.length];
                                            Point[] toPoints = new Point[nowCorner.length];
                                            for (int i = 0; i < previousCorner.length; i++) {
                                                double[] corner = (double[]) previousCorner[i];
                                                Point point = new Point();
                                                point.x = corner[0];
                                                point.y = corner[1];
                                                fromPoints[i] = point;
                                            }
                                            // the bound uses previousCorner.length. Both arrays
                                            // hold four corners, since lastCorners is only ever
                                            // assigned a four-corner result.
                                            for (int i = 0; i < previousCorner.length; i++) {
                                                double[] corner = (double[]) nowCorner[i];
                                                Point point = new Point();
                                                point.x = corner[0];
                                                point.y = corner[1];
                                                toPoints[i] = point;
                                            }
                                            // mask.scale converts preview coordinates to mask
                                            // pixels when the outline is drawn.
                                            mask.scale = scaleRatio;
                                            // animate the mask's control points from the previous corners to the new ones
                                            ObjectAnimator.ofObject(mask, CutMask.CONTROL_POINTS, new PointsEvaluator(),
                                                    new Point[][]{fromPoints, toPoints}).start();
                                            // lastCaptureTime changes only when corners were
                                            // found, so after a miss the next frame passes the 500
                                            // ms gate straight away.
                                            lastCaptureTime = currentTime;
                                            lastCorners = nowCorner;
                                        } else {
                                            // With no document the outline is cleared, and
                                            // lastCorners keeps the last found corners as the
                                            // start of the next animation.
                                            cutMask.setControlPoints(null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    cutMask.notify();
                                }
                            }
                        });
                        uiPosted = true;
                        ocvUtil.cleanOCVUtil(ocvUtilAddr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logErrorWithThrowable(Logger.scannerTag, "Exception in thread", e);
                    }

                    // wait releases the cutMask lock so the posted UI block can enter. Its notify
                    // cannot come before this wait, because that block cannot lock cutMask until
                    // the wait starts. The worker stays blocked until the UI thread has applied
                    // this frame's corners. When no UI block was posted, it does not wait.
                    if (uiPosted) {
                        try {
                            cutMask.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                isPreviewing = false;
            }
        }
    }

    /**
     * Runs UI-side steps on the main thread for the activity. It holds the activity through a
     * WeakReference, so pending messages do not keep it alive, and it drops every message once
     * ViewUtil.isActivityDestroyed reports it gone.
     */
    public static final class CameraHandler extends Handler {
        private WeakReference<CameraActivity> activityRef;
        /**
         * The seconds left on the guide countdown. Each MSG_HINT_TORCH shows the value and then
         * decrements it.
         */
        private int countdown;

        /**
         * What the MSG_EXP_ZIP chain builds after its last page, passed by name in the message
         * Bundle.
         */
        enum ExportType {
            ZIP, PDF, IMGS
        }

        private CameraHandler(CameraActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Restarts the guide countdown at 3 before message 7 is sent.
         */
        final void setImageType() {
            countdown = 3;
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final CameraActivity activity = activityRef.get();
            if(ViewUtil.isActivityDestroyed(activity)) return;
            switch (msg.what) {
                case MSG_ADD_ITEM:
                    // obj is the index where the page was already appended to photos.
                    int position = (int) msg.obj;
                    activity.adapter.notifyItemInserted(position);
                    activity.emptyView.setVisibility(
                            activity.photos.size() > 0 ? View.GONE : View.VISIBLE);
                    activity.recyclerView.scrollToPosition(position);

                    break;
                case MSG_RM_ITEM:
                    // obj is a position to redraw. PictureSaver sends the list size at the time of
                    // capture.
                    int position2 = (int) msg.obj;
                    activity.adapter.notifyItemChanged(position2);
                    activity.emptyView.setVisibility(
                            activity.photos.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case MSG_SELECT_ITEM:
                    int position1 = (int) msg.obj;
                    activity.recyclerView.scrollToPosition(position1);

                    break;
                case MSG_LOAD_PHOTOS:
                    // Reloads all unhandled pages from the database into the same list object,
                    // which the adapter keeps reading, then starts HandleService with type 3.
                    FileDao old = new FileDao(activity);
                    old.open();
                    List<ScanProcess> lst = old.listUnhandledFiles();
                    activity.photos.clear();
                    if (lst != null) activity.photos.addAll(lst);
                    activity.adapter.notifyDataSetChanged();
                    activity.emptyView.setVisibility(
                            activity.photos.size() > 0 ? View.GONE : View.VISIBLE);
                    old.close();
                    Intent startHandle = new Intent(activity, HandleService.class);
                    startHandle.putExtra("type", 3);
                    activity.startService(startHandle);

                    break;
                case MSG_PROCESS_PHOTOS:
                    // The same reload without starting the service. An empty result also hides
                    // both bubbles and arms them again.
                    FileDao dao = new FileDao(activity);
                    dao.open();
                    List<ScanProcess> reloaded = dao.listUnhandledFiles();
                    dao.close();
                    activity.photos.clear();
                    if (reloaded != null) activity.photos.addAll(reloaded);
                    activity.adapter.notifyDataSetChanged();
                    activity.emptyView.setVisibility(
                            activity.photos == null || activity.photos.size() <= 0 ? View.VISIBLE : View.GONE);
                    if (activity.photos == null || activity.photos.size() <= 0) {
                        CameraActivity.dismissItemBubble(activity, false);
                        activity.dismissMoreBubble(true);
                        return;
                    }

                    break;
                case MSG_START_PREVIEW:
                    // Runs 200 ms after surfaceCreated, on the UI thread.
                    activity.setupPreview();
                    break;
                case MSG_STOP_PREVIEW:
                    activity.releaseCamera();
                    break;

                case MSG_HINT_TORCH:
                    // Maps the page to a guide type as in onCreate. Other pages give 0, which
                    // stops the countdown without hiding the guide.
                    int pos = activity.pagerSlider.getSelectedPosition();

                    int guideType = 0;

                    if (pos == 3) {
                        guideType = GuideType.typeOne;
                    } else if (pos == 4) {
                        guideType = GuideType.typeTwo;
                    } else if (pos == 6) {
                        guideType = GuideType.typeThree;
                    } else if (pos == 5) {
                        guideType = GuideType.typeFour;
                    } else if (pos == 2) {
                        guideType = GuideType.typeFive;
                    } else if (pos == 1) {
                        guideType = GuideType.typeEight;
                    }

                    if (guideType != 0) {

                        StringBuilder sb = new StringBuilder();
                        DeviceUtils.isChineseLocale();
                        // guide text of the selected shooting mode
                        int ta = 0;
                        // The button text for the guide type. The countdown follows after two
                        // spaces.
                        if (guideType == GuideType.typeFour) {
                            ta = R.string.guide_ocr_btn;
                        } else if (guideType == GuideType.typeOne) {
                            ta = R.string.guide_singleshot_btn;
                        } else if (guideType == GuideType.typeTwo) {
                            ta = R.string.guide_serialshot_btn;
                        } else if (guideType == GuideType.typeThree) {
                            ta = R.string.guide_excel_btn;
                        } else if (guideType == GuideType.typeFive) {
                            ta = R.string.guide_old_restore_btn;
                        } else if (guideType == GuideType.typeEight) {
                            ta = R.string.guide_gif_btn;
                        }
                        String text = sb.append(activity.getString(ta)).append("  ").toString();
                        String number = countdown + "s";
                        SpannableStringBuilder style = new SpannableStringBuilder(text + number);
                        int start = text.length();
                        int end = start + number.length();
                        // Only the trailing seconds text is shrunk to 80% and coloured with the
                        // theme's sub colour.
                        style.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        style.setSpan(new ForegroundColorSpan(ViewUtil.getColor(R.color.themeSub)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        activity.cropButton.setText(style);

                        // Starting from setImageType's 3, it shows 3s and resends, 2s and resends,
                        // 1s and resends, then 0s and hides the guide, about three seconds after
                        // the first message.
                        countdown--;
                        if (countdown >= 0) {
                            sendEmptyMessageDelayed(MSG_HINT_TORCH, 1000);
                        } else {
                            activity.guideView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case MSG_CLEAR_PHOTO:

                    // obj is the finished page. The Bundle says which page mode took it and
                    // whether the mask was visible at capture.
                    final ScanProcess item = (ScanProcess)msg.obj;
                    final Bundle data = msg.getData();
                    final boolean shouldCut = data.getBoolean("shouldCut");

                    // Multi-shot pictures stay on screen for 1.5 s and then fly into the strip as
                    // in ImportThread; other modes append at once. Either way the page is added to
                    // photos here, and MSG_ADD_ITEM only refreshes the adapter.
                    if(data.getInt("position") == 4){
                        // fly the captured image into the thumbnail list
                        activity.previewImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final float toXValue;
                                if((activity.photos.size()+1)*DeviceUtils.dpToPx(70f)>=activity.recyclerView.getWidth())
                                    toXValue = 1.0f;
                                else if (activity.photos.size() == 0)
                                    toXValue = 0;
                                else
                                    toXValue = 0.5f;
                                AnimationSet set1 = new AnimationSet(false);
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, toXValue,
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 1.0f
                                );
                                translateAnimation.setDuration(200);

                                float YValue = DeviceUtils.dpToPx(70f)*1.0f/activity.previewImage.getWidth();
                                ScaleAnimation scaleAnimation = new ScaleAnimation(
                                        1.0f, YValue, 1.0f, YValue,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f
                                );
                                scaleAnimation.setDuration(200);
                                set1.addAnimation(translateAnimation);
                                set1.addAnimation(scaleAnimation);
                                set1.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        activity.previewImage.setImageBitmap(null);
                                        activity.previewImage.setVisibility(View.GONE);
                                        ImageUtils.recycleImageViewBitmap(activity.previewImage);
                                        // The mask comes back only when corner detection was on
                                        // when the picture was taken. PictureSaver hid it during
                                        // the flight.
                                        if (shouldCut)
                                            activity.cutMask.setVisibility(View.VISIBLE);

                                        int prev = activity.photos.size();
                                        activity.photos.add(item);
                                        Message message = obtainMessage();
                                        message.what = MSG_ADD_ITEM;
                                        message.obj = prev;
                                        sendMessage(message);

                                        activity.showItemBubble();
                                        activity.showMoreBubble();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                activity.previewImage.startAnimation(set1);
                            }
                        },1500);
                    }else {
                        if (shouldCut)
                            activity.cutMask.setVisibility(View.VISIBLE);

                        int prev = activity.photos.size();
                        activity.photos.add(item);
                        Message message = obtainMessage();
                        message.what = MSG_ADD_ITEM;
                        message.obj = prev;
                        sendMessage(message);

                        activity.showItemBubble();
                        activity.showMoreBubble();
                    }
                    break;
                case MSG_EXP_ZIP:
                    final Bundle args = msg.getData();
                    // obj is the shared list of exported files, passed from step to step so that
                    // the last step holds all of them.
                    final List<File> files = (List<File>) msg.obj;
                    activity.executor.execute(new Runnable() {
                        @Override
                        public void run() {

                            int position = args.getInt("position");
                            String qualityStr = args.getString("quality");
                            String fileName = args.getString("name");
                            ReduceOption quality = new ReduceOption(ResolutionLevel.valueOf(qualityStr));
                            String processStr = args.getString("process");
                            ExportType process = ExportType.valueOf(processStr);
                            // The PDF type is never watermarked here. The other types are
                            // watermarked unless ScanUtils.isVip or ScanUtils.isOtherPackage is
                            // true.
                            boolean hasWatermark = process == ExportType.PDF ? false : !ScanUtils.isVip() && !ScanUtils.isOtherPackage();

                            ScanProcess current = activity.photos.get(position);
                            // Pages with directory 1 are skipped; the others are exported at the
                            // chosen quality. Original quality without a watermark uses the handle
                            // file directly, and anything else uses the exported data file. An
                            // empty path adds nothing.
                            if (current.directory != 1) {
                                new ScanImageUtil().exportPage(current, quality, false, hasWatermark ? ScanImageUtil.WaterType.Normal : null);
                                String path = quality == ShareDialog2.originOption && !hasWatermark ? current.handlePath : current.dataPath;
                                if (!TextUtils.isEmpty(path)) files.add(new File(path));
                            }
                            // Each step sends the next step as a new message, so the UI thread
                            // gets to update the progress text in between.
                            if (position < activity.photos.size() - 1) {
                                Message msg = obtainMessage();
                                msg.what = MSG_EXP_ZIP;
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position + 1);
                                bundle.putString("quality", qualityStr);
                                bundle.putString("name", fileName);
                                bundle.putString("process", processStr);
                                msg.setData(bundle);
                                msg.obj = files;
                                sendMessage(msg);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.progressDialog.setMessage(activity.getString(R.string.camera_process_hint, (position + 1) + "/" + activity.photos.size()));
                                    }
                                });
                            } else {
                                // At the last page an empty file list ends with the no-picture
                                // toast.
                                if (files.size() > 0) {
                                    if (process == ExportType.ZIP) {
                                        File tempZipFile = new File(FileUtil.getExternalFilesSubDir(EXP_FILES_DIR), fileName + ".zip");
                                        // A failed zip removes the archive. Success is judged afterwards
                                        // by the archive existing and being non-empty.
                                        try {
                                            ZipArchiver.zipFiles(files, tempZipFile);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            tempZipFile.delete();
                                        }
                                        // The share dialog opens only for a non-empty archive. A
                                        // target with no package name saves through
                                        // saveFilesToDir; any other target gets a share intent for
                                        // that app's component.
                                        if (tempZipFile.exists() && tempZipFile.length() > 0) {
                                            activity.ignoreNextStop = true;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppInfo info = new AppInfo();
                                                    info.init(activity.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                                    ShareDialog saveDialog = new ShareDialog(activity, info);
                                                    saveDialog.show();
                                                    saveDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener(){
                                                        @Override
                                                        public void onShareTargetSelected(AppInfo target) {
                                                            if (TextUtils.isEmpty(target.packageName)) {
                                                                ScanUtils.saveFilesToDir(activity, 4, tempZipFile);
                                                            } else {
                                                                Intent intent = ScanUtils.buildFileShareIntent(tempZipFile, new ComponentName(target.packageName, target.className));
                                                                activity.startActivity(intent);
                                                            }
                                                        }
                                                    };
                                                    activity.progressDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CustomToast.showToast(activity.getString(R.string.customtoast_gen_zip_fail));
                                                    activity.progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    } else if (process == ExportType.IMGS) {
                                        // All exported pictures go out together: saved as an array
                                        // or shared with one multi-image intent.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppInfo info = new AppInfo();
                                                info.init(activity.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                                ShareDialog saveDialog = new ShareDialog(activity, info);
                                                saveDialog.show();

                                                saveDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener(){
                                                    @Override
                                                    public void onShareTargetSelected(AppInfo target) {
                                                        if (TextUtils.isEmpty(target.packageName)) {
                                                            File[] temp = new File[files.size()];
                                                            files.toArray(temp);
                                                            ScanUtils.saveFilesToDir(activity, 4, temp);
                                                        } else {
                                                            Intent intent = ScanUtils.buildImagesShareIntent(files, new ComponentName(target.packageName, target.className));
                                                            activity.startActivity(intent);
                                                        }
                                                    }
                                                };
                                                activity.progressDialog.dismiss();
                                            }
                                        });

                                    } else if (process == ExportType.PDF) {
                                        PdfExporter pdfCreator = new PdfExporter();
                                        File tempPdfFile = new File(FileUtil.getExternalFilesSubDir(".pdf"), fileName + ".pdf");
                                        // When ScanUtils.isVip is false the pages are written with
                                        // watermarks, otherwise as plain images. Both use A4 pages
                                        // and a file named after the chosen name in the .pdf
                                        // folder.
                                        if (!ScanUtils.isVip()) {
                                            pdfCreator.writePdfWithWatermarks(tempPdfFile, files, PageSize.A4);
                                        } else {
                                            pdfCreator.writeImagesToPdf(tempPdfFile, files, null, PageSize.A4);
                                        }
                                        if (tempPdfFile.exists() && tempPdfFile.length() > 0) {
                                            activity.ignoreNextStop = true;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppInfo info = new AppInfo();
                                                    info.init(activity.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                                    ShareDialog saveDialog = new ShareDialog(activity, info);
                                                    saveDialog.show();

                                                    saveDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener(){
                                                        @Override
                                                        public void onShareTargetSelected(AppInfo target) {
                                                            if (TextUtils.isEmpty(target.packageName)) {
                                                                ScanUtils.saveFilesToDir(activity, 4, tempPdfFile);
                                                            } else {
                                                                Intent intent = ScanUtils.buildFileShareIntent(tempPdfFile, new ComponentName(target.packageName, target.className));
                                                                activity.startActivity(intent);
                                                            }
                                                        }
                                                    };
                                                    activity.progressDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CustomToast.showToast(activity.getString(R.string.customtoast_gen_pdf_fail));
                                                    activity.progressDialog.dismiss();
                                                }
                                            });

                                        }
                                    }
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomToast.showToast(activity.getString(R.string.customtoast_no_pic));
                                            activity.progressDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    break;
                case MSG_SAVE_SRC:
                    final int position3 = (int) msg.obj;
                    activity.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Each step runs processPages on a one-page list, so a long save
                            // reports progress per page and the last step shows the success toast.
                            ScanProcess current = activity.photos.get(position3);
                            ScanImageUtil imgUtil = new ScanImageUtil();
                            List<ScanProcess> temp = new ArrayList<>();
                            temp.add(current);
                            imgUtil.processPages(temp);
                            if (position3 < activity.photos.size() - 1) {
                                Message msg = obtainMessage();
                                msg.what = MSG_SAVE_SRC;
                                msg.obj = position3 + 1;
                                sendMessage(msg);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.progressDialog.setMessage(activity.getString(R.string.camera_process_hint, (position3 + 1) + "/" + activity.photos.size()));
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CustomToast.showToast(activity.getString(R.string.customtoast_save_suc));
                                        activity.progressDialog.dismiss();
                                    }
                                });

                            }
                        }
                    });
                    break;

            }
        }
    }

	/**
	 * Saves a camera JPEG and turns it into a workspace page, the camera-side counterpart of
	 * ImportThread. It writes the original and tags its orientation, then either opens the edge,
	 * restore or GIF screen, or crops, filters and saves the picture and stores it or opens the
	 * OCR, table or category screen. It holds the cutMask lock throughout, so no preview frame is
	 * analysed meanwhile.
	 */
	final class PictureSaver extends Thread {
        private byte[] data;

        /**
         * Runs on the thread that delivers onPictureTaken. The shutter is disabled at once, which
         * also blocks auto shots, and the outline is cleared.
         */
        public PictureSaver(byte[] pDatas) {
            data = pDatas;
            shutterButton.setEnabled(false);
            cutMask.setControlPoints(null);
        }

        @Override
        public final void run() {
            super.run();
            synchronized (cutMask) {
                final ScanProcess process = new ScanProcess(dirId);
                // temPos is the index the new page will take if it joins the strip.
                final int temPos = photos.size();
                final int seletedIndex = pagerSlider.getSelectedPosition();

                // busy stops new detection frames from being queued. The paths that hand the
                // picture to another screen return early and leave it true; onActivityResult
                // clears it on return, and the normal path clears it at the end.
                busy = true;
                Logger.logError("scanner",
                        "ThreadTakePic--begin isTakingPic:" + busy + ",pos:" + seletedIndex);

                File file = new File(FileUtil.getExternalFilesSubDir(".origin"),
                        String.valueOf(System.currentTimeMillis()) + ".jpg");
                // The JPEG goes to the .origin folder, named by the current time in milliseconds.
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                    Logger.logError("scanner", "ThreadTakePic--write");

                    //保存信息
                    process.originPath = file.getAbsolutePath();
                    process.directory = 0;

                    Message msg = handler.obtainMessage();
                    msg.what = MSG_RM_ITEM;
                    msg.obj = temPos;
                    handler.sendMessage(msg);
                    // EXIF failures are ignored. The image is still processed, just without the
                    // orientation tag. pictureRotation is passed as the rotation in degrees.
                    try {
                        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ImageUtils
                                .exifOrientationFromDegrees(pictureRotation));
                        exif.saveAttributes();
                    } catch (Throwable w) {
                    }
                    // The scan page (3) opens ScrapEdgeActivity with code 2, carrying the strip's
                    // chosen filter unless automatic choice is selected.
                    if (seletedIndex == 3) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent(CameraActivity.this, ScrapEdgeActivity.class);

                                PageAdapter adapter = (PageAdapter) filterList.getAdapter();
                                if (adapter.selectedIndex != 0) {
                                    FilterItem item = adapter.filters.get(adapter.selectedIndex - 1);
                                    process.filter = item;
                                }
                                intent.putExtra("EXTRA_SCANPROCESS", process);
                                startActivityForResult(intent, 2);
                            }

                        });
                        return;
                    } else if (seletedIndex == 2) {
                        final int position = seletedIndex;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (position == 2) {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RESTORE.name());
                                    startActivityForResult(intent, 3);
                                }
                            }
                        });
                        return;
                    } else if (seletedIndex == 1) {
                        final int position = seletedIndex;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (position == 1) {
                                    Intent intent1 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent1.putExtra("scanProcess", process);
                                    intent1.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.GIF.name());
                                    startActivityForResult(intent1, 6);
                                }
                            }
                        });
                        return;
                    }

                    // Whether the mask shows decides corner detection on this picture, and whether
                    // the mask returns after a multi-shot preview.
                    final boolean shouldCut = cutMask.getVisibility() == View.VISIBLE;

                    // Multi-shot shows the checkmark animation and hides the mask while the
                    // picture is processed.
                    if (seletedIndex == 4)
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                checkmarkView.setVisibility(View.VISIBLE);
                                cutMask.setVisibility(View.INVISIBLE);
                                checkmarkView.setOnFinishListener(new LineDrawer.OnFinishListener() {});
                                SimpleLineView view = checkmarkView;
                                view.progress = 0;
                                if (!view.player.isPlaying()) {
                                    view.player.play();
                                }
                            }

                        });

                    List<Float> ratio = new ArrayList<Float>();
                    final Bitmap bitmap = ImageUtils.decodeBitmapWithScale(file.getAbsolutePath(), 1700, 2000, ratio);
                    // Multi-shot also shows the decoded picture full screen and hides both
                    // bubbles.
                    if (seletedIndex == 4) runOnUiThread(new Runnable() {
                        public void run() {
                            previewImage.bringToFront();
                            previewImage.setVisibility(View.VISIBLE);
                            if (itemBubble != null) {
                                dismissItemBubble(CameraActivity.this, false);
                            }
                            if (moreBubble != null) {
                                dismissMoreBubble(false);
                            }

                            previewImage.setImageBitmap(bitmap);
                        }
                    });
                    ScanImageUtil imageUtil = new ScanImageUtil();
                    Mat mat = ScanImageUtil.bitmapToMat(bitmap);
                    float ratioValue = ratio.get(0);
                    double[][] corners = null;
                    if (shouldCut) {
                        corners = ScanImageUtil.detectCorners(mat);
                        Logger.logError("scanner",
                                "ThreadTakePic--after getPoint, corners:" + corners + ",ratio:" + ratio.get(0));
                    }
                    if (corners != null && corners.length == 4) {
                        double[][] originCorners = new double[corners.length][2];
                        for (int i = 0; i < corners.length; i++) {
                            originCorners[i][0] = corners[i][0] / ratioValue;
                            originCorners[i][1] = corners[i][1] / ratioValue;

                            Logger.logError("scanner",
                                    "originCorners[i]:" + originCorners[i][0] + "," + originCorners[i][1]);
                            Logger.logError("scanner",
                                    "corners[i]:" + corners[i][0] + "," + corners[i][1]);
                        }
                        process.points = originCorners;
                    }

                    boolean isA4 = false;
                    if (corners != null && corners.length == 4) {
                        float w = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
                        float h = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");

                        // Without a positive saved ratio, both are stored as 0.
                        if (w <= 0 || h <= 0) {
                            process.wRatio = 0.0f;
                            process.hRatio = 0.0f;
                        } else {
                            process.wRatio = w;
                            process.hRatio = h;
                        }

                        mat = ScanImageUtil.cropAndWarp(corners, mat);
                        if (mat.width() > 0 && mat.height() > 0) {
                            float ratioCut = mat.width() * 1.0f / mat.height();
                            // 保持最终裝剪出來的圖片的 長:寬 = 設定的寬高比
                            if (w > 0 && h > 0) {
                                double newWidth;
                                double newHeight;
                                // This is a float comparison against w / h, so any difference at
                                // all triggers the resize.
                                if (ratioCut != w / h) {
                                    if (mat.width() > mat.height()) {
                                        newHeight = (double) mat.width() / w * h;
                                        newWidth = mat.width();
                                    } else {
                                        newWidth = (double) mat.height() / h * w;
                                        newHeight = mat.height();
                                    }
                                    double area = newWidth * newHeight;
                                    if(area > mat.width() * mat.height()){
                                        double scale = Math.sqrt(area / (mat.width() * mat.height()));
                                        newWidth /= scale;
                                        newHeight /= scale;
                                    }
                                    Size size = new Size(newWidth, newHeight);
                                    Mat tempMat = new Mat();
                                    Imgproc.resize(mat, tempMat, size);
                                    mat = tempMat;
                                }
                            }

                            if (mat.width() > 0 && mat.height() > 0) {
                                float A4Ratio1 = mat.width() / (float) mat.height();
                                // within 0.05 of the A4 width:height ratio
                                if (A4Ratio1 > 0.6570707F && A4Ratio1 < 0.7570707F) {
                                    isA4 = true;
                                }
                                Logger.logError("scanner",
                                        "ratioCut: " + A4Ratio1 + ",A4Ratio:0.7070707,isA4:" + isA4);
                            }
                        }
                    }
                    PageAdapter pageAdapter = (PageAdapter) filterList.getAdapter();
                    // The filter choice matches ImportThread: a picked filter applies on every
                    // page, and with automatic choice only the scan pages get filter 1 or 2 by the
                    // A4 test, while OCR, table and category pages stay unfiltered.
                    if (pageAdapter.selectedIndex == 0) {
                        if (seletedIndex == 7) {

                        } else if (seletedIndex == 6) {

                        } else if (seletedIndex == 5) {

                        } else if (seletedIndex == 8) {

                        } else if (seletedIndex == 9) {

                        } else if (seletedIndex == 1) {
                        } else {
                            FilterItem item = new FilterItem(isA4 ? 1 : 2);
                            ScanImageUtil.applyFilter(item.type, mat);
                            process.filter = item;
                        }
                    } else {
                        FilterItem item = pageAdapter.filters.get(pageAdapter.selectedIndex - 1);
                        ScanImageUtil.applyFilter(item.type, mat);
                        process.filter = item;
                    }

                    File dir;
                    dir = new File(FileUtil.getExternalFilesSubDir(".handle"),
                            String.valueOf(System.currentTimeMillis()) + ".jpg");
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA); // imwrite reads BGRA
                    ScanImageUtil.saveMat(mat, dir.getAbsolutePath());

                    // save handle file path.
                    process.setCrop(dir.getAbsolutePath(), ratioValue);

                    if (seletedIndex == 4) {
                        // Multi-shot replaces the raw preview with the processed result before it
                        // flies into the strip.
                        final Bitmap handleBitmap = ScanImageUtil.matToBitmap(mat, true);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                previewImage.setImageBitmap(handleBitmap);
                            }
                        });
                    }

                    // Multi-shot pages are stored in the database at once and HandleService is
                    // started. OCR, table and category pages go to their screens and return early,
                    // which leaves busy true until the result comes back.
                    if (seletedIndex == 4 || seletedIndex == 5 || seletedIndex == 6 || seletedIndex == 7 || seletedIndex == 8 || seletedIndex == 9) {
                        if (seletedIndex == 4) {
                            FileDao fileDao = new FileDao(CameraActivity.this);
                            fileDao.open();
                            fileDao.insertFile(process);
                            fileDao.close();
                            Intent intent = new Intent(CameraActivity.this, HandleService.class);
                            intent.putExtra("type", 1);
                            startService(intent);
                        }

                        if (seletedIndex == 5) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OCR.name());
                                    startActivityForResult(intent, 9);
                                }
                            });
                            return;
                        } else if (seletedIndex == 6) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.TABLE.name());
                                    startActivityForResult(intent, 8);
                                }
                            });
                            return;
                        } else if (seletedIndex == 7 && currentCategory instanceof CardItem) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.CARD.name());
                                    intent.putExtra(BDCardActivity.extraEnumType, ((CardItem) currentCategory).cardType.name());
                                    startActivityForResult(intent, 10);
                                }
                            });
                            return;
                        } else if (seletedIndex == 8 && currentCategory instanceof ReceiptItem) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RECEIPT.name());
                                    intent.putExtra(BDReceiptActivity.EXTRA_ENUM_TYPE, ((ReceiptItem) currentCategory).receiptType.name());
                                    startActivityForResult(intent, 12);
                                }
                            });
                            return;
                        } else if (seletedIndex == 9
                                && currentCategory instanceof RecognizeItem) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OBJECT.name());
                                    intent.putExtra(BDRecognizeActivity.extraEnumType, ((RecognizeItem) currentCategory).recognizeType.name());
                                    startActivityForResult(intent, 11);
                                }
                            });
                            return;
                        }
                    }

                    // 重新啓動預覽
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                shutterButton.setEnabled(true);

                                camera.reconnect();
                                camera.startPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            checkmarkView.setVisibility(View.INVISIBLE);
                        }
                    });

                    // The finished page goes to the handler, which appends it to photos with or
                    // without the fly-in animation.
                    Message msg2 = handler.obtainMessage();
                    msg2.what = MSG_CLEAR_PHOTO;
                    msg2.obj = process;
                    Bundle data = new Bundle();
                    data.putInt("position", seletedIndex);
                    data.putBoolean("shouldCut", shouldCut);
                    msg2.setData(data);
                    handler.sendMessage(msg2);
                } catch (Exception e) {
                    CrashHandler.getInstance();
                    String report = CrashHandler.buildCrashReport(CameraActivity.this, e);
                    CrashHandler.getInstance();
                    CrashHandler.saveCrashLog(report);
                    Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
                }
                busy = false;
            }
        }
    }

	/**
	 * The workspace strip adapter over photos. Each bind starts a new BitmapLoadTask thread and
	 * tags the thumbnail with it, so a late decode for a reused view is ignored.
	 */
	final class ThumbnailAdapter extends RecyclerView.Adapter {

		final CameraActivity activity = CameraActivity.this;

		public ThumbnailAdapter() {
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View root = inflater.inflate(R.layout.recycler_camera, parent, false);
			CameraViewHolder holder = new CameraViewHolder(root);

			// The frame uses the current theme colour. CameraReceiver repaints frames on screen
			// after a skin change, and new holders get the new colour here.
			GradientDrawable frame = ImageUtils.createRoundRect(backgroundColor, DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(5.0F));
			ViewUtil.setBackground(holder.frameBackground, frame);

			GradientDrawable drawable2 = ImageUtils.createRoundRect(587202559, DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(5.0F));
			ViewUtil.setBackground(holder.overlay, drawable2);

			StateListDrawable drawable = ImageUtils.createDualBitmapSelector(-1, -1996488705,
					R.drawable.camera_close, R.drawable.camera_close,
					android.R.attr.state_pressed);
			holder.deleteIcon.setImageDrawable(drawable);

			GradientDrawable black = ImageUtils.createCircleDrawable(1140850688);
			ViewUtil.setBackground(holder.deleteBackground, black);
			return holder;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			CameraViewHolder holder = (CameraViewHolder) viewHolder;
			ScanProcess process = photos.get(position);

			BitmapLoadTask task = new BitmapLoadTask(holder, process);
			holder.thumbnail.setTag(task);
			task.start();

			holder.itemView.setOnClickListener(new CameraActivity$ThumbnailAdapter$OpenHandleListener(this));

			holder.deleteIcon.setOnClickListener(new CameraActivity$ThumbnailAdapter$DeleteClickListener(this));
		}

		@Override
		public final int getItemCount() {
			return photos.size();
		}

		final class CameraViewHolder extends RecyclerView.ViewHolder {
			private ImageView thumbnail;
			private View frameBackground;
			private View overlay;
			private IVProgressBar progressBar;
			private ImageView deleteIcon;
			private View deleteBackground;

			private CameraViewHolder(View view) {
				super(view);
				thumbnail = view.findViewById(R.id.iv);
				frameBackground = view.findViewById(R.id.v1);
				overlay = view.findViewById(R.id.v2);
				progressBar = view.findViewById(R.id.progress);
				deleteIcon = view.findViewById(R.id.iv_delete);
				deleteBackground = view.findViewById(R.id.v_deleteBg);
			}
		}
	}

	/**
	 * Reacts to in-app broadcasts on the main thread: folder change, a page sent into the camera,
	 * handling finished, combine finished, skin change and refresh. Reloads go through the
	 * handler, so they run as separate messages.
	 */
	final class CameraReceiver extends BroadcastReceiver {

		private CameraReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}

			if(action.equals(FolderActivity.ACTION_CAMERA_DIR_CHANGE)) {
				// The current dirId is the default, so a missing extra changes nothing.
				int parentId = intent.getIntExtra("EXTRA_INT_PARENTID", dirId);
				if (parentId != dirId) {
					dirId = parentId;
					// 切换目录后，判断图片是否为空
					emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);
				}
			} else if(action.equals(ACTION_INTO_CAMERA)) {

				ScanProcess sp = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");

				// The lookup, the database writes and the append all run under
				// StringUtils.INTO_CAMERA_ACTION, a lock nothing else in the app takes.
				synchronized (StringUtils.INTO_CAMERA_ACTION) {
					if (sp == null) {
						return;
					}

					FileDao fileDao = new FileDao(CameraActivity.this);
					fileDao.open();

					// workingCount is the index of the first page whose display order is later
					// than sp's, or the list size when there is none.
					int workingCount = photos.size();
					for (int i = 0; i < photos.size(); ++i) {
						if (photos.get(i).lastModified > sp.lastModified) {
							workingCount = i;
							break;
						}
					}

					// sp is appended at the end, so its display order is swapped up past the later pages
					if (workingCount != photos.size()) {
						// Walking back from the end, each page swaps display order with the one
						// before it, and the page at workingCount swaps with sp. For example,
						// orders 10, 20, 30 with sp at 15 give workingCount 1. Afterwards the
						// pages hold 10, 15, 20 and sp holds 30, which matches its place at the
						// end of the list.
						for (int i = photos.size() - 1; i >= workingCount; --i) {
							ScanProcess p = photos.get(i);
							ScanProcess targetP = i == workingCount ? sp : photos.get(i - 1);

							long pDisplayOrder = p.lastModified;
							long targetPDisplayOrder = targetP.lastModified;
							// 同时更新数据库和列表lm
							ContentValues values = new ContentValues();
							values.put("displayOrder", targetPDisplayOrder);
							fileDao.updateById(values, p.processId);

							values = new ContentValues();
							values.put("displayOrder", pDisplayOrder);
							fileDao.updateById(values, targetP.processId);
							p.lastModified = targetPDisplayOrder;
							targetP.lastModified = pDisplayOrder;
						}
					}

					fileDao.close();

					photos.add(sp);
					adapter.notifyItemInserted(photos.size() - 1);
					emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);
				}
			} else if(action.equals("ACTION_HAS_HANDLED")) {
				// Handling finished: the workspace is reloaded from the database and HandleService
				// is started again with type 3.
				handler.sendEmptyMessage(MSG_LOAD_PHOTOS);
			} else if(action.equals(HandleService.ACTION_CONBINE_OVER)) {
				// Combine finished: the workspace is reloaded without restarting the service, and
				// the bubbles are reset if it is empty.
				handler.sendEmptyMessage(MSG_PROCESS_PHOTOS);
			} else if (action.equals("ACTION_SKIN_CHANGE")) {
				// Applies the new theme colour to the status bar, title bar and picture bar, then
				// repaints the frames of the thumbnails now visible.
				backgroundColor = ThemeColors.getThemeColor();
				DeviceUtils.setStatusBarColor(CameraActivity.this, backgroundColor);
				titleBar.setBackgroundColor(backgroundColor);
				// bottomBar2 may be null here, while titleBar is used without a check.
				if (bottomBar2 != null) {
					bottomBar2.setBackgroundColor(backgroundColor);
				}

				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int start = layoutManager.findFirstVisibleItemPosition();
				int end = layoutManager.findLastVisibleItemPosition();

				for (; start <= end; start++) {
					CameraActivity.ThumbnailAdapter.CameraViewHolder v = (CameraActivity.ThumbnailAdapter.CameraViewHolder) CameraActivity.this.recyclerView.findViewHolderForAdapterPosition(start);
					if (v != null) {
						GradientDrawable drawable = ImageUtils.createRoundRect(backgroundColor, DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(5.0F));
						ViewUtil.setBackground(v.frameBackground, drawable);
					}
				}
			} else if (action.equals(ACTION_REFRESH)) {
				// A refresh reloads the workspace the same way as a finished combine.
				handler.sendEmptyMessage(MSG_PROCESS_PHOTOS);
			}
		}
	}
}
