package com.lorravio.booleam.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorravio.booleam.models.Category;

import java.util.List;

/**
 * Categories of the search panels' spinner; each row shows the category's name.
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

	public CategoryAdapter(Context context, int resource, List<Category> categories) {
		super(context, resource, categories);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
