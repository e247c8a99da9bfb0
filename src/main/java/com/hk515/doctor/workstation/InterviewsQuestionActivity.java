package com.hk515.doctor.workstation;

import com.hk515.doctor.SendTextActivity;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 微访谈-我要提问
 *
 */
public class InterviewsQuestionActivity extends SendTextActivity {

	public InterviewsQuestionActivity() {
		super("我要提问", "提交", "请输入您的提问", "提问内容不能为空！", "正在提交提问请稍候！",
				"MicroInterviewServices/SendMicroIinterviewQuestion");
	}

	@Override
	protected JSONStringer body(String content) throws JSONException {
		return new JSONStringer().object().key("question")
				.object().key("UserID").value(isLogin ? info.getId() : null).key("MicroInterviewID")
				.value(getIntent().getIntExtra("MicroInterviewID", 0)).key("QuestionContent")
				.value(content).key("Source").value(2).endObject()
				.endObject();
	}
}
