/*
 * Final step: the user retypes the bound phone number or email, which is checked locally against
 * the value passed in. A worker thread then calls the UserService recovery endpoint. Flags from
 * the intent selects the channel (1 phone, 2 email) and drives both the label and the validation
 * rules. The worker posts a Bundle with IsSuccess and ReturnMessage to the main-thread handler. On
 * success the handler shows the server message in a dialog whose button opens UserLoginActivity
 * and closes this screen.
 */
package com.hk515.doctor.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.common.Validator;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordThirdActivity extends BaseActivity {
	private Button btn_next;
	private EditText et_value;

	private TextView txt_value;
	/**
	 * Trimmed input copied by bind and read by the worker thread started after Validate passes.
	 */
	private String Value;

	private String Phone;
	private String Email;
	/**
	 * 0 when the extra is missing. Then neither branch in initControll or Validate runs, so the
	 * label is not set and Validate returns true for any input.
	 */
	private int Flags;
	private String LoginName;
	private String PassWord;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");

			if (IsSuccess) {
				 new AlertDialog.Builder(FindPasswordThirdActivity.this).setMessage(ReturnMessage).setPositiveButton("确定",
				 new DialogInterface.OnClickListener() {
				
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 Intent intent = new Intent(FindPasswordThirdActivity.this, UserLoginActivity.class);
						FindPasswordThirdActivity.this.startActivity(intent);
						// Finishing removes this screen, so going back from the login screen does
						// not return here.
						FindPasswordThirdActivity.this.finish();
				 }
				 }).show();
				 
			} else {
				MessShow(ReturnMessage);
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword_third);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "找回密码");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);

		et_value = (EditText) findViewById(R.id.et_value);
		txt_value = (TextView) findViewById(R.id.txt_value);
		btn_next = (Button) findViewById(R.id.btn_next);

		Intent intent = getIntent();
		Flags = intent.getIntExtra("Flags", 0);
		LoginName = intent.getStringExtra("LoginName");
		PassWord = intent.getStringExtra("PassWord");

		// Only the contact for the chosen channel is read; the other stays null, and Validate
		// dereferences only the one for its channel.
		if (Flags == 1) {
			Phone = intent.getStringExtra("Phone");
			txt_value.setText("手机号码：");
		} else if (Flags == 2) {
			Email = intent.getStringExtra("Email");
			txt_value.setText("邮箱：");
		}

	}

	private void initClick() {
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Validate()) {

					Thread thread = new Thread(new Runnable() {
						public void run() {
							// Arguments are read from fields when the thread runs; Value was set
							// by bind inside Validate just before.
							FindPwd(LoginName, PassWord, Value, Flags);
						}
					});
					thread.start();
				}
			}
		});

	}

	/**
	 * 验证输入信息格式是否正确
	 */
	private boolean Validate() {
		bind();
		String msgString = null;
		if (Flags == 1) {

			// Format is checked first, then exact equality with the bound value. For example, a
			// well-formed number differing in one digit fails with the mismatch message.
			if (!Validator.isPhone(Value)) {
				msgString = "手机号码没有填写或者格式不正确！";
			} else if (!Phone.equals(Value)) {
				msgString = "与绑定手机不匹配！";
			}

		} else if (Flags == 2) {
			if (!Validator.isEmail(Value)) {
				msgString = "邮箱没有填写或格式不正确！";
			} else if (!Email.equals(Value)) {
				msgString = "与绑定邮箱不匹配！";
			}
		}

		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	/**
	 * 绑定界面传来的参数
	 */
	private void bind() {
		Value = et_value.getText().toString().trim();

	}

	/**
	 * 找回密码
	 */
	private void FindPwd(String loginName, String PassWord, String Value,
			int Flags) {

		HKRestClient client = new HKRestClient();
		boolean IsSuccess = false;
		// Defaults kept when the request or parsing throws, so the handler always gets an answer.
		String ReturnMessage = "操作失败！";
		try {
			// The request carries the login name, the typed contact as EmailOrPhone, and Flags as
			// type.
			String jsonstring = client
					.getString("UserService/FindPwdByPhoneOrEmail?loginName="
							+ loginName + "&passWord=" + "&EmailOrPhone="
							+ Value + "&type=" + Flags);
			JSONObject jObject = new JSONObject(jsonstring);

			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			ErrorLog.W("Activity", e);
		}

		// Sent on every path, including after a caught exception, so the screen always leaves its
		// waiting state.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putBoolean("IsSuccess", IsSuccess);

		msg.setData(bundle);
		msg.sendToTarget();
	}
}
