/*
 * Renders log entries, one row per AStatistic, with a date, time, type, name and card number. A
 * row shows its divider only when its checkDate is non-empty, so rows with a blank date appear
 * without one. The type text turns red for one fixed type value and dark gray for every other
 * value.
 */
package com.alnedor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedor.bean.AStatistic;
import com.alnedor.visittag.R;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter
{
    ArrayList<AStatistic> items;
    Context context;
	LayoutInflater Inflater;
	int layout;

	public LogAdapter(Context context, int layout, ArrayList<AStatistic> list) {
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
	public AStatistic getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, not values taken from the records.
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
		AStatistic item = getItem(position);

		TextView tDate = (TextView) rowView.findViewById(R.id.date);
		tDate.setText( item.checkDate );

        View tDivider = rowView.findViewById(R.id.divider);
		// An empty checkDate hides the divider; INVISIBLE rather than GONE keeps its space, so
		// rows stay aligned.
		if ( item.checkDate.equals("") ) {
			tDivider.setVisibility(View.INVISIBLE);
		}
		else {
			// Visibility is set in both branches because a recycled row may still carry the other
			// state.
			tDivider.setVisibility(View.VISIBLE);
		}

		TextView tTime = (TextView) rowView.findViewById(R.id.time);
		tTime.setText( item.time );

		TextView tType = (TextView) rowView.findViewById(R.id.type);
		tType.setText(item.type );
        // The null check comes first because type may be absent; only an exact match with the
        // fixed label turns red.
        if ( item.type != null && item.type.equals("출석")) {
            tType.setTextColor(Color.RED);
        }
        else {
            // The color is reset explicitly so that a recycled red row does not pass its color on
            // to another type.
            tType.setTextColor(Color.DKGRAY);
        }

		TextView tName = (TextView) rowView.findViewById(R.id.name);
		tName.setText(item.name);
        TextView tCard = (TextView) rowView.findViewById(R.id.card);
        tCard.setText(item.card);
	    return rowView;
	}
}
