/*
 * Shows a near-full-screen themed list of languages with radio-style markers and returns the
 * chosen values when OK is pressed. Two parallel lists drive it: options supplies the labels the
 * adapter displays, and items supplies the values stored in selected at the same position, so they
 * must line up index for index. The selected list is shared by the click handler, the adapter,
 * which redraws markers from it, and the OK callback. Cancel only dismisses and reports nothing.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import java.util.ArrayList;
import java.util.List;

public final class LanguageDialog {
    /**
     * Public because the class has no show method of its own; callers show the dialog through this
     * field.
     */
    public Dialog dialog;
    /**
     * Holds values from items, not labels from options; when the caller passes a non-empty list,
     * this is that same list object, so every change made here is visible to the caller.
     */
    List<String> selected;
    public SelectListener selectListener;
    LanguageAdapter adapter;
    /**
     * Set to false in the constructor, which sends clicks down the single-choice branch; when
     * true, a click toggles the value instead.
     */
    boolean multiSelect;
    List<String> items;
    private List<String> options;

    public interface SelectListener {
        void onSelected(List<String> languages);
    }

    public LanguageDialog(Context context, List<String> selected, List<String> options,
                          final List<String> items, String title) {
        this.selected = new ArrayList();
        this.multiSelect = false;
        this.items = items;
        // selected must not be null; an empty list leaves the fresh ArrayList in place.
        if (selected.size() > 0) {
            this.selected = selected;
            // Keep only the first preselected entry
            if (this.selected != null && this.selected.size() > 1) {
                // Trims from the end in place, so a caller's [en, fr, de] becomes [en].
                while (this.selected.size() > 1) {
                    this.selected.remove(this.selected.size() - 1);
                }
            }
        }
        this.dialog = new Dialog(context, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        Window window = this.dialog.getWindow();
        window.setContentView(R.layout.dialog_language);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
        // Screen size minus 40dp in width and minus 80dp in height, so the list nearly fills the
        // screen.
        params.height = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(80);
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        LinearLayout parent = (LinearLayout) window.findViewById(R.id.ll_parent);
        ViewUtil.setBackground(parent, ImageUtils.createRoundedRectDrawable(
                Color.WHITE, DeviceUtils.dpToPx(10)));
        TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        ListView lvMenu = (ListView) window.findViewById(R.id.lv_menu);
        this.options = new ArrayList();
        // Copied one element at a time, so later changes to the caller's options list never reach
        // the adapter.
        for (int i = 0; i < options.size(); i++) {
            this.options.add(options.get(i));
        }
        this.adapter = new LanguageAdapter(this.options, context);
        lvMenu.setAdapter(this.adapter);
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // The selection logic sits inside this check, so without a listener a click
                // neither changes the selection nor redraws.
                if (LanguageDialog.this.selectListener != null) {
                    // The value comes from items at the clicked position, while the row label came
                    // from options, so items must be at least as long as options.
                    String select = (String) items.get(position);
                    if (LanguageDialog.this.multiSelect) {
                        if (LanguageDialog.this.selected.contains(select)) {
                            LanguageDialog.this.selected.remove(select);
                        } else {
                            // Multi-select inserts new values at index 0, so the most recent pick
                            // comes first.
                            LanguageDialog.this.selected.add(0, select);
                        }
                    } else {
                        // Single choice replaces the whole list; for example, with [en], tapping
                        // fr leaves [fr].
                        LanguageDialog.this.selected.clear();
                        LanguageDialog.this.selected.add(select);
                    }
                    // Every visible row redraws its marker from the updated selection.
                    LanguageDialog.this.adapter.notifyDataSetChanged();
                }
            }
        });
        TextView cancel = (TextView) window.findViewById(R.id.tv_cancel);
        float radius = DeviceUtils.dpToPx(20);
        int pressColor = ThemeColors.withAlpha(-5263441, 0.5f);
        float[] radiusArray = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ViewUtil.setBackground(cancel, ImageUtils.createRoundedSelector(
                -5263441, pressColor, radiusArray, android.R.attr.state_pressed));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not restore the earlier selection; taps made while the dialog was
                // open stay in the list, which may be the caller's own.
                LanguageDialog.this.dismiss();
            }
        });
        TextView ok = (TextView) window.findViewById(R.id.tv_ok);
        int themeColor = ThemeColors.getThemeColor();
        pressColor = ThemeColors.withAlpha(themeColor, 0.5f);
        ViewUtil.setBackground(ok, ImageUtils.createRoundedSelector(
                themeColor, pressColor, radiusArray, android.R.attr.state_pressed));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then passes the live selected list itself to the listener.
                LanguageDialog.this.dismiss();
                if (LanguageDialog.this.selectListener != null) {
                    LanguageDialog.this.selectListener.onSelected(LanguageDialog.this.selected);
                }
            }
        });
        boolean isHigDensity = DeviceUtils.isHighDensity();
        tvTitle.setTextSize(isHigDensity ? 15 : 17);
        cancel.setTextSize(isHigDensity ? 14 : 16);
        ok.setTextSize(isHigDensity ? 14 : 16);
    }

    public void dismiss() {
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays the copied options but reads the outer items and selected fields to choose each
     * row's marker.
     */
    final class LanguageAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;

        final class LanguageViewHolder {
            TextView label;
            LinearLayout layout;
            RelativeLayout selectLayout;
            View selectView;

            private LanguageViewHolder() {
            }
        }

        private LanguageAdapter(List<String> items, Context context) {
            this.items = items;
            this.context = context;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled rows reuse the holder stored in the view tag, so findViewById runs only when a
         * row is first inflated.
         */
        public View getView(int index, View view, ViewGroup parent) {
            LanguageViewHolder viewHolder;
            if (view == null) {
                viewHolder = new LanguageViewHolder();
                view = View.inflate(this.context, R.layout.listview_language, null);
                viewHolder.label = (TextView) view.findViewById(R.id.tv_menu);
                viewHolder.layout = (LinearLayout) view.findViewById(R.id.ll_parent);
                viewHolder.selectLayout = (RelativeLayout) view.findViewById(R.id.rl_select);
                viewHolder.selectView = view.findViewById(R.id.view_select);
                view.setTag(viewHolder);
            } else {
                viewHolder = (LanguageViewHolder) view.getTag();
            }
            // The label comes from options; the value used for the selection check below comes
            // from items at the same index.
            String item = (String) this.items.get(index);
            viewHolder.label.setText(item);
            StateListDrawable lld = ImageUtils.createPressedColorSelector(
                    0xffffff, 0x11000000);
            ViewUtil.setBackground(viewHolder.layout, lld);
            String type = (String) LanguageDialog.this.items.get(index);
            // Selected rows get a theme-coloured ring around a filled theme-coloured dot; other
            // rows get a ring in a fixed border colour with a differently coloured dot.
            if (LanguageDialog.this.selected.contains(type)) {
                int themeColor = ThemeColors.getThemeColor();
                GradientDrawable gd = ImageUtils.createStrokedCircle(
                        themeColor, DeviceUtils.dpToPx(1));
                ViewUtil.setBackground(viewHolder.selectLayout, gd);
                GradientDrawable cd = ImageUtils.createCircleDrawable(themeColor);
                ViewUtil.setBackground(viewHolder.selectView, cd);
            } else {
                int borderColor = -5000269;
                GradientDrawable gd = ImageUtils.createStrokedCircle(
                        borderColor, DeviceUtils.dpToPx(1));
                ViewUtil.setBackground(viewHolder.selectLayout, gd);
                GradientDrawable cd = ImageUtils.createCircleDrawable(0xffffff);
                ViewUtil.setBackground(viewHolder.selectView, cd);
            }
            boolean isHigDensity = DeviceUtils.isHighDensity();
            // Labels shrink on high-density screens, to 13.5sp from 15.5sp.
            viewHolder.label.setTextSize(isHigDensity ? 13.5f : 15.5f);
            return view;
        }
    }
}
