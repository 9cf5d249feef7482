/*
 * Shows a fixed array of ACategory entries, each as a thumbnail image and a name. getView inflates
 * the layout once per new row and caches its two child views in a ViewHolder stored as the row's
 * tag, so recycled rows skip the lookups. Item ids are the thumbnail resource ids rather than
 * positions.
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
import com.alnedor.visittag.R;

public class CategoryAdapter extends BaseAdapter
{
    Context context;
	LayoutInflater inflater;
	/**
	 * Points at the holder of the row bound most recently; each getView call reassigns it, so it
	 * carries nothing from one row to the next.
	 */
	ViewHolder holder;
	int layout;
	ACategory[] items;

	public CategoryAdapter(Context context, int layout, ACategory[] items) {
		this.context = context;
		this.layout = layout;
		this.items = items;
	}
	

	@Override
	public int getCount() {
		return items.length;
	}
	
	@Override
	public ACategory getItem(int position) {
		return items[position];
	}
	
	@Override
	public long getItemId(int position) {
		// Two categories that use the same thumbnail get the same id.
		return items[position].thumbId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			convertView = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(layout, (ViewGroup) convertView, true);

			holder = new ViewHolder();
			holder.itemImage = (ImageView) convertView.findViewById(R.id.thumb);
			holder.tText = (TextView) convertView.findViewById(R.id.name);
			// The else branch reads this tag back; a recycled view whose tag is not a ViewHolder
			// breaks the binding below.
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ACategory item = getItem(position);

		holder.itemImage.setImageResource( item.thumbId );
		holder.tText.setText(item.name);
	    return convertView;
	}
	
	static class ViewHolder {
		ImageView itemImage;
		TextView tText;
	}
	
}
