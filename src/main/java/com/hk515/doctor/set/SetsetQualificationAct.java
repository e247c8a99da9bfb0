/*
 * Lets a signed-in doctor pick a certificate image, crop it to a square, preview it with rounded
 * corners and upload it. Picking starts in a popup whose buttons launch either the camera or the
 * gallery. Both paths feed a system crop activity, and its returned bitmap is stored in photo and
 * drawn on the preview. Confirming sends photo as Base64 JSON from a worker thread, and
 * handler_sent reports the result on the main thread, closing the screen on success. Any stored
 * certificate is downloaded in the background into Mbitmap, which the preview opens when no new
 * photo exists.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.PropertiesManage;
import com.hk515.common.SelectPicPopupWindow;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.user.UserUploadingIMGActivity;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONStringer;

public class SetsetQualificationAct extends BaseActivity {
	private Button btn_getpic;
	private ImageView imag_pic,imag_renzheng;
	private Button btn_sure, btn_back;
	private SelectPicPopupWindow menuWindow;

	private ImgToRoundCorner imgToRoundCorner;
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Built once when the activity instance is constructed, so every camera capture during this
	 * screen's life writes to the same timestamp-named file on external storage.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),
			getPhotoFileName());
	/**
	 * Set only by setPicToView from the crop result; a non-null value is what enables both the
	 * upload and the full-size preview.
	 */
	private Bitmap photo;
	private String PicPath;
	private String SourceStream = null;
	/**
	 * Filled by the background download in setpic; it stays null when there is no stored picture
	 * or the download or decode fails.
	 */
	private Bitmap Mbitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_qualification);
		initControll();
	}

	private void initControll() {
		setText(R.id.btn_back, "返回");
		setText(R.id.topMenuTitle, "执业医师资格认证");
		setText(R.id.btnTopMore, "确定");

		setClickBackListener(R.id.btn_back);

		btn_getpic = (Button) findViewById(R.id.btn_uploading);
		imag_pic = (ImageView) findViewById(R.id.img_certification);
		imag_renzheng = (ImageView) findViewById(R.id.txt_tip);
		btn_sure = (Button) findViewById(R.id.btnTopMore);
		btn_back = (Button) findViewById(R.id.btn_back);

		// Reads info as it stands before the login check below reloads it, so the picture path
		// comes from the user object already held by the base activity.
		PicPath = info.getQualificationPic();
		Log.i("PicPath", PicPath + "----");

		if (PicPath != null && !PicPath.equals("")) {
			setpic(PicPath, imag_pic);
		}
		manage = new PropertiesManage();
		isLogin = manage.IsLogin();
		// Reloads the saved user. An IsExperienceState of "2" shows the imag_renzheng view, and
		// any other value hides it.
		if (isLogin) {
			// 是登录状态
			info = manage.GetUser();
			isExperienceState = info.getIsExperienceState();
			if(info.getIsExperienceState().equals("2"))
			{
				//显示审核未通过的用户
				imag_renzheng.setVisibility(View.VISIBLE);
			}
			else
			{
				imag_renzheng.setVisibility(View.GONE);
			}
		}

		btn_getpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow = new SelectPicPopupWindow(SetsetQualificationAct.this,itemsOnClick);
                menuWindow.showAtLocation((View) SetsetQualificationAct.this.findViewById(R.id.btn_uploading), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Upload runs off the main thread because sentdata does network I/O; the loading
				// dialog opened here is dismissed by handler_sent.
				if (photo != null) {
					showLoading("请稍候", " ");
					 Thread thread = new Thread(new Runnable() {
						 public void run() { 
							 sentdata();
					 } });
				 thread.start();
				} else {
					MessShow("请先选择图片！");
				}
			}
		});

		imag_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A freshly cropped photo takes priority over the downloaded Mbitmap; with neither
				// present, the tap does nothing.
				if (photo != null && !"".equals(photo)) {
					Intent intent = new Intent(SetsetQualificationAct.this,
							UserUploadingIMGActivity.class);
					intent.putExtra("photo", photo);
					startActivity(intent);
				} else if (Mbitmap != null && !"".equals(Mbitmap)) {
					Intent intent = new Intent(SetsetQualificationAct.this,
							UserUploadingIMGActivity.class);
					intent.putExtra("photo", Mbitmap);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there even though
	 * sentdata sends from a worker. A bundle without IsSuccess reads as false, which keeps the
	 * screen open.
	 */
	private android.os.Handler handler_sent = new android.os.Handler() {
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			MessShow(bundle.getString("ReturnMessage"));
			if (bundle.getBoolean("IsSuccess")) {
				SetsetQualificationAct.this.finish();
			}
		};
	};

	// 上传图片
	// Base64.encodeToString()转化成base64
	public void sentdata() {
		// Builds {"uploadInfo":{ExtendName, ActionType, FileType, SourceStream, UserID}}, posts
		// it, and always sends exactly one message to handler_sent. The result defaults to failure
		// when the response is null or any step throws.
		HKRestClient client = new HKRestClient();
		Message msg = handler_sent.obtainMessage();
		try {

			// When photo is null, SourceStream keeps its previous value (null at first), and the
			// request carries that value unchanged.
			if (photo != null) {
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.PNG, 20, bStream);
				SourceStream = Base64.encodeToString(
						bStream.toByteArray(), Base64.DEFAULT);
			}

			boolean IsSuccess = false;
			String ReturnMessage = "操作失败！";

			JSONStringer vehicle = new JSONStringer().object()
					.key("uploadInfo").object().key("ExtendName")
					.value(".jpg").key("ActionType").value(1)
					.key("FileType").value(1).key("SourceStream")
					.value(SourceStream).key("UserID").value(info.getId())
					.endObject().endObject();

			JSONObject res = jsonHelper.postLoading("UserService/UploadFile",
					vehicle.toString());
			Log.i("ggggg---", res + "---");
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
				ReturnMessage = res.getString("ReturnMessage");
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("IsSuccess", IsSuccess);
			bundle.putString("ReturnMessage", ReturnMessage);
			msg.setData(bundle);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message text is set here, so handleMessage reads IsSuccess as false and
			// does not finish.
			msg.getData().putString("ReturnMessage", "操作失败！");
			msg.sendToTarget();
		}
	}

	private String getPhotoFileName() {
		// Produces names of the form IMG_yyyyMMdd_HHmmss.jpg: the quoted 'IMG' is literal text,
		// and the timestamp resolves to the second.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	private void doPickPhotoAction2() {

		// The "output" extra makes the camera write the image to tempFile instead of returning it,
		// which is why the camera result case reads from that file.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("output", Uri.fromFile(tempFile));
		startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);

	}

	private void doPickPhotoAction() {
		Intent intent = new Intent("android.intent.action.PICK", null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * Each stage chains into the next: camera or gallery results start the crop, and the crop
	 * result is shown. The gallery and crop branches skip their work when no data comes back.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:// 当选择拍照时调用
			// No data URI is used here; the captured image is read back from the file named in the
			// camera's output extra.
			startPhotoZoom(Uri.fromFile(tempFile), 300);
			break;

		case PHOTO_REQUEST_GALLERY:// 当选择从本地获取图片时
			// 做非空判断，当我们觉得不满意想重新剪裁的时候便不会报异常，下同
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
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri, int size) {
		// With aspect 1:1 and size 300, the crop yields a 300×300 bitmap. return-data true makes
		// it arrive in the result extras under "data", which setPicToView reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 输出是X方向的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);// 输出X方向的像素
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);// true:不返回uri，false：返回uri
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 保存裁剪之后的图片数据，内存
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// Keeping the square bitmap in photo is what unlocks the confirm button. The preview
			// gets a copy with corners rounded at radius 15, drawn as the view background.
			photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			imgToRoundCorner = new ImgToRoundCorner();
			Drawable rounded = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap,
					15));

			imag_pic.setBackgroundDrawable(rounded);
		}
	}

	// 设置图片在控件中显示
	private void setpic(String PicPath, final ImageView imageview) {
		// The download runs on a plain thread because it is network I/O. The view update is posted
		// back with runOnUiThread, since views may only be touched on the main thread.
		if (PicPath != null && !PicPath.equals("")) {
			final String picurl = GetPucUrl(PicPath);
			Log.i("picurl", picurl + "----");
			if (picurl != null) {
				new Thread() {
					public void run() {
						try {
							URL url = new URL(picurl);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream in = conn.getInputStream();
							Mbitmap = BitmapFactory.decodeStream(in);
							in.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Posted whether or not the download worked; the null check leaves the
						// view unchanged when decoding produced nothing.
						runOnUiThread(new Runnable() {
							public void run() {
								if (Mbitmap != null) {
									imgToRoundCorner = new ImgToRoundCorner();
									Drawable rounded = new BitmapDrawable(
											imgToRoundCorner.toRoundCorner(Mbitmap, 15));
									imageview.setBackgroundDrawable(rounded);
								}
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * Reads the stored credentials and repeats sign-in. AutoLogin "1" uses the doctor service and
	 * saves the config with true; "2" uses the family service and saves with false; any other
	 * value does nothing.
	 */
	public void login() { 
		PropertiesManage manage = new PropertiesManage();
		// 取出用户名密码
		String loginname = manage.getLoginName();
		String loginPwd = manage.getPwd();
		String AutoLogin = manage.AutoLogin();

		if (AutoLogin.equals("1")) {
			// 登录医生版
			if (loginname != null && loginPwd != null
					&& !"".equals(loginname) && !"".equals(loginPwd)) {
				String mes = "操作失败！";
				boolean IsSuccess = false;
				HKRestClient client = new HKRestClient();
				// Only "+" is percent-encoded, because a raw plus in a query string decodes to a
				// space. Other characters go into the URL as they are.
				String mpw = loginPwd.replace("+", "%2B");
				try {
					String data = client.getString(
							"UserService/CheckUser?userLogin=" + loginname
									+ "&password=" + mpw);
					JSONObject jObject = new JSONObject(data);
					if (jObject != null && !"".equals(jObject)) {
						IsSuccess = jObject.getBoolean("IsSuccess");
						mes = jObject.getString("ReturnMessage");
					}
					if (IsSuccess) {
						// 解析对象
						JSONObject obj = jObject.getJSONObject("ReturnData");
						// 保存用户信息
						manage.Save(obj);
						UserLogin info = manage.GetUser();
						// 保存登录信息
						manage.SaveConfig(true, info);
					} else {
						MessShow(mes);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (AutoLogin.equals("2")) {
			// 登录家庭版
			if (loginname != null && loginPwd != null
					&& !"".equals(loginname) && !"".equals(loginPwd)) {
				String mes = "操作失败！";
				boolean IsSuccess = false;
				HKRestClient client = new HKRestClient();
				String mpw = loginPwd.replace("+", "%2B");
				try {
					String data = client.getString("FamilyUserInfoServices/CheckUserLogin?userLogin=" 
							+ loginname + "&passWord="
							+ mpw);
					JSONObject jObject = new JSONObject(data);
					if (jObject != null && !"".equals(jObject)) {
						IsSuccess = jObject.getBoolean("IsSuccess");
						mes = jObject.getString("ReturnMessage");
					}
					if (IsSuccess) {
						// 解析对象
						JSONObject obj = jObject.getJSONObject("ReturnData");
						// 保存用户信息
						manage.Save(obj);
						UserLogin info = manage.GetUser();
						// 保存登录信息
						manage.SaveConfig(false, info);
					} else {
						MessShow(mes);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        // Dismisses the popup before launching, so it is not left showing over the camera or
        // gallery; unknown ids only close it.
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
            case R.id.btn_take_photo:
            	doPickPhotoAction2();// 拍照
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
