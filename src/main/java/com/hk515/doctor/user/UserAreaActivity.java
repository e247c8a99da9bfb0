/*
 * Province picker: on creation it shows a progress view while a worker thread fetches the province
 * list from UserService. The main-thread handler then hides the progress and either reports that
 * there is no data or fills the list view. Each row is a map with Id and Name; tapping one passes
 * both to UserChoiceCityActivity and closes this screen. The worker replaces the list field, and
 * the handler reads it only after the message arrives, whose arg1 carries the row count.
 */
package com.hk515.doctor.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class UserAreaActivity extends BaseActivity{
	private View ll_progress;
	private View ll_area;
	private ListView lv;
	private List<Map<String,String>> list;
	private MyAdapter adapter;
	private Handler handler;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ur_choice_list);
		initControll();
		
		// The handler is assigned before the thread starts because the runnable calls
		// handler.obtainMessage. Built here with no arguments, it is bound to the main thread's
		// looper.
		handler=new Handler()
		{
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				
				// A count of zero covers both an empty reply and any failure, because getAreaList
				// returns an empty list when an exception is caught.
				if (msg.arg1 == 0) {
					MessShow("没有数据");
				} else {
					ll_area.setVisibility(View.VISIBLE);
					// A new adapter is built over the list the worker just stored in the field.
					adapter=new MyAdapter(list);
					lv.setAdapter(adapter);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		
		initClick();
		
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "选择区域");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		
		lv=(ListView) findViewById(R.id.lv_lv);
		list=new ArrayList<Map<String,String>>();
		ll_progress=findViewById(R.id.ll_progress);
		ll_area=findViewById(R.id.ll_list);
	}
	private void initClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// getItemAtPosition returns the adapter's map for that row; the cast holds because
				// getAreaList only builds HashMaps.
				Map<String,String> map=(HashMap<String,String>) lv.getItemAtPosition(arg2);
				String Id=map.get("Id");
				String Name=map.get("Name");
				Intent intent=new Intent(UserAreaActivity.this,UserChoiceCityActivity.class);
				intent.putExtra("Id", Id);
				intent.putExtra("Name", Name);
				startActivity(intent);
				 // Finishing here means returning from the city screen skips this list.
				 finish();
			}
			
		});
	}
	/**
	 * A field initializer, so it exists before onCreate starts the thread; it replaces list with a
	 * fresh result rather than adding to it.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			list = getAreaList();
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();
		}
	};
	/**
	 * 获取省份列表
	 */
	private List<Map<String,String>> getAreaList() {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		HKRestClient client = new HKRestClient();
		try {
			// Stays false unless the reply has IsSuccess true, so a failed reply yields an empty
			// list instead of an exception.
			boolean isSuccess = false;
			String str = client.getString("UserService/GetProvince");
			JSONObject jObject = new JSONObject(str);
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				if (array.length() > 0) {
					JSONObject obj = null;
					for (int i = 0; i < array.length(); i++) {
						obj = array.getJSONObject(i);
						Map<String,String> map=new HashMap<String,String>();
						// getString throws on a missing key; the catch below then returns the rows
						// parsed so far.
						map.put("Id", obj.getString("Id"));
						map.put("Name", obj.getString("Name"));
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
		private List<Map<String,String>> list;
		
		public MyAdapter(List<Map<String,String>> list) {
			super();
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
			// The row position serves as the id, since rows have no numeric id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			Map<String,String> map=list.get(position);
			
			// Rows are inflated only when no recycled view is given. Recycled views keep their
			// holder in the tag, so findViewById runs once per inflated row.
			if (convertView== null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(UserAreaActivity.this).inflate(R.layout.lv_item_text, null);
				holder.txt_area = (TextView) convertView.findViewById(R.id.txt_area);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txt_area.setText(map.get("Name"));
			return convertView;
		}
		
	}
	private class ViewHolder {
		private TextView txt_area;
	}
}
