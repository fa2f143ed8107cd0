/*
 * Builds one filter preview. It applies the filter at filterIndex to a copy of the adapter's
 * originMat, converts the copy to a Bitmap, and hands the bitmap to ThreadUtils.runOnMain wrapped
 * in ResultRunnable.
 */
package com.lz.qscanner.ui;

import android.graphics.Bitmap;

import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ThreadUtils;

import org.opencv.core.Mat;

final class CameraActivity$PageAdapter$FilterRunnable implements Runnable {

	CameraActivity$PageAdapter$FilterRunnable(final CameraActivity.PageAdapter adapter, final int filterIndex, final CameraActivity.PageAdapter.FilterViewHolder holder) {
		this.adapter = adapter;
		this.filterIndex = filterIndex;
		this.holder = holder;
	}

	@Override
	public final void run() {
		final ScanImageUtil scanImageUtil = new ScanImageUtil();
		// Mat.clone makes a deep copy, so applying the filter cannot alter originMat.
		final Mat mat = adapter.originMat.clone();
		scanImageUtil.applyFilter(filterIndex, mat);
		final Bitmap bitmap = scanImageUtil.matToBitmap(mat, false);
		// The native copy is released once the bitmap has been made from it.
		mat.release();
		ThreadUtils.runOnMain(new CameraActivity$PageAdapter$FilterRunnable$ResultRunnable(this, bitmap));
	}

	private final CameraActivity.PageAdapter adapter;
	private final int filterIndex;
	final CameraActivity.PageAdapter.FilterViewHolder holder;
}
