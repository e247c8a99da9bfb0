package com.hk515.doctor.patientservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 回复患者的提问
 */
public class PatientServiceAnswerActivity extends BaseActivity {
	private EditText et_content;
	private Button btn_send;
	private int QuestionID;
	private String ReplyContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice_answer);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "回复");
		setText(R.id.btnTopMore, "发送");
		setClickBackListener(R.id.btn_back);
		Intent intent = getIntent();
		QuestionID = intent.getIntExtra("QuestionID", 0);
		et_content = (EditText) findViewById(R.id.et_content);
		btn_send = (Button) findViewById(R.id.btnTopMore);
	}

	private void initClick() {
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReplyContent = et_content.getText().toString().trim();
				if ("".equals(ReplyContent)) {
					MessShow("回复内容不能为空！");
				} else {
					showLoading("提示", "正在发送！");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							sendAnswer();
						}
					});
					thread.start();
				}
			}
		});
	}

	private void sendAnswer() {
		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		try {
			JSONStringer vehicle = new JSONStringer().object()
					.key("reply").object()
					.key("UserID").value(info.getId())
					.key("QuestionID").value(QuestionID)
					.key("ReplyContent").value(ReplyContent)
					.endObject().endObject();
			JSONObject res = jsonHelper.postLoading("QuestionService/ReplyPatientsQuestion",
					vehicle.toString());
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			MessShow(bundle.getString("ReturnMessage"));
			if (bundle.getBoolean("IsSuccess")) {
				finish();
			}
		}
	};
}
