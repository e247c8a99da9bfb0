/*
 * Sets up SendTextActivity to answer a micro-interview question. The body nests the user id, the
 * interview and question ids from the intent extras (0 when missing), the answer text and a fixed
 * Source of 2 under "reply".
 */
package com.hk515.doctor.workstation;

import com.hk515.doctor.SendTextActivity;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 微访谈-回答提问
 *
 */
public class InterviewsAnswerActivity extends SendTextActivity {

	public InterviewsAnswerActivity() {
		super("回答", "提交", "请输入您的回答", "回答内容不能为空！", "正在提交回答请稍候！",
				"MicroInterviewServices/SendMicroIinterviewReply");
	}

	/**
	 * When isLogin is false, UserID is written as a JSON null rather than being left out.
	 */
	@Override
	protected JSONStringer body(String content) throws JSONException {
		return new JSONStringer().object().key("reply")
				.object().key("UserID").value(isLogin ? info.getId() : null).key("MicroInterviewID")
				.value(getIntent().getIntExtra("MicroInterviewID", 0)).key("MicroIinterviewQuestionID")
				.value(getIntent().getIntExtra("MicroIinterviewQuestionID", 0)).key("ReplyContent")
				.value(content).key("Source").value(2).endObject()
				.endObject();
	}
}
