/*
 * Lets the user pick one entry from the list served by UserService/GetDoctorTitle and saves it to
 * the "myRegister" preferences under Job and ZcID. onCreate reads the saved ZcID, starts a
 * background fetch, and a main-thread Handler then shows a no-data message or binds MyAdapter. The
 * adapter keeps one radio button checked and copies the tapped row's ZcName and ID into Job and
 * ZcID, which the confirm button writes before closing.
 */
package com.hk515.doctor.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserChoiceJobActivity extends BaseActivity {
	private MyAdapter adapter;
	private Button btn_ok;
	/**
	 * Assigned before the loader thread starts; the runnable uses it to hand the result to the
	 * main thread.
	 */
	private Handler handler;
	private ListView lv;
	private List<Map<String, String>> list;
	private View ll_job,ll_progress;
	/**
	 * Job and ZcID stay null until a row matches MZcID or is tapped.
	 */
	private String ZcID,Job,MZcID;
	private SharedPreferences mPerferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ur_choice_list);
		initControll();
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// arg1 is the entry count; 0 means an empty reply, IsSuccess false or an exception
				// during the fetch.
				ll_progress.setVisibility(View.GONE);
				if (msg.arg1==0) {
					MessShow("没有数据");
				}
				else{
					ll_job.setVisibility(View.VISIBLE);
					adapter = new MyAdapter(list);
					lv.setAdapter(adapter);
				}
			}
		};
		// The handler is already assigned here, which the runnable needs when it posts.
		Thread thread = new Thread(runnable);
		thread.start();
		
		initClick();
	}
	
	private void initControll() {
		setText(R.id.topMenuTitle, "选择职称");
		setText(R.id.btnTopMore, "确定");
		setClickBackListener(R.id.btn_back);
		btn_ok = (Button) findViewById(R.id.btnTopMore);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String,String>>();		
		
		ll_job = findViewById(R.id.ll_list);
		ll_progress = findViewById(R.id.ll_progress);
		
		mPerferences = getSharedPreferences("myRegister", Context.MODE_PRIVATE);
		// The title id from an earlier confirm, used to preselect its row; a click moves it to the
		// clicked row, so a redrawn old row is not checked again.
		MZcID = mPerferences.getString("ZcID", "");
	}
	
	private void initClick() {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
			
				case R.id.btnTopMore:
					// If no row was ever chosen, Job and ZcID are null, and putString with null
					// removes those keys.
					SharedPreferences.Editor mEditor = mPerferences.edit();
					mEditor.putString("Job", Job);
					mEditor.putString("ZcID", ZcID);
					mEditor.commit();
					finish();
					break;

				default:
					break;
				}
			}
		};
		btn_ok.setOnClickListener(click);
	}
	
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			// getJobList always returns a list, so its size goes straight into arg1.
			list = getJobList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();
		}
	};
	
	/**
	 * Maps each ReturnData element to keys ID and ZcName. Any exception is passed to ErrorLog.W,
	 * and the entries read before it are still returned.
	 */
	private List<Map<String, String>> getJobList() {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		HKRestClient client = new HKRestClient(); 
		try {
		
			String data = client.getString("UserService/GetDoctorTitle");
			boolean isSuccess = false;
			JSONObject jObject = new JSONObject(data);
			if(jObject!=null && !"".equals(jObject)){
				// Throws if IsSuccess is absent, which lands in the catch with an empty list.
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if(isSuccess){
				JSONArray array = jObject.getJSONArray("ReturnData");
				if (array.length()>0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ID", obj.getString("ID"));
						map.put("ZcName", obj.getString("ZcName"));
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list;
	}
	
	private class MyAdapter extends BaseAdapter{
		private List<Map<String, String>> list;
		/**
		 * -1 for no check; otherwise the checked row's position, reused as its radio button id.
		 */
		private int checkedPosition = -1;
		public MyAdapter(List<Map<String, String>> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, String> map = list.get(position);	
			String compare = map.get("ID");	
			final ViewHolder holder;
			holder = new ViewHolder();
			convertView = LayoutInflater.from(UserChoiceJobActivity.this).inflate(R.layout.lv_item_rdo, null);
			holder.txt_job=(TextView) convertView.findViewById(R.id.txt_name);
			holder.rdo_job=(RadioButton) convertView.findViewById(R.id.rdo_choice);
			convertView.setTag(holder);
			holder.rdo_job.setId(position);
			holder.rdo_job.setFocusable(true);
			holder.txt_job.setText(map.get("ZcName"));
			//判断默认选中
			if (compare.equals(MZcID)) {
				holder.rdo_job.setChecked(true);
				checkedPosition = position;
				Job = map.get("ZcName");
				ZcID = map.get("ID");
			}
			
			// Keeps a single check by unchecking the button whose id is the old position and then
			// recording this row.
			holder.rdo_job.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked) {
						if (checkedPosition != -1) {
							RadioButton radioButton = (RadioButton) findViewById(checkedPosition);
							if(radioButton != null){
								radioButton.setChecked(false);
							}
						}
						checkedPosition = button.getId();
					}
				}
			});
			
			// Runs after the tap checked the button, so this row's values become what confirm
			// saves.
			holder.rdo_job.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.rdo_job.isChecked()) {
						Job = map.get("ZcName");
						ZcID = map.get("ID");
						MZcID = ZcID;
					}
				}
			});
			// Rows are inflated anew on each call, so the check is restored from checkedPosition.
			if (checkedPosition == position) {
				// If not yet checked, this fires the listener above, which sets checkedPosition to
				// this position again.
				holder.rdo_job.setChecked(true);
			}
			return convertView;
		}
	}
	private class ViewHolder{
		private TextView txt_job;
		private RadioButton rdo_job;
	}
	}
