/*
 * Lets a logged-in doctor edit their profile and send it to the server. The form's values live in
 * fields that bind() fills from the views, and in the "myRegister" preferences. onPause writes
 * those preferences, and onCreate and onRestart read them back, so edits survive while the city or
 * job picker screens are in front. On submit, Validate() checks the form and saveDoc() posts the
 * JSON on a worker thread. The handler then reports the result on the main thread and, on success,
 * clears the preferences and returns to SetcenterAct.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserAreaActivity;
import com.hk515.doctor.user.UserChoiceJobActivity;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ModifyDocCenterActivity extends BaseActivity {

	/**
	 * bind() never reads SID, CID or ZcID from the views; they come only from the preferences and
	 * are sent as they stand.
	 */
	private String CID;
	private String SID;
	private String ZcID;
	private String City;
	private String RealUserName;
	private String Hospital;
	private String Department;
	private String Job;
	private String GoodIllNess;
	private String Detail;
	/**
	 * Sex as bind() sets it: 0 when the male button is checked, otherwise 1.
	 */
	private int Sex;
	private View rl_city;
	private View rl_job;
	/**
	 * 通行证ID
	 */
	private String UserID;
	private RadioButton rdo_male;
	private RadioButton rdo_female;
	private EditText et_userNmae;
	private EditText et_hospital;
	private EditText et_goodIllness;
	private EditText et_phone;
	private TextView txt_city;
	private TextView txt_area;
	private TextView txt_department;
	private TextView txt_job;
	/**
	 * 返回按钮
	 */
	private Button btn_back;
	/**
	 * 下一步按钮
	 */
	private Button btn_next;
	/**
	 * Opened in initControll(), which must run before mSharedPreference() reads from it.
	 */
	private SharedPreferences mPerferences;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_doc_center);
		// Order matters: initControll() finds the views and opens the preferences that
		// mSharedPreference() needs to fill those views, and bind() then copies the views back
		// into the fields.
		initControll();
		mSharedPreference();
		bind();
		initClick();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// bind() runs first so the values committed are what is on screen now, not what was last
		// loaded.
		bind();
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putString("RealUserName", RealUserName)
		.putString("City", City)
		.putString("Hospital", Hospital)
		.putString("Department", Department)
		.putString("Job", Job)
		.putString("ZcID", ZcID)
		.putString("GoodIllNess", GoodIllNess)
		.putString("SID", SID)
		.putString("CID", CID)
		.putString("Detail", Detail)
		.putInt("Sex", Sex)
		.commit();
		 
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the fields and views from the preferences on return from another screen, so
		// values stored under these keys in the meantime are shown.
		mSharedPreference();
	}
	private void mSharedPreference() {
		RealUserName = mPerferences.getString("RealUserName", "");
		City = mPerferences.getString("City", "");
		Hospital = mPerferences.getString("Hospital", "");
		Department = mPerferences.getString("Department", "");
		Job = mPerferences.getString("Job", "");
		ZcID = mPerferences.getString("ZcID", "");
		GoodIllNess = mPerferences.getString("GoodIllNess", "");
		Detail = mPerferences.getString("Detail", "");
		// Defaults to 3 when nothing is stored, and any value but 1 selects male below. So 3 gives
		// male, 0 gives male and 1 gives female.
		Sex = mPerferences.getInt("Sex", 3);
		SID = mPerferences.getString("SID", "");
		CID = mPerferences.getString("CID", "");
		et_userNmae.setText(RealUserName);
		// The city text is set only when both SID and CID are stored; otherwise txt_city keeps its
		// current text.
		if(SID != null && !"".equals(SID)&& CID != null && !"".equals(CID)){
			txt_area.setText("");
			txt_city.setText(City);
		}
		et_hospital.setText(Hospital);
		txt_department.setText(Department);
		txt_job.setText(Job);
		et_goodIllness.setText(GoodIllNess);
		et_phone.setText(Detail);
		if(Sex != 1){
			//男
			rdo_male.setChecked(true);
			rdo_female.setChecked(false);
		}else{
			//女
			rdo_male.setChecked(false);
			rdo_female.setChecked(true);
		}
		// Name and hospital are shown but locked against editing here; bind() still reads them.
		et_userNmae.setEnabled(false);
		et_hospital.setEnabled(false);
	}
	/**
	 * 控件初始化
	 */
	private void initControll() {
		setText(R.id.topMenuTitle, "修改资料");
		setGone(R.id.btnTopMore);// 右上角隐藏
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_next = (Button) findViewById(R.id.btn_next);
		rdo_male = (RadioButton) findViewById(R.id.rdo_male);
		rdo_female = (RadioButton) findViewById(R.id.rdo_female);
		rl_city = this.findViewById(R.id.rl_city);
		rl_job = this.findViewById(R.id.rl_job);
		et_userNmae = (EditText) findViewById(R.id.et_userNmae);
		et_hospital = (EditText) findViewById(R.id.et_hospital);
		et_goodIllness = (EditText) findViewById(R.id.et_goodIllness);
		et_phone = (EditText) findViewById(R.id.et_phone);
		txt_city = (TextView) findViewById(R.id.txt_city);
		txt_area = (TextView) findViewById(R.id.txt_area);
		txt_department = (TextView) findViewById(R.id.txt_department);
		txt_job = (TextView) findViewById(R.id.txt_job);
		mPerferences = this.getSharedPreferences("myRegister", MODE_PRIVATE);
		// isLogin and info come from BaseActivity; UserID stays null when isLogin is false.
		if(isLogin){
			UserID = info.getId();
		}
	}
	private void initClick() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back opens SetcenterAct and finishes this screen; finishing still runs onPause,
				// which saves the form.
				Intent intent = new Intent(ModifyDocCenterActivity.this, SetcenterAct.class);
				startActivity(intent);
				finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Validate()){
					// The network call runs off the main thread, and its result comes back only
					// through handler.
					new Thread() {
						public void run() {
							saveDoc();
						}
					}.start();
				}
			}
		});
		rl_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After the picker, onRestart reloads the form from the preferences.
				Intent intent = new Intent(ModifyDocCenterActivity.this, UserAreaActivity.class);
				startActivity(intent);
			}
		});
		rl_job.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ModifyDocCenterActivity.this, UserChoiceJobActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Checks the fields in a fixed order and reports only the first empty one. For example, a
	 * blank name plus a blank city shows only the name message. Detail and Sex are not checked,
	 * and the method returns true only when no message was set.
	 */
	private boolean Validate(){
		String msgString = null;
		// bind() refreshes the fields first, trimmed, so a name of only spaces counts as empty.
		bind();
		if(TextUtils.isEmpty(RealUserName)){
			msgString = "真实姓名没有填写！";
		}else if(TextUtils.isEmpty(City)){
			msgString = "医院所在城市没有进行选择！";
		}else if(TextUtils.isEmpty(Hospital)){
			msgString = "医院名称没有填写！";
		}else if(TextUtils.isEmpty(Department)){
			msgString = "科室没有进行选择！";
		}else if(TextUtils.isEmpty(Job)){
			msgString = "职称没有进行选择！";
		}else if(TextUtils.isEmpty(GoodIllNess)){
			msgString = "擅长疾病没有填写！";
		}
		if(msgString != null){
			MessShow(msgString);
		}
		return (msgString == null);
	}
	
	private void bind() {
		RealUserName = et_userNmae.getText().toString().trim();
		City = txt_city.getText().toString().trim();
		Hospital = et_hospital.getText().toString().trim();
		Department = txt_department.getText().toString().trim();
		Job = txt_job.getText().toString().trim();
		GoodIllNess = et_goodIllness.getText().toString().trim();
		Detail = et_phone.getText().toString().trim();
		// A checked male button gives 0; anything else, including neither button checked, gives 1.
		if(rdo_male.isChecked()){
			Sex = 0;
		}else{
			Sex = 1;
		}
		
	}
	
	private void saveDoc() {
		// The message is taken here on the worker thread; sendToTarget() delivers it to handler,
		// whose handleMessage runs on the main thread.
		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		// These defaults are reported when the response is null or parsing throws: failure with
		// this message.
		String ReturnMessage = "操作失败！";
		IJsonLoading jsonHelper = new JsonLoading();
        JSONStringer vehicle;
        try {
           vehicle = new JSONStringer().object()
                   .key("doctorUserInfo")
                   .object()
                   .key("UserID").value(UserID)
                   .key("DoctorName").value(RealUserName)
                   .key("Sex").value(Sex)
                   .key("SID").value(SID)
                   .key("CID").value(CID)
                   .key("ZcID").value(ZcID)
                   .key("Hobby").value(GoodIllNess)
                   .key("WorkExperience").value(Detail)
               .endObject()
           .endObject();
           Log.i("UserRegisterUploadingActivity",vehicle.toString()+"1111");
           // A blocking POST on this worker thread; the reply's IsSuccess and ReturnMessage become
           // the result.
           JSONObject res = jsonHelper.postLoading("SetupManagementServices/UpdateDoctorUserInfo", vehicle.toString());
           Log.i("UserRegisterUploadingActivity",res+"1111");
           if (res != null && !"".equals(res)) {
 			
           	IsSuccess = res.getBoolean("IsSuccess");
           	ReturnMessage= res.getString("ReturnMessage");
           }
       } catch (JSONException e) {
           e.printStackTrace();
       }
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsSuccess", IsSuccess);
        bundle.putString("ReturnMessage",ReturnMessage);
        msg.setData(bundle);
        msg.sendToTarget();
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
        	String ReturnMessage = bundle.getString("ReturnMessage");
        	if (IsSuccess) {
				MessShow(ReturnMessage);
				editor = mPerferences.edit();
				// Clears every key in the "myRegister" file, including any this screen did not
				// write.
				editor.clear().commit();
				Intent intent = new Intent(ModifyDocCenterActivity.this, SetcenterAct.class);
				startActivity(intent);
				finish();
        	} else {
        		MessShow(ReturnMessage);
            }
		}
	};
}
