/*
 * Loads the user's online-status setting, shows it as a checkbox and saves the chosen value back.
 * getdata runs on a worker thread and stores the server's ReturnData in num. initClick then sets
 * the checkbox and wires the confirm button, which maps checked to 1 and unchecked to 3 and runs
 * setdata on another thread. handler shows setdata's result and closes the screen on success.
 */
package com.hk515.doctor.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

public class SetsetLineAct extends BaseActivity {
	private CheckBox check;
	private Button btn_sure;
	/**
	 * num is shared between threads and holds the state code. A value of 1 means checked and any
	 * other value leaves the box unchecked. Saving writes 1 or 3.
	 */
	private int num;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_line);
		initControll();
	}

	private void initControll() {
		
		setText(R.id.btn_back, "返回");
		setText(R.id.topMenuTitle, "在线状态设置");
		setGone(R.id.btnTopMore);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		setClickBackListener(R.id.btn_back);

		check = (CheckBox) findViewById(R.id.cb);
		btn_sure = (Button) findViewById(R.id.btn_next);
		// The fetch runs on a worker thread; initClick, which sets the checkbox from num, runs on
		// the main thread after it.
		new Thread() {
			public void run() {
				getdata();
				handler.post(new Runnable() {
					public void run() {
						initClick();
					}
				});
			}
		}.start();
	}

	private void initClick() {
		if (num==1) {
			check.setChecked(true);
		}else {
			check.setChecked(false);
		}
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check.isChecked()) {
					num = 1;
				}else {
					num = 3;
				}
				new Thread() {
					public void run() {
						setdata();
					}
				}.start();
			}
		});
	}
	
	/**
	 * Only setdata sends messages here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			MessShow(bundle.getString("ReturnMessage"));
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			if (IsSuccess) {
				finish();
			}
		}
	};
	/**
	 * This method blocks on the network. A message is sent only when a non-null response parses.
	 * Otherwise nothing reaches handler and the screen stays open.
	 */
	public void setdata() {
		Message message = handler.obtainMessage();
		HKRestClient client = new HKRestClient();
		String data = null;
		try {
			data = client.getString("SetupManagementServices/InsertWFOnlineSetByUserID?type="+num);
			Log.i("data", data+"----");
			Log.i("num", num+"----");
			if (data!=null) {
				JSONObject jObject = new JSONObject(data);
				Bundle bundle = new Bundle();
				bundle.putString("ReturnMessage", jObject.getString("ReturnMessage"));
				bundle.putBoolean("IsSuccess", jObject.getBoolean("IsSuccess"));
				message.setData(bundle);
				message.sendToTarget();
			}else {
				MessShow("您的网络不太给力，绑定失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * num stays 0 when the request fails or IsSuccess is false, so the box then shows unchecked.
	 */
	public void getdata() {
		HKRestClient client = new HKRestClient();
		String data = null;
		try {
			data = client.getString("SetupManagementServices/GetOnlineSetStateByUserID");
			Log.i("data", data+"----");
			if (data!=null) {
				JSONObject jObject = new JSONObject(data);
				boolean IsSuccess = jObject.getBoolean("IsSuccess");
				if (IsSuccess) {
					num = jObject.getInt("ReturnData");
				}
			}else {
				MessShow("您的网络不太给力，获取失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
