/*
 * Lets the user pick one entry from the list served by UserService/GetCity for the area named in
 * the starting intent, and saves the pick to the "myRegister" preferences. onCreate reads the
 * intent extras and the saved city id. It then starts a background thread that fetches the list
 * and posts the entry count to a main-thread Handler, which either shows a no-data message or
 * binds MyAdapter to the fetched list. The adapter keeps one radio button checked and copies the
 * tapped row's name and id into City and CityId. The confirm button stores those values with the
 * area, and the back button opens UserAreaActivity.
 */
package com.hk515.doctor.user;

import android.content.Context;
import android.content.Intent;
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

public class UserChoiceCityActivity extends BaseActivity {
	private MyAdapter adapter;
	private Button btn_back,btn_ok;
	/**
	 * Assigned in onCreate before the loader thread starts, because the runnable posts its result
	 * through this field.
	 */
	private Handler handler;
	private ListView lv;
	/**
	 * The loader thread replaces this field with the fetched list, and the Handler later passes
	 * that same list to MyAdapter.
	 */
	private List<Map<String, String>> list;
	private View ll_city,ll_progress;
	/**
	 * City and CityId hold the chosen row and stay null until a row is preselected or tapped; Area
	 * and AreaId come from the intent extras "Name" and "Id".
	 */
	private String CityId,City,AreaId,Area,MCityId;
	private SharedPreferences mPerferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ur_choice_list);
		initControll();
		// Runs on the main thread. arg1 is the number of fetched entries, so 0 covers an empty
		// ReturnData, IsSuccess false and any exception during the fetch alike.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ll_progress.setVisibility(View.GONE);
				if (msg.arg1==0) {
					MessShow("没有数据");
				}
				else{
					ll_city.setVisibility(View.VISIBLE);
					adapter = new MyAdapter(list);
					lv.setAdapter(adapter);
				}
			}
		};
		// The handler must already be assigned here, since the runnable reads it as soon as the
		// fetch ends.
		Thread thread = new Thread(runnable);
		thread.start();
		
		initClick();
	}
	
	private void initControll() {
		Intent intent = getIntent();
		Area = intent.getStringExtra("Name");
		AreaId = intent.getStringExtra("Id");
		
		setText(R.id.topMenuTitle, Area);
		setText(R.id.btnTopMore, "确定");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_ok = (Button) findViewById(R.id.btnTopMore);
		lv = (ListView) findViewById(R.id.lv_lv);
		list = new ArrayList<Map<String,String>>();		
		
		ll_city = findViewById(R.id.ll_list);
		ll_progress = findViewById(R.id.ll_progress);
		
		mPerferences = getSharedPreferences("myRegister", Context.MODE_PRIVATE);
		// The city id saved by an earlier confirm, used to preselect a matching row; a click moves
		// it to the clicked row, so a redrawn old row is not checked again.
		MCityId = mPerferences.getString("CID", "");
	}
	
	private void initClick() {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_back:
					// Leaves without writing anything to the preferences.
					Intent intent = new Intent(UserChoiceCityActivity.this,UserAreaActivity.class);
					startActivity(intent);
					finish();
					break;
					
				case R.id.btnTopMore:
					// Saves the pick under City/CID and the area under Area/SID. If no row was
					// ever selected, City and CityId are null, and putString with null removes
					// those keys.
					SharedPreferences.Editor mEditor = mPerferences.edit();
					mEditor.putString("City", City);
					mEditor.putString("CID", CityId);
					mEditor.putString("Area", Area);
					mEditor.putString("SID", AreaId);
					// commit writes synchronously, so the values are stored before finish is
					// called.
					mEditor.commit();
					finish();
					break;

				default:
					break;
				}
			}
		};
		btn_back.setOnClickListener(click); 
		btn_ok.setOnClickListener(click);
	}
	
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			// getCityList never returns null, so list.size() cannot throw; a reply with three
			// entries sends arg1 = 3.
			list = getCityList(AreaId);
			Message msg = handler.obtainMessage();
			msg.arg1 = list.size();
			msg.sendToTarget();
		}
	};
	
	/**
	 * Builds one map per ReturnData element with keys Id and Name; a null id is concatenated into
	 * the query as the text null. Any exception is passed to ErrorLog.W and the entries added
	 * before it are returned, so a bad element halfway through gives a shorter list, not an error.
	 */
	private List<Map<String, String>> getCityList(String id) {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		HKRestClient client = new HKRestClient(); 
		try {
			String data = client.getString("UserService/GetCity?sId="+id);
			JSONObject jObject = new JSONObject(data);
			boolean isSuccess = false;
			if(jObject!=null && !"".equals(jObject)){
				// A reply without IsSuccess throws here and ends in the catch with an empty list.
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if(isSuccess){
				JSONArray array = jObject.getJSONArray("ReturnData");
				if (array.length()>0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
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
		private List<Map<String, String>> list;
		/**
		 * -1 means no row is checked; otherwise it is the checked row's position, which is also
		 * that row's radio button id.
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
			final ViewHolder holder;
			holder = new ViewHolder();
			convertView = LayoutInflater.from(UserChoiceCityActivity.this).inflate(R.layout.lv_item_rdo, null);
			holder.txt_city=(TextView) convertView.findViewById(R.id.txt_name);
			holder.rdo_city=(RadioButton) convertView.findViewById(R.id.rdo_choice);
			convertView.setTag(holder);
			// The id is set to the position so the listener can find the previously checked button
			// with findViewById(checkedPosition). That lookup returns null for rows not currently on screen.
			holder.rdo_city.setId(position);
			holder.rdo_city.setFocusable(true);
			holder.txt_city.setText(map.get("Name"));
			//判断默认选中
			String compare = map.get("Id");				
			// compare is never null because only ids read with getString are stored. The match
			// also fills City and CityId, so confirming without a tap keeps the saved city. The
			// button is checked before the change listener is attached, so checkedPosition is set
			// by hand.
			if (compare.equals(MCityId)) {
				holder.rdo_city.setChecked(true);
				City = map.get("Name");
				CityId = map.get("Id");
				checkedPosition = position;
			}
			// Enforces a single check: when this button turns on, the button whose id is the old
			// position is unchecked (its own callback gets false and does nothing), and
			// checkedPosition moves to this row.
			holder.rdo_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
			
			// Runs after the tap has checked the button, so the tapped row's name and id become
			// what the confirm button saves.
			holder.rdo_city.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.rdo_city.isChecked()) {
						City = map.get("Name");
						CityId = map.get("Id");
						MCityId = CityId;
					}
				}
			});
			// getView inflates a fresh row every time, so the checked state is reapplied from checkedPosition
			// after scrolling.
			if (checkedPosition == position) {
				// Unless the preselection above already checked it, this fires the change listener
				// attached above, which sets checkedPosition to this same position again.
				holder.rdo_city.setChecked(true);
			}
			return convertView;
		}
	}
	/**
	 * Groups one row's text and radio button; the row's click listener reads the button through
	 * it.
	 */
	private class ViewHolder{
		private TextView txt_city;
		private RadioButton rdo_city;
	}
}
