/*
 * Full-screen dialog for entering or editing a text label with a chosen colour and an optional
 * filled background. onCreate wires the colour group, the background toggle, the cancel and
 * confirm buttons and a touch listener on the root view. onStart then loads either pendingText or
 * an empty default state each time the dialog is shown. Between callbacks, the shared state is
 * currentColor plus the toggle's selected flag, which applyBackgroundState turns into the edit
 * text's text colour and fill. Confirming with non-empty text hands a new TextItem to the
 * listener.
 */
package com.obvetro.widget.picedit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

/**
 * 文字编辑对话框
 */

final public class TextEditDialog extends Dialog implements View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Item to load on the next onStart; it is cleared there after use, so a later show without a
     * new item starts empty.
     */
    private TextItem pendingText;
    private EditText editText;
    /**
     * Colour picked in colorGroup or taken from the loaded item; it is the text colour when the
     * background is off and the fill colour when it is on.
     */
    private int currentColor;
    /**
     * Its selected flag is the on/off state of the filled background, and onClick reads it again
     * when building the confirmed TextItem.
     */
    private View bgToggle;
    private ColorGroup colorGroup;
    private final TextEditListener listener;

    public TextEditDialog(Context context, TextEditListener openListener) {
        super(context, R.style.TextEditDialog);
        setContentView(R.layout.edit_text_dialog);
        this.listener = openListener;
        Window window = getWindow();
        if (null != window) {
            // The window is stretched to fill the screen in both directions instead of wrapping
            // its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorGroup = findViewById(R.id.customColorGroup);
        colorGroup.setOnCheckedChangeListener(this);
        editText = findViewById(R.id.et_text);
        editText.requestFocus();
        // Rounded rectangle with a 10dp radius; applyBackgroundState casts the edit text's
        // background back to GradientDrawable, so it must stay one.
        GradientDrawable gradientDrawable = ImageUtils.createRoundedRectDrawable(0, (float) DeviceUtils.contextDpToPx(getContext(), 10.0F));
        ViewUtil.setBackground(editText, gradientDrawable);
        bgToggle = findViewById(R.id.iv_enable_bg);
        bgToggle.setOnClickListener(this);

        ImageView ivCancel = findViewById(R.id.iv_return);
        ivCancel.setOnClickListener(this);
        ImageView ivOk = findViewById(R.id.iv_ok);
        ivOk.setOnClickListener(this);

        // Any touch on the root view re-opens the soft keyboard; onTouch returns false so the
        // touch is not consumed.
        findViewById(R.id.root_dialog).setOnTouchListener(this);
    }

    /**
     * With the background on, the fill takes currentColor and the text turns black on a white fill
     * and white on any other colour so it stays readable; with it off, the fill is transparent and
     * the text itself takes currentColor.
     */
    private void applyBackgroundState(boolean on) {
        GradientDrawable bg = (GradientDrawable) editText.getBackground();
        if (on) {
            editText.setTextColor(
                    (currentColor == Color.WHITE ? 1 : 0) != 0
                            ? Color.BLACK : Color.WHITE);
            bg.setColor(currentColor);
        } else {
            editText.setTextColor(currentColor);
            bg.setColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        if (pendingText != null) {
            editText.setText(pendingText.text);
            currentColor = pendingText.color;
            // The cursor is moved to the end of existing text; this is skipped for empty text.
            if (!TextUtils.isEmpty(pendingText.text)) {
                editText.setSelection(editText.length());
            }
            bgToggle.setSelected(pendingText.hasBackground);
            applyBackgroundState(pendingText.hasBackground);
            pendingText = null;
        } else {
            editText.setText("");
            currentColor = colorGroup.getCheckColor();
            bgToggle.setSelected(false);
            applyBackgroundState(false);
            // The keyboard opens automatically only for a new, empty entry.
            showKeyboard();
        }
        // The text colour is finally taken from the ColorPalette singleton, after the branch above
        // has set its own, and the colour group is synced to that value.
        editText.setTextColor(ColorPalette.getInstance().getTextColor());
        colorGroup.setCheckColor(editText.getCurrentTextColor());
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_ok) {
            String text = editText.getText().toString();
            // Empty text never reaches the listener, but the dialog is dismissed either way.
            if (!TextUtils.isEmpty(text) && null != listener) {
                listener.onConfirm(new TextItem(text, currentColor, bgToggle.isSelected()));
            }
            dismiss();
        } else if (id == R.id.iv_return) {
            dismiss();
        } else if (id == R.id.iv_enable_bg) {
            boolean newState = !v.isSelected();
            v.setSelected(newState);
            applyBackgroundState(newState);
        }
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // The colour change re-applies the current background state, so the text colour and the
        // fill update together.
        currentColor = colorGroup.getCheckColor();
        applyBackgroundState(bgToggle.isSelected());
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        showKeyboard();
        return false;
    }

    public interface TextEditListener {
        void onConfirm(TextItem textItem);
    }
}
