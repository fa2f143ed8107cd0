package com.lz.qscanner.ui;
import android.content.res.ColorStateList;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.slider.PagerSlider;
import com.obvetro.widget.slider.Slider;
import com.lz.qscanner.R;
import com.lz.qscanner.model.CardItem;
import com.lz.qscanner.model.MenuItem2;
import com.lz.qscanner.model.ReceiptItem;
import com.lz.qscanner.model.RecognizeItem;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Camera screen that runs a Camera preview sized to fit flashLayout, detects corners on preview
 * frames in the background, and switches category lists by the position of pagerSlider.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";
    private CameraHandler handler;
    private RelativeLayout bottomBar2;
    private RelativeLayout bottomLayout;
    private LinearLayout bottomBar;
    private RelativeLayout placeHolder;
    private ViewGroup.LayoutParams bottomBarParams;

    private PagerSlider pagerSlider;
    private Slider bottomSlider;
    private TextView modeLabel;
    private RelativeLayout flashLayout;

    private Camera camera;
    private Camera.Parameters cameraParameters;
    private SurfaceView previewSurface;
    private SurfaceHolder previewHolder;
    private CutMask cutMask;
    private int cameraId;
    private int cameraDirection = 0;
    private int flashMode = 2;

    private int lastDisplayed;
    private int lastIndex;
    private int previewFormat;

    private boolean isPreviewing = false;
    private boolean busy = false;
    private boolean canCapture = true;

    private Camera.AutoFocusCallback autoFocusCallback;
    private Camera.PictureCallback pictureCallback;
    private int displayOrientation;
    private int frameWidth;
    private int previewHeight;
    private int previewHeight2;
    private boolean isAutoCropping = false;

    View guideView;
    private ExecutorService executor;

    LinearLayout cardLayout;

    private List<MenuItem2> cardItems;
    private CategoryAdapter cardAdapter;
    private RecyclerView cardRecycler;

    private List<MenuItem2> receiptItems;
    private CategoryAdapter cardSelect8;

    private List<MenuItem2> recognizeItems;
    private CategoryAdapter cardSelect9;

    /** Adds 10dp of space above and below each item. */
    public final class VerticalSpacingDecoration extends RecyclerView.h {
        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            int spacing = DeviceUtils.dpToPx(10.0F);
            outRect.set(0, spacing, 0, spacing);
        }
    }

    private void initCamera() {
        try {
            if (camera == null) camera = Camera.open(cameraDirection);
            // setupPreview reads flashLayout.getHeight(), so it waits for a layout pass instead of
            // running here, where the height can still be 0.
            flashLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed before setupPreview so that later layout passes do
                    // not run the setup again.
                    ViewUtil.removeOnGlobalLayoutListener(flashLayout, this);
                    setupPreview();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        previewHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Handler message 6 is sent 200 ms late, so a surface that is recreated within
                // that window can cancel it in surfaceCreated.
                handler.sendEmptyMessageDelayed(6, 200);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Drops a pending message 6 from a surfaceDestroyed just before, so a quick
                // destroy and create pair only sends message 5.
                handler.removeMessages(6);
                try {
                    if (camera == null) camera = Camera.open(cameraDirection);
                    if (autoFocusCallback == null)
                        autoFocusCallback = new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera arg1) {
                                // A successful focus is cancelled at once; a failed one is
                                // cancelled and retried 3 s later, and the retry repeats for as
                                // long as focusing fails.
                                if (success) {
                                    camera.cancelAutoFocus();
                                } else {
                                    camera.cancelAutoFocus();
                                    cutMask.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both are checked again because the retry runs 3 s
                                            // after the failure.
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
                    CameraActivity.this.handler.sendEmptyMessageDelayed(5, 200);
                } catch (Exception e) {
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    // The first autofocus starts 3 s after every surface change.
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
        // This only happens when the permission label was shown. The label is removed and the
        // selected slider position is passed on again, so the normal views for that page come
        // back.
        if (modeLabel != null) {
            bottomSlider.removeView(modeLabel);
            modeLabel = null;
            pageChangeListener.a(pagerSlider.getSelectedPosition());
        }
    }

    /**
     * With the camera permission, the camera opens at once. Without it, one callback opens the
     * camera and the other shows a label that asks again when tapped.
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
                    // The null check keeps repeated denials from adding a second label.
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
                        // While the label is shown, the guide, the card list and the bottom bar
                        // stay hidden.
                        guideView.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            }, new String[]{"android.permission.CAMERA"});
        }
    }

    private void updateFlashIcon(final TextView tv_flash) {
        BitmapDrawable create = null;
        // KEY_STR_FLASH has to hold the exact name of a FlashMode constant, because valueOf throws
        // for any other string.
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
        // setCompoundDrawables uses the drawable's own bounds, so a 22dp square is set first;
        // without bounds the icon would not show.
        int drawableSize = DeviceUtils.dpToPx(22.0F);
        create.setBounds(0, 0, drawableSize, drawableSize);
        tv_flash.setCompoundDrawables(null, create, null, null);
    }

    /**
     * The three lists and adapters are built only on the first call. Every call then shows the
     * adapter for slider position 7 (cards), 8 (receipts) or 9 (recognition), and any other
     * position leaves the current adapter in place.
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
            CardDecoration cardDecoration = new CardDecoration(cardRecycler);
            cardRecycler.b(cardDecoration);
            cardRecycler.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager();
            cardRecycler.setLayoutManager(layoutManager);
            // All three adapters share one decoration and one RecyclerView; only setAdapter
            // switches between them.
            cardAdapter = new CategoryAdapter(cardItems, cardDecoration, cardRecycler);
            cardSelect8 = new CategoryAdapter(receiptItems, cardDecoration, cardRecycler);
            cardSelect9 = new CategoryAdapter(recognizeItems, cardDecoration, cardRecycler);

            int selectedPosition = pagerSlider.getSelectedPosition();
            if (selectedPosition == 7) {
                cardRecycler.setAdapter(cardAdapter);
            } else if (selectedPosition == 8) {
                cardRecycler.setAdapter(cardSelect8);
            } else if (selectedPosition == 9) {
                cardRecycler.setAdapter(cardSelect9);
            }

            tvCard.setTextSize(DeviceUtils.isHighDensity() ? 14 : 15);

        } else {
            int selectedPosition = pagerSlider.getSelectedPosition();
            if (selectedPosition == 7) {
                cardRecycler.setAdapter(cardAdapter);
            } else if (selectedPosition == 8) {
                cardRecycler.setAdapter(cardSelect8);
            } else if (selectedPosition == 9) {
                cardRecycler.setAdapter(cardSelect9);
            }
        }
    }

    /**
     * The camera parameters are computed only while cameraParameters is null, and the view sizing
     * and picture callback only on the first run (isAutoCropping false). The flash mode, display
     * orientation and preview start are applied on every call.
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
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Maps Surface rotation constants 0 to 3 to degrees.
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
            // A front camera is mirrored, so its result is inverted. For example, sensor 270 and
            // rotation 90 give (270+90)%360 = 0, then (360-0)%360 = 0. A back camera with sensor
            // 90 and rotation 0 gives (90-0+360)%360 = 90.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                this.displayOrientation = (cameraInfo.orientation + rotation) % 360;
                // previewHeight receives the angle in degrees before the front-camera inversion.
                this.previewHeight = displayOrientation;
                this.displayOrientation = (360 - displayOrientation) % 360;
            } else {
                this.displayOrientation = ((cameraInfo.orientation - rotation) + 360) % 360;
                this.previewHeight = displayOrientation;
            }
            camera.setDisplayOrientation(this.displayOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.cameraParameters == null) {
                this.cameraParameters = this.camera.getParameters();
                // 256 is ImageFormat.JPEG.
                this.cameraParameters.setPictureFormat(256);
                List<String> supportedFocusModes = this.cameraParameters.getSupportedFocusModes();
                // Continuous-picture focus is preferred; otherwise the first supported mode is
                // used, and if the list is empty or null the focus mode is not set.
                if (supportedFocusModes != null && supportedFocusModes.contains("continuous-picture")) {
                    this.cameraParameters.setFocusMode("continuous-picture");
                } else if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
                    this.cameraParameters.setFocusMode(supportedFocusModes.get(0));
                }
                List<Camera.Size> supportedPreviewSizes = this.cameraParameters.getSupportedPreviewSizes();
                List<Camera.Size> supportedPictureSizes = this.cameraParameters.getSupportedPictureSizes();
                adjustPreviewSize(supportedPreviewSizes, supportedPictureSizes);

                // The preview size is frameWidth by previewHeight2, and the picture size is
                // lastIndex by lastDisplayed.
                this.cameraParameters.setPreviewSize(this.frameWidth, this.previewHeight2);
                this.cameraParameters.setPictureSize(this.lastIndex, this.lastDisplayed);

                // emulators get YV12, real devices NV21
                if (!(Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT))) {
                    this.cameraParameters.setPreviewFormat(ImageFormat.NV21);
                } else {
                    this.cameraParameters.setPreviewFormat(ImageFormat.YV12);
                }

                // previewFormat keeps whichever of NV21 or YV12 was just chosen.
                this.previewFormat = this.cameraParameters.getPreviewFormat();
                List<Integer> supportedPreviewFrameRates = this.cameraParameters.getSupportedPreviewFrameRates();
                // cameraId holds a frame rate here, not a camera id. Rates are scanned in list
                // order, keeping the largest so far, and the scan stops once that value reaches
                // 20. For example, [15, 24, 30] gives 24, and [30, 15] gives 30.
                this.cameraId = 0;
                int maxRate = 0;
                for (Integer num : supportedPreviewFrameRates) {
                    if (this.cameraId >= 20) break;
                    if (this.cameraId < num.intValue()) this.cameraId = num;
                    if (num.intValue() > maxRate) maxRate = num;
                }
                if (this.cameraId == 0) this.cameraId = maxRate;
                // The rate is only applied if one was found. The range is given in fps×1000, from
                // rate to 2×rate; for example, 24 gives 24000 to 48000.
                if (this.cameraId > 0) {
                    this.cameraParameters.setPreviewFpsRange(this.cameraId * 1000, this.cameraId * 2000);
                    this.cameraParameters.setPreviewFrameRate(this.cameraId);
                }
            }

            // Applied on every call, even when the parameters were cached earlier.
            applyFlashMode(this.camera, this.cameraParameters, this.flashMode);

            if (!this.isAutoCropping) {
                int surfaceWidth = DeviceUtils.getScreenWidth();
                int layoutHeight = this.flashLayout.getHeight();
                // Compares height over width, because preview sizes are landscape and the screen
                // is portrait. For example, 1080/1920 = 0.5625 against 1080/2000 = 0.54 makes the
                // surface 1080 wide and 1920 tall. A smaller preview ratio narrows the width
                // instead, and equal ratios fill the layout.
                float previewRatio = (previewHeight2 * 1.0f) / frameWidth;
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
                if (bottomLayout == null) {
                    bottomLayout = placeHolder.findViewById(R.id.rl_bottom);
                }
                int bottomBarHeight = DeviceUtils.dpToPx(74.0F);
                int bottomPadding1 = DeviceUtils.dpToPx(65.0F);
                int sliderHeight = this.pagerSlider.getSvHeight();
                int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
                // remainingHeight is the space left below the preview after the status bar and the
                // bottom bar.
                int remainingHeight = ((layoutHeight - statusBarHeight) - this.bottomBarParams.height) - surfaceHeight;
                int contentHeight = remainingHeight - bottomBarHeight;
                int remainingAfterBars = contentHeight - bottomPadding1 - sliderHeight;
                RelativeLayout placeholder = findViewById(R.id.rl_placeHolder);

                // When the controls fit, placeHolder moves from flashLayout into rl_placeHolder
                // and the spare space is shared out as margins. At 1 px per dp, a value of 50
                // gives an id margin of 0, a flash top of 10 and a flash bottom of 20.
                if (remainingAfterBars >= 0) {
                    for (int index = 0; index < flashLayout.getChildCount(); index++) {
                        // A view can have only one parent, so placeHolder has to leave flashLayout
                        // before it is added elsewhere; otherwise addView throws.
                        if (flashLayout.getChildAt(index) == placeHolder) {
                            flashLayout.removeView(placeHolder);
                            break;
                        }
                    }
                    // The empty check keeps repeated layouts from adding placeHolder twice.
                    if (placeholder.getChildCount() == 0) placeholder.addView(placeHolder);

                    int topMargin_Id;
                    int topMargin_Flash;
                    int bottomMargin_Flash;
                    int topMargin_pagerSlider;
                    if (remainingAfterBars >= DeviceUtils.dpToPx(20.0F)) {
                        topMargin_Id = (int) ((remainingAfterBars + DeviceUtils.dpToPx(10.0F)) / 3.0f - DeviceUtils.dpToPx(20.0F));
                        topMargin_Flash = DeviceUtils.dpToPx(10.0F) + topMargin_Id;
                        bottomMargin_Flash = DeviceUtils.dpToPx(10.0F) + topMargin_Flash;
                        topMargin_pagerSlider = 0;
                    } else {
                        // This branch covers values from 0 to 20dp and can give negative margins.
                        // For example, 8 gives a slider margin of (8+20)/4-10 = -3 and an id
                        // margin of -13.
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
                    // placeHolder is removed from rl_placeHolder first, so it has no parent when
                    // it goes back into flashLayout.
                    placeholder.removeAllViews();
                    int index = 0;
                    boolean attached;
                    while (true) {
                        if (index >= flashLayout.getChildCount()) {
                            attached = false;
                            break;
                        } else if (flashLayout.getChildAt(index) == placeHolder) {
                            attached = true;
                            break;
                        } else {
                            index++;
                        }
                    }
                    if (!attached) flashLayout.addView(placeHolder);

                    int threshold = bottomBarHeight + sliderHeight + DeviceUtils.dpToPx(20.0F);
                    // A shortfall pulls bottomBar2 up by a negative margin and pushes placeHolder
                    // and bottomSlider up by the same amount plus 10dp. At 1 px per dp,
                    // remainingHeight 100 against a threshold of 134 gives margins of -34, 44 and
                    // 109.
                    if (remainingHeight < threshold) {
                        ((RelativeLayout.LayoutParams) bottomBar2.getLayoutParams()).topMargin = remainingHeight - threshold;
                        ((RelativeLayout.LayoutParams) placeHolder.getLayoutParams()).bottomMargin = DeviceUtils.dpToPx(10.0F) + threshold - remainingHeight;
                        ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.rl_dirPic)).getLayoutParams()).topMargin = DeviceUtils.dpToPx(5.0F);
                    } else {
                        // Centers rl_dirPic in the space left over above the slider.
                        int topMargin_Dir = (int) ((contentHeight - sliderHeight - DeviceUtils.dpToPx(10.0F)) / 2.0f);
                        RelativeLayout defaultLayout = findViewById(R.id.rl_dirPic);
                        ((RelativeLayout.LayoutParams) defaultLayout.getLayoutParams()).topMargin = topMargin_Dir;
                    }
                    ((RelativeLayout.LayoutParams) bottomSlider.getLayoutParams()).bottomMargin = bottomPadding1 + (remainingHeight < threshold ? (DeviceUtils.dpToPx(10.0F) + threshold) - remainingHeight : 0);
                }

                // The preview surface and cutMask get the same size, so the mask lines up with the
                // preview.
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
                // setParameters has its own catch, so a rejected parameter set does not skip the
                // preview start below.
                this.camera.setParameters(this.cameraParameters);
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        } catch (Exception e53) {
            e53.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e53);
        }
        // Each of the following steps has its own try, so a failure in one does not stop the next.
        try {
            this.camera.startPreview();
        } catch (Exception e52) {
            e52.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e52);
        }
        try {
            this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    // Frames go to corner detection only while the mask is visible, nothing is
                    // busy or previewing, and the executor still accepts work; all other frames
                    // are dropped.
                    synchronized (cutMask) {
                        if (!isPreviewing && cutMask.getVisibility() == 0 && !busy && !executor.isShutdown() && !executor.isTerminated())
                            executor.execute(new CornerDetectThread(bytes));
                    }
                }
            });
        } catch (Exception e51) {
            e51.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e51);
        }
        if (!this.isAutoCropping) {
            try {
                this.camera.cancelAutoFocus();
                // Each taken picture is saved on its own thread, and capturing is allowed again
                // under the SAFE_TAKE_ACTION lock.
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
        // Marks the first setup as done, so later calls skip the view sizing and the callback
        // creation.
        this.isAutoCropping = true;
    }
}
