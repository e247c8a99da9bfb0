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
 * 向医生提问
 */
public class PatientServiceQuestionActivity extends BaseActivity {
	private EditText et_content;
	private Button btn_send;
	private int DoctorUserID;
	private String QuestionContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice_question);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "提问");
		setText(R.id.btnTopMore, "发送");
		setClickBackListener(R.id.btn_back);
		Intent intent = getIntent();
		DoctorUserID = intent.getIntExtra("DoctorUserID", 0);
		et_content = (EditText) findViewById(R.id.et_content);
		btn_send = (Button) findViewById(R.id.btnTopMore);
	}

	private void initClick() {
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuestionContent = et_content.getText().toString().trim();
				if ("".equals(QuestionContent)) {
					MessShow("提问内容不能为空！");
				} else {
					showLoading("提示", "正在发送！");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							sendQuestion();
						}
					});
					thread.start();
				}
			}
		});
	}

	private void sendQuestion() {
		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		try {
			JSONStringer vehicle = new JSONStringer().object()
					.key("question").object()
					.key("UserID").value(info.getId())
					.key("DoctorUserID").value(DoctorUserID)
					.key("QuestionContent").value(QuestionContent)
					.endObject().endObject();
			JSONObject res = jsonHelper.postLoading("QuestionService/AddPatientsQuestion",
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
