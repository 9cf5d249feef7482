/*
 * Lists chat messages, one row per AMsg, showing the sender's name and id, an optional
 * affiliation, the date and time, the message text and a photo. getView reuses or inflates a
 * LinearLayout row, fills its text views, then hands the photo URL to the shared Universal Image
 * Loader instance. The loader fills the ImageView once the image is ready, using display options
 * built once in the constructor and shared by every row.
 */
package com.alnedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedor.bean.AMsg;
import com.alnedor.visittag.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

public class ChatLogAdapter extends BaseAdapter
{
    ArrayList<AMsg> items;
    Context context;
    ImageView imageView;

	LayoutInflater Inflater;
	int layout;
	
	public ChatLogAdapter(Context context, int layout, ArrayList<AMsg> list) {
		items = list;
		this.context = context;
        Inflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;

        // Every row uses the same options: a placeholder for empty or failed URLs, caching in
        // memory and on disk, EXIF orientation applied, and scaling to the exact target size.
        optionsThumb = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg_small)
                .showImageOnFail(R.drawable.noimg_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new SimpleBitmapDisplayer()).build();
	}

    private DisplayImageOptions optionsThumb;
	public Context getContext() {
		return context;
	}
	
	public int getLayout() {
		return layout;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public AMsg getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they follow the slot rather than the message.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    LinearLayout rowView;
		if (convertView == null) {
			rowView = new LinearLayout(getContext());
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(getLayout(), rowView, true);
		}
		else {
			rowView = (LinearLayout)convertView;
		}
		AMsg item = getItem(position);
		
		TextView tID = (TextView) rowView.findViewById(R.id.id);
		// The affiliation is appended only when it is longer than one character: name "Sam", id
		// "7" and affiliation "ABC" give "Sam(7) - ABC", while an empty or one-character
		// affiliation gives "Sam(7)".
		tID.setText( item.name + "(" + item.id + ")" + (item.affiliation.length() > 1 ? " - " + item.affiliation : "") );

		TextView tDate = (TextView) rowView.findViewById(R.id.date);
		// Date and time are stored as separate strings and are joined with a single space.
		tDate.setText( item.date + " " + item.time );

        TextView tMsg = (TextView) rowView.findViewById(R.id.msg);
        tMsg.setText( item.message );

        ImageView iv_photo = (ImageView) rowView.findViewById(R.id.photo);
        // Each bind sends a new request for this view, so a recycled row gets the photo of its new
        // message rather than keeping the old one.
        ImageLoader.getInstance().displayImage(item.imageUrl, iv_photo, optionsThumb);

	    return rowView;
	}
}
