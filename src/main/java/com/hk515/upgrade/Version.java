/*
 * Compares the installed app's version name with the ReturnCode the server sends for a version
 * request. The no-result form shows a loading dialog, fetches on a worker thread, and posts the
 * outcome to a Handler that either starts UpdateManager or shows a message. The int form runs the
 * same check on the caller's thread and returns 1 when the two values differ and 0 when they
 * match.
 */
package com.hk515.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hk515.doctor.BaseActivity;
import com.hk515.entity.JsonResultInfo;
import com.hk515.entity.ReturnInfo;
import com.hk515.http.IJsonLoading;

public class Version implements IVersion {
	/**
	 * The activity is taken once, when the object is built, and is then used for dialogs, messages
	 * and the package lookup.
	 */
	private BaseActivity activity=(BaseActivity) BaseActivity.getCurrentActivity();
	private int number;
	private Handler handler;
	@Override
	public void validateUpdate(final IJsonLoading json) {
		// A Handler made with no Looper binds to the calling thread's Looper, so this method must
		// run on a thread that has one, normally the UI thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				activity.pdDialog.dismiss();
				Bundle bundle = msg.getData();
				// no server code: the check failed
				if (bundle.getString("serverCode") == null) {
					activity.MessShow("检查更新失败，请稍后再试！");
					return;
				}
				Log.i("versionCode",bundle.getString("versionCode"));
				Log.i("serverCode",bundle.getString("serverCode"));
				// Any difference between the strings, not only a higher server value, starts the
				// update flow.
				if(!bundle.getString("versionCode").equals(bundle.getString("serverCode"))){
					UpdateManager mUpdateManager=new UpdateManager(activity);
					mUpdateManager.checkUpdateInfo();
				}else{
					activity.MessShow("当前已经是最新版本无需更新!");
				}
			}
		};
		activity.showLoading("提示", "正在检查更新中..");
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String pName = "com.hk515.doctor";
					Bundle bundle=new Bundle();
					PackageInfo pinfo = activity.getPackageManager()
							.getPackageInfo(pName,PackageManager.GET_CONFIGURATIONS);
					String versionCode = pinfo.versionName;
					JsonResultInfo result;
				
						result = json
								.getJsonResultInfoLoading("UserService/GetVersionCode");

						if (result.getStateCode() == 200) {
							ReturnInfo info = result.getReturnInfo();

							String serverCode = info.getReturnCode();
							Message msg=handler.obtainMessage();
							bundle.putString("versionCode",versionCode );
							bundle.putString("serverCode", serverCode);
							msg.setData(bundle);
							msg.sendToTarget();
									
								}else{
									handler.sendEmptyMessage(0);
								}
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				
			}
		});
		thread.start();
		
	}
	@Override
	public int validateUpdate(IJsonLoading json, int num) {
		try {
			String pName = "com.hk515.doctor";
			PackageInfo pinfo = activity.getPackageManager()
					.getPackageInfo(pName,PackageManager.GET_CONFIGURATIONS);
			String versionCode = pinfo.versionName;
			JsonResultInfo result;
				result = json
						.getJsonResultInfoLoading("UserService/getVersionCode");
				if (result.getStateCode() == 200) {
					ReturnInfo info = result.getReturnInfo();
					String serverCode = info.getReturnCode();
							if (!serverCode.equals(versionCode)) {
								number=1;
							}else{
								number=0;
							}
						}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		
		// When the status is not 200 or the lookup throws, number keeps its earlier value, which
		// is 0 on first use.
		return number;
	}
	

}
