/*
 * Backs a list view with a fixed string array. The count and items come straight from the array,
 * and an item's id is its position. Each row is a LinearLayout holding the inflated layout, and
 * its R.id.name text view shows the item.
 */
package com.alnedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedor.visittag.R;

/**
 * Shows a fixed array of names, one per row.
 */
public class MineAdapter extends BaseAdapter
{
    String[] items;
    Context context;
	int layout;

	public MineAdapter(Context context, int layout, String[] names) {
		items = names;
		this.context = context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LinearLayout rowView;
		// A recycled row already holds the inflated layout, so only a new row inflates it. Passing
		// true attaches the layout inside rowView, which is why findViewById on rowView finds
		// R.id.name.
		if (convertView == null) {
			rowView = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(layout, rowView, true);
		}
		else {
			rowView = (LinearLayout)convertView;
		}
		((TextView) rowView.findViewById(R.id.name)).setText(getItem(position));
	    return rowView;
	}
}
