/*
 * Shows one micro-interview as a list in which row 0 carries the interview header (title, doctor,
 * start time, state) and each row carries one question with its reply. getInterviewsQuestion
 * fetches and parses one page on a worker thread; it also stores the summary counts in returnCount
 * as a side effect, and the result is handed to the main thread through a Handler. There, runnable
 * or reloadRunnable builds a new adapter. Pull-to-refresh replaces the list with page 1, load-more
 * appends the next page using the shared pageIndex, and tapping the title bar opens a popup with
 * question counts.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.InterviewsQuestionAndReply;
import com.hk515.entity.InterviewsReturnCount;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterviewsingPartakeActivity extends BaseActivity implements MyListView.IXListViewListener {
	/**
	 * Summary counts filled in by getInterviewsQuestion whenever the response carries a non-empty
	 * "returnCount" object; the header row and the popup both read it, and it keeps its last value
	 * when a later response lacks the counts.
	 */
	private InterviewsReturnCount returnCount;
	private View btn_question, btn_myQuestion;
	private SimpleDateFormat format;
	private PopupWindow popupWindow;
	private TextView txt_question, txt_myQuestion;
	private Button btnTopMore;
	private InterviewsQuestionAdapter adapter;
	private MyListView lv;
	private List<InterviewsQuestionAndReply> list;
	private ImgToRoundCorner imgToRoundCorner;
	private int MicroInterviewID;
	private Handler mHandler;
	private Handler handler;
	private View ll_title;
	private ImageView img;
	/**
	 * Interview state passed in by the caller: 1 and 2 select the state badge background (2 also
	 * hides the ask button), and any other value leaves the badge as laid out; it is also
	 * forwarded to the detail screens.
	 */
	private int Flags;
	private String DoctorName;
	private String MicroInterviewTitle;
	private String SendDate;
	private String State;
	/**
	 * Read from the intent with a default of 5; only 1 shows the header image, so 0, the default
	 * and any other value hide it.
	 */
	private int isNaming;
	private Bitmap smallPic;
	/**
	 * Set only when the user is logged in, so it stays null for guests; the avatar click handler
	 * treats null as id 0.
	 */
	private String UserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_detail);
		// initControll must run before initClick, because initClick attaches listeners to ll_title
		// and btnTopMore, which are only looked up in initControll.
		initControll();
		initClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A true result from isOffline() is handled here as having no network, and no reload
		// happens.
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else {
			// An empty list still takes the reload branch, because size() is never below zero;
			// only a null list shows the "no data" message.
			if (list == null || "".equals(list) || list.size() < 0) {
				MessShow("没有数据！");
			} else {
				// Clearing the list and notifying the adapter, which shares this list object,
				// empties the rows on screen while the reload runs.
				int count = list.size();
				list.clear();
				if (count > 0)
					adapter.notifyDataSetChanged();
				handler = new Handler();
				showLoading("提示", "正在加载中！");
				// The fetch runs off the main thread because getInterviewsQuestion does blocking
				// network I/O. The Handler, created here on the main thread, posts reloadRunnable
				// back to that thread once list and pageIndex are reset to page 1.
				new Thread() {
					public void run() {
						super.run();
						list = getInterviewsQuestion(1);
						pageIndex = 1;
						handler.post(reloadRunnable);
					}
				}.start();
			}
		}
	}

	/**
	 * Reads the launch extras, fills the title bar, looks up the views, and starts the first
	 * page-1 load in the background. Its result reaches the screen through runnable.
	 */
	private void initControll() {
		Intent intent = getIntent();
		smallPic=intent.getParcelableExtra("smallPic");
		// Missing extras fall back to these defaults: isNaming 5, MicroInterviewID 0 and Flags 0,
		// which leave the header image hidden and the state badge unstyled.
		isNaming=intent.getIntExtra("isNaming", 5);
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		MicroInterviewTitle = intent.getStringExtra("MicroInterviewTitle");
		DoctorName = intent.getStringExtra("DoctorName");
		SendDate = intent.getStringExtra("SendDate");
		State = intent.getStringExtra("State");
		Flags = intent.getIntExtra("Flags", 0);

		list = new ArrayList<InterviewsQuestionAndReply>();
		setText(R.id.topMenuTitle, MicroInterviewTitle);
		setText(R.id.btnTopMore, "我要提问");
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);

		if (isLogin) {
			UserID = info.getId();
		}
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		ll_title=findViewById(R.id.ll_title);
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		img.setBackgroundResource(R.drawable.sanjiao_xia);
		// Created on the main thread so that worker threads can post UI work back to it; the
		// full-image click handlers in the adapter post through this same field.
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				list = getInterviewsQuestion(1);
				handler.post(runnable);
			}
		}.start();
		// mHandler is used by onRefresh and onLoadMore; it is created here on the main thread, so
		// their delayed and posted runnables also run on the main thread.
		mHandler = new Handler();
	}

	/**
	 * The title area click flips the arrow to point up and opens the count popup; showWindow's
	 * dismiss listener flips it back down.
	 */
	private void initClick() {
		ll_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				img.setBackgroundResource(R.drawable.sanjiao_shang);
				showWindow(v, returnCount);
			}
		});
		btnTopMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InterviewsingPartakeActivity.this,
						InterviewsQuestionActivity.class);
				intent.putExtra("MicroInterviewID", MicroInterviewID);
				startActivity(intent);
			}
		});
	}

	/**
	 * Downloads and parses one page of questions and replies; the parameter shadows the pageIndex
	 * field, and the result is a new list each call. Any exception (network failure, malformed
	 * JSON or a missing key, since the get* calls throw on missing keys) is logged and ends
	 * parsing, so the caller gets an empty list or the items parsed before the failure. A response
	 * whose IsSuccess is false also yields an empty list.
	 */
	private List<InterviewsQuestionAndReply> getInterviewsQuestion(int pageIndex) {
		List<InterviewsQuestionAndReply> list = new ArrayList<InterviewsQuestionAndReply>();
		HKRestClient client = new HKRestClient();
		// Example: MicroInterviewID 42 and pageIndex 3 request
		// "…GetMicroIinterViewDetailAndQuestionReply?microInterId=42&pageIndex=3".
		String Url = "MicroInterviewServices/"
				+ "GetMicroIinterViewDetailAndQuestionReply?microInterId="
				+ MicroInterviewID + "&pageIndex=" + pageIndex;
		try {
			boolean isSuccess = false;
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");
				// getJSONObject throws if "returnCount" is absent, which skips the whole page
				// through the catch block, not just the counts.
				JSONObject objectC = object.getJSONObject("returnCount");

				// An empty counts object keeps the previous returnCount, so header and popup go on
				// showing the old numbers.
				if (objectC != null && !"".equals(objectC)
						&& objectC.length() > 0) {
					returnCount = new InterviewsReturnCount();
					returnCount.setMyQuestionCount(objectC
							.getInt("MyQuestionCount"));
					returnCount.setQuestionCount(objectC
							.getInt("QuestionCount"));
					returnCount.setReplyQuestionCount(objectC
							.getInt("ReplyQuestionCount"));
				}
				// Each array element becomes one row; every listed key must be present, because
				// getString and getInt throw on missing keys.
				JSONArray array = object.getJSONArray("microIinterViewQuestionAndReply");
				int arrayLength = array.length();
		 
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						InterviewsQuestionAndReply item = new InterviewsQuestionAndReply();
						item.setCreateTime(obj.getString("CreateTime"));
						item.setFace(obj.getString("Face"));
						item.setID(obj.getInt("ID"));
						item.setQuestionContent(obj.getString("QuestionContent"));
						item.setRealName(obj.getString("RealName"));
						item.setReplyCount(obj.getInt("ReplyCount"));
						item.setUserID(obj.getInt("UserID"));
						item.setReplyContent(obj.getString("ReplyContent"));
						item.setReplyDate(obj.getString("ReplyDate"));
						item.setReplyFace(obj.getString("ReplyFace"));
						item.setReplyName(obj.getString("ReplyName"));
						item.setReplyUserID(obj.getInt("ReplyUserID"));
						item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
						item.setQuestionMinPic(obj.getString("QuestionMinPic"));
						item.setReplyMaxPic(obj.getString("ReplyMaxPic"));
						item.setReplyMinPic(obj.getString("ReplyMinPic"));
						item.setReplyID(obj.getInt("ReplyID"));
						item.setQuestionUserTypeID(obj.getInt("QuestionUserTypeID"));
						item.setSex(obj.getInt("Sex"));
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

	/**
	 * Row adapter over the list it is given. It reports one row when that list is empty, so that
	 * position 0 can still show the interview header. getView inflates a fresh row for every call
	 * and fills it from both this list and activity fields such as returnCount, Flags and
	 * isNaming.
	 */
	private class InterviewsQuestionAdapter extends BaseAdapter {
		private Context mcontext;
		/**
		 * Holds the same list object the activity passed in, so clear() and addAll() on the
		 * activity's list show up here after notifyDataSetChanged; assigning a new list to the
		 * activity field does not, which is why refresh and load paths build a new adapter.
		 */
		private List<InterviewsQuestionAndReply> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsQuestionAdapter(Context mcontext,
				List<InterviewsQuestionAndReply> list) {
			super();
			this.mcontext = mcontext;
			this.list = list;
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			// always at least one row so the interview header is shown
			return list.size() == 0 ? 1 : list.size();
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
			// convertView is not reused; each call inflates a new row, so no state is carried over
			// from a previous position.
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_ing_item, null);
			// The holder is filled and attached as the row's tag, but the holder is rebuilt on
			// every call rather than read back from the tag.
			ViewHolder holder = new ViewHolder();
			holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.img_interviews = (ImageView) view
					.findViewById(R.id.img_interviews);
			holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
			holder.txt_content_a = (TextView) view
					.findViewById(R.id.txt_content_a);
			holder.txt_name_a = (TextView) view.findViewById(R.id.txt_name_a);
			holder.txt_time_a = (TextView) view.findViewById(R.id.txt_time_a);
			holder.img_interviews_a = (ImageView) view
					.findViewById(R.id.img_interviews_a);
			holder.img_answer = (ImageView) view.findViewById(R.id.img_answer);
			holder.img_question = (ImageView) view
					.findViewById(R.id.img_question);
			holder.rl_detail=view.findViewById(R.id.rl_detail);
			holder.ll_tip=view.findViewById(R.id.ll_tip);
			holder.txt_state=(TextView) view.findViewById(R.id.txt_state);
			holder.txt_title=(TextView) view.findViewById(R.id.txt_title);
			holder.txt_doctor=(TextView) view.findViewById(R.id.txt_doctor);
			holder.txt_time1=(TextView) view.findViewById(R.id.txt_time1);
			holder.txt_tip=(TextView) view.findViewById(R.id.txt_tip);
			holder.ll_main=view.findViewById(R.id.ll_main);
			holder.txt_line=(TextView) view.findViewById(R.id.txt_line);
			holder.img_tip=(ImageView) view.findViewById(R.id.img_tip);
			view.setTag(holder);
			// Only position 0 shows the interview header; with a non-empty list it also shows the
			// first question beneath the header.
			if(position == 0){
				if(isNaming == 0){
					holder.img_tip.setVisibility(View.GONE);
				}else if(isNaming == 1){
					holder.img_tip.setVisibility(View.VISIBLE);
					// A missing smallPic extra falls back to a bundled placeholder image.
					if(smallPic==null || "".equals(smallPic)){
						holder.img_tip.setImageResource(R.drawable.ysindex00);
					}else {
						holder.img_tip.setImageBitmap(smallPic);
					}
				}else {
					holder.img_tip.setVisibility(View.GONE);
				}
				holder.ll_tip.setVisibility(View.VISIBLE);
				holder.txt_title.setText(MicroInterviewTitle);
				holder.txt_doctor.setText(DoctorName);
				holder.txt_time1.setText("发起时间："+SendDate);
				holder.txt_state.setText(State);
				// This visibility is overwritten by the returnCount check just below, so txt_tip
				// ends up visible whenever returnCount is set, whatever the list size.
				if(list == null || "".equals(list)||list.size()<=0){
					holder.txt_tip.setVisibility(View.GONE);
				}else {
					holder.txt_tip.setVisibility(View.VISIBLE);
				}
				if(returnCount==null || "".equals(returnCount)){
					holder.txt_tip.setVisibility(View.GONE);
				}else {
					holder.txt_tip.setVisibility(View.VISIBLE);
					// Header count comes from ReplyQuestionCount in the summary, while each row's
					// button below uses that item's own ReplyCount.
					holder.txt_tip.setText("回答("+returnCount.getReplyQuestionCount()+")");
				}
				if(Flags==1){
					holder.txt_state.setBackgroundResource(R.drawable.ing);
				}else if(Flags==2){
					holder.txt_state.setBackgroundResource(R.drawable.ed);
					// With Flags 2, setGone is applied to the top-right ask button each time the
					// header row is built.
					setGone(R.id.btnTopMore);
				}
				// Tapping the header's detail area opens the interview introduction for the same
				// MicroInterviewID.
				holder.rl_detail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(InterviewsingPartakeActivity.this,InterviewsIntroduceActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						startActivity(intent);
					}
				});
			}
			// For the single placeholder row of an empty list, the question block and its divider
			// are hidden, leaving only the header.
			if (list.size() == 0) {
				holder.txt_line.setVisibility(View.GONE);
				holder.ll_main.setVisibility(View.GONE);
			}else {
				holder.txt_line.setVisibility(View.VISIBLE);
				holder.ll_main.setVisibility(View.VISIBLE);
			final InterviewsQuestionAndReply item = list.get(position);
			holder.txt_name.setText(item.getRealName());
			// Empty or null question and reply texts hide their TextViews instead of leaving blank
			// space.
			if(item.getQuestionContent()!=null && !"".equals(item.getQuestionContent())){
				holder.txt_content.setVisibility(View.VISIBLE);
				holder.txt_content.setText(item.getQuestionContent());
			}else{
				holder.txt_content.setVisibility(View.GONE);
			}	 	
			holder.txt_time.setText(item.getCreateTime());
			holder.btn_answer.setText("回答(" + item.getReplyCount() + ")");
			if(item.getReplyContent()!=null && !"".equals(item.getReplyContent())){
				holder.txt_content_a.setVisibility(View.VISIBLE);
				holder.txt_content_a.setText(item.getReplyContent());
			}else{
				holder.txt_content_a.setVisibility(View.GONE);
			}
			holder.txt_name_a.setText(item.getReplyName());
			holder.txt_time_a.setText(item.getReplyDate());
			// Clickable children in a ListView row that can take focus keep the row itself from
			// receiving item clicks, so these controls are made non-focusable.
			holder.img_answer.setFocusable(false);
			holder.img_question.setFocusable(false);
			holder.img_interviews.setFocusable(false);
			holder.img_interviews_a.setFocusable(false);
			holder.btn_answer.setFocusable(false);
			// Askers of type 3 get a gender placeholder (Sex 1 gives the female image, any other
			// value gives the male image); other askers get their downloaded face image.
			if(item.getQuestionUserTypeID()==3){
				if(item.getSex()==1){
					holder.img_interviews.setImageResource(R.drawable.female);
				}else{
					holder.img_interviews.setImageResource(R.drawable.male);
				}
			}else{
				String PicPath = item.getFace();
				if (PicPath != null && !PicPath.equals("")) {
					String imgPath = GetPucUrl(PicPath);
					// The URL is stored as the view's tag so that the loader callback can find
					// this ImageView again with findViewWithTag once the download finishes.
					holder.img_interviews.setTag(imgPath);
					// loadDrawable returns a drawable right away when it has one; otherwise the
					// callback fills the view later. A cached drawable is drawn with rounded
					// corners (radius 15), while one delivered through the callback is set as it
					// arrives, without rounding.
					Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
							imgPath, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									// findViewWithTag searches the whole list and returns the
									// first view carrying this URL, so only one matching ImageView
									// is updated per callback.
									ImageView imageViewByTag = (ImageView) lv
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null
											&& !"".equals(imageViewByTag)) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									}
								}
							});
					// The cached drawable is cast to BitmapDrawable, so the loader must return
					// bitmap drawables for this step.
					if (cachedImage != null && !"".equals(cachedImage)) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						imgToRoundCorner = new ImgToRoundCorner();
						BitmapDrawable drawableToRound = new BitmapDrawable(
								imgToRoundCorner.toRoundCorner(bitmap, 15));
						holder.img_interviews.setImageDrawable(drawableToRound);
					} else {
						holder.img_interviews
								.setImageResource(R.drawable.defaultt);
					}
				} else {
					holder.img_interviews.setImageResource(R.drawable.defaultt);
				}
			}
			// The reply avatar follows the same cache-or-callback path, with the default image
			// when ReplyFace is empty.
			String PicPathA = item.getReplyFace();
			if (PicPathA != null && !PicPathA.equals("")) {
				String imgPath = GetPucUrl(PicPathA);
				holder.img_interviews_a.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& !"".equals(imageViewByTag)) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage != null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawableToRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.img_interviews_a.setImageDrawable(drawableToRound);
				} else {
					holder.img_interviews_a.setImageResource(R.drawable.defaultt);
				}
			} else {
				holder.img_interviews_a.setImageResource(R.drawable.defaultt);
			}
			// The question thumbnail is hidden when QuestionMinPic is empty; otherwise it shows
			// the image, or the add-picture placeholder until the download arrives.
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
								if (imageViewByTag != null
										&& !"".equals(imageViewByTag)) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage != null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawableToRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.img_question.setImageDrawable(drawableToRound);
				} else {
					holder.img_question.setImageResource(R.drawable.addpic);
				}
				// Tapping the thumbnail does nothing when QuestionMaxPic is empty. Otherwise it
				// loads the small image URL (imgPath) on a worker thread, then opens the
				// full-image screen with the large image's URL in "ImgPath" and the small bitmap
				// in "minImg", which is null if loading failed.
				holder.img_question.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String maxPath=item.getQuestionMaxPic();
						if(maxPath!=null && !"".equals(maxPath)){
						final String path=GetPucUrl(maxPath);
						new Thread() {
							public void run() {
								Drawable db=asyncImageLoader.
										loadImageFromUrlRoot(mcontext, imgPath);
								BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
								final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
								// startActivity is posted through the activity's handler so that
								// it runs on the main thread after the background load.
								handler.post(new Runnable() {
									public void run() {
										Intent intent=new Intent(mcontext,PatientServiceMaxImageActivity.class);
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
			// The reply thumbnail repeats the question thumbnail logic, using the ReplyMinPic and
			// ReplyMaxPic fields.
			String ImagPathA = item.getReplyMinPic();
			if (ImagPathA != null && !ImagPathA.equals("")) {
				final String imgPath = GetPucUrl(ImagPathA);
				holder.img_answer.setVisibility(View.VISIBLE);
				holder.img_answer.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& !"".equals(imageViewByTag)) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage != null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawableToRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.img_answer.setImageDrawable(drawableToRound);
				} else {
					holder.img_answer.setImageResource(R.drawable.addpic);
				}
				holder.img_answer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String maxPath=item.getReplyMaxPic();
						if(maxPath!=null && !"".equals(maxPath)){
						final String path=GetPucUrl(maxPath);
						new Thread() {
							public void run() {
								Drawable db=asyncImageLoader.
										loadImageFromUrlRoot(mcontext, imgPath);
								BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
								final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
								handler.post(new Runnable() {
									public void run() {
										Intent intent=new Intent(mcontext,PatientServiceMaxImageActivity.class);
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
				holder.img_answer.setVisibility(View.GONE);
			}
			// Opens the answer detail screen for this question, passing the question's text,
			// images, author data and the interview's Flags.
			holder.btn_answer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mcontext,InterviewsAnswerDetailActivity.class);
					intent.putExtra("MicroInterviewID", MicroInterviewID);
					intent.putExtra("questionId", item.getID());
					intent.putExtra("QuestionContent", item.getQuestionContent());
					intent.putExtra("QuestionMinPic", item.getQuestionMinPic());
					intent.putExtra("QuestionMaxPic", item.getQuestionMaxPic());
					intent.putExtra("Face", item.getFace());
					intent.putExtra("CreateTime", item.getCreateTime());
					intent.putExtra("RealName", item.getRealName());
					intent.putExtra("Flags", Flags);
					intent.putExtra("qUserType", item.getQuestionUserTypeID());
					intent.putExtra("qUserID", item.getUserID());
					startActivity(intent);
				}
			});
			holder.img_interviews.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Compared with the asker's id so that tapping one's own avatar opens the
					// settings center instead of a doctor profile.
					int userID=0;
					// guests have no user id
					if(UserID!=null){
						// Integer.parseInt throws NumberFormatException if the stored id is not a
						// decimal integer string.
						userID=Integer.parseInt(UserID);
					}
					// Type 3 askers open the user profile; any other asker opens the doctor center
					// unless the id matches the logged-in user.
					if(item.getQuestionUserTypeID()==3){
						Intent intent=new Intent(mcontext,UserAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
					}else{
						if(item.getUserID()==userID){
						Intent intent=new Intent(mcontext,SetcenterAct.class);
						startActivity(intent);
						}else{
						Intent intent=new Intent(mcontext,DoccenterAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
						}
					}
					
				}
			});
			// The reply avatar always opens the doctor center, for the replier's id.
			holder.img_interviews_a.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mcontext,DoccenterAct.class);
					intent.putExtra("UserID", item.getReplyUserID());
					startActivity(intent);
				}
			});
			}
			return view;
		}

	}

	/**
	 * Per-row view references for both the header block and the question/reply block; getView
	 * fills a new instance for every row.
	 */
	private class ViewHolder {
		TextView txt_name;
		TextView txt_time;
		TextView txt_content;
		TextView txt_name_a;
		TextView txt_content_a;
		TextView txt_time_a;
		Button btn_answer;
		ImageView img_interviews;
		ImageView img_interviews_a;
		ImageView img_answer;
		ImageView img_question;
		View rl_detail;
		View ll_tip;
		TextView txt_title;
		TextView txt_doctor;
		TextView txt_time1;
		TextView txt_state;
		TextView txt_tip;
		View ll_main;
		TextView txt_line;
		ImageView img_tip;
	}

	/**
	 * Builds a new popup on every call, fills it with the counts from rCount, and drops it below
	 * the parent view. With no counts yet it shows zeros; for example, MyQuestionCount 2 and
	 * QuestionCount 15 show "我的提问(2)" and "提问(15)".
	 */
	private void showWindow(View parent, InterviewsReturnCount rCount) {
		// Resetting to null makes the inflate branch run on every call, so the counts are re-read
		// each time the popup opens.
		popupWindow = null;
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.interviews_ing_pulldown,
					null);
			popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			btn_myQuestion = view.findViewById(R.id.btn_myQuestion);
			btn_question = view.findViewById(R.id.btn_question);
			txt_question = (TextView) view.findViewById(R.id.txt_question);
			txt_myQuestion = (TextView) view.findViewById(R.id.txt_myQuestion);
			if (rCount == null || "".equals(rCount)) {
				txt_myQuestion.setText("我的提问(0)");
				txt_question.setText("提问(0)");
			} else {
				txt_myQuestion.setText("我的提问(" + rCount.getMyQuestionCount() + ")");
				txt_question.setText("提问(" + rCount.getQuestionCount() + ")");
			}
			btn_myQuestion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InterviewsingPartakeActivity.this,
							InterviewsMyQuestionDetailActivity.class);
					intent.putExtra("MicroInterviewID", MicroInterviewID);
					intent.putExtra("Flags", Flags);
					startActivity(intent);
					// Each entry starts its list screen with the interview id and Flags, then
					// dismisses the popup, which in turn resets the title arrow.
					popupWindow.dismiss();
				}
			});
			btn_question.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InterviewsingPartakeActivity.this,
							InterviewsQuestionDetailActivity.class);
					intent.putExtra("MicroInterviewID", MicroInterviewID);
					intent.putExtra("Flags", Flags);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
		}

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A PopupWindow needs a background drawable for outside touches to dismiss it; the empty
		// BitmapDrawable only supplies that.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(parent, 0, 0);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				img.setBackgroundResource(R.drawable.sanjiao_xia);
			}
		});
	}

	/**
	 * Waits 2 seconds, refetches page 1 on a worker thread, then on the main thread replaces the
	 * list, resets pageIndex, and installs a new adapter.
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
								// The old list is cleared before the field is replaced, so the old
								// adapter, which still holds it, shows no stale rows until the new
								// adapter is set.
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new InterviewsQuestionAdapter(
										InterviewsingPartakeActivity.this, list);
								lv.setAdapter(adapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	/**
	 * After a 2-second delay, increments pageIndex on the main thread and fetches that page in the
	 * background. On the main thread the results are appended; an empty or failed page appends
	 * nothing, but pageIndex stays advanced.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
				new Thread() {
					public void run() {
						final List<InterviewsQuestionAndReply> tempList = getInterviewsQuestion(pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								// Appending to the shared list object lets the existing adapter
								// show the new rows after notifyDataSetChanged.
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
	 * Ends both list animations and stamps the refresh time, in a pattern such as "…日  14:05". The
	 * load-more footer is shown only when the list has at least 6 items: 0 to 5 items hide it and
	 * 6 or more show it.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else if (list.size() < 6) {
			lv.mFooterView.hide();
		} else {
			lv.mFooterView.show();
		}
	}

	/**
	 * Runs on the main thread after an onRestart reload. It dismisses the loading dialog, sets the
	 * footer by the same 6-item threshold as onLoad, and installs a new adapter over the reloaded
	 * list.
	 */
	private Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsingPartakeActivity.this, list);
				lv.setAdapter(adapter);
				// The pull and load-more listener is only registered here and in runnable, so
				// onRefresh and onLoadMore can fire only after a load has been delivered.
				lv.setXListViewListener(InterviewsingPartakeActivity.this);
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsingPartakeActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingPartakeActivity.this);
			}
		}
	};
	/**
	 * Main-thread handler for the first load started in initControll; it does the same work as
	 * reloadRunnable, including showing "no data" for an empty result.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsingPartakeActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingPartakeActivity.this);
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsingPartakeActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingPartakeActivity.this);
			}
		}
	};
	/**
	 * Root of the most recently inflated popup layout, reassigned by each showWindow call.
	 */
	private View view;
	/**
	 * Page last requested by onLoadMore; reset to 1 by onRefresh and by the onRestart reload, and
	 * read by the load-more worker thread after it is incremented.
	 */
	private int pageIndex = 1;

}
