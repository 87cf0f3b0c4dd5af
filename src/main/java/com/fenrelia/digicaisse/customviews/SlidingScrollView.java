/*
 * Lets this scroll view be positioned by fractions of its own width and height, so a slide
 * animation can target values such as 0 or 1 rather than pixel offsets.
 */
package com.fenrelia.digicaisse.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SlidingScrollView extends ScrollView {
	public SlidingScrollView(Context context) {
		super(context);
	}
	
	public SlidingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
		final int width = getWidth();
		// Zero width, before layout, gives 0 rather than a float division by zero.
		return width == 0 ? 0 : getX() / getWidth();
	}

	public void setXFraction(float xFraction) {
		final int width = getWidth();
		// Fraction 0.5 with width 500 px gives x = 250. If the width is still 0, x is set to 0
		// regardless of the fraction.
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
