/*
 * Shows a paged list of questions for one micro interview, whose ID comes from the
 * "MicroInterviewID" intent extra. Background threads call getInterviewsQuestion, which fetches
 * one page and a count object and parses them, and then post the result to the UI thread through a
 * Handler. runnable (first load) and reloadRunnable (after a restart) set the title count and
 * footer and install a fresh adapter. MyListView's pull-to-refresh and load-more callbacks wait
 * 2000 ms, fetch page 1 or the next page, and finish in onLoad. The list field is shared between
 * threads and swapped by whole assignment, and pageIndex tracks the last page fetched.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.InterviewsQuestion;
import com.hk515.entity.InterviewsReturnCount;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterviewsMyQuestionDetailActivity extends BaseActivity implements MyListView.IXListViewListener {
	private MyListView lv;
	private Button btn_back;
	private List<InterviewsQuestion> list;
	private ImgToRoundCorner imgToRoundCorner;
	private Handler handler;
	private InterviewsQuestionAdapter adapter;
	private Button btnTopMore;
	/**
	 * Read from the intent in initControll, defaulting to 0, and sent as microInterId in every
	 * request.
	 */
	private int MicroInterviewID;
	private SimpleDateFormat format;
	private Handler mHandler;
	private InterviewsReturnCount returnCount;
	private int Flags;//2-不可以去我要提问界面
	private String UserID;
	/**
	 * The last page requested: onRefresh and onRestart set it back to 1, and onLoadMore increments
	 * it before each fetch.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_question_detail);
		initControll();
		initClick();
	}

	
	/**
	 * Posted by onRestart once page 1 has been refetched; its body matches runnable.
	 */
	private Runnable reloadRunnable = new Runnable() {
		// 对于UI控件的更新只能由主线程(UI线程)负责，如果在非UI线程更新UI控件，更新的结果不会反映在屏幕上
		public void run() {
			pdDialog.dismiss();
			// The empty-string comparison holds for any non-null object, so this is in effect a
			// null test. The count stays at its previous value when a response carries no count
			// fields.
			if (returnCount!=null && !"".equals(returnCount)) {
				setText(R.id.topMenuTitle,"我的提问("+returnCount.getMyQuestionCount()+")");
			}else{
				setText(R.id.topMenuTitle,"我的提问(0)");
			}
			// Fewer than 6 rows hides the load-more footer: 5 rows hides it and 6 shows it.
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if(list.size() < 6){
					lv.mFooterView.hide();
				}else{
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsMyQuestionDetailActivity.this, list);
				lv.setAdapter(adapter);
				// The refresh/load-more listener is attached only in this branch, so those
				// gestures stay unwired until a load returns at least one row.
				lv.setXListViewListener(InterviewsMyQuestionDetailActivity.this);
			}
		}

	};
	@Override 
	protected void onRestart() {
		super.onRestart(); 
		 
		// The reload runs each time the activity restarts, for example when coming back from the
		// question screen opened by btnTopMore.
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else if (list!=null && !"".equals(list)  && list.size()>=0) {
			int count = list.size();
			list.clear();
			// An adapter exists only after a non-empty load, so notifying only when rows existed
			// avoids calling a null adapter when the list has never had rows.
			if (count>0) {
				adapter.notifyDataSetChanged();
			}
			// Created on the UI thread inside onRestart, so the post from the worker thread runs
			// reloadRunnable on the UI thread.
			handler = new Handler();
			showLoading("提示", "正在加载中！");
			new Thread() {

				@Override
				public void run() {
					super.run();
					// 解析JSON串，等请求成功后处理数据
					list = getInterviewsQuestion(1);
					pageIndex=1;
					handler.post(reloadRunnable);
				}
			}.start();
		}else{
			setText(R.id.topMenuTitle,"我的提问(0)");
		}
	}
	private void initControll() {
		Intent intent = getIntent();
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		Flags = intent.getIntExtra("Flags", 0);
		list=new ArrayList<InterviewsQuestion>();
		setText(R.id.btnTopMore,"我要提问");
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		// isLogin and info come from BaseActivity, and UserID stays null when the user is not
		// logged in.
		if (isLogin) {
			UserID = info.getId();
		}
		// A Flags value of 2 hides the ask-a-question button.
		if (Flags==2) {
			setGone(R.id.btnTopMore);
		}
		btn_back = (Button) findViewById(R.id.btn_back);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		// Created before the thread starts, so the worker's post always has a UI-thread Handler to
		// use.
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {

			@Override
			public void run() {
				super.run();
				// 解析JSON串，等请求成功后处理数据
				list = getInterviewsQuestion(1);
				handler.post(runnable);
			}
		}.start();
		// Used only by onRefresh and onLoadMore, which can fire only after runnable has attached
		// the listener.
		mHandler = new Handler();
	}

	private void initClick() {
		btnTopMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(
							InterviewsMyQuestionDetailActivity.this,
							InterviewsQuestionActivity.class);
					// The question screen gets the same interview ID this list was loaded for.
					intent.putExtra("MicroInterviewID", MicroInterviewID);
					startActivity(intent);
			}
		});

	}

	/**
	 * The adapter keeps a reference to the list it was built with. onLoadMore appends to that same
	 * object, so notifyDataSetChanged shows the new rows, but onRefresh replaces the field and
	 * must build a new adapter.
	 */
	private class InterviewsQuestionAdapter extends BaseAdapter {
		private Context mcontext;
		private List<InterviewsQuestion> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsQuestionAdapter(Context context,
				List<InterviewsQuestion> list) {
			this.mcontext = context;
			this.list = list;
			asyncImageLoader = new AsyncImageLoader();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final InterviewsQuestion item = list.get(position);
			// A new row view is inflated on every call and convertView is ignored, so the tagged
			// holder is never read back.
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_detail_item, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.img_interviews = (ImageView) view
					.findViewById(R.id.img_interviews);
			holder.img_question = (ImageView) view
					.findViewById(R.id.img_question);
			holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
			view.setTag(holder);
			// The answer button is hidden on every row.
			holder.btn_answer.setVisibility(View.GONE);
			holder.txt_name.setText(item.getRealName());
			if (item.getQuestionContent()!=null && !"".equals(item.getQuestionContent())) {
				holder.txt_content.setVisibility(View.VISIBLE);
				holder.txt_content.setText(item.getQuestionContent());
			}else{
				holder.txt_content.setVisibility(View.GONE);
			}
			holder.txt_time.setText(item.getCreateTime());
			holder.img_question.setFocusable(false);
			holder.img_interviews.setFocusable(false);
			// loadDrawable returns a cached drawable or null and calls back once a download
			// completes. The ImageView is tagged with its URL so the callback can find it in lv
			// and skip rows no longer on screen.
			String ImagPath = item.getQuestionMinPic();
			if (ImagPath != null && !ImagPath.equals("")) {
				final String imgPath = GetPucUrl(ImagPath);
				holder.img_question.setVisibility(View.VISIBLE);
				holder.img_question.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag!=null && !"".equals(imageViewByTag)) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				// Only images already in the cache get the 15-pixel rounded corners. Images
				// delivered through the callback are set as they are.
				if (cachedImage!=null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bmp = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable bmpdRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bmp, 15));
					holder.img_question.setImageDrawable(bmpdRound);
				} else {
					// Placeholder shown until the callback supplies the downloaded thumbnail.
					holder.img_question.setImageResource(R.drawable.addpic);
				}
				holder.img_question.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// A tap does nothing when the item has no large-image path. Otherwise the
						// large path is passed as ImgPath and a bitmap from the thumbnail URL, or
						// null, is passed as minImg.
						String maxPath = item.getQuestionMaxPic();
						if (maxPath!=null && !"".equals(maxPath)) {
							final String path = GetPucUrl(maxPath);
							new Thread() {
								public void run() {
									Drawable db = asyncImageLoader.loadImageFromUrlRoot(
											mcontext, imgPath);
									BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
									final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
									// The new activity is started from the UI thread through
									// handler, after the bitmap has loaded on the worker thread.
									handler.post(new Runnable() {
										public void run() {
											Intent intent = new Intent(mcontext,
													PatientServiceMaxImageActivity.class);
											intent.putExtra("ImgPath", path);
											intent.putExtra("minImg", image);
											startActivity(intent);
										}
									});
								}
							}.start();
						}
					}
				});
			} else {
				holder.img_question.setVisibility(View.GONE);
			}
			// The avatar follows the same cache, tag and callback path, with defaultt shown when
			// there is no face URL or no cached image.
			String PicPath = item.getFace();
			if (PicPath != null && !PicPath.equals("")) {
				final String imgPath = GetPucUrl(PicPath);
				holder.img_interviews.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag!=null && !"".equals(imageViewByTag)) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage!=null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bmp = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable bmpdRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bmp, 15));
					holder.img_interviews.setImageDrawable(bmpdRound);
				} else {
					holder.img_interviews.setImageResource(R.drawable.defaultt);
				}
			} else {
				holder.img_interviews.setImageResource(R.drawable.defaultt);
			}
			// Every avatar opens SetcenterAct, whichever row it belongs to.
			holder.img_interviews.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(mcontext, SetcenterAct.class);
					startActivity(intent);
				}
			});
			return view;
		}

	}

	private class ViewHolder {
		TextView txt_name;
		TextView txt_time;
		TextView txt_content;
		ImageView img_interviews;
		ImageView img_question;
		Button btn_answer;
	}

	/**
	 * Runs on a worker thread. It returns an empty list on a non-success response or an empty
	 * array, and logs any exception. Because the list is returned after the catch, a field missing
	 * from the third item still returns the first two items.
	 */
	private List<InterviewsQuestion> getInterviewsQuestion(int pageIndex) {
		List<InterviewsQuestion> list = new ArrayList<InterviewsQuestion>();
		HKRestClient client = new HKRestClient();
		String Url = "MicroInterviewServices/GetMicroIinterViewDetailAndQuestion?microInterId="
				+ MicroInterviewID + "&qtype=3&pageIndex="+ pageIndex ;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			boolean isSuccess = false;
			// JSONObject's constructor throws instead of returning null, so this check always
			// passes once parsing succeeds.
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			
			if (isSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");
				JSONObject objectC = object.getJSONObject("returnCount");
				// returnCount is replaced only when the count object has fields; otherwise the
				// previous value stays. It is written on the loading thread and read in
				// reloadRunnable/runnable after the post.
				if (objectC != null && !"".equals(objectC) && objectC.length()>0) {
					returnCount = new InterviewsReturnCount();
					returnCount.setMyQuestionCount(objectC.getInt("MyQuestionCount"));
					returnCount.setQuestionCount(objectC.getInt("QuestionCount"));
					returnCount.setReplyQuestionCount(objectC.getInt("ReplyQuestionCount"));
				}
				
				// A missing or non-array MicroIinterViewQuestion field throws, which leaves the
				// list empty.
				JSONArray array = object.getJSONArray("MicroIinterViewQuestion");
				
				
				int arrayLength = array.length();
				if (arrayLength>0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						InterviewsQuestion item = new InterviewsQuestion();
						item.setCreateTime(obj.getString("CreateTime"));
						item.setFace(obj.getString("Face"));
						item.setID(obj.getInt("ID"));
						item.setQuestionContent(obj.getString("QuestionContent"));
						item.setRealName(obj.getString("RealName"));
						item.setReplyCount(obj.getInt("ReplyCount"));
						item.setUserID(obj.getInt("UserID"));
						item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
						item.setQuestionMinPic(obj.getString("QuestionMinPic"));
						item.setQuestionUserTypeID(obj.getInt("QuestionUserTypeID"));
						list.add(item);
					}
					return list;
				}
				
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list;
	}
	
	
	
	@Override
	public void onRefresh() {
		// mHandler is created in initControll on the UI thread: after a fixed 2000 ms delay the
		// fetch starts on a worker thread, and the list is replaced back on the UI thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
							//下拉刷新操作
								list.clear();
								// The field now points to the fetched list, so a new adapter is
								// needed because the old one still holds the previous list object.
								list = data;
								pageIndex=1;
								adapter = new InterviewsQuestionAdapter(InterviewsMyQuestionDetailActivity.this, list);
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
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			//加载更多操作
				pageIndex++;
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> tempList = getInterviewsQuestion(pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends in place to the object the current adapter holds, which
								// is why a notify is enough here.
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
	 * Stops both list indicators, stamps the current time as the refresh time, and applies the
	 * same 6-row footer rule as runnable.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else if(list.size() < 6){
			lv.mFooterView.hide();
		}else{
			lv.mFooterView.show();
		}
	}
	
	
	
	/**
	 * Posted once by initControll after the first page-1 fetch.
	 */
	private Runnable runnable = new Runnable() {
		// 对于UI控件的更新只能由主线程(UI线程)负责，如果在非UI线程更新UI控件，更新的结果不会反映在屏幕上
		public void run() {
			pdDialog.dismiss();
			if (returnCount!=null && !"".equals(returnCount)) {
				setText(R.id.topMenuTitle,"我的提问("+returnCount.getMyQuestionCount()+")");
			}else{
				setText(R.id.topMenuTitle,"我的提问(0)");
			}
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if(list.size() < 6){
					lv.mFooterView.hide();
				}else{
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsMyQuestionDetailActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsMyQuestionDetailActivity.this);
			}
		}

	};
}
