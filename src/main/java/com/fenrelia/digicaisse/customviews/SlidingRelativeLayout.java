/*
 * Adds position properties to this relative layout measured as fractions of its own width and
 * height, so animations can move it in whole-size steps independent of pixel size.
 */
package com.fenrelia.digicaisse.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SlidingRelativeLayout extends RelativeLayout {
	public SlidingRelativeLayout(Context context) {
		super(context);
	}
	
	public SlidingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
		final int width = getWidth();
		// Reads 0 before the layout has a width, instead of dividing a float by 0.
		return width == 0 ? 0 : getX() / getWidth();
	}

	public void setXFraction(float xFraction) {
		final int width = getWidth();
		// Fraction 1 on a 300 px wide view sets x = 300. With width 0 the view goes to x = 0 and
		// the fraction is dropped.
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
