/*
 * Lets the user pick one or more departments from a list fetched from the server, then saves the
 * choice to default shared preferences and returns to CreateInterviewsActivity. initControll reads
 * the earlier selection from "minSocpe" (comma-joined IDs) and "Department" (comma-joined names)
 * into list_id and list_Department. A background thread fetches the departments and sends the row
 * count to the handler, which builds the adapter. Row taps edit the two selection lists together,
 * and the confirm button joins them back into the two preference strings. The row with ID "0"
 * stands for all departments, and saving it collapses the choice to "0" and "全部科室".
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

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
 * 访谈科室选择页面
 *
 */
public class InterviewsDepartmentActivity extends BaseActivity {
    /**
     * ll_department wraps the list and is hidden when nothing loads; ll_progress is hidden as soon
     * as the handler receives the result.
     */
    private View ll_department,ll_progress;
    private ListView lv;
    private MyAdapter adapter;
    private Button btnOK,btn_back;  //确定按钮
    private Handler handler;
    /**
     * Department rows, each a map with "ID" and "DepartmentsName" keys; the background thread
     * replaces the whole list with the fetched result.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
    /**
     * list_id and list_Department hold the selected IDs and names side by side, and both are also
     * handed to MyAdapter.
     */
    private List<String> list_id=new ArrayList<String>();
    private List<String> list_Department=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ur_choice_list);
        initControll();
        // The handler is built on the main thread, so handleMessage can touch views; it must be
        // assigned before the thread starts, because the runnable calls handler.obtainMessage.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                ll_progress.setVisibility(View.GONE);
                // arg1 is list.size(), which is 0 when the request throws, IsSuccess is false or
                // the server array is empty.
                if(msg.arg1==0){//没有数据
                    ll_department.setVisibility(View.GONE);
                    MessShow("没有数据");
                }else{//数据加载成功更新开始ui
                    ll_department.setVisibility(View.VISIBLE);
                    adapter = new MyAdapter(list,InterviewsDepartmentActivity.this,list_id,list_Department);
                    lv.setAdapter(adapter);
                }
            }
        };
        // The thread starts only after the handler exists; the listeners are attached right after
        // it starts.
        Thread thread1 = new Thread(runnable);
        thread1.start();
        initClick();
    }

    private void initControll(){
        setText(R.id.topMenuTitle, "选择科室");
        setText(R.id.btnTopMore,"确定");
        ll_department=findViewById(R.id.ll_list);
        ll_progress=findViewById(R.id.ll_progress);
        btnOK=(Button) findViewById(R.id.btnTopMore);
        btn_back=(Button) findViewById(R.id.btn_back);
        lv=(ListView) findViewById(R.id.lv_lv);
        list=new ArrayList<Map<String,String>>();
        SharedPreferences mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
        String strId=mPerferences.getString("minSocpe", "");
        String strDepartment=mPerferences.getString("Department", "");
        // A saved "全部科室" label replaces the saved IDs with "0", so the all-departments entry is
        // the one held as selected.
        if(strDepartment.equals("全部科室")){
            strId="0";
        }
        // An empty saved string leaves the selection empty; "3,7" becomes the entries "3" and "7".
        if(strId.length()>0){
            String [] ids=strId.split(",");
            list_id.clear();
            for(int i=0;i<ids.length;i++){
                list_id.add(ids[i]);
            }
        }
        if(strDepartment.length()>0){
            String [] strD=strDepartment.split(",");
            list_Department.clear();
            for(int i=0;i<strD.length;i++){
                list_Department.add(strD[i]);
            }
        }
    }
    private void initClick(){
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving needs at least one selected ID; otherwise a toast is shown and the screen
                // stays open.
                if(list_id.size()>=1){
                    StringBuffer strId=new StringBuffer();
                    StringBuffer strDepartment=new StringBuffer();
                    // hasAll becomes true if any selected ID is "0".
                    boolean hasAll=false;
                    for(int i=0;i<list_id.size();i++){
                        if(list_id.get(i).equals("0")){
                            hasAll=true;
                        }
                        strId.append(list_id.get(i)+",");
                    }
                    for(int i=0;i<list_Department.size();i++){
                        strDepartment.append(list_Department.get(i)+",");
                    }
                    String minSocpe="";
                    String department="";
                    // A "0" anywhere in the selection overrides the individual picks, and only "0"
                    // and "全部科室" are saved.
                    if(hasAll==true){
                        minSocpe="0";
                        department="全部科室";
                    }else{
                        // Drops the trailing comma the loops add: IDs 3 and 7 build "3,7," and
                        // save "3,7".
                        minSocpe=strId.toString().substring(0, strId.length()-1);
                        department=strDepartment.toString().substring(0, strDepartment.length()-1);
                    }

                    SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(InterviewsDepartmentActivity.this);
                    // commit() writes synchronously, so both keys are stored before the next
                    // screen starts.
                    mPreference.edit().putString("minSocpe",minSocpe).putString("Department", department).commit();
                    Intent intent=new Intent(InterviewsDepartmentActivity.this,CreateInterviewsActivity.class);
                    startActivity(intent);
                    InterviewsDepartmentActivity.this.finish();
                }else{
                    Toast.makeText(getApplicationContext(), "没有选择科室！", 2).show();
                }
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back also opens CreateInterviewsActivity but leaves the saved preferences
                // unchanged.
                Intent intent=new Intent(InterviewsDepartmentActivity.this,CreateInterviewsActivity.class);
                startActivity(intent);
                InterviewsDepartmentActivity.this.finish();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long rowId) {
                // position indexes list directly, because the adapter is built from that same
                // list.
                Map<String, String>map=list.get(position);
                ViewHolder viewHolder=(ViewHolder)view.getTag();
                // The visibility of the row's tick decides whether this tap deselects or selects
                // the row.
                if(viewHolder.imgGou.getVisibility()==View.VISIBLE){
                    // remove(Object) drops the first matching ID or name string.
                    list_id.remove(map.get("ID"));
                    list_Department.remove(map.get("DepartmentsName"));
                    viewHolder.imgGou.setVisibility(View.GONE);
                    // Deselecting any row also drops the "0" ID and the "全部科室" name, so
                    // all-departments does not stay selected while a department is unchecked.
                    for(int i=0;i<list_id.size();i++){
                        if("0".equals(list_id.get(i))){
                            list_id.remove(i);
                        }
                    }
                    for(int i=0;i<list_Department.size();i++){
                        if("全部科室".equals(list_Department.get(i))){
                            list_Department.remove(i);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }else{
                    String id=map.get("ID");
                    // Picking the "0" row rebuilds the selection from every row, "0" and "全部科室"
                    // included.
                    if("0".equals(id)){
                        list_id.clear();
                        list_Department.clear();
                        adapter.notifyDataSetChanged();
                        viewHolder.imgGou.setVisibility(View.VISIBLE);
                        for(int i=0;i<list.size();i++){
                            Map<String, String> map1=list.get(i);
                            list_id.add(map1.get("ID"));
                            list_Department.add(map1.get("DepartmentsName"));
                        }
                    }else{
                        // An ordinary row is appended to both lists, and its tick is shown
                        // directly without refreshing the adapter.
                        list_id.add(map.get("ID"));
                        list_Department.add(map.get("DepartmentsName"));
                        viewHolder.imgGou.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }


    // 在运行的线程
    Runnable runnable = new Runnable() {
        public void run() {
            // Runs off the main thread, so the blocking network call in getDepartmentList does not
            // stall the UI.
            list=getDepartmentList();// 获取ListView信息
            Message msg = handler.obtainMessage();
            // The count includes the extra all-departments row, so any non-empty server array
            // gives at least 2.
            msg.arg1 = list.size();
            msg.sendToTarget();

        }
    };
    /**
     * 功能：获取科室类型
     */
    private List<Map<String, String>> getDepartmentList(){
        // The local list shadows the field; the runnable assigns the returned list to the field.
        List<Map<String, String>>list=new ArrayList<Map<String,String>>();
        HKRestClient hkClient=new HKRestClient();
        try {
            String Url="UserService/GetHospitalDepartments";
            String str=hkClient.getString(Url);
            JSONObject jObject=new JSONObject(str);
            boolean isSuccess=false;
            // isSuccess stays false unless the response carries "IsSuccess" set to true.
            if(jObject!=null&&!"".equals(jObject)){
                isSuccess=jObject.getBoolean("IsSuccess");
            }
            if(isSuccess){
                JSONArray array=jObject.getJSONArray("ReturnData");
                int arrayLength=array.length();
                // The all-departments row goes in at index 0 only when the server returned at
                // least one department.
                if(arrayLength>0){
                    Map<String, String>map1=new HashMap<String,String>();
                    map1.put("ID", "0");
                    map1.put("DepartmentsName", "全部科室");
                    list.add(0, map1);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Map<String, String>map=new HashMap<String,String>();
                        map.put("ID",obj.getString("ID"));
                        map.put("DepartmentsName",obj.getString("DepartmentsName"));
                        list.add(map);
                    }
                }else{
                    return list;
                }
            }
        } catch (Exception e) {
            // Any exception, from the network call, the JSON parsing or a missing key, is logged,
            // and the rows added before it are still returned.
            ErrorLog.W("Activity", e);
        }
        return list;
    }
}
