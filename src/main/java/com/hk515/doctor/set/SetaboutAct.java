/*
 * Shows the static about screen from settings, with the top-right menu hidden and the back button
 * wired.
 */
package com.hk515.doctor.set;

import android.os.Bundle;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

/**
 * 设置-关于我们
 */
public class SetaboutAct extends BaseActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_aboutus);
		//设置标题制定位置，和隐藏右侧的菜单栏
		setnotsee(R.id.btnTopMore);
		setText(R.id.topMenuTitle, "关于医生预约(医生版)");
		setClickBackListener(R.id.btn_back);
	}
}
