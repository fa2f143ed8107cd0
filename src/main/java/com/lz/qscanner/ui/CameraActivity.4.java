package com.lz.qscanner.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.BubblePositioner;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.UpdateManager;
import com.obvetro.util.pay.OrderFrom;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.RatioDialog;
import com.obvetro.widget.RemoveWatermarkDialog;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.slider.PagerSlider;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both action strings carry the class name as a prefix, so they cannot collide with actions
     * from other classes.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";
    public static final String ACTION_INTO_CAMERA = CameraActivity.class.getName() + ".ACTION_INTO_CAMERA";
    private CutMask cutMask;
    ThumbnailAdapter thumbnailAdapter;
    private CameraHandler handler;
    private RelativeLayout rootLayout;
    private PagerSlider pagerSlider;
    LinearLayout cardLayout;
    LinearLayout cardHintLayout;
    private Camera.Parameters cameraParameters;
    BubblePositioner autoCropTask;
    TextView emptyView;
    View captureHintView;
    LinearLayout moreSetLayout;
    private LinearLayout autoSnapshotLayout;
    RecyclerView filterList;
    private TextView autoSnapshotHintText;
    ImageView moreSetButton;
    ImageView filterButton;
    private TextView autoSnapShotText;
    private TextView cropText;
    private CategoryAdapter cardAdapter;
    private CategoryAdapter cardSelect8;
    private CategoryAdapter cardSelect9;
    private UpdateManager activityHelper;
    private ProgressDialog loadingDialog2;
    private Camera camera;
    /**
     * Starts at 2, which is off in the tv_flash cycle.
     */
    private int flashMode = 2;
    /**
     * 0 means back and 1 means front, the same values as Camera.CameraInfo.facing.
     */
    private int cameraDirection = 0;
    /**
     * The in-memory list behind the thumbnail adapter. Every clear path empties it after removing
     * the rows from FileDao.
     */
    List<ScanProcess> photos = new ArrayList<>();
    /**
     * Passed on as the folder id to FolderActivity and PuzzleActivity.
     */
    int dirId = 0;
    /**
     * Reset to false whenever a different camera is opened.
     */
    private boolean previewReady = false;
    /**
     * Set back to true by dismissAutoCropTask when the task is kept.
     */
    boolean isAutoFocus = true;

    /**
     * Both overrides add nothing. One only calls super, and the other leaves outRect as it came
     * in.
     */
    public final class NoOpItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void a(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.a(canvas, parent, state);
        }

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {}
    }

    /**
     * Dispatches on the clicked view id. Every case either returns or breaks, and nothing runs
     * after the switch, so the two exits are equivalent.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // 0 is sent as selectCount to mean no limit on how many pictures are picked.
        int noLimit = 0;
        switch (id) {
            case com.lz.qscanner.R.id.iv_delete:
                {
                    WarningDialog warningDialog = new WarningDialog(this, "",
                            getString(com.lz.qscanner.R.string.warning_remove_all_pic),
                            getString(com.lz.qscanner.R.string.warning_ok),
                            getString(com.lz.qscanner.R.string.warning_cancel));
                    warningDialog.show();
                    warningDialog.listener = new WarningDialog.OnClickListener() {
                        @Override
                        public final void onConfirm() {
                            FileDao dao = new FileDao(CameraActivity.this);
                            dao.open();
                            // Goes through deleteAll, unlike the workspace clear in the more menu,
                            // which deletes only the processId values held in photos.
                            dao.deleteAll();
                            dao.close();
                            // The database is cleared before the in-memory list so both are empty
                            // before the adapter is told to redraw.
                            CameraActivity.this.photos.clear();
                            CameraActivity.this.thumbnailAdapter.touchAdapter.notifyDataChanged();
                            CameraActivity.this.emptyView.setVisibility(View.VISIBLE);
                            // Passing false keeps the autoCropTask reference and turns isAutoFocus
                            // back on once the task is dismissed.
                            CameraActivity.dismissAutoCropTask(CameraActivity.this, false);
                            CameraActivity.updateAutoCropWidgetStatus(CameraActivity.this);
                        }

                        @Override
                        public final void onCancel() {}
                    };
                    break;
                }
            case com.lz.qscanner.R.id.iv_dir:
                {
                    Intent intent = new Intent(this, FolderActivity.class);
                    intent.putExtra("EXTRA_INT_PARENTID", dirId);
                    startActivity(intent);
                    return;
                }
            case com.lz.qscanner.R.id.iv_filter:
                {
                    // Hide path: slide up by the list's own height and set GONE only when the
                    // animation ends, so the slide stays visible. The listener is attached after
                    // start(), and the end callback comes on a later frame.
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
                        // Modes 7, 8 and 9 are the card modes. The card hint comes back when the
                        // panel closes, unless the card type list is already showing.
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
                    // Made visible right away. The slide starts at -height, so the list enters
                    // from above.
                    this.filterList.setVisibility(View.VISIBLE);
                    // The filter list and the more-settings panel are kept mutually exclusive. The
                    // card hint is also hidden while either panel is open.
                    if (this.moreSetLayout.getVisibility() == View.VISIBLE) {
                        moreSetButton.performClick();
                    }
                    if (cardHintLayout.getVisibility() == View.VISIBLE) {
                        cardHintLayout.setVisibility(View.GONE);
                    }
                    return;
                }
            case com.lz.qscanner.R.id.iv_moreSet:
                {
                    if (this.moreSetLayout.getVisibility() == View.VISIBLE) {
                        LinearLayout moreSetLayout = this.moreSetLayout;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(moreSetLayout, "translationY",
                                new float[]{0.0F, -moreSetLayout.getHeight()});
                        animator.setInterpolator(new LinearInterpolator());
                        animator.setDuration(100L);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public final void onAnimationEnd(Animator animator) {
                                CameraActivity.this.moreSetLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public final void onAnimationCancel(Animator animator) {}

                            @Override
                            public final void onAnimationRepeat(Animator animator) {}

                            @Override
                            public final void onAnimationStart(Animator animator) {}
                        });
                        // Turns the more-settings button back from 180 to 0 degrees, the reverse
                        // of the opening rotation.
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
                    LinearLayout moreSetLayout = this.moreSetLayout;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(moreSetLayout, "translationY",
                            new float[]{-moreSetLayout.getHeight(), 0.0F});
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(100L);
                    animator.start();
                    this.moreSetLayout.setVisibility(View.VISIBLE);
                    ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0F, 180.0F});
                    animator2.setInterpolator(new LinearInterpolator());
                    animator2.setDuration(100L);
                    animator2.start();
                    // Opening one panel closes the other through performClick, so the other panel
                    // runs its own hide animation and resets its button rotation. This cannot
                    // loop: the hide branches never call performClick, so each call ends in a
                    // hide.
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
                    // Open panels are closed first, each through its own button, so their
                    // animations and rotation stay consistent.
                    if (this.moreSetLayout.getVisibility() == View.VISIBLE) {
                        moreSetButton.performClick();
                    }
                    if (filterList.getVisibility() == View.VISIBLE) {
                        filterButton.performClick();
                    }
                    int selectedPosition = pagerSlider.getSelectedPosition();
                    // Mode 0 cannot take a picture from the album. A hint is shown and no album is
                    // opened.
                    if (selectedPosition == 0) {
                        new WarningDialog(this, "", getString(com.lz.qscanner.R.string.warning_hint_click_idphoto),
                                getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                        return;
                    }
                    // card modes need a chosen card type before picking from the album
                    if (selectedPosition == 7) {
                        CategoryAdapter cardAdapter = this.cardAdapter;
                        // A missing adapter counts the same as no choice made. selectedIndex == -1
                        // means no card type is selected.
                        if (cardAdapter == null || cardAdapter != null && cardAdapter.selectedIndex == -1) {
                            new WarningDialog(this, "",
                                    getString(com.lz.qscanner.R.string.warning_hint_choose_card_type),
                                    getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                            return;
                        }
                    }
                    if (selectedPosition == 8) {
                        CategoryAdapter cardSelect8 = this.cardSelect8;
                        if (cardSelect8 == null || cardSelect8 != null && cardSelect8.selectedIndex == -1) {
                            new WarningDialog(this, "",
                                    getString(com.lz.qscanner.R.string.warning_hint_choose_card_type),
                                    getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                            return;
                        }
                    }
                    if (selectedPosition == 9) {
                        CategoryAdapter cardSelect9 = this.cardSelect9;
                        if (cardSelect9 == null || cardSelect9 != null && cardSelect9.selectedIndex == -1) {
                            new WarningDialog(this, "",
                                    getString(com.lz.qscanner.R.string.warning_hint_choose_card_type),
                                    getString(com.lz.qscanner.R.string.warning_i_know), "").show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, AlbumActivity.class);
                    // selectCount is 1 (single pick) for every mode except 1, 2, 5, 6, 7, 8 and 9,
                    // which get noLimit (0, no cap). For example, position 3 sends 1 and position
                    // 5 sends 0. Position 0 never gets here because it returned above.
                    intent.putExtra("selectCount",
                            selectedPosition != 5 && selectedPosition != 6 && selectedPosition != 7
                            && selectedPosition != 8 && selectedPosition != 9 && selectedPosition != 2
                            && selectedPosition != 1 ? 1 : noLimit);
                    // Request code 1 identifies the album result when it comes back.
                    startActivityForResult(intent, 1);
                    break;
                }
            case com.lz.qscanner.R.id.ll_more:
                {
                    dismissMoreBubble(true);
                    if (this.moreSetLayout.getVisibility() == View.VISIBLE) {
                        moreSetButton.performClick();
                    }
                    if (filterList.getVisibility() == View.VISIBLE) {
                        filterButton.performClick();
                    }
                    // Titles and icons are parallel lists in the same order, and icon 0 marks the
                    // cancel row. The click switch below matches on these string resource ids, so
                    // the two must stay in step.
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
                    CompleteDialog completeDialog = new CompleteDialog(this, titles, icons);
                    completeDialog.listener = new CompleteDialog.OnItemClickListener() {
                        @Override
                        public final void onItemClick(int itemId) {
                            // index is the loop counter for the puzzle id list below.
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
                                        clearDialog.listener = new WarningDialog.OnClickListener() {
                                            @Override
                                            public final void onConfirm() {
                                                FileDao dao = new FileDao(CameraActivity.this);
                                                dao.open();
                                                // Each photo's processId is deleted one by one under
                                                // a single open/close of the dao.
                                                for (int i = 0; i < CameraActivity.this.photos.size(); i++) {
                                                    dao.deleteById(((ScanProcess) CameraActivity.this.photos.get(i)).processId);
                                                }
                                                dao.close();
                                                CameraActivity.this.photos.clear();
                                                CameraActivity.this.thumbnailAdapter.touchAdapter.notifyDataChanged();
                                                // photos was cleared just above, so the empty view
                                                // always ends up VISIBLE here.
                                                CameraActivity.this.emptyView.setVisibility(CameraActivity.this.photos.size() <= 0
                                                        ? View.VISIBLE : View.GONE);
                                                CameraActivity.dismissAutoCropTask(CameraActivity.this, false);
                                                CameraActivity.updateAutoCropWidgetStatus(CameraActivity.this);
                                            }

                                            @Override
                                            public final void onCancel() {}
                                        };
                                        break;
                                    }
                                case com.lz.qscanner.R.string.complete_jigsaw:
                                    {
                                        // Ids follow the order of photos. With no photos, an empty
                                        // list is still sent to PuzzleActivity.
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
                                        // Request code 4. The Runnable does the actual save.
                                        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                                                "android.permission.WRITE_EXTERNAL_STORAGE"};
                                        PermissionHelper.request(CameraActivity.this, 4, null, new Runnable() {
                                            @Override
                                            public final void run() {
                                                // Both answers to the watermark dialog lead to the
                                                // same saveAllToAlbum call. The dialog only adds a
                                                // prompt in front of the save.
                                                if (ScanUtils.isWatermarkEnabled()) {
                                                    RemoveWatermarkDialog watermarkDialog = new RemoveWatermarkDialog(CameraActivity.this);
                                                    watermarkDialog.show();
                                                    watermarkDialog.listener = new RemoveWatermarkDialog.Listener() {
                                                        @Override
                                                        public final void onPositive() {
                                                            CameraActivity.saveAllToAlbum(CameraActivity.this);
                                                        }

                                                        @Override
                                                        public final void onNegative() {
                                                            CameraActivity.saveAllToAlbum(CameraActivity.this);
                                                        }
                                                    };
                                                    return;
                                                }
                                                CameraActivity.saveAllToAlbum(CameraActivity.this);
                                            }
                                        }, null, permissions);
                                        return;
                                    }
                                case com.lz.qscanner.R.string.complete_share:
                                    {
                                        // Same parallel-list rule as the menu above: share titles
                                        // and icons stay in one order, with cancel last and icon
                                        // 0.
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
                                        shareDialog.listener = new ShareDialog2.OnShareListener() {
                                            @Override
                                            public final void onShare(int shareId, ShareDialog2.ShareSettings settings, String fileName) {
                                                // position is the loop counter for the PDF id list
                                                // below.
                                                int position = 0;
                                                switch (shareId) {
                                                    case com.lz.qscanner.R.string.share_as_pdf:
                                                        {
                                                            Intent intent = new Intent(CameraActivity.this,
                                                                    PdfActivity.class);
                                                            ArrayList<Integer> selectIds = new ArrayList<>();
                                                            for (; position < CameraActivity.this.photos.size(); position++) {
                                                                selectIds.add(Integer.valueOf(((ScanProcess) CameraActivity.this.photos.get(position)).processId));
                                                            }
                                                            intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS",
                                                                    selectIds);
                                                            // Quality and file name go as plain strings. The
                                                            // quality is the enum name, so the receiver can turn
                                                            // it back with valueOf.
                                                            intent.putExtra("EXTRA_STR_QUALITY", settings.quality.name());
                                                            intent.putExtra("EXTRA_STR_FILE_NAME", fileName);
                                                            CameraActivity.this.startActivity(intent);
                                                            break;
                                                        }
                                                    case com.lz.qscanner.R.string.share_as_pic:
                                                    case com.lz.qscanner.R.string.share_as_zip:
                                                        // The loading dialog is shown before the emptiness
                                                        // check. On the empty path it is dismissed below;
                                                        // otherwise it stays up while the handler works
                                                        // through message 9.
                                                        CameraActivity.this.loadingDialog2.setMessage(CameraActivity.this.getString(com.lz.qscanner.R.string.camera_preparing));
                                                        CameraActivity.this.loadingDialog2.show();
                                                        if (CameraActivity.this.photos != null
                                                                && CameraActivity.this.photos.size() > 0) {
                                                            // what = 9 carries the export request. The bundle
                                                            // keys are position (starts at 0), quality and
                                                            // process, both as enum names, and name. obj starts
                                                            // as a new empty list.
                                                            Message message = CameraActivity.this.handler.obtainMessage();
                                                            message.what = 9;
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("position", 0);
                                                            bundle.putString("quality", settings.quality.name());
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
                                                        // With no photos, nothing is posted to the handler.
                                                        // The user gets a toast and the loading dialog is
                                                        // closed.
                                                        CustomToast.showToast(CameraActivity.this.getString(com.lz.qscanner.R.string.customtoast_no_pic));
                                                        CameraActivity.this.loadingDialog2.dismiss();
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
                    int selectedPosition = pagerSlider.getSelectedPosition();
                    // The card type list exists only for the card modes 7, 8 and 9. Opening it
                    // replaces the hint.
                    if (selectedPosition == 7 || selectedPosition == 8 || selectedPosition == 9) {
                        cardHintLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        refreshCardTypeList();
                    }
                    return;
                }
            case com.lz.qscanner.R.id.rl_vip:
                {
                    Intent intent = new Intent(this, MemberActivity.class);
                    // The order origin is passed by enum name.
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", OrderFrom.SELF_RECHARGE.name());
                    startActivity(intent);
                    return;
                }
            case com.lz.qscanner.R.id.rl_wo:
                startActivity(new Intent(this, WoActivity.class));
                return;
            case com.lz.qscanner.R.id.tv_autoSnapShot:
                // The view's selected state is the on/off flag. It is saved under
                // KEY_BOL_SNAPSHOT_AUTO so the choice survives restarts.
                if (view.isSelected()) {
                    view.setSelected(false);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_SNAPSHOT_AUTO", false);
                    autoSnapshotLayout.setVisibility(View.GONE);
                    CustomToast.showToast(getString(com.lz.qscanner.R.string.customtoast_takepic_manual_open));
                    return;
                }
                view.setSelected(true);
                autoSnapshotLayout.setVisibility(View.VISIBLE);
                // While auto snapshot is on, the manual capture hint is hidden and the searching
                // text is shown instead.
                captureHintView.setVisibility(View.GONE);
                autoSnapshotHintText.setText(com.lz.qscanner.R.string.camera_searching_doc);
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
                try {
                    // Scans the cameras for the first one facing the other way (facing 1 = front,
                    // 0 = back). If none exists, the loop ends with nothing changed.
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    int numberOfCameras = Camera.getNumberOfCameras();
                    for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                        Camera.getCameraInfo(cameraId, info);
                        if (cameraDirection == 0) {
                            if (info.facing == 1) {
                                AppPrefs.getInstance().putString("KEY_STR_CAMERA_DIRECTION", AppPrefs.CameraDirection.Front.name());
                                // The current camera is released before Camera.open, so two
                                // devices are never held at once.
                                releaseCamera();
                                camera = Camera.open(cameraId);
                                cameraDirection = 1;
                                previewReady = false;
                                // The cached parameters belong to the old camera. They are
                                // cleared, along with previewReady, before setupPreview runs for
                                // the new one.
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
                // Toggles auto crop. The cut mask is shown only while it is on, and the state is
                // saved under KEY_BOL_CROP_AUTO.
                view.setSelected(!view.isSelected());
                cutMask.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
                AppPrefs.getInstance().putBoolean("KEY_BOL_CROP_AUTO", view.isSelected());
                CustomToast.showToast(getString(view.isSelected() ? com.lz.qscanner.R.string.customtoast_crop_auto_open
                        : com.lz.qscanner.R.string.customtoast_crop_manual_open));
                // turning auto crop off also turns auto snapshot off
                if (!view.isSelected() && autoSnapShotText.isSelected()) {
                    autoSnapShotText.setSelected(false);
                    autoSnapshotLayout.setVisibility(View.GONE);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_SNAPSHOT_AUTO", false);
                    return;
                }
                break;
            case com.lz.qscanner.R.id.tv_flash:
                // cycles auto (0) -> on (1) -> off (2) -> auto
                try {
                    // If camera is null, camera.getParameters() throws and the catch only prints
                    // it, so flashMode has already moved but nothing is applied. A mode outside
                    // 0..2 is left as is, but the icon is still refreshed.
                    int mode = this.flashMode;
                    if (mode != 0) {
                        if (mode != 1) {
                            if (mode == 2) {
                                this.flashMode = 0;
                                // Parameters are read fresh from the camera on each press rather
                                // than taken from cameraParameters.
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
                    // The dialog is shown only when RatioDialog has built one. Any exception from
                    // show() is printed and ignored.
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
     * drops the reference, leaving isAutoFocus untouched. With clear == false it keeps the
     * reference and sets isAutoFocus back to true.
     */
    static void dismissAutoCropTask(CameraActivity activity, boolean clear) {
        BubblePositioner autoCropTask = activity.autoCropTask;
        if (autoCropTask != null) {
            autoCropTask.dismiss(activity);
            if (clear) {
                activity.autoCropTask = null;
                return;
            }
            activity.isAutoFocus = true;
        }
    }
}
