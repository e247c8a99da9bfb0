/*
 * Lays out every adapter row directly as a child view, with no scrolling and no view recycling.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows every row of an adapter at once (for a short list inside a scrolling
 * page), so each row's views stay in the tree and can be found with findViewWithTag.
 */
public class LinearLayoutForListView extends LinearLayout {

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each call removes the old rows and builds every row fresh with no convertView, so calling it
	 * again after the data changes is how this view refreshes.
	 */
	public void setAdapter(BaseAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}
}
