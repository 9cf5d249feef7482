/*
 * Image-loader listener that fades each URI in only the first time it is shown. The static list is
 * shared by all instances, so later loads of the same URI appear at once.
 */
package com.alnedor.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UilAnimation extends SimpleImageLoadingListener {

	int duration;
	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	
	public UilAnimation(int duration) {
		this.duration = duration;
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			// The target view must be an ImageView; otherwise the cast throws ClassCastException.
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, duration);
				displayedImages.add(imageUri);
			}
		}
	}

}
