/*
 * Shows one notice from the intent extras sent by the list screen and lets the user delete it. The
 * delete button runs deleteData on a worker thread, which sends its result to handler; on success
 * the handler shows the server message and closes this screen.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

/*
 * 通告管理
 */
public class SettonggaoallAct extends BaseActivity {

	private int NoticeID;
	private Button btndelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_tonggao_all);
		initView();
	}

	public void initView() {
		setText(R.id.btn_back, "返回");
		setText(R.id.topMenuTitle, "通告详细");
		setnotsee(R.id.btnTopMore);
		this.initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		setClickBackListener(R.id.btn_back);
		Intent intent = this.getIntent();

		setText(R.id.tonggao_allname, intent.getStringExtra("NoticeName"));
		setText(R.id.tonggao_alltime, intent.getStringExtra("SendTime"));
		setText(R.id.tonggao_allcontent, intent.getStringExtra("Content"));
		// Falls back to 1 when the intent carries no NoticeID.
		NoticeID = intent.getIntExtra("NoticeID", 1);
		btndelete = (Button) findViewById(R.id.btntg_delete);
		btndelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						deleteData();
					}
				});
				thread.start();
			}
		});

	}

	/**
	 * Bound to the main thread because it is created during activity construction, so it can show
	 * messages and finish the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");

			if (IsSuccess) {
				MessShow(ReturnMessage);
				// Closing returns to the list screen, whose onRestart refreshes it.
				finish();
			}else{
				MessShow(ReturnMessage);
			}

		}
	};

	/**
	 * Deletes the notice with type=1. The failure message and false flag stay unless the server
	 * reports success, and any exception keeps them too; a message is always sent.
	 */
	public void deleteData() {

		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";

		HKRestClient client = new HKRestClient();
		try {

			String data = client
					.getString("SetupManagementServices/DeleteNoticeInfoByUserID?noticeId="
							+ NoticeID + "&type=1");
			Log.i("data", data.toString());
			JSONObject jsonObject = new JSONObject(data);
			IsSuccess = jsonObject.getBoolean("IsSuccess");

			if (IsSuccess) {
				ReturnMessage = jsonObject.getString("ReturnMessage");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();

	}

}
