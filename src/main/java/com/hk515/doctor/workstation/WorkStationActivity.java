/*
 * Builds the doctor workstation home screen: it sets the title bar by login state, warns on slow
 * networks, starts looping GIF animations and an unread badge from the inherited getBubbling data,
 * and wires four tiles that open their screens only for logged-in users whose isExperienceState is
 * "2". initControll must look up the views before the badge code, the GIF code and initClick use
 * them. Each PlayGifTask reposts itself on its ImageView until onDestroy stops it and recycles its
 * bitmaps. The back key needs two presses within two seconds to exit the app.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.common.CommonUtils;
import com.hk515.common.GifHelper;
import com.hk515.common.MyApplication;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserLoginActivity;

import java.io.InputStream;

public class WorkStationActivity extends BaseActivity {
	private TextView pao_information;
	private View rl_privateLetter, rl_interviews, rl_information, rl_docCommunity;
	private ImageView img_interviews, img_privateLetter;
	private String UserName;
	private String UserID;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show the hint.
	 */
	private long exitTime = 0;
	/**
	 * Numeric form of UserID, sent to the interviews screen; stays 0 when the login id is null or
	 * empty.
	 */
	private int userID = 0;
	/**
	 * Both tasks stay null unless their flag started an animation, which is why onDestroy checks
	 * before stopping them.
	 */
	private PlayGifTask privateLetterGifTask;
	private PlayGifTask interviewsGifTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must run before the code below, which uses pao_information and the two ImageViews this
		// call looks up.
		initControll();
		// connectionType() codes 1 and 2 get the Wi-Fi hint toast; 0, 3 and any other value show
		// nothing.
		switch (connectionType()) {
		case 0:
		case 3:
			break;
		case 1:
		case 2:
			Toast.makeText(this, "当前为2G网络或是3G网络，为确保您能正常使用该软件请在WIFI下运行！", Toast.LENGTH_SHORT).show();
		}	
		if (getBubbling != null && !getBubbling.equals("")) {
			if (getBubbling.isPriLetCircleNotCountBool()) {
				// Each GIF is decoded into frames once and looped by its own task; the animation
				// runs only when its flag is true.
				InputStream isPrivateLetter = getResources().openRawResource(  
						R.drawable.sixin);  
				GifHelper.GifFrame[] framesP = CommonUtils.getGif(isPrivateLetter);
				privateLetterGifTask = new PlayGifTask(img_privateLetter, framesP);
				privateLetterGifTask.start(); 
			}
			if (getBubbling.isMicrointerviewNotCountBool()) {
				InputStream isInterviews = getResources().openRawResource(  
						R.drawable.weifangtan);  
				GifHelper.GifFrame[] frames = CommonUtils.getGif(isInterviews);
				interviewsGifTask = new PlayGifTask(img_interviews, frames);
				interviewsGifTask.start(); 
			}
			// A zero count hides the badge; any other value, for example 5, is shown as the text
			// "5".
			if (getBubbling.getBusinessInfoNotCount() == 0) {
				pao_information.setVisibility(View.GONE);
			} else {
				pao_information.setVisibility(View.VISIBLE);
				pao_information.setText(String.valueOf(getBubbling.getBusinessInfoNotCount()));
			}
		}
		initClick();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both loops so no pending run touches an ImageView after destroy, and frees the
		// decoded frame bitmaps.
		if (privateLetterGifTask != null) {
			privateLetterGifTask.stop();
		}
		if (interviewsGifTask != null) {
			interviewsGifTask.stop();
		}
	}
	/**
	 * 按帧循环播放GIF图片
	 *
	 */
	private static class PlayGifTask implements Runnable {
        ImageView iv;
        GifHelper.GifFrame[] frames;
        /**
         * Index of the next frame to show, kept within 0..frames.length-1 by the modulo in run.
         */
        int i = 0;
        public PlayGifTask(ImageView iv, GifHelper.GifFrame[] frames) {
            this.iv = iv;
            this.frames = frames;
        }
        @Override
        public void run() {
            // A recycled frame is skipped but its delay still applies, so the loop keeps its
            // timing.
            if (!frames[i].image.isRecycled()) {
                this.iv.setImageBitmap(frames[i].image);
            }
            // Schedules the next run after the delay of the frame just shown, then advances; with
            // 3 frames i goes 0, 1, 2 and 3 % 3 wraps it back to 0.
            this.iv.postDelayed(this, frames[i++].delay);
            i %= frames.length;
        }
        public void start() {
            // The first frame is drawn when the view's UI thread handles the post, not during
            // start itself.
            this.iv.post(this);
        }
        public void stop() {
        	// Removing callbacks first keeps a queued run from drawing after the frames are
        	// recycled below.
        	if (iv != null) {
        		this.iv.removeCallbacks(this);
        	}
        	iv = null;
        	if (frames != null)  {
        		for (GifHelper.GifFrame f : frames) {
        			if (f.image != null && !f.image.isRecycled()) {
        				f.image.recycle();
        				f.image = null;
        			}
        		}
        		frames = null;
        	}
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at 10000 ms with exitTime 0 shows the hint and records 10000; a
			// second press at 11500 is 1500 ms later, not over 2000, so the app exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				MyApplication.getInstance().exit();
			}
			// Returning true consumes the back key, so default handling does not finish the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 根据登录状态初始化标题栏，并获取页面控件
	 */
	private void initControll() {
		if (isLogin) { // 登录免登录 状态
			UserName = info.getDoctorName();
			UserID = info.getId();
			// Leaves userID at 0 when the id is null or empty instead of parsing it.
			if (UserID != null && !"".equals(UserID)) {
				userID = Integer.parseInt(UserID);
			}
			setText(R.id.topMenuTitle, UserName);
			setGone(R.id.btn_back);
			setGone(R.id.btnTopMore);
		} else {
			setText(R.id.topMenuTitle, "我的工作站");
			setGone(R.id.btn_back);
			// When logged out, the more button becomes a login button that opens
			// UserLoginActivity.
			setText(R.id.btnTopMore, "登录");
			setClickGoTo(R.id.btnTopMore, UserLoginActivity.class);
        }
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		img_interviews = (ImageView) findViewById(R.id.img_interviews);
		img_privateLetter = (ImageView) findViewById(R.id.img_privateLetter);
		rl_docCommunity = findViewById(R.id.rl_docCommunity);
		rl_information = findViewById(R.id.rl_information);
		rl_interviews = findViewById(R.id.rl_interviews);
		rl_privateLetter = findViewById(R.id.rl_privateLetter);
		
		pao_information = (TextView) findViewById(R.id.pao_information);
	}
	/**
	 * Every tile uses the same gate: logged in with isExperienceState "2" opens its screen, logged
	 * in otherwise shows the review-pending message, and logged out opens the login screen and
	 * finishes this activity.
	 */
	private void initClick() {
		rl_information.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isLogin) { // 登录免登录 状态
					if (isExperienceState.equals("2")) {
						Intent intent = new Intent(WorkStationActivity.this,
								InformationActivity.class);
						startActivity(intent);
					} else {
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				} else {
					Intent intent = new Intent(WorkStationActivity.this, UserLoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		rl_interviews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isLogin) { // 登录免登录 状态
					if (isExperienceState.equals("2")) {
						Intent intent = new Intent(WorkStationActivity.this, InterviewsActivity.class);
						// Sends the parsed int id, which is 0 when the login id was missing.
						intent.putExtra("docUserID", userID);
						startActivity(intent);
					} else {
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				} else {
					Intent intent = new Intent(WorkStationActivity.this, UserLoginActivity.class);
					startActivity(intent);
					finish();
				}				
			}
		});
		rl_privateLetter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isLogin) { // 登录免登录 状态
					if (isExperienceState.equals("2")) {
						Intent intent = new Intent(WorkStationActivity.this, SixinAct.class);
						startActivity(intent);
					} else {
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				} else {
					Intent intent = new Intent(WorkStationActivity.this, UserLoginActivity.class);
					startActivity(intent);
					finish();
				}				
			}
		});
		rl_docCommunity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isLogin) { // 登录免登录 状态
					if (isExperienceState.equals("2")) {
						Intent intent = new Intent(WorkStationActivity.this, HosoneAct.class);
						startActivity(intent);
					} else {
						MessShow("请稍候，您的执业资质正在审核中！");
					}
				} else {
					Intent intent = new Intent(WorkStationActivity.this, UserLoginActivity.class);
					startActivity(intent);
					finish();
				}				
			}
		});
	}
}
