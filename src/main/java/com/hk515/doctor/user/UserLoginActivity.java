/*
 * Collects an account name and password, checks them locally, then calls the CheckUser service on
 * a worker thread so the network request stays off the main thread. The outcome travels back to
 * the main thread as a Bundle through handler, which either opens WorkStationActivity or shows the
 * server's message. Validate() fills UserName and Password through bind() before the thread
 * starts, and login() reads them, so validation must always run first. On success login() stores
 * the returned user data through PropertiesManage and records the remember-me choice; handler then
 * registers the push alias and notification style.
 */
package com.hk515.doctor.user;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.hk515.common.PropertiesManage;
import com.hk515.common.Validator;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.WorkStationActivity;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 用户登录
 * 
 */
public class UserLoginActivity extends BaseActivity {
	private Button btn_back, btn_login, btn_register;
	private EditText et_userNmae, et_password;
	private CheckBox chkforgetMe;
	private TextView txt_findPassword;
	/**
	 * Trimmed text captured by bind(); login() reads these on the worker thread, so they must be
	 * set before that thread starts.
	 */
	private String UserName;
	private String Password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userlogin);
		initControll();
		initClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is swallowed on the login screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "登录");
		setGone(R.id.btnTopMore);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_password = (EditText) findViewById(R.id.et_password);
		chkforgetMe = (CheckBox) findViewById(R.id.chkforgetMe);
		txt_findPassword = (TextView) findViewById(R.id.txt_findPassword);
	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginActivity.this,
						WorkStationActivity.class);
				UserLoginActivity.this.startActivity(intent);
				UserLoginActivity.this.finish();
			}
		});

		txt_findPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserLoginActivity.this,
						FindPasswordActivity.class);
				UserLoginActivity.this.startActivity(intent);
			}
		});

		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the target class, a dialog title, the message from R.string.btnGoRegister
				// and the two button labels to showDialogToBtn.
				showDialogToBtn(UserRegisterActivity.class,
						"《华康全景网服务协议》", getResource(R.string.btnGoRegister),
						"同意", "不同意");
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Validate()) {
					// handler calls pdDialog.dismiss() for every result login() posts back,
					// whether it succeeded or failed.
					showLoading("提示", "正在登录请稍候！");

					// Android does not allow network calls on the main thread, so login() runs
					// here and reports back only through handler.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							login();
						}
					});
					thread.start();
				}
			}
		});
	}

	protected void bind() {
		UserName = et_userNmae.getText().toString().trim();
		Password = et_password.getText().toString().trim();
	}

	/**
	 * Rules are checked in order and the first failure wins, so only one message is shown; an
	 * empty account name, for example, is reported before any password rule is checked. It returns
	 * true only when no message was set.
	 */
	private boolean Validate() {
		bind();

		String msgString = null;
		if (TextUtils.isEmpty(UserName)) {
			msgString = "登录帐号没有填写！";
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
		}

		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}

	/**
	 * 设置通知提示方式
	 */
	private void setStyleBasic() {
		// Uses the custom notification layout with its icon, title and text view ids, and
		// registers the builder under builder id 1.
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
				this, R.layout.customer_notitfication_layout, R.id.icon,
				R.id.title, R.id.text);
		builder.statusBarDrawable = R.drawable.logo;
		builder.layoutIconDrawable = R.drawable.logo;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; // 设置为自动消失
		builder.notificationDefaults = Notification.DEFAULT_VIBRATE; // 设置为震动
		JPushInterface.setPushNotificationBuilder(1, builder);
	}

	protected void login() {
		// These defaults are what handler receives if the request or JSON parsing throws: the
		// failure text, IsSuccess false and userID "0", so a message is still sent and the loading
		// dialog still closes.
		String mes = "操作失败！";
		boolean IsSuccess = false;
		String userID = "0";

		HKRestClient client = new HKRestClient();
		try {
			// The password is URL-encoded as UTF-8 before it is put into the query string.
			String mpw = URLEncoder.encode(Password, "UTF-8");
			String data = client.getString("UserService/CheckUser?userLogin="
					+ UserName + "&password=" + mpw);
			JSONObject jObject = new JSONObject(data);
			Log.i("1111", jObject.toString() + "---");

			if (null != jObject && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				// A non-empty ReturnMessage replaces the default text, on failure as well as on
				// success.
				if (null != rm && !"".equals(rm)) {
					mes = rm;
				}
			}
			if (IsSuccess) {

				// ReturnData is read only on success; its UserID is later used by handler as the
				// push alias.
				JSONObject obj = jObject.getJSONObject("ReturnData");
				userID = obj.getString("UserID");

				PropertiesManage manage = new PropertiesManage();
				manage.Save(obj);

				UserLogin info = manage.GetUser();
				// The remember-me box decides the first argument to SaveConfig; the user info
				// comes from what Save just stored.
				if (chkforgetMe.isChecked()) {
					manage.SaveConfig(true, info);
				} else {
					manage.SaveConfig(false, info);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// obtainMessage ties the message to handler, a field created with the activity on the main
		// thread, so sendToTarget delivers the result there.
		Message msgMessage = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("UserID", userID);
		bundle.putString("ReturnMessage", mes);
		bundle.putBoolean("IsSuccess", IsSuccess);
		msgMessage.setData(bundle);
		msgMessage.sendToTarget();
	}

	/**
	 * 消息
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();

			Bundle bundle = msg.getData();
			String mes = bundle.getString("ReturnMessage");
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			if (IsSuccess) {
				// 极光推送
				String UserID = bundle.getString("UserID");
				// The user id becomes the push alias, with no tags, and the notification style is
				// set before moving to the workstation.
				JPushInterface.setAliasAndTags(getApplicationContext(), UserID,
						null);
				setStyleBasic();

				Intent intent = new Intent(UserLoginActivity.this,
						WorkStationActivity.class);
				UserLoginActivity.this.startActivity(intent);
				UserLoginActivity.this.finish();
			} else {
				MessShow(mes);
			}
		}
	};
}
