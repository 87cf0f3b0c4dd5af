/*
 * Lets an animator drive this linear layout's position in units of its own width or height instead
 * of pixels. A Y fraction of -1 lifts it exactly one height above its parent's top.
 */
package com.fenrelia.digicaisse.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {
	public SlidingLinearLayout(Context context) {
		super(context);
	}
	
	public SlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getXFraction() {
		final int width = getWidth();
		// A zero width, as before the first layout, yields 0 rather than a float divided by zero.
		return width == 0 ? 0 : getX() / getWidth();
	}

	public void setXFraction(float xFraction) {
		final int width = getWidth();
		// Fraction 0.25 on a 800 px wide layout gives x = 200. Before layout the view is placed at
		// 0, whatever fraction is asked.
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
