/*
 * A base screen that takes one piece of text from the user and posts it to the server path given
 * by the subclass constructor, with the JSON body built by the subclass's body method. The click
 * listener runs on the UI thread: it checks the trimmed text and then starts a worker thread that
 * runs send. send always posts exactly one message to handler, which runs on the main thread.
 * handler closes the loading dialog that the click opened, shows the returned message and finishes
 * the screen on success.
 */
package com.hk515.doctor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.hk515.common.ErrorLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 写一段文字并发送（提问或回答）：内容不能为空，子线程中提交，显示返回信息，成功后关闭页面。
 * 各页面给出标题、按钮、提示、接口路径和提交的内容。
 */
public abstract class SendTextActivity extends BaseActivity {
	private final String title, button, hint, empty, sending, path;
	private EditText et_content;

	/**
	 * @param empty   内容为空时的提示
	 * @param sending 提交时的等待信息
	 * @param path    提交的接口路径
	 */
	protected SendTextActivity(String title, String button, String hint, String empty, String sending, String path) {
		this.title = title;
		this.button = button;
		this.hint = hint;
		this.empty = empty;
		this.sending = sending;
		this.path = path;
	}

	/** 提交的内容 */
	protected abstract JSONStringer body(String content) throws JSONException;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_text);
		setText(R.id.topMenuTitle, title);
		setText(R.id.btnTopMore, button);
		setClickBackListener(R.id.btn_back);
		et_content = (EditText) findViewById(R.id.et_content);
		et_content.setHint(hint);
		findViewById(R.id.btnTopMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first means text made only of spaces counts as empty and gets the empty
				// prompt instead of being sent, and body always receives the trimmed text.
				final String content = et_content.getText().toString().trim();
				if ("".equals(content)) {
					MessShow(empty);
				} else {
					showLoading("提示", sending);
					new Thread() {
						@Override
						public void run() {
							send(content);
						}
					}.start();
				}
			}
		});
	}

	private void send(String content) {
		boolean IsSuccess = false;
		// These defaults stay when postLoading returns null or when anything throws, including
		// body or a missing IsSuccess key, so the user still sees a failure text and the screen
		// stays open.
		String ReturnMessage = "操作失败！";
		try {
			JSONObject res = jsonHelper.postLoading(path, body(content).toString());
			if (res != null) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
			}
		} catch (Exception e) {
			ErrorLog.W("SendTextActivity", e);
		}
		// The message is sent even after a failure, because handleMessage is the only place the
		// loading dialog is dismissed.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	// 提交结果：成功后关闭页面，回到的页面重新加载列表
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
