/*
 * The last registration step. The user may attach a certificate picture, then Next posts
 * everything stored in the "myRegister" preferences, together with the encoded picture, from a
 * worker thread. The picture goes through camera or gallery, then a square crop; the bitmap is
 * kept in photo and shown rounded. On success the handler clears "myRegister" and opens the
 * success screen. On failure it shows the server message and keeps the stored data for another
 * try.
 */
package com.hk515.doctor.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.SelectPicPopupWindow;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 注册第三步：上传执业资格证书并提交注册信息
 */
public class UserRegisterUploadingActivity extends BaseActivity {
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private Button btn_uploading;
	private Button btn_next;
	private ImageView img_certification;
	private SelectPicPopupWindow menuWindow;
	/**
	 * The name is fixed when the activity instance is created, so every shot on this screen goes
	 * to the same file, and the crop step reads it from there.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());
	private Bitmap photo;
	private SharedPreferences mPerferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister_uploading);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "注册");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		btn_uploading = (Button) findViewById(R.id.btn_uploading);
		btn_next = (Button) findViewById(R.id.btn_next);
		img_certification = (ImageView) findViewById(R.id.img_certification);
		// The same preference file that SetcenterAct's edit button also writes. register reads it,
		// and the handler clears it only after a successful registration.
		mPerferences = getSharedPreferences("myRegister", MODE_PRIVATE);
	}

	private void initClick() {
		btn_uploading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow = new SelectPicPopupWindow(UserRegisterUploadingActivity.this, itemsOnClick);
				menuWindow.showAtLocation((View) findViewById(R.id.btn_uploading),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is checked before sending: without a picture, the request still goes out
				// with an empty SourceStream.
				showLoading("提示", "正在提交注册信息！");
				Thread thread = new Thread(new Runnable() {
					public void run() {
						register();
					}
				});
				thread.start();
			}
		});
	}

	/**
	 * 提交第一、二步保存的注册信息和证书图片
	 */
	private void register() {
		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		String SourceStream = "";
		try {
			if (photo != null) {
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.PNG, 20, bStream);
				SourceStream = Base64.encodeToString(bStream.toByteArray(), Base64.DEFAULT);
			}
			// Each value falls back to an empty string, or 0 for Sex, when no earlier step stored
			// it. LoginName is read from UserName, DoctorName from RealUserName and Hobby from
			// GoodIllNess.
			JSONStringer request = new JSONStringer().object()
					.key("doctorUserInfo").object()
					.key("LoginName").value(mPerferences.getString("UserName", ""))
					.key("Password").value(mPerferences.getString("Password", ""))
					.key("DoctorName").value(mPerferences.getString("RealUserName", ""))
					.key("Sex").value(mPerferences.getInt("Sex", 0))
					.key("SID").value(mPerferences.getString("SID", ""))
					.key("CID").value(mPerferences.getString("CID", ""))
					.key("Hospital").value(mPerferences.getString("Hospital", ""))
					.key("DepartmentID").value(mPerferences.getString("DepartmentID", ""))
					.key("ZcID").value(mPerferences.getString("ZcID", ""))
					.key("Hobby").value(mPerferences.getString("GoodIllNess", ""))
					.key("Phone").value(mPerferences.getString("Phone", ""))
					.key("ExtendName").value(".jpg")
					.key("SourceStream").value(SourceStream)
					.endObject().endObject();
			JSONObject res = jsonHelper.postLoading("UserService/RegisterDoctorUser",
					request.toString());
			// A null reply keeps the failure defaults, so the user sees the generic failure text.
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
			}
		} catch (Exception e) {
			// The exception is only printed. The bundle below is still sent, so the loading dialog
			// always closes.
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			// Only success leaves the screen, and ReturnMessage is not shown in that case.
			if (bundle.getBoolean("IsSuccess")) {
				// 注册完成，清除保存的注册信息
				mPerferences.edit().clear().commit();
				Intent intent = new Intent(UserRegisterUploadingActivity.this,
						UserRegisterSuccessActivity.class);
				startActivity(intent);
				finish();
			} else {
				MessShow(bundle.getString("ReturnMessage"));
			}
		}
	};

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * The capture app is told to write the full shot to tempFile, and onActivityResult then crops
	 * from that file.
	 */
	private void doTakePhotoAction() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("output", Uri.fromFile(tempFile));
		startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
	}

	private void doPickPhotoAction() {
		Intent intent = new Intent("android.intent.action.PICK", null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:// 当选择拍照时调用
			// The shot is read back from tempFile, not from data.
			startPhotoZoom(Uri.fromFile(tempFile), 300);
			break;
		case PHOTO_REQUEST_GALLERY:// 当选择从本地获取图片时
			// Without a Uri from the gallery, nothing happens and photo keeps its earlier value.
			if (data != null && data.getData() != null)
				startPhotoZoom(data.getData(), 300);
			break;
		case PHOTO_REQUEST_CUT:// 返回的结果
			if (data != null)
				setPicToView(data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片
	 */
	private void startPhotoZoom(Uri uri, int size) {
		// Requests a 1:1 crop scaled to size by size pixels, 300 x 300 here. The result comes back
		// as a bitmap in the "data" extra because return-data is true.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 显示裁剪之后的图片
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// photo keeps the square bitmap that register encodes. Only the displayed drawable is
			// the rounded copy.
			photo = extras.getParcelable("data");
			Drawable rounded = new BitmapDrawable(new ImgToRoundCorner().toRoundCorner(photo, 15));
			img_certification.setBackgroundDrawable(rounded);
		}
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup closes first, even for taps that reach the default case.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				doTakePhotoAction();// 拍照
				break;
			case R.id.btn_pick_photo:
				doPickPhotoAction();// 图库
				break;
			default:
				break;
			}
		}
	};
}
