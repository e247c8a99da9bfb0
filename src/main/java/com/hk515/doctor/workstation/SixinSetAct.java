/*
 * Shows the profile of one conversation partner, whose id arrives in the "sendUserID" int extra.
 * From here the user can clear the private-letter record with that person or open that person's
 * profile screen. Both server calls use HKRestClient on worker threads together with info.getId().
 * getdata fills the name, two text fields, a button's visibility and a picture, and it runs again
 * on every restart. The delete result goes back as TRUE or FALSE in Message.arg1 to
 * deleteResultHandler, which shows it through MessShow.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.http.HKRestClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SixinSetAct extends BaseActivity{
	private ImageView imageview;
	private String sendUserID;
	/**
	 * Written by the picture-download thread and read by the Runnable that thread posts afterwards
	 * with runOnUiThread.
	 */
	private Bitmap bitmap = null;
	private View view_delete;
	private View view_center;
	/**
	 * Integer result codes carried in Message.arg1 between the delete thread and deleteResultHandler.
	 */
	private int TRUE = 1;
	private int FALSE = 0;
	
	/**
	 * Built during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and handleMessage may touch the UI.
	 */
	private Handler deleteResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == TRUE){
				MessShow("删除成功！");
			}else{
				MessShow("删除失败！");
			}
		}

	};
	
	/**
	 * Runs deletedata off the main thread and hands the result code to deleteResultHandler.
	 */
	Runnable deleteRunnable = new Runnable() 
	{
		public void run() 
		{
			Message msg = deleteResultHandler.obtainMessage();
			// deletedata blocks on the network, which is why this Runnable is only started on a
			// new Thread.
			msg.arg1 = deletedata();
			msg.sendToTarget();

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixin_set);
		initView();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		getdata();
	}

	private void initView() {
		Intent intent = getIntent();
		// A missing extra defaults to 1. The int becomes a string so it can be joined into the
		// request URLs, and it is parsed back at the profile click.
		sendUserID = intent.getIntExtra("sendUserID", 1)+"";
		view_delete = findViewById(R.id.set_linear);
		view_center = findViewById(R.id.setlinearLayout);
		imageview =(ImageView)findViewById(R.id.sixinset_image);
		this.setClickBackListener(R.id.btn_back);
		this.setGone(R.id.btnTopMore);
		this.setText(R.id.topMenuTitle, "设置");
		getdata();
		view_delete.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap starts its own thread, so repeated taps send repeated delete requests.
				new Thread(deleteRunnable).start();
			}
		});
		
		view_center.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SixinSetAct.this, DoccenterAct.class);
				intent.putExtra("UserID", Integer.parseInt(sendUserID));
				startActivity(intent);
			}
		});

	}
	
	/**
	 * Sends a GET to EmptyPrivateLetterRecord with both user ids and returns TRUE only when the
	 * response parses and "IsSuccess" is true. A null response, malformed JSON or a missing key
	 * all return FALSE.
	 */
	public int deletedata() {
		int result = FALSE;
		HKRestClient hk = new HKRestClient();
		try {
			String data = hk.getString("PrivateLetterService/EmptyPrivateLetterRecord?userId="
					+ info.getId() + "&sendUserId=" + sendUserID);
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					result = TRUE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Does the request on a worker thread and shows its result on the main thread, where the picture
	 * download is handed to another worker thread. org.json getString and getInt throw on a missing
	 * key, which skips every later field update.
	 */
	public void getdata() {
		new Thread() {
			public void run() {
				HKRestClient hk = new HKRestClient();
				try {
					Log.i("sendUserID", sendUserID+"------");
					final String data = hk.getString("DoctorCircleServices/GetDoctorDetails?userId="
							+ info.getId() + "&BUserId=" + sendUserID);
					Log.i("data", data+"------");
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (data != null) {
									JSONObject jObject = new JSONObject(data);
									boolean isSuccess = jObject.getBoolean("IsSuccess");
									if (isSuccess) {
										JSONObject doctor = jObject.getJSONObject("ReturnData");
										if (doctor.getString("UserName") != null) {
											setText(R.id.sixinset_name, doctor.getString("UserName"));
										}
										if (doctor.getString("TypeName") != null) {
											setText(R.id.sixinset_content, doctor.getString("TypeName"));
										}
										if (doctor.getString("ReName") != null) {
											setText(R.id.sixinset_contentlast, doctor.getString("ReName"));
										}

										// An isFocus of 3 makes the button visible, and any other
										// value hides it through setnotsee.
										if(doctor.getInt("isFocus")!=3){
											setnotsee(R.id.sixinset_btn);
										}else if(doctor.getInt("isFocus")==3){
											findViewById(R.id.sixinset_btn).setVisibility(View.VISIBLE);
										}
										String PicPath = doctor.getString("PicPath");
										if (PicPath == null || PicPath.equals("")) {
											imageview
													.setImageResource(R.drawable.defaultt);
										} else {
											String picurl = GetPucUrl(PicPath);
											if (picurl != null) {
												// A malformed URL throws here and is caught below,
												// after the text fields have already been set.
												final URL url = new URL(picurl);
												new Thread() {
													public void run() {
														try {
															HttpURLConnection conn = (HttpURLConnection) url
																	.openConnection();
															conn.setDoInput(true);
															conn.connect();
															InputStream is = conn.getInputStream();
															bitmap = BitmapFactory.decodeStream(is);
															is.close();
															runOnUiThread(new Runnable() {
																public void run() {
																	// A download that decodes to null shows the default
																	// picture. An exception thrown during the connection
																	// skips this step and leaves the current picture in
																	// place.
																	if (null != bitmap) {
																		imageview.setImageBitmap(bitmap);
																	} else {
																		imageview.setImageResource(R.drawable.defaultt);
																	}
																}
															});
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}.start();
											} else {
												imageview
														.setImageResource(R.drawable.defaultt);
											}
										}

									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


}
