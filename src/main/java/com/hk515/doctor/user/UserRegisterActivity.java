/*
 * Collects a login name, a password and its repeat, checks them locally, then asks
 * GetByIsNotRepeatedLoignName on a worker thread whether the name can be used. handler receives
 * the reply on the main thread and either shows the server message or saves the three entries and
 * ReturnData in the "myRegister" preferences before opening UserRegisterRealActivity. bind(),
 * called from Validate(), fills the fields that both the worker and handler read.
 */
package com.hk515.doctor.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.common.ErrorLog;
import com.hk515.common.Validator;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 * 
 */
public class UserRegisterActivity extends BaseActivity {
	private Button btn_back, btn_next;
	private EditText et_userNmae, et_password, et_passwordAgin;

	/**
	 * Set by bind(); UserName is passed to the worker, and all three are written to preferences by
	 * handler.
	 */
	private String UserName;
	private String Password;
	private String RePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userregister);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "注册");
		setGone(R.id.btnTopMore);
		btn_back = (Button) findViewById(R.id.btn_back);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passwordAgin = (EditText) findViewById(R.id.et_passwordAgin);
		btn_next = (Button) findViewById(R.id.btn_next);
	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back starts a fresh UserLoginActivity and finishes this screen instead of
				// returning through the back stack.
				Intent intent = new Intent(UserRegisterActivity.this,
						UserLoginActivity.class);
				UserRegisterActivity.this.startActivity(intent);
				UserRegisterActivity.this.finish();
			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Validate()) {

					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							// No loading dialog is shown while the check runs; handler alone
							// reports the result.
							judgeRegisterName(UserName);
						}
					});
					thread.start();

				}
			}
		});
	}

	/**
	 * Uses the same name and password rules as the login form, plus the repeat field; once those
	 * pass, an empty repeat is reported before a mismatch, and only the first failure is shown.
	 */
	private boolean Validate() {
		bind();

		String msgString = null;
		if (TextUtils.isEmpty(UserName)) {
			msgString = "用户名没有填写！";
		} else if (!Validator.isChar(UserName)) {
			msgString = "用户名格式不正确！";
		} else if (Validator.isLength(UserName, 4, 30)) {
			msgString = "用户名输入的长度4-30个字符！";
		} else if (TextUtils.isEmpty(Password)) {
			msgString = "密码没有填写！";
		} else if (Password.length() < 6) {
			msgString = "密码输入的长度6-16个字符！";
		} else if (Validator.isLength(Password, 6, 16)) {
			msgString = "密码输入的长度6-16个字符！";
		} else if (TextUtils.isEmpty(RePassword)) {
			msgString = "重复密码没有填写！";
		} else if (!Password.equals(RePassword)) {
			msgString = "两次密码输入不一致！";
		}

		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	private void bind() {
		UserName = et_userNmae.getText().toString().trim();
		Password = et_password.getText().toString().trim();
		RePassword = et_passwordAgin.getText().toString().trim();
	}

	private void judgeRegisterName(String name) {
		HKRestClient client = new HKRestClient();
		String mes = "操作失败！";
		// If the request or parsing throws, these defaults reach handler as IsSuccess true with
		// ReturnData 1, which is not 100, so handler shows the default failure text.
		boolean IsSuccess = true;
		int ReturnData = 1;
		try {
			String data = client
					.getString("UserService/GetByIsNotRepeatedLoignName?loginName="
							+ name);
			JSONObject jsonObject = new JSONObject(data);

			if (null != jsonObject && !"".equals(jsonObject)) {
				IsSuccess = jsonObject.getBoolean("IsSuccess");
				if (IsSuccess) {
					// ReturnData is read only when IsSuccess is true; on a false reply it stays 1,
					// but handler then takes the else branch anyway.
					ReturnData = jsonObject.getInt("ReturnData");
				}
				String rm = jsonObject.getString("ReturnMessage");
				if (null != rm && !"".equals(rm)) {
					mes = rm;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			ErrorLog.W("Activity", e);
		}

		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", mes);
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putInt("ReturnData", ReturnData);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			int ReturnData = bundle.getInt("ReturnData");
			// ReturnData 100 means the login name is still free
			if (IsSuccess && ReturnData != 100) {
				MessShow(ReturnMessage);
			} else {
				SharedPreferences settings = getSharedPreferences(
						"myRegister", Context.MODE_PRIVATE);
				SharedPreferences.Editor mEditor = settings.edit();
				// commit() writes synchronously, so the entered values are stored before the next
				// activity is started.
				mEditor.putString("UserName", UserName)
						.putString("Password", Password)
						.putString("RePassword", RePassword)
						.putInt("ReturnData", ReturnData).commit();
				Intent intent = new Intent(UserRegisterActivity.this,
						UserRegisterRealActivity.class);
				// The MyFlags extra is set to 1; this activity is not finished, so pressing back
				// on the next screen returns here.
				intent.putExtra("MyFlags", 1);
				UserRegisterActivity.this.startActivity(intent);
			}
		}
	};

}
