/*
 * First step of password recovery: the user types an account identifier plus the four-digit code
 * shown on screen, and after local checks a worker thread asks UserService for the matching
 * account. The worker fills the map field and then posts a Message whose Bundle carries IsSuccess
 * and ReturnMessage. The handler runs on the main thread and reads that bundle. On success it
 * copies the map entries into extras for FindPasswordSecondActivity; otherwise it shows the
 * message. The map is always filled before the message is sent, so the handler never reads it
 * half-built.
 */
package com.hk515.doctor.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity {
	private Button btn_next;
	private EditText et_userNmae;
	private EditText et_validator;
	private TextView txt_validate;

	/**
	 * StrValidate holds the code the user typed and MyValidate the code currently displayed;
	 * Validate requires the two to be equal.
	 */
	private String StrValidate;
	private String MyValidate;
	private String UserName;
	/**
	 * Written by the worker thread in judgeRegisterName and read by the handler only after its
	 * message arrives. It is replaced by a new empty map on every request, so a failed lookup
	 * leaves it empty.
	 */
	private Map<String, String> map;

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main thread's looper and may touch views and start activities.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");

			if (IsSuccess) {
				Intent intent = new Intent(FindPasswordActivity.this,
						FindPasswordSecondActivity.class);

				// myUserName is the text the user typed, while the UserName extra below is the
				// name the server returned; the next screen shows the typed text.
				intent.putExtra("myUserName", UserName);

				intent.putExtra("UserName", map.get("UserName"));
				intent.putExtra("Phone", map.get("Phone"));
				intent.putExtra("Email", map.get("Email"));
				intent.putExtra("LoginName", map.get("LoginName"));
				intent.putExtra("PhoneCertification",
						map.get("PhoneCertification"));
				intent.putExtra("EmailCertification",
						map.get("EmailCertification"));
				intent.putExtra("PassWord", map.get("PassWord"));
				FindPasswordActivity.this.startActivity(intent);
			} else {
				MessShow(ReturnMessage);
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.findpassword_first);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "找回密码");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);

		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_validator = (EditText) findViewById(R.id.et_validator);
		btn_next = (Button) findViewById(R.id.btn_next);
		txt_validate = (TextView) findViewById(R.id.txt_validate);

		// A new code is made each time the screen is created; tapping the code text replaces it
		// (see initClick).
		MyValidate = getRandomValidate();
		txt_validate.setText(MyValidate);
	}

	private void initClick() {
		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Validate()) {

					// The lookup runs off the main thread so the click returns at once; each valid
					// tap starts another request.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							judgeRegisterName(UserName);
						}
					});
					thread.start();
				}
			}
		});
		txt_validate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replacing the code means a code typed earlier no longer matches until the user
				// types the new one.
				MyValidate = getRandomValidate();
				txt_validate.setText(MyValidate);

			}
		});

	}

	/**
	 * 验证输入信息格式是否正确
	 */
	private boolean Validate() {
		// bind refreshes UserName and StrValidate from the inputs, so the checks always see the
		// current text.
		bind();
		// Checks run in order and only the first failure's message is kept; null means every check
		// passed.
		String msgString = null;
		if (TextUtils.isEmpty(UserName)) {
			msgString = "用户名没有填写！";
		} else if (!Validator.isChar(UserName)) {
			msgString = "用户名格式不正确！";
		} else if (Validator.isLength(UserName, 4, 30)) {
			msgString = "用户名输入的长度4-30个字符！";
		} else if (TextUtils.isEmpty(StrValidate)) {
			msgString = "验证码没有填写！";
		} else if (!StrValidate.equals(MyValidate)) {
			msgString = "验证码输入不正确！";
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
		UserName = et_userNmae.getText().toString().trim();
		StrValidate = et_validator.getText().toString().trim();
	}

	private String getRandomValidate() {
		// Math.random() lies in [0,1), so the value lies in [1000, 10000) and always has four
		// integer digits. For example, 0.42 gives 4780.0, whose string "4780.0" is cut to "4780",
		// so the four characters are always digits.
		String rand = String.valueOf(Math.random() * 9000 + 1000);
		return rand.substring(0, 4);
	}

	/**
	 * 判断用户名或手机号 登录名 邮箱号 是否被注册
	 */
	private void judgeRegisterName(String name) {
		map = new HashMap<String, String>();

		HKRestClient client = new HKRestClient();

		String Url = "UserService/GetUsersByPhoneOrLoginNameOrEmail?phoneOrLoginNameOrEmail="
				+ name;
		// Defaults used when the request or parsing throws, so the handler always receives a
		// result.
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";

		try {
			String jsonstring = client.getString(Url);
			JSONObject jObject = new JSONObject(jsonstring);

			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				// An empty or null ReturnMessage keeps the default text.
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
			JSONObject obj = null;
			if (IsSuccess) {
				obj = jObject.getJSONObject("ReturnData");

				if (obj != null && !"".equals(obj)) {
					// Each getString throws JSONException on a missing key, which ends the copy
					// partway through. The keys copied here are exactly those the handler
					// forwards.
					map.put("UserName", obj.getString("UserName"));
					map.put("Phone", obj.getString("Phone"));
					map.put("Email", obj.getString("Email"));
					map.put("LoginName", obj.getString("LoginName"));
					map.put("PhoneCertification",
							obj.getString("PhoneCertification"));
					map.put("EmailCertification",
							obj.getString("EmailCertification"));
					map.put("PassWord", obj.getString("PassWord"));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			ErrorLog.W("Activity", e);
		}

		// Sent on every path, including after a caught exception. obtainMessage targets the
		// handler, and sendToTarget delivers the message on the main thread.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", ReturnMessage);
		bundle.putBoolean("IsSuccess", IsSuccess);

		msg.setData(bundle);
		msg.sendToTarget();
	}

}
