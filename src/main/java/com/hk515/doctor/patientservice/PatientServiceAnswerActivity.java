/*
 * Fills SendTextActivity with the reply screen's texts and path, and builds a body that wraps the
 * user's id, the QuestionID intent extra and the reply text in a "reply" object.
 */
package com.hk515.doctor.patientservice;

import com.hk515.doctor.SendTextActivity;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 回复患者的提问
 */
public class PatientServiceAnswerActivity extends SendTextActivity {

	public PatientServiceAnswerActivity() {
		super("回复", "发送", "请输入回复内容", "回复内容不能为空！", "正在发送！", "QuestionService/ReplyPatientsQuestion");
	}

	/**
	 * QuestionID falls back to 0 when the starting intent does not carry that extra.
	 */
	@Override
	protected JSONStringer body(String content) throws JSONException {
		return new JSONStringer().object()
				.key("reply").object()
				.key("UserID").value(info.getId())
				.key("QuestionID").value(getIntent().getIntExtra("QuestionID", 0))
				.key("ReplyContent").value(content)
				.endObject().endObject();
	}
}
