/*
 * Reads the text of input fields in the activity it was built with.
 */
package com.hk515.common;

import android.app.Activity;
import android.widget.EditText;

/**
 * 取界面控件的值
 */
public class ControlManage {
	private Activity activity;

	public ControlManage(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 输入框去掉首尾空格后的内容
	 */
	public String getControlValue(int id) {
		// The id must name an EditText in the activity's current layout, or the cast or the
		// getText call fails.
		EditText edit = (EditText) activity.findViewById(id);
		return edit.getText().toString().trim();
	}
}
