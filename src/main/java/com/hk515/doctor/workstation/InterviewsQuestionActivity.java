package com.hk515.doctor.workstation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.common.ErrorLog;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 微访谈-我要提问
 *
 */
public class InterviewsQuestionActivity extends BaseActivity {
	private EditText et_content;
	private Button btnTopMore;
	private int MicroInterviewID;// 微访谈ID
	private String UserID;// 用户ID
	private String QuestionContent;// 提问内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_question);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "我要提问");
		setClickBackListener(R.id.btn_back);
		MicroInterviewID = getIntent().getIntExtra("MicroInterviewID", 0);
		if (isLogin) {
			UserID = info.getId();
		}
		et_content = (EditText) findViewById(R.id.et_content);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
	}

	private void initClick() {
		btnTopMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QuestionContent = et_content.getText().toString().trim();
				if ("".equals(QuestionContent)) {
					MessShow("提问内容不能为空！");
				} else {
					showLoading("提示", "正在提交提问请稍候！");
					new Thread() {
						@Override
						public void run() {
							super.run();
							sendQuestion();
						}
					}.start();
				}
			}
		});
	}

	// 提交结果：成功后回到微访谈页面，由其重新加载提问列表
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			MessShow(ReturnMessage);
			if (IsSuccess) {
				finish();
			}
		}
	};

	// 提交提问
	private void sendQuestion() {
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		try {
			JSONStringer vehicle = new JSONStringer().object().key("question")
					.object().key("UserID").value(UserID).key("MicroInterviewID")
					.value(MicroInterviewID).key("QuestionContent")
					.value(QuestionContent).key("Source").value(2).endObject()
					.endObject();
			JSONObject res = jsonHelper.postLoading(
					"MicroInterviewServices/SendMicroIinterviewQuestion",
					vehicle.toString());
			if (res != null) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
			}
		} catch (JSONException e) {
			ErrorLog.W("Activity", e);
		}
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}
