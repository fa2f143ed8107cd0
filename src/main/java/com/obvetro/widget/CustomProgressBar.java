/*
 * Shows an endlessly looping loading animation: the constructor builds a twelve-frame
 * AnimationDrawable, installs it as the view's background and starts it at once, so placing the
 * view in a layout is all that is needed.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

/**
 * 自定义Progress控件
 */
public class CustomProgressBar extends ImageView {


    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        AnimationDrawable ad = new AnimationDrawable();
        // Each frame lasts 100 ms, so one pass through the twelve frames takes 1.2 seconds.
        int duration = 100;
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_01), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_02), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_03), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_04), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_05), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_06), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_07), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_08), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_09), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_10), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_11), duration);
        ad.addFrame(ViewUtil.getDrawable(R.drawable.loading_12), duration);
        // Not one-shot, so after the last frame the sequence restarts at the first and keeps
        // running until the drawable is stopped.
        ad.setOneShot(false);


        ViewUtil.setBackground(this, ad);
        if (!ad.isRunning()) {
            ad.start();  //启动动画
        }
    }
}
