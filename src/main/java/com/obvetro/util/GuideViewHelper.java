/*
 * Drives a feature-guide panel. setupLayout binds and styles a layout supplied by the caller once:
 * it sizes the header area from a width and loads per-feature tutorial video URLs from the system
 * parameter map. showGuide then fills that panel for one guide type. It chooses the texts, wires
 * the cancel button to open a video player and the remind-later link to store an opt-out
 * preference, and rebuilds the header with an inflated layout and animation for that type. Both
 * methods share the view references, corner radius and URLs stored on the instance, so setupLayout
 * must run before showGuide; each returns a button so the caller can attach its own handling.
 */
package com.obvetro.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.widget.GuideDialog.GuideType;
import com.obvetro.widget.IVPicConstract;
import com.obvetro.widget.IVSingleShot;
import com.obvetro.widget.RLOcr;
import com.obvetro.widget.RLRoundCorner;
import com.obvetro.widget.VOcrTable;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.PlayVidActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class GuideViewHelper {
    /**
     * Tutorial video URLs for each guide feature, filled from the MENU_GUIDE_VIDEO parameter in
     * setupLayout. The click listeners read these fields when clicked, not when created, and an
     * empty or null URL makes the cancel button do nothing.
     */
    String singleVideoUrl;
    String batchVideoUrl;
    String ocrVideoUrl;
    String excelVideoUrl;
    String restoreVideoUrl;
    String motionVideoUrl;
    /**
     * The panel's own title and description views, bound in setupLayout; showGuide sets their text
     * only at the very end, after the header branches.
     */
    private TextView titleView, descView;
    private TextView nextButton;
    /**
     * Corner radius scaled from the layout width at 20 per 960 px, reused for every rounded shape
     * built in showGuide.
     */
    private float cornerRadius;
    /**
     * Header area whose children showGuide replaces for each guide type; its layout params hold
     * the size that every animation computes its offsets from.
     */
    private RelativeLayout topLayout;
    /**
     * Whole panel; showGuide toggles its visibility and every remind-later listener hides it.
     */
    View rootView;
    /**
     * Secondary button; showGuide gives it a video-playing listener for most types and returns it
     * to the caller.
     */
    TextView cancelButton;

    /**
     * 构建布局
     */
    public TextView setupLayout(View layout, int width) {
        // Stores the root and sizes the header to a 960:500 ratio of the given width. For example,
        // width 1080 gives height 562 (562.5 truncated) and cornerRadius 22.5, while width 960
        // gives 500 and 20. showGuide dereferences every view field assigned here, so this must be
        // called first.
        rootView = layout;
        topLayout = ((RelativeLayout) layout.findViewById(R.id.rl_top));
        ViewGroup.LayoutParams lp = topLayout.getLayoutParams();
        lp.width = width;
        lp.height = (int) (((float) width) / 960 * 500);
        cornerRadius = 1f * width / 960 * 20;
        //处理顶部圆角
        float[] radii = {cornerRadius * 2, cornerRadius * 2, cornerRadius * 2, cornerRadius * 2, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        // The first four radius values are doubled and the last four use cornerRadius, so width
        // 960 gives 40 and 20. This rounded white shape becomes the background of the whole panel.
        GradientDrawable bg = ImageUtils.createRoundedDrawable(0xFFFFFFFF, radii);
        ViewUtil.setBackground(layout, bg);
        titleView = (TextView) layout.findViewById(R.id.tv_title);
        descView = (TextView) layout.findViewById(R.id.tv_desc);
        cancelButton = (TextView) layout.findViewById(R.id.tv_cancel);
        // In the other-package build the cancel button is removed from layout here; among the
        // guide types, only type seven in showGuide makes it visible again.
        if (ScanUtils.isOtherPackage()) {
            cancelButton.setVisibility(View.GONE);
        }
        // Pressed-state selector: solid grey normally, half-transparent grey while pressed, with a
        // 30 dp rounded shape.
        StateListDrawable bgStateList = ImageUtils.createRoundedSelector(0xFFAAAAAA, 0x88AAAAAA, new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed);
        ViewUtil.setBackground(cancelButton, bgStateList);
        nextButton = layout.findViewById(R.id.tv_next);
        // The next button follows the theme colour and shows it at 50% alpha while pressed.
        int color_btn = ThemeColors.getThemeColor();
        StateListDrawable bgStateList2 = ImageUtils.createRoundedSelector(color_btn, ThemeColors.withAlpha(color_btn, 0.5f), new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed);
        ViewUtil.setBackground(nextButton, bgStateList2);
        // Any failure is caught and printed, for example a missing MENU_GUIDE_VIDEO key or
        // malformed JSON. The fields are assigned in order, so a failure midway keeps those set
        // before it, and the rest stay at their previous values (null on a fresh instance).
        try {
            ArrayList<String> list = new ArrayList<>();
            Map<?, ?> result = ScannerApiClient.getInstance().loadSysParams(list, false);
            String notice = (String) result.get("MENU_GUIDE_VIDEO");
            JSONObject jsonObject = new JSONObject(notice);
            singleVideoUrl = JsonHelper.getJsonString(jsonObject, "single");
            batchVideoUrl = JsonHelper.getJsonString(jsonObject, "batch");
            // The OCR URL is nested: imageToText is an object whose adr key holds the address,
            // whereas every other URL is read straight from the top level.
            JSONObject ocr = jsonObject.optJSONObject("imageToText");
            ocrVideoUrl = JsonHelper.getJsonString(ocr, "adr");
            excelVideoUrl = JsonHelper.getJsonString(jsonObject, "imageToExcel");
            restoreVideoUrl = JsonHelper.getJsonString(jsonObject, "photoRestore");
            motionVideoUrl = JsonHelper.getJsonString(jsonObject, "motion");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned so the caller attaches the primary action itself; this helper never sets a
        // listener on the next button.
        return nextButton;
    }

    /**
     * Shows the panel for one GuideType and returns the cancel button. If an activity is given and
     * the stored preference for that type is off, the panel is hidden and nothing else changes.
     * Otherwise the texts, listeners and header content are rebuilt for the type. A listener is
     * replaced only in the matching branch, so a listener set by an earlier call stays on any view
     * the current branch does not touch.
     */
    public TextView showGuide(int guideType, Activity activity) {
        // Made visible first; the opt-out check below may hide it again.
        rootView.setVisibility(View.VISIBLE);
        // The remind-later link is optional in the layout; when it is absent no preference is
        // checked and the guide always shows.
        TextView remindLaterView = rootView.findViewById(R.id.tv_remindLater);
        //检查显示
        if (null != remindLaterView) {
            // Without an activity the link is hidden and preferences are not consulted, so earlier
            // dismissals are ignored.
            if (null == activity) {
                remindLaterView.setVisibility(View.GONE);
            } else {
                if (!ScanUtils.isOtherPackage()) {
                    remindLaterView.setText(R.string.camera_not_show);
                } else {
                    remindLaterView.setText(R.string.camera_not_show_again);
                }
                remindLaterView.setVisibility(View.VISIBLE);
                // Grey text that turns fully transparent while pressed, underlined to look like a
                // link.
                remindLaterView.setTextColor(ImageUtils.createColorStateList(0xFF969696, 0x00969696, android.R.attr.state_pressed));
                remindLaterView.getPaint().setUnderlineText(true);
                // Each flag is true only for the current type with its preference off. Types five,
                // six and seven share KEY_BOL_SHOW_RESTORE, so dismissing any restore guide
                // suppresses all three. The remind-later listeners below write false to these same
                // keys.
                boolean ocrNotShow = guideType == GuideType.typeFour && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_OCR");
                boolean singleNotShow = guideType == GuideType.typeOne && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_SINGLE");
                boolean serialNotShow = guideType == GuideType.typeTwo && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_SERIAL");
                boolean excelNotShow = guideType == GuideType.typeThree && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_EXCEL");
                boolean restoreNotShow = guideType == GuideType.typeFive && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_RESTORE");
                boolean restoreNotShow2 = guideType == GuideType.typeSix && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_RESTORE");
                boolean restoreNotShow3 = guideType == GuideType.typeSeven && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_RESTORE");
                boolean motionNotShow = guideType == GuideType.typeEight && !AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_MOTION");
                if (ocrNotShow || singleNotShow || serialNotShow || excelNotShow || restoreNotShow || restoreNotShow2 || restoreNotShow3 || motionNotShow) {
                    // Early exit: the panel is hidden, and the returned button keeps whatever text
                    // and listener it already had.
                    rootView.setVisibility(View.GONE);
                    return cancelButton;
                }
            }
        }
        // String resource ids chosen per type, applied to the panel's title, description and next
        // button after the header is built.
        int title;
        int desc;
        int button;
        // The locale selects between the zh and en variants of images and sample strings in the
        // header branches below.
        boolean isChinese = DeviceUtils.isChineseLocale();
        if (guideType == GuideType.typeFour) {
            // Opens the OCR tutorial in PlayVidActivity with the URL under the vid_url extra. The
            // launch needs both a non-empty URL and a non-null activity, and
            // overridePendingTransition(0, 0) removes the transition animation. This branch starts
            // the intent from the activity; the later branches use the button's context.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(ocrVideoUrl)) {
                        if (null != activity) {
                            Intent videoIntent = new Intent(activity, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", ocrVideoUrl);
                            activity.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                // Stores the OCR opt-out and hides the panel, so the next call for this type with
                // an activity returns early.
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_OCR", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_ocr_title;
            desc = R.string.guide_ocr_desc;
            button = R.string.guide_ocr_btn;

        } else if (guideType == GuideType.typeOne) {
            // Same launch as the OCR branch, but with the single-shot URL, and the intent is built
            // and started from the button's context. The activity is still required, for the
            // transition override.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(singleVideoUrl)) {
                        if (null != activity) {
                            Context context = cancelButton.getContext();
                            Intent videoIntent = new Intent(context, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", singleVideoUrl);
                            context.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the key that the type-one flag above reads.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_SINGLE", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_singleshot_title;
            desc = R.string.guide_singleshot_desc;
            button = R.string.guide_singleshot_btn;
        } else if (guideType == GuideType.typeTwo) {
            // Plays batchVideoUrl, read from the top-level batch key.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(batchVideoUrl)) {
                        if (null != activity) {
                            Context context = cancelButton.getContext();
                            Intent videoIntent = new Intent(context, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", batchVideoUrl);
                            context.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type two's opt-out is stored under KEY_BOL_SHOW_SERIAL, matching the
                        // serial flag checked above.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_SERIAL", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_serialshot_title;
            desc = R.string.guide_serialshot_desc;
            button = R.string.guide_serialshot_btn;
        } else if (guideType == GuideType.typeThree) {
            // Plays excelVideoUrl, read from the top-level imageToExcel key.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(excelVideoUrl)) {
                        if (null != activity) {
                            Context context = cancelButton.getContext();
                            Intent videoIntent = new Intent(context, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", excelVideoUrl);
                            context.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the Excel opt-out read by the type-three flag.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_EXCEL", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_excel_title;
            desc = R.string.guide_excel_desc;
            button = R.string.guide_excel_btn;

        } else if (guideType == GuideType.typeFive) {
            // Types five and six both play restoreVideoUrl and write the shared restore key; they
            // differ only in the description string.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(restoreVideoUrl)) {
                        if (null != activity) {
                            Context context = cancelButton.getContext();
                            Intent videoIntent = new Intent(context, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", restoreVideoUrl);
                            context.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writing the shared key here also suppresses types six and seven on later
                        // calls.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_RESTORE", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_old_restore_title;
            desc = R.string.guide_old_restore_desc;
            button = R.string.guide_old_restore_btn;

        } else if (guideType == GuideType.typeSix) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(restoreVideoUrl)) {
                        if (null != activity) {
                            Context context = cancelButton.getContext();
                            Intent videoIntent = new Intent(context, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", restoreVideoUrl);
                            context.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_RESTORE", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_old_restore_title;
            desc = R.string.guide_old_restore_desc_two;
            button = R.string.guide_old_restore_btn;

        } else if (guideType == GuideType.typeSeven) {
            // Type seven makes the cancel button visible even in the other-package build and gives
            // it the not-remind label. It sets no click listener here, so the caller handles it
            // through the returned button.
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.guide_old_restore_not_remind);
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Still writes the shared restore key, which hides types five and six on
                        // later calls as well.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_RESTORE", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_old_restore_title_one;
            desc = R.string.guide_old_restore_desc_two;
            button = R.string.guide_old_restore_i_know;

        } else if (guideType == GuideType.typeEight) {
            // Plays motionVideoUrl, read from the top-level motion key.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(motionVideoUrl)) {
                        if (null != activity) {
                            Context context = cancelButton.getContext();
                            Intent videoIntent = new Intent(context, PlayVidActivity.class);
                            videoIntent.putExtra("vid_url", motionVideoUrl);
                            context.startActivity(videoIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }
            });
            if (null != remindLaterView) {
                remindLaterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the motion opt-out read by the type-eight flag.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_MOTION", false);
                        rootView.setVisibility(View.GONE);
                    }
                });
            }
            title = R.string.guide_gif_title;
            desc = R.string.guide_gif_desc;
            button = R.string.guide_gif_btn;
        } else {
            // Any other type sets no listeners and leaves the header as it was.
            title = desc = button = 0;
        }
        // The three restore types share one header, a before/after comparison drawn by
        // IVPicConstract.
        if (guideType == GuideType.typeFive || guideType == GuideType.typeSix || guideType == GuideType.typeSeven) {
            // Clearing first keeps a single inflated header; without it, repeated calls would
            // stack layouts inside topLayout.
            topLayout.removeAllViews();
            View guide = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_old_restore, topLayout, false);
            topLayout.addView(guide);
            RLRoundCorner rlRoundCorner = guide.findViewById(R.id.rlRoundCorner);
            // The first four radius values are cornerRadius and the last four are zero, matching
            // the rounding to the header shape.
            float[] radii1 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            rlRoundCorner.setRadii(radii1);
            //动态效果
            IVPicConstract picContract = rootView.findViewById(R.id.ivPicContract);
            ValueAnimator animator = picContract.createAnimator(new IVPicConstract.Callback() {

            });
            // 2000 ms per pass with two repeats gives three passes, about 6 seconds in all, each
            // restarting from the beginning.
            animator.setDuration(2000);
            animator.setRepeatCount(2);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
            // Images are decoded to fit the header size that setupLayout put into its layout
            // params; a width of 960 gives 960 x 500.
            int picWidth = ((int) topLayout.getLayoutParams().width);
            int picHeight = (int) topLayout.getLayoutParams().height;
            Bitmap before = ImageUtils.decodeResourceFit(isChinese ? R.drawable.camera_restore_before_zh : R.drawable.camera_restore_before_en, picWidth, picHeight, true);
            Bitmap after = ImageUtils.decodeResourceFit(isChinese ? R.drawable.camera_restore_after_zh : R.drawable.camera_restore_after_en, picWidth, picHeight, true);
            // Only the before image is resized to exactly the header size; the after image is
            // passed as decoded.
            Bitmap resize = ImageUtils.resizeBitmap(before, picWidth, picHeight);
            picContract.setImages(resize, after, picWidth, picHeight);
        } else if (guideType == GuideType.typeFour) {
            topLayout.removeAllViews();
            View guide = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_ocr, topLayout, false);
            topLayout.addView(guide);
            RLRoundCorner rlRoundCorner = guide.findViewById(R.id.rlRoundCorner);
            float[] radii1 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            rlRoundCorner.setRadii(radii1);
            TextView contentView = guide.findViewById(R.id.tv_ocrContent);
            // Light grey rounded rectangle behind the typed-out result text.
            ViewUtil.setBackground(contentView, ImageUtils.createRoundRect(0xFFEAEAEA, 0, DeviceUtils.dpToPx(1)));
            // Sample OCR output that the animation reveals character by character.
            String contentStr = guide.getContext().getString(isChinese ? R.string.guide_ocr_content_zh : R.string.guide_ocr_content_en);
            contentView.setText(contentStr);
            // This local titleView is the header's own tv_title and shadows the field; the panel
            // title field is set at the end of the method.
            TextView titleView = guide.findViewById(R.id.tv_title);
            titleView.setText(guide.getContext().getString(isChinese ? R.string.guide_title_zh : R.string.guide_title_en));
            LinearLayout llDialog = guide.findViewById(R.id.ll_dialog);
            RLOcr rlSingleShot = guide.findViewById(R.id.rlSingleShot);
            // The Chinese image is decoded with argument 2 and the English one with 1; the bitmap
            // becomes the header background.
            Bitmap ivImg = isChinese ? ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_zh, 2) : ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_en, 1);
            Drawable ivDrawable = new BitmapDrawable(guide.getContext().getResources(), ivImg);
            ViewUtil.setBackground(rlSingleShot, ivDrawable);
            //动画部分
            ValueAnimator animator = rlSingleShot.createAnimator(new RLOcr.ProgressListener() {
                @Override
                public void onProgress(float value) {
                    if (value >= 0 && value <= 1) {
                        llDialog.setVisibility(View.GONE);
                    } else {
                        llDialog.setVisibility(View.VISIBLE);
                        // This branch relies on value lying in (1, 2] so that count stays within
                        // the string. For example, a 40-character string shows its first 20
                        // characters at value 1.5 and all 40 at 2.
                        int pro = contentStr.length();
                        int count = (int) ((value - 1) * pro);
                        contentView.setText(contentStr.substring(0, count));
                    }
                }
            }, cornerRadius);
            // Same timing as the restore header: three passes of 2000 ms.
            animator.setDuration(2000);
            animator.setRepeatCount(2);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
        } else if (guideType == GuideType.typeThree) {
            topLayout.removeAllViews();
            View guide = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_ocr_table, topLayout, false);
            topLayout.addView(guide);
            RLRoundCorner rlRoundCorner = guide.findViewById(R.id.rlRoundCorner);
            float[] radii1 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            rlRoundCorner.setRadii(radii1);
            // The table view receives the result image and later reveals it by ratio.
            final VOcrTable table = guide.findViewById(R.id.vOcrTable);
            Bitmap tableBitmap = isChinese ? ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_table_res_zh, 1) : ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_table_res_en, 1);
            table.setImage(tableBitmap);
            TextView titleView = guide.findViewById(R.id.tv_title);
            titleView.setText(guide.getContext().getString(isChinese ? R.string.guide_title_ocr_table_zn : R.string.guide_title_ocr_table_en));
            LinearLayout llDialog = guide.findViewById(R.id.ll_dialog);
            RLOcr rlSingleShot = guide.findViewById(R.id.rlSingleShot);
            Bitmap ivImg = isChinese ? ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_table_zh, 1) : ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_table_en, 1);
            Drawable ivDrawable = new BitmapDrawable(guide.getContext().getResources(), ivImg);
            ViewUtil.setBackground(rlSingleShot, ivDrawable);
            //动画部分
            ValueAnimator animator = rlSingleShot.createAnimator(new RLOcr.ProgressListener() {
                @Override
                public void onProgress(float value) {
                    if (value >= 0 && value <= 1) {
                        llDialog.setVisibility(View.GONE);
                    } else {
                        llDialog.setVisibility(View.VISIBLE);
                        table.setRatio(value - 1);
                    }
                }
            }, cornerRadius);
            animator.setDuration(2000);
            animator.setRepeatCount(2);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();

        } else if (guideType == GuideType.typeOne) {
            topLayout.removeAllViews();
            View guide = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_snapshot, topLayout, false);
            topLayout.addView(guide);
            RLRoundCorner rlRoundCorner = guide.findViewById(R.id.rlRoundCorner);
            float[] radii1 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            rlRoundCorner.setRadii(radii1);
            // The two masks share the same rounding: a lighter 0x88 black for the flash phase and
            // a darker 0xAA black behind the result image.
            final View maskView = guide.findViewById(R.id.v_mask);
            float[] radii2 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            final GradientDrawable maskShape = ImageUtils.createRoundedDrawable(0x88000000, radii2);
            ViewUtil.setBackground(maskView, maskShape);
            float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            final GradientDrawable maskDark = ImageUtils.createRoundedDrawable(0xAA000000, radii);
            final ImageView imageView = guide.findViewById(R.id.iv);
            // Result image sized to the header height minus 40 dp, at a 6:8 width-to-height ratio.
            // For example, header height 500 with 40 dp equal to 80 px gives 420 high by 315 wide.
            ViewGroup.LayoutParams imgLp = imageView.getLayoutParams();
            imgLp.height = topLayout.getLayoutParams().height - DeviceUtils.dpToPx(40);
            imgLp.width = (int) (imgLp.height / 8f * 6);
            Bitmap imgBitmap = isChinese ? ImageUtils.decodeResourceSampled(R.drawable.camera_snapshot_res_zh, 1) : ImageUtils.decodeResourceSampled(R.drawable.camera_snapshot_res_en, 1);
            imageView.setImageBitmap(imgBitmap);
            final IVSingleShot singleShot = guide.findViewById(R.id.ivSingleShot);
            // Kept hidden until the third phase of the animation reveals it.
            singleShot.setVisibility(View.INVISIBLE);
            //单拍部分
            Bitmap ivImg = isChinese ? ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_zh, 1) : ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_en, 1);
            Drawable ivDrawable = new BitmapDrawable(guide.getContext().getResources(), ivImg);
            ViewUtil.setBackground(guide, ivDrawable);
            //动画部分
            ValueAnimator animator = ValueAnimator.ofFloat(1, 2, 3, 4, 6, 7);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // The lower bound always holds because values start at 1. Phases: from 1 to 2
                    // the light mask fades in from alpha 0 to 1 with the result hidden, from 2 to
                    // 3 it fades back out, and from 3 to 4 the dark mask, the image and the shot
                    // fade in together at scale 1.1.
                    if (value >= 0 && value <= 4) {
                        if (value <= 2) {
                            imageView.setVisibility(View.GONE);
                            singleShot.setVisibility(View.GONE);
                            ViewUtil.setBackground(maskView, maskShape);
                            maskView.setAlpha(value - 1);
                        } else if (value <= 3) {
                            maskView.setAlpha(3 - value);
                        } else {
                            ViewUtil.setBackground(maskView, maskDark);
                            imageView.setVisibility(View.VISIBLE);
                            singleShot.setVisibility(View.VISIBLE);
                            maskView.setAlpha(value - 3);
                            imageView.setAlpha(value - 3);
                            singleShot.setAlpha(value - 3);
                            singleShot.setScaleX(1.1f);
                            singleShot.setScaleY(1.1f);
                        }
                    } else {
                        // Scale 1.3 minus 0.05 per unit continues from the earlier 1.1: value 4
                        // gives 1.1, 5 gives 1.05 and 6 gives 1.0, so the shot settles at its
                        // natural size.
                        if (value <= 6) {
                            singleShot.setScaleX(1.3f - value * 0.05f);
                            singleShot.setScaleY(1.3f - value * 0.05f);
                        }
                    }
                }
            });
            animator.setDuration(3000);
            animator.setRepeatCount(1);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();

        } else if (guideType == GuideType.typeTwo) {
            topLayout.removeAllViews();
            View guide = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_serial, topLayout, false);
            topLayout.addView(guide);
            RLRoundCorner rlRoundCorner = guide.findViewById(R.id.rlRoundCorner);
            float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            rlRoundCorner.setRadii(radii);
            final View maskView = guide.findViewById(R.id.v_mask);
            float[] radii1 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            final GradientDrawable maskShape = ImageUtils.createRoundedDrawable(0x88000000, radii1);
            ViewUtil.setBackground(maskView, maskShape);
            float[] radii2 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            ImageUtils.createRoundedDrawable(0xAA000000, radii2);
            final ImageView ivOne = guide.findViewById(R.id.iv_one);
            // The three thumbnails, the main image and the PDF image share one size: a fifth of
            // the header width, at 6:8 width to height. For example, width 960 gives 192 x 256.
            ViewGroup.LayoutParams imgLp = ivOne.getLayoutParams();
            imgLp.width = (int) (topLayout.getLayoutParams().width / 5f);
            imgLp.height = (int) (imgLp.width / 6f * 8);
            final ImageView ivTwo = guide.findViewById(R.id.iv_two);
            ViewGroup.LayoutParams imgLpTwo = ivTwo.getLayoutParams();
            imgLpTwo.width = imgLp.width;
            imgLpTwo.height = imgLp.height;
            final ImageView ivThree = guide.findViewById(R.id.iv_three);
            ViewGroup.LayoutParams imgLpThree = ivThree.getLayoutParams();
            imgLpThree.width = imgLp.width;
            imgLpThree.height = imgLp.height;
            final ImageView ivMain = guide.findViewById(R.id.iv);
            ViewGroup.LayoutParams imgLpMain = ivMain.getLayoutParams();
            imgLpMain.width = imgLp.width;
            imgLpMain.height = imgLp.height;
            final ImageView ivPdf = guide.findViewById(R.id.iv_pdf);
            ViewGroup.LayoutParams imgLpPdf = ivPdf.getLayoutParams();
            imgLpPdf.width = imgLp.width;
            imgLpPdf.height = imgLp.height;
            Bitmap ivImg = isChinese ? ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_zh, 1) : ImageUtils.decodeResourceSampled(R.drawable.camera_ocr_en, 1);
            Drawable ivDrawable = new BitmapDrawable(guide.getContext().getResources(), ivImg);
            // The sample image is set as the background of the whole inflated header.
            ViewUtil.setBackground(guide, ivDrawable);
            //动画部分
            ValueAnimator animator = ValueAnimator.ofFloat(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // State for one pass. startMask makes the reset block run only once while value is
                // at most 2; startAniOne makes the combined slide-out start only once in the 10 to
                // 11 segment.
                private boolean startAniOne = false;
                private boolean startMask = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (value <= 2) {
                        // The reset hides every image and reapplies the light mask. Alpha is set
                        // only on this first frame, because later frames at or below 2 skip the
                        // block.
                        if (!startMask) {
                            startAniOne = false;
                            startMask = true;
                            ivOne.setVisibility(View.INVISIBLE);
                            ivTwo.setVisibility(View.INVISIBLE);
                            ivThree.setVisibility(View.INVISIBLE);
                            ivMain.setVisibility(View.INVISIBLE);
                            ivPdf.setVisibility(View.INVISIBLE);
                            ViewUtil.setBackground(maskView, maskShape);
                            maskView.setAlpha(value - 1);
                        }
                    } else if (value <= 3) {
                        startMask = false;
                        maskView.setAlpha(3 - value);
                    } else if (value <= 4) {
                        // Visibility serves as a started flag, so the slide-in is created once
                        // rather than on every frame of the segment.
                        if (ivOne.getVisibility() != View.VISIBLE) {
                            ivOne.setVisibility(View.VISIBLE);
                            // Moves from an absolute offset to the view's own position. The x
                            // offset puts the thumbnail's centre at half the header width in its
                            // parent's coordinates, using getLeft. The y offset starts it higher
                            // by half the header height minus half the thumbnail height, so 500
                            // and 256 give 122 px.
                            TranslateAnimation animOne = new TranslateAnimation(
                                    Animation.ABSOLUTE, topLayout.getLayoutParams().width / 2f - ivOne.getLeft() - imgLp.width / 2f
                                    , Animation.RELATIVE_TO_SELF, 0
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().height / 2f - imgLp.height / 2f)
                                    , Animation.RELATIVE_TO_SELF, 0);
                            animOne.setDuration(416);
                            ivOne.startAnimation(animOne);
                        }
                    } else if (value <= 5) {
                        maskView.setAlpha(value - 4);
                    } else if (value <= 6) {
                        maskView.setAlpha(6 - value);
                    } else if (value <= 7) {
                        if (ivTwo.getVisibility() != View.VISIBLE) {
                            ivTwo.setVisibility(View.VISIBLE);
                            // Thumbnail two moves only vertically, from the same height offset
                            // down to its place.
                            TranslateAnimation animOne = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0
                                    , Animation.RELATIVE_TO_SELF, 0
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().height / 2f - imgLp.height / 2f)
                                    , Animation.RELATIVE_TO_SELF, 0);
                            animOne.setDuration(416);
                            ivTwo.startAnimation(animOne);
                        }
                    } else if (value <= 8) {
                        maskView.setAlpha(value - 7);
                    } else if (value <= 9) {
                        maskView.setAlpha(9 - value);
                    } else if (value <= 10) {
                        if (ivThree.getVisibility() != View.VISIBLE) {
                            ivThree.setVisibility(View.VISIBLE);
                            // Thumbnail three uses ivOne's horizontal offset negated, not an
                            // offset from its own getLeft.
                            TranslateAnimation animOne = new TranslateAnimation(
                                    Animation.ABSOLUTE, -(topLayout.getLayoutParams().width / 2f - ivOne.getLeft() - imgLp.width / 2f)
                                    , Animation.RELATIVE_TO_SELF, 0
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().height / 2f - imgLp.height / 2f)
                                    , Animation.RELATIVE_TO_SELF, 0);
                            animOne.setDuration(416);
                            ivThree.startAnimation(animOne);
                        }
                    } else if (value <= 11) {
                        if (!startAniOne) {
                            startAniOne = true;
                            // Reverse moves: each thumbnail goes from its own position to the
                            // offset it slid in from. No fill-after is set, so each view returns
                            // to its place when its animation ends, which is why the end listener
                            // on the third hides all three.
                            TranslateAnimation animOne = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0
                                    , Animation.ABSOLUTE, (topLayout.getLayoutParams().width / 2f - ivOne.getLeft() - imgLp.width / 2f)
                                    , Animation.RELATIVE_TO_SELF, 0f
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().height / 2f - imgLp.height / 2f));
                            animOne.setDuration(416);
                            ivOne.startAnimation(animOne);
                            TranslateAnimation animTwo = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0
                                    , Animation.ABSOLUTE, 0
                                    , Animation.RELATIVE_TO_SELF, 0f
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().height / 2f - imgLp.height / 2f));
                            animTwo.setDuration(416);
                            ivTwo.startAnimation(animTwo);
                            TranslateAnimation animThree = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().width / 2f - ivOne.getLeft() - imgLp.width / 2f)
                                    , Animation.RELATIVE_TO_SELF, 0f
                                    , Animation.ABSOLUTE, -(topLayout.getLayoutParams().height / 2f - imgLp.height / 2f));
                            animThree.setDuration(416);
                            ivThree.startAnimation(animThree);
                            animThree.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ivOne.setVisibility(View.INVISIBLE);
                                    ivTwo.setVisibility(View.INVISIBLE);
                                    ivThree.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    } else if (value <= 12) {
                        // The main image is shown once, which also hides the thumbnails in case
                        // the slide-out end listener has not run yet. It then fades from alpha 1
                        // at value 11 to 0 at 12.
                        if (ivMain.getVisibility() != View.VISIBLE) {
                            ivMain.setVisibility(View.VISIBLE);
                            ivOne.setVisibility(View.INVISIBLE);
                            ivTwo.setVisibility(View.INVISIBLE);
                            ivThree.setVisibility(View.INVISIBLE);
                        }
                        ivMain.setAlpha(1 - (value - 11));
                    } else if (value <= 13) {
                        if (ivPdf.getVisibility() != View.VISIBLE) {
                            ivPdf.setVisibility(View.VISIBLE);
                        }
                        // The PDF image fades in from alpha 0 at value 12 to 1 at 13.
                        ivPdf.setAlpha(value - 12);
                    }
                }
            });
            animator.setDuration(5000);
            animator.setRepeatCount(0);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
        } else if (guideType == GuideType.typeEight) {
            // The GIF guide header only gets rounded corners; no animation is started for it.
            topLayout.removeAllViews();
            View guide = LayoutInflater.from(rootView.getContext()).inflate(R.layout.dialog_guide_gif, topLayout, false);
            topLayout.addView(guide);
            RLRoundCorner rlRoundCorner = guide.findViewById(R.id.rlRoundCorner);
            float[] radii1 = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            rlRoundCorner.setRadii(radii1);
        }
        // Applied after the branches, so the ids chosen above go to the panel's own title field,
        // description and next button rather than to any view inside the header.
        titleView.setText(title);
        descView.setText(desc);
        nextButton.setText(button);
        return cancelButton;
    }
}
