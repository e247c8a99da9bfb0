/*
 * Lets the user pick one entry from the list served by UserService/GetHospitalDepartments and
 * saves it to the "myRegister" preferences under Department and DepartmentID. onCreate sets up the
 * views and reads the saved id. It then starts a background thread that fetches the list, and a
 * main-thread Handler shows a no-data message or binds MyAdapter. The adapter keeps one radio
 * button checked and copies the tapped row's name and id into the fields that the confirm button
 * writes. Back navigation is left to the inherited setClickBackListener.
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

public class UserChoiceDepartmentActivity extends BaseActivity {
	private MyAdapter adapter;
	private Button btn_ok;
	/**
	 * Must be set before the loader thread starts, since the runnable posts through it when the
	 * fetch ends.
	 */
	private Handler handler;
	private ListView lv;
	private List<Map<String, String>> list;
	private View ll_department,ll_progress;
	/**
	 * Department and DepartmentID stay null until a row matches the saved id or is tapped.
	 */
	private String DepartmentID,Department,MDepartmentID;
	private SharedPreferences mPerferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ur_choice_list);
		initControll();
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				if (msg.arg1==0) {
					MessShow("没有数据");
				}
				else{
					ll_department.setVisibility(View.VISIBLE);
					adapter = new MyAdapter(list);
					lv.setAdapter(adapter);
				}
			}
		};
		// The network call runs off the main thread; the adapter is only created once the handler
		// receives the count.
		Thread thread = new Thread(runnable);
		thread.start();
		
		initClick();
	}
	
	private void initControll() {
		setText(R.id.topMenuTitle, "选择科室");
		setText(R.id.btnTopMore, "确定");
		setClickBackListener(R.id.btn_back);
		btn_ok = (Button) findViewById(R.id.btnTopMore);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String,String>>();		
		
		ll_department = findViewById(R.id.ll_list);
		ll_progress = findViewById(R.id.ll_progress);
		
		mPerferences = getSharedPreferences("myRegister", Context.MODE_PRIVATE);
		// The department id from an earlier confirm, used to preselect its row; a click moves it
		// to the clicked row, so a redrawn old row is not checked again.
		MDepartmentID = mPerferences.getString("DepartmentID", "");
	}
	
	private void initClick() {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					
				case R.id.btnTopMore:
					// With no row ever selected, both values are null, and putString with null
					// removes the stored keys.
					SharedPreferences.Editor mEditor = mPerferences.edit();
					mEditor.putString("Department", Department);
					mEditor.putString("DepartmentID", DepartmentID);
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
			// The returned list is never null, so arg1 is 0 or more; five departments give arg1 =
			// 5.
			list = getDepartmentList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();
		}
	};
	
	/**
	 * Each ReturnData element becomes a map with keys ID and DepartmentsName. A missing key
	 * throws, so entries added before the failure are returned and the rest are lost; the
	 * exception goes to ErrorLog.W.
	 */
	private List<Map<String, String>> getDepartmentList() {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		HKRestClient client = new HKRestClient(); 
		try {
			String data = client.getString("UserService/GetHospitalDepartments");
			boolean isSuccess = false;
			JSONObject jObject = new JSONObject(data);
			if(jObject!=null && !"".equals(jObject)){
				// Without IsSuccess in the reply this throws, and the catch returns an empty list.
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if(isSuccess){
				JSONArray array = jObject.getJSONArray("ReturnData");
				if (array.length()>0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ID", obj.getString("ID"));
						map.put("DepartmentsName", obj.getString("DepartmentsName"));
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
		 * -1 until a row is checked; afterwards it is the checked row's position, which equals its
		 * radio button id.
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
			convertView = LayoutInflater.from(UserChoiceDepartmentActivity.this).inflate(R.layout.lv_item_rdo, null);
			holder.txt_department=(TextView) convertView.findViewById(R.id.txt_name);
			holder.rdo_department=(RadioButton) convertView.findViewById(R.id.rdo_choice);
			convertView.setTag(holder);
			// The change listener finds the previously checked button by this id; rows not on
			// screen are not found.
			holder.rdo_department.setId(position);
			holder.rdo_department.setFocusable(true);
			holder.txt_department.setText(map.get("DepartmentsName"));
			//判断默认选中
			if (compare.equals(MDepartmentID)) {
				holder.rdo_department.setChecked(true);
				checkedPosition = position;
				Department = map.get("DepartmentsName");
				DepartmentID = map.get("ID");
			}
			// When this button turns on, the previous one is unchecked through its id (its
			// callback gets false and is ignored), and checkedPosition moves here.
			holder.rdo_department.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
			
			// Fires after the tap has checked the button; copies this row's values into the fields
			// confirm writes.
			holder.rdo_department.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.rdo_department.isChecked()) {
						Department = map.get("DepartmentsName");
						DepartmentID = map.get("ID");
						MDepartmentID = DepartmentID;
					}
				}
			});
			// Each call builds a new row, so the check is restored from checkedPosition.
			if (checkedPosition == position) {
				// Unless the preselection already checked it, this triggers the listener above,
				// which sets checkedPosition to this position again.
				holder.rdo_department.setChecked(true);
			}
			return convertView;
		}
	}
	/**
	 * Holds one row's views; kept as the row's tag and read by the click listener.
	 */
	private class ViewHolder{
		private TextView txt_department;
		private RadioButton rdo_department;
	}
	}
