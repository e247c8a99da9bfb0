/*
 * Loads the hospital's department list on a worker thread, shows it once it arrives, and opens
 * DocfinddocAct for the department the user taps. onCreate wires the views, creates the Handler,
 * and then starts a thread running runnable. That thread calls getDepartmentList, which both
 * returns the rows and builds departmentAdapter. It then posts the row count to the Handler, which
 * either reports that there is no data or attaches the adapter on the main thread.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.hk515.common.ErrorLog;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;
import com.hk515.http.JSONConvertHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索推荐科室
 * 
 */
public class FindByDartAct  extends BaseActivity{
	private ListView lv;
	private List<Map<String, String>> list;
	SimpleAdapter departmentAdapter;
	private String MDepartmentID;
	private String Department;
	private String DepartmentID;
	private SharedPreferences mPerferences;
	private Button btn_ok;
	private Handler handler;
	private View ll_department;
	private View ll_progress;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ur_choice_list);
		initControll();
		// The handler must exist before the thread starts, because runnable calls
		// handler.obtainMessage as soon as the list is fetched.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The progress view is hidden in both branches, so an empty or failed load still
				// leaves the spinner state.
				ll_progress.setVisibility(View.GONE);
				if(msg.arg1==0){
					MessShow("没有数据");
				}else{
				ll_department.setVisibility(View.VISIBLE);
				// departmentAdapter is built in getDepartmentList only when at least one row came back,
				// so a nonzero arg1 means it is set.
				lv.setAdapter(departmentAdapter);
	
				}
			}
		};
		Thread thread=new Thread(runnable);
		thread.start();
	}
	private void initControll() {
		setText(R.id.topMenuTitle, "选择科室");
		setnotsee(R.id.btnTopMore); 
		setClickBackListener(R.id.btn_back);
		btn_ok=(Button) findViewById(R.id.btnTopMore);
		lv=(ListView) findViewById(R.id.lv_lv);
		 list=new ArrayList<Map<String,String>>();
		 ll_department=findViewById(R.id.ll_list);
		ll_progress=findViewById(R.id.ll_progress);
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Rows are the maps produced by JSONConvertHelper.getList, so the keys read
					// here ("ID", "DepartmentsName") must match the server's JSON field names.
					Map<String, String> map=(HashMap<String, String>) lv.getItemAtPosition(position);
					String Id=map.get("ID");
					String name=map.get("DepartmentsName");
					// The department is passed as the extras "Id" and "DepartmentsName" together
					// with MyFlags 1.
					Intent intent=new Intent(FindByDartAct.this,DocfinddocAct.class);
					intent.putExtra("Id", Id);
					intent.putExtra("DepartmentsName", name);
					intent.putExtra("MyFlags", 1);
					startActivity(intent);
				
				}
		 });
	  }
    /**
     * Runs off the main thread and touches no views; it replaces list and reports only its size
     * through arg1.
     */
    Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			list=getDepartmentList();
			Message msg=handler.obtainMessage();
			// A size of 0 covers an empty server array, IsSuccess false and any exception, because
			// getDepartmentList returns an empty list in all three cases.
			msg.arg1=list.size();
			msg.sendToTarget();
		}
	};
	/**
	 * Fetches "UserService/GetHospitalDepartments", expects a JSON object with IsSuccess and a
	 * ReturnData array, and returns the converted rows. As a side effect it builds
	 * departmentAdapter over the same list.
	 */
	private List<Map<String, String>> getDepartmentList(){
		List<Map<String, String>> listset=new ArrayList<Map<String, String>>();
		HKRestClient client=new HKRestClient();
		String Url = "UserService/GetHospitalDepartments";
        String datadetail; 
        try {
			datadetail=client.getString(Url);
			 JSONObject jObject = new JSONObject(datadetail);  
	            boolean isSuccess = jObject.getBoolean("IsSuccess");  
             if (isSuccess) {  
                  JSONArray jsonArray = jObject.getJSONArray("ReturnData");   
                  Log.i("array----", jsonArray.toString());
                 if (jsonArray != null) {  
                      int len = jsonArray.length();  
                       // An empty array skips adapter creation, so departmentAdapter stays unset
                       // while listset remains the empty list, and the handler takes its "no data"
                       // branch.
                       if (len > 0) {  
                    	   listset = JSONConvertHelper.getList(jsonArray);
                    	   // Built on the worker thread but read by the handler only after the
                    	   // message is sent, so the list view never sees it half-made. Only the
                    	   // DepartmentsName value is bound, into txt_area of each row.
                    	   departmentAdapter = new SimpleAdapter(this, listset, R.layout.lv_item_text,  
           					new String[]{"DepartmentsName"}, new int[]{R.id.txt_area});  
                       }  
                  }  
             }
              
        } catch (Exception e) {
			// Network, JSON and missing-key errors all end here and are logged. The method still
			// returns listset, which is empty unless the conversion finished before the failure.
			ErrorLog.W("Activity", e);
		}
		return listset;
	}
}
