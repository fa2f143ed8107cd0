/*
 * Base for animated indicators drawn inside a host view. The host attaches itself, subclasses draw
 * using its size and build their animators, and the base starts, ends or cancels all of those
 * animators together. attachView must come before any size or invalidate call, because those calls
 * go through the view field.
 */
package com.obvetro.widget.loading;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

public abstract class LoadingIndicator {

	protected View view;

	/**
	 * Stays null until the host assigns the result of createAnimators; applyAction returns early
	 * while it is null.
	 */
	List<Animator> animators;

	public final void attachView(View view) {
		this.view = view;
	}

	public abstract void draw(Canvas canvas, Paint paint);

	public abstract List<Animator> createAnimators();

	public final int getViewWidth() {
		return view.getWidth();
	}

	public final int getViewHeight() {
		return view.getHeight();
	}

	public final void invalidateView() {
		// postInvalidate lets animator callbacks request a redraw without being on the UI thread.
		view.postInvalidate();
	}

	/**
	 * START only starts animators that are not running, END and CANCEL only touch running ones,
	 * and any other value is ignored.
	 */
	public final void applyAction(int action) {

		if (animators == null) {
			return;
		}

		final int size = animators.size();
		for (int i = 0; i < size; i++) {
			Animator animator = animators.get(i);
			boolean started = animator.isRunning();
			switch (action) {
			case LoadingIndicator.AnimAction.START:
				if (!started) {
					animator.start();
				}
				break;

			case LoadingIndicator.AnimAction.END:
				if (started) {
					animator.end();
				}
				break;
			case LoadingIndicator.AnimAction.CANCEL:
				if (started) {
					animator.cancel();
				}
				break;
			}
		}
	}

	/**
	 * Actions are plain int constants rather than an enum; values returns a copy so callers cannot
	 * change ACTIONS.
	 */
	public static final class AnimAction {

		public static final int START = 1;

		public static final int END = 2;

		public static final int CANCEL = 3;

		private static final int[] ACTIONS = { START, END, CANCEL };

		public static int[] values() {
			return ACTIONS.clone();
		}

		protected AnimAction() {
		}
	}
}
