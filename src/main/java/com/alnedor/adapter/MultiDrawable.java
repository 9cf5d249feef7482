/*
 * Composes several drawables into one square tile by giving each its own bounds within the tile
 * and drawing them in list order. Drawables past the fourth are ignored.
 */
package com.alnedor.adapter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Draws up to four drawables in one square: one fills it, two split it in halves, three and four
 * share its quarters (three leave the lower right one empty).
 */
public class MultiDrawable extends Drawable {
	private final List<Drawable> mDrawables;

	public MultiDrawable(List<Drawable> drawables) {
		mDrawables = drawables;
	}

	@Override
	public void draw(Canvas canvas) {
		// The tile is the largest square at the bounds' top left. For bounds of 100 by 60, size is
		// 60 and half is 30.
		int size = Math.min(getBounds().width(), getBounds().height());
		int half = size / 2;
		int count = Math.min(4, mDrawables.size());
		for (int i = 0; i < count; i++) {
			Drawable d = mDrawables.get(i);
			// Width halves once there are two drawables and height once there are three. With two,
			// index 1 takes the right half at full height. With three or four, indexes 2 and 3 go
			// below, so index 3 sits at (half, half).
			int left = (count > 1 && i % 2 == 1) ? half : 0;
			int top = (count > 2 && i >= 2) ? half : 0;
			int width = count > 1 ? half : size;
			int height = count > 2 ? half : size;
			d.setBounds(getBounds().left + left, getBounds().top + top,
					getBounds().left + left + width, getBounds().top + top + height);
			d.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
