/*
 * Fetches the list of provinces/areas on a worker thread and shows their names. Tapping one opens
 * FindBycityAct with that area's "Id" and "Name" and closes this screen. onCreate prepares the
 * views, creates the Handler, starts the thread running runnable, and then attaches the item click
 * listener. getAreaList returns the rows, and the Handler builds MyAdapter over them once the
 * count arrives.
 */
package com.hk515.doctor.doctorgroup;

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

/**
 * 搜索区域列表
 * 
 */
public class FindbyareaAct extends BaseActivity {
	private ListView lv;
	private List<Map<String, String>> list;
	private MyAdapter adapter;
	private Handler handler;
	private View ll_area;
	private View ll_progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ur_choice_list);
		initControll();
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				if(msg.arg1==0){
					MessShow("没有数据");
				}else{
				// Reached only with a nonzero count, so the adapter is never built over an empty
				// list.
				ll_area.setVisibility(View.VISIBLE);
				adapter=new MyAdapter(list);
				lv.setAdapter(adapter);
				}
			}
		};
		Thread thread=new Thread(runnable);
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
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Items are the "Id"/"Name" maps built in getAreaList, exposed through
				// MyAdapter.getItem.
				Map<String, String> map=(HashMap<String, String>) lv.getItemAtPosition(position);
				String Id=map.get("Id");
				String Name=map.get("Name");
				Intent intent=new Intent(FindbyareaAct.this,FindBycityAct.class);
				intent.putExtra("Id", Id);
				intent.putExtra("Name", Name);
				startActivity(intent);
				// Finishing here, together with FindBycityAct's own finish on confirm, means
				// neither list stays on the back stack.
				finish();
			}
		});
	}
	
	
	
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			// Replaces the empty list from initControll. The handler reads the field only after
			// this message arrives.
			list=getAreaList();
			Message msg=handler.obtainMessage();
			msg.arg1=list.size();
			msg.sendToTarget();
		}
	};
	/**
	 * Requests "UserService/GetProvince" and maps each ReturnData element to "Id" and "Name". On
	 * an exception it returns the rows parsed so far, which is an empty list if the request or the
	 * top-level parse failed.
	 */
	private List<Map<String, String>> getAreaList(){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		HKRestClient client = new HKRestClient();
		String Url="UserService/GetProvince";
        String datadetail;
		try {
			datadetail = client.getString(Url);
			JSONObject jObject = new JSONObject(datadetail);  
            boolean isSuccess = jObject.getBoolean("IsSuccess");  
            if (isSuccess) {  
                 JSONArray array = jObject.getJSONArray("ReturnData");                   
                if (array != null) {  
                     int len =array.length();  
                      if (len > 0) {  
                       Map<String, String> map;        
                          for (int i=0; i < array.length(); i++) {  
                          JSONObject tmp = array.getJSONObject(i);  
                           map = new HashMap<String, String>();  
                           map.put("Id", tmp.getString("Id"));
                           map.put("Name", tmp.getString("Name"));
                           list.add(map);
                          	} 
                      }  
                     }  
               }  
                     
	
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list;
	}
	private class ViewHolder {
		private TextView txt_area;
	}

	
	private class MyAdapter extends BaseAdapter {
		private List<Map<String, String>> list;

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
		public View getView(int position, View contentView,
				ViewGroup parent) {
			Map<String, String> map = list.get(position);
			ViewHolder holder;
			// Rows are inflated only when the ListView has no recycled view; otherwise the holder
			// stored in the tag is reused and only the text is reset.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = LayoutInflater.from(FindbyareaAct.this).inflate(
						R.layout.lv_item_text, null);
				holder.txt_area = (TextView) contentView.findViewById(R.id.txt_area);

				contentView.setTag(holder);
			}else {
	            holder = (ViewHolder) contentView.getTag();
	            contentView.setTag(holder);
	        }
			holder.txt_area.setText(map.get("Name"));
			return contentView;
		}
	}
	
	
	
}
