/*
 * Shows one conversation as a chat list, loads it page by page from a web service, and sends text,
 * cropped pictures and recorded voice clips into it. Loading always runs on a worker thread
 * through getdata. Results come back to the UI thread through runOnUiThread or a Handler before
 * the shared list and adapter are touched. Sending goes through sentdata on a worker thread, and
 * handler_sent reloads page one when a send succeeds. A long press stores the row's id, sender,
 * type and content in fields that the context menu built right after reads, so the long-click
 * listener must run before the menu. CircleOrletter, taken from the intent, switches payload
 * codes, the settings screen, menu entries and how the title is kept across pauses.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.CommonUtils;
import com.hk515.common.ControlManage;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.common.SelectPicPopupWindow;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.CustomDialog;
import com.hk515.entity.CustomDialog2;
import com.hk515.entity.SxsentInfo;
import com.hk515.entity.ViewArea;
import com.hk515.http.HKRestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SixinsentAct extends BaseActivity implements MyListView.IXListViewListener{
	private Button btnsent,btn_topleft,btnfind,btnluyin;
	private Context context;
	/**
	 * Page of history last requested. It starts at 1, grows by one on each pull-to-refresh, and is
	 * set back to 1 whenever the list is reloaded after a send or a restart.
	 */
	private int pageIndex=1;
	private Button btn_topright;
	private SixinsentAdapter sentdapter;
	private Button btn_one;
	private Button btn_pic;
	private Button btn_yy;
	private Handler mHandler;
	private MyListView sixinsentlist;
	private SimpleDateFormat format;
	private EditText edit_text;
	private CustomDialog2.Builder recordingDialog;
	private View view;
	private PopupWindow popupWindow;
	private String ByAskUserName;
	private MediaRecorder mediaRecorder;
	private String RelationId,ReplyContent;
	private String ContentType;
	private SharedPreferences mPerferences;
	/**
	 * Length of the current voice recording in ticks of countRecordSecond. It is reset on each
	 * press and sent as LenTime.
	 */
	private int time_yy = 0;
	/**
	 * The last file made by startRecording. stopRecording and the voice branch of sentdata read
	 * it, and it stays set after the send.
	 */
	private File audioRecFile;
	/**
	 * Rows shown by the adapter, oldest first. It is replaced wholesale on reload and prepended to
	 * on refresh, always on the UI thread.
	 */
	private ArrayList<SxsentInfo> list = new ArrayList<SxsentInfo>();
	private MediaPlayer mediaPlayer;
	private AnimationDrawable animationDrawable;
	private int sendUserId;
	private String sendName;
	private String UserID;
	/**
	 * Read from the intent. 1 and any other value select different settings screens, upload action
	 * codes, context menu entries and whether the title is saved to preferences.
	 */
	private int CircleOrletter = 1;
	/**
	 * Holds both new recordings and downloaded voice clips, so a downloaded clip is found again by
	 * its file name on later taps.
	 */
	private static final String FOLDER_PATH = Environment.getExternalStorageDirectory() + "/ytRec/";
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_FZ = 1;
	private static final int CONTEXT_MENU_ZF = 2;
	private static final int CONTEXT_MENU_CANCEL = 3;
	/**
	 * List position of the last long-pressed row exactly as the list view reported it;
	 * handler_deleteMsg shifts it by one before indexing list.
	 */
	private int mPosition;
	private String copyString,sendString,SourceStream;
	/**
	 * Sender id and content type of the long-pressed row. As the adapter uses it, type 1 is text,
	 * 2 a picture and 3 a voice clip.
	 */
	private int sendid,stringtype;
	private LinearLayout.LayoutParams parm;
	private ViewArea viewArea;
	private ImgToRoundCorner imgToRoundCorner;
	private LinearLayout ll_viewArea;
	private Uri url_pic;
	/**
	 * Last cropped bitmap returned by the crop activity; the picture branch of sentdata encodes
	 * it.
	 */
	private Bitmap photo;
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	/**
	 * The file name is built once, when the activity object is created, so every photo taken on
	 * this screen is written to the same file.
	 */
	File tempFile =new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixin_sent);
		initView();
	}
	
	/**
	 * Reloads page 1 from scratch. It fetches on a new thread, then on the UI thread drops the old
	 * adapter, empties the old list and installs a new adapter over the fresh data. setSelection
	 * with the row count scrolls to the last, newest row.
	 */
	public void getlist()
	{
		new Thread() {
			@Override
			public void run() {
				final ArrayList<SxsentInfo> data = getdata(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sentdapter=null;
						// The old list object is emptied before the field is pointed at the new
						// one, so the old adapter, which holds that same object, sees no stale
						// rows.
						list.clear();
						list = data;
						// Only the pull from the top loads more history, so the footer stays
						// hidden.
						sixinsentlist.mFooterView.hide();
						sentdapter = new SixinsentAdapter(SixinsentAct.this,list);
						sixinsentlist.setAdapter(sentdapter);
						sixinsentlist.setXListViewListener(SixinsentAct.this);
						sixinsentlist.setSelection(sentdapter.getCount());
					}
				});
			}
		}.start();
	}


	/**
	 * Binds the views and reads sendUserId, sendName and CircleOrletter from the intent. It loads
	 * page 1 the same way getlist does, but without clearing, since nothing is shown yet. It then
	 * wires the send button, the mode popup, the settings button and the hold-to-record button.
	 */
	private void initView() {
		// The "Circlename" preferences file holds the newCircleName key that onPause writes and
		// mSharedPreference reads.
		mPerferences = getSharedPreferences("Circlename", Context.MODE_PRIVATE);
		btn_topleft = (Button) findViewById(R.id.btn_back);
		setClickBackListener(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		sixinsentlist = (MyListView) findViewById(R.id.sixinsent_list);
		btnluyin = (Button) findViewById(R.id.btn_luyin);
		btnsent = (Button) findViewById(R.id.ib_send);
		edit_text = (EditText) findViewById(R.id.et_input);
		btnfind = (Button) findViewById(R.id.btn_find);
		btnluyin.setVisibility(View.GONE);
		Intent intent = this.getIntent();
		// With no extra, sendUserId falls back to 1. The same id is sent both as the other user
		// and as the circle id.
		sendUserId = intent.getIntExtra("sendUserId", 1);
		sendName=intent.getStringExtra("sendName");
		CircleOrletter = intent.getIntExtra("CircleOrletter", 1);
		setText(R.id.topMenuTitle, sendName);
		setText(R.id.btnTopMore, "设置");
		// UserID is kept as a string and parsed with Integer.parseInt wherever it is compared or
		// sent, so a non-numeric id throws at each of those points.
		UserID=info.getId();
		new Thread() {
			@Override
			public void run() {
				final ArrayList<SxsentInfo> data = getdata(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list = data;
						sixinsentlist.mFooterView.hide();
						sentdapter = new SixinsentAdapter(SixinsentAct.this,list);
						sixinsentlist.setAdapter(sentdapter);
						sixinsentlist.setXListViewListener(SixinsentAct.this);
						sixinsentlist.setSelection(sentdapter.getCount());
					}
				});
			}
		}.start();
		// Created on the UI thread, so runnables posted to it from the adapter's worker threads
		// run on that thread.
		mHandler = new Handler();
		// Registering the list makes a long press end in onCreateContextMenu, after the long-click
		// listener below has filled the row fields.
		registerForContextMenu(sixinsentlist);
		sixinsentlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The fields filled here are what onCreateContextMenu and onContextItemSelected
				// read, so they always describe the last row pressed.
				SxsentInfo letter = (SxsentInfo) sixinsentlist.getItemAtPosition(arg2);
				RelationId= String.valueOf(letter.getPrivateLetterContentId());
				sendid=letter.getSendUserId();
				stringtype=letter.getContentType();
				// Text rows keep their body for copying and forwarding. Every other row keeps its
				// large picture path instead.
				if(stringtype==1)
				{
				sendString = letter
						.getContent();
				}
				else
				{
					sendString = letter.getMaxPathPic();
				}

				mPosition = arg2;
				// Returning false leaves the long press unconsumed, so the context menu still
				// opens.
				return false;
			}


			});

		
		btnsent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	  // An empty or missing reply returns before any loading dialog or thread is
            	  // started.
            	  readReplyContent();
                  if(ReplyContent == null || ReplyContent.equals(""))
                  {
                 return;
                  }
                  showLoading("提示","正在发送请稍候！");
                  Thread thread = new Thread(new Runnable()
                  {
                 	public void run()
         			{
         				// "1" selects the text branch of sentdata.
         				sentdata("1");
         			}
                  });
                  thread.start();
             }
         });
		
		btnfind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the popup holding the text, picture and voice mode buttons.
				showWindow(arg0);
				
			}
		});



		btn_topright.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// CircleOrletter 1 opens SixinSetAct with the id under "sendUserID". Any other
				// value opens SixinSetquanAct with the id under "ID" plus the current name.
				if (CircleOrletter==1) {
					Intent intent = new Intent(SixinsentAct.this,SixinSetAct.class);
					intent.putExtra("sendUserID", sendUserId);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(SixinsentAct.this,SixinSetquanAct.class);
					intent.putExtra("ID", sendUserId);
					intent.putExtra("sendName", sendName);
					startActivity(intent);
				}

				
			}
		});
		
		btnluyin.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// time_yy is cleared before recording so that the counter started in
				// startRecording counts from zero for this press.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// 按下开始录音
					showImgforyuyin();
					time_yy = 0;
					startRecording();
					
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					// 放开停止录音
					recordingDialog.dismiss();
					stopRecording();
					
					
				}
				// Returning true consumes the gesture, so the button keeps getting events until
				// ACTION_UP arrives.
				return true;
			}
		});
		
	}
	/**
	 * Copies the text of et_input into ReplyContent; the send listener checks it for emptiness.
	 */
	public void readReplyContent()
	{
		ControlManage control = new ControlManage(this);
		ReplyContent = control.getControlValue(R.id.et_input);
	}
	/**
	 * Runs on a worker thread and builds a phonePrivateLetter JSON object whose shape depends on
	 * the type string. "1" sends ReplyContent as SendContent. "3" sends the recording as Base64
	 * inside UploadInfo. Any other value, such as "2" from setPicToView, sends photo the same way.
	 * The object is posted to the SENT_SIXIN resource. On both the normal path and the exception
	 * path, exactly one message goes to handler_sent.
	 */
	public void sentdata(String string)
	{

		ContentType=string;
		new HKRestClient();
		// The message is obtained up front so the catch block can use the same one for the failure
		// report.
		Message msg = handler_sent.obtainMessage();
		JSONObject res = null;
		JSONStringer vehicle;
		try {
			if(ContentType.equals("1")&&ContentType!=null)
			{
				vehicle = new JSONStringer()
				.object()
				.key("phonePrivateLetter")
				.object()
				.key("UserID")
				.value(Integer.parseInt(UserID))
				.key("ReceiveUserID")
				.value(sendUserId)
				.key("SendContent")
				.value(ReplyContent)
				.key("ContentType")
				.value(ContentType)
				.key("IsPd")
				.value(1)
				.key("CircleID")
				.value(sendUserId)
				.key("PlatformTtype")
				.value(2)
				.key("CircleOrletter")
				.value(CircleOrletter)
				.endObject()
				.endObject();
			}
			else if(ContentType.equals("3")&&ContentType!=null)
			{
				// Voice uploads use action code 5 when CircleOrletter is 1 and 7 otherwise. The
				// picture branch uses 4 and 6, and FileType is 2 for voice and 1 for pictures.
				int ActionType;
				if (CircleOrletter==1) {
					ActionType=5;
				}
				else {
					ActionType=7;
				}
				if(audioRecFile!=null)
				{
					FileInputStream inputFile= new FileInputStream(audioRecFile);
			        // The buffer is sized to the whole file, its length cast from long to int, and
			        // filled by a single read.
			        byte[] buffer = new byte[(int)audioRecFile.length()];
			        inputFile.read(buffer);
			        inputFile.close();
			        // SourceStream is a field, so it is only replaced here when a recording file
			        // exists.
			        SourceStream= Base64.encodeToString(buffer, Base64.DEFAULT);
				}
				//SendContent里数据为空
				vehicle= new JSONStringer().object().key("phonePrivateLetter").object().key("UserID").value(Integer.parseInt(UserID)).key("ReceiveUserID").value(sendUserId).key("IsPd").value(1).key("CircleID").value(sendUserId).key("PlatformTtype").value(2).key("CircleOrletter").value(CircleOrletter).key("SendContent").value("").key("ContentType").value(ContentType).key("UploadInfo").object().key("ActionType").value(ActionType).key("FileType").value(2).key("SourceStream").value(SourceStream).key("ExtendName").value(".mp3").key("LenTime").value(time_yy).endObject().endObject().endObject();
			}
			else
			{
				int ActionType;
				if (CircleOrletter==1) {
					ActionType=4;
				}
				else {
					ActionType=6;
				}
				if(photo!=null)
				{
					ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					// For PNG the quality argument of 20 has no effect, since the format is
					// lossless; the whole bitmap is encoded.
					photo.compress(Bitmap.CompressFormat.PNG, 20, bStream);
					SourceStream= Base64.encodeToString(bStream.toByteArray(), Base64.DEFAULT);

				}
				//SendContent里数据为空
				vehicle= new JSONStringer().object().key("phonePrivateLetter").object().key("UserID").value(Integer.parseInt(UserID)).key("ReceiveUserID").value(sendUserId).key("IsPd").value(1).key("CircleID").value(sendUserId).key("PlatformTtype").value(2).key("CircleOrletter").value(CircleOrletter).key("SendContent").value("").key("ContentType").value(ContentType).key("UploadInfo").object().key("ActionType").value(ActionType).key("FileType").value(1).key("SourceStream").value(SourceStream).key("ExtendName").value(".jpg").endObject().endObject().endObject();
			}
			// The reply must carry IsSuccess and ReturnMessage. A missing key throws a
			// JSONException, which lands in the catch and is reported as a failed send.
			res = jsonHelper.postLoading(
					getResource(R.string.SENT_SIXIN), vehicle.toString());
			Log.i("vehicle", vehicle.toString());
			Log.i("res", res.toString());
			boolean isSuccess = res.getBoolean("IsSuccess");
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSuccess", isSuccess);
			bundle.putString("ReturnMessage",res.getString("ReturnMessage"));
			msg.setData(bundle);
			msg.sendToTarget();

		} catch (Exception e) {
			e.printStackTrace();
			// A failed send (no answer, an unreadable one, a bad id) still closes the loading
			// dialog and says so.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSuccess", false);
			bundle.putString("ReturnMessage", "发送失败！");
			msg.setData(bundle);
			msg.sendToTarget();
		}
	
	}
	/**
	 * Built by a field initialiser while the activity is constructed on the UI thread, so
	 * handleMessage runs there. On success it clears the input and reloads page 1, so the new
	 * message appears at the bottom. Otherwise it shows the server's message or the fallback text
	 * from the catch.
	 */
	private Handler handler_sent = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			if(bundle.getBoolean("isSuccess"))
			{
				edit_text.setText("");
				pageIndex=1;
				getlist();
			}
			else
			{
				MessShow(bundle.getString("ReturnMessage"));
			}

		}
	};
	/**
	 * Posts UserId, the other party's id (also sent as PriLetCircleId), the page number and
	 * CircleOrletter to the SIXIN_GETALL resource. Gson maps the ReturnData array to SxsentInfo
	 * objects. Any exception, an IsSuccess of false, or an empty array leaves the initial empty
	 * list, so the callers' size and addAll calls work without a null check.
	 */
	public ArrayList<SxsentInfo> getdata(int intpage)
	{

		ArrayList<SxsentInfo> listdata = new ArrayList<SxsentInfo>();
		new HKRestClient();
		JSONObject res = null;
		JSONStringer vehicle;
		try {
			vehicle = new JSONStringer()
			.object()
			.key("param")
			.object()
			.key("UserId")
			.value(Integer.parseInt(UserID))
			.key("OppositeUserId")
			.value(sendUserId)
			.key("PriLetCircleId")
			.value(sendUserId)
			.key("PageIndex")
			.value(intpage)
			.key("CircleOrletter")
			.value(CircleOrletter)
			.endObject()
			.endObject();
			res = jsonHelper.postLoading(
					getResource(R.string.SIXIN_GETALL), vehicle.toString());
			Log.i("res", res.toString());
			boolean isSuccess = res.getBoolean("IsSuccess");
			if (isSuccess) {
				JSONArray jsonArray = res.getJSONArray("ReturnData");
				if (jsonArray != null&&jsonArray.length()>0) {
					String str = jsonArray.toString();
					Type listType = new TypeToken<ArrayList<SxsentInfo>>() {}.getType();
					Gson gson = new Gson();
					listdata = gson.fromJson(str, listType);
				}

			}
						

		} catch (Exception e) {
			e.printStackTrace();
		}
		return listdata;
		
	}
	/**
	 * Holds the list passed in by reference, so clearing or prepending to list shows once
	 * notifyDataSetChanged is called. One AsyncImageLoader per adapter serves both avatars and
	 * picture viewing.
	 */
	private class SixinsentAdapter extends BaseAdapter {
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;
		private ArrayList<SxsentInfo> listadapt;
		public SixinsentAdapter(Context context,ArrayList<SxsentInfo> listadapter) {
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			listadapt=listadapter;
		}

		public int getCount() {	
		
			return listadapt.size();

		}

		public Object getItem(int position) {
			return listadapt.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a fresh row without reusing convertView: sixin_sent_right for the
		 * user's own messages, sixin_sent_left for everyone else's. The holder only groups the
		 * views found for this call's listeners. The content type then decides which child views
		 * show: 1 text, 2 a thumbnail, 3 a voice bar with its length.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final SxsentInfo letterItem = listadapt.get(position);
			View view = null;
			final ViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from(SixinsentAct.this);
			// Own messages are those whose sender id equals UserID parsed as an int.
			if (letterItem.getSendUserId()==Integer.parseInt(UserID)) {
				view = inflater.inflate(R.layout.sixin_sent_right, null);
				holder = new ViewHolder();
				holder.txtContent = (TextView) view.findViewById(R.id.message_chat_right);
				holder.txtTime = (TextView) view.findViewById(R.id.wb_time);
				holder.pic_tou = (ImageView) view.findViewById(R.id.img_right);
				holder.pic_sixin=(ImageView) view.findViewById(R.id.img_sixin);	
				holder.btn_yuyin=(Button) view.findViewById(R.id.list_yuyin);
				holder.view = view.findViewById(R.id.rela_sixin);
				holder.pic_bigyl=(ImageView) view.findViewById(R.id.img_bigyl);
				view.setTag(holder);
				
			}
			else {
				view = inflater.inflate(R.layout.sixin_sent_left, null);
				holder = new ViewHolder();
				holder.txtContent = (TextView) view.findViewById(R.id.wb_xinxi);
				holder.txtTime = (TextView) view.findViewById(R.id.wb_time);
				holder.pic_tou = (ImageView) view.findViewById(R.id.img_left);
				holder.pic_sixin=(ImageView) view.findViewById(R.id.img_sixin);
				holder.btn_yuyin=(Button) view.findViewById(R.id.list_yuyin);
				holder.view = view.findViewById(R.id.rela_sixin);
				holder.pic_bigyl=(ImageView) view.findViewById(R.id.img_bigyl);
				view.setTag(holder);
				
			}

			holder.txtTime.setText(letterItem.getCreateDate());
			if (letterItem.getContentType()==1) {
				holder.btn_yuyin.setVisibility(View.GONE);
				holder.pic_bigyl.setVisibility(View.GONE);
				holder.pic_sixin.setVisibility(View.GONE);
				holder.txtContent.setText(letterItem.getContent());
			}
			else if (letterItem.getContentType()==2) {
				holder.btn_yuyin.setVisibility(View.GONE);
				holder.pic_bigyl.setVisibility(View.GONE);
				// The thumbnail is fetched by setpic on a new thread and set through mHandler on
				// the UI thread. Since the row is freshly inflated, it shows the layout's default
				// until then.
				final String PicPath_sixin = letterItem.getMinPathPic();
				if (PicPath_sixin != null) {
					new Thread() {
						@Override
						public void run() {
							final Bitmap bitmap = setpic(PicPath_sixin);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									holder.pic_sixin.setImageBitmap(bitmap);
								}
							});
						}
					}.start();
					// imgPath is the small picture's URL. On a tap it is loaded again and passed
					// as minImg next to the large picture's path.
					final String imgPath = GetPucUrl(PicPath_sixin);
					holder.pic_sixin.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                        	final String maxPath = letterItem.getMaxPathPic();
                        	// Rows without a large picture path ignore taps.
                        	if(maxPath!=null&&!"".equals(maxPath))
                        	{
                            	final String path = GetPucUrl(maxPath);
                            	new Thread() {
                            		@Override
                            		public void run() {
                            			final Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
                            			mHandler.post(new Runnable() {
                            				@Override
                            				public void run() {
                            					BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
                            					// A failed download opens the big picture without the small one.
                            					Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
                            					Intent intent = new Intent(mcontext,PatientServiceMaxImageActivity.class);
                            					intent.putExtra("minImg", image);
                            					intent.putExtra("ImgPath", path);
                            					startActivity(intent);
                            				}
                            			});
                            		}
                            	}.start();
                        	}
                        }
                    });
				}
			}
			else if (letterItem.getContentType()==3) {
				if (letterItem.getSendUserId()==Integer.parseInt(UserID)) {
					holder.pic_bigyl.setImageResource(R.drawable.ylright3);
				}
				else {
					holder.pic_bigyl.setImageResource(R.drawable.yinliang3);
				}
				
				String time=letterItem.getLenTime();
				int timeyy = Integer.parseInt(time);
				// The bar grows by 15 per second and is capped at 300. An 8-second clip gets 120,
				// a 20-second clip reaches 300 exactly, and anything longer stays at 300. LenTime
				// must parse as an int, or getView throws.
				if (timeyy>20) {
					holder.btn_yuyin.setWidth(300);
				}
				else {
					holder.btn_yuyin.setWidth(timeyy*15);
				}
				
				// INVISIBLE rather than GONE, so the width set above still takes up layout space.
				holder.btn_yuyin.setVisibility(View.INVISIBLE);
				holder.pic_sixin.setVisibility(View.GONE);
				holder.txtContent.setText(time+"\"");
				holder.view.setFocusable(false);
				
				holder.view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clearing the image first makes the next call attach a new animation
						// drawable for this tap.
						holder.pic_bigyl.setImageResource(0);
						if (letterItem.getSendUserId()==Integer.parseInt(UserID)) {
							holder.pic_bigyl.setImageResource(R.drawable.updateylright);
						}
						else {
							holder.pic_bigyl.setImageResource(R.drawable.updateyiliang);
						}
						// animationDrawable is one field shared by every row. It is taken from
						// this row only when none is held. The posted toggle then stops and drops
						// it if it is running, or starts it otherwise.
						if (animationDrawable==null) {
							animationDrawable = (AnimationDrawable) holder.pic_bigyl.getDrawable();	
						}
						// Posting runs the toggle after the new drawable is attached to the view.
						holder.pic_bigyl.post(new Runnable() {
							@Override
							public void run() {
								if (animationDrawable.isRunning()) {
									animationDrawable.stop();
									animationDrawable = null;
								}
								else {
									animationDrawable.start();
								}
								
							}
						});
						new Thread() {
							@Override
							public void run() {
								// downloadFile runs off the UI thread. When the file already
								// exists in FOLDER_PATH it returns that path without touching the
								// network.
								final String filename = downloadFile(letterItem.getMediaPath());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (filename!=null) {
											// mediaPlayer is also one shared field. With none
											// held, the clip is prepared and started on the UI
											// thread. With one playing, this tap releases it,
											// which ends playback, and no new clip starts.
											if (mediaPlayer==null) {
												mediaPlayer = new MediaPlayer();
												try {
													mediaPlayer.setDataSource(filename);
													mediaPlayer.prepare();
													mediaPlayer.start();
													mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
														@Override
														public void onCompletion(MediaPlayer arg0) {		
															// After a failed try the next tap stops the animation it left running,
															// so none may be set here.
															if (animationDrawable != null) {
																animationDrawable.stop();
															}
															animationDrawable = null;
															mediaPlayer.release();
															mediaPlayer=null;
									
														}
													});
												} catch (IllegalArgumentException e) {
													// Any setup failure releases the half-built player,
													// so the next tap starts with none.
													e.printStackTrace();
													mediaPlayer.release();
													mediaPlayer=null;
												} catch (IllegalStateException e) {
													e.printStackTrace();
													mediaPlayer.release();
													mediaPlayer=null;
												} catch (IOException e) {
													e.printStackTrace();
													mediaPlayer.release();
													mediaPlayer=null;
												}
											}
											else
											{
												// A player that exists but is not playing is left as
												// it is.
												if (mediaPlayer.isPlaying()) {
									
													mediaPlayer.release();
													mediaPlayer=null;
												}
																
											}
							
										}
										else
										{
											// A null name means downloadFile failed and removed
											// any partial file.
											MessShow("获取失败,请检测你的网络。");
										}
						
									}
								});
							}
						}.start();
					}
				});
			}
			// The avatar view is tagged with its URL so the load callback can find it later with
			// findViewWithTag. If that row has left the list, the lookup returns null and the
			// image is dropped.
			String PicPath = letterItem.getFace();
			
			if (PicPath!=null&&!PicPath.equals("")) {							
				final String imgPath = GetPucUrl(PicPath);
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(
						mcontext, imgPath,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) sixinsentlist
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				// A cached drawable is shown with its corners rounded by 15. A miss shows defaultt
				// until the callback sets the loaded drawable as it came.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				}
				else
				{
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawableToRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.pic_tou.setImageDrawable(drawableToRound);
				}

			} else {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			}
			
			holder.pic_tou.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                     // The user's own avatar opens SetcenterAct; anyone else's opens DoccenterAct
                     // with that sender's id.
                     if (letterItem.getSendUserId() == Integer.parseInt(UserID)) {
                    	 Intent intent = new Intent(SixinsentAct.this, SetcenterAct.class);
    					 startActivity(intent);
					}
                     else {
 					Intent intent = new Intent(SixinsentAct.this,DoccenterAct.class);
					intent.putExtra("UserID", letterItem.getSendUserId());
					startActivity(intent);
					}
								
				}
			});
			return view;
		}

	}
			
			/**
			 * A new menuWindow is made on each press of the picture button. itemsOnClick closes it
			 * and starts either the camera flow or the gallery flow.
			 */
			private SelectPicPopupWindow menuWindow;
			private View.OnClickListener itemsOnClick = new View.OnClickListener() {

				public void onClick(View v) {
					menuWindow.dismiss();
					switch (v.getId()) {
					case R.id.btn_take_photo:

						doPickPhotoAction2();
						break;
					case R.id.btn_pick_photo:

						doPickPhotoAction();
						break;
					default:
						break;
					}


				}

			};

			/**
			 * Builds the mode popup once and reuses it after that. Each call reapplies focus,
			 * outside touch and a background drawable, so a touch outside closes it, then shows it
			 * 20 pixels below the anchor.
			 */
			private void showWindow(View arg0) {
				if (popupWindow == null) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = layoutInflater.inflate(R.layout.wb_sent_button, null);
					popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					btn_one = (Button) view.findViewById(R.id.btn_one);
					btn_pic = (Button) view.findViewById(R.id.btn_two);
					btn_yy = (Button) view.findViewById(R.id.btn_threw);
					

					// item的监听
					btn_one.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							
							// Text mode hides the record button and shows the input box; voice
							// mode does the reverse. Neither changes the send button.
							btnluyin.setVisibility(View.INVISIBLE);
							edit_text.setVisibility(View.VISIBLE);
							popupWindow.dismiss();											

						}
					});
		
					btn_pic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							menuWindow = new SelectPicPopupWindow(SixinsentAct.this, itemsOnClick);
							menuWindow.showAtLocation((View) findViewById(R.id.sixin_sent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);													
						}
					});
					
					btn_yy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btnluyin.setVisibility(View.VISIBLE);
							edit_text.setVisibility(View.INVISIBLE);
							popupWindow.dismiss();
													
						}
					});			
				}
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int xPos = manager.getDefaultDisplay().getWidth() / 2
						- popupWindow.getWidth() / 2;
				popupWindow.showAsDropDown(arg0, 0, 20);
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {

					}
				});
			}
			/**
			 * Picks an image from the gallery; the result comes back as PHOTO_REQUEST_GALLERY with
			 * the image's uri in the intent data.
			 */
			private void doPickPhotoAction()
			{
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
				startActivityForResult(intent,PHOTO_REQUEST_GALLERY);
			}
			/**
			 * The camera writes into tempFile. The result comes back as PHOTO_REQUEST_TAKEPHOTO,
			 * and the image is read from that file rather than from the intent.
			 */
			private void doPickPhotoAction2()
			{
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
				startActivityForResult(intent,PHOTO_REQUEST_TAKEPHOTO);			
			}
			/**
			 * Names the file from the current time to the second, with the quoted IMG prefix and a
			 * .jpg suffix.
			 */
			private String getPhotoFileName() {
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
				return dateFormat.format(date) + ".jpg";
			 }

			/**
			 * Runs the three-step picture flow. A camera or gallery result goes to startPhotoZoom,
			 * its crop result goes to setPicToView, and that sends the picture. The gallery and
			 * crop steps need a non-null intent; the camera step crops tempFile directly.
			 */
			protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
				switch (requestCode) {
				case PHOTO_REQUEST_TAKEPHOTO:
                    startPhotoZoom(Uri.fromFile(tempFile), 300);
					break;
				case PHOTO_REQUEST_GALLERY:
					if (data != null)
					{
						if (data.getData()!=null) {
						url_pic = data.getData();
						startPhotoZoom(data.getData(), 300);
						}
					}
					break;
				case PHOTO_REQUEST_CUT:
					if (data != null)
						setPicToView(data);				
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
			
			/**
			 * Asks the crop activity for a square of size by size pixels, returned as a bitmap in
			 * the "data" extra. The callers pass 300, which gives a 300 by 300 image.
			 */
			private void startPhotoZoom(Uri uri,int size) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				// crop为true是设置在开启的intent中设置显示的view可以剪裁
				intent.putExtra("crop", "true");

				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);

				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", size);
				intent.putExtra("outputY", size);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_REQUEST_CUT);
			}
			

			/**
			 * Takes the cropped bitmap from the "data" extra and sends it at once as type "2".
			 * Without extras, nothing is sent and no dialog opens.
			 */
			private void setPicToView(Intent picdata) {
				Bundle bundle = picdata.getExtras();
				url_pic = picdata.getData();
				if (bundle != null) {
					photo =(Bitmap) bundle.getParcelable("data");
					showLoading("提示","正在发送请稍候！");
                    Thread thread = new Thread(new Runnable()
                    {
                   	public void run()
           			{
           				sentdata("2");
           			}
                    });
                    thread.start();
					
					}
				}
			/**
			 * Maps a media path to a local file in FOLDER_PATH named after the URL's last segment.
			 * For example, a URL ending in "/voice/a1.mp3" maps to FOLDER_PATH plus "a1.mp3". An
			 * existing file is returned as it is. Otherwise the whole response is copied 1024
			 * bytes at a time, and the method returns null on any failure.
			 */
			public String downloadFile(String filedatapath)
			{
				final String strurl = GetPucUrl(filedatapath);
				String filename = strurl.substring(strurl.lastIndexOf("/") + 1);
			    String filepath = FOLDER_PATH + filename;
				File file = new File(filepath);
				if (file.exists()) {
					file.mkdir();
				}
				else
				{
				try {
					URL url = new URL(strurl);
					HttpURLConnection httpc = (HttpURLConnection) url.openConnection();
						InputStream input = httpc.getInputStream();
						if(input == null)
							throw new RuntimeException("无法获取文件");
						// A phone that never recorded a voice has no folder for it yet.
						file.getParentFile().mkdirs();
						OutputStream FOS = new FileOutputStream(filepath);
						byte[] buf = new byte[1024];
						int numread = 0;
						while((numread = input.read(buf)) != -1)
						{				
							FOS.write(buf, 0, numread);
						}
						FOS.close();
						input.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A failed or partial download is not kept as the cached file.
					file.delete();
					return null;
				}
							
				}
				return filepath;
			}
			/**
			 * Shows a dialog with an animated image while the record button is held; the ACTION_UP
			 * branch dismisses it through recordingDialog.
			 */
			private void showImgforyuyin() {
				recordingDialog = new CustomDialog2.Builder(this);
				View view = super.getLayoutInflater().inflate(R.layout.image_yydialog, (ViewGroup) findViewById(R.id.content));
				final ImageView iv =(ImageView) view.findViewById(R.id.SplashImageView);	
				iv.setImageResource(R.drawable.updatenew);
				iv.post(new Runnable() {
                    //post使ImageView的Draw方法Postpone到该组件的inflate完成,才来执行start方法,否则可能得不到该属性值
					@Override
					public void run() {
						AnimationDrawable animationDrawable = (AnimationDrawable) iv.getDrawable();
						animationDrawable.start();
					}
				});
				recordingDialog.setView(view);
				recordingDialog.show();
				
				}
			/**
			 * Starts the one-second counter first, even when the storage checks fail and no
			 * recorder is made. It then creates a "Record_" temp file ending in .mp3 in
			 * FOLDER_PATH and records the microphone into it with the AAC encoder. The calls go in
			 * the order MediaRecorder requires: source, format, encoder, output file, prepare,
			 * start. An IOException is only logged, which leaves stopRecording's catch to handle
			 * the unstarted recorder.
			 */
			private void startRecording (){
				
				recordTimer.post(countRecordSecond);
				// 判断 是否有外部存储设备sdcard
		        if (CommonUtils.isSDCardAvailable() && !CommonUtils.isSDCardReadOnly()) {
		            // 音频文件保存路径
		            File audioRecPath = new File(FOLDER_PATH);
		      
					// mkdir makes only the last level of FOLDER_PATH, whose parent is the external
					// storage root.
					if (!audioRecPath.exists()) {
						audioRecPath.mkdir();
					}
					if (audioRecPath != null	&& CommonUtils.isSDCardStorageAvailable()){

		                try {
		                    // 创建音频文件
		                    audioRecFile = File.createTempFile("Record_", 
		                            ".mp3", audioRecPath);
		                    // 创建MediaRecorder对象
		                    mediaRecorder = new MediaRecorder();
		                        // 设置录音的音频来源
		                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		                        // 设置输出音频的格式
		                    	mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		                        // 设置音频文件的编码
		                    	mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		                        // 设置输出文件目录
		                        mediaRecorder.setOutputFile(audioRecFile.getAbsolutePath());
		                        mediaRecorder.prepare();
		                    // 开始录制
		                    mediaRecorder.start();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }

		            }
		       
		        } else {
		            Toast.makeText(this, "sd卡无效", Toast.LENGTH_LONG).show();
		        }
		}	
			/**
			 * Removes the counter first, so time_yy holds the final length. It then stops and
			 * releases the recorder and sends type "3" on a new thread. When audioRecFile is null,
			 * nothing is stopped or sent.
			 */
			private void stopRecording() {
				
				recordTimer.removeCallbacks(countRecordSecond);
		        if (audioRecFile != null) {
		            try {
		            	mediaRecorder.stop();
		            } catch (RuntimeException e) {
		            	// A press too short to record anything, a recorder that failed to prepare or
		            	// one already released: there is nothing to send.
		            	mediaRecorder.release();
		            	return;
		            }
		            mediaRecorder.release();
		            showLoading("提示","正在发送请稍候！");
	                Thread thread = new Thread(new Runnable()
	                {
	               	public void run()
	       			{
	       				sentdata("3");
	       			}
	                });
	                thread.start();
		        }
		    }
			
			/**
			 * Shows the bitmap in a ViewArea inside a CustomDialog that has a close button.
			 * ll_viewArea, parm and viewArea are fields, so each call overwrites them.
			 */
			private void showImg(final Bitmap bitmap) {
				
				final CustomDialog.Builder b = new CustomDialog.Builder(this);

				View view = LayoutInflater.from(this).inflate(
						R.layout.image_dialog, null);
				ImageView closeBtn = (ImageView) view.findViewById(R.id.close_btn);
				ll_viewArea = (LinearLayout) view
						.findViewById(R.id.ll_viewArea);
				parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				parm.gravity = Gravity.CENTER;
				viewArea = new ViewArea(this, bitmap);
				ll_viewArea.addView(viewArea, parm);
				b.setView(view);
				// 显示对话框
				b.show();
				// 给关闭按钮添加点击事件
				closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						b.dismiss();
					}
				});
			}
			/**
			 * Ends both the refresh and load-more states and stamps the refresh time with year,
			 * month, day, hour and minute.
			 */
			private void onLoad() {
				format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		        String date =  format.format(new Date());
		        sixinsentlist.stopRefresh();
		        sixinsentlist.stopLoadMore();
		        sixinsentlist.setRefreshTime(date);
		        sixinsentlist.mFooterView.hide();

		    }
			
			/**
			 * After a pull, waits 2000 ms on mHandler and then fetches the next page number. Older
			 * messages are inserted at index 0, so the list stays oldest first. An empty page
			 * leaves the list as it is, but pageIndex keeps its new value, so later pulls ask for
			 * pages further on.
			 */
			@Override
			public void onRefresh() {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageIndex++;						
						new Thread() {
							@Override
							public void run() {
								final ArrayList<SxsentInfo> tempList = getdata(pageIndex);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if(tempList.size() != 0)
										{
											list.addAll(0, tempList);
											sentdapter.notifyDataSetChanged();
										}
										onLoad();
									}
								});
							}
						}.start();
					}
				}, 2000);
				
			}


			/**
			 * Nothing loads from the bottom; older history only arrives through onRefresh.
			 */
			@Override
			public void onLoadMore() {
			}

			 /**
			  * Built while the activity object is constructed on the UI thread, so
			  * countRecordSecond runs there.
			  */
			 Handler recordTimer = new Handler();

			    /**
			     * The first run happens at once, so time_yy reaches 1 immediately, then 2, 3 and 4
			     * after one, two and three seconds. A 3.5-second press therefore sends a LenTime
			     * of 4.
			     */
			    Runnable countRecordSecond = new Runnable(){
			         public void run(){
			          time_yy=time_yy+1;
			          recordTimer.postDelayed(countRecordSecond,1000);//每秒执行一次runnable
			         }

			        };
			        /**
			         * Builds the menu from the stringtype set by the long click just before.
			         * Delete appears only when CircleOrletter is 1. Copy appears only for text.
			         * Forward and cancel appear for anything that is not voice, so a voice row
			         * where CircleOrletter is not 1 gets no items.
			         */
			        @Override
			        // 创建长按菜单
			        public void onCreateContextMenu(ContextMenu menu, View v,
			                ContextMenu.ContextMenuInfo menuInfo) {
			            menu.setHeaderTitle(ByAskUserName);
			            if (CircleOrletter==1) {
				            menu.add(0, CONTEXT_MENU_DEL, 1, "删除消息");
						} 
			            if(stringtype!=3)
			            {
			            if (stringtype==1) {
				            menu.add(0, CONTEXT_MENU_FZ, 2, "复制消息");
						}
			            menu.add(0, CONTEXT_MENU_ZF, 3, "转发");
			            menu.add(0, CONTEXT_MENU_CANCEL, 4, "取消");
			        }
			        }

			        /**
			         * Delete runs deleteMsg on a new thread with a copy of RelationId, and only
			         * when CircleOrletter is 1. Copy puts sendString on the clipboard. Forward
			         * opens SixinotherAct with the content and its type, and refuses voice. The
			         * method returns true for every item, cancel included.
			         */
			        @Override
			        // 长按菜单响应函数
			        public boolean onContextItemSelected(MenuItem item) {
			            switch (item.getItemId()) {
			            case CONTEXT_MENU_DEL:
			            	if(RelationId!=null&&!"".equals(RelationId))
			            	{
			            	if (CircleOrletter==1) {
			            		final String id = RelationId;
			            		new Thread() {
			            			@Override
			            			public void run() {
			            				deleteMsg(id);
			            			}
			            		}.start();
							} 
			            	else
			            	{
			            		MessShow("私信圈不可以删除数据！");
			            	}
			            	}
			            	else
			            	{
			            		MessShow("请重新操作");
			            	}
			                break;
			            case CONTEXT_MENU_FZ:
			            	copyString=sendString;
			            	// This is the android.text ClipboardManager, whose setText takes the
			            	// text directly.
			            	ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			            	clip.setText(copyString);
			                break;
			            case CONTEXT_MENU_ZF:
			            {
			            	if(stringtype!=3)
			            	{
			            		Intent intent = new Intent(
										SixinsentAct.this,
										SixinotherAct.class);
			            		intent.putExtra("copyString", sendString);
			            		intent.putExtra("stringtype", stringtype);
								startActivity(intent);
			            	}
			            	else
			            	{
			            		MessShow("语音不可以转发!");
			            	}
			            	
			            
			                break;
			            }
			            default:
			                break;
			            }
			            return true;
			        }
			        /**
			         * Runs on a worker thread. isSend is 1 when the pressed message came from the
			         * user, otherwise 0; for example, an own message with id 57 gives
			         * privateLetterID=57&isSend=1. IsSuccess is passed on as a string. It stays ""
			         * when the call or the parsing fails, so the handler reports a failure.
			         */
			        private void deleteMsg(final String questionRelationId) {
						HKRestClient client = new HKRestClient();
						String returnMessage = "";
						int issend=0;
						if (sendid==Integer.parseInt(UserID)) {
							issend=1;
						}
						try {
							String string = client.getString("PrivateLetterService/deleteSinglePrivateOrReply?privateLetterID="+
							questionRelationId+"&isSend="+issend);
							if (string != null) {
								JSONObject resultJson = new JSONObject(string);
								returnMessage = resultJson.getString("IsSuccess");
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							ErrorLog.W("WBtiwenxqActivity", e);
						}
						Message msg = handler_deleteMsg.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("ReturnMessage", returnMessage);
						msg.setData(bundle);
						msg.sendToTarget();
					}

					/**
					 * Created on the UI thread like handler_sent, so the row removal and the
					 * adapter update happen there.
					 */
					private Handler handler_deleteMsg = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Bundle bundle = msg.getData();
							String returnMessage = bundle.getString("ReturnMessage");
							if (returnMessage.equals("true")) {
								// The long-press position is shifted down by one, so a press
								// reported at position 3 removes list index 2.
								list.remove(mPosition-1);
								sentdapter.notifyDataSetChanged();
							} else {
								MessShow("删除消息失败！");
							}
						}
					};
					/**
					 * A non-empty newCircleName in preferences replaces sendName. The title is
					 * updated only when the resulting name is non-empty. This pairs with onPause,
					 * which writes sendName back.
					 */
					private void mSharedPreference(){
						if(mPerferences.getString("newCircleName","")!=null&&!mPerferences.getString("newCircleName","").equals(""))
						{
							sendName=mPerferences.getString("newCircleName","");					
						}
							Log.i("sendName", sendName+"-----");
					
						if (sendName!=null&&!sendName.equals("")) {
							setText(R.id.topMenuTitle, sendName);
						}
						
					}
					
					/**
					 * On return to this screen, the title is refreshed from preferences when
					 * CircleOrletter is not 1. Then the input is cleared and page 1 is reloaded,
					 * which drops any older pages that refresh had loaded.
					 */
					@Override
					protected void onRestart() {
						super.onRestart();
						if (CircleOrletter != 1)
						mSharedPreference();
						edit_text.setText("");
						pageIndex=1;
						getlist();
					}
					/**
					 * Only conversations whose CircleOrletter is not 1 store sendName. commit
					 * writes it before returning.
					 */
					@Override
					protected void onPause() {
						super.onPause();
						
						if (CircleOrletter != 1) {
						SharedPreferences.Editor mEditor = mPerferences.edit();
						mEditor.putString("newCircleName", sendName); // 把新的圈子名称存起来
						mEditor.commit();
						}
					}
			 /**
			  * Both row layouts share the wb_time, img_sixin, list_yuyin, rela_sixin and img_bigyl
			  * ids. Only the content text and avatar ids differ, and getView fills these fields to
			  * match.
			  */
			 static class ViewHolder {
					public TextView txtContent;
					public TextView txtTime;
					public ImageView pic_tou;
					public ImageView pic_sixin;
					public ImageView pic_bigyl;
					public Button btn_yuyin;
					public View view;
				}

}
