/*
 * Loads the current question-permission setting on a worker thread and checks the matching radio
 * button. On confirmation it sends the chosen value back, and the screen closes if the server
 * reports success. The three radio buttons are kept mutually exclusive by hand. num carries the
 * value in both directions: it holds the server's ReturnData on load and the code sent on submit.
 */
package com.hk515.doctor.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

public class SetsetQuestionAct  extends  BaseActivity{
	private RadioButton btn_one,btn_three,btn_two;
	private Button  btn_next;
	/**
	 * Server code for the setting: "1" maps to btn_one, "2" to btn_three, and anything else,
	 * including null after a failed load, maps to btn_two.
	 */
	private String num;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_question);
		initControll();
	}

	private void initControll() {
		//顶部左右按钮
		setText(R.id.btn_back,"返回");
		setText(R.id.topMenuTitle,"提问设置");
		setGone(R.id.btnTopMore);
		

		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		setClickBackListener(R.id.btn_back);
		
		btn_next=(Button) findViewById(R.id.btn_next);
		btn_one=(RadioButton) findViewById(R.id.rdo1);
		btn_two=(RadioButton) findViewById(R.id.rdo2);
		btn_three =(RadioButton) findViewById(R.id.rdo3);
		
		// The fetch runs on a worker thread; initClick, which checks the button for num, runs on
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
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If none is checked, num keeps the loaded value. For example, btn_three checked
				// sends type=2 and btn_two sends type=0.
				if(btn_one.isChecked())
				{
					num="1";
				}
				else if(btn_three.isChecked())
				{
					num="2";
				}
				else if(btn_two.isChecked())
				{
					num="0";
				}
				
				new Thread() {
					public void run() {
						setdata();
					}
				}.start();
			}
		});
		
		// Each listener unchecks the other two, so only the tapped button stays checked.
		btn_one.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_two.setChecked(false);
				btn_three.setChecked(false);
			}
		});
		
		btn_two.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_one.setChecked(false);
				btn_three.setChecked(false);
			}
		});
		
		btn_three.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_two.setChecked(false);
				btn_one.setChecked(false);
			}
		});
		
		// Runs only after getdata has returned, so num already holds the server value, or null if
		// the load failed.
		if("1".equals(num))
		{
			btn_one.setChecked(true);
		}
		else if("2".equals(num))
		{
			btn_three.setChecked(true);
		}
		else
		{
			btn_two.setChecked(true);
		}
	}
	
	public void setdata() {
		// Runs on a worker thread. A message is sent only for a non-null, parseable response, so
		// handler receives nothing when the request throws or returns null.
		Message message = handler.obtainMessage();
		HKRestClient client = new HKRestClient();
		
		try {
			String data = client.getString("SetupManagementServices/AddQuestionPowerSet?type="+num);
			Log.i("data", data + "----");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				Bundle bundle = new Bundle(); // 用于存储数据
				bundle.putString("ReturnMessage",
						jObject.getString("ReturnMessage"));
				bundle.putBoolean("IsSuccess", jObject.getBoolean("IsSuccess"));
				
				message.setData(bundle);
				message.sendToTarget();
			} else {
				MessShow("您的网络不太给力，绑定失败！");
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on the main thread, so it also serves as the target of initControll's post; messages
	 * reach it only from setdata.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			MessShow(bundle.getString("ReturnMessage"));
			if (bundle.getBoolean("IsSuccess")) {
				finish();
			}
		}
	};
	
	public void getdata() {
		HKRestClient client = new HKRestClient();
		
		try {
			// If IsSuccess is false, num stays null, which later selects btn_two.
			String data = client.getString("SetupManagementServices/GetQuestionPowerSetState");
			Log.i("data", data + "----");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess=jObject.getBoolean("IsSuccess");
				
				if(isSuccess)
				{
					num=jObject.getString("ReturnData");
				}
			} else {
				MessShow("您的网络不太给力，获取失败！");
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
