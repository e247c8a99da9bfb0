/*
 * Full-screen popup that shows a name and a body text over a translucent dark background. A touch
 * released above the pop_layout view closes it; every touch is consumed.
 */
package com.hk515.doctor.set;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk515.doctor.R;

public class ShowPopupWindow extends PopupWindow {
	private View mMenuView;
	private Activity context;
	private TextView txtcenter;
	private TextView Txtname;
	private String name;
	private String center;

	public ShowPopupWindow(Activity context, String name, String center) {
		super(context);
		this.context = context;
		this.name = name;
		this.center = center;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.showmessege, null);
		txtcenter = (TextView) mMenuView.findViewById(R.id.asktome_edit);
		Txtname = (TextView) mMenuView.findViewById(R.id.asktome_name);
		Txtname.setText(name);
		txtcenter.setText(center);

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		this.setFocusable(true);

		// ARGB color: partly transparent black laid over the screen behind the popup.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);

		// dismiss when the touch is released above the popup layout
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Both values are in mMenuView's coordinates. With pop_layout's top at 300,
				// releasing at y=120 dismisses, while releasing at y=400 does nothing.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

}
