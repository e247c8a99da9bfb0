/*
 * Lets the user write a complaint, suggestion or inquiry, optionally attach a picture, and post
 * both from a worker thread. The type comes from the ComplaintsType intent extra, defaults to 1,
 * chooses the title here and is sent unchanged. A picture comes from the camera or the gallery,
 * passes through a square crop step and is kept in photo; sentdata encodes it only when the user
 * sends. The handler shows the server message and closes the screen only when IsSuccess is true.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.EditText;
import android.widget.ImageView;

import com.hk515.common.ErrorLog;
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
 * 写投诉建议：类型ComplaintsType（1投诉 2建议 3咨询）、内容和可选的图片
 */
public class SetsendideaAct extends BaseActivity {
	private EditText et_content;
	private ImageView img_pic;
	private Button btn_send, btn_getpic;
	private SelectPicPopupWindow menuWindow;
	/**
	 * Request codes that onActivityResult switches on. The camera and gallery results both lead to
	 * the crop request, and only the crop result sets photo.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * The name is fixed when the activity instance is created, so every camera shot taken on this
	 * screen goes to the same file on external storage, and the crop step reads it from there.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());
	private Bitmap photo;
	private int ComplaintsType;
	/**
	 * Set on the UI thread by the send click just before the worker thread starts, and read by
	 * sentdata on that thread.
	 */
	private String ComplaintsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_sendidea);
		initControll();
		initClick();
	}

	private void initControll() {
		// Any value other than 1 or 2 gets the inquiry title, but the raw number is still what
		// gets sent.
		ComplaintsType = getIntent().getIntExtra("ComplaintsType", 1);
		if (ComplaintsType == 1) {
			setText(R.id.topMenuTitle, "投诉");
		} else if (ComplaintsType == 2) {
			setText(R.id.topMenuTitle, "建议");
		} else {
			setText(R.id.topMenuTitle, "咨询");
		}
		setText(R.id.btn_back, "返回");
		setText(R.id.btnTopMore, "发送");
		setClickBackListener(R.id.btn_back);
		et_content = (EditText) findViewById(R.id.et_content);
		img_pic = (ImageView) findViewById(R.id.img_pic);
		btn_send = (Button) findViewById(R.id.btnTopMore);
		btn_getpic = (Button) findViewById(R.id.btn_uploading);
	}

	private void initClick() {
		btn_getpic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuWindow = new SelectPicPopupWindow(SetsendideaAct.this, itemsOnClick);
				menuWindow.showAtLocation((View) findViewById(R.id.btn_uploading), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		btn_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ComplaintsContent = et_content.getText().toString().trim();
				// The text is trimmed before this check, so input made only of blanks is rejected
				// and nothing is posted.
				if ("".equals(ComplaintsContent)) {
					MessShow("内容不能为空！");
				} else {
					showLoading("请稍候", "正在发送！");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							sentdata();
						}
					});
					thread.start();
				}
			}
		});
	}

	/**
	 * 子线程中发送，图片转为base64，结果交给handler
	 */
	public void sentdata() {
		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		try {
			String SourceStream = "";
			// Without a picture, SourceStream is sent as an empty string rather than being left
			// out of the body.
			if (photo != null) {
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.PNG, 20, bStream);
				SourceStream = Base64.encodeToString(bStream.toByteArray(), Base64.DEFAULT);
			}
			JSONStringer vehicle = new JSONStringer().object()
					.key("complaintsInfo").object()
					.key("UserID").value(info.getId())
					.key("ComplaintsType").value(ComplaintsType)
					.key("ComplaintsContent").value(ComplaintsContent)
					.key("ExtendName").value(".jpg")
					.key("SourceStream").value(SourceStream)
					.endObject().endObject();
			JSONObject res = jsonHelper.postLoading("SetupManagementServices/AddComplaintsInfo", vehicle.toString());
			// A null reply or any exception keeps the failure defaults, so the handler still runs
			// and closes the dialog.
			if (res != null) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
			}
		} catch (Exception e) {
			ErrorLog.W("SetsendideaAct", e);
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			MessShow(bundle.getString("ReturnMessage"));
			if (bundle.getBoolean("IsSuccess")) {
				finish();
			}
		}
	};

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:// 当选择拍照时调用
			// The camera result carries no image data here; the shot is read from tempFile, where
			// the capture intent was told to write it.
			startPhotoZoom(Uri.fromFile(tempFile), 300);
			break;
		case PHOTO_REQUEST_GALLERY:// 当选择从本地获取图片时
			// A gallery result carries the picked image's Uri in data; without one, nothing
			// further happens.
			if (data != null && data.getData() != null)
				startPhotoZoom(data.getData(), 300);
			break;
		case PHOTO_REQUEST_CUT:// 返回的结果
			// Only a non-null result is passed on, and setPicToView then needs its extras to hold
			// the bitmap.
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
		// Asks a crop activity for a 1:1 region scaled to size by size pixels (300 x 300 from both
		// callers). Because return-data is true, the result comes back as a bitmap in the "data"
		// extra rather than as a file.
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
			// photo keeps the square bitmap that is sent later. The view shows only the copy
			// returned by toRoundCorner(photo, 15).
			photo = extras.getParcelable("data");
			ImgToRoundCorner imgToRoundCorner = new ImgToRoundCorner();
			img_pic.setBackgroundDrawable(new BitmapDrawable(imgToRoundCorner.toRoundCorner(photo, 15)));
		}
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup closes before any action, even for a tap on a view that falls through to
			// default.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", Uri.fromFile(tempFile));
				startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);// 拍照
				break;
			case R.id.btn_pick_photo:
				Intent pick = new Intent("android.intent.action.PICK", null);
				pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(pick, PHOTO_REQUEST_GALLERY);// 图库
				break;
			default:
				break;
			}
		}
	};
}
