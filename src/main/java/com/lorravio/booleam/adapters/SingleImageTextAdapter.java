package com.lorravio.booleam.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the menu tab: an icon and a text each. It keeps the arrays it is given, so refilling
 * them and calling notifyDataSetChanged shows the new texts.
 */
public class SingleImageTextAdapter extends BaseAdapter {

	private Activity context;
	private String[] texts;
	private Integer[] images;

	public SingleImageTextAdapter(Activity context, String[] texts, Integer[] images) {
		this.context = context;
		this.texts = texts;
		this.images = images;
	}

	@Override
	public int getCount() {
		return texts.length;
	}

	@Override
	public Object getItem(int position) {
		return texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) context.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			row.setCompoundDrawablePadding(16);
		}
		row.setText(texts[position]);
		row.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
		return row;
	}
}
