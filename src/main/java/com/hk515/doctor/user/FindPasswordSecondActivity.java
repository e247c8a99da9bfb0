/*
 * Second step: shows which account is being recovered and offers recovery by phone or by email.
 * Each option is enabled only when its certification flag from the lookup equals "1". Values
 * arrive as extras from FindPasswordActivity. A tap on an enabled row passes the channel (Flags 1
 * for phone, 2 for email) with the matching contact and account fields to
 * FindPasswordThirdActivity.
 */
package com.hk515.doctor.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

public class FindPasswordSecondActivity extends BaseActivity {

	private String UserName;
	private String Phone;
	private String Email;
	private String LoginName;
	private String PassWord;
	private String PhoneCertification;
	private String EmailCertification;
	/**
	 * The text typed on the first screen, used in the header line; UserName holds the server's
	 * name.
	 */
	private String myUserName;

	private TextView txt_userName;
	private View rl_phone;
	private View rl_validator;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword_second);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "找回密码");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);

		Intent intent = getIntent();
		myUserName = intent.getStringExtra("myUserName");

		UserName = intent.getStringExtra("UserName");
		Phone = intent.getStringExtra("Phone");
		Email = intent.getStringExtra("Email");
		LoginName = intent.getStringExtra("LoginName");
		PhoneCertification = intent.getStringExtra("PhoneCertification");
		EmailCertification = intent.getStringExtra("EmailCertification");
		PassWord = intent.getStringExtra("PassWord");

		txt_userName = (TextView) findViewById(R.id.txt_userName);
		rl_phone = findViewById(R.id.rl_phone);
		rl_validator = findViewById(R.id.rl_validator);
		txt_userName.setText("你正在找回" + myUserName + "的密码");

		// Comparing with "1" is the only test: any other value disables the phone row and hides
		// its arrow image, while "1" hides the tip text instead. equals is called on the extra
		// itself, so both certification extras must be present.
		if (!PhoneCertification.equals("1")) {
			rl_phone.setClickable(false);
			setGone(R.id.img_sharp);
		} else {
			setGone(R.id.txt_userNameTip);
		}
		if (!EmailCertification.equals("1")) {
			rl_validator.setClickable(false);
			setGone(R.id.img_sharp1);
		} else {
			setGone(R.id.txt_validatorTip);
		}

	}

	private void initClick() {
		rl_validator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check is repeated at click time, so a tap does nothing unless the flag is
				// "1", whatever the row's clickable state.
				if (EmailCertification.equals("1")) {
					Intent intent = new Intent(
							FindPasswordSecondActivity.this,
							FindPasswordThirdActivity.class);
					intent.putExtra("Flags", 2);
					intent.putExtra("Email", Email);
					intent.putExtra("LoginName", LoginName);
					intent.putExtra("PassWord", PassWord);
					FindPasswordSecondActivity.this.startActivity(intent);
				}

			}
		});
		rl_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PhoneCertification.equals("1")) {
					Intent intent = new Intent(
							FindPasswordSecondActivity.this,
							FindPasswordThirdActivity.class);
					// Flags 1 makes the next screen ask for a phone number and compare it with
					// Phone; the email row sends 2 with Email.
					intent.putExtra("Flags", 1);
					intent.putExtra("Phone", Phone);
					intent.putExtra("LoginName", LoginName);
					intent.putExtra("PassWord", PassWord);
					FindPasswordSecondActivity.this.startActivity(intent);
				}

			}
		});

	}
}
