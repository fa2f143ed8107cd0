/*
 * Delivers a filtered thumbnail to its view holder: run() sets the bitmap made by FilterRunnable
 * on that holder's thumbnail image view.
 */
package com.lz.qscanner.ui;

import android.graphics.Bitmap;

final class CameraActivity$PageAdapter$FilterRunnable$ResultRunnable implements Runnable {

	CameraActivity$PageAdapter$FilterRunnable$ResultRunnable(final CameraActivity$PageAdapter$FilterRunnable filterRunnable, final Bitmap bitmap) {
		this.filterRunnable = filterRunnable;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		filterRunnable.holder.thumbnail.setImageBitmap(bitmap);
	}

	private final CameraActivity$PageAdapter$FilterRunnable filterRunnable;
	private final Bitmap bitmap;
}
