/*
 * Binds a list of Category objects to item_select rows for a list view. Count, item and id all
 * come straight from that list, which is kept by reference, and each row shows the tag text next
 * to a check box that mirrors isSelected.
 */
package com.brirenor.zerogaoxiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirenor.zerogaoxiao.R;
import com.brirenor.zerogaoxiao.dao.Category;

import java.util.ArrayList;

/**
 * The rows of the category list: each tag with a check box showing whether it is chosen.
 */
public class AddressAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Category> categories;

	public AddressAdapter(Context context, ArrayList<Category> categories) {
		this.inflater = LayoutInflater.from(context);
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given. Both views are reset below, so nothing from the
		// row's old category remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_select, parent, false);
		}
		Category category = categories.get(position);
		((TextView) convertView.findViewById(R.id.item_select_text))
				.setText(category.getCategory());
		((CheckBox) convertView.findViewById(R.id.item_select_check))
				.setChecked(category.isSelected());
		return convertView;
	}
}
