/*
 * Builds the settings screen: a themed title bar, a vertical list of rounded rows and, for
 * logged-in users only, a logout button. Rows 0–2 are switches backed by AppPrefs values, and rows
 * 3 onward open a colour picker, an about screen or a background task; a sixth row appears only
 * for one specific account phone number. Switch changes are written to AppPrefs when the switch
 * changes. The password row launches PSWActivity with request code 0, and onActivityResult rebinds
 * that row afterwards. On leaving, onBackPressed compares the auto-sync flag with its value at
 * construction and starts HandleService if sync was turned on.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScanUtilsTask;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToggleButton;
import com.obvetro.widget.DialogSelectColor;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.service.HandleService;

import java.util.ArrayList;

/**
 * Handles clicks on the back area and the logout button; row clicks are handled by listeners that
 * the adapter sets while binding.
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;

    /**
     * Theme colour read once in onCreate; it paints the page background and the status bar, and it
     * gives the switches their on colour when their holders are created.
     */
    private int themeColor;
    private LinearLayout parentLayout;
    private RelativeLayout titleLayout;
    private SettingsAdapter adapter;
    /**
     * Auto-sync flag as it stood when this activity object was constructed, before any toggling
     * here; onBackPressed compares it with the current value.
     */
    private boolean autoSyncAtStart = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        themeColor = ThemeColors.getThemeColor();
        parentLayout = ((LinearLayout) findViewById(R.id.ll_parent));
        parentLayout.setBackgroundColor(themeColor);

        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // The boolean returned by setStatusBarColor picks the title bar height: 35 dp when it
        // returns true, 50 dp otherwise.
        if (DeviceUtils.setStatusBarColor(this, themeColor)) {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backBtn = (ImageView) findViewById(R.id.iv_back);

        ScanUtils.styleTitleBar(titleLayout, titleView, backBtn);

        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        // Spacing between rows comes from the decoration rather than from item margins, so the row
        // layouts need no padding of their own.
        ItemSpacingDecoration decoration = new ItemSpacingDecoration();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);

        TextView exit = ((TextView) findViewById(R.id.tv_exit));
        // The logout button exists only for a logged-in session; otherwise it is GONE and gets no
        // click listener, so the tv_exit branch in onClick cannot fire.
        boolean logined = AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED");
        if (!logined) {
            exit.setVisibility(View.GONE);
        } else {
            exit.setVisibility(View.VISIBLE);
            exit.getPaint().setFakeBoldText(true);
            exit.setOnClickListener(this);

            // White text that becomes a mostly transparent white while pressed.
            ColorStateList tc = ImageUtils.createColorStateList(0xFFFFFFFF, 0x22FFFFFF, android.R.attr.state_pressed);
            exit.setTextColor(tc);

            int themeSub = ViewUtil.getColor(R.color.themeSub);
            // Pill-shaped background with a 40 dp corner radius: the themeSub colour normally, and
            // the same colour at 0.2 alpha while pressed.
            StateListDrawable bg = ImageUtils.createRoundedSelector(themeSub, ThemeColors.withAlpha(themeSub, 0.2F), new float[]{DeviceUtils.dpToPx(40.0F)}, android.R.attr.state_pressed);
            ViewUtil.setBackground(exit, bg);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_back) {
            this.onBackPressed();
        } else if (id == R.id.tv_exit) {
            // Logout asks for confirmation first; nothing is cleared unless OK is pressed, and
            // onCancel does nothing.
            WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_logout_hint), getString(R.string.warning_ok), getString(R.string.warning_cancel));
            dialog.show();
            dialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    //清除登录状态
                    AppPrefs.getInstance().putString("KEY_STR_USERID", "");
                    // Together with the emptied user id above, these two flags put the stored
                    // state back to logged out.
                    AppPrefs.getInstance().putBoolean("KEY_BOL_LOGINED", false);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                    Intent mainActivity = new Intent(SetActivity.this, CameraActivity.class);
                    // CLEAR_TOP returns to an existing CameraActivity in the task and removes the
                    // activities above it, instead of stacking a new one; there is no transition
                    // animation, and then this screen finishes.
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivity);
                    overridePendingTransition(0, 0);
                    finish();
                }

                @Override
                public void onCancel() {
                }
            };

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is used only for the PSWActivity launches from the password row. The
        // switch was flipped before that screen opened. Rebinding row 2 re-reads KEY_STR_PWD_LOCK,
        // so the switch ends up matching the stored password whatever happened on that screen.
        if (requestCode == 0) {
            adapter.notifyItemChanged(2);
        }
    }

    public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first row gets 30 dp above and 15 dp below, and every other row gets only 15 dp
            // below, so the list starts 30 dp down and rows sit 15 dp apart.
            int position = parent.getChildAdapterPosition(view);
            parent.getAdapter().getItemCount();
            if (position == 0) {
                int spacing30 = DeviceUtils.dpToPx(30.0F);
                int spacing15 = DeviceUtils.dpToPx(15.0F);
                outRect.set(0, spacing30, 0, spacing15);
            } else {
                int spacing15 = DeviceUtils.dpToPx(15.0F);
                outRect.set(0, 0, 0, spacing15);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs first; the sync check after it only starts services, so it
        // does not depend on the activity still being shown.
        super.onBackPressed();
        boolean autoSyncAtEnd = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");

        // Only an off-to-on change triggers work. For example, false at construction and true now
        // starts HandleService twice, with "type" extras 1 and then 4. Turning sync off, or
        // leaving it unchanged, starts nothing.
        if (!autoSyncAtStart && autoSyncAtEnd) {
            Intent scan = new Intent(this, HandleService.class);
            scan.putExtra("type", 1);
            this.startService(scan);

            Intent sync = new Intent(this, HandleService.class);
            sync.putExtra("type", 4);
            this.startService(sync);
        }
    }

    /**
     * Supplies the settings rows. Each position maps to a fixed row, so getItemCount,
     * getItemViewType and onBindViewHolder must agree on the same numbering.
     */
    final class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Account loaded once in the constructor; if it is null, the list stays at five rows.
         */
        private UserInfo account;
        private int contentWidth;

        public SettingsAdapter() {
            contentWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0F);
            ArrayList<String> errList = new ArrayList<>();
            // loadAccount runs synchronously on construction, with a fresh error list and false; a
            // null result is handled by getItemCount.
            account = ScannerApiClient.getInstance().loadAccount(errList, false);
        }

        @Override
        public final int getItemCount() {
            // Six rows only when the loaded account's phone number equals this exact string, which
            // adds the position 5 row. Otherwise there are five, and a null account also gives
            // five.
            if (account != null && "+8613000000000".equals(account.phoneNumber)) {
                return 6;
            }
            return 5;
        }

        @Override
        public final int getItemViewType(int position) {
            // Positions 0–2 are switch rows (type 0) and positions 3–5 are arrow rows (type 1);
            // onBindViewHolder relies on the same split when it casts holders.
            switch (position) {
                case 0:
                case 1:
                case 2:
                    //自动同步，开启后文件夹，默认密码锁定文件
                    return 0;
                case 3:
                case 4:
                case 5:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    View inflate1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_set_syn, parent, false);
                    ToggleViewHolder toggleViewHolder = new ToggleViewHolder(inflate1);
                    // Switch row: translucent white rounded background with a 40 dp radius, and
                    // the toggle's on colour is the theme colour at 125/255 alpha (about 49%).
                    GradientDrawable bg1 = ImageUtils.createRoundedRectDrawable(0xEEFFFFFF, (float) DeviceUtils.dpToPx(40.0F));
                    ViewUtil.setBackground(toggleViewHolder.itemView, bg1);

                    toggleViewHolder.toggleButton.setBgOnColor(ThemeColors.withAlpha(themeColor, 125 / 255F));

                    // The toggle's geometry is rewritten here, sized by density: 40×23 dp on
                    // high-density screens and 43×25 dp otherwise.
                    boolean isHighDensity = DeviceUtils.isHighDensity();
                    toggleViewHolder.toggleButton.width = DeviceUtils.contextDpToPx(toggleViewHolder.toggleButton.context, isHighDensity ? 40 : 43);
                    toggleViewHolder.toggleButton.height = DeviceUtils.contextDpToPx(toggleViewHolder.toggleButton.context, isHighDensity ? 23 : 25);
                    // onX and offX are the thumb centre at each end of the track, half the height
                    // in from the edge. If the size comes out as 120×69 px, onX = 120 − 34.5 =
                    // 85.5 and offX = 34.5. thumbX starts at the end that matches the current
                    // checked state.
                    toggleViewHolder.toggleButton.onX = toggleViewHolder.toggleButton.width - toggleViewHolder.toggleButton.height / 2f;
                    toggleViewHolder.toggleButton.offX = toggleViewHolder.toggleButton.height / 2f;
                    toggleViewHolder.toggleButton.thumbX = toggleViewHolder.toggleButton.checked ?
                            toggleViewHolder.toggleButton.onX : toggleViewHolder.toggleButton.offX;
                    // bgRect covers the whole track; innerRect is the same rectangle shrunk by
                    // inset on every side. invalidate() redraws the toggle with the new geometry.
                    toggleViewHolder.toggleButton.bgRect = new RectF(0, 0, toggleViewHolder.toggleButton.width, toggleViewHolder.toggleButton.height);
                    toggleViewHolder.toggleButton.innerRect = new RectF(toggleViewHolder.toggleButton.inset, toggleViewHolder.toggleButton.inset,
                            toggleViewHolder.toggleButton.width - toggleViewHolder.toggleButton.inset, toggleViewHolder.toggleButton.height - toggleViewHolder.toggleButton.inset);
                    toggleViewHolder.toggleButton.invalidate();

                    return toggleViewHolder;

                case 1:
                    View inflate2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_set_color, parent, false);
                    ArrowViewHolder holder = new ArrowViewHolder(inflate2);
                    GradientDrawable bg2 = ImageUtils.createRoundedRectDrawable(0xEEFFFFFF, (float) DeviceUtils.dpToPx(40.0F));
                    ViewUtil.setBackground(holder.itemView, bg2);
                    // Arrow row: the same rounded background, and the arrow icon gets a
                    // pressed-state selector built from R.drawable.next.
                    StateListDrawable sd = ImageUtils.createPressedBitmapSelector(175, R.drawable.next);
                    holder.arrowView.setImageDrawable(sd);

                    return holder;
            }
            return null;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding goes by position, not view type, so these cases must match getItemViewType,
            // or the holder casts fail.
            switch (position) {
                case 0:
                case 1:
                case 2: {
                    //自动同步，开启后文件夹，默认密码锁定文件
                    ToggleViewHolder holder2 = (ToggleViewHolder) holder;
                    // Each of the three positions sets the title, the initial checked state read
                    // from AppPrefs and an 18 dp square icon to the left of the title.
                    int titleRes = 0;
                    boolean checked = false;

                    if (position == 0) {
                        titleRes = R.string.set_auto_syn_to_cloud;
                        checked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");

                        Drawable ic = ViewUtil.getDrawable(R.drawable.set_sync);
                        int icw = DeviceUtils.dpToPx(18.0F);
                        ic.setBounds(0, 0, icw, icw);
                        holder2.titleView.setCompoundDrawables(ic, null, null, null);
                    }

                    if (position == 1) {
                        titleRes = R.string.set_open_fold_first;
                        checked = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");

                        Drawable ic = ViewUtil.getDrawable(R.drawable.set_folder);
                        int icw = DeviceUtils.dpToPx(18.0F);
                        ic.setBounds(0, 0, icw, icw);
                        holder2.titleView.setCompoundDrawables(ic, null, null, null);
                    }

                    if (position == 2) {
                        titleRes = R.string.set_pwd;
                        // The lock switch has no flag of its own: it counts as on whenever a
                        // non-empty password string is stored.
                        checked = !TextUtils.isEmpty(AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));

                        Drawable ic = ViewUtil.getDrawable(R.drawable.set_lock);
                        int icw = DeviceUtils.dpToPx(18.0F);
                        ic.setBounds(0, 0, icw, icw);
                        holder2.titleView.setCompoundDrawables(ic, null, null, null);
                    }

                    holder2.titleView.setText(titleRes);
                    holder2.toggleButton.setChecked(checked, false);

                    // The listener finds its row from the view hierarchy instead of capturing
                    // position, so it stays correct after the holder is recycled to another
                    // position.
                    holder2.toggleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Walks up from the clicked toggle through its ancestors until it
                            // reaches a view whose id is ll_parent, then treats that view as the
                            // RecyclerView child whose adapter position it needs.
                            View swipeLayout = null;

                            View swt = v;
                            do {
                                if (swt.getParent() != null) {
                                    swipeLayout = (View) swt.getParent();
                                    swt = swipeLayout;
                                }
                            } while (swipeLayout != null && swipeLayout.getId() != R.id.ll_parent);

                            if (swipeLayout != null) {
                                int position = recyclerView.getChildAdapterPosition(swipeLayout);
                                // A negative position, such as NO_POSITION (-1) for a view that is
                                // not a bound row, means the click is ignored.
                                if (position >= 0) {
                                    final ToggleViewHolder holder = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

                                    if (holder != null) {
                                        if (position == 0) {
                                            // Auto-sync: a notice dialog appears first, with text
                                            // that depends on the current state. The switch and
                                            // the stored flag flip together only in onOk, so
                                            // leaving the dialog any other way changes nothing.
                                            final boolean autoSync = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
                                            String hint = getString(autoSync ? R.string.warning_syn_close_hint : R.string.warning_syn_open_hint);
                                            WarningDialog synNoticeDialog = new WarningDialog(SetActivity.this, "", hint, getString(R.string.warning_i_know), "");
                                            synNoticeDialog.show();
                                            synNoticeDialog.listener = new WarningDialog.ButtonListener() {
                                                @Override
                                                public void onOk() {
                                                    holder.toggleButton.setChecked(!autoSync, true);
                                                    AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", !autoSync);
                                                }

                                                @Override
                                                public void onCancel() {
                                                }
                                            };
                                        }

                                        // Open-folder-first flips at once without confirmation:
                                        // the switch moves to the new state and the inverted flag
                                        // is stored.
                                        if (position == 1) {
                                            boolean enabled = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                                            holder.toggleButton.setChecked(!enabled, true);
                                            AppPrefs.getInstance().putBoolean("KEY_BOL_OPEN_FOLD_FIRST", !enabled);
                                        }

                                        if (position == 2) {
                                            // The switch flips before PSWActivity opens, and the
                                            // stored password decides the final state when
                                            // onActivityResult rebinds row 2. EXTRA_INT_TYPE is 3
                                            // when a password already exists and 1 when none does;
                                            // both use request code 0.
                                            final boolean enabled = !TextUtils.isEmpty(AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));
                                            holder.toggleButton.setChecked(!enabled, true);
                                            if (enabled) {
                                                //判断是否已经设置密码锁
                                                Intent gesturePSW = new Intent(SetActivity.this, PSWActivity.class);
                                                gesturePSW.putExtra("EXTRA_INT_TYPE", 3);
                                                startActivityForResult(gesturePSW, 0);
                                            } else {
                                                Intent gesturePSWA = new Intent(SetActivity.this, PSWActivity.class);
                                                gesturePSWA.putExtra("EXTRA_INT_TYPE", 1);
                                                startActivityForResult(gesturePSWA, 0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    break;
                }

                case 3:
                case 4:
                case 5: {
                    ArrowViewHolder holder2 = (ArrowViewHolder) holder;
                    if (position == 3) {
                        holder2.titleView.setText(R.string.set_color);
                        Drawable ic = ViewUtil.getDrawable(R.drawable.set_theme);
                        int icw = DeviceUtils.dpToPx(18.0F);
                        ic.setBounds(0, 0, icw, icw);
                        holder2.titleView.setCompoundDrawables(ic, null, null, null);
                        holder2.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Theme picker: the inner dialog is shown only if it exists, and
                                // an exception while showing it is printed rather than thrown; the
                                // colour listener is attached after the show call.
                                DialogSelectColor selectColor = new DialogSelectColor(SetActivity.this);
                                try {
                                    if (selectColor.dialog != null) {
                                        selectColor.dialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                selectColor.colorListener = new DialogSelectColor.OnColorSelectedListener() {
                                    @Override
                                    public void onColorSelected(int color) {
                                        // A chosen colour repaints this screen in place: the page,
                                        // the title bar and the status bar.
                                        parentLayout.setBackgroundColor(color);
                                        titleLayout.setBackgroundColor(color);
                                        DeviceUtils.setStatusBarColor(SetActivity.this, color);

                                        // Each switch row that currently has a holder gets the new
                                        // on colour at 125/255 alpha and is set back to its stored
                                        // state, with false as the second argument, so the toggle
                                        // redraws in the new colour; rows without a holder are
                                        // skipped.
                                        ToggleViewHolder toggleViewHolder = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                                        if (toggleViewHolder != null) {
                                            toggleViewHolder.toggleButton.setBgOnColor(ThemeColors.withAlpha(color, 125 / 255F));

                                            boolean checked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
                                            toggleViewHolder.toggleButton.setChecked(checked, false);
                                        }

                                        toggleViewHolder = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
                                        if (toggleViewHolder != null) {
                                            toggleViewHolder.toggleButton.setBgOnColor(ThemeColors.withAlpha(color, 125 / 255F));

                                            boolean checked = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                                            toggleViewHolder.toggleButton.setChecked(checked, false);
                                        }

                                        toggleViewHolder = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(2);
                                        if (toggleViewHolder != null) {
                                            toggleViewHolder.toggleButton.setBgOnColor(ThemeColors.withAlpha(color, 125 / 255F));

                                            boolean checked = !TextUtils.isEmpty(AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));
                                            toggleViewHolder.toggleButton.setChecked(checked, false);
                                        }

                                        // Sent after the local repaint; nothing in this activity
                                        // stores the chosen colour.
                                        Intent i = new Intent("ACTION_SKIN_CHANGE");
                                        SetActivity.this.sendBroadcast(i);
                                    }
                                };
                            }
                        });
                    }

                    if (position == 4) {
                        holder2.titleView.setText(R.string.wo_about);
                        Drawable ic = ViewUtil.getDrawable(R.drawable.wo_about);
                        int icw = DeviceUtils.dpToPx(18.0F);
                        ic.setBounds(0, 0, icw, icw);
                        holder2.titleView.setCompoundDrawables(ic, null, null, null);
                        holder2.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the about screen on top of this one, without a request
                                // code.
                                Intent about = new Intent(SetActivity.this, AboutActivity.class);
                                startActivity(about);
                            }
                        });
                    }

                    if (position == 5) {
                        holder2.titleView.setText(R.string.set_error);
                        Drawable ic = ViewUtil.getDrawable(R.drawable.wo_about);
                        int icw = DeviceUtils.dpToPx(18.0F);
                        ic.setBounds(0, 0, icw, icw);
                        holder2.titleView.setCompoundDrawables(ic, null, null, null);
                        holder2.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The last row, present only for the matching account, shows a
                                // LoadingDialog and starts a ScanUtilsTask that receives both the
                                // activity and that dialog.
                                LoadingDialog dialog = new LoadingDialog(SetActivity.this, true, true);
                                dialog.show();
                                new ScanUtilsTask(SetActivity.this, dialog).start();
                            }
                        });
                    }
                    break;
                }
            }
        }

        /**
         * Holder for switch rows at positions 0–2; its views are looked up once when the holder is
         * created.
         */
        final class ToggleViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private CustomToggleButton toggleButton;

            private ToggleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                toggleButton = (CustomToggleButton) itemView.findViewById(R.id.customToggleButton);
            }
        }

        /**
         * Holder for arrow rows at positions 3–5; arrowView receives the pressed-state selector in
         * onCreateViewHolder.
         */
        final class ArrowViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView arrowView;

            private ArrowViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                arrowView = (ImageView) itemView.findViewById(R.id.iv_next);
            }
        }

    }
}
