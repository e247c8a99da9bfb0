/*
 * A full-screen popup that shows a name and a text box for a follow request. Confirm sends the
 * text on a worker thread to DoctorCircleServices/SendInviteDoctors, using the two ids passed to
 * the constructor. It then hands the reply to the UI thread through the Activity to show a toast
 * and dismiss. Cancel, or a tap above pop_layout, closes the popup without sending anything.
 */
package com.hk515.doctor.doctorgroup;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 
 * 求关注 PopupWindow
 * 
 */
public class AsktomePopupWindow extends PopupWindow {
	private Button btn_sure, btn_cancel;

	private View mMenuView;
	private EditText edit;
	/**
	 * Sent as the userID query parameter.
	 */
	private String userID;
	/**
	 * Sent as the wasUserID query parameter.
	 */
	private String buserid;
	private TextView Txtname;
	/**
	 * The Activity type is required here because the reply is posted with runOnUiThread; it is
	 * also the toast context.
	 */
	private Activity context;

	/**
	 * Inflates the layout and wires all listeners but does not display the popup; the caller must
	 * show it.
	 */
	public AsktomePopupWindow(Activity context, String name, String Userid,
			String buserid) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.asktome, null);

		this.btn_sure = (Button) mMenuView.findViewById(R.id.asktome_btnsure);// 设置按钮事件
		this.btn_cancel = (Button) mMenuView.findViewById(R.id.asktome_btncancel);
		edit = (EditText) mMenuView.findViewById(R.id.asktome_edit);
		this.Txtname = (TextView) mMenuView.findViewById(R.id.asktome_name);
		Txtname.setText(name);
		this.buserid = buserid;
		this.userID = Userid;
		// 设置按钮监听
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.FILL_PARENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 点击弹出内容上方的区域时关闭窗体
		mMenuView.setOnTouchListener(new OnTouchListener() {

			// The boundary is pop_layout's top in mMenuView coordinates. If that top is 300, an
			// ACTION_UP at y=120 dismisses the popup. Returning true consumes every touch,
			// including those inside the content.
			public boolean onTouch(View v, MotionEvent event) {

				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
		// 设置按钮监听
		btn_sure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String qgz = edit.getText().toString();

				// With empty text no request is made; the popup shows a failure toast and closes.
				if (qgz != null && !qgz.equals("")) {
					sendInvite(qgz);// 发送邀请信息

				}
				else {
					Toast.makeText(context, "发送失败，内容为空！", Toast.LENGTH_SHORT).show();
					dismiss();
				}

			}

		});

	}

	/**
	 * 发送求关注. The request runs on a worker thread and its result is shown on the main thread.
	 * 
	 * @param qgz
	 */
	private void sendInvite(final String qgz) {
		new Thread() {
			public void run() {

				HKRestClient client = new HKRestClient();
				try {
					// Only the request text is URL-encoded; both ids are concatenated into the
					// query as they are.
					final String data = client.getString("DoctorCircleServices/SendInviteDoctors?userID="
							+ userID + "&wasUserID=" + buserid + "&requestText="
							+ URLEncoder.encode(qgz, "UTF-8"));// 调用接口
					Log.i("userID", userID + "-----");
					Log.i("buserid", buserid + "-----");
					Log.i("data", data + "-----");
					// Toasts and dismiss touch views, so the parsed result is handled on the UI
					// thread.
					context.runOnUiThread(new Runnable() {
						public void run() {
							if (data != null) {

								try {
									JSONObject jObject = new JSONObject(data);

									boolean isSuccess = jObject.getBoolean("IsSuccess");
									if (isSuccess) {
										// 1 means sent and 0 means already sent; any other value
										// shows nothing and leaves the popup open.
										int returndata = jObject.getInt("ReturnData");
										if (returndata == 1) {

											Toast.makeText(context, "发送成功！", Toast.LENGTH_SHORT).show();
											dismiss();
										}
										else if (returndata == 0) {
											Toast.makeText(context, "您已经发送过求关注信息了功！",
													Toast.LENGTH_SHORT).show();
											dismiss();
										}

									}
									else {
										Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
										dismiss();
									}

								}
								catch (Exception e) {

									// A malformed reply is only printed, and the popup stays open.
									e.printStackTrace();
								}
							}
							else {
								Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
								dismiss();
							}
						}
					});
				}
				catch (Exception e) {
					// A request or encoding failure posts nothing to the UI thread, so the popup
					// stays open with no message.
					e.printStackTrace();
				}
			}
		}.start();

	}
}
