/*
 * Gives this list view fraction-of-size position properties, so it can be slid by whole widths or
 * heights. X fraction 1 moves it one full width right of its parent's left edge.
 */
package com.fenrelia.digicaisse.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SlidingListView extends ListView {
	public SlidingListView(Context context) {
		super(context);
	}
	
	public SlidingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
		final int width = getWidth();
		// Returns 0 while the width is still 0, avoiding a float division by zero.
		return width == 0 ? 0 : getX() / getWidth();
	}

	public void setXFraction(float xFraction) {
		final int width = getWidth();
		// Without a measured width the list is set to x = 0. With a width of 600 px, fraction -1
		// gives x = -600.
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
