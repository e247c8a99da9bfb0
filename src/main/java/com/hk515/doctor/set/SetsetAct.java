/*
 * Builds the privacy settings screen. initControll reads the login state and user from
 * PropertiesManage and labels the qualification row from the user's experience state. initClick
 * then routes each row, gating most rows on the login and on that state. onRestart re-reads the
 * saved user after a background renewal so the label and the click checks stay in step. login()
 * re-authenticates with stored credentials against a doctor or family endpoint and saves the
 * returned user.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

public class SetsetAct extends BaseActivity  {
private View set_setrelaone,set_setrelatwo,set_setrelathree,set_setrelafour,set_setrelafive,set_setrelasix;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_set);
		initControll();
		initClick();
	}
	
	/**
	 * 控件初始化
	 */
	private void initControll(){
		setText(R.id.btn_back, "返回");
		setText(R.id.topMenuTitle, "隐私设置");
		setGone(R.id.btnTopMore);
		initBottomHomeButtonClickListener();
		 setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		setClickBackListener(R.id.btn_back);
		set_setrelaone = findViewById(R.id.set_setrelaone);
		set_setrelatwo = findViewById(R.id.set_setrelatwo);
		set_setrelathree = findViewById(R.id.set_setrelathree);
		set_setrelafour= findViewById(R.id.set_setrelafour);
		set_setrelafive= findViewById(R.id.set_setrelafive);
		set_setrelasix = findViewById(R.id.set_setrelasix);
		manage =new PropertiesManage();
		
		// Reloads the login state from PropertiesManage. info is replaced only when a user is
		// logged in.
		isLogin=manage.IsLogin();
		if(isLogin){//如果已登陆
			info = manage.GetUser();
		}
		// State "2" labels the qualification row as certified, and any other state labels it as
		// under review.
		if(info.getIsExperienceState().equals("2")){
			setText(R.id.set_setseven, "已认证");
		}else{
			setText(R.id.set_setseven, "审核中");
		}
	}
	
	/**
	 * 控件点击事件
	 */
	private void initClick(){
		
		//修改手机号
		set_setrelaone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLogin==true){
					// The phone, question, line and blacklist rows need both a login and
					// isExperienceState "2". The password row needs only a login.
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetsetAct.this, SetsetPhoneAct.class);
						startActivity(intent);
					}else{
						
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				}else{
					Intent intent = new Intent(SetsetAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		//修改密码
		set_setrelatwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLogin==true){
					Intent intent = new Intent(SetsetAct.this, SetsetModifyPasswordAct.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(SetsetAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		//提问设置
		set_setrelathree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLogin==true){
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetsetAct.this, SetsetQuestionAct.class);
						startActivity(intent);
					}else{
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				}else{
					Intent intent = new Intent(SetsetAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		//修改县线
		set_setrelafour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLogin==true){
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetsetAct.this, SetsetLineAct.class);
						startActivity(intent);
					}else{
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				}else{
					Intent intent = new Intent(SetsetAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
	    //黑名单
		set_setrelafive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLogin==true){
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetsetAct.this, SetsetBlackAct.class);
						startActivity(intent);
					}else{
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				}else{
					Intent intent = new Intent(SetsetAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		//执业资质
		set_setrelasix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Qualification opens with no login or state check, so a user under review can
				// still reach it.
				Intent intent = new Intent(SetsetAct.this, SetsetQualificationAct.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The login is renewed on a worker thread; the saved user is read back on the main thread.
		new Thread() {
			public void run() {
				loginRegister();
				runOnUiThread(new Runnable() {
					public void run() {
						// A new PropertiesManage reads whatever was just saved. isExperienceState
						// is refreshed too, so the click checks in initClick match the updated
						// label.
						manage = new PropertiesManage();
						isLogin=manage.IsLogin();//判断用户是否存在
						if(isLogin==true){
							info = manage.GetUser();
							Log.i("info---", info.getIsExperienceState()+"---");
							isExperienceState = info.getIsExperienceState();
							if(info.getIsExperienceState().equals("2")){
								setText(R.id.set_setseven, "已认证");
							}else{
								setText(R.id.set_setseven, "审核中");
							}
						}
					}
				});
			}
		}.start();
	}
	
	// 登录 隐私设置 开关是否登录
		public void login(){
			 // AutoLogin "1" uses the doctor endpoint and "2" the family one; any other value does
			 // nothing. A null or empty name or password also skips the request.
			 PropertiesManage manage = new PropertiesManage();	
	         String loginname = manage.getLoginName();
		     String loginPwd=manage.getPwd();
		     String isAL = manage.AutoLogin();
		     if(isAL.equals("1")){
		    	// 医生
			     if(loginname!=null&&loginPwd!=null&&!"".equals(loginname)&&!"".equals(loginPwd)){
			        String mes="操作失败！";
			        boolean IsSuccess =false;
			        HKRestClient client=new HKRestClient();
			        
			    	// In a query string "+" is read as a space, so it is escaped by hand; for
			    	// example, "a+b" is sent as "a%2Bb". The login name is sent unchanged.
			    	String mpw=loginPwd.replace("+", "%2B");
			    	try{
			    		String data = client.getString("UserService/CheckUser?userLogin="+loginname+"&password="+mpw);
			    		JSONObject jObject = new JSONObject(data);
			    		// When parsing succeeds, mes is replaced by the server's ReturnMessage. A
			    		// JSON error or a missing key jumps to the catch block instead.
			    		if(jObject!=null&&!"".equals(jObject)){
		                    IsSuccess = jObject.getBoolean("IsSuccess");
			    			mes=jObject.getString("ReturnMessage");
			    			}
			    		if(IsSuccess){
								JSONObject obj=jObject.getJSONObject("ReturnData");
								// Stores ReturnData, reads it back as a UserLogin, and saves the
								// config with true for a doctor login.
								manage.Save(obj);
								UserLogin info = manage.GetUser();
								manage.SaveConfig(true, info);
			    		 }else{
			    			 MessShow(mes);
			    		 }
				
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    }
		     }else if(isAL.equals("2")){
		    	 // 家人
		    	 if(loginname!=null&&loginPwd!=null&&!"".equals(loginname)&&!"".equals(loginPwd)){
				        String mes="操作失败！";
				        boolean IsSuccess =false;
				        HKRestClient client=new HKRestClient();
				        
				    	String mpw=loginPwd.replace("+", "%2B");
				    	try{
				    		String data = client.getString("FamilyUserInfoServices/CheckUserLogin?userLogin="+loginname+"&passWord="+mpw);
				    		JSONObject jObject = new JSONObject(data);
				    		if(jObject!=null&&!"".equals(jObject)){
			                    IsSuccess = jObject.getBoolean("IsSuccess");
				    			mes=jObject.getString("ReturnMessage");
				    			}
				    		if(IsSuccess){
									JSONObject obj=jObject.getJSONObject("ReturnData");
									manage.Save(obj);
									UserLogin info = manage.GetUser(); 
									// Same flow as the doctor branch, but the config is saved with
									// false.
									manage.SaveConfig(false, info);
				    		 }else{
				    			 MessShow(mes);
				    		 }
					
				    	}catch(Exception e){
				    		e.printStackTrace();
				    	}
				     }
		    	 }
		}

}
