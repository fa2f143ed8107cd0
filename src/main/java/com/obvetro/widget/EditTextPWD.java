/*
 * Draws a fixed row of maxLength circular cells as a password field over an EditText whose own
 * text is never painted, since onDraw does not call super.onDraw. Each draw recomputes cellWidth
 * from the view width, then paints rings in borderColor, then placeholder dots, and finally dots
 * and rings in textColor for each typed character, so typed content appears only as filled cells.
 */
package com.obvetro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.util.ThemeColors;
import com.lz.qscanner.R;

public class EditTextPWD extends EditText {
    // 密码长度 默认4位
    private int maxLength = 4;
    // 边框颜色 默认灰色
    private int borderColor = Color.parseColor("#d1d2d6");
    // 边框宽度 默认1dp
    private int borderWidth = 1;
    // 内边距 默认0
    private int innerPadding = 0;
    // 占位点颜色 默认灰色
    private int placeholderColor = borderColor;
    // 单元格间距 默认1dp
    private int cellSpacing = 1;
    // 输入文字颜色 默认主题色
    private int textColor = ThemeColors.getThemeColor();
    // 圆点半径 默认6dp
    private int dotRadius = 6;
    // 每个单元格的宽度
    private int cellWidth;
    // 每个单元格的边框半径
    private int outerRadius = 25;
    private Paint paint;

    public EditTextPWD(Context context) {
        this(context, null);
    }

    public EditTextPWD(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        // 获取自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordView);
        // Attribute values come back in pixels from getDimension; the defaults are the dp field
        // values converted by dpToPx, while innerPadding defaults to 0 px.
        cellSpacing = (int) typedArray.getDimension(R.styleable.PasswordView_cellSpacing, dpToPx(cellSpacing));
        dotRadius = (int) typedArray.getDimension(R.styleable.PasswordView_dotRadius, dpToPx(dotRadius));
        borderWidth = (int) typedArray.getDimension(R.styleable.PasswordView_borderWidth, dpToPx(borderWidth));
        innerPadding = (int) typedArray.getDimension(R.styleable.PasswordView_innerPadding, 0);
        borderColor = typedArray.getColor(R.styleable.PasswordView_borderColor, borderColor);
        placeholderColor = typedArray.getColor(R.styleable.PasswordView_placeholderColor, placeholderColor);
        textColor = typedArray.getColor(R.styleable.PasswordView_textColor, textColor);
        typedArray.recycle();


        // A hidden text password type with no cursor, so the keyboard edits the text while only
        // the circles show progress; input length is not limited here.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setCursorVisible(false);
    }

    private int dpToPx(int dp) {
        // The float result is truncated by the cast, so fractional pixels are dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 计算每个单元格的宽度
        cellWidth = (getWidth() - (maxLength - 1) * cellSpacing) / maxLength;

        // 绘制边框
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        RectF borderRect = new RectF(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);


        // 绘制每个单元格的边框
        for (int i = 0; i < maxLength; i++) {
            // With a 400 px width, 3 px spacing and maxLength 4, cellWidth is (400 - 9) / 4 = 97,
            // so cell 1 starts at 100 and its centre is 100 + 48 + borderWidth.
            int left = i * cellWidth + i * cellSpacing; // 考虑间距
            // outerRadius is a raw pixel value, not converted from dp like the other sizes.
            canvas.drawCircle(left + cellWidth / 2 + borderWidth, getHeight() / 2, outerRadius, paint);
        }

        // 绘制默认的占位图
        drawPlaceholders(canvas);

        // 绘制输入的点或文字
        drawInputDots(canvas);
    }

    /**
     * Runs after the rings so the placeholder dots sit on top; drawInputDots later paints over
     * them with the same radius.
     */
    private void drawPlaceholders(Canvas canvas) {
        paint.setColor(placeholderColor);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < maxLength; i++) {
            int left = i * cellWidth + i * cellSpacing; // 考虑间距
            canvas.drawCircle(left + cellWidth / 2 + borderWidth, getHeight() / 2, dotRadius, paint);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    private void drawInputDots(Canvas canvas) {
        int textLength = getText().length();

        // Text longer than maxLength is still kept in the field, but only the first maxLength
        // cells are marked.
        if (textLength > maxLength) {
            textLength = maxLength;
        }

        // 绘制输入的点点
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < textLength; i++) {
            int left = i * cellWidth + i * cellSpacing;
            canvas.drawCircle(left + cellWidth / 2 + borderWidth, getHeight() / 2, dotRadius, paint);
        }

        // 绘制已输入位置的外圈

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        RectF borderRect = new RectF(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);

        // 绘制每个单元格的边框
        for (int i = 0; i < textLength; i++) {
            int left = i * cellWidth + i * cellSpacing; // 考虑间距
            // Rings for typed positions are redrawn in textColor over the borderColor rings from
            // onDraw, highlighting filled cells.
            canvas.drawCircle(left + cellWidth / 2 + borderWidth, getHeight() / 2, outerRadius, paint);
        }
    }
}
