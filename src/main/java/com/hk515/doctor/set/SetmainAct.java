/*
 * Builds the settings home screen. It sets the unread-notice and new-version badges from
 * getNotRead(myVersion()) and attaches a click handler to each settings row. Rows that need a
 * login send a logged-out user to UserLoginActivity. Some rows also require isExperienceState "2"
 * and otherwise show a pending-review message. Logout calls PropertiesManage.logoff and tears down
 * the local session only when the user is logged in and logoff succeeds.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserLoginActivity;
import com.hk515.doctor.workstation.WorkStationActivity;
import com.hk515.entity.GetBubblingManager;

public class SetmainAct extends BaseActivity{
	private View view_tg,view_jf,view_ys,view_new,view_about,view_center,view_ts;
	private View btn_cancel;
	private TextView pao_notice,pao_upgroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setmain);
		initView();
	}
	private void initView(){
		setText(R.id.topMenuTitle, "设置");
		
		initBottomHomeButtonClickListener();
		 setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		view_center = findViewById(R.id.rela_lineziliao);
		view_tg = findViewById(R.id.rela_linetonggao);
		view_jf = findViewById(R.id.rela_linejifen);
		view_ys = findViewById(R.id.rela_lineyinsi);
		view_ts = findViewById(R.id.rela_linetoushu);
		view_new = findViewById(R.id.rela_linebanben);
		view_about = findViewById(R.id.rela_lineabout);
		btn_cancel = findViewById(R.id.setbtn_cancel);
		
		pao_notice = (TextView)findViewById(R.id.pao_notice);
		pao_upgroup = (TextView)findViewById(R.id.pao_upgroup);
		
		//设置冒泡
		String strcode = myVersion();
		// Bubble counts for the current app version. A notice count of 0 hides its badge;
		// otherwise the number is shown, so a count of 3 shows "3".
		GetBubblingManager getnotread = getNotRead(strcode);
		if(getnotread != null && !"".equals(getnotread)){
			if(getnotread.getNoticeNotCount()==0){
				pao_notice.setVisibility(View.GONE);
			}else{
				pao_notice.setVisibility(View.VISIBLE);
				pao_notice.setText(String.valueOf(getnotread.getNoticeNotCount()));
			}
			//升级冒泡
			if(getnotread.getNewVerCount()==0){
				pao_upgroup.setVisibility(View.GONE);
			}else{
				// Any nonzero new-version count shows the fixed label "new" rather than the
				// number.
				pao_upgroup.setVisibility(View.VISIBLE);
				pao_upgroup.setText("new");
			}
		}
		
		//资料设置
		view_center.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The profile, notice and privacy rows need only a login; without one, they open
				// the login screen instead.
				if(isLogin==true){
					Intent intent = new Intent(SetmainAct.this, SetcenterAct.class);
					startActivity(intent);
				}else{
						Intent intent = new Intent(SetmainAct.this, UserLoginActivity.class);
						startActivity(intent);
				}
			}
		});
		
		//通告
		view_tg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isLogin==true){
					Intent intent = new Intent(SetmainAct.this, SettonggaoAct.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(SetmainAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//信用积分
		view_jf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if(isLogin==true){
					// The credit score and complaint rows also require isExperienceState "2". Any
					// other state shows a pending-review message and opens nothing.
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetmainAct.this, SetjifenAct.class);
						startActivity(intent);
					}else{
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				}else{
					Intent intent = new Intent(SetmainAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//隐私设置
		view_ys.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isLogin==true){
					Intent intent = new Intent(SetmainAct.this, SetsetAct.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(SetmainAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//投诉建议
		view_ts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isLogin==true){
					if(isExperienceState.equals("2")){
						Intent intent = new Intent(SetmainAct.this, SetideaAct.class);
						startActivity(intent);
						
					}else{
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				}else{
					Intent intent = new Intent(SetmainAct.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//版本检测
		view_new.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Update checking is passed to version together with the shared jsonHelper, with
				// no login check on this screen.
				version.validateUpdate(jsonHelper);
			}
		});
		
		//关于
		view_about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// About, like the version check, opens without any login check.
				Intent intent = new Intent(SetmainAct.this, SetaboutAct.class);
				startActivity(intent);
			}
		});
		
		//退出
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PropertiesManage manage=new PropertiesManage();
				// logoff() runs before the login check, so it is called on every press, even when
				// the user is not logged in.
				boolean msg = manage.logoff();
				
				if(isLogin==true) {
					// The local session is torn down only when logoff returns true. A false result
					// leaves the user logged in and shows no message.
					if(msg){
						// 退出推送
						JPushInterface.setAliasAndTags(getApplicationContext(), "", null);
					
						// The push alias has just been reset to an empty string. Local config is
						// now removed, then the user goes to the workstation and this screen
						// finishes.
						manage.RemoveConfig(false);
						Intent intent = new Intent(SetmainAct.this, WorkStationActivity.class);
						startActivity(intent);
					    SetmainAct.this.finish();
					    MessShow("注销成功!");
						
					}
				
				}else{
				Intent intent = new Intent(SetmainAct.this, UserLoginActivity.class);
				startActivity(intent);}
			}
		});
	}
	

}
