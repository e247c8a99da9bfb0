/*
 * Shows a caller's view in a titleless dialog: the Builder keeps the context and view, each show()
 * builds and shows a new CustomDialog, and dismiss() closes the one most recently shown.
 */
package com.hk515.entity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 显示图片的对话框：Builder 设置内容视图后 show() 弹出，dismiss() 关闭
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private View contentView;
		private CustomDialog dialog;

		public Builder(Context context) {
			this.context = context;
		}
		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}
		public void show() {
			dialog = new CustomDialog(context);
			// Must come before setContentView, because Android refuses window features once
			// content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(contentView);
			dialog.show();
		}
		public void dismiss() {
			dialog.dismiss();
		}
	}
}
