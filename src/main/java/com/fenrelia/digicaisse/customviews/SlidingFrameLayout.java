/*
 * Exposes the frame's on-screen position as a fraction of its own size, so animators can slide it
 * by whole widths or heights; for example, an X fraction of 1 puts its left edge one width from
 * its parent's left edge.
 */
package com.fenrelia.digicaisse.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout {
	public SlidingFrameLayout(Context context) {
		super(context);
	}
	
	public SlidingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
		final int width = getWidth();
		// Before layout the width is 0, so this returns 0 instead of the NaN or infinity a float
		// division by zero would give.
		return width == 0 ? 0 : getX() / getWidth();
	}

	public void setXFraction(float xFraction) {
		final int width = getWidth();
		// With no width yet the view is pinned at x = 0. Otherwise, fraction 0.5 on a 400 px wide
		// view gives x = 200.
		setX((width > 0) ? (xFraction * width) : 0);
	}

	public float getYFraction() {
		final int height = getHeight();
		return height == 0 ? 0 : getY() / getHeight();
	}

	public void setYFraction(float yFraction) {
		final int height = getHeight();
		setY((height > 0) ? (yFraction * height) : 0);
	}
}
