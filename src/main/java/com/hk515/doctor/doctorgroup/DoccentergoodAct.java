/*
 * Shows two text blocks passed in through the intent, the "Hobby" and "WorkExperience" extras,
 * each prefixed with a label and passed through ToDBC.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Intent;
import android.os.Bundle;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

public class DoccentergoodAct  extends BaseActivity{
   private String Hobby;
   private String WorkExperience;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doccenter_good);
		initView();
	}
	private void initView() {
		setText(R.id.topMenuTitle, "擅长疾病");
		Intent intent=getIntent();
		Hobby=intent.getStringExtra("Hobby");
		WorkExperience=intent.getStringExtra("WorkExperience");
		// A missing extra is null, and string concatenation then renders the text "null" after the
		// label.
		setText(R.id.set_goodone, ToDBC("擅长疾病："+Hobby));	
		setText(R.id.set_goodtwo, ToDBC("医生详细介绍："+WorkExperience));	
		setnotsee(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
	}
}
