/*
 * Lists the cities of the area passed in through the "Id" and "Name" extras and lets the user pick
 * one with radio buttons. Confirming saves the choice to the "mycity" preferences and opens
 * DocfinddocAct. initControll reads the extras and the previously saved city id, then a worker
 * thread fetches cities with getCityList(AreaId) and posts the count to the Handler, which wraps
 * the rows in MyAdapter. The adapter and the confirm button share the City and CityId fields: the
 * adapter sets them when a row is pre-checked or clicked, and the button writes them out.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

/**
 * 搜索城市
 * 
 */
public class FindBycityAct extends BaseActivity {
	private ListView lv;
	private List<Map<String, String>> list;
	private MyAdapter adapter;
	private String Area;
	/**
	 * Also the sId query value for getCityList and the "SID" value saved on confirm.
	 */
	private String AreaId;
	private String City;
	/**
	 * Stays null until a row is pre-checked or clicked, so confirming with no selection stores
	 * null for "City" and "CID".
	 */
	private String CityId;
	/**
	 * Id of the city saved earlier under "CID", or "" when nothing has been saved; MyAdapter uses
	 * it to pre-check that row.
	 */
	private String MCityId;
	private SharedPreferences mPerferences;
	private Button btn_ok;
	private Handler handler;
	private View ll_city;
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
					ll_city.setVisibility(View.VISIBLE);
					// Built here rather than in the worker thread. list was replaced by the thread
					// before it sent the message.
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
		Intent intent = getIntent();
		Area = intent.getStringExtra("Name");
		AreaId = intent.getStringExtra("Id");
		setText(R.id.topMenuTitle, Area);
		setText(R.id.btnTopMore, "确定");
		setClickBackListener(R.id.btn_back);
		btn_ok = (Button) findViewById(R.id.btnTopMore);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String, String>>();
		ll_city=findViewById(R.id.ll_list);
		ll_progress=findViewById(R.id.ll_progress);
		// Preferences file holding the selection: City/CID for the city and Area/SID for the area.
		mPerferences = getSharedPreferences("mycity", Context.MODE_PRIVATE);
		MCityId = mPerferences.getString("CID", "");
	}

	private void initClick() {
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the four values are stored before DocfinddocAct
				// is started.
				SharedPreferences.Editor mEditor = mPerferences.edit();
				mEditor.putString("City", City);
				mEditor.putString("CID", CityId);
				mEditor.putString("Area", Area);
				mEditor.putString("SID", AreaId);
				mEditor.commit();
				Intent intent = new Intent(FindBycityAct.this, DocfinddocAct.class);
				startActivity(intent);
				// Finishing removes the city screen, so going back from DocfinddocAct skips it.
				finish();
			}
		});
	}
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			list=getCityList(AreaId);
			Message msg=handler.obtainMessage();
			msg.arg1=list.size();
			msg.sendToTarget();
			
		}
	};
	/**
	 * Requests "UserService/GetCity" for one area and turns each ReturnData element into a map
	 * with "Id" and "Name". A null id becomes the text "null" in the query by string
	 * concatenation.
	 */
	private List<Map<String, String>> getCityList(String id){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		HKRestClient client = new HKRestClient();
		String Url = "UserService/GetCity?sId="+id;
        
        String datadetail;
		try {
			datadetail = client.getString(Url);
			JSONObject jObject = new JSONObject(datadetail);  
            boolean isSuccess = jObject.getBoolean("IsSuccess");  
            if (isSuccess) {  
                 JSONArray array = jObject.getJSONArray("ReturnData");   
                 Log.i("array----", array.toString());
                if (array != null) {  
                     int len =array.length();  
                      if (len > 0) {  
                       Map<String, String> map;        
                          for (int i=0; i < array.length(); i++) {  
                          JSONObject tmp = array.getJSONObject(i);  
                           map = new HashMap<String, String>();  
                           map.put("Id", tmp.getString("Id"));
                           map.put("Name", tmp.getString("Name"));
                           // If a later element lacks "Id" or "Name", the exception leaves the
                           // loop. The rows added before it are still returned, so a partial list
                           // can be shown.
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
	/**
	 * Holds the two widgets of one inflated row.
	 */
	private class ViewHolder {
		private TextView txt_city;
		private  RadioButton rdo_city;
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * Position of the checked row, or -1 while nothing is checked. Because each button's id is
		 * its position, this value doubles as the view id to look up.
		 */
		private int checkedPosition = -1;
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
		public View getView(final int position, View contentView,
				ViewGroup parent) {
			final Map<String, String> map = list.get(position);
			// contentView is not reused, so every call inflates a fresh row and re-attaches both
			// listeners.
			final ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(FindBycityAct.this).inflate(R.layout.lv_item_rdo, null);
			holder.txt_city = (TextView) view.findViewById(R.id.txt_name);
			holder.rdo_city = (RadioButton) view.findViewById(R.id.rdo_choice);
			view.setTag(holder);
			// the position is used as the view id so the previously checked button can be found again
			holder.rdo_city.setId(position);
			holder.rdo_city.setFocusable(true);
			holder.txt_city.setText(map.get("Name"));
			// Pre-checking the saved city also seeds City and CityId, so pressing confirm without
			// tapping keeps the old choice. Only while no row is checked yet, so a redraw of the
			// saved city's row keeps the user's new choice.
			if (checkedPosition == -1 && map.get("Id").equals(MCityId)) {
				holder.rdo_city.setChecked(true);
				City = map.get("Name");
				CityId = map.get("Id");
				checkedPosition = position;
			}
			holder.rdo_city
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								if (checkedPosition != -1) {
									// findViewById searches the whole activity for the id equal to
									// the old position. It returns null when that row is not
									// currently on screen, and then nothing is unchecked.
									RadioButton rdo_checked = (RadioButton) FindBycityAct.this
											.findViewById(checkedPosition);
									if (rdo_checked != null) {
										rdo_checked.setChecked(false);
									}
								}
								// Unchecking fires this listener with isChecked false, which is
								// ignored, so only the newly checked button updates checkedPosition.
								checkedPosition = buttonView.getId();
							}
						}
					});
			holder.rdo_city.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a click updates City and CityId; checking a row in code (pre-check or
					// restore) does not go through this listener.
					if (holder.rdo_city.isChecked()) {
						City = map.get("Name");
						CityId = map.get("Id");
					}
				}
			});
			// Re-checks a row that scrolled away and is being drawn again. For example, if row 5
			// was chosen and scrolled off, redrawing position 5 restores its check.
			if (checkedPosition == position) {
				holder.rdo_city.setChecked(true);
			}
			return view;
		}
	}
}
