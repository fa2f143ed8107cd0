/*
 * Loading indicator. The constructor builds a looping frame animation from twelve drawables shown
 * 100 ms each, so one cycle takes 1.2 s. It sets the animation as the view background and starts
 * it, so the animation runs as soon as the view is constructed.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

public class IVProgressBar extends ImageView {
    public IVProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        //动画效果
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_01), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_02), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_03), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_04), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_05), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_06), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_07), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_08), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_09), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_10), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_11), 100);
        animation.addFrame(getContext().getResources().getDrawable(R.drawable.loading_12), 100);
        animation.setOneShot(false);//为true只循环一遍
        // The animation is set as the background, not the image, so an image set on this view
        // draws on top of it.
        ViewUtil.setBackground(this, animation);
        // A freshly built drawable is not running, so this check always leads to start here.
        if (!animation.isRunning()) {
            animation.start();
        }
    }
}
