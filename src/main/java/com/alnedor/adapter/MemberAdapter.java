/*
 * Lists institutes as rows with a name, a category name, membership, favorite and chat badges, a
 * distance, an address and a photo. The constructor builds one set of image options for the shared
 * Universal Image Loader, and getView reuses or inflates a LinearLayout row before filling it.
 * Every badge and text field is set in both of its states, because a recycled row would otherwise
 * keep values from its previous item. A position beyond the list leaves the row unfilled.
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

import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;
import com.alnedor.visittag.R;
import com.alnevo.v234.SimpleJava;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

public class MemberAdapter extends BaseAdapter
{
    ArrayList<AInstitute> items;
    Context context;
    ImageView imageView;

	LayoutInflater Inflater;
	int layout;
	
	public MemberAdapter(Context context, int layout, ArrayList<AInstitute> list) {
		items = list;
		this.context = context;
        Inflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;

        // Options shared by all rows: a placeholder for empty or failed URLs, caching in memory
        // and on disk, EXIF orientation applied, and scaling to the exact target size.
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
	public AInstitute getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, not values taken from the institutes.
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
		// When position is not below the size (for example size 3 and position 3), binding is
		// skipped and the row is returned with its old contents or with the blank inflated layout.
		if (items.size() > position) {
            AInstitute item = getItem(position);

            TextView tName = (TextView) rowView.findViewById(R.id.name);
            tName.setText(item.name);

            TextView tCategory = (TextView) rowView.findViewById(R.id.category);
            // A null category gives empty text; otherwise the text comes from ACategory.getName.
            if (item.category != null) {
                tCategory.setText(ACategory.getName(item.category));
            } else tCategory.setText("");

            ImageView ivMembership = (ImageView) rowView.findViewById(R.id.membership);
            // INVISIBLE rather than GONE keeps the badge's space, so the text columns line up
            // across rows.
            if (item.bMembership) ivMembership.setVisibility(View.VISIBLE);
            else ivMembership.setVisibility(View.INVISIBLE);

            ImageView ivFavorite = (ImageView) rowView.findViewById(R.id.favorite);
            if (item.bFavorite) ivFavorite.setVisibility(View.VISIBLE);
            else ivFavorite.setVisibility(View.INVISIBLE);

            ImageView ivChat = (ImageView) rowView.findViewById(R.id.chat);
            // The chat badge depends on whether index is set, not on a boolean flag as the other
            // two badges do.
            if (item.index != null) ivChat.setVisibility(View.VISIBLE);
            else ivChat.setVisibility(View.INVISIBLE);

            // a latitude of -999 marks an unknown location
            TextView tDistance = (TextView) rowView.findViewById(R.id.distance);
            if (item.latitude == -999) {
                tDistance.setText("-");
            } else {
                // Otherwise the distance is formatted by SimpleJava.formatDistance; the choice
                // between the two depends on latitude, not on the distance value.
                tDistance.setText(SimpleJava.formatDistance(item.distance));
            }

            TextView tAddress = (TextView) rowView.findViewById(R.id.address);
            tAddress.setText(item.address);

            ImageView iv_photo = (ImageView) rowView.findViewById(R.id.photo);

            // The loader fills the photo view once the image is ready, and each bind issues a new
            // request, so recycled rows switch to the current institute's photo.
            ImageLoader.getInstance()
                    .displayImage(item.photoUrl, iv_photo, optionsThumb);
        }

	    return rowView;
	}
}
