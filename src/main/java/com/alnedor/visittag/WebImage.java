/*
 * Displays one image picked from a URL array passed in the intent. A title sits above it, and a
 * back button finishes the activity.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the picture urls[index] of the extras under the "title" extra.
 */
public class WebImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webimage);

		String[] urls = getIntent().getStringArrayExtra("urls");
		// index defaults to 0. urls must be present and index must lie within it, since
		// urls[index] is read without checks.
		int index = getIntent().getIntExtra("index", 0);

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// An empty URL or a failed load shows the noimg_small placeholder. Loaded images are
		// cached in memory and on disk, and EXIF orientation is applied.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.noimg_small)
				.showImageOnFail(R.drawable.noimg_small)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
		ImageLoader.getInstance().displayImage(urls[index], (ImageView) findViewById(R.id.image), options);
	}
}
