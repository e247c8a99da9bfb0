package com.hk515.entity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 录音时显示的对话框：Builder 设置内容视图后 show() 弹出，dismiss() 关闭
 */
public class CustomDialog2 extends Dialog {

	public CustomDialog2(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private View contentView;
		private CustomDialog2 dialog;

		public Builder(Context context) {
			this.context = context;
		}
		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}
		public void show() {
			dialog = new CustomDialog2(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(contentView);
			dialog.show();
		}
		public void dismiss() {
			dialog.dismiss();
		}
	}
}
