/*
 * Feeds a list of board posts to a list view, one row per ABoard, each filled from the row layout
 * passed in. getView reuses a recycled row or inflates the layout into a new LinearLayout, then
 * writes the title, the writer and a date formatted by SimpleJava.formatDate, with replies
 * indented. The adapter keeps the caller's list itself rather than a copy, so it reads whatever
 * that list holds at draw time.
 */
package com.alnedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedor.bean.ABoard;
import com.alnedor.visittag.R;
import com.alnevo.v234.SimpleJava;

import java.util.ArrayList;

public class BoardAdapter extends BaseAdapter
{
    ArrayList<ABoard> items;
    Context context;
	LayoutInflater Inflater;
	int layout;

	public BoardAdapter(Context context, int layout, ArrayList<ABoard> list) {
		items = list;
		this.context = context;
        Inflater = ( LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
	}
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
	public ABoard getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id follows the slot and not the post when the list
		// changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


	    LinearLayout rowView;
		// A recycled row is taken to be a LinearLayout built here; the cast in the else branch
		// relies on that.
		if (convertView == null) {
			rowView = new LinearLayout(getContext());
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing true attaches the inflated layout under the wrapper, so the findViewById
			// calls below search inside it.
			li.inflate(getLayout(), rowView, true);
		}
		else {
			rowView = (LinearLayout)convertView;
		}
		ABoard item = getItem(position);

		TextView tTitle = (TextView) rowView.findViewById(R.id.title);
        // replies (indexRef other than "0") are shown indented
        if ( item.indexRef.equals("0") ) {
            tTitle.setText(item.title);
        }
        else {
            // Three spaces and a corner glyph go in front of the title, so a reply titled "Re"
            // shows as "   └ Re".
            tTitle.setText( "   \u2514 " + item.title);
        }
		TextView tWriter = (TextView) rowView.findViewById(R.id.writer);
		tWriter.setText( item.writer );

		TextView tDate = (TextView) rowView.findViewById(R.id.date);
        tDate.setText(SimpleJava.formatDate(item.date));

	    return rowView;
	}

}
