/*
 * Lists hospital departments as interview categories and, on a tap, opens the interview list for
 * that department. onCreate binds the views and builds handler, then starts a worker thread. That
 * thread's runnable fetches the departments into list and posts their count to handler. handler
 * hides the progress view and either reports that there is no data or shows the rows through
 * MyAdapter.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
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

public class InterviewsCategoryActivity extends BaseActivity{
	private MyAdapter adapter;
	private Button btn_back;
	private ListView lv;
	private List<Map<String, String>> list;
	private View ll_progress,ll_area;
	private Handler handler;
	private String UserID;
	/**
	 * Numeric form of the logged-in user id, passed back as docUserID. It stays 0 when the user is
	 * not logged in or the id is empty.
	 */
	private int userID=0;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ur_choice_list);
		initControll();
		// Must be assigned before the thread starts, because the runnable calls
		// handler.obtainMessage as soon as the fetch returns. arg1 carries the department count,
		// and 0 hides the list area.
		handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				ll_progress.setVisibility(View.GONE);
				if(msg.arg1 == 0){
					MessShow("没有数据");
					ll_area.setVisibility(View.GONE);
				}else{
					ll_area.setVisibility(View.VISIBLE);
					adapter = new MyAdapter(list);
					lv.setAdapter(adapter);					
				}
			};
		};
		Thread thread = new Thread(runnable);
		thread.start();
		initClick();
	}
	
	private void initControll() {
		setText(R.id.topMenuTitle, "微访谈分类");
		setGone(R.id.btnTopMore);
		btn_back=(Button) findViewById(R.id.btn_back);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String,String>>();
		ll_progress = findViewById(R.id.ll_progress);
		ll_area = findViewById(R.id.ll_list);
		if(isLogin){
			UserID=info.getId();
			if(UserID!=null&&!"".equals(UserID)){
				userID=Integer.parseInt(UserID);
			}
		}
	}
	
	
	private void initClick() {
		// Goes back to InterviewsActivity with the numeric user id and finishes this screen.
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(InterviewsCategoryActivity.this, InterviewsActivity.class);
				intent.putExtra("docUserID", userID);
				startActivity(intent);
				finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast holds because getDepartmentList fills list with HashMap rows and
				// MyAdapter.getItem returns them. Both values are passed on as strings.
				HashMap<String, String> map = (HashMap<String, String>) lv.getItemAtPosition(position);
				String Id = map.get("ID");
				String Name = map.get("DepartmentsName");
				Intent intent = new Intent(InterviewsCategoryActivity.this,InterviewsMoreActivity.class);
				intent.putExtra("DepartmentsID", Id);
				intent.putExtra("DepartmentsName", Name);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Any exception, from the request or from parsing, is logged and ends the loop, so the method
	 * returns the rows added so far. That is an empty list when the request itself fails. Each row
	 * maps "ID" and "DepartmentsName" to the server's strings.
	 */
	private List<Map<String, String>> getDepartmentList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		HKRestClient client = new HKRestClient();
		try {
			String Url = "UserService/GetHospitalDepartments";
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			boolean isSuccess = false;
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ID", obj.getString("ID"));
						map.put("DepartmentsName",obj.getString("DepartmentsName"));
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list;
	}
	
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// Replaces the field on the worker thread. handler reads it only after receiving the
			// message sent afterwards.
			list =getDepartmentList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();
		}
	};
	/**
	 * Read-only adapter over the department rows. getItem returns the row map that the item click
	 * handler reads.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, String>> list;
		public MyAdapter(List<Map<String, String>> list){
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Map<String, String> map = list.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(InterviewsCategoryActivity.this).inflate(R.layout.lv_item_text, null);
				holder.txt_department = (TextView) convertView.findViewById(R.id.txt_area);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
		}
		    holder.txt_department.setText(map.get("DepartmentsName"));
			return convertView;
		}
	}

	private class ViewHolder {
		private TextView txt_department;
	}
}
