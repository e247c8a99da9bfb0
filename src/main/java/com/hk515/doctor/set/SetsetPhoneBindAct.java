/*
 * Second step: binds a new phone number. The get-code button validates the number in
 * set_phone_one, stores it in newphone and requests a code for it on a worker thread. The button
 * is then locked for 60 s with the same Timer and MyTimerTask scheme as SetsetPhoneAct, including
 * the cancel in onStop and the reschedule in onRestart. The bind button compares the typed code
 * with yzm and, if they match, runs setdata on a worker thread, which sends newphone to the server
 * and posts the reply to handler. On success handler stops the countdown and shows a dialog whose
 * button opens SetsetAct, starts loginRegister and finishes.
 */
package com.hk515.doctor.set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.common.ControlManage;
import com.hk515.common.Validator;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 安全设置，手机绑定设置
 */
public class SetsetPhoneBindAct extends BaseActivity {
    private Button phone_sure;
    private Button btn_ysm;
    private EditText edityzm;
    private EditText editphone;
    private String yzm;
    private String yzmlast;
    /**
     * Set only when a code is requested. If the number field is edited after the code request, the
     * bind and the success dialog still use the number the code was sent to.
     */
    private String newphone;
    /**
     * Gets a message only when setdata has parsed a server reply; an empty reply or an exception
     * posts nothing.
     */
    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    Bundle bundle = msg.getData();
	    boolean IsSuccess = bundle.getBoolean("IsSuccess");
	    String ReturnMessage = bundle.getString("ReturnMessage");
	    if (IsSuccess) {
		// Once the bind succeeds the get-code countdown is no longer needed.
		timerTask.cancel();
		timer.cancel();
		new AlertDialog.Builder(SetsetPhoneBindAct.this)
			.setMessage("手机：" + newphone + "与用户：" + info.getDoctorName() + "绑定成功！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int arg1) {
				Intent intent = new Intent(SetsetPhoneBindAct.this, SetsetAct.class);
				startActivity(intent);
				// loginRegister runs on its own thread, so the dialog click returns without
				// waiting for it.
				new Thread() {
				    public void run() {
					loginRegister();
				    }
				}.start();
				finish();

			    }
			}).show();

	    } else {
		MessShow(ReturnMessage);
	    }
	}
    };
    /**
     * Replaced in onRestart, because onStop cancels it and a cancelled Timer cannot schedule
     * again.
     */
    private Timer timer;
    private MyTimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.set_setphonelast);
	timer = new Timer();
	initControll();
	initClick();
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	timer = new Timer(); // 重新计时
	if (!btn_ysm.isClickable()) { // onStop cancelled the pending re-enable task
	    timerTask = new MyTimerTask();
	    timer.schedule(timerTask, 1 * 60 * 1000);
	}
    }

    @Override
    protected void onStop() {
	super.onStop();
	timer.cancel();// 结束计时
    }

    private void initControll() {
	setText(R.id.btn_back, "返回");
	setText(R.id.topMenuTitle, "重新绑定设置");
	setGone(R.id.btnTopMore);
	setText(R.id.centerfive, "新手机号");
	initBottomHomeButtonClickListener();
	setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
	setClickBackListener(R.id.btn_back);
	phone_sure = (Button) findViewById(R.id.phone_sure);
	phone_sure.setText("绑定");
	btn_ysm = (Button) findViewById(R.id.btn_getyzm);
	edityzm = (EditText) findViewById(R.id.edityzm);
	editphone = (EditText) findViewById(R.id.set_phone_one);
    }

    private void initClick() {
	phone_sure.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		yzmlast = edityzm.getText().toString();
		// yzm is null until a code request succeeds, so binding is impossible before then.
		if (yzmlast.equals(yzm)) {
		    Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			    setdata();
			}
		    });
		    thread.start();
		} else {
		    MessShow("验证码填写不正确！");
		}
	    }
	});

	btn_ysm.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		if (Validate_phone()) {
		    // Locked before the request starts, so repeated taps cannot start parallel requests;
		    // the failure branch below unlocks it.
		    btn_ysm.setClickable(false);
		    new Thread() {
			public void run() {
			    final boolean isSuccess = getdata();
			    runOnUiThread(new Runnable() {
				public void run() {
				    if (isSuccess) {
					if (timer != null) { // 启动计时器
					    if (timerTask != null) {
						timerTask.cancel();
					    }
					    timerTask = new MyTimerTask();
					    try {
						timer.schedule(timerTask, 1 * 60 * 1000); // 60秒后，1分钟后再点击
					    } catch (IllegalStateException e) { // onStop cancelled the timer meanwhile; onRestart schedules the task
					    }
					}
					// Stays locked until MyTimerTask, or the one rescheduled in onRestart, unlocks
					// it.
					btn_ysm.setClickable(false);
				    } else {
					btn_ysm.setClickable(true);
				    }
				}
			    });
			}
		    }.start();
		}
	    }
	});
    }

    /**
     * Validator.isPhone decides; an empty or malformed number gets the same message. newphone is
     * assigned even when the check fails.
     */
    private boolean Validate_phone() {
	ControlManage ctlValue = new ControlManage(this);
	newphone = ctlValue.getControlValue(R.id.set_phone_one);
	String msgString = null;
	if (!Validator.isPhone(newphone)) {
	    msgString = "电话号码没有填写或格式不正确！";
	}
	if (msgString != null) {
	    MessShow(msgString);
	}
	return msgString == null;

    }

    /**
     * Same flow as the code request in SetsetPhoneAct, but for newphone and the rebind service.
     * yzm changes only when IsSuccess is true, and an exception is logged with the current
     * isSuccess returned.
     */
    public boolean getdata() {
	HKRestClient client = new HKRestClient();
	boolean isSuccess = false;
	String ReturnMessage = "操作失败！";
	try {
	    // newphone is placed in the query unencoded, after passing Validator.isPhone.
	    String data = client.getString("UserService/GetReBindNewSecurityCode?phone=" + newphone);
	    if (null != data && !"".equals(data)) {
		JSONObject jObject = new JSONObject(data);
		if (null != jObject && !"".equals(jObject)) {
		    isSuccess = jObject.getBoolean("IsSuccess");
		    String sm = jObject.getString("ReturnMessage");
		    if (null != sm && !"".equals(sm)) {
			ReturnMessage = sm;
		    }

		}
		if (isSuccess) {
		    yzm = jObject.getString("ReturnData");
		    MessShow(ReturnMessage);
		} else {
		    MessShow(ReturnMessage);
		}
	    } else {
		MessShow(ReturnMessage);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return isSuccess;
    }

    public void setdata() {
	Message message = handler.obtainMessage();
	HKRestClient client = new HKRestClient();
	try {
	    // The server is told only the number; the code was checked on this device against yzm.
	    String data = client.getString("SetupManagementServices/BindPhoneAndPhoneCertification?Phone=" + newphone);
	    if (null != data) {
		JSONObject jObject = new JSONObject(data);
		Bundle bundle = new Bundle();
		bundle.putString("ReturnMessage", jObject.getString("ReturnMessage")); // 返回信息
		bundle.putBoolean("IsSuccess", jObject.getBoolean("IsSuccess")); // 是否成功
		message.setData(bundle);
		message.sendToTarget();
	    } else {
		MessShow("您的网络不太给力，绑定失败！");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Inner class, so the task can reach btn_ysm of this activity.
     */
    class MyTimerTask extends TimerTask {

	@Override
	public void run() {
	    runOnUiThread(new Runnable() { // the timer's thread may not touch the button
		public void run() {
		    btn_ysm.setClickable(true);
		}
	    });
	}

    }
}
