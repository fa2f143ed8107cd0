package com.obvetro.widget.zoom;

import android.view.MotionEvent;

public final class RotateDetector {
	RotateListener listener;
	float anchorX, anchorY;
	float firstX, firstY;
	float secondX, secondY;
	
	public RotateDetector(RotateListener listener) {
		this.listener = listener;
	}
	
	// Angle of the line through the first two pointers, in radians
	final float calculateAngle(MotionEvent event) {
		// Needs at least two pointers in the event, and overwrites the stored positions as a side
		// effect.
		firstX = event.getX(0);
		firstY = event.getY(0);
		secondX = event.getX(1);
		secondY = event.getY(1);
		
		// Signed angle in the range -pi to pi; vertical lines are handled.
		return (float) Math.atan2(secondY - firstY, secondX - firstX);
	}
}
