/*
 * Feeds Plug objects to a list and draws each as a row with the plug's name and a tinted icon.
 */
package com.belsaria.smartplugs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaria.smartplugs.objects.Plug;

import java.util.List;

public class PlugListAdapter extends ArrayAdapter<Plug> {
	
	private final LayoutInflater mInflater;

	public PlugListAdapter(Context context) {
		// The simple_list_item_1 layout given here is never used for rows, since getView inflates
		// row_plug itself.
		super(context, android.R.layout.simple_list_item_1);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(List<Plug> data) {
		// Replaces the contents rather than appending; null leaves the list empty.
		clear();
		if (data!=null) {
			addAll(data);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows are reused and only rebound, so every field must be set on each call.
		if (convertView==null) {
			view = mInflater.inflate(R.layout.row_plug, parent, false);
		} else {
			view = convertView;
		}
		Plug item = getItem(position);
		ImageView iconView = view.findViewById(R.id.plug_icon);
		TextView nameView = view.findViewById(R.id.plug_name);
		nameView.setText(item.getSafeFriendlyName());
		iconView.setImageDrawable(item.getIcon());
		iconView.setColorFilter(item.getColor());
		return view;
	}

}
