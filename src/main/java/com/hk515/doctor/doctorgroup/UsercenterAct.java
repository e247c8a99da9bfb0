/*
 * Shows one user's profile: the user id from the launching intent goes with the current user's id
 * to DoctorCircleServices/GetDoctorDetails on a worker thread. The name, type and ReName fields
 * are then posted to text views on the main thread. The same worker thread downloads the picture
 * and posts either the decoded bitmap or the addpic drawable. The bitmap field carries the decoded
 * picture from the worker thread to the main-thread runnable that shows it.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UsercenterAct extends BaseActivity {

	private ImageView imageview;
	private String sendUserID;
	private View view_center;
	private View view_delete;
	private Bitmap bitmap = null;
	private int TRUE = 1;
	private int FALSE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center);
		initView();
	}

	private void initView() {
		Intent i = getIntent();
		// When the intent has no sendUserID extra the id defaults to 1; the int becomes text by
		// concatenation, so 42 becomes "42" for the query string.
		sendUserID = i.getIntExtra("sendUserID", 1) + "";
		imageview = (ImageView) findViewById(R.id.user_image);
		setClickBackListener(R.id.btn_back);
		setGone(R.id.btnTopMore);

		// The network call runs off the main thread, since Android refuses network access there;
		// GetUserData sets the views on the main thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				GetUserData();
			}
		});
		t.start();

	}

	public void GetUserData() {
		HKRestClient client = new HKRestClient();

		try {

			Log.i("sendUserID", sendUserID + "------");
			String data = client
					.getString("DoctorCircleServices/GetDoctorDetails?userId="
							+ info.getId() + "&BUserId=" + sendUserID);
			Log.i("data", data + "------");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);

				// A missing IsSuccess key throws and ends in the outer catch; when it is false
				// nothing is set, so the layout's defaults stay.
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess == true) {
					final JSONObject returnData = jObject.getJSONObject("ReturnData");
					// The views are set on the main thread; the picture is downloaded here.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
					if (returnData.getString("UserName") != null) {
						setText(R.id.user_name, returnData.getString("UserName"));
					}
					if (returnData.getString("TypeName") != null) {
						setText(R.id.user_content, returnData.getString("TypeName"));
					}
					if (returnData.getString("ReName") != null) {
						setText(R.id.user_contentlast, returnData.getString("ReName"));
					}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// Read on the worker thread, outside the posted runnable, so the download can
					// start while the text views are still being set.
					String PicPath = returnData.getString("PicPath");
					if (PicPath != null && !PicPath.equals("")) {
						String picurl = GetPucUrl(PicPath);
						if (picurl != null) {
							URL url = new URL(picurl);
							HttpURLConnection conn;

							conn = (HttpURLConnection) url.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream is = conn.getInputStream();
							// decodeStream yields null for data it cannot decode, and the posted
							// runnable turns that into the addpic placeholder.
							bitmap = BitmapFactory.decodeStream(is);
							is.close();
							runOnUiThread(new Runnable() {
								public void run() {
									if (bitmap != null) {
										imageview.setImageBitmap(bitmap);
									} else {
										imageview.setImageResource(R.drawable.addpic);
									}
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									imageview.setImageResource(R.drawable.addpic);
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								imageview.setImageResource(R.drawable.addpic);
							}
						});
					}

				}
			}
		} catch (Exception e) {
			// Any network or JSON failure is only printed; no placeholder is posted in that case.
			e.printStackTrace();
		}
	}

}
