/*
 * Draws three dots in a row that pulse in size and opacity. Each dot has its own scale and alpha
 * slot: the animators write these slots and post a redraw, and draw reads them. The middle dot
 * runs half a cycle out of phase with the outer two.
 */
package com.obvetro.widget.loading;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public final class PulseDotsIndicator extends LoadingIndicator {

	float[] scales = { 1, 1, 1 };

	int[] alphas = { 255, 255, 255 };

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// The three diameters (6r) plus two 4px gaps fill the width. For a width of 100: r = 92/6
		// ≈ 15.33, x = 50, and x1 ≈ 15.33, so the first dot's left edge sits at 0.
		float r = (getViewWidth() - 4 * 2) / 6f;
		float x = getViewWidth() / 2;
		float x1 = x - (r * 2 + 4);
		float y = getViewHeight() / 2;
		for (int i = 0; i < 3; i++) {
			canvas.save();
			float x0 = x1 + r * 2 * i + 4 * i;
			canvas.translate(x0, y);
			// The translate comes first, so each dot scales around its own centre rather than the
			// canvas origin.
			canvas.scale(scales[i], scales[i]);
			paint.setAlpha(alphas[i]);
			canvas.drawCircle(0, 0, r, paint);
			canvas.restore();
		}
	}

	@Override
	public final List<Animator> createAnimators() {

		List<Animator> animators = new ArrayList<>();
		// The outer dots wait 350ms, half of the 700ms cycle, so they shrink while the middle dot
		// grows back.
		int[] delays = new int[] { 350, 0, 350 };

		for (int i = 0; i < 3; i++) {
			final int index = i;
			// Scale goes 1 to 0.75 and back within each 700ms cycle; a repeat count of -1 is
			// ValueAnimator.INFINITE.
			ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.75f, 1);

			scaleAnim.setDuration(700);
			scaleAnim.setRepeatCount(-1);
			scaleAnim.setStartDelay(delays[i]);
			scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public final void onAnimationUpdate(ValueAnimator animation) {
					scales[index] = (float) animation.getAnimatedValue();
					invalidateView();
				}
			});
			// Each animator starts as soon as it is created, so the host does not need a START
			// after the first layout.
			scaleAnim.start();
			animators.add(scaleAnim);

			// Alpha dips from fully opaque to 51, which is 20% of 255.
			ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 51, 255);
			alphaAnim.setDuration(700);
			alphaAnim.setRepeatCount(-1);
			alphaAnim.setStartDelay(delays[i]);
			alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public final void onAnimationUpdate(ValueAnimator animation) {
					alphas[index] = (int) animation.getAnimatedValue();
					invalidateView();
				}
			});
			alphaAnim.start();
			animators.add(alphaAnim);
		}

		return animators;
	}
}
