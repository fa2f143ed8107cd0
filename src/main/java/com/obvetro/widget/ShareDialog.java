/*
 * Builds a full-width share sheet that shows share targets in a grid and reports the tapped
 * AppInfo to shareListener before dismissing. The constructor keeps only those targets from
 * AppUtils.getShareTargets() whose package name is one of four fixed names, appends the caller's
 * extra targets, sorts the list, and picks a column count from its size. PlatformAdapter binds
 * from the sorted shareTargets list and reads the grid's column count to decide which dividers
 * belong to the last row. show() displays the dialog and then chains two layout animations over
 * the grid and the cancel text.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.AppUtils;
import com.obvetro.util.DeviceUtils;
import com.lz.qscanner.R;
import com.lz.qscanner.model.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ShareDialog {
    Dialog dialog;
    /**
     * Optional; when null, tapping a target only dismisses the dialog.
     */
    public OnShareTargetSelectedListener shareListener;
    GridView platformGrid;
    /**
     * Filled and sorted once in the constructor; list position n is grid cell n.
     */
    List<AppInfo> shareTargets = new ArrayList<>();

    public interface OnShareTargetSelectedListener {
        void onShareTargetSelected(AppInfo share);
    }

    final class PlatformAdapter extends BaseAdapter {
        private PlatformAdapter() {
        }

        PlatformAdapter(byte b) {
            this();
        }

        @Override
        public final int getCount() {
            return ShareDialog.this.shareTargets.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            PlatformViewHolder holder;
            // Views are inflated and looked up only when no recycled view is passed in; the holder
            // travels in the view's tag for later reuse.
            if (convertView == null) {
                holder = new PlatformViewHolder();
                convertView = View.inflate(ShareDialog.this.dialog.getContext(), R.layout.gridview_platforms, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.divider = convertView.findViewById(R.id.view_divider);
                convertView.setTag(holder);
            } else {
                holder = (PlatformViewHolder) convertView.getTag();
            }
            final AppInfo info = ShareDialog.this.shareTargets.get(position);
            holder.icon.setImageDrawable(info.icon);
            holder.nameText.setText(info.label);
            // Rebound on every call because a recycled view may now show a different target; info
            // is captured fresh for each call.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (ShareDialog.this.shareListener != null) {
                        ShareDialog.this.shareListener.onShareTargetSelected(info);
                    }
                    ShareDialog.this.dismiss();
                }
            });
            // rest is the size of the last row. For 7 targets in 4 columns, 7 % 4 = 3, so
            // positions 4, 5 and 6 form the last row. For 8 targets the remainder is 0 and is
            // replaced by 4, so positions 4 to 7 form the last row.
            int rest = ShareDialog.this.shareTargets.size() % ShareDialog.this.platformGrid.getNumColumns();
            if (rest == 0) {
                rest = ShareDialog.this.platformGrid.getNumColumns();
            }
            // Both branches set the divider visibility, so a recycled view never keeps the value
            // from its previous position.
            if (position >= ShareDialog.this.shareTargets.size() - rest) {
                holder.divider.setVisibility(8);
            } else {
                holder.divider.setVisibility(0);
            }
            return convertView;
        }
    }

    final class PlatformViewHolder {
        ImageView icon;
        TextView nameText;
        View divider;

        private PlatformViewHolder() {
        }

        PlatformViewHolder(byte b) {
            this();
        }
    }

    public ShareDialog(Context context, AppInfo... extraTargets) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        // Back and outside-touch cancellation are off, so the dialog closes only through the
        // parent click, the cancel text, a target tap or dismiss().
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        Window dialogWindow = this.dialog.getWindow();
        dialogWindow.setGravity(80);
        dialogWindow.setContentView(R.layout.dialog_share_sys);
        dialogWindow.setWindowAnimations(R.style.DialogAnimFromBot);
        dialogWindow.addFlags(524288);
        if (Build.VERSION.SDK_INT >= 19) {
            dialogWindow.addFlags(67108864);
        }
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = DeviceUtils.getScreenWidth();
        // A dimAmount of 0 leaves the content behind the sheet undimmed.
        params.dimAmount = 0.0f;
        dialogWindow.setAttributes(params);
        List<AppInfo> targets = AppUtils.getShareTargets();
        // A target is kept only if its packageName matches one of the four listed names; a null
        // packageName would make equals throw.
        for (int i = 0; i < targets.size(); i++) {
            AppInfo info = targets.get(i);
            if (info.packageName.equals("com.tencent.mm") || info.packageName.equals("com.tencent.mobileqq") || info.packageName.equals("com.android.bluetooth") || info.packageName.equals("com.android.mms")) {
                this.shareTargets.add(info);
            }
        }
        // Extra targets are appended after the filter, so they skip the package-name check.
        this.shareTargets.addAll(Arrays.asList(extraTargets));
        // Sorts by appType ascending, then by label. For example, with two entries of appType 0
        // and one of appType 1, the appType 1 entry goes last and the two others are ordered by
        // label.
        Collections.sort(this.shareTargets, new Comparator<AppInfo>() {
            @Override
            public final int compare(AppInfo self, AppInfo other) {
                int t = self.appType - other.appType;
                if (t > 0) {
                    return 1;
                }
                if (t < 0) {
                    return -1;
                }
                t = self.label.compareTo(other.label);
                if (t > 0) {
                    return 1;
                }
                if (t < 0) {
                    return -1;
                }
                return 0;
            }
        });
        ((RelativeLayout) dialogWindow.findViewById(R.id.rl_parent)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ShareDialog.this.dismiss();
            }
        });
        this.platformGrid = (GridView) dialogWindow.findViewById(R.id.gv_platforms);
        // Column choice: 1 to 3 or 5 to 6 targets give 3 columns, exactly 4 or more than 6 give 4
        // columns, and 0 targets sets 0 columns.
        int num = 4;
        int count = this.shareTargets.size();
        if ((count > 0 && count < 4) || (count > 4 && count <= 6)) {
            num = 3;
        } else if (count != 4 && count <= 6) {
            num = 0;
        }
        this.platformGrid.setNumColumns(num);
        PlatformAdapter driveAdapter = new PlatformAdapter();
        this.platformGrid.setAdapter(driveAdapter);
        TextView cancelText = (TextView) dialogWindow.findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ShareDialog.this.dismiss();
            }
        });
        cancelText.setTextSize(5, 2.4f);
    }

    public final void show() {
        try {
            if (this.dialog != null) {
                this.dialog.show();
                // ta1 has zero duration, so it ends at once and serves only to trigger
                // onAnimationEnd, which installs the visible entry animation.
                TranslateAnimation ta1 = new TranslateAnimation(2, 0.0f, 2, 0.0f, 2, 1.0f, 0, 100.0f);
                ta1.setDuration(0);
                ta1.setRepeatCount(0);
                ta1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        // ta2 moves from a Y value of 100 to 0 over 150 ms with a bounce; the
                        // controller's 0.1 delay staggers each grid child by 0.1 × 150 = 15 ms.
                        TranslateAnimation ta2 = new TranslateAnimation(2, 0.0f, 2, 0.0f, 0, 100.0f, 0, 0.0f);
                        ta2.setDuration(150);
                        ta2.setRepeatCount(0);
                        ta2.setInterpolator(new BounceInterpolator());
                        Window dialogWindow = ShareDialog.this.dialog.getWindow();
                        LayoutAnimationController controller = new LayoutAnimationController(ta2);
                        controller.setOrder(0);
                        controller.setDelay(0.1f);
                        ShareDialog.this.platformGrid.setLayoutAnimation(controller);
                        ((TextView) dialogWindow.findViewById(R.id.tv_cancel)).setAnimation(ta2);
                    }
                });
                // The grid children and the cancel text both get ta1, so both switch to ta2 when
                // it ends.
                GridView platformGrid = (GridView) this.dialog.findViewById(R.id.gv_platforms);
                LayoutAnimationController controller = new LayoutAnimationController(ta1);
                controller.setOrder(0);
                controller.setDelay(0.0f);
                platformGrid.setLayoutAnimation(controller);
                ((TextView) this.dialog.findViewById(R.id.tv_cancel)).setAnimation(ta1);
            }
        } catch (Exception e) {
            // Any failure while showing or starting the animations is printed and otherwise
            // ignored.
            e.printStackTrace();
        }
    }

    public final void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
