/*
 * Shows a handwritten signature pad under a themed title bar, with a close button that wipes the
 * drawing and an OK button that saves it as a PNG. The saved file's absolute path goes back to the
 * caller in the "path" extra with RESULT_OK, or RESULT_CANCELED is set if saving throws; in both
 * cases the screen then finishes.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.GestureSignatureView;
import com.lz.qscanner.R;

import java.io.File;

/**
 * 描述：手写签名界面
 */

public class SignActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Drawing surface; onClick resets its path, cache canvas and signed flag directly to clear it.
     */
    private GestureSignatureView signatureView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // As on the settings screen, a true result from setStatusBarColor gives a 35 dp title bar,
        // otherwise 50 dp.
        boolean s = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
        ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
        if (s) {
            layoutParams.height = DeviceUtils.dpToPx(35.0F);
        } else {
            layoutParams.height = DeviceUtils.dpToPx(50.0F);
        }
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backBtn = (ImageView) findViewById(R.id.iv_back);

        ScanUtils.styleTitleBar(titleLayout, titleView, backBtn);

        ImageView closeBtn = (ImageView) findViewById(R.id.iv_close);
        // Both buttons use black-tinted selectors that become lighter while pressed, with the same
        // bitmap for both states.
        closeBtn.setImageDrawable(ImageUtils.createDualBitmapSelector(0xFF000000, 0x88000000, R.drawable.camera_close, R.drawable.camera_close, android.R.attr.state_pressed));
        closeBtn.setOnClickListener(this);

        ImageView okBtn = (ImageView) findViewById(R.id.iv_ok);
        okBtn.setImageDrawable(ImageUtils.createDualBitmapSelector(0xFF000000, 0x22000000, R.drawable.sign_ok, R.drawable.sign_ok, android.R.attr.state_pressed));
        okBtn.setOnClickListener(this);

        signatureView = (GestureSignatureView) findViewById(R.id.gestureSignatureView);
        // Light grey rounded background with a 5 dp corner radius behind the pad.
        GradientDrawable bg = ImageUtils.createRoundedRectDrawable(0xFFEFEFF4, (float) DeviceUtils.dpToPx(5.0F));
        ViewUtil.setBackground(signatureView, bg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            // Clear the drawn signature
            if (signatureView.cacheCanvas != null) {
                // Clearing needs the cache canvas, so nothing happens until the view has created
                // it. It resets the signed flag and the path, erases the bitmap to transparent
                // with CLEAR mode, then redraws.
                signatureView.isSigned = false;
                signatureView.path.reset();
                signatureView.cacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                signatureView.invalidate();
            }
        } else if (id == R.id.iv_ok) {
            // Each save creates a new file in the .sign subdirectory, named by the current time in
            // milliseconds, so earlier signatures are not overwritten.
            File file = new File(FileUtil.getExternalFilesSubDir(".sign"), System.currentTimeMillis() + ".png");
            try {
                signatureView.save(file.getAbsolutePath());
                // The result reuses the intent that started this activity, so its original extras
                // go back along with "path".
                Intent intent = getIntent();
                intent.putExtra("path", file.getAbsolutePath());
                setResult(RESULT_OK, intent);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
                e.printStackTrace();
            }
            // Finishes after either result, so the caller always gets a result.
            finish();
        } else if (id == R.id.ll_back) {
            SignActivity.this.onBackPressed();
        }
    }
}
