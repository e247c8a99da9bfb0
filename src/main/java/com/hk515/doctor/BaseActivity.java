/*
 * The base class of the app's screens. onCreate registers the screen with MyApplication, records
 * it as the current activity, builds the properties, JSON and version helpers, and, when a user is
 * logged in, loads the user record and the unread counts from the server. The remaining methods
 * share view, dialog, navigation, network and text helpers so that subclasses call them after
 * setContentView.
 */
package com.hk515.doctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hk515.common.ErrorLog;
import com.hk515.common.MyApplication;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.doctorgroup.DocmainAct;
import com.hk515.doctor.patientservice.PatientServiceMessageActivity;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.workstation.WorkStationActivity;
import com.hk515.entity.GetBubblingManager;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;
import com.hk515.upgrade.IVersion;
import com.hk515.upgrade.Version;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * 所有界面的基类：登录状态、标题栏、底部菜单和常用方法
 */
public class BaseActivity extends Activity {
	/**
	 * Static, so it names the last screen created or resumed and outlives that screen.
	 */
	private static Activity currentActivity;

	public UserLogin info;
	public boolean isLogin;
	public PropertiesManage manage;
	public IJsonLoading jsonHelper;
	public ProgressDialog pdDialog;
	public String isExperienceState;
	public GetBubblingManager getBubbling;
	public IVersion version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first so that objects built later in onCreate already see this screen through
		// getCurrentActivity.
		currentActivity = this;
		MyApplication.getInstance().addActivity(this);
		manage = new PropertiesManage();
		jsonHelper = new JsonLoading();
		// Version takes the current activity when it is built.
		version = new Version();
		isLogin = manage.IsLogin();
		if (isLogin) {
			info = manage.GetUser();
			isExperienceState = info.getIsExperienceState();
			// Runs only when logged in, so getBubbling stays null for a guest.
			getBubbling = getNotRead(myVersion());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addActivity in onCreate so exit never finishes a destroyed screen.
		MyApplication.getInstance().removeActivity(this);
	}

	/**
	 * 当前显示的界面
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * 提示信息，可在子线程中调用
	 */
	public void MessShow(final String msg) {
		// runOnUiThread runs at once on the UI thread and posts otherwise, so worker threads may
		// call this.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * 服务器图片相对路径转为完整地址，路径为空时返回null
	 */
	public String GetPucUrl(String path) {
		// Both null and "" give null.
		if (path == null || "".equals(path)) {
			return null;
		}
		// Only one leading slash is removed: "/img/a.jpg" becomes getServer() + "img/a.jpg".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return HKRestClient.getServer() + path;
	}

	/**
	 * 点击返回
	 */
	public void setClickBackListener(int id) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setGone(int id) {
		findViewById(id).setVisibility(View.GONE);
	}

	public void setnotsee(int id) {
		findViewById(id).setVisibility(View.INVISIBLE);
	}

	/**
	 * 加载数据提示框
	 */
	public void showLoading(String title, String msg) {
		// Each call replaces pdDialog, so callers dismiss the dialog through that field.
		pdDialog = ProgressDialog.show(this, title, msg);
	}

	/**
	 * 底部菜单：工作站、医生圈、患者服务、设置
	 */
	public void initBottomHomeButtonClickListener() {
		setClickGoTo(R.id.btnWorkstation, WorkStationActivity.class);
		setClickGoTo(R.id.btnDoctorGroup, DocmainAct.class);
		setClickGoTo(R.id.btnPatientService, PatientServiceMessageActivity.class);
		setClickGoTo(R.id.btnSet, SetmainAct.class);
	}

	/**
	 * 底部菜单当前项
	 */
	public void setBackgroundDrawable(int id, int drawableId) {
		findViewById(id).setBackgroundResource(drawableId);
	}

	/**
	 * 顶部选项卡当前项：背景和黑色文字
	 */
	public void setBackgroundDrawableforblack(int id, int drawableId) {
		View view = findViewById(id);
		view.setBackgroundResource(drawableId);
		// Buttons are TextViews too, so they also get black text; other views only change
		// background.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(Color.BLACK);
		}
	}

	/**
	 * 点击跳转
	 */
	public void setClickGoTo(int id, final Class<?> cls) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BaseActivity.this, cls));
			}
		});
	}

	/**
	 * 全角转半角
	 */
	public String ToDBC(String input) {
		if (input == null) {
			return null;
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// U+3000, the ideographic space, becomes an ASCII space.
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				// U+FF01..U+FF5E map to ASCII 0x21..0x7E: 'Ａ' (U+FF21) minus 0xFEE0 gives 'A'
				// (0x41).
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}

	/**
	 * 列表中是否已有该值
	 */
	public boolean isHave(List<String> list, String value) {
		return list.contains(value);
	}

	public String getResource(int id) {
		return getResources().getString(id);
	}

	/**
	 * 没有网络时返回true
	 */
	public boolean isOffline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as offline.
		return network == null || !network.isConnected();
	}

	/**
	 * 网络类型：0 无网络，1 2G，2 3G，3 WIFI或其他
	 */
	public int connectionType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return 0;
		}
		// Any connected non-mobile network, such as Wi-Fi, is type 3.
		if (network.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 3;
		}
		switch (network.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 1;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return 2;
		// Mobile subtypes not listed above, such as LTE, also give 3.
		default:
			return 3;
		}
	}

	/**
	 * 同步下载服务器图片，失败返回null
	 */
	public Bitmap setpic(String path) {
		Bitmap bitmap = null;
		try {
			// A null from GetPucUrl makes the URL constructor throw, which the catch below logs,
			// leaving the result null.
			InputStream is = new URL(GetPucUrl(path)).openStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			ErrorLog.W("BaseActivity", e);
		}
		return bitmap;
	}

	/**
	 * 用保存的用户名密码重新登录，刷新本地登录数据
	 */
	public void loginRegister() {
		PropertiesManage pm = new PropertiesManage();
		String username = pm.getLoginName();
		String password = pm.getPwd();
		// Returns without any request when either saved value is empty.
		if ("".equals(username) || "".equals(password)) {
			return;
		}
		HKRestClient client = new HKRestClient();
		try {
			// Encoded so characters such as & or spaces in the credentials cannot split the query
			// string.
			String muser = URLEncoder.encode(username, "UTF-8");
			String mpw = URLEncoder.encode(password, "UTF-8");
			String data = client.getString("UserService/CheckUser?userLogin="
					+ muser + "&password=" + mpw);
			JSONObject jObject = new JSONObject(data);
			if (jObject.getBoolean("IsSuccess")) {
				// Local login data is replaced only on success; a failed reply leaves it
				// untouched.
				pm.Save(jObject.getJSONObject("ReturnData"));
			}
		} catch (Exception e) {
			ErrorLog.W("BaseActivity", e);
		}
	}

	/**
	 * 当前版本号
	 */
	public String myVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 未读消息数（冒泡），失败返回null
	 */
	public GetBubblingManager getNotRead(String versionCode) {
		// Without a loaded user there is no id to ask about, so no request is made.
		if (info == null) {
			return null;
		}
		HKRestClient client = new HKRestClient();
		try {
			String data = client.getString("UserService/GetBubblingManager?userId="
					+ info.getId() + "&versionCode=" + URLEncoder.encode(versionCode, "UTF-8"));
			JSONObject jObject = new JSONObject(data);
			if (jObject.getBoolean("IsSuccess")) {
				// ReturnData is turned back into text so Gson can fill GetBubblingManager by field
				// name.
				return new Gson().fromJson(jObject.getJSONObject("ReturnData").toString(),
						GetBubblingManager.class);
			}
		} catch (Exception e) {
			ErrorLog.W("BaseActivity", e);
		}
		// Reached both on an unsuccessful reply and after a logged exception.
		return null;
	}

	/**
	 * 确认对话框，确定后跳转
	 */
	public void showDialogToBtn(final Class<?> cls, String title, String message,
			String okText, String cancelText) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The confirm button opens cls from this screen without finishing it.
						startActivity(new Intent(BaseActivity.this, cls));
					}
				})
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
