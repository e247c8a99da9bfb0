/*
 * Loads a doctor's profile by the "UserID" intent extra and lets the logged-in user follow or
 * unfollow, blacklist, ask a question or send a private message. initView reads the logged-in
 * user's id, starts a worker thread that runs GetUserData, and sets the click listeners.
 * GetUserData fetches the details and writes them both into a Bundle for display and into fields
 * that the click handlers read later. The handler then fills the views on the main thread and sets
 * the buttons from isFocus and Permission. Each successful follow, unfollow or blacklist request
 * starts another GetUserData thread, so the screen reloads with the new relation.
 */
package com.hk515.doctor.doctorgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceQuestionActivity;
import com.hk515.doctor.workstation.InterviewsActivity;
import com.hk515.doctor.workstation.SixinsentAct;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

//个人档案界面
public class DoccenterAct extends BaseActivity{
	private Button btn_topleft, btn_gz, btn_qgz, btn_tw, btn_sx, btn_black;
	private TextView txt_name,txt_zc,txt_hos,txt_good,txt_gz,txt_fs,txt_hd,txt_wft;
	private ImageView img_pic;
	private View fensi, guanzhu, huida,wft,good;
	/**
	 * userid is set only when PropertiesManage reports a login and stays null otherwise. Hobby,
	 * PicPath, WorkExperience and UserName are copies of the last successful load and are null
	 * before it.
	 */
	private String userid, Hobby, PicPath, WorkExperience,UserName;
	/**
	 * Buserid is the viewed profile's id from the intent extra "UserID", 0 when the extra is
	 * absent. The other ints are overwritten by each GetUserData run and stay 0 until the first
	 * run succeeds.
	 */
	private int Buserid,isFocus, AnswerCount, OnlineState, LoginState, Permission;
	/**
	 * Taken from the "UserID" field of the details response. The interviews list and the question
	 * and verification paths use it, while follow, blacklist and private message use Buserid.
	 */
	private int docUserID;
	/**
	 * Replaced with a new popup each time an invite popup is shown.
	 */
	private AsktomePopupWindow menuWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_doccenter);
		initView();
	}

	private void initView() {
		btn_topleft = (Button) findViewById(R.id.btn_back);
		setClickBackListener(R.id.btn_back);
		btn_gz = (Button) findViewById(R.id.centerbtn_gz);
		btn_qgz = (Button) findViewById(R.id.centerbtn_askgz);
		btn_black = (Button) findViewById(R.id.centerbtn_black);
		btn_tw = (Button) findViewById(R.id.centerbtn_tw);
		btn_sx = (Button) findViewById(R.id.centerbtn_sx);
		img_pic = (ImageView) findViewById(R.id.doccenter_image);
		txt_name=(TextView) findViewById(R.id.doccenter_name);
		txt_zc=(TextView) findViewById(R.id.doccenter_content);
		txt_hos=(TextView) findViewById(R.id.doccenter_contentlast);
		txt_good=(TextView) findViewById(R.id.doccenter_goods);
		txt_gz=(TextView) findViewById(R.id.ttextone);
		txt_fs=(TextView) findViewById(R.id.ttexttwo);
		txt_hd=(TextView) findViewById(R.id.ttextthree);
		txt_wft=(TextView) findViewById(R.id.ttextfour);
		guanzhu=findViewById(R.id.table_reone);
		fensi=findViewById(R.id.table_retwo);
		huida=findViewById(R.id.table_rethree);
		wft=findViewById(R.id.table_refour);
		good=findViewById(R.id.center_regood);
		setText(R.id.btn_back, "返回");
		setnotsee(R.id.btnTopMore);
		PropertiesManage pro = new PropertiesManage();
		if (pro.IsLogin()) {
			UserLogin user = pro.GetUser();
			userid = user.getId();
		}
		// getIntExtra falls back to 0 when the extra is missing, and 0 is then sent as the target
		// id in every request.
		Buserid = getIntent().getIntExtra("UserID", 0);
		 // The loading dialog is closed by the handler when GetUserData's message arrives.
		 // GetUserData always sends that message, even after an exception.
		 showLoading("提示", "正在加载中！");
		 // The request must not run on the main thread, so GetUserData runs on its own thread and
		 // reports back through handler.
		 Thread thread =new Thread(new Runnable() {
		 	@Override
		 	public void run() {
		 		GetUserData();
		 	}
		 });
		 thread.start();
		// 关注
		btn_gz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isFocus 0 and 2 send AddAttention, 4 only shows the blacklist notice, and every
				// other value sends RemoveAttention. Until the first load finishes, isFocus is
				// still 0, so a tap counts as a follow. The request runs on a worker thread; the
				// popup is shown on the main thread.
				if (isFocus == 0||isFocus == 2) {
					new Thread() {
						public void run() {
							try {
								HKRestClient restclient = new HKRestClient();
								String json = restclient.getString("DoctorCircleServices/AddAttention?userId="+userid+"&wasUserId="+Buserid);
								if (json != null) {
									JSONObject jo = new JSONObject(json);
									boolean IsSuccess = jo.getBoolean("IsSuccess");
									if (IsSuccess) {
										// isFocus still holds the value from before this request.
										// When it was 2, only a toast is shown. When it was 0, the
										// invite button is revealed and the invite popup opens.
										if (isFocus==2) {
											MessShow("关注成功");
										}else {
											// Views may only be touched on the main thread, so
											// these changes are posted to handler.
											handler.post(new Runnable() {
												public void run() {
													btn_qgz.setVisibility(View.VISIBLE);
													menuWindow = new AsktomePopupWindow(DoccenterAct.this,"关注成功，邀请TA关注我",userid,Buserid+"");
													menuWindow.showAtLocation(btn_gz,Gravity.CENTER_VERTICAL, 0, 0);
												}
											});
										}
										 // Reloading the details refreshes isFocus and the counts.
										 // The handler's switch then relabels the follow button
										 // for the new relation.
										 Thread thread =new Thread(new Runnable() {
											 	@Override
										 		public void run() {
										 			GetUserData();
										 		}
										 });
										 thread.start();
									} else {
										MessShow("关注失败");
									}
								}else {
									MessShow("关注失败,请检测你的网络");
								}

							} catch (Exception e) {
								// A failed request or a JSON parse error is only logged. No
								// message is shown and no reload starts.
								ErrorLog.W("IndexActivity", e);
							}
						}
					}.start();
				}else if (isFocus==4) {
					MessShow("您可能已被(将)该用户列入黑名单！");
				}else {
					new Thread() {
						public void run() {
							try {
								HKRestClient restclient = new HKRestClient();
								// Reached for isFocus 1, 3 and any value outside 0 to 4.
								String json = restclient.getString("DoctorCircleServices/RemoveAttention?userId="+userid+"&wasUserId="+Buserid );
								if (json != null) {
									JSONObject jo = new JSONObject(json);
									boolean IsSuccess = jo.getBoolean("IsSuccess");
									if (IsSuccess) {
										MessShow("取消关注成功");
										 Thread thread =new Thread(new Runnable() {
										 	@Override
										 	public void run() {
										 		GetUserData();
										 	}
										 });
										 thread.start();
									} else {
										MessShow("取消关注失败");
									}
								}else {
									MessShow("取消关注失败,请检测你的网络");
								}
							}catch (Exception e) {
								ErrorLog.W("IndexActivity", e);
							}
						}
					}.start();
				}
			}
		});
		//邀请Ta关注我
		btn_qgz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ids are passed as strings, so Buserid is converted with string
				// concatenation.
				menuWindow = new AsktomePopupWindow(DoccenterAct.this,"邀请TA关注我",userid,Buserid+"");
				menuWindow.showAtLocation(btn_qgz, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
		btn_black.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blacklist status 4 is checked before the confirmation dialog, so no request is
				// sent in that state.
				if (isFocus==4) {
					MessShow("您可能已被(将)该用户列入黑名单！");
				}else{
					new AlertDialog.Builder(DoccenterAct.this).setTitle("提示").setMessage("是否加入黑名单？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							new Thread() {
								public void run() {
									try {
										HKRestClient restclient = new HKRestClient();
										String json = restclient.getString("DoctorCircleServices/AddOrRemoveBlacklist?userId="+userid+"&byBlackUserID="+Buserid);
										if (json != null) {
											JSONObject jo = new JSONObject(json);
											boolean IsSuccess = jo.getBoolean("IsSuccess");
											if (IsSuccess) {
												MessShow("加黑名单成功");
												 Thread thread =new Thread(new Runnable() {
												 	@Override
												 	public void run() {
												 		GetUserData();
												 	}
												 });
												 thread.start();
											} else {
												MessShow("加黑名单失败");
											}
										}else {
											MessShow("加黑名单失败,请检测你的网络");
										}
									}catch (Exception e) {
										ErrorLog.W("IndexActivity", e);
									}
									// This is posted outside the try, so the dialog is closed
									// after success, failure and exceptions alike, but only once
									// the request has returned.
									handler.post(new Runnable() {
										public void run() {
											dialog.dismiss();
										}
									});
								}
							}.start();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			}
		});
		guanzhu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoccenterAct.this,DoccentergzAct.class);
				// Passed as a String extra named "Userid", not as an int.
				intent.putExtra("Userid", Buserid+"");
				startActivity(intent);
			}
		});
		fensi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoccenterAct.this,DoccenterfsAct.class);
				intent.putExtra("Userid", Buserid+"");
				startActivity(intent);
			}
		});
		huida.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoccenterAct.this,DoccentertwAct.class);
				intent.putExtra("Userid", Buserid+"");
				// This is the count from the last load, 0 if no load has succeeded yet.
				intent.putExtra("AnswerCount",AnswerCount);
				startActivity(intent);
			}
		});
		// 微访谈列表跳转
				wft.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(DoccenterAct.this,InterviewsActivity.class);
						// docUserID is 0 until GetUserData has succeeded once.
						it.putExtra("docUserID", docUserID);
						startActivity(it);			
					}
				});
		//向TA提问
		btn_tw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The blacklist check comes first. After it, Permission 0 opens the question
				// screen, 1 offers to send a verification request, 2 shows a refusal, and any
				// other value does nothing.
				if (isFocus == 4) {
					MessShow("您可能已被(将)该用户列入黑名单！");
				} else if(Permission == 0) {
					Intent it = new Intent(DoccenterAct.this, PatientServiceQuestionActivity.class);
					it.putExtra("DoctorUserID", docUserID);
					startActivity(it);
				} else if (Permission == 1) {
					new AlertDialog.Builder(DoccenterAct.this).setMessage("需要验证通过才能向TA提问。是否发送验证消息？").setPositiveButton("发送", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the request runs on the worker thread. The dialog is dismissed
							// at once, without waiting for the result, which arrives later through
							// handler_question.
							new Thread() {
								public void run() {
									sendValidator(docUserID);
								}
							}.start();
							dialog.dismiss();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else if (Permission == 2) {
					MessShow("验证未通过！");
				}
			}
		});
		//私信聊天
		btn_sx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the mutual-follow state 3 allows a private message. UserName comes from the
				// last load and is null before it.
				if (isFocus == 3) {
					Intent intent =new Intent(DoccenterAct.this,SixinsentAct.class);
					intent.putExtra("sendUserId",Buserid);
					intent.putExtra("sendName",UserName);
					startActivity(intent);
				}else if (isFocus == 4) {
					MessShow("您可能已被(将)该用户列入黑名单！");
				}else {
					MessShow("相互关注才能发私信！");
				}
			}
		});
		good.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(DoccenterAct.this,DoccentergoodAct.class);
				// These come from the last successful load, so both extras are null if it has not
				// finished.
				intent.putExtra("Hobby", Hobby);
				intent.putExtra("WorkExperience", WorkExperience);
				startActivity(intent);
			}
		});
	}
	//用户个人数据
	public void GetUserData() {
		// Runs on a worker thread. It sends GetDoctorDetails with the logged-in user and Buserid
		// and always sends exactly one message to handler. arg1 is 401 when the response is null
		// or IsSuccess is false, and 0 otherwise.
		PropertiesManage pro = new PropertiesManage();
		UserLogin user = pro.GetUser();
		Bundle data = new Bundle();
		// The message is obtained from handler, so sendToTarget delivers it to handleMessage on
		// the main thread.
		Message msg = handler.obtainMessage();
		HKRestClient restclient = new HKRestClient();
		try {
			String json = restclient.getString("DoctorCircleServices/GetDoctorDetails?userId="+user.getId()+"&BUserId="+Buserid);
			if (json != null) {
				JSONObject jo = new JSONObject(json);
				boolean IsSuccess = jo.getBoolean("IsSuccess");
				if (IsSuccess) {
					JSONObject returnData= jo.getJSONObject("ReturnData");
					Log.i("jsonArray----", "------"+returnData.toString());
					// getString and getInt throw when a key is missing. Reading then stops part
					// way, leaving the earlier fields updated and the later ones at their old
					// values.
					data.putString("UserName",returnData.getString("UserName"));
					data.putString("UserID",returnData.getString("UserID"));
					data.putString("ReName",returnData.getString("ReName"));
					data.putString("TypeName",returnData.getString("TypeName"));
					data.putString("PicPath",returnData.getString("PicPath"));
					docUserID = returnData.getInt("UserID");
					// isFocus goes into the Bundle as a string, but the handler's switch reads the
					// int field, not the Bundle.
					data.putString("isFocus",returnData.getString("isFocus"));
					isFocus =returnData.getInt("isFocus");
					Log.i("isFocus----", "------"+isFocus);
					data.putString("FocusCount",returnData.getString("FocusCount"));
					data.putString("FansCount",returnData.getString("FansCount"));
					data.putString("AnswerCount",returnData.getString("AnswerCount"));
					data.putString("MicroInterviewsCount",returnData.getString("MicroInterviewsCount"));
					data.putString("isBlacklis",returnData.getString("isBlacklis"));
					data.putString("LoginState",returnData.getString("LoginState"));
					data.putString("Hobby",returnData.getString("Hobby"));
					data.putString("Certification",returnData.getString("Certification"));
					data.putString("WorkExperience",returnData.getString("WorkExperience"));
					AnswerCount = returnData.getInt("AnswerCount");
					OnlineState=returnData.getInt("OnlineState");
					LoginState = returnData.getInt("LoginState");
					Hobby = returnData.getString("Hobby");
					WorkExperience = returnData.getString("WorkExperience");
					PicPath= returnData.getString("PicPath");
					UserName = returnData.getString("UserName");
					Permission = returnData.getInt("Permission");
					// The Bundle is attached only after every key has been read, so a partial read
					// never reaches the handler.
					msg.setData(data);
				}else {
					msg.arg1=401;
				}
			}else {
				msg.arg1=401;
			}
		} catch (Exception e) {
			// On an exception the message still goes out with arg1 0 and no data. The handler then
			// takes its display branch and reads null strings, so for example the skill line
			// becomes "擅于疾病：null".
			e.printStackTrace();
		}
		msg.sendToTarget();
	}
	/**
	 * Receives the result of sendValidator and shows ReturnMessage. That is the server's text, or
	 * "操作失败！" when the request or parsing failed.
	 */
	private Handler handler_question = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			boolean IsSuccess = bd.getBoolean("IsSuccess");
			String ReturnMessage = bd.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
			} else {
				MessShow(ReturnMessage);
			}
		}
	};
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every GetUserData message, including the reloads that follow a follow,
			// unfollow or blacklist action.
			pdDialog.dismiss();
			Bundle data = msg.getData();
			if (msg.arg1==401) {
				MessShow("获取失败，请检测你的网络！");
			}else {
				txt_name.setText(data.getString("UserName"));
				txt_zc.setText(data.getString("TypeName"));
				txt_hos.setText(data.getString("ReName"));
				txt_good.setText(ToDBC("擅于疾病："+data.getString("Hobby")));
				txt_gz.setText(data.getString("FocusCount"));
				txt_fs.setText(data.getString("FansCount"));
				txt_hd.setText(data.getString("AnswerCount"));
				txt_wft.setText(data.getString("MicroInterviewsCount"));
				setText(R.id.topMenuTitle, data.getString("UserName"));
				// The avatar is chosen from the PicPath field, not from the Bundle. An empty or
				// missing path shows the default drawable.
				if (PicPath != null && !PicPath.equals("")) {
					setpic(PicPath, img_pic);
				}else {
					img_pic.setImageResource(R.drawable.defaultt);
				}
				// 1 shows "已关注", 3 shows "相互关注", and 0, 2 and 4 show "加关注". 0 hides the invite
				// button with setVisibility, while 2, 3 and 4 use setGone. Each listed case hides
				// the question button and shows the message button, and other values leave both
				// buttons unchanged.
				switch (isFocus) {
					case 1:
						setText(R.id.centerbtn_gz, "已关注");
						btn_tw.setVisibility(View.GONE);
						btn_sx.setVisibility(View.VISIBLE);
						break;
					case 2:
						setText(R.id.centerbtn_gz, "加关注");
						setGone(R.id.centerbtn_askgz);
						btn_tw.setVisibility(View.GONE);
						btn_sx.setVisibility(View.VISIBLE);
						break;
					case 3:
						setText(R.id.centerbtn_gz, "相互关注");
						setGone(R.id.centerbtn_askgz);
						btn_tw.setVisibility(View.GONE);
						btn_sx.setVisibility(View.VISIBLE);
						break;
					case 0:
						setText(R.id.centerbtn_gz, "加关注");
						btn_qgz.setVisibility(View.GONE);
						btn_tw.setVisibility(View.GONE);
						btn_sx.setVisibility(View.VISIBLE);
						break;
					case 4:
						setText(R.id.centerbtn_gz, "加关注");
						btn_tw.setVisibility(View.GONE);
						btn_sx.setVisibility(View.VISIBLE);
						setGone(R.id.centerbtn_askgz);
						break;
					default:
						break;
				}
				// Permission 5 hides the question button, whatever the switch above did.
				if (Permission == 5) {
					btn_tw.setVisibility(View.GONE);
				}
				// The online label is written only when both states are 1. Nothing is written
				// otherwise, so earlier label text stays.
				if (OnlineState==1&&LoginState==1) {
					setText(R.id.topMenuzaixian, "(在线)");
				}
			}
		};
	};
	/**
	 * Downloads and decodes the avatar on a worker thread and sets it on the main thread. A failed
	 * download or a failed decode falls back to the default image. A null URL from GetPucUrl
	 * leaves the current image unchanged.
	 */
	private void setpic(String PicPath, final ImageView imageview) {// --动态绑定头像
		if ( PicPath != null&& !PicPath.equals("")) {
			final String picurl = GetPucUrl(PicPath);

			if (picurl != null) {
				new Thread() {
					public void run() {
						Bitmap bitmap = null;
						try {
							URL url = new URL(picurl);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream is = conn.getInputStream();
							bitmap = BitmapFactory.decodeStream(is);
							is.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The inner Runnable can only capture an effectively final variable, so
						// the result is copied here.
						final Bitmap loaded = bitmap;
						handler.post(new Runnable() {
							public void run() {
								if (loaded != null) {
									imageview.setImageBitmap(loaded);
								} else {
									imageview.setImageResource(R.drawable.defaultt);
								}
							}
						});
					}
				}.start();
			}
		}
	}
	/**
	 * 发送验证消息
	 *
	 * @param byAskDoctorUserId
	 *            咨询医生的UserId
	 */
	private void sendValidator(int byAskDoctorUserId) {
		// These defaults are what handler_question reports when the request or parsing throws.
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		try {
			String Url = "QuestionService/SendVerification?byAskDoctorUserId=" + byAskDoctorUserId;
			String json = client.getString(Url);
			// A null or malformed response makes this constructor throw. The catch below logs it,
			// and the defaults are sent instead.
			JSONObject jsonobject = new JSONObject(json);
			if (jsonobject != null && !"".equals(jsonobject)) {
				IsSuccess = jsonobject.getBoolean("IsSuccess");
				ReturnMessage = jsonobject.getString("ReturnMessage");
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		// handler_question, not handler, receives this message, so the loading dialog and the
		// profile views are left untouched.
		Message msg = handler_question.obtainMessage();
		Bundle bd = new Bundle();
		bd.putBoolean("IsSuccess", IsSuccess);
		bd.putString("ReturnMessage", ReturnMessage);
		msg.setData(bd);
		// Runs on a worker thread; the result goes through handler_question so the toast is shown on
		// the main thread.
		msg.sendToTarget();
	}

}
