/*
 * Checks that LinearLayoutForListView, given a three-row adapter, adds each row's view as a direct
 * child in position order, so a row's view can be looked up by the tag it carries.
 */
package com.hk515.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.hk515.doctor.workstation.LinearLayoutForListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every adapter row becomes a child, so a row's view is found by its tag. */
@RunWith(RobolectricTestRunner.class)
public class LinearLayoutForListViewTest {

	@Test
	public void setAdapterAddsEveryRow() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Null attributes, as when the layout is built in code rather than inflated.
		LinearLayoutForListView layout = new LinearLayoutForListView(activity, null);
		layout.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 3;
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				EditText et = new EditText(activity);
				// Tags start at 10, so a tag never equals its own position.
				et.setTag(10 + position);
				return et;
			}
		});
		assertEquals(3, layout.getChildCount());
		// Tag 12 belongs to position 2, so finding it at child 2 shows that children keep adapter
		// order.
		assertSame(layout.getChildAt(2), layout.findViewWithTag(12));
	}
}
