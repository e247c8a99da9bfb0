/*
 * Lets the signed-in user change the password. A tap on the confirm button first runs
 * Validate_password on the UI thread. If it passes, updatePassword runs on a new worker thread,
 * sends the new password to the server and posts the parsed reply to handler. handler runs on the
 * main thread: it dismisses the loading dialog, shows the server's message and, on success, opens
 * UserLoginActivity and finishes this screen. Validate_password must fill newpassword before
 * updatePassword reads it.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.common.ControlManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class SetsetModifyPasswordAct extends BaseActivity {
    private EditText edit_old;
    private EditText edit_new;
    private EditText edit_newtwo;
    private Button btn_sure;
    private String password;
    private String newpassword;
    private String newpasswordtwo;
    /**
     * Receives the one Message that updatePassword sends. On a network or parse failure the bundle
     * has no IsSuccess, so getBoolean reads false and the user stays on this page.
     */
    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    pdDialog.dismiss();
	    Bundle bundle = msg.getData();
	    MessShow(bundle.getString("ReturnMessage"));
	    if (bundle.getBoolean("IsSuccess")) {
		Intent intent = new Intent(SetsetModifyPasswordAct.this, UserLoginActivity.class);
		startActivity(intent);
		finish();
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.set_modify_password);
	initControll();
    }

    private void initControll() {
	setText(R.id.btn_back, "返回");
	setText(R.id.topMenuTitle, "修改密码");
	setGone(R.id.btnTopMore);
	initBottomHomeButtonClickListener();
	setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
	setClickBackListener(R.id.btn_back);
	// Validate_password reads these inputs again by id through ControlManage, so the ids here and
	// there must stay in step.
	edit_old = (EditText) findViewById(R.id.et_newPassword);
	edit_new = (EditText) findViewById(R.id.et_password);
	edit_newtwo = (EditText) findViewById(R.id.et_passwordAgin);
	btn_sure = (Button) findViewById(R.id.btn_next);

	btn_sure.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		// Validation runs on the UI thread before the worker starts, so newpassword is already set
		// when updatePassword reads it.
		if (Validate_password()) {
		    showLoading(" ", " ");
		    Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
			    updatePassword();
			}
		    });
		    thread.start();
		}
	    }
	});
    }

    public void updatePassword() {
	// The message is obtained up front so each of the three exit paths sends it once, and handler
	// always gets to dismiss the dialog.
	Message msg = handler.obtainMessage();
	HKRestClient client = new HKRestClient();
	try {
	    // URL-encoding keeps characters such as & or + in the password from splitting the query
	    // string; for example "a&b" is sent as "a%26b".
	    String data = client.getString("SetupManagementServices/UpdateDoctorUserPwd?pwd=" + URLEncoder.encode(newpassword, "UTF-8"));
	    Log.i("data", data + "----");
	    if (null != data) {
		// getString and getBoolean throw if a key is missing, and the catch below then reports the
		// network message.
		JSONObject jObject = new JSONObject(data);
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", jObject.getString("ReturnMessage")); // 返回信息
		bundle.putBoolean("IsSuccess", jObject.getBoolean("IsSuccess")); // 是否成功
		msg.setData(bundle);
		msg.sendToTarget();
	    } else {
		// Only ReturnMessage is set, so handler treats the request as failed.
		msg.getData().putString("ReturnMessage", "您的网络不太给力，获取失败！");
		msg.sendToTarget();
	    }

	} catch (Exception e) {

	    e.printStackTrace();
	    msg.getData().putString("ReturnMessage", "您的网络不太给力，获取失败！");
	    msg.sendToTarget();
	}
    }

    /**
     * Returns true only when every check passes; otherwise it shows the message of the first
     * failed check. The checks run in this order: old password empty, old password not equal to
     * info.getPasswordDecrypt(), new password empty, confirm differs, new password shorter than 6.
     * For example, with the correct old password and "abc12" typed twice, the length is 5 and
     * "密码不能小于6位" is shown.
     */
    private boolean Validate_password() {
	ControlManage ctlValue = new ControlManage(this);
	password = ctlValue.getControlValue(R.id.et_newPassword);
	newpassword = ctlValue.getControlValue(R.id.et_password);
	newpasswordtwo = ctlValue.getControlValue(R.id.et_passwordAgin);
	String msgString = null;
	if (TextUtils.isEmpty(password)) {
	    msgString = "请输入旧密码！";
	} else {
	    if (!info.getPasswordDecrypt().equals(password)) {
		msgString = "旧密码不正确！";
	    } else {
		if (!TextUtils.isEmpty(newpassword)) {
		    if (!newpassword.equals(newpasswordtwo))
			msgString = "两次密码输入不一致！";
		    else if (newpassword.length() < 6) {
			msgString = "密码不能小于6位";
		    }
		} else {
		    if (TextUtils.isEmpty(newpassword)) {
			msgString = "请输入新密码！";
		    }
		}
	    }
	}
	if (msgString != null) {
	    MessShow(msgString);
	}
	return msgString == null;
    }

}
