/*
 * Lists doctors the current user can put questions to, fetched page by page from
 * QuestionService/GetDoctorQuestionFocusList, with a search box, pull-to-refresh and load-more.
 * Every fetch runs getAttentionList on a worker thread and posts the rows to the main thread
 * through handler_list or mHandler, where the shared list, adapter and pageIndex are replaced or
 * extended. A row's button either offers to send a verification request, reports that questions
 * are closed, or opens the question screen. The result of a verification request returns through
 * handler and reloads page 1. The row's picture opens a user or doctor profile, and the footer
 * shows only when the list holds six or more rows.
 */
package com.hk515.doctor.patientservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.entity.DocgzInfo;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientServiceATDocActivity extends BaseActivity implements MyListView.IXListViewListener{
	
	
	private EditText et_search;
	private Button btn_search;
	private MyListView lv;
	private List<DocgzInfo> list;
	private QuizAdapter adapter;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * Created on the main thread in initControll, so runnables posted from worker threads run
	 * there.
	 */
	private Handler handler_list;
	private String UserID;
	
	/**
	 * Last page fetched: searches, refreshes and the reload after a verification request set it
	 * back to 1, and onLoadMore raises it by one before fetching.
	 */
	private int pageIndex = 1;
	/**
	 * Search text sent with every fetch; only a tap on the search button changes it, so refresh
	 * and load-more keep using the last searched text even after the box is edited.
	 */
	private String searchName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice_at_question);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "@提问");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnPatientService, R.drawable.hzfw0);
		if (isLogin) {
			UserID = info.getId();
		}
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		
		handler_list = new Handler();
		showLoading("提示", "正在加载中！");
		// The first page loads on a worker thread; the result reaches the main thread through
		// handler_list.post(showFirstPage).
		new Thread(){
			public void run() {
				super.run();
				list = getAttentionList(searchName,1);
				handler_list.post(showFirstPage);
			}
		}.start();
		// Created on the main thread: onRefresh and onLoadMore start their fetch from it after the
		// delay, and their worker threads post the rows back to it.
		mHandler = new Handler();
	}
	
	/**
	 * Closes the loading dialog opened in initControll. With no rows neither an adapter nor the
	 * list listener is set; otherwise fewer than six rows hide the footer, e.g. 4 rows hide it and
	 * 6 show it.
	 */
	private Runnable showFirstPage = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			}else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				}else {
					lv.mFooterView.show();
				}
				adapter = new QuizAdapter(PatientServiceATDocActivity.this,list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(PatientServiceATDocActivity.this);
			}
		}
	};
	
	private void initClick() {
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bind();
				// The search button stays hidden until the text watcher below sees the text change
				// again.
				btn_search.setVisibility(View.GONE);
				if (list != null && list.size() >= 0) {
					int count = list.size();
					// Empties the shown rows while the request runs; the notify is skipped when
					// the list was already empty.
					list.clear();
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}
					// This search request runs on a worker thread; the rows are shown on the main
					// thread, where the page index restarts at 1.
					new Thread() {
						public void run() {
							final List<DocgzInfo> data = getAttentionList(searchName,1);
							handler_list.post(new Runnable() {
								public void run() {
									// The fetched list replaces the old one and a new adapter is
									// built on it, because each QuizAdapter keeps its own
									// reference to the list it was given.
									list = data;
									pageIndex = 1;
									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
									}else {
										if (list.size() < 6) {
											lv.mFooterView.hide();
										}else {
											lv.mFooterView.show();
										}
										adapter = new QuizAdapter(PatientServiceATDocActivity.this,list);
										lv.setAdapter(adapter);
										
										lv.setXListViewListener(PatientServiceATDocActivity.this);
									}
								}
							});
						}
					}.start();
				}
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_search.setVisibility(View.VISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void bind() {
		searchName = et_search.getText().toString().trim();
	}
	
	/**
	 * Keeps a reference to the list it is built with, not a copy, so onLoadMore's addAll on the
	 * activity's list becomes visible after notifyDataSetChanged.
	 */
	private class QuizAdapter extends BaseAdapter{

		private AsyncImageLoader asyncImageLoader;
		private Context mcontext;
		private List<DocgzInfo> list;
		
		public QuizAdapter(Context context,List<DocgzInfo> docList) {
			this.mcontext = context;
			this.list = docList;
			asyncImageLoader = new AsyncImageLoader();
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final DocgzInfo item = list.get(position);
			View view = LayoutInflater.from(mcontext).inflate(R.layout.doc_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.txt_jobTitle = (TextView) view.findViewById(R.id.txt_jobTitle);
			holder.txt_department = (TextView) view.findViewById(R.id.txt_department);
			holder.txt_userName = (TextView) view.findViewById(R.id.txt_userName);
			holder.btn_question = (Button) view.findViewById(R.id.btn_question);
			holder.img_doc = (ImageView) view.findViewById(R.id.img_doc);
			
			view.setTag(holder);
			
			holder.txt_department.setText(item.getReName());
			holder.txt_jobTitle.setText(item.getTypeName());
			holder.txt_userName.setText(item.getUserName());
			holder.btn_question.setText("@提问");
			String PicPath = item.getPicPath();
			holder.img_doc.setFocusable(false);
			holder.btn_question.setFocusable(false);
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the load callback find this picture through lv.findViewWithTag
				// when the image arrives; a view no longer in the list is not found and nothing is
				// set.
				holder.img_doc.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath,new AsyncImageLoader.ImageCallback(){
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView imageViewByTag = (ImageView)lv.findViewWithTag(imageUrl);
						if (imageViewByTag != null && !"".equals(imageViewByTag)) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				// A drawable returned at once gets rounded corners of radius 15 before it is
				// shown; otherwise the default picture stays until the callback sets the loaded
				// drawable, which it does without rounding.
				if (cachedImage != null && !"".equals(cachedImage)) {
					BitmapDrawable bd = (BitmapDrawable) cachedImage;
					Bitmap bt = bd.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable d = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bt, 15));
					holder.img_doc.setImageDrawable(d);
				}else {
					holder.img_doc.setImageResource(R.drawable.defaultt);
				}
				
			}else{
				holder.img_doc.setImageResource(R.drawable.defaultt);
			}
			
			holder.btn_question.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					// IsValidation decides the tap: 0 asks whether to send a verification request,
					// 3 reports that the doctor has closed questions and switches the button
					// background to bt3, and any other value opens PatientServiceQuestionActivity
					// with the doctor's user id.
					if (item.getIsValidation() == 0) {
						new AlertDialog.Builder(mcontext).setMessage("需要验证通过才能向TA提问。是否发送验证消息？")
							.setPositiveButton("发送", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The request runs on its own thread and sendValidator reports
									// back through handler, so the dialog closes without waiting
									// for it.
									new Thread() {
										public void run() {
											sendValidator(item.getUserID());
										}
									}.start();
									dialog.dismiss();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					}else if (item.getIsValidation() == 3) {
						MessShow("该医生关闭提问！");
						holder.btn_question.setBackgroundResource(R.drawable.bt3);
					}else {
						Intent intent = new Intent(PatientServiceATDocActivity.this,PatientServiceQuestionActivity.class);
						intent.putExtra("DoctorUserID", item.getUserID());
						startActivity(intent);
					}
				}
			});
			holder.img_doc.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// UserType 3 opens UserAct; every other type opens DoccenterAct, both given
					// the row's user id.
					if (item.getUserType() == 3) {
						Intent intent = new Intent(mcontext,UserAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
					}else {
						Intent intent = new Intent(mcontext,DoccenterAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
					}
				}
			});
			
			return view;
		}
		
	}
	
	private class ViewHolder{
		TextView txt_jobTitle;
		TextView txt_department;
		TextView txt_userName;
		Button btn_question;
		ImageView img_doc;
	}
	
	/**
	 * The returned list is never null: it is empty when the request fails, IsSuccess is false or
	 * ReturnData is empty, and an exception while parsing returns the rows added before it. The
	 * search text is URL-encoded as UTF-8, so "Li Ming" is sent as "Li+Ming".
	 */
	private List<DocgzInfo> getAttentionList(String searchName,int pageNum){
		List<DocgzInfo> gzList = new ArrayList<DocgzInfo>();
		HKRestClient client = new HKRestClient();
		try {
			String Url = "QuestionService/GetDoctorQuestionFocusList?userId="+UserID+"&searchName="+URLEncoder.encode(searchName, "UTF-8")+"&pageIndex="+pageNum;
			boolean isSuccess = false;
			String response = client.getString(Url);
			JSONObject jObject = new JSONObject(response);
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray jArray = jObject.getJSONArray("ReturnData");
				int arrayLength = jArray.length();
				if (arrayLength>0) {
					for(int i = 0; i < jArray.length();i++){
						// Each key is read with getString or getInt, so a row missing one of them
						// throws and ends the loop at that row.
						JSONObject j = jArray.getJSONObject(i);
						DocgzInfo docGZ = new DocgzInfo();
						docGZ.setPicPath(j.getString("PicPath"));
						docGZ.setReName(j.getString("ReName"));
						docGZ.setTypeName(j.getString("TypeName"));
						docGZ.setUserID(j.getInt("UserID"));
						docGZ.setUserName(j.getString("UserName"));
						docGZ.setUserType(j.getInt("UserType"));
						docGZ.setFocusOnState(j.getInt("FocusOnState"));
						docGZ.setIsValidation(j.getInt("IsValidation"));
						gzList.add(docGZ);
					}
					return gzList;
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return gzList;
	}
	
	/**
	 * Runs on the main thread, since this field is created with the activity; the bundle keys must
	 * match those sendValidator puts. The returned message is always shown, and on success page 1
	 * is reloaded for the current search text so the rows show the states the server now returns.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				if (list != null && list.size() >= 0) {
					int count = list.size();
					list.clear();
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}
					new Thread() {
						public void run() {
							final List<DocgzInfo> data = getAttentionList(searchName,1);
							handler_list.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
									}else {
										if (list.size() < 6) {
											lv.mFooterView.hide();
										}else {
											lv.mFooterView.show();
										}
										adapter = new QuizAdapter(PatientServiceATDocActivity.this,list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(PatientServiceATDocActivity.this);
									}
								}
							});
						}
					}.start();
				}
			}else {
				MessShow(ReturnMessage);
			}
		};
	};
	
	/**
	 * Always sends a message to handler, even on failure: the text stays "操作失败！" when the request
	 * throws or the server's ReturnMessage is empty, and IsSuccess stays false unless the response
	 * sets it.
	 */
	private void sendValidator(final int byAskDoctorUserId) {
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		String Url = "QuestionService/SendVerification?byAskDoctorUserId="+byAskDoctorUserId;
		try {
			String response = client.getString(Url);
			JSONObject jObject = new JSONObject(response);
			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Assigned at the end of initControll; onRefresh and onLoadMore post through it, on the main
	 * thread.
	 */
	private Handler mHandler;
	@Override
	public void onRefresh() {
		// After 2000 ms page 1 is fetched on a worker thread; the main thread then shows it and
		// restarts paging at 1.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final List<DocgzInfo> data = getAttentionList(searchName,1);
						mHandler.post(new Runnable() {
							public void run() {
								// The old list is emptied before the field moves to the fetched
								// one, and a new adapter is built because the old adapter still
								// holds the old list.
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new QuizAdapter(PatientServiceATDocActivity.this, list);
								lv.setAdapter(adapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// After 2000 ms the next page is fetched: pageIndex is raised on the main thread before
		// the worker reads it, so after page 1 the first load-more asks for page 2, and the rows
		// are appended to the shared list.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				pageIndex++;
				new Thread() {
					public void run() {
						final List<DocgzInfo> tempList = getAttentionList(searchName,pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								list.addAll(tempList);
								adapter.notifyDataSetChanged();
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}
	
	private SimpleDateFormat format;
	/**
	 * Ends both the refresh and the load-more indicator, whichever ran, stamps the list with the
	 * current time as year, month, day and hour:minute, and applies the same six-row footer rule
	 * as the first page.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0) {
			lv.mFooterView.hide();
		}else {
			if (list.size() < 6) {
				lv.mFooterView.hide();
			}else {
				lv.mFooterView.show();
			}
		}
	}
}
