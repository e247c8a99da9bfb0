/*
 * Shows a full-screen splash layout, then runs two independent paths: a worker thread that tries
 * an automatic login with stored credentials, and a timer that opens WorkStationActivity after
 * 3000 ms and finishes this activity. Nothing links the two paths, so navigation happens on
 * schedule whether or not the login request has completed or succeeded.
 */
package com.hk515.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.hk515.common.PropertiesManage;
import com.hk515.doctor.workstation.WorkStationActivity;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 启动界面、登录
 */
public class InitActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it is in place when the window is
		// created.
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.init);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Login does a blocking HTTP call, so it runs on its own thread rather than the UI thread.
		new Thread() {
			@Override
			public void run() {
				super.run();

				login();
			}

		}.start();
		locationHref();
	}

	private void locationHref() {
		// 跳转页面方法内容
		final Intent intent = new Intent(this, WorkStationActivity.class);

		// TimerTask runs on the Timer's background thread, so startActivity and finish are called
		// from there, not from the UI thread.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				startActivity(intent);

				InitActivity.this.finish();
			}
		};

		timer.schedule(task, 3000);
	}

	/**
	 * Requests CheckUser only when AutoLogin() returns "1" and both stored name and password are
	 * non-null and non-empty. Any other AutoLogin value calls logoff instead.
	 */
	public void login() {
		PropertiesManage pm = new PropertiesManage();
		String username = pm.getLoginName();
		String password = pm.getPwd();

		if ((pm.AutoLogin()).equals("1")) {
			if (username != null && password != null) {
				if (!"".equals(username) && !"".equals(password)) {
					JSONObject jObject = null;
					boolean IsSuccess = false;
					String mes = "操作失败！";
					HKRestClient client = new HKRestClient();
					try {
						// UTF-8 URL encoding keeps special characters from breaking the query
						// string; for example "a&b" becomes "a%26b".
						String muser = URLEncoder.encode(username, "UTF-8");
						String mpw = URLEncoder.encode(password, "UTF-8");
						String data = client.getString("UserService/CheckUser?userLogin="
								+ muser + "&password=" + mpw);
						jObject = new JSONObject(data);

						if ((jObject != null) && !("".equals(jObject))) {
							IsSuccess = jObject.getBoolean("IsSuccess");// 成功失败
							String rm = jObject.getString("ReturnMessage");
							if (rm != null && !"".equals(rm)) {
								mes = rm;
							}
						}
						// On success the ReturnData object is saved, then GetUser is called and
						// its result is passed to SaveConfig with true.
						if (IsSuccess) {
							JSONObject obj = jObject.getJSONObject("ReturnData");
							pm.Save(obj);

							UserLogin info = pm.GetUser();
							pm.SaveConfig(true, info);

						}
						else {
							// mes holds the server's ReturnMessage when it is non-empty, otherwise
							// the default failure text.
							MessShow(mes);
						}

					}
					catch (Exception e) {

						// Network, encoding and JSON errors are only printed, and the scheduled
						// navigation still runs.
						e.printStackTrace();

					}
				}
			}
		}
		else {
			pm.logoff();
		}
	}
}
