/*
 * Shows the signed-in doctor's profile. onCreate opens a loading dialog and starts a worker thread
 * that runs GetUserData, which makes two requests and passes a Bundle of display strings to
 * handler on the main thread. The bitmap and doctorUserInfo fields are written by that thread and
 * read later, by the handler and by the edit button. The edit button does nothing but warn until
 * doctorUserInfo is set. When it is set, the button copies the profile into the "myRegister"
 * preferences and leaves this screen.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

/**
 * 个人中心：我的资料，进入修改资料、我的关注、我的粉丝
 */
public class SetcenterAct extends BaseActivity {
	private TextView txt_name, txt_zc, txt_hos, txt_good, txt_gz, txt_fs;
	private ImageView img_pic;
	private View guanzhu, fensi, btn_modify;
	/**
	 * Set on the worker thread only when PicPath is non-empty, so it stays null otherwise and the
	 * handler then shows the default image.
	 */
	private Bitmap bitmap;
	/**
	 * 修改资料用的医生资料
	 */
	private JSONObject doctorUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_center);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.btn_back, "返回");
		setText(R.id.topMenuTitle, "个人中心");
		setText(R.id.btnTopMore, "修改资料");
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		setClickBackListener(R.id.btn_back);
		img_pic = (ImageView) findViewById(R.id.center_image);
		txt_name = (TextView) findViewById(R.id.center_name);
		txt_zc = (TextView) findViewById(R.id.center_content);
		txt_hos = (TextView) findViewById(R.id.center_contentlast);
		txt_good = (TextView) findViewById(R.id.center_goods);
		txt_gz = (TextView) findViewById(R.id.center_gz);
		txt_fs = (TextView) findViewById(R.id.center_fs);
		guanzhu = findViewById(R.id.center_reone);
		fensi = findViewById(R.id.center_retwo);
		btn_modify = findViewById(R.id.btnTopMore);
		// Dismissed in handleMessage, which always runs because GetUserData sends a message on
		// every path, including exceptions.
		showLoading("提示", "正在加载中！");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				GetUserData();
			}
		});
		thread.start();
	}

	private void initClick() {
		// 修改资料：先把资料写入修改界面读取的"myRegister"
		btn_modify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// doctorUserInfo stays null if the first request failed, if the second one threw,
				// or if the second one returned IsSuccess false, so this one message covers all of
				// those cases.
				if (doctorUserInfo == null) {
					MessShow("获取失败，请检测你的网络！");
					return;
				}
				try {
					SharedPreferences.Editor editor = getSharedPreferences("myRegister", MODE_PRIVATE).edit();
					// Each getString or getInt throws if its key is missing, so the catch below
					// skips both the commit and the navigation. Note the renames: GoodIllNess is
					// taken from Hobby and Detail from WorkExperience.
					editor.putString("RealUserName", doctorUserInfo.getString("DoctorName"))
					.putString("City", doctorUserInfo.getString("City"))
					.putString("Hospital", doctorUserInfo.getString("Hospital"))
					.putString("Department", doctorUserInfo.getString("Department"))
					.putString("Job", doctorUserInfo.getString("Job"))
					.putString("ZcID", doctorUserInfo.getString("ZcID"))
					.putString("GoodIllNess", doctorUserInfo.getString("Hobby"))
					.putString("SID", doctorUserInfo.getString("SID"))
					.putString("CID", doctorUserInfo.getString("CID"))
					.putString("Detail", doctorUserInfo.getString("WorkExperience"))
					.putInt("Sex", doctorUserInfo.getInt("Sex"))
					.commit();
					Intent intent = new Intent(SetcenterAct.this, ModifyDocCenterActivity.class);
					startActivity(intent);
					// 修改界面返回时会重新打开个人中心
					finish();
				} catch (Exception e) {
					ErrorLog.W("SetcenterAct", e);
				}
			}
		});
		// 我的关注
		guanzhu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetcenterAct.this, SetAttentionActivity.class);
				startActivity(intent);
			}
		});
		// 我的粉丝
		fensi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SetcenterAct.this, SetFanActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 子线程中获取我的资料和头像，结果交给handler
	 */
	public void GetUserData() {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		HKRestClient client = new HKRestClient();
		try {
			// userId and BUserId both carry the current user's id.
			String json = client.getString("DoctorCircleServices/GetDoctorDetails?userId=" + info.getId() + "&BUserId=" + info.getId());
			JSONObject jo = new JSONObject(json);
			if (jo.getBoolean("IsSuccess")) {
				JSONObject obj = jo.getJSONObject("ReturnData");
				data.putString("UserName", obj.getString("UserName"));
				data.putString("TypeName", obj.getString("TypeName"));
				data.putString("ReName", obj.getString("ReName"));
				data.putString("Hobby", obj.getString("Hobby"));
				data.putString("FocusCount", obj.getString("FocusCount"));
				data.putString("FansCount", obj.getString("FansCount"));
				String PicPath = obj.getString("PicPath");
				if (!"".equals(PicPath)) {
					bitmap = setpic(PicPath);
				}
				// This request runs only after the first one succeeded. Its failure does not mark
				// the message as failed, so the profile is still shown while editing stays
				// blocked.
				JSONObject res = new JSONObject(client.getString("SetupManagementServices/GetDoctorUserInfo?userId=" + info.getId()));
				if (res.getBoolean("IsSuccess")) {
					doctorUserInfo = res.getJSONObject("ReturnData");
				}
				msg.setData(data);
			} else {
				// arg1 equal to 401 is the only failure flag the handler checks. A successful
				// message leaves arg1 at the 0 that obtainMessage starts with, and then the Bundle
				// fields are shown.
				msg.arg1 = 401;
			}
		} catch (Exception e) {
			ErrorLog.W("SetcenterAct", e);
			msg.arg1 = 401;
		}
		msg.sendToTarget();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle data = msg.getData();
			if (msg.arg1 == 401) {
				MessShow("获取失败，请检测你的网络！");
			} else {
				txt_name.setText(data.getString("UserName"));
				txt_zc.setText(data.getString("TypeName"));
				txt_hos.setText(data.getString("ReName"));
				txt_good.setText(ToDBC("擅于疾病：" + data.getString("Hobby")));
				txt_gz.setText(data.getString("FocusCount"));
				txt_fs.setText(data.getString("FansCount"));
				if (bitmap != null) {
					img_pic.setImageBitmap(bitmap);
				} else {
					img_pic.setImageResource(R.drawable.defaultt);
				}
			}
		}
	};
}
