/*
 * Shows the questions asked in one micro-interview as a pull-to-refresh list, fetching pages from
 * the server on worker threads and posting each result back through Handlers to rebuild or extend
 * the adapter. Row 0 also shows a summary header with the answered and unanswered counts, which
 * each fetch stores in returnCount as a side effect. A long press records the pressed question and
 * position, and the context menu's delete item sends a delete request whose reply reloads page 1.
 * onRefresh and onLoadMore come from MyListView's listener, and onLoad resets the list's refresh
 * and footer state after each of them.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.entity.InterviewsQuestion;
import com.hk515.entity.InterviewsReturnCount;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Registered as the list's XListViewListener every time an adapter is rebuilt after a full load,
 * so pull-down calls onRefresh and the footer calls onLoadMore.
 */
public class InterviewsingCreateActivity extends BaseActivity implements
		MyListView.IXListViewListener {

	private MyListView lv; // 提问列表
	/**
	 * Page most recently fetched; page-1 reloads reset it to 1, and onLoadMore raises it by one
	 * before its fetch, so the pages that follow are 2, 3 and so on.
	 */
	private int pageIndex = 1;
	private InterviewsQuestionAdapter adapter;
	/**
	 * Replaced as a whole by worker threads and posted runnables; each adapter built here keeps a
	 * reference to whichever list was current when it was made.
	 */
	private List<InterviewsQuestion> list;
	private Handler handler;
	/**
	 * Overwritten by every successful fetch whose returnCount object is non-empty; the header in
	 * row 0 reads it when drawn and falls back to zero counts while it is null.
	 */
	private InterviewsReturnCount returnCount;
	private Bitmap smallPic;
	/**
	 * Taken from the intent with a default of 5; only the value 1 shows img_tip, so a missing
	 * extra hides it just as 0 does.
	 */
	private int isNaming;
	private ImageView img;
	private String MicroInterviewTitle;
	private int MicroInterviewID;
	private String UserID;
	private Handler mHandler;
	private SimpleDateFormat format;
	private ImgToRoundCorner imgToRoundCorner;
	private Button btnTopMore;
	private InterviewsQuestion interviewsQuestion;
	/**
	 * Data index of the long-pressed row, set together with interviewsQuestion and read when the
	 * delete reply arrives.
	 */
	private int mPosition;
	/**
	 * Receives the Bundle that deleteMsg's worker always sends; on failure it only shows the
	 * message, and on success it drops the row, then refetches page 1 and rebuilds the adapter.
	 */
	private Handler handler_deleteMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
				// The row just removed is followed by clearing the whole list, so the screen stays
				// empty until the fresh page 1 replaces it.
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int count = list.size();
					list.clear();
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}
					// The fetch blocks on the network, so it runs here and posts the result back
					// through this same handler before list, pageIndex and the adapter are
					// touched.
					new Thread() {
						public void run() {
							final List<InterviewsQuestion> data = getInterviewsQuestion(1);
							handler_deleteMsg.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex=1;
									if (list.size() == 0) {
										lv.mFooterView.hide();

										MessShow("没有数据！");
										adapter = new InterviewsQuestionAdapter(
												InterviewsingCreateActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsingCreateActivity.this);
									} else {
										// Fewer than 6 rows hides the load-more footer. The same
										// rule is used in reloadRunnable, runnable and onLoad.
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsQuestionAdapter(
												InterviewsingCreateActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsingCreateActivity.this);

									}
								}
							});
						}
					}.start();
				} else {
					MessShow("没有数据！");
				}
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	/**
	 * These ids are passed to menu.add in onCreateContextMenu and are what onContextItemSelected
	 * switches on.
	 */
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviewsing);
		initControll();
		registerForContextMenu(lv);
		initClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 判断当前是否能连接上网络
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else {
			// Returning to the activity drops the current rows and fetches page 1 again under a
			// loading dialog, so pages loaded earlier are discarded.
			if (list != null && !"".equals(list) && list.size() >= 0) {
				int count = list.size();
				list.clear();
				if (count > 0) {
					adapter.notifyDataSetChanged();
				}
				// This handler is created on the main thread, so reloadRunnable runs there after the
				// background fetch.
				handler = new Handler();
				showLoading("提示", "正在加载中！");
				new Thread() {
					@Override
					public void run() {
						super.run();
						list = getInterviewsQuestion(1);
						pageIndex=1;
						handler.post(reloadRunnable);
					}
				}.start();
				
			} else {
				MessShow("没有数据！");
			}

		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:
			// interviewsQuestion was set by the long-click listener before the menu opened; it is
			// null for the placeholder row of an empty list. Cancel has no case and just closes the
			// menu. Every item is reported as handled.
			if (interviewsQuestion == null) {
				break;
			}
			deleteMsg(interviewsQuestion.getID());

			break;

		}
		return true;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	/**
	 * Reads the interview id, title, picture and isNaming from the intent before starting the
	 * first page load, because the URL and header row depend on them.
	 */
	private void initControll() {
		Intent intent = getIntent();
		smallPic = intent.getParcelableExtra("smallPic");
		isNaming = intent.getIntExtra("isNaming", 5);
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		MicroInterviewTitle = intent.getStringExtra("MicroInterviewTitle");
		list = new ArrayList<InterviewsQuestion>();
		setText(R.id.topMenuTitle, MicroInterviewTitle);
		setText(R.id.btnTopMore, "详细介绍");
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		// UserID stays null when no user is logged in, and deleteMsg sends it as it stands.
		if (isLogin) {
			UserID = info.getId();
		}
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		img.setVisibility(View.GONE);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		// The worker assigns the page to list, then posts runnable, which dismisses the dialog
		// shown just above and builds the adapter.
		new Thread() {
			@Override
			public void run() {
				super.run();
				list = getInterviewsQuestion(1);
				handler.post(runnable);
			}
		}.start();
		// onRefresh and onLoadMore post to this handler: after a 2000 ms delay their fetches start
		// on a worker thread, which posts the result back to it.
		mHandler = new Handler();
	}

	private void initClick() {

		btnTopMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InterviewsingCreateActivity.this,
						InterviewsIntroduceActivity.class);
				intent.putExtra("MicroInterviewID", MicroInterviewID);
				startActivity(intent);
			}
		});

		// Returning false leaves the long press unconsumed, so the context menu registered in
		// onCreate still opens after the row is recorded.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				interviewsQuestion = (InterviewsQuestion) lv
						.getItemAtPosition(arg2);
				// 列表带有头部视图，位置减一对应数据下标
				mPosition = arg2 - 1;
				return false;
			}
		});
	}

	/**
	 * reloadRunnable follows the reload in onRestart and runnable follows the first load. Both
	 * close the loading dialog and rebuild the adapter, even for an empty list, so the summary row
	 * still shows.
	 */
	private Runnable reloadRunnable = new Runnable() {

		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();

				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsingCreateActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingCreateActivity.this);
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsingCreateActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingCreateActivity.this);

			}
		}
	};
	/**
	 * Same steps as reloadRunnable, run after the initial load that initControll starts.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();

				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsingCreateActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingCreateActivity.this);
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsingCreateActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingCreateActivity.this);

			}
		}
	};

	/**
	 * Blocking fetch of one page, called only from worker threads. The local list shadows the
	 * field, so the caller decides where the result goes. It returns an empty list when IsSuccess
	 * is false, when the question array is empty, or when an exception comes before any row; rows
	 * parsed before a later failure are kept.
	 */
	private List<InterviewsQuestion> getInterviewsQuestion(int pageIndex) {
		boolean IsSuccess = false;
		List<InterviewsQuestion> list = new ArrayList<InterviewsQuestion>();
		HKRestClient client = new HKRestClient();
		// The interview id and the page number are appended as query parameters, for example
		// microInterId=12 and pageIndex=2 for the second page of interview 12.
		String Url = "MicroInterviewServices/GetMicroIinterViewDetailAndQuestion?microInterId="
				+ MicroInterviewID + "&qtype=2&pageIndex=" + pageIndex;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");
				// The counts are stored only when this object has at least one key; otherwise the
				// previous returnCount stays as it was.
				JSONObject objectC = object.getJSONObject("returnCount");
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
				JSONArray array = object.getJSONArray("MicroIinterViewQuestion");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					// Each key is read with getInt or getString, which throw JSONException when
					// the key is missing, so one incomplete entry ends the loop and only the rows
					// before it are returned.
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
						item.setQuestionUserTypeID(obj
								.getInt("QuestionUserTypeID"));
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
	 * Runs on a worker thread, then always posts the result to handler_deleteMsg. ReturnMessage
	 * keeps the default failure text unless the server sends a non-empty one.
	 */
	private void deleteMsg(final int QuestionId) {
		// The request body is a single object whose condition object carries UserID,
		// MicroInterviewID, QuestionId, ReplyID 0 and Deltype 1.
		new Thread() {
			public void run() {
				JSONStringer vehicle;
				JSONObject res = null;
				boolean IsSuccess = false;
				String ReturnMessage = "操作失败！";
				try {
					vehicle = new JSONStringer()
							.object()
							.key("condition")
							.object()
							.key("UserID")
							.value(UserID)
							.key("MicroInterviewID")
							.value(MicroInterviewID)
							.key("QuestionId")
							.value(QuestionId)
							.key("ReplyID")
							.value(0)
							.key("Deltype")
							.value(1)
							.endObject().endObject();

					res = jsonHelper
							.postLoading(
									"MicroInterviewServices/DeleteMicroIinterviewQuestionorReply",
									vehicle.toString());
					// A null response leaves IsSuccess false, so the handler receives the default
					// failure text.
					if (res != null && !"".equals(res)) {
						IsSuccess = res.getBoolean("IsSuccess");
						String rm = res.getString("ReturnMessage");
						if (rm != null && !"".equals(rm)) {
							ReturnMessage = rm;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The message is sent whether or not the request worked, so handler_deleteMsg
				// always gets a reply to show.
				Message msg = handler_deleteMsg.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putBoolean("IsSuccess", IsSuccess);
				bundle.putString("ReturnMessage", ReturnMessage);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}.start();
	}

	/**
	 * Draws one row per question, with the summary header added in row 0; it reads the activity's
	 * isNaming, smallPic, returnCount and handler.
	 */
	private class InterviewsQuestionAdapter extends BaseAdapter {
		private Context mcontext;
		private List<InterviewsQuestion> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsQuestionAdapter(Context mcontext,
				List<InterviewsQuestion> list) {
			this.mcontext = mcontext;
			this.list = list;
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			// An empty list still reports one row, the placeholder that carries the header, so 0
			// questions give 1 row and 7 questions give 7.
			return list.size() == 0 ? 1 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// 列表为空时只有一个占位行，没有对应的数据
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_ing_create, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.img_interviews = (ImageView) view
					.findViewById(R.id.img_interviews);
			holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
			holder.img_question = (ImageView) view
					.findViewById(R.id.img_question);
			holder.ll_answer = view.findViewById(R.id.ll_answer);
			holder.ll_tip = view.findViewById(R.id.ll_tip);
			holder.btn_answered = (Button) view.findViewById(R.id.btn_answered);
			holder.btn_unanswered = (Button) view
					.findViewById(R.id.btn_unanswered);
			holder.ll_main = view.findViewById(R.id.ll_main);
			holder.img_tip = (ImageView) view.findViewById(R.id.img_tip);
			view.setTag(holder);
			// Only row 0 fills the header: the picture rule from isNaming, the two counts, and the
			// answered button.
			if (position == 0) {
				if (isNaming == 0) {
					holder.img_tip.setVisibility(View.GONE);
				} else if (isNaming == 1) {
					holder.img_tip.setVisibility(View.VISIBLE);
					if (smallPic != null && !"".equals(smallPic)) {
						holder.img_tip.setImageBitmap(smallPic);
					} else {
						holder.img_tip.setImageResource(R.drawable.ysindex00);
					}
				} else {
					holder.img_tip.setVisibility(View.GONE);
				}
				holder.ll_tip.setVisibility(View.VISIBLE);
				if (returnCount != null && !"".equals(returnCount)) {
					holder.btn_unanswered.setText("未回答("
							+ returnCount.getQuestionCount() + ")");
					holder.btn_answered.setText("已回答("
							+ returnCount.getReplyQuestionCount() + ")");
				} else {
					holder.btn_unanswered.setText("未回答(0)");
					holder.btn_answered.setText("已回答(0)");
				}

				// Opens the answered-questions screen with the same id, title, isNaming and
				// picture, and finishes this screen.
				holder.btn_answered.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								InterviewsingCreateActivity.this,
								InterviewsingAnsweredActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						intent.putExtra("MicroInterviewTitle",
								MicroInterviewTitle);
						intent.putExtra("isNaming", isNaming);
						intent.putExtra("smallPic", smallPic);
						startActivity(intent);
						finish();
					}
				});

			}

			// With no questions only the header part of the placeholder row is shown, since there
			// is no item to bind.
			if (list.size() == 0) {
				holder.ll_main.setVisibility(View.GONE);
			} else {
				holder.ll_main.setVisibility(View.VISIBLE);
				final InterviewsQuestion item = list.get(position);
				holder.ll_answer.setVisibility(View.GONE);
				holder.txt_name.setText(item.getRealName());
				if (item.getQuestionContent() != null
						&& !"".equals(item.getQuestionContent())) {
					holder.txt_content.setVisibility(View.VISIBLE);
					holder.txt_content.setText(item.getQuestionContent());
				} else {
					holder.txt_content.setVisibility(View.GONE);
				}

				holder.txt_time.setText(item.getCreateTime());

				holder.btn_answer.setFocusable(false);
				holder.img_question.setFocusable(false);
				holder.img_interviews.setFocusable(false);
				// Askers of user type 3 get a gender icon, where Sex 1 gives female and any other
				// value male; others get their face image, loaded by URL.
				if (item.getQuestionUserTypeID() == 3) {
					if (item.getSex() == 1) {
						holder.img_interviews.setImageResource(R.drawable.female);
					} else {
						holder.img_interviews.setImageResource(R.drawable.male);
					}
				} else {
					String PicPath = item.getFace();
					if (PicPath != null && !PicPath.equals("")) {
						String imgPath = GetPucUrl(PicPath);
						// Tagging the view with the URL lets the load callback find the view again
						// with findViewWithTag; if no view holds that tag, the callback changes
						// nothing.
						holder.img_interviews.setTag(imgPath);
						Drawable cachedImage = asyncImageLoader.loadDrawable(
								mcontext, imgPath, new AsyncImageLoader.ImageCallback() {

									@Override
									public void imageLoaded(
											Drawable imageDrawable,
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
						// A drawable returned at once is shown with corners rounded at radius 15;
						// a null return shows the default picture until the callback sets the
						// loaded one.
						if (cachedImage != null && !"".equals(cachedImage)) {
							BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
							Bitmap bitmap = bitmapDrawable.getBitmap();
							imgToRoundCorner = new ImgToRoundCorner();
							BitmapDrawable drawableToRound = new BitmapDrawable(
									imgToRoundCorner.toRoundCorner(bitmap, 15));
							holder.img_interviews
									.setImageDrawable(drawableToRound);
						} else {
							holder.img_interviews
									.setImageResource(R.drawable.defaultt);
						}
					} else {
						holder.img_interviews
								.setImageResource(R.drawable.defaultt);
					}
				}
				String ImagPath = item.getQuestionMinPic();
				if (ImagPath != null && !ImagPath.equals("")) {
					final String imgPath = GetPucUrl(ImagPath);
					holder.img_question.setVisibility(View.VISIBLE);
					holder.img_question.setTag(imgPath);
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							mcontext, imgPath, new AsyncImageLoader.ImageCallback() {

								@Override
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

					// Loads the small picture on a worker thread, then posts to the main-thread
					// handler to open the full-size viewer with the large picture's URL and that
					// bitmap, which may be null.
					holder.img_question.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String maxPath = item.getQuestionMaxPic();
							if (maxPath != null && !"".equals(maxPath)) {
								final String path = GetPucUrl(maxPath);
								new Thread() {
									public void run() {
										Drawable db = asyncImageLoader
												.loadImageFromUrlRoot(mcontext, imgPath);
										BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
										final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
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
				// Opens the answer screen for this question's id in the current interview.
				holder.btn_answer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mcontext,
								InterviewsAnswerActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						intent.putExtra("MicroIinterviewQuestionID",
								item.getID());
						startActivity(intent);
					}
				});
				// Uses the same user-type rule as the avatar: type 3 opens UserAct and any other
				// type opens DoccenterAct, both passed the asker's UserID.
				holder.img_interviews.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.getQuestionUserTypeID() == 3) {
							Intent intent = new Intent(mcontext,
									UserAct.class);
							intent.putExtra("UserID", item.getUserID());
							startActivity(intent);
						} else {
							Intent intent = new Intent(mcontext,
									DoccenterAct.class);
							intent.putExtra("UserID", item.getUserID());
							startActivity(intent);
						}

					}
				});
			}
			return view;
		}

	}

	private class ViewHolder {
		TextView txt_name, txt_time, txt_content;// 用户名，时间，提问内容
		Button btn_answer;
		Button btn_unanswered, btn_answered;// 未回答，已回答
		ImageView img_interviews, img_question;// 用户头像，提问图片
		View ll_answer, ll_tip, ll_main;// 我要回答，顶部提示文字，主要内容
		ImageView img_tip;
	}

	@Override
	public void onRefresh() {
		// Waits 2000 ms, fetches page 1 on a worker thread, then on the main thread replaces the
		// list, resets pageIndex, builds a new adapter and calls onLoad.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex=1;
								adapter = new InterviewsQuestionAdapter(
										InterviewsingCreateActivity.this, list);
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
		// Waits 2000 ms, then fetches the next page and appends it; a page that comes back empty
		// appends nothing and only resets the footer through onLoad.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The increment runs on the main thread before the worker starts, so the worker
				// reads the new value: after page 1, this fetches page 2.
				pageIndex=pageIndex+1;
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> tempList = getInterviewsQuestion(pageIndex);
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

	/**
	 * Ends both the refresh and the load-more indicators, stamps the current time as the refresh
	 * time, and applies the footer rule: 0 to 5 rows hide the footer and 6 or more show it.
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

}
