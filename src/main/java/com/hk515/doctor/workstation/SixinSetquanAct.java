/*
 * Settings screen for one private-letter circle. It reads the circle ID and name from the
 * launching intent, asks the server on a worker thread whether the signed-in user created the
 * circle, and wires rows for leaving the circle, clearing its content, opening the member list and
 * renaming. Each server call runs on a new thread and parses a JSON reply carrying an IsSuccess
 * flag, and navigation goes back through runOnUiThread. The name is kept in the "Circlename"
 * preferences: onPause writes it and onRestart rereads it, so a name stored under newCircleName
 * while away shows on return.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

public class SixinSetquanAct extends BaseActivity {
	private String sendName;
	private View view_menber, view_cancel, view_delete, view_name;
	private int MyFlags;
	private String UserID;
	private String id;
	/**
	 * Written by getdata on a worker thread and read on the main thread; only a successful reply
	 * can turn it true.
	 */
	private boolean isCreator=false;
	private SharedPreferences mPerferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixin_setquan);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		// The ID extra is read as an int, defaulting to 1 when absent, and kept as text for the
		// request URLs (42 becomes "42"); the rename row parses it back with Integer.parseInt.
		id=intent.getIntExtra("ID",1)+"";
		setText(R.id.sixinsetquan_name,intent.getStringExtra("sendName"));
		sendName=intent.getStringExtra("sendName");
		UserID=info.getId();
		view_menber=findViewById(R.id.setquan_menber);
		view_cancel=findViewById(R.id.setquan_cant);
		view_delete=findViewById(R.id.setquan_clean);
		view_name=findViewById(R.id.re_name);
		setClickBackListener(R.id.btn_back);
		setText(R.id.topMenuTitle, "设置");
		setnotsee(R.id.btnTopMore);
		// The HasCreateBy request runs on a worker thread, and isCreator is settled before the
		// check below runs back on the main thread.
		new Thread() {
			public void run() {
				getdata();
				runOnUiThread(new Runnable() {
					public void run() {
						// isCreator stays false unless the request succeeds and reports true; while
						// false, the image is hidden and taps on the name row do nothing.
						if(!isCreator){
							setGone(R.id.goods_img);
						}
					}
				});
			}
		}.start();
		mPerferences = getSharedPreferences("Circlename", MODE_PRIVATE); 
		view_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new Thread() {
					public void run() {
						HKRestClient hKRestClient=new HKRestClient();
						try {
							Log.i("id", id.toString());
							Log.i("UserID", UserID.toString());
							// Leaving the circle: on success the server's message is shown, then
							// the screen opens SixinAct and finishes itself; on failure only the
							// message appears and the screen stays.
							String data=hKRestClient.getString("PrivateLetterService/RemoveCircleMember?userId="+UserID+"&priLetCircleId="+id);
							Log.i("data", data.toString());
							JSONObject returnData=new JSONObject(data);
							Boolean IsSuccess=returnData.getBoolean("IsSuccess");
							if(IsSuccess){
								MessShow(returnData.getString("ReturnMessage"));
								runOnUiThread(new Runnable() {
									public void run() {
										Intent intent=new Intent(SixinSetquanAct.this,SixinAct.class);
										startActivity(intent);
										finish();
									}
								});
							}else{
								MessShow(returnData.getString("ReturnMessage"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		view_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new Thread() {
					public void run() {
						HKRestClient hKRestClient=new HKRestClient();
						try {
							Log.i("id", id.toString());
							Log.i("UserID", UserID.toString());
							// Clearing content shows fixed success or failure texts instead of the
							// server's ReturnMessage.
							String data=hKRestClient.getString("PrivateLetterService/DeleteDoctorCircleContent?userId="+UserID+"&priLetCircleId="+id);
							Log.i("data", data.toString());
							JSONObject returnData=new JSONObject(data);
							Boolean IsSuccess=returnData.getBoolean("IsSuccess");
							if(IsSuccess){
								MessShow("清空成功！");
							}else{
								MessShow("清空失败！");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		view_menber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(SixinSetquanAct.this,SixinmenberAct.class);
				// The member screen receives the circle ID, as text, under the key sendUserId.
				intent.putExtra("sendUserId", id);
				startActivity(intent);
			}
		});
		view_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isCreator){
					Intent intent=new Intent(SixinSetquanAct.this,SixinsetnameAct.class);
					// The rename screen gets the ID as an int under medicineContentId, together
					// with the current name.
					intent.putExtra("medicineContentId", Integer.parseInt(id));
					intent.putExtra("sendName", sendName);
					startActivity(intent);
				}				
			}
		});
	}

	private void mSharedPreference() {
		// A missing key yields "", which leaves the label untouched but still replaces sendName,
		// so the next onPause stores "".
		sendName = mPerferences.getString("newCircleName","");
		Log.i("sendName",sendName+"-----");
		if (null != sendName&&!sendName.equals("")) {
			setText(R.id.sixinsetquan_name, sendName);
		}
	}

	protected void onRestart() {

		super.onRestart();
		mSharedPreference();
	}

	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor mEditor = mPerferences.edit();
		// commit writes synchronously, saving whichever name sendName holds now: the intent's name
		// or the one last reread.
		mEditor.putString("newCircleName", sendName).commit();
	}
	public void getdata(){
		HKRestClient hKRestClient=new HKRestClient();
		try {
			Log.i("id", id.toString());
			Log.i("UserID", UserID.toString());
			String data=hKRestClient.getString("PrivateLetterService/HasCreateBy?circleId="+id+"&userId="+UserID);
			Log.i("data", data.toString());
			JSONObject returnData=new JSONObject(data);
			Boolean IsSuccess=returnData.getBoolean("IsSuccess");
			if(IsSuccess){
				// ReturnData is read only when IsSuccess is true; any exception, such as a network
				// error or a missing key, leaves isCreator unchanged.
				isCreator=returnData.getBoolean("ReturnData");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
