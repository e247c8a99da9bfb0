/*
 * First step of changing the bound phone. A tap on the get-code button requests a code for the
 * current phone (info.getPhone()) on a worker thread and keeps the returned ReturnData in yzm. The
 * confirm button compares the typed code with yzm before opening SetsetPhoneBindAct. After a
 * successful request the get-code button is locked, and a MyTimerTask on timer unlocks it after 60
 * s. onStop cancels the timer together with its pending task, so onRestart makes a new Timer and
 * schedules a fresh task if the button is still locked.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 手机修改页面
 */
public class SetsetPhoneAct extends BaseActivity {
    private Button phone_sure;
    /**
     * A cancelled Timer cannot schedule again, which is why onRestart replaces it instead of
     * reusing it.
     */
    private Timer timer;
    /**
     * Latest scheduled unlock task, kept so that a new request or a wrong code can cancel it.
     */
    private MyTimerTask timerTask;
    private Button btn_ysm;
    private EditText edityzm;
    /**
     * Stays null until a request succeeds, so any typed code fails the equals check before then.
     */
    private String yzm;
    private String yzmlast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.set_setphone);
	initControll();
	timer = new Timer();
	initClick();
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	timer = new Timer(); // 重新计时
	// The restarted wait is a full 60 s from the restart, not the time left before onStop.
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
	setText(R.id.topMenuTitle, "手机绑定设置");
	setGone(R.id.btnTopMore);
	initBottomHomeButtonClickListener();
	setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
	setClickBackListener(R.id.btn_back);
	phone_sure = (Button) findViewById(R.id.phone_sure);
	setText(R.id.set_phone_one, info.getPhone());
	btn_ysm = (Button) findViewById(R.id.btn_getyzm);
	edityzm = (EditText) findViewById(R.id.set_phone_two);
    }

    private void initClick() {
	phone_sure.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		yzmlast = edityzm.getText().toString();
		// The match is exact, so extra spaces in the typed code count as a wrong code.
		if (yzmlast.equals(yzm)) {
		    timerTask.cancel();
		    timer.cancel();
		    Intent intent = new Intent(SetsetPhoneAct.this, SetsetPhoneBindAct.class);
		    startActivity(intent);
		    finish();
		} else {
		    MessShow("验证码错误！");
		    if (timerTask != null) {
			timerTask.cancel();
		    }
		    // After a wrong code the user can ask for a new code at once instead of waiting out
		    // the minute.
		    btn_ysm.setClickable(true); // the countdown is cancelled, so a new code may be asked for
		}
	    }
	});

	btn_ysm.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		// The network call runs off the UI thread; its result reaches the button only through
		// runOnUiThread.
		new Thread() {
		    public void run() {
			final boolean isSuccess = getdata();
			runOnUiThread(new Runnable() {
			    public void run() {
				if (isSuccess) {
				    btn_ysm.setClickable(false);
				    if (timer != null) { // 启动计时器
					if (timerTask != null) {
					    timerTask.cancel();
					}
					// Any earlier task is cancelled first, so only one unlock is pending at a
					// time.
					timerTask = new MyTimerTask();
					try {
					    timer.schedule(timerTask, 1 * 60 * 1000); // 60秒后，1分钟后再点击
					} catch (IllegalStateException e) { // onStop cancelled the timer meanwhile; onRestart schedules the task
					}
				    }
				} else {
				    btn_ysm.setClickable(true);
				}
			    }
			});
		    }
		}.start();
	    }
	});
    }

    /**
     * Sends the request and returns IsSuccess. "操作失败！" is replaced only by a non-empty
     * ReturnMessage from the server, and yzm is updated only when IsSuccess is true. An exception
     * is logged, and whatever isSuccess held at that point is returned.
     */
    public boolean getdata() {
	HKRestClient client = new HKRestClient();
	String ReturnMessage = "操作失败！";
	boolean isSuccess = false;
	try {
	    String data = client.getString("UserService/GetBindNewSecurityCode?phone=" + info.getPhone());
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
