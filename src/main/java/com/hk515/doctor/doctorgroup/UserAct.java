/*
 * Shows another user's profile, identified by the "UserID" extra, and lets the current user add
 * that user to a blacklist. initView starts a thread running getdata, which fetches the profile,
 * fills the manorwomen and isBlacklisted fields, and sends a message to handler, which renders the
 * name, sex and area on the main thread. The blacklist button reads isBlacklisted to choose
 * between a notice and a confirmation dialog. On confirm it calls the blacklist service on another
 * thread and, on success, runs getdata again so the flag is refreshed.
 */
package com.hk515.doctor.doctorgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.hk515.common.ErrorLog;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UserAct extends BaseActivity {

	private ImageView img_pic;
	private boolean isBlacklisted;
	private Button btn_black;
	private String PicPath;
	private int manorwomen;
	private int userID;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.user_center);
		initView();
	}

	public void initView() {		
		// Falls back to 0 when the extra is missing, and that 0 is then sent as byBlackUserID and
		// byUserID.
		userID=getIntent().getIntExtra("UserID", 0);
		img_pic = (ImageView) findViewById(R.id.user_image);
		btn_black=(Button) findViewById(R.id.user_btn);
		setnotsee(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
		
					getdata();
			}
		});
		thread.start();
		
		btn_black.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isBlacklisted is filled from "isBlacklis" by getdata, so it stays false until the
				// first load succeeds.
				if(isBlacklisted){
					MessShow("您可能已被(将)该用户列入黑名单！");
				}else{
					new AlertDialog.Builder(UserAct.this)
					.setTitle("提示")
					.setMessage("是否加入黑名单？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// The request runs on a worker thread; the dialog is dismissed on the main
						// thread.
						new Thread() {
							public void run() {
								try {
									HKRestClient client = new HKRestClient();
									String Url="DoctorCircleServices/AddOrRemoveBlacklist?userId="
											+ info.getId() + "&byBlackUserID=" + userID;
									String datadetail = client.getString(Url);
									if (datadetail != null) {
										JSONObject jObject = new JSONObject(datadetail);
										boolean isSuccess = jObject.getBoolean("IsSuccess");
										if (isSuccess) {
											MessShow("加黑名单成功");									
											// Reloading after success refreshes isBlacklisted, so a second press
											// shows the message instead of the dialog.
											Thread thread=new Thread(new Runnable() {
										
												@Override
												public void run() {
											
														getdata();
												}
											});
											thread.start();
										} else {
											MessShow("加黑名单失败");
										}
									} else {
										MessShow("加黑名单失败,请检测你的网络");
									}
								} catch (Exception e) {
									ErrorLog.W("IndexActivity", e);
								}
								// Posted after the try/catch, so the dialog is dismissed whether
								// the request succeeded, failed or threw.
								handler.post(new Runnable() {
									public void run() {
										dialog.dismiss();
									}
								});
							}
						}.start();
					}
				})
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        })
		        .show();
				}
				
			}
		});
	}
	/**
	 * Created as a field initializer, so it is bound to the main thread's looper. The worker
	 * threads rely on that both for the message from getdata and for the dismiss in handler.post.
	 */
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int arg = msg.arg1;
			// 401 is set only by getdata when IsSuccess is false. When the response is null or an
			// exception occurs, the message goes out with arg1 0 and an empty bundle and takes the
			// else branch.
			if (arg == 401) {
				MessShow("获取失败，请检测你的网络！");
			} else {
				setText(R.id.user_name, bundle.getString("UserName"));
				setText(R.id.topMenuTitle, bundle.getString("UserName"));
				// A Sex value of 1 shows female, and any other value, including the default 0 when
				// loading failed, shows male.
				if( manorwomen==1){
					setText(R.id.user_content, "女性");
                    img_pic.setImageResource(R.drawable.female);
				}else{
					setText(R.id.user_content, "男性");
					img_pic.setImageResource(R.drawable.male);
				}
				setText(R.id.user_contentlast, "来自" + bundle.getString("AreaName"));
			}
		}
	};
	/**
	 * Runs on a worker thread and always ends with exactly one sendToTarget, after the catch.
	 * manorwomen and isBlacklisted are written here and read later by the handler and by the
	 * button listener.
	 */
	public void getdata() {
		Bundle bundle = new Bundle();
		Message message = handler.obtainMessage();
		HKRestClient client = new HKRestClient();
		String Url = "SetupManagementServices/GetFamilyUserInfo?byUserID="
				+ userID;
		String data;
		try {
			data = client.getString(Url);
			Log.i("data",data+"-----");
			if (data != null) {

				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONObject returnData = jObject.getJSONObject("ReturnData");
					bundle.putString("UserName", returnData.getString("RealName"));
					bundle.putString("AreaName", returnData.getString("AreaName"));
					manorwomen=returnData.getInt("Sex");
					// A successful load that reports the user as blacklisted makes the next button
					// press show the notice instead of the dialog.
					isBlacklisted=returnData.getBoolean("isBlacklis");			
					message.setData(bundle);
				} else {
					message.arg1 = 401;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		message.sendToTarget();

	}
	 /**
	  * Loads a picture for imageview from the URL given by GetPucUrl(PicPath), connecting and
	  * decoding on the calling thread. It does nothing when PicPath is null or empty or when
	  * GetPucUrl returns null. If the download or decode yields no bitmap, it shows
	  * R.drawable.defaultt instead.
	  */
	 private void setpic(String PicPath,ImageView imageview){
		 if (PicPath != null && !PicPath.equals("")) {  
	          Bitmap bitmap = null;  
	         
	          String picurl=GetPucUrl(PicPath);
	          if (picurl!=null) {
	        	  try {  
	        		  URL url = new URL(picurl);  	        		  
	   	          HttpURLConnection conn = (HttpURLConnection) url  
	    	             .openConnection();  
	    	           conn.setDoInput(true);  
	    	           conn.connect();  
	    	           InputStream inputStream = conn.getInputStream();  
	    	           bitmap = BitmapFactory.decodeStream(inputStream);  
	    	           inputStream.close();  
	    	          
	    	          } catch (MalformedURLException e) {  
	    	           e.printStackTrace();  
	    	          } catch (IOException e) {  
	    	           e.printStackTrace();  
	    	          }  
	    	          
	    	          if (bitmap!=null) {  
	    	          	imageview.setImageBitmap(bitmap);     
	    	          }else{
	    	          	imageview.setImageResource(R.drawable.defaultt);
	    	          }
				
			}
	         
	    	          
	         
	                  
	         }	
	}
}
