package com.lz.qscanner.ui;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FocusRectHelper;
import com.obvetro.util.GuideDialog;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.LinearLayoutManagerCustom;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.UpdateManager;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.GuideLayout;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.gou.GAvancingAnimator;
import com.obvetro.widget.gou.NodeBuilder;
import com.obvetro.widget.gou.ShrinkVectorProgressiveAnimator;
import com.obvetro.widget.gou.SimpleLineView;
import com.obvetro.widget.slider.PagerSlider;
import com.obvetro.widget.slider.Slider;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.IdPhotoSize;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Prefixing the class name keeps these actions apart from the plain-string actions registered
     * in onCreate.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";
    public static final String ACTION_INTO_CAMERA = CameraActivity.class.getName() + ".ACTION_INTO_CAMERA";

    private ExecutorService executor;
    private CutMask cutMask;
    ThumbnailAdapter adapter;
    RecyclerView recyclerView;
    private CameraHandler handler;
    private CameraReceiver actionReceiver;
    private RelativeLayout recordLayout;
    private ViewGroup.LayoutParams bottomBarParams;
    private PagerSlider pagerSlider;
    private Slider bottomSlider;
    private ArrayList<String> pathList;
    private LinearLayout bottomBar;
    LinearLayout cardLayout;
    LinearLayout cardHintLayout;
    TextView categoryTitle;
    TextView emptyView;
    private RelativeLayout bottomBar2;
    private int backgroundColor;
    private GuideDialog guideHelper;
    View guideView;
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
    private CategoryAdapter cardSelect8;
    private CategoryAdapter cardSelect9;
    private UpdateManager activityHelper;
    private LoadingDialog loadingDialog;
    private ProgressDialog loadingDialog2;
    private SurfaceView previewSurface;
    private SurfaceHolder previewHolder;
    private Camera camera;
    private Camera.PictureCallback pictureCallback;
    private ImageView shutterButton;
    private ScaleAnimation focusAnimation;
    private ScaleAnimation shutterAnimation;
    private FocusRectHelper dialogHelper;
    private RelativeLayout cropOverlay;
    private RelativeLayout flashLayout;
    private int flashMode = 2;
    private int cameraDirection = 0;
    List<ScanProcess> photos = new ArrayList<>();
    /**
     * Allows one capture at a time. It is cleared when the shutter fires.
     */
    private boolean canCapture = true;
    boolean isAutoFocus = true;

    /**
     * Adds 10dp above and below each item and nothing at the sides.
     */
    public final class SpacingDecoration extends RecyclerView.h {
        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            int space = DeviceUtils.dpToPx(10.0F);
            outRect.set(0, space, 0, space);
        }
    }

    /**
     * Adds no offsets. The rect method leaves outRect as given, and the canvas method only defers
     * to its superclass.
     */
    public final class NoOpItemDecoration extends RecyclerView.h {
        @Override
        public final void a(Canvas c, RecyclerView parent, RecyclerView.s state) {
            super.a(c, parent, state);
        }

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        int color = ThemeColors.getThemeColor();
        backgroundColor = color;
        actionReceiver = new CameraReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FolderActivity.ACTION_CAMERA_DIR_CHANGE);
        intentFilter.addAction("ACTION_HAS_HANDLED");
        intentFilter.addAction(HandleService.ACTION_CONBINE_OVER);
        intentFilter.addAction("ACTION_SKIN_CHANGE");
        intentFilter.addAction(ACTION_INTO_CAMERA);
        intentFilter.addAction(ACTION_REFRESH);
        // The receiver is registered on the application context. It must be unregistered on that
        // same context, or Android reports it as not registered.
        getApplicationContext().registerReceiver(actionReceiver, intentFilter);
        handler = new CameraHandler(this);
        dialogHelper = new FocusRectHelper();
        View statusPlugin = findViewById(R.id.v_adjust);
        if (statusPlugin != null) {
            ViewGroup.LayoutParams statusPluginParams = statusPlugin.getLayoutParams();
            // From API 19 on, the spacer takes the status bar height. Below that it collapses to
            // 0.
            int sdk_int = Build.VERSION.SDK_INT;
            boolean statusBar = sdk_int >= 19;
            if (statusBar) {
                statusPluginParams.height = DeviceUtils.getStatusBarHeight(this);
            } else  {
                statusPluginParams.height = 0;
            }
        }
        loadingDialog = new LoadingDialog(this, true, true);
        loadingDialog2 = new ProgressDialog(this, "", true);
        FileDao fileDao = new FileDao(this);
        fileDao.open();
        // A null result keeps the initial empty list, so photos is never null after this point.
        List<ScanProcess> photoList = fileDao.listUnhandledFiles();
        if (photoList != null) {
            photos = photoList;
        }
        if (photos.size() >0) {} else {
            isAutoFocus = true;
        }
        fileDao.close();
        activityHelper = new UpdateManager(this);
        executor = Executors.newSingleThreadExecutor();
        flashLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        // valueOf throws if the stored string is null or is not exactly a constant name. Any
        // constant other than Back or Front keeps the default of 0.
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
        // This local shadows the field, so the field is written through this. The mapping is
        // AUTO→0, ON→1, OFF→2, and the field default of 2 is the OFF value.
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
        cropOverlay = (RelativeLayout) findViewById(R.id.rl_title);
        boolean tintStatusBar = DeviceUtils.setStatusBarColor(this, color);
        // These are the layout params of the title bar (rl_title). It is 40dp tall when the status
        // bar color was applied and 50dp otherwise.
        bottomBarParams = cropOverlay.getLayoutParams();
        if (tintStatusBar) {
            bottomBarParams.height = DeviceUtils.dpToPx(40.0F);
        } else  {
            bottomBarParams.height = DeviceUtils.dpToPx(50.0F);
        }
        TextView title = (TextView) findViewById(R.id.tv_title);
        ScanUtils.styleTitleBar(cropOverlay, title, null);
        cutMask = (CutMask) findViewById(R.id.cutMask);
        checkmarkView = (SimpleLineView) findViewById(R.id.gou);
        NodeBuilder b1 = new NodeBuilder(new int[]{43, 65, 38});
        GAvancingAnimator a1 = new GAvancingAnimator(b1, 500, false);
        ShrinkVectorProgressiveAnimator s = new ShrinkVectorProgressiveAnimator(new NodeBuilder(new int[]{1, 100}), 200, -120.0F);
        SimpleLineView lineView = checkmarkView;
        // The animator list is reset to just the base animator before adding more. The shrink
        // animator then runs before the advancing one, in the order they were added.
        lineView.animators.clear();
        lineView.animators.add(lineView.baseAnimator);
        checkmarkView.addAnimator(s).addAnimator(a1);
        // INVISIBLE rather than GONE keeps the checkmark's layout space reserved.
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
        Bitmap output;
        if (bitmap == null) {
            output = null;
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            // -1 is opaque white. SRC_IN keeps the icon's alpha shape and replaces its colors with
            // white. If decoding fails, the button gets a null image.
            paint.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        }

        moreSetButton.setImageBitmap(output);
        moreSetButton.setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_vip)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_vip)).setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.camera_vip));
        ((RelativeLayout) findViewById(R.id.rl_wo)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_wo)).setImageDrawable(ImageUtils.createPressedBitmapSelector(125, R.drawable.camera_wo));
        filterList = (RecyclerView) findViewById(R.id.rcv_filter);
        filterList.b(new SpacingDecoration());
        filterList.setHasFixedSize(true);
        filterList.setLayoutManager(new LinearLayoutManager(LinearLayoutManager.HORIZONTAL));
        filterList.setAdapter(new PageAdapter());
        filterList.setVisibility(View.GONE);
        filterPanel = (LinearLayout) findViewById(R.id.ll_fold);
        filterPanel.setVisibility(View.GONE);
        hintText = (TextView) findViewById(R.id.tv_hint);
        hintText.getPaint().setFakeBoldText(true);
        hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
        hintLayout.setVisibility(View.GONE);
        cropText = (TextView) findViewById(R.id.tv_crop);
        ColorStateList colorStateList = ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed);
        cropText.setTextColor(colorStateList);
        StateListDrawable drawable = ImageUtils.createDualBitmapSelector(0, 0, R.drawable.camera_cut_off, R.drawable.camera_cut_on, android.R.attr.state_selected);
        int size1 = DeviceUtils.dpToPx(22.0F);
        drawable.setBounds(0, 0, size1, size1);
        cropText.setCompoundDrawables(null, drawable, null, null);
        cropText.setOnClickListener(this);
        boolean onOpen = AppPrefs.getInstance().getBoolean("KEY_BOL_CROP_AUTO");
        // onOpen is read again further down to decide whether cutMask is shown.
        cropText.setSelected(onOpen);
        cropText.setOnClickListener(this);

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
        updateFlashIcon(flashText);
        flashText.setOnClickListener(this);
        TextView cameraText = (TextView) findViewById(R.id.tv_camera);
        cameraText.setTextColor(ImageUtils.createColorStateList(0xffffffff, 0x11ffffff, android.R.attr.state_pressed));
        StateListDrawable pressedBitmapSelector = ImageUtils.createPressedBitmapSelector(55, R.drawable.camera_switch);
        int size4 = DeviceUtils.dpToPx(22.0F);
        pressedBitmapSelector.setBounds(0, 0, size4, size4);
        cameraText.setCompoundDrawables(null, pressedBitmapSelector, null, null);
        cameraText.setOnClickListener(this);
        cardHintLayout = (LinearLayout) findViewById(R.id.ll_selectType);
        cardHintLayout.setOnClickListener(this);
        GradientDrawable backgroundDrawable4 = ImageUtils.createRoundedRectDrawable(0x44000000, (float) DeviceUtils.dpToPx(20.0F));
        ViewUtil.setBackground(cardHintLayout, backgroundDrawable4);
        categoryTitle = (TextView) findViewById(R.id.tv_selectType);
        ((ImageView) findViewById(R.id.iv_selectType)).setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x00ffffff, R.drawable.album_more, R.drawable.album_more, android.R.attr.state_pressed));
        cardHintLayout.setVisibility(View.GONE);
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
            // The horizontal gradient is transparent at both ends and darkest in the middle.
            GradientDrawable backgroundDrawable6 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0, 0x11000000, 0x44000000, 0x44000000, 0x11000000, 0});
            backgroundDrawable6.setShape(GradientDrawable.RECTANGLE);
            ViewUtil.setBackground(idPhotoDataView, backgroundDrawable6);
            RecyclerView idPhotoList = (RecyclerView) findViewById(R.id.rcv_idPhoto);
            GridItemDecoration itemDecoration = new GridItemDecoration();
            idPhotoList.b(itemDecoration);
            idPhotoList.setHasFixedSize(true);
            idPhotoList.setLayoutManager(new GridLayoutManager());
            // The adapter receives the same decoration instance that was added to the list.
            idPhotoList.setAdapter(new ImageAdapter(allData, itemDecoration));
            idPhotoTitle.setTextSize(DeviceUtils.isHighDensity() ? 14.0F : 15.0F);
        }
        bottomBar2 = (RelativeLayout) findViewById(R.id.rl_pics);
        bottomBar2.setBackgroundColor(ThemeColors.getThemeColor());
        // Inflating with attachToRoot false uses flashLayout only to build the layout params.
        // recordLayout is not added to any parent here.
        recordLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_camera_record, flashLayout, false);
        RelativeLayout recordView = (RelativeLayout) recordLayout.findViewById(R.id.rl_record);
        ViewUtil.setBackground(recordView, ImageUtils.createStrokedCircle(0xffffffff, DeviceUtils.dpToPx(3.0F)));
        recordView.setOnTouchListener(new View.OnTouchListener() {
          @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only on ACTION_UP. Every path returns true, so the view consumes the whole
                // gesture, including the down event that ACTION_UP depends on.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (!shutterButton.isEnabled()) {
                        return true;
                    }
                    // The shutter animation starts before the page checks, so it plays even when
                    // the tap ends in a warning.
                    shutterButton.startAnimation(shutterAnimation);
                    int pos = pagerSlider.getSelectedPosition();
                    // Page 0 never captures. It only shows the hint dialog.
                    if (pos == 0) {
                        new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_click_idphoto), getString(R.string.warning_i_know), "").show();
                        return true;
                    } else if (pos == 3 || pos == 2 || pos == 1 || pos ==4 || pos ==6 || pos ==7 || pos ==8 || pos ==9 || pos ==5) {
                        synchronized (StringUtils.SAFE_TAKE_ACTION) {
                            // Card pages 7, 8 and 9 each need their own adapter. Capture is
                            // blocked while that adapter is null or its selectedIndex is -1, which
                            // means no card type has been picked.
                            if (pos == 7 && (cardAdapter == null || cardAdapter != null && cardAdapter.selectedIndex == -1)) {
                                new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_choose_card_type), getString(R.string.warning_i_know), "").show();
                                return true;
                            } else if (pos == 8 && (cardSelect8 == null || cardSelect8 != null && cardSelect8.selectedIndex == -1)) {
                                new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_choose_card_type), getString(R.string.warning_i_know), "").show();
                                return true;
                            } else if (pos == 9 && (cardSelect9 == null || cardSelect9 != null && cardSelect9.selectedIndex == -1)) {
                                new WarningDialog(CameraActivity.this, "", getString(R.string.warning_hint_choose_card_type), getString(R.string.warning_i_know), "").show();
                                return true;
                            }
                            // The check and the clear of canCapture both happen inside the shared
                            // lock. After that, later taps do nothing until canCapture is set back
                            // to true.
                            if (canCapture) {//防止连拍
                                canCapture = false;
                                // Any open panel is closed by simulating its toggle button before
                                // the shot is requested.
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
        // The touch listener above reads shutterButton only when a touch arrives. It is therefore
        // fine that the field is assigned after the listener is installed.
        shutterButton = (ImageView) recordLayout.findViewById(R.id.iv_record);
        GradientDrawable drawable6 = ImageUtils.createCircleDrawable(0xffffc000);
        shutterButton.setImageDrawable(drawable6);
        // focusAnimation shrinks the view to half size around its center, and shutterAnimation
        // grows it back from half to full. Both last 200ms, and fillAfter holds the end scale.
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
        // The index of each title is its slider page number. The touch listener, the tab table,
        // the card, crop-mask and guide visibility checks all test these numbers directly, so the
        // order here is fixed.
        pathList = new ArrayList<>();
        pathList.add(0, getString(R.string.pagerslider_idphoto));//证件照
        pathList.add(1, getString(R.string.pagerslider_gif));
        pathList.add(2, getString(R.string.pagerslider_restore)); // 恢复
        pathList.add(3, getString(R.string.pagerslider_take_pic)); //拍照
        pathList.add(4, getString(R.string.pagerslider_take_pics)); //多拍
        pathList.add(5, getString(R.string.pagerslider_ocr)); //文字识别
        pathList.add(6, getString(R.string.pagerslider_excel)); //表格
        pathList.add(7, getString(R.string.pagerslider_card)); //名片
        pathList.add(8, getString(R.string.pagerslider_receipt)); // 发票
        pathList.add(9, getString(R.string.pagerslider_reg_what)); //识物
        bottomSlider.setTitles(pathList);
        bottomSlider.setOnClickListener(new Slider.TapListener() {
            private FocusRectHelper focusHelper = new FocusRectHelper();

            @Override
            public final void onTap(MotionEvent event) {
                FocusRectHelper focusRectHelper = focusHelper;
                Camera camera1 = camera;
                SurfaceView surfaceView = previewSurface;
                FocusRectHelper.FocusCallback focusCallback = new FocusRectHelper.FocusCallback() {};
                // Without an open camera the tap is ignored. Any pending focus is cancelled before
                // the new area is applied.
                if (camera1 != null) {
                    camera1.cancelAutoFocus();
                    Rect focusRect = focusRectHelper.getFocusRect(surfaceView, event.getX(), event.getY(), 1.0f);
                    focusRectHelper.getFocusRect(surfaceView, event.getX(), event.getY(), 1.5f);
                    Camera.Parameters parameters = null;
                    try {
                        parameters = camera1.getParameters();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (parameters != null) {
                        parameters.setFocusMode("auto");
                        // Camera.Area exists only from API 14 on. On older versions only the focus
                        // mode is changed.
                        if (Build.VERSION.SDK_INT >= 14) {
                            List<Camera.Area> areas = new ArrayList<>();
                            // 1000 is the highest weight Camera.Area accepts. Focus and metering
                            // each get this single area.
                            areas.add(new Camera.Area(focusRect, 1000));
                            parameters.setFocusAreas(areas);
                            // Metering areas are set only when the device reports at least one
                            // supported metering area.
                            if (parameters.getMaxNumMeteringAreas() > 0) {
                                List<Camera.Area> meteringAreas = new ArrayList<>();
                                meteringAreas.add(new Camera.Area(focusRect, 1000));
                                parameters.setMeteringAreas(meteringAreas);
                            }
                        }
                        // If setting the parameters or starting autofocus throws, the error is
                        // printed and the tap is dropped. The same happens when getParameters
                        // fails above.
                        try {
                            camera1.setParameters(parameters);
                            camera1.autoFocus(new FocusRectHelper.AutoFocusCallback(focusRectHelper, focusCallback));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
        pagerSlider.setViewPager(bottomSlider);
        // 将保存的标签序号映射为滑块页码，默认为拍照
        int pagerCurrentItem = 3;
        int id = AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX");
        // The saved tab index and the slider page use different numbering. Stored 0→0, 2→4, 3→5,
        // 4→2, 5→6, 6→7, 7→8, 8→9 and 9→1. Stored 1, and any value not listed here, keeps page 3.
        // For example, a stored 4 opens page 2. If pathList is reordered, this table, the shutter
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

        bottomSlider.setCurrentItem(pagerCurrentItem);
        // The ID photo size panel is shown only on page 0. It is checked after setCurrentItem, so
        // it follows the restored page.
        bottomBar.setVisibility(bottomSlider.getCurrentItem() == 0 ? View.VISIBLE : View.GONE);
        // cardLayout is used on the next line, so initCardLists must leave it non-null.
        initCardLists();
        cardLayout.setVisibility((pagerCurrentItem == 7 || pagerCurrentItem == 8 || pagerCurrentItem == 9) ? View.VISIBLE : View.GONE);
        // The crop mask appears only when auto crop is on and the page is 3 or higher.
        cutMask.setVisibility(onOpen && !(pagerCurrentItem == 2 || pagerCurrentItem == 1 || pagerCurrentItem == 0) ? View.VISIBLE : View.GONE);
        Slider slider = bottomSlider;
        // The guide is inflated without attaching, then added by hand, and its params are
        // replaced. The result is full width with 20dp side margins, centered. For example, on a
        // 1080px screen at density 3 the width passed below is 1080 − 60 − 60 = 960px.
        View guideLayout = LayoutInflater.from(slider.getContext()).inflate(R.layout.dialog_guide, slider, false);
        slider.addView(guideLayout);
        guideView = guideLayout.findViewById(R.id.ll_parent);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.leftMargin = DeviceUtils.dpToPx(20.0F);
        layoutParams.rightMargin = layoutParams.leftMargin;
        guideLayout.setLayoutParams(layoutParams);
        guideHelper = new GuideDialog();
        cropButton = guideHelper.setupLayout(guideView, DeviceUtils.getScreenWidth() - layoutParams.leftMargin - layoutParams.rightMargin);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideView.setVisibility(View.GONE);
            }
        });
        // The guide is shown only on pages 1 to 6. Pages 0, 7, 8 and 9 hide it. Page 2 keeps the
        // initial typeFive.
        if (pagerCurrentItem == 3 ||pagerCurrentItem == 4 || pagerCurrentItem == 6 || pagerCurrentItem ==5 || pagerCurrentItem == 2 || pagerCurrentItem == 1) {
            int typeIndex = GuideLayout.GuideType.typeFive;
            if(pagerCurrentItem == 3) {
                typeIndex = GuideLayout.GuideType.typeOne;
            } else if (pagerCurrentItem == 4) {
                typeIndex = GuideLayout.GuideType.typeTwo;
            } else if (pagerCurrentItem == 6) {
                typeIndex = GuideLayout.GuideType.typeThree;
            } else if (pagerCurrentItem == 5)
                typeIndex = GuideLayout.GuideType.typeFour;
            else if (pagerCurrentItem == 2)
                typeIndex = GuideLayout.GuideType.typeFive;
            else if (pagerCurrentItem == 1)
                typeIndex = GuideLayout.GuideType.typeEight;

            guideView.setVisibility(View.VISIBLE);
            guideHelper.showGuide(typeIndex, CameraActivity.this);
            handler.setImageType();
            // Removing before sending leaves at most one message 7 queued.
            handler.removeMessages(7);
            handler.sendEmptyMessage(7);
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
        // Read as GradientDrawable corner pairs (top-left, top-right, bottom-right, bottom-left),
        // this rounds only the left corners, by 60dp.
        float[] radii = new float[]{radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius, radius};
        GradientDrawable backgroundDrawable7 = ImageUtils.createRoundedDrawable(0x22ffffff, radii);
        ViewUtil.setBackground(relativeLayout, backgroundDrawable7);
        ((ImageView) findViewById(R.id.iv_dir)).setOnClickListener(this);
        ImageView deleteBtn = (ImageView) findViewById(R.id.iv_delete);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setImageDrawable(ImageUtils.createDualBitmapSelector(0xEEFFFFFF, 0x44000000, R.drawable.camera_delete, R.drawable.camera_delete, android.R.attr.state_pressed));
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        recyclerView.b(new NoOpItemDecoration());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerCustom());
        adapter = new ThumbnailAdapter();
        recyclerView.setAdapter(adapter);
        itemTouchHelper.a(recyclerView);
        emptyView = (TextView) findViewById(R.id.tv_emptyHint);
        // The empty hint shows only when there are no unhandled photos.
        emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);

        boolean isHD = false;
        isHD = DeviceUtils.isHighDensity();
        // applyDimension turns 12sp or 13sp into pixels, and the int cast truncates the result. At
        // a scaled density of 3, 12sp gives 36.
        int px12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, isHD ? 12 : 13, dm);
        pagerSlider.setTextSize(px12);
        emptyView.setTextSize(isHD ? 13.0F : 14.0F);
        // These labels are sized in physical millimetres, so they stay the same real size
        // regardless of screen density.
        tempTextView2.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.2f);
        tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.2f);
        // The camera permission check runs last, after every view and listener above exists.
        checkCameraPermission();
    }
}
