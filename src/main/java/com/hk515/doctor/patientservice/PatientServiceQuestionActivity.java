/*
 * Fills SendTextActivity with the question screen's texts and path, and builds a body that wraps
 * the user's id, the DoctorUserID intent extra and the text in a "question" object.
 */
package com.hk515.doctor.patientservice;

import com.hk515.doctor.SendTextActivity;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 向医生提问
 */
public class PatientServiceQuestionActivity extends SendTextActivity {

	public PatientServiceQuestionActivity() {
		super("提问", "发送", "请输入您要咨询的问题", "提问内容不能为空！", "正在发送！", "QuestionService/AddPatientsQuestion");
	}

	/**
	 * DoctorUserID falls back to 0 when the starting intent does not carry that extra.
	 */
	@Override
	protected JSONStringer body(String content) throws JSONException {
		return new JSONStringer().object()
				.key("question").object()
				.key("UserID").value(info.getId())
				.key("DoctorUserID").value(getIntent().getIntExtra("DoctorUserID", 0))
				.key("QuestionContent").value(content)
				.endObject().endObject();
	}
}
