/*
 * Adds only a constructor; CustomDialog.Builder still builds plain CustomDialog objects, never
 * this subtype.
 */
package com.hk515.entity;

import android.content.Context;

/**
 * 录音时显示的对话框：与 CustomDialog 相同，Builder 设置内容视图后 show() 弹出，dismiss() 关闭
 */
public class CustomDialog2 extends CustomDialog {

	public CustomDialog2(Context context) {
		super(context);
	}
}
