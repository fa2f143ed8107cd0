/*
 * Builds a full-width dialog listing aspect ratios: an automatic entry, fixed 297:210 and 210:297
 * presets, a row for typing a custom width and height, and any ratios saved in a file. The pending
 * ratio lives in ratioW and ratioH, seeded from preferences. Clicking a row or typing into the
 * input row overwrites them and refreshes rows, so each preset's selected state is recomputed from
 * that pair. Only the OK button writes the pair back to preferences; cancel, an outside touch or
 * back just close the dialog. A long press on a saved row asks for confirmation, then removes it
 * from the list and rewrites the file.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.LabelRegion;

import java.io.File;
import java.util.List;

public final class RatioDialog {
    public Dialog dialog;

    /**
     * Saved ratios, each held as a LabelRegion whose left is the width, top is the height and text
     * is an optional name; stays null if the file read fails, which getItemCount treats as an
     * empty list.
     */
    List<LabelRegion> ratios;
    /**
     * Pending width/height pair shared by the adapter, the input watcher and the OK button; a
     * value of zero or below on either side means the automatic entry.
     */
    float ratioW;
    float ratioH;
    RecyclerView recyclerView;

    public RatioDialog(Context context) {
        try {
            // Any failure here (no file, bad content, wrong type) is caught below and leaves
            // ratios null rather than aborting the dialog.
            ratios = (List<LabelRegion>) FileUtil.readObjectFile(new File(FileUtil.getExternalFilesSubDir(".whratio"), ".whratio"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Seeded from the values the OK button stores, so reopening the dialog shows the last
        // confirmed choice rather than the last clicked one.
        float savedW = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
        float savedH = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");
        ratioW = savedW;
        ratioH = savedH;

        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_whratio);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams params = window.getAttributes();
        // The window is forced to the full screen width; height is left to the layout.
        params.width = DeviceUtils.getScreenWidth();
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        LinearLayout ll = window.findViewById(R.id.ll_parent);
        ViewUtil.setBackground(ll, ImageUtils.createRoundedRectDrawable(0xffffffff, (float) DeviceUtils.dpToPx(10.0f)));

        recyclerView = window.findViewById(R.id.rcv);
        recyclerView.setHasFixedSize(true);
        // Orientation 1 is vertical, and the list is not reversed, so adapter position matches the
        // top-to-bottom row order the adapter relies on.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        recyclerView.addItemDecoration(new RatioDecoration());
        RatioAdapter adapter = new RatioAdapter();
        recyclerView.setAdapter(adapter);

        TextView cancel = window.findViewById(R.id.tv_cancel);
        int cornerRadius = DeviceUtils.dpToPx(20.0f);
        int bg = 0xffafafaf;
        // All eight slots get the same radius, so both buttons share one uniform corner rounding.
        float[] radii = new float[8];
        float radius = cornerRadius;
        radii[0] = radius;
        radii[1] = radius;
        radii[2] = radius;
        radii[3] = radius;
        radii[4] = radius;
        radii[5] = radius;
        radii[6] = radius;
        radii[7] = radius;
        // The pressed state swaps to the same colour at half alpha.
        ViewUtil.setBackground(cancel, ImageUtils.createRoundedSelector(bg, ThemeColors.withAlpha(bg, 0.5f), radii, android.R.attr.state_pressed));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView ok = window.findViewById(R.id.tv_ok);
        bg = ThemeColors.getThemeColor();
        ViewUtil.setBackground(ok, ImageUtils.createRoundedSelector(bg, ThemeColors.withAlpha(bg, 0.5f), radii, android.R.attr.state_pressed));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place the pending pair is persisted; closing the dialog any
                // other way leaves the stored values unchanged.
                AppPrefs.getInstance().putFloat("KEY_FLOAT_RATIO_W", ratioW);
                AppPrefs.getInstance().putFloat("KEY_FLOAT_RATIO_H", ratioH);
                dismiss();
            }
        });
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                // The keyboard is hidden on every dismiss, including OK and cancel.
                InputMethodManager imm = (InputMethodManager) dialog.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The null check and catch make a second dismiss, or a call after the window is
                // gone, a no-op instead of a crash.
                imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    final class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public RatioAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v;
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0:
                    v = inflater.inflate(R.layout.recycler_whratio_ver_auto, parent, false);
                    PresetHolder presetHolder = new PresetHolder(v);
                    holder = presetHolder;
                    // The icon drawable is keyed on state_selected; because setSelected on the row
                    // view propagates to its children, the tick follows the row's selected state
                    // set in onBindViewHolder.
                    StateListDrawable bg = ImageUtils.createDualBitmapSelector(0x00ffffff, ThemeColors.getThemeColor(), R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_selected);
                    presetHolder.autoIcon.setImageDrawable(bg);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.recycler_whratio_ver_ratio, parent, false);
                    holder = new RatioInputHolder(v);
                    break;
                default:
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every preset row gets a fresh click listener on each bind, but the long-click
            // listener is set only for saved rows. A recycled holder can therefore carry a stale
            // long-click listener onto rows 0 to 2, which the position check inside that listener
            // ignores.
            switch (getItemViewType(position)) {
                case 0:
                    PresetHolder presetHolder = (PresetHolder) holder;
                    if (position == 0) {
                        // The automatic entry is selected whenever either side is zero or
                        // negative, which covers the 0/0 pair its click stores.
                        presetHolder.itemView.setSelected(ratioW <= 0 || ratioH <= 0);
                        presetHolder.autoLabel.setText(R.string.whratio_auto);
                    } else if (position == 1) {
                        // The exact float comparison matches the quotient produced when this row
                        // is clicked: 297 / 210 gives 1.4142857. Typing 297 and 210 into the input
                        // row also selects it.
                        presetHolder.itemView.setSelected(ratioH > 0 && ratioW / ratioH == 1.4142857f);
                        presetHolder.autoLabel.setText(R.string.whratio_hori_a);
                    } else if (position == 2) {
                        presetHolder.itemView.setSelected(ratioH > 0 && ratioW / ratioH == 0.7070707f);
                        presetHolder.autoLabel.setText(R.string.whratio_ver_a);
                    } else {
                        // Saved ratios start at position 4, so position 4 maps to index 0 and
                        // position 5 to index 1, after the three presets and the input row.
                        LabelRegion region = ratios.get(position - 3 - 1);
                        presetHolder.itemView.setSelected(ratioH > 0 && ratioW / ratioH == region.left / region.top);

                        String name = region.text;
                        float left = region.left;
                        int left_int = Math.round(left);
                        // Whole widths print without a decimal and others are rounded to two
                        // places. For example, 16 gives "16", 1.456 gives round(145.6) / 100 =
                        // "1.46", and 1.5 gives "1.5". The height below is printed unrounded when
                        // not whole.
                        String str_left = left_int == left ? String.valueOf(left_int) : String.valueOf(Math.round(left * 100) / 100f);
                        float top = region.top;
                        int top_int = Math.round(top);
                        String str_top = top_int == top ? String.valueOf(top_int) : String.valueOf(top);
                        String r = str_left + ":" + str_top;
                        // An unnamed region shows just "16:9", and one named TV shows "TV (16:9)".
                        String finalStr = TextUtils.isEmpty(name) ? r : name + " (" + r + ")";
                        presetHolder.autoLabel.setText(finalStr);
                        presetHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The position is read when the long press happens, not captured
                                // at bind time, so it stays correct after earlier rows have been
                                // removed.
                                int position = recyclerView.getChildAdapterPosition(v);

                                if (position > 3) {
                                    final LabelRegion region = ratios.get(position - 3 - 1);
                                    WarningDialog dialog = new WarningDialog(recyclerView.getContext(), "", recyclerView.getContext().getString(R.string.warning_sure_to_del), recyclerView.getContext().getString(R.string.warning_ok), recyclerView.getContext().getString(R.string.warning_cancel));
                                    dialog.show();
                                    dialog.listener = new WarningDialog.ButtonListener() {
                                        @Override
                                        public void onOk() {
                                            // Removes the region object captured at long-press
                                            // time and rewrites the whole list to the same file
                                            // the constructor reads. The adapter is then told the
                                            // row at that earlier position is gone.
                                            ratios.remove(region);
                                            File file = new File(FileUtil.getExternalFilesSubDir(".whratio"), ".whratio");
                                            FileUtil.writeObjectFile(ratios, file);
                                            RatioAdapter.this.notifyItemRemoved(position);
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    };
                                }
                                // Returning false leaves the long press unconsumed, so on release
                                // Android also runs the click listener and selects that row's
                                // ratio.
                                return false;
                            }
                        });
                    }
                    presetHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The three fixed rows map to hard-coded pairs and any other row reads
                            // its saved region. Row 3 never reaches here because it uses the input
                            // holder, which has no click listener.
                            int position = recyclerView.getChildAdapterPosition(v);

                            float w = 0;
                            float h = 0;
                            if (position == 1) {
                                w = 297;
                                h = 210;
                            } else if (position == 2) {
                                w = 210;
                                h = 297;
                            } else if (position == 0) {
                                w = 0;
                                h = 0;
                            } else {
                                LabelRegion region = ratios.get(position - 3 - 1);
                                w = region.left;
                                h = region.top;
                            }
                            ratioW = w;
                            ratioH = h;
                            // A full refresh rebinds every row, including the input row, which
                            // then shows the newly chosen pair or empty fields for automatic.
                            notifyDataSetChanged();
                        }
                    });
                    break;
                case 1:
                    RatioInputHolder ratioInputHolder = (RatioInputHolder) holder;
                    // The old watcher is detached before setText so that filling the fields
                    // programmatically does not fire it. Otherwise the watcher would overwrite the
                    // pair and trigger further row refreshes while binding.
                    if (ratioInputHolder.watcher != null) {
                        ratioInputHolder.widthInput.removeTextChangedListener(ratioInputHolder.watcher);
                        ratioInputHolder.heightInput.removeTextChangedListener(ratioInputHolder.watcher);
                    }
                    if (ratioW <= 0 || ratioH <= 0) {
                        ratioInputHolder.widthInput.setText("");
                        ratioInputHolder.heightInput.setText("");
                    } else {
                        int w = Math.round(ratioW);
                        // Uses the same formatting as the saved-row labels: two-decimal rounding
                        // for the width and the raw value for the height when either is not whole.
                        String text = w == ratioW ? String.valueOf(w) : String.valueOf(Math.round(ratioW * 100) / 100f);
                        ratioInputHolder.widthInput.setText(text);
                        ratioInputHolder.widthInput.setSelection(text.length());
                        int h = Math.round(ratioH);
                        text = h == ratioH ? String.valueOf(h) : String.valueOf(ratioH);
                        ratioInputHolder.heightInput.setText(text);
                        ratioInputHolder.heightInput.setSelection(text.length());
                    }
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                // Looks up the live input holder at position 3 instead of
                                // capturing the bound one, so the fields it reads are those
                                // currently on screen.
                                RatioInputHolder ratioInputHolder = (RatioInputHolder) recyclerView.findViewHolderForAdapterPosition(3);
                                if (ratioInputHolder != null) {
                                    String strW = ratioInputHolder.widthInput.getText().toString();
                                    String strH = ratioInputHolder.heightInput.getText().toString();
                                    // An empty or non-numeric field makes Float.valueOf throw, so
                                    // the catch below skips the update and the previous pair stays
                                    // in place until both fields parse.
                                    float w = Float.valueOf(strW);
                                    float h = Float.valueOf(strH);
                                    // Zero or negative input is normalised to 0/0, which the
                                    // automatic row treats as selected.
                                    if (w <= 0 || h <= 0) {
                                        ratioW = 0;
                                        ratioH = 0;
                                    } else {
                                        ratioW = w;
                                        ratioH = h;
                                    }
                                    ratioInputHolder.widthInput.setSelection(strW.length());
                                    ratioInputHolder.heightInput.setSelection(strH.length());
                                    // Refresh the visible preset rows so their selection follows the typed ratio
                                    LinearLayoutManager mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
                                    int first = mgr.findFirstVisibleItemPosition();
                                    int last = mgr.findLastVisibleItemPosition();
                                    for (int i = first; i <= last; i++) {
                                        // Row 3 is skipped so the field being typed in is not
                                        // rebound. A rebind would reset its text and cursor
                                        // mid-edit.
                                        if (i != 3) {
                                            notifyItemChanged(i);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    ratioInputHolder.widthInput.addTextChangedListener(watcher);
                    ratioInputHolder.heightInput.addTextChangedListener(watcher);
                    ratioInputHolder.watcher = watcher;
                    break;
                default:
                    break;
            }
        }

        // Rows 0-2 are the fixed presets, row 3 is the custom input, saved ratios follow.
        @Override
        public int getItemViewType(int position) {
            return position == 3 ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            // The four fixed rows (three presets plus the input row) are always present, so with
            // no saved ratios the count is 4.
            return (ratios == null ? 0 : ratios.size()) + 4;
        }

        final class PresetHolder extends RecyclerView.ViewHolder {
            private TextView autoLabel;
            private ImageView autoIcon;

            private PresetHolder(View v) {
                super(v);
                autoLabel = v.findViewById(R.id.tv_auto);
                autoIcon = v.findViewById(R.id.iv_auto);
            }
        }

        final class RatioInputHolder extends RecyclerView.ViewHolder {
            private EditText widthInput;
            private EditText heightInput;
            private TextWatcher watcher;

            private RatioInputHolder(View v) {
                super(v);
                widthInput = v.findViewById(R.id.et_w);
                heightInput = v.findViewById(R.id.et_h);
            }
        }
    }

    public final class RatioDecoration extends RecyclerView.ItemDecoration {
        /**
         * Each divider line is inset 20dp from both the left and right edges of its row.
         */
        private final int inset = DeviceUtils.dpToPx(20.0f);

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            int childCount = parent.getChildCount();
            // Draws a 1px faint line along the bottom edge of every attached child except the last
            // one. Since only attached children are walked, the last visible row has no divider
            // even when more rows lie below it.
            for (int i = 0; i < childCount; i++) {
                if (i != childCount - 1) {
                    View child = parent.getChildAt(i);
                    // A new Paint is created for every line on every draw pass.
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.parseColor("#11000000"));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);

                    int right = child.getRight() - inset;
                    int bottom = child.getBottom();
                    float line = bottom;
                    c.drawLine(child.getLeft() + inset, line, right, line, paint);
                }
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Zero offsets mean the divider is drawn over the bottom pixel row of each child
            // rather than in a gap between rows.
            outRect.set(0, 0, 0, 0);
        }
    }
}
