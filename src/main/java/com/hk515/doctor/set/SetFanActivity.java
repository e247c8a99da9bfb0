/*
 * Shows the signed-in user's fans in a pull-to-refresh list that can be filtered by name. Every
 * load runs getAttentionList on a worker thread. It builds a GetDoctorFansList request from
 * UserID, the trimmed search text and a page number, and parses the reply into DocgzInfo rows.
 * Results come back to the UI thread, where they replace or extend the shared list field that
 * FanAdapter displays. A row's follow button calls AddAttention on a worker thread, which reports
 * through handler, and a success reloads page one.
 */
package com.hk515.doctor.set;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

/**
 * Acts as its own MyListView listener, but registers itself only when a load returns at least one
 * row.
 */
public class SetFanActivity extends BaseActivity implements MyListView.IXListViewListener{
	private MyListView lv;	
	private Handler mHandler;
	private SimpleDateFormat format;
	private FanAdapter adapter;
	/**
	 * Last page fetched; every full reload resets it to 1, and onLoadMore increments it before its
	 * request.
	 */
	private int pageIndex = 1;
	/**
	 * Sent with every request but updated only when the search button is pressed, so typing alone
	 * does not change what refresh or load-more fetch.
	 */
	private String searchName = "";
	private ImgToRoundCorner imgToRoundCorner;
	private EditText et_search;
	private Button btn_search;
	/**
	 * Rows on screen, shared with the current FanAdapter; full reloads swap in a new list and a
	 * new adapter, while load-more appends in place.
	 */
	private List<DocgzInfo> list;
	/**
	 * Set only when logged in and left null otherwise; it is concatenated into every request URL.
	 */
	private String UserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice_at_question);
		
		
		initControll();
		
		// Uses the views that initControll looks up, so it must run after it.
		initClick();
	}
	
	private void initControll()
	{
		setText(R.id.topMenuTitle, "粉丝");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		setGone(R.id.bottom_home);
		if (isLogin) {
			UserID = info.getId();
		}
		
		et_search = (EditText)findViewById(R.id.et_search);
		btn_search = (Button)findViewById(R.id.btn_search);
		
			
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		// The fetch runs on a worker thread, and the view updates are handed back through
		// runOnUiThread because views may only be touched on the UI thread.
		new Thread() {
			public void run() {
				final List<DocgzInfo> data = getAttentionList(searchName, 1);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						if(list.size() == 0)
						{
							lv.mFooterView.hide();
							MessShow("没有数据！");
						}
						else
						{
							// The footer shows only for six or more rows: a 4-row result hides it,
							// a 10-row result shows it.
							if(list.size()<6)
								lv.mFooterView.hide();
							else
								lv.mFooterView.show();
							adapter = new FanAdapter(SetFanActivity.this,list);
							lv.setAdapter(adapter);
							lv.setXListViewListener(SetFanActivity.this);
						}
					}
				});
			}
		}.start();
		
		// Bound to the UI thread here; onRefresh and onLoadMore post to it. The listener that
		// calls them is set inside a runOnUiThread callback, which runs after this line.
		mHandler = new Handler();
	}
	
	
	private void initClick()
	{
		btn_search.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				
				// Captures the filter before the worker thread reads it; the button stays hidden
				// until the text changes again.
				bind();
				btn_search.setVisibility(View.GONE);
				
				if(list != null && list.size() >= 0)
				{
					// Empties the rows and redraws at once, so old results vanish while the new
					// query is in flight.
					list.clear();					
					if(adapter != null)
						adapter.notifyDataSetChanged();
					new Thread() {
						public void run() {
							final List<DocgzInfo> data = getAttentionList(searchName, 1);
							runOnUiThread(new Runnable() {
								public void run() {
									list = data;
									// A new query starts again from page 1.
									pageIndex = 1;
									if(list.size() == 0)
									{
										lv.mFooterView.hide();
										MessShow("没有数据！");
									}
									else
									{
										if(list.size()<6)
											lv.mFooterView.hide();
										else
											lv.mFooterView.show();
										adapter = new FanAdapter(SetFanActivity.this,list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(SetFanActivity.this);
									}
								}
							});
						}
					}.start();
				}
			}
		});
		
		// Only onTextChanged does work: any edit brings back the search button that the last
		// search hid.
		et_search.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				btn_search.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void bind()
	{
		searchName = et_search.getText().toString().trim();
	}
	
	//分页获取数据
	private List<DocgzInfo> getAttentionList(String searchName, int pageIndex){
		String Url = "";
		String str = "";
		List<DocgzInfo> list1 = new ArrayList<DocgzInfo>();
		HKRestClient client = new HKRestClient();
		
		try {
			// The filter is URL-encoded as UTF-8 so spaces and Chinese text survive in the query;
			// an empty filter sends searchName= with no value.
			Url = "DoctorCircleServices/GetDoctorFansList?userId="+UserID+"&searchName="+URLEncoder.encode(searchName, "UTF-8")+"&pageIndex="+pageIndex;
			str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			Log.i("jObject-----", jObject.toString()+"----");
			boolean isSuccess = false;
			if (jObject != null && !("").equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if(isSuccess){

				JSONArray jArray = jObject.getJSONArray("ReturnData");
				int arrayLength = jArray.length();
				if (arrayLength > 0) {

					for (int i = 0; i < jArray.length(); i++) {

						JSONObject tempObj = jArray.getJSONObject(i);

						DocgzInfo info = new DocgzInfo();
						info.setPicPath(tempObj.getString("PicPath"));
						info.setReName(tempObj.getString("ReName"));
						info.setTypeName(tempObj.getString("TypeName"));
						info.setUserID(tempObj.getInt("UserID"));
						info.setUserName(tempObj.getString("UserName"));
						info.setUserType(tempObj.getInt("UserType"));
						info.setFocusOnState(tempObj.getInt("FocusOnState"));
						info.setSexInfo(tempObj.getString("SexInfo"));
						info.setAreaName(tempObj.getString("AreaName"));
						info.setSex(tempObj.getInt("Sex"));
						list1.add(info);
					}
					return list1;

				}

			}

		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list1;
	}
	
	/**
	 * Asks the server for the current user to follow wasUserId. It runs on a worker thread and
	 * always posts to handler. If the request or parsing fails, the message carries IsSuccess
	 * false and the default failure text.
	 */
	private void AddAttention(int wasUserId)
	{
		String Url = "";
		String str = "";
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		Url = "DoctorCircleServices/AddAttention?userId="+UserID+"&wasUserId="+wasUserId;
		
		try {
			str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (jObject != null && !("").equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				ReturnMessage = jObject.getString("ReturnMessage");
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		// The outcome is handled by handler on the main thread, because this method runs on a
		// worker.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Created on the UI thread as a field initializer, so handleMessage runs there. On success it
	 * shows the server message and reloads page 1, which refreshes each row's follow state; on
	 * failure it only shows the message.
	 */
	private Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		Bundle data = msg.getData();
    		boolean IsSuccess = data.getBoolean("IsSuccess");
			String ReturnMessage = data.getString("ReturnMessage");
    		if(IsSuccess){
    			MessShow(ReturnMessage);
    			if(list != null && list.size() >= 0){
    				// The size is read before clear so the adapter is notified only if rows were
    				// actually removed.
    				int count = list.size();    				
    				list.clear();
    				if(count > 0)
    					adapter.notifyDataSetChanged();
    				new Thread() {
    					public void run() {
    						final List<DocgzInfo> data = getAttentionList(searchName, 1);
    						runOnUiThread(new Runnable() {
    							public void run() {
    								list = data;
    								pageIndex = 1;
    								if(list.size() == 0)
    								{
    									lv.mFooterView.hide();
    									MessShow("没有数据！");
    								}
    								else
    								{
    									if(list.size()<6)
    										lv.mFooterView.hide();
    									else
    										lv.mFooterView.show();
    									adapter = new FanAdapter(SetFanActivity.this,list);
    									lv.setAdapter(adapter);
    									lv.setXListViewListener(SetFanActivity.this);
    								}
    							}
    						});
    					}
    				}.start();
    			}else{
    				MessShow("没有数据！");
    			}
    		}else{
    			MessShow(ReturnMessage);
    		}
    	}
	};
	
	/**
	 * Binds DocgzInfo rows into doc_list_item views. It holds the exact list it was given, so
	 * in-place changes show after notifyDataSetChanged; a replacement list needs a new adapter,
	 * which is why reloads construct one.
	 */
	private class FanAdapter extends BaseAdapter{
		private Context mcontext;
		private List<DocgzInfo> list;
		private AsyncImageLoader asyncImageLoader;
		public FanAdapter(Context mcontext,List<DocgzInfo> list) {
			this.mcontext = mcontext;
			this.list = list;
			this.asyncImageLoader = new AsyncImageLoader();
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final DocgzInfo item = list.get(position);
			// Inflates a new row on each call instead of reusing convertView, so each row gets its
			// own holder and listeners.
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.doc_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.txt_jobTitle = (TextView)convertView.findViewById(R.id.txt_jobTitle);
				holder.txt_department = (TextView)convertView.findViewById(R.id.txt_department);
				holder.txt_userName = (TextView)convertView.findViewById(R.id.txt_userName);
				holder.btn_question = (Button)convertView.findViewById(R.id.btn_question);
				holder.img_doc = (ImageView)convertView.findViewById(R.id.img_doc);
				convertView.setTag(holder);
			String PicPath = item.getPicPath();
			
			// Unfocusable children let the row itself stay clickable while the avatar and button
			// handle their own clicks.
			holder.img_doc.setFocusable(false);
			holder.btn_question.setFocusable(false);
			//设置是否显示加关注和相互关注按钮
			int focusState = item.getFocusOnState();
			// FocusOnState 1 labels the button as mutual follow with no click action. State 3
			// labels it follow and wires it to AddAttention. Any other value keeps the layout's
			// default text.
			if(focusState == 1){
				holder.btn_question.setText("相互关注");
			}else if(focusState == 3){
				holder.btn_question.setText("加关注");
				holder.btn_question.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						new Thread() {
							public void run() {
								AddAttention(item.getUserID());
							}
						}.start();
					}
				});
			}
			
			// UserType 3 rows show area, sex text and name, with no button; other types show
			// ReName, TypeName and name.
			if(item.getUserType() == 3){
				holder.btn_question.setVisibility(View.GONE);
				holder.txt_department.setText(item.getAreaName());
				holder.txt_jobTitle.setText(item.getSexInfo());
				holder.txt_userName.setText(item.getUserName());
			}else{
				holder.txt_department.setText(item.getReName());
				holder.txt_jobTitle.setText(item.getTypeName());
				holder.txt_userName.setText(item.getUserName());
			}
			if(PicPath != null && !PicPath.equals("")){
				String imgPath = GetPucUrl(PicPath);
				// The URL is stored as the view's tag so the async callback can find the view
				// through lv. If no row still carries that tag, findViewWithTag returns null and
				// the image is dropped.
				holder.img_doc.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,imgPath,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl){
								ImageView imageViewByTag = (ImageView)lv.findViewWithTag(imageUrl);
								if(imageViewByTag != null){
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
					});
				// With no cached drawable, a placeholder is shown until the callback fires. Type 3
				// users get a sex-based one (Sex 1 female, else male); others get the default.
				if(cachedImage == null){
					if(item.getUserType() == 3){
						if(item.getSex() == 1){
							holder.img_doc.setImageResource(R.drawable.female);
						}else{
							holder.img_doc.setImageResource(R.drawable.male);
						}
					}else{
						holder.img_doc.setImageResource(R.drawable.defaultt);
					}
				}else{
					// A cached image is redrawn with corner radius 15 before display; the cast
					// expects the loader to return a BitmapDrawable.
					BitmapDrawable bd = (BitmapDrawable)cachedImage;
					Bitmap bitmap = bd.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					bd = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap,15));
					holder.img_doc.setImageDrawable(bd);
				}
			}else{
				// Without a picture path only type 3 users get a placeholder; other rows keep the
				// layout's image.
				if(item.getUserType() == 3){
					if(item.getSex() == 1){
						holder.img_doc.setImageResource(R.drawable.female);
					}else{
						holder.img_doc.setImageResource(R.drawable.male);
					}
				}
				
			}
			
			/********监听头像点击事件********/
			holder.img_doc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//进入个人主页跳转
					if(item.getUserType() == 3){
						
						Intent intent = new Intent(SetFanActivity.this,UserAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
					}else{
						//进入医生的首页tab
						Intent intent = new Intent(mcontext,DoccenterAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
						
					}
				}
			});
			return convertView;
		}
	}	
	
	private class ViewHolder{
		TextView txt_jobTitle;
		TextView txt_department;
		TextView txt_userName;
		Button btn_question;
		ImageView img_doc;
		
	}

	public void onRefresh() {
		// 2000 ms after the pull the reload is fetched on a worker thread and shown on mHandler's
		// thread, the UI thread that created it.
		mHandler.postDelayed(new Runnable() {
			
			public void run() 
			{
				new Thread() {
					public void run() {
						final List<DocgzInfo> data = getAttentionList(searchName, 1);
						mHandler.post(new Runnable() {
							public void run() {
								// The fresh page replaces the rows, and pageIndex returns to 1;
								// onLoad then ends the pull animation and sets the footer.
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new FanAdapter(SetFanActivity.this,list);
								lv.setAdapter(adapter);
				
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}
	
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			
			public void run() {
				
				 // pageIndex is advanced on the UI thread and copied to page so the worker sees a
				 // fixed value; it stays advanced even if the fetch comes back empty.
				 pageIndex = pageIndex + 1;
				final int page = pageIndex;
				new Thread() {
					public void run() {
						final List<DocgzInfo> tempList = getAttentionList(searchName, page);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends into the list the adapter already holds, so
								// notifyDataSetChanged is enough.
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
	
	/**
	 * Ends both the refresh and load-more animations and stamps the time in year-month-day
	 * hour:minute form. It applies the six-row footer rule to the whole list, not to the page just
	 * fetched.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		
		if(list.size() == 0)
			lv.mFooterView.hide();
		else
		{
			if(list.size()<6)
				lv.mFooterView.hide();
			else
				lv.mFooterView.show();
		}
	}

}
