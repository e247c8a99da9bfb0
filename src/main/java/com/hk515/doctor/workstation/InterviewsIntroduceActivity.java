/*
 * Shows the details of one micro interview whose ID comes in the "MicroInterviewID" intent extra.
 * onCreate shows a loading dialog, and a background thread fetches the detail JSON into an
 * InterviewsIntroduce. The result is posted as updateUiRunnable to a main-thread handler, which
 * closes the dialog, fills the text views and maps the state code to a badge. It then starts
 * another thread to load the doctor's face image, shown with rounded corners or as a default
 * picture. Tapping the image area opens SetcenterAct when the doctor is the logged-in user, or
 * else DoccenterAct with the doctor's user ID.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.InterviewsIntroduce;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

/**
 * 访谈详细介绍
 */
public class InterviewsIntroduceActivity extends BaseActivity {
	private TextView txt_title,txt_content,txt_time,txt_state,txt_doctor,txt_hospital;
	private ImageView img_interviews;
	/**
	 * This is 0 when the intent carries no extra, because 0 is the default passed to getIntExtra.
	 */
	private int MicroInterviewID;// 微访谈ID
	private InterviewsIntroduce item;  //访谈详情
	private View ll_img;
	private String UserID;
	/**
	 * Stays 0 when no user is logged in or the user ID is empty; it is compared with the doctor's
	 * user ID on tap.
	 */
	private int userID=0;
	private Bitmap bitmap;
	private Handler handler;
	private ImgToRoundCorner imgToRoundCorner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.interviews_introduce);
		initControll();
		// Created on the main thread, so every runnable posted to it may update views.
		handler=new Handler();
		showLoading("提示","正在加载中！");
		new Thread(){
			@Override
			public void run() {
				super.run();
				// item is assigned before the post, so updateUiRunnable reads the fetched result.
				item=getInterviewsIntroduce();
				handler.post(updateUiRunnable);
			}
		}.start();
		initClick();
	}
	private void initControll(){
		setText(R.id.topMenuTitle, "详细介绍");
		setGone(R.id.btnTopMore);
		Intent intent=getIntent();
		setClickBackListener(R.id.btn_back);
		MicroInterviewID=intent.getIntExtra("MicroInterviewID", 0);
		txt_title=(TextView) findViewById(R.id.txt_title);
		txt_content=(TextView) findViewById(R.id.txt_content);
		txt_time=(TextView) findViewById(R.id.txt_time);
		txt_state=(TextView) findViewById(R.id.txt_state);
		txt_doctor=(TextView) findViewById(R.id.txt_doctor);
		txt_hospital=(TextView) findViewById(R.id.txt_hospital);
		img_interviews=(ImageView) findViewById(R.id.img_interviews);
		ll_img=findViewById(R.id.ll_img);
		if(isLogin){
			UserID=info.getId();
			if(UserID!=null&&!"".equals(UserID)){
				// Integer.parseInt throws NumberFormatException if the stored ID is not numeric.
				userID=Integer.parseInt(UserID);
			}
		}
	}
	private void initClick(){
		ll_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Equal IDs mean the viewer is the interview's doctor, so their own settings
				// screen opens instead of a doctor profile.
				if(userID==item.getDoctorUserID()){
						Intent intent=new Intent(InterviewsIntroduceActivity.this,SetcenterAct.class);
					startActivity(intent);
				}else{
					Intent intent=new Intent(InterviewsIntroduceActivity.this,DoccenterAct.class);
					intent.putExtra("UserID", item.getDoctorUserID());
					startActivity(intent);
				}
			}
		});
	}
	//微访谈详情
	private InterviewsIntroduce getInterviewsIntroduce(){
		// An empty object is returned when the request fails, so the UI step gets an object rather
		// than null.
		InterviewsIntroduce item=new InterviewsIntroduce();
		 HKRestClient restClient=new HKRestClient();
		// The interview ID is appended as the microInterId query parameter.
		String Url="MicroInterviewServices/GetMicroIinterViewDetail?microInterId="+MicroInterviewID;
		boolean isSuccess=false;
		try {
			String str = restClient.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (jObject != null && !"".equals(jObject))
				isSuccess = jObject.getBoolean("IsSuccess");
			if(isSuccess){
				 JSONObject object=jObject.getJSONObject("ReturnData");
				 // Each getString or getInt throws JSONException on a missing key; the catch below
				 // keeps the fields set before it.
				 item.setContent(object.getString("Content"));
				 item.setDateInfo(object.getString("DateInfo"));
				 item.setDoctorName(object.getString("DoctorName"));
				 item.setDoctorUserID(object.getInt("DoctorUserID"));
				 item.setReName(object.getString("ReName"));
				 item.setState(object.getInt("State"));
				 item.setStateInfo(object.getString("StateInfo"));
				 item.setTitle(object.getString("Title"));
				 item.setTypeName(object.getString("TypeName"));
				 item.setFace(object.getString("Face"));
			}
		}catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return item;
	}
	// 在运行的线程
	Runnable updateUiRunnable = new Runnable() {
		@Override
		public void run() {
				pdDialog.dismiss();
				if(item!=null&&!"".equals(item)){
				txt_title.setText(item.getTitle());
				txt_content.setText(item.getContent());
				txt_time.setText("时间："+item.getDateInfo());
				// State codes 1, 2 and 5 get fixed labels and badges; any other code shows the
				// server's StateInfo text on the "ing" badge.
				if(item.getState()==1){//进行中
					txt_state.setBackgroundResource(R.drawable.ing);
					txt_state.setText("进行中");
					txt_state.setTextColor(Color.WHITE);
				}
				else if(item.getState()==2){//已结束
					txt_state.setBackgroundResource(R.drawable.ed);
					txt_state.setText("已结束");
					txt_state.setTextColor(Color.BLACK);
				}
				else if(item.getState()==5){
					txt_state.setBackgroundResource(R.drawable.willdo);
					txt_state.setText("即将开始");
					txt_state.setTextColor(Color.WHITE);
				}else{
					txt_state.setBackgroundResource(R.drawable.ing);
					txt_state.setText(item.getStateInfo());
					txt_state.setTextColor(Color.WHITE);
				}
				txt_doctor.setText(item.getDoctorName()+" "+item.getTypeName());
				txt_hospital.setText(item.getReName());
				String  PicPath=item.getFace();
				// The image is fetched only when Face is neither null nor empty; otherwise the
				// image view is left unchanged.
				if(PicPath!= null ){
					if(!PicPath.equals("")){
						final String picurl=GetPucUrl(PicPath);
						// The image loads on its own thread, and the result is posted back to the
						// handler because only the main thread may touch views.
						new Thread(){
							@Override
							public void run() {
								AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
								final Drawable cachedImage = asyncImageLoader.loadImageFromUrlRoot(InterviewsIntroduceActivity.this,picurl);
								handler.post(new Runnable() {
									@Override
									public void run() {
										// A null drawable gives a null bitmap; otherwise the
										// drawable is cast to BitmapDrawable to get its bitmap.
										bitmap = cachedImage == null ? null : ((BitmapDrawable) cachedImage).getBitmap();
										if(bitmap!=null&&!"".equals(bitmap)){
										imgToRoundCorner=new ImgToRoundCorner();
										// The bitmap is passed to toRoundCorner with a radius
										// argument of 15 before being wrapped for display.
										BitmapDrawable roundedCornerDrawable = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));   
										img_interviews.setImageDrawable(roundedCornerDrawable); 
										}else{
											// Without a bitmap, the default picture is set as the
											// background.
											img_interviews.setBackgroundResource(R.drawable.defaultt);   //默认头像
										}
									}
								});
							}
						}.start();
					}
				}
				}
			}
	};
}
