/*
 * Shows a horizontally paged welcome tour whose pages are bound by the inner RecyclerView adapter,
 * with a row of dot radio buttons kept in step through the pager's page-change callback. Pages use
 * four view types: icon pages whose images are decoded on worker threads, a GIF page at the end,
 * and two animated pages at positions 4 and 5 whose image sizes are computed once after the first
 * layout pass and then pushed in by rebinding those positions. Looping animators started while
 * binding go into a shared list so they can be cancelled on rebind and on destroy. The last page's
 * button records that the tour was entered and opens either the camera or the membership screen.
 */
package com.lz.qscanner.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.IVPicConstract;
import com.obvetro.widget.PageRecyclerViewH;
import com.obvetro.widget.RLOcr;
import com.obvetro.widget.gif.GifDrawable;
import com.obvetro.widget.gif.GifImageView;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * Read by the begin buttons to advance a page and by the layout listener to find the first
     * page's holder.
     */
    private PageRecyclerViewH pageRecycler;
    /**
     * Holds every looping animator started by a bind or by a worker thread's UI callback, so
     * onDestroy can cancel them all; cancelAnimator removes an entry when a holder is rebound.
     */
    private final ArrayList<ValueAnimator> runningAnimators = new ArrayList<>();

    /**
     * Tolerates null because a freshly created holder has no animator yet. Removing it from the
     * list keeps the list from growing by one entry each time the same holder is rebound.
     */
    private void cancelAnimator(ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
            runningAnimators.remove(animator);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The root takes the theme color, so the pages' own backgrounds sit on that color.
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.rl_parent);
        int color = ThemeColors.getThemeColor();
        parent.setBackgroundColor(color);

        // Created before the dot loop because the dot count comes from the adapter's title array.
        final WelcomePagerAdapter adapter = new WelcomePagerAdapter();
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_switch);
        // Builds one 6dp dot per page, with a 6dp gap before each dot except the first. A dot's id
        // equals its page index; only the first starts checked.
        for (int i = 0; i < adapter.topTextIds.length; i++) {
            RadioButton button = (RadioButton) View.inflate(this, R.layout.welcome_radio_rutton, null);
            button.setId(i);
            if (i == 0) {
                button.setChecked(true);
            }
            // The casts below depend on the button holding RadioGroup layout params, which it only
            // has once it has been added to the group.
            radioGroup.addView(button, i);
            if (i != 0) {
                RadioGroup.LayoutParams lp = (RadioGroup.LayoutParams) button.getLayoutParams();
                lp.leftMargin = DeviceUtils.dpToPx(6);
                button.setLayoutParams(lp);
            }
            RadioGroup.LayoutParams lp = (RadioGroup.LayoutParams) button.getLayoutParams();
            lp.width = DeviceUtils.dpToPx(6);
            lp.height = DeviceUtils.dpToPx(6);
            button.setLayoutParams(lp);
        }
        pageRecycler = (PageRecyclerViewH) findViewById(R.id.pageRecyclerViewH);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageRecycler.setAdapter(adapter);
        pageRecycler.setLayoutManager(linearLayoutManager);
        // Page changes check the dot at the same index, so the number of dots must match
        // getItemCount.
        pageRecycler.setCustomListener(new PageRecyclerViewH.CustomListener() {
            @Override
            public void onLoadMore(boolean isBottom) {
            }

            @Override
            public void onPageChange(int pageIndex) {
                ((RadioButton) radioGroup.getChildAt(pageIndex)).setChecked(true);
            }
        });

        // Page sizes depend on where the first page's title lands, which is only known after
        // layout. The listener fires on every layout pass until position 0 has a holder, then
        // removes itself so the sizing runs once.
        pageRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                WelcomePagerAdapter.BaseViewHolder viewHolder = (WelcomePagerAdapter.BaseViewHolder) pageRecycler.findViewHolderForAdapterPosition(0);
                if (viewHolder != null) {
                    ViewUtil.removeOnGlobalLayoutListener(pageRecycler, this);
                    float rvWidth = DeviceUtils.getScreenWidth();
                    int statusBarHeight = DeviceUtils.getStatusBarHeight(WelcomeActivity.this);
                    boolean zh = DeviceUtils.isChineseLocale();
                    // Vertical room above the first title, less the status bar and a 60dp margin;
                    // both image boxes use three quarters of it.
                    int value = viewHolder.firstTitle.getTop() - statusBarHeight - DeviceUtils.dpToPx(60);
                    float iconHeight = value * 3.0f / 4.0f;
                    // The target aspect ratio is width over height and depends on the locale.
                    float ratio = (float) (zh ? 0.60546875f : 0.8f);
                    float iconWidth;
                    // Fits a box of that ratio inside the screen width. Example: value 800 gives
                    // iconHeight 600; with a 1080px screen and ratio 0.8, 1080/600 = 1.8 > 0.8, so
                    // the width is 600 × 0.8 = 480 and the height stays 600. On a narrower screen
                    // the width is capped at the screen width and the height is recomputed from
                    // it.
                    if (rvWidth / iconHeight > ratio) {
                        iconWidth = iconHeight * ratio;
                    } else {
                        iconHeight = rvWidth / ratio;
                        iconWidth = rvWidth;
                    }
                    adapter.restoreWidth = (int) iconWidth;
                    adapter.restoreHeight = (int) iconHeight;

                    // Same fitting for the second animated page, starting again from the full
                    // three quarters and using a fixed ratio.
                    float height = value * 3.0f / 4.0f;
                    float wp = 0.69974875f;
                    float width;
                    if (rvWidth / height > wp) {
                        width = height * wp;
                    } else {
                        height = rvWidth / wp;
                        width = rvWidth;
                    }
                    adapter.ocrWidth = (int) width;
                    adapter.ocrHeight = (int) height;
                    // Positions 5 and 4 are the two view types whose binding is skipped while
                    // their sizes are zero, so they are rebound here with the new values.
                    adapter.notifyItemChanged(5);
                    adapter.notifyItemChanged(4);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping animators started by binds so they do not keep running after the
        // screen is gone.
        for (ValueAnimator animator : runningAnimators) {
            animator.cancel();
        }
        runningAnimators.clear();
        System.gc();
    }

    /**
     * 欢迎页各页适配器
     */
    final class WelcomePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The three arrays are indexed in parallel by page position, and this one's length sets
         * the page count and the dot count. A -1 in imageIds marks pages whose view type never
         * reads that array.
         */
        int[] topTextIds = new int[]{R.string.welcome_one_top, R.string.welcome_two_top, R.string.welcome_thr_top, R.string.welcome_four_top
                , R.string.welcome_five_top, R.string.welcome_seven_top, R.string.welcome_eight_top};
        int[] bottomTextIds = new int[]{R.string.welcome_one_bot, R.string.welcome_two_bot, R.string.welcome_thr_bot, R.string.welcome_four_bot
                , R.string.welcome_five_bot, R.string.welcome_seven_bot, R.string.welcome_eight_bot};
        int[] imageIds = new int[]{R.drawable.welcome_one, R.drawable.welcome_two, R.drawable.welcome_three, R.drawable.welcome_four, -1, -1, R.drawable.welcome_anim};
        /**
         * Zero until the layout listener fills them in; binding of the two animated pages waits
         * for positive values.
         */
        int ocrWidth, ocrHeight;
        int restoreWidth, restoreHeight;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case 0:
                    // Type 0 uses the plain icon layout.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome, parent, false);
                    viewHolder = new IconViewHolder(view);
                    break;
                case 1:
                    View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome_gif, parent, false);
                    viewHolder = new GifViewHolder(view2);
                    break;
                case 2:
                    RestoreViewHolder restoreHolder = new RestoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome_restore, parent, false));
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) restoreHolder.topImage.getLayoutParams();
                    lp2.topMargin = DeviceUtils.getStatusBarHeight(WelcomeActivity.this);
                    viewHolder = restoreHolder;
                    break;
                case 3:
                    final OcrViewHolder ocrHolder = new OcrViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_welcome_ocr, parent, false));
                    // The caption box behind the typed text gets a light gray rounded background
                    // once, at creation, rather than on every bind.
                    GradientDrawable background = ImageUtils.createRoundRect(0xFFEAEAEA, 0, DeviceUtils.dpToPx(1));
                    ViewUtil.setBackground(ocrHolder.ocrText, background);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ocrHolder.topImage.getLayoutParams();
                    lp.topMargin = DeviceUtils.getStatusBarHeight(WelcomeActivity.this);
                    viewHolder = ocrHolder;
                    break;
            }
            viewHolder.beginButton.getPaint().setFakeBoldText(true);
            int color = ViewUtil.getColor(R.color.themeSub);
            StateListDrawable bgDrawable = ImageUtils.createRoundedSelector(color, ThemeColors.withAlpha(color, 0.5F), new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed);
            ViewUtil.setBackground(viewHolder.beginButton, bgDrawable);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            int type = getItemViewType(position);
            BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
            baseViewHolder.firstTitle.setText(topTextIds[position]);
            baseViewHolder.secondTitle.setText(bottomTextIds[position]);
            // Only the last page's button leaves the tour; every other page's button moves one
            // page forward.
            if (position == topTextIds.length - 1) {
                baseViewHolder.beginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The flag and the app version name are saved before navigating. If
                            // the package lookup fails, the flag is already stored and navigation
                            // still happens.
                            AppPrefs.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
                            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            AppPrefs.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION", versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The camera is opened directly only when the "ADR_SHOW_PAY_AFTER_WELCOME"
                        // parameter is exactly "0". A null map, a missing key or any other value
                        // falls through to the membership check.
                        HashMap<String, String> map = ScannerApiClient.getInstance().loadSysParams(new ArrayList<String>(), false);
                        String value = "";
                        if (map != null) {
                            value = map.get("ADR_SHOW_PAY_AFTER_WELCOME");
                        }

                        if (!TextUtils.isEmpty(value) && value.equals("0")) {
                            Intent intent = new Intent(WelcomeActivity.this, CameraActivity.class);
                            startActivity(intent);
                        } else {
                            ArrayList<String> billIds = new ArrayList<>();
                            UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(billIds, false);
                            boolean isMember = true;
                            // A user counts as a member only when account info came back and has a
                            // non-empty VIP expiry date; otherwise the membership screen opens,
                            // with its entry source and order origin passed as extras.
                            if (userInfo == null || TextUtils.isEmpty(userInfo.getVipExpireDate())) {
                                isMember = false;
                            }
                            if (isMember) {
                                Intent intent = new Intent(WelcomeActivity.this, CameraActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(WelcomeActivity.this, MemberActivity.class);
                                intent.putExtra("EXTRA_STR_SOURCE", MemberActivity.EntrySource.WelcomeActivity.name());
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.WELCOME_PROMPT.name());
                                startActivity(intent);
                            }
                        }
                        // The tour closes on every branch, with custom enter and exit animations
                        // for the transition.
                        finish();
                        overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
                    }
                });
            } else {
                baseViewHolder.beginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Page index is capped at the last page; the current item is updated as
                        // well as scrolled so later clicks count from the new page.
                        int index = pageRecycler.getCurrentItem();
                        if (index < topTextIds.length - 1) {
                            index++;
                            pageRecycler.setCurrentItem(index);
                            pageRecycler.smoothScrollToPosition(index);
                        }
                    }
                });
            }

            switch (type) {
                case 0:
                    IconViewHolder iconHolder = (IconViewHolder) viewHolder;
                    // The thread is stored as the view's tag before it starts, so an older thread
                    // still decoding for this view can see that the view has been rebound.
                    ImageLoadThread imageLoadThread = new ImageLoadThread(iconHolder.iconView, imageIds[position]);
                    iconHolder.iconView.setTag(imageLoadThread);
                    imageLoadThread.start();
                    break;
                case 1:
                    GifViewHolder gifHolder = (GifViewHolder) viewHolder;
                    // Assumes the GIF layout gives the view a GifDrawable; it is restarted on each
                    // bind.
                    GifDrawable drawable = (GifDrawable) gifHolder.gifView.getDrawable();
                    drawable.start();
                    break;
                case 2:
                    // Skipped until the layout listener has set the sizes; the bitmaps are decoded
                    // off the UI thread.
                    if (restoreWidth > 0 && restoreHeight > 0) {
                        RestoreViewHolder restoreHolder = (RestoreViewHolder) viewHolder;
                        new RestoreImageThread(restoreHolder, restoreWidth, restoreHeight).start();
                    }
                    break;
                case 3:
                    if (ocrWidth > 0 && ocrHeight > 0) {
                        final OcrViewHolder ocrHolder = (OcrViewHolder) viewHolder;
                        final boolean chinese = DeviceUtils.isChineseLocale();
                        // The typed caption and the front image both follow the locale.
                        final String content = getString(chinese ? R.string.wel_ocr_content_zh : R.string.wel_ocr_content_en);
                        ocrHolder.ocrText.setText(content);
                        Bitmap bitmap;
                        if (chinese) {
                            bitmap = ImageUtils.decodeResourceFit(R.drawable.welcome_ocr_front_zh, ocrWidth, ocrHeight, false);
                        } else {
                            bitmap = ImageUtils.decodeResourceFit(R.drawable.welcome_ocr_front, ocrWidth, ocrHeight, false);
                        }
                        // The view is sized to the decoded bitmap, so its box matches the image.
                        ViewGroup.LayoutParams lp = ocrHolder.ocrShot.getLayoutParams();
                        lp.width = bitmap.getWidth();
                        lp.height = bitmap.getHeight();
                        ViewUtil.setBackground(ocrHolder.ocrShot, new BitmapDrawable(getResources(), bitmap));
                        RLOcr.ProgressListener listener = new RLOcr.ProgressListener() {
                            @Override
                            public void onProgress(float progress) {
                                // Progress between 0 and 1 hides the caption box. Values above 1
                                // show it and type out a share of the text: progress 1.5 on a
                                // 20-character caption shows the first (0.5 × 20) = 10 characters.
                                if (progress >= 0.0f && progress <= 1.0f) {
                                    ocrHolder.ocrDialog.setVisibility(View.GONE);
                                } else {
                                    ocrHolder.ocrDialog.setVisibility(View.VISIBLE);
                                    int size = (int) ((progress - 1.0f) * content.length());
                                    ocrHolder.ocrText.setText(content.substring(0, size));
                                }
                            }
                        };
                        // A recycled holder may still run the animator from its last bind; it is
                        // cancelled and unlisted before a new one starts.
                        cancelAnimator(ocrHolder.animator);
                        ValueAnimator animator = ocrHolder.ocrShot.createAnimator(listener, 0.0f);
                        // Each cycle lasts 2 seconds and restarts from the start indefinitely,
                        // until it is cancelled on rebind or in onDestroy.
                        animator.setDuration(2000);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.setRepeatMode(ValueAnimator.RESTART);
                        animator.start();
                        ocrHolder.animator = animator;
                        runningAnimators.add(animator);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One page per top title; the other arrays must be at least as long.
            return topTextIds.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 by default, 1 for the last page, 2 for the page showing welcome_seven_top,
            // and 3 for welcome_five_top. These checks are by string id, so reordering the arrays
            // moves the special pages and the positions the layout listener refreshes.
            int viewType = 0;
            if (position == topTextIds.length - 1) {
                viewType = 1;
            }
            if (topTextIds[position] == R.string.welcome_seven_top) {
                viewType = 2;
            }
            if (topTextIds[position] == R.string.welcome_five_top) {
                viewType = 3;
            }
            return viewType;
        }

        /**
         * Finds the title and button views that every page layout must contain.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            private TextView firstTitle;
            private TextView secondTitle;
            protected Button beginButton;

            private BaseViewHolder(View itemView) {
                super(itemView);
                firstTitle = itemView.findViewById(R.id.tv_firstTitle);
                secondTitle = itemView.findViewById(R.id.tv_secondTitle);
                beginButton = itemView.findViewById(R.id.btn_begin);
            }
        }

        private final class IconViewHolder extends BaseViewHolder {
            private ImageView iconView;

            private IconViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iv_icon);
            }
        }

        private final class GifViewHolder extends BaseViewHolder {
            private GifImageView gifView;

            private GifViewHolder(View itemView) {
                super(itemView);
                gifView = itemView.findViewById(R.id.giftView);
            }
        }

        private final class OcrViewHolder extends BaseViewHolder {
            private TextView ocrText;
            private LinearLayout ocrDialog;
            private ImageView topImage;
            private RLOcr ocrShot;
            /**
             * The looping animator from the last bind, kept so a rebind can cancel it.
             */
            private ValueAnimator animator;

            private OcrViewHolder(View itemView) {
                super(itemView);
                ocrText = itemView.findViewById(R.id.tv_ocrContent);
                ocrDialog = itemView.findViewById(R.id.ll_dialog);
                ocrShot = itemView.findViewById(R.id.rlSingleShot);
                topImage = itemView.findViewById(R.id.iv_top);
            }
        }

        private final class RestoreViewHolder extends BaseViewHolder {
            private IVPicConstract contractView;
            /**
             * Set on the UI thread by RestoreImageThread and cancelled there before a replacement
             * starts.
             */
            private ValueAnimator animator;
            private ImageView topImage;

            private RestoreViewHolder(View itemView) {
                super(itemView);
                contractView = itemView.findViewById(R.id.ivPicContract);
                topImage = itemView.findViewById(R.id.iv_top);
            }
        }
    }

    /**
     * Decodes a page icon off the UI thread and posts it back, dropping the result if the view has
     * since been bound to another image.
     */
    final class ImageLoadThread extends Thread {

        private ImageView imageView;
        private int resId;

        public ImageLoadThread(ImageView imageView, int resId) {
            this.imageView = imageView;
            this.resId = resId;
            // Clears the old image at once, while the new decode is still running.
            imageView.setImageBitmap(null);//防止移出界面后上一个背景显示问题
        }

        @Override
        public void run() {
            // Decoding runs on this worker thread; only the view update is posted to the UI
            // thread.
            final Bitmap bitmap = ImageUtils.decodeResourceSampled(resId, 0);
            //防止移出界面后上一个背景显示问题
            ImageLoadThread tag = (ImageLoadThread) imageView.getTag();
            // If the tag's thread wants a different resource, the view now belongs to another page
            // and this bitmap is discarded. A rebind to the same resource still lets this result
            // through.
            if (tag != null && tag.resId != resId) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        // A view with no height yet cannot be measured, so it falls back to
                        // centred fitting.
                        int imageHeight = imageView.getHeight();
                        if (imageHeight > 0) {
                            float ratio = bitmap.getHeight() * 1.0f / bitmap.getWidth();//高宽比
                            float imgViewRatio = imageView.getWidth() * 1.0f / imageView.getHeight();
                            // When the bitmap's height-to-width ratio exceeds the view's
                            // width-to-height ratio, the image is aligned to the end rather than
                            // centred.
                            if (ratio > imgViewRatio) {
                                imageView.setScaleType(ImageView.ScaleType.FIT_END);
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                    // Runs even when decoding returned null, which leaves the view empty.
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Decodes the before and after images for the page at position 5 on a worker thread, then
     * sizes the comparison view and starts its loop on the UI thread.
     */
    final class RestoreImageThread extends Thread {

        private WelcomePagerAdapter.RestoreViewHolder holder;
        private int width;
        private int height;

        public RestoreImageThread(WelcomePagerAdapter.RestoreViewHolder holder, int width, int height) {
            this.holder = holder;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            boolean zh = DeviceUtils.isChineseLocale();
            // Both images are fitted into the same box computed by the layout listener and follow
            // the locale.
            final Bitmap bitmap1 = ImageUtils.decodeResourceFit(zh ? R.drawable.welcome_restore_before_zh : R.drawable.welcome_restore_before, width, height, false);
            final Bitmap bitmap2 = ImageUtils.decodeResourceFit(zh ? R.drawable.welcome_restore_after_zh : R.drawable.welcome_restore_after, width, height, false);
            //统一宽度
            final Bitmap bitmap = ImageUtils.scaleBitmapToWidth(bitmap1, bitmap2.getWidth());
            // View updates and the animator must run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = holder.contractView.getLayoutParams();
                    // The view takes the size of the rescaled first image, whose width matches the
                    // second image's width.
                    lp.width = bitmap.getWidth();
                    lp.height = bitmap.getHeight();
                    // A rebind may have left an animator running on this holder; it is cancelled
                    // and unlisted before a new one starts.
                    cancelAnimator(holder.animator);
                    ValueAnimator animator = holder.contractView.createAnimator(new IVPicConstract.Callback() {

                    });
                    animator.setDuration(2000);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.start();
                    holder.animator = animator;
                    runningAnimators.add(animator);
                    // Both images are passed with the second image's size after the animator has
                    // started.
                    holder.contractView.setImages(bitmap, bitmap2, bitmap2.getWidth(), bitmap2.getHeight());
                }
            });
        }
    }

}
