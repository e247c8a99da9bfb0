/*
 * Builds a full-width pop-up from the select_pic_popup layout with take-photo, pick-photo and
 * cancel buttons. Cancel only dismisses the window; both photo buttons go to the one listener the
 * caller passes in.
 */
package com.hk515.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.hk515.doctor.R;

/**
 * 选择图片 PopupWindow：拍照、从相册选择、取消
 */
public class SelectPicPopupWindow extends PopupWindow {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private View mMenuView;

	/**
	 * The caller's listener must tell the two photo buttons apart by view id.
	 */
	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_pic_popup, null);
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_pic_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// 拍照、相册交给调用者处理
		btn_take_photo.setOnClickListener(itemsOnClick);
		btn_pick_photo.setOnClickListener(itemsOnClick);
		this.setContentView(mMenuView);
		// Full screen width, and as tall as the layout's content.
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable lets the window take key events, such as Back, while it shows.
		this.setFocusable(true);
		// 有背景时点击窗体外部关闭
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
