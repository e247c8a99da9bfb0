/*
 * Final registration screen: it hides the top bar's back and more buttons, and its OK button opens
 * WorkStationActivity and finishes this screen so Back from the workstation does not return here.
 */
package com.hk515.doctor.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.WorkStationActivity;

public class UserRegisterSuccessActivity extends BaseActivity{
	private Button btn_ok;
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.userregister_success);
		 initControll();
		 btn_ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(UserRegisterSuccessActivity.this,
	                        WorkStationActivity.class); 
					startActivity(intent);
					finish();
				}
			});
		 
	}
	private void initControll(){
		setText(R.id.topMenuTitle, "注册");
		setGone(R.id.btnTopMore);
		// With back hidden, OK is the only on-screen way out.
		setGone(R.id.btn_back);
		btn_ok=(Button)findViewById(R.id.btn_ok);
	}
}
