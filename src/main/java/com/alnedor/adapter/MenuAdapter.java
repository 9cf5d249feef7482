package com.alnedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedor.bean.AMenu;
import com.alnedor.visittag.R;

import java.util.ArrayList;

/**
 * Shows the names of the menu entries, one per row.
 */
public class MenuAdapter extends BaseAdapter
{
    ArrayList<AMenu> items;
    Context context;
	int layout;

	public MenuAdapter(Context context, int layout, ArrayList<AMenu> menus) {
		items = menus;
		this.context = context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AMenu getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LinearLayout rowView;
		if (convertView == null) {
			rowView = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(layout, rowView, true);
		}
		else {
			rowView = (LinearLayout)convertView;
		}
		((TextView) rowView.findViewById(R.id.name)).setText(getItem(position).name);
	    return rowView;
	}
}
