/*
 * Hides the activity's guide view when the close control is tapped, and changes nothing else in
 * the activity.
 */
package com.lz.qscanner.ui;

import android.view.View;

/**
 * 关闭指导的监听
 */
final class CameraActivity$GuideCloseListener implements View.OnClickListener {
	CameraActivity$GuideCloseListener(final CameraActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.guideView.setVisibility(View.GONE);
	}

	private final CameraActivity activity;
}
