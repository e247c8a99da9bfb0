/*
 * Collects a doctor's real-name registration details (name, hospital city and area, hospital,
 * department, job title, specialty, phone, sex and an SMS code) and moves on to
 * UserRegisterUploadingActivity only when every check passes and the typed code equals the one the
 * server returned. bind() copies widget text into the fields. onPause saves those fields to the
 * "myRegister" preferences, and restoreFromPreferences writes them back into the widgets, so input
 * survives trips to the city, department and job screens. The code button stays disabled while a
 * request runs and for two minutes after a successful one, using a Timer that onStop cancels and
 * onRestart recreates.
 */
package com.hk515.doctor.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.common.Validator;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterRealActivity extends BaseActivity {
	private Button btn_back;
	private Button btn_next;
	private Button btn_validate;
	private RadioButton rdo_male;
	private RadioButton rdo_female;
	private View rl_city;
	private View rl_department;
	private View rl_job;
	private EditText et_userNmae;
	private EditText et_hospital;
	private EditText et_goodIllness;
	private EditText et_phone;
	private EditText et_validate;
	private TextView txt_city;
	private TextView txt_area;
	private TextView txt_department;
	private TextView txt_job;

	/**
	 * Read from the "MyFlags" intent extra with default 0; the value 1 makes the first onCreate
	 * skip restoring the saved form.
	 */
	private int MyFlags;
	private String UserName;
	private String RealUserName;
	private String City;
	private String Area;
	private String Hospital;
	private String Department;
	private String DepartmentID;
	private String Job;
	private String ZcID;
	private String GoodIllNess;
	private String Phone;
	private String StrValidate;
	/**
	 * Code from the last successful server request; Validate requires the typed code to equal it,
	 * so Next fails until a request has succeeded.
	 */
	private String GetValidate;
	/**
	 * SID and CID are only read from and written back to the preferences, never set from widgets
	 * here.
	 */
	private String SID;
	private String CID;
	/**
	 * 0 for male and 1 for female, as set by bind.
	 */
	private int Sex;

	private MyTimerTask timerTask;
	private Timer timer;
	/** When a pending code button re-enable is due; 0 if none is pending. */
	private long validateTime;
	private SharedPreferences mPerferences;

	/**
	 * getValidate replaces this with any non-empty message the server sends, and the click handler
	 * shows it after each code request.
	 */
	private String ReturnMessage = "操作失败！";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.userregister_real);
		initControll();
		bind();
		timer = new Timer();
		// With MyFlags 1 the form starts from the layout's values, plus the locked phone set in
		// initControll.
		if (MyFlags != 1) {
			restoreFromPreferences();
		}
		initClick();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reading the widgets first makes the saved values match what is on screen now, not what
		// the last Validate or code request read.
		bind();
		SharedPreferences.Editor mEditor = mPerferences.edit();

		mEditor.putString("RealUserName", RealUserName).putString("City", City)
				.putString("Area", Area).putString("Hospital", Hospital)
				.putString("Department", Department)
				.putString("DepartmentID", DepartmentID).putString("Job", Job)
				.putString("ZcID", ZcID)
				.putString("GoodIllNess", GoodIllNess)
				.putString("Phone", Phone)
				.putString("StrValidate", StrValidate).putString("SID", SID)
				.putString("CID", CID).putInt("Sex", Sex).commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop cancelled and dropped the old Timer, and a cancelled Timer accepts no new tasks,
		// so a fresh one is needed. Example for the delay below: the code arrives at t, the screen
		// stops at t+30s and restarts at t+90s, so the task runs 30s later; after the deadline,
		// max gives 0 and it runs at once.
		timer = new Timer();
		// the re-enable that onStop cancelled with the old timer is scheduled again
		if (validateTime != 0) {
			timerTask = new MyTimerTask();
			timer.schedule(timerTask, Math.max(0, validateTime - System.currentTimeMillis()));
		}
		restoreFromPreferences();
	};

	@Override
	protected void onStop() {
		super.onStop();

		// This also drops any pending re-enable task, but validateTime stays set so onRestart can
		// schedule it again.
		timer.cancel();
		timer = null;
	}

	/**
	 * Missing keys give empty strings, and Sex defaults to 3, so a first run with no saved data
	 * fills the widgets with blanks.
	 */
	private void restoreFromPreferences() {

		RealUserName = mPerferences.getString("RealUserName", "");
		City = mPerferences.getString("City", "");
		Area = mPerferences.getString("Area", "");
		Hospital = mPerferences.getString("Hospital", "");
		Department = mPerferences.getString("Department", "");
		DepartmentID = mPerferences.getString("DepartmentID", "");
		Job = mPerferences.getString("Job", "");
		ZcID = mPerferences.getString("ZcID", "");
		GoodIllNess = mPerferences.getString("GoodIllNess", "");
		Phone = mPerferences.getString("Phone", "");
		StrValidate = mPerferences.getString("StrValidate", "");
		Sex = mPerferences.getInt("Sex", 3);
		SID = mPerferences.getString("SID", "");
		CID = mPerferences.getString("CID", "");
		et_userNmae.setText(RealUserName);
		// The city and area labels are overwritten only when both SID and CID were saved;
		// otherwise they keep their current text.
		if (SID != null && !"".equals(SID) && CID != null && !"".equals(CID)) {
			txt_area.setText(Area);
			txt_city.setText(City);
		}
		et_hospital.setText(Hospital);
		txt_department.setText(Department);
		txt_job.setText(Job);
		et_goodIllness.setText(GoodIllNess);
		et_phone.setText(Phone);
		et_validate.setText(StrValidate);
		// Any value but 1, including the default 3, selects male.
		if (Sex != 1) {
			rdo_male.setChecked(true);
			rdo_female.setChecked(false);
		} else {
			rdo_male.setChecked(false);
			rdo_female.setChecked(true);
		}
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "注册");
		setGone(R.id.btnTopMore);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_validate = (Button) findViewById(R.id.btn_validate);

		rdo_male = (RadioButton) findViewById(R.id.rdo_male);
		rdo_female = (RadioButton) findViewById(R.id.rdo_female);
		rl_city = findViewById(R.id.rl_city);
		rl_department = findViewById(R.id.rl_department);
		rl_job = findViewById(R.id.rl_job);

		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_hospital = (EditText) findViewById(R.id.et_hospital);
		et_goodIllness = (EditText) findViewById(R.id.et_goodIllness);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_validate = (EditText) findViewById(R.id.et_validate);

		txt_city = (TextView) findViewById(R.id.txt_city);
		txt_area = (TextView) findViewById(R.id.txt_area);
		txt_department = (TextView) findViewById(R.id.txt_department);
		txt_job = (TextView) findViewById(R.id.txt_job);
		MyFlags = getIntent().getIntExtra("MyFlags", 0);
		mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);

		// When ReturnData is 100, the phone is prefilled with the stored UserName and made
		// read-only.
		int returnData = mPerferences.getInt("ReturnData", 0);
		UserName = mPerferences.getString("UserName", "");
		if (returnData == 100) {
			Phone = UserName;
			et_phone.setText(Phone);
			et_phone.setEnabled(false);
		}

	}

	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validate shows the first failing field's message and blocks the move; no data is
				// put in the intent.
				if (Validate()) {
					Intent intent = new Intent(UserRegisterRealActivity.this,
							UserRegisterUploadingActivity.class);
					startActivity(intent);
				}
			}
		});

		btn_validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the widgets so Phone holds the number typed now.
				bind();
				if (!Validator.isPhone(Phone)) {
					MessShow("手机号码没有填写或者格式不正确！");
				} else {
					// Blocks repeat requests until the request fails or MyTimerTask re-enables the
					// button.
					btn_validate.setClickable(false);
					// The background thread gets its own copy of the number.
					final String phone = Phone;
					new Thread() {
						public void run() {
							// The network call runs off the UI thread; its result and all view
							// changes are applied on the UI thread.
							final String data = getValidate(phone);
							runOnUiThread(new Runnable() {
								public void run() {
									GetValidate = data;
									// getValidate returns "" on any failure (IsSuccess false,
									// IOException or JSONException), so an empty result means no
									// code was issued.
									if (GetValidate != null && !GetValidate.equals("")) {
										if (ReturnMessage != null && !"".equals(ReturnMessage)) {
											MessShow(ReturnMessage);
										} else {
											MessShow("验证码已获取，请查看手机！");
										}

										// re-enable the button after two minutes (onRestart schedules it if the
										// screen is stopped now)
										validateTime = System.currentTimeMillis() + 2 * 60 * 1000;
										// If onStop has already nulled the timer, only
										// validateTime is set, and onRestart schedules the task
										// from it. Cancelling the previous task leaves only one
										// re-enable pending.
										if (timer != null) {
											if (timerTask != null)
												timerTask.cancel();
											timerTask = new MyTimerTask();
											timer.schedule(timerTask, 2 * 60 * 1000);
										}
									} else {
										btn_validate.setClickable(true);
										if (ReturnMessage != null && !"".equals(ReturnMessage)) {
											MessShow(ReturnMessage);
										} else {
											MessShow("验证码获取失败！");
										}

									}
								}
							});
						}
					}.start();
				}
			}

		});

		rl_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserRegisterRealActivity.this,
						UserAreaActivity.class);
				startActivity(intent);
			}
		});

		rl_department.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserRegisterRealActivity.this,
						UserChoiceDepartmentActivity.class);
				startActivity(intent);
			}
		});

		rl_job.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserRegisterRealActivity.this,
						UserChoiceJobActivity.class);
				startActivity(intent);

			}
		});

	}

	/**
	 * Checks the fields in screen order and keeps only the first failure; Area, Sex, SID and CID
	 * are not checked.
	 */
	private boolean Validate() {
		bind();
		String msgString = null;

		if (TextUtils.isEmpty(RealUserName))
			msgString = "真实姓名没有填写！";

		else if (TextUtils.isEmpty(City))
			msgString = "医院所在城市没有进行选择！";

		else if (TextUtils.isEmpty(Hospital))
			msgString = "医院名称没有填写！";

		else if (TextUtils.isEmpty(Department))
			msgString = "科室没有进行选择！";

		else if (TextUtils.isEmpty(Job))
			msgString = "职称没有进行选择！";

		else if (TextUtils.isEmpty(GoodIllNess))
			msgString = "擅长疾病没有填写！";

		else if (!Validator.isPhone(Phone))
			msgString = "手机号码没有填写或者格式不正确！";

		else if (TextUtils.isEmpty(StrValidate))
			msgString = "验证码未填写！";
		else if (!StrValidate.equals(GetValidate))
			msgString = "验证码填写不正确！";

		if (msgString != null)
			MessShow(msgString);

		// True only when every check passed, i.e. no message was set.
		return msgString == null;
	}

	/**
	 * Every text value is trimmed, so input made only of spaces counts as empty in Validate.
	 */
	private void bind() {
		RealUserName = et_userNmae.getText().toString().trim();
		City = txt_city.getText().toString().trim();
		Area = txt_area.getText().toString().trim();
		Hospital = et_hospital.getText().toString().trim();
		Department = txt_department.getText().toString().trim();
		Job = txt_job.getText().toString().trim();
		GoodIllNess = et_goodIllness.getText().toString().trim();
		Phone = et_phone.getText().toString().trim();
		StrValidate = et_validate.getText().toString().trim();
		Sex = rdo_male.isChecked() ? 0 : 1;
	}

	/**
	 * Calls UserService/GetNewSecurityCode with the phone appended to the query and reads
	 * IsSuccess, ReturnMessage and ReturnData from the JSON reply. It returns ReturnData only when
	 * IsSuccess is true and "" otherwise; a missing key throws JSONException, which is logged and
	 * also gives "".
	 */
	private String getValidate(String phone) {
		HKRestClient client = new HKRestClient();
		boolean IsSuccess = false;
		String ReturnData = "";
		try {
			String data = client.getString("UserService/GetNewSecurityCode?phone=" + phone);
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject != null && !"".equals(jsonObject)) {
				IsSuccess = jsonObject.getBoolean("IsSuccess");
				String rm = jsonObject.getString("ReturnMessage");
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
			if (IsSuccess)
				ReturnData = jsonObject.getString("ReturnData");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			ErrorLog.W("Activity", e);
		}
		return ReturnData;
	}

	/**
	 * Runs on the Timer's thread, so it posts to the UI thread before touching the button.
	 * Clearing validateTime stops onRestart from scheduling it again.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					validateTime = 0;
					btn_validate.setClickable(true);
				}
			});
		}
	}

}
