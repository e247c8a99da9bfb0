/*
 * Shows the questions posted under one micro interview, whose id, title, image and isNaming value
 * arrive as Intent extras, and fetches them page by page from a REST endpoint. initControll reads
 * the extras and starts a worker thread that fetches page 1, then posts `runnable` to the
 * UI-thread handler, which builds a new InterviewsQuestionAdapter. MyListView's pull-to-refresh
 * and load-more callbacks either refetch page 1 or append the next page after a 2000 ms delay;
 * they share the `list` and `pageIndex` fields. Long-pressing a row records its question and index
 * so the context-menu delete can call the delete endpoint, drop the row and reload page 1. Row 0
 * of the adapter also carries a header with the interview image and the question count from
 * `returnCount`.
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
 * 小访谈的提问详情页
 */
public class InterviewsSoonCreateActivity extends BaseActivity implements
		MyListView.IXListViewListener {

	/**
	 * Context menu item ids; onContextItemSelected acts only on CONTEXT_MENU_DEL, so choosing
	 * cancel just closes the menu.
	 */
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;

	private MyListView lv;
	private InterviewsQuestionAdapter adapter;
	/**
	 * Shared by the adapter, delete, refresh and load-more paths; some of these replace the
	 * reference while others mutate it, so a replacement must be followed by a new adapter.
	 */
	private List<InterviewsQuestion> list;

	private ImageView img;
	private ImgToRoundCorner imgToRoundCorner;
	private Button btnTopMore;

	private String UserID;// 用户id
	private int MicroInterviewID;// 小访谈ID
	private String MicroInterviewTitle;// 小访谈标题
	/**
	 * Intent default is 5, which is neither 0 nor 1, so a missing extra hides the header image.
	 */
	private int isNaming;// 为1时显示小访谈图片
	private Bitmap smallPic;// 小访谈图片
	/**
	 * Replaced by getInterviewsQuestion only when ReturnData holds a non-empty returnCount object,
	 * otherwise it keeps its last value; row 0 of the adapter reads it.
	 */
	private InterviewsReturnCount returnCount;// 返回多少条提问
	private InterviewsQuestion interviewsQuestion;// 点击对象，里面存的是对应的提问对象
	/**
	 * Set to one less than the list-view position in the long-click listener, and used as the
	 * index into `list` when a delete succeeds.
	 */
	private int mPosition;// 长按项在列表中的下标
	/**
	 * Created on the UI thread in initControll, so Runnables posted from worker threads run on the
	 * UI thread.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_detail);
		// Must run first, because registerForContextMenu and initClick use lv and btnTopMore,
		// which are assigned inside it.
		initControll();
		registerForContextMenu(lv);
		initClick();
	}

	// 上下文菜单操作
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:// 删除提问
			// Null when no row has been long-pressed yet, or when the pressed row has no data; the
			// delete is then skipped.
			if (interviewsQuestion == null) {
				break;
			}
			deleteMsg(interviewsQuestion.getID());
			break;

		default:
			break;
		}
		return true;
	}

	// 上下文菜单显示
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	private void initControll() {

		Intent intent = getIntent();
		smallPic = intent.getParcelableExtra("smallPic");
		isNaming = intent.getIntExtra("isNaming", 5);
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		MicroInterviewTitle = intent.getStringExtra("MicroInterviewTitle");
		list = new ArrayList<InterviewsQuestion>();

		setText(R.id.topMenuTitle, MicroInterviewTitle);
		setText(R.id.btnTopMore, "详细介绍");
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		// isLogin and info come from BaseActivity; when not logged in, UserID stays null and
		// deleteMsg sends it as is.
		if (isLogin) {
			UserID = info.getId();
		}
		setClickBackListener(R.id.btn_back);

		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		img.setVisibility(View.GONE);

		handler = new Handler();
		showLoading("提示", "正在加载中！");
		// Runs the network fetch off the UI thread; `list` is only read by `runnable` after
		// handler.post, so the UI sees the finished list.
		new Thread() {

			@Override
			public void run() {
				super.run();
				list = getInterviewsQuestion(1);
				handler.post(runnable);
			}

		}.start();

		// Created here on the UI thread before any refresh callback can fire, since the list
		// listener is only attached later inside `runnable`.
		mHandler = new Handler();
	}

	// 数据控件初始化完之后运行该代码
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			pdDialog.dismiss();
			// With 0 items the footer is hidden and an empty adapter is still set. The listener is
			// attached in both branches so pull-to-refresh keeps working.
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsSoonCreateActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsSoonCreateActivity.this);
			} else {
				// The footer shows only from 6 items up: 5 items hide it, 6 show it.
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsSoonCreateActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsSoonCreateActivity.this);
			}

		}
	};

	private void initClick() {

		// 详情介绍
		btnTopMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(InterviewsSoonCreateActivity.this,
						InterviewsIntroduceActivity.class);
				intent.putExtra("MicroInterviewID", MicroInterviewID);
				startActivity(intent);
			}
		});

		// 长按时对应数据对象
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's getItem returns null for the empty-list placeholder row, which
				// leaves interviewsQuestion null so a delete does nothing.
				interviewsQuestion = (InterviewsQuestion) lv
						.getItemAtPosition(position);
				mPosition = position - 1;
				// Returning false lets the long press go on to open the context menu registered in
				// onCreate.
				return false;
			}
		});
	}

	// 获得问题
	private List<InterviewsQuestion> getInterviewsQuestion(int pageIndex) {

		List<InterviewsQuestion> list = new ArrayList<InterviewsQuestion>();

		HKRestClient client = new HKRestClient();
		// qtype is fixed at 1; pageIndex is 1-based as passed by the callers.
		String Url = "MicroInterviewServices/GetMicroIinterViewDetailAndQuestion?microInterId="
				+ MicroInterviewID + "&qtype=" + 1 + "&pageIndex=" + pageIndex;

		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			// A missing key or malformed JSON throws into the catch below, so the method returns
			// whatever items were already added, which is an empty list if the failure came before
			// the loop.
			boolean IsSuccess = false;

			if (jObject != null && !"".equals(jObject)) {

				IsSuccess = jObject.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");

				// 获取出相对应的统计数据
				JSONObject objectC = object.getJSONObject("returnCount");
				// getJSONObject throws when returnCount is absent, which aborts the whole parse;
				// an empty object leaves the previous returnCount in place.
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
				// Every element must carry every key read below; getString and getInt throw on a
				// missing key, and the catch then returns only the items parsed before it.
				JSONArray array = object.getJSONArray("MicroIinterViewQuestion");
				int arrayLength = array.length();

				if (arrayLength > 0) {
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
						// 设置QuestionMaxPic 大图
						item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
						// 设置QuestionMinPic 小图
						item.setQuestionMinPic(obj.getString("QuestionMinPic"));
						// 添加字段用于区分是听众还是医生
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

	// 每个对象信息
	private class ViewHolder {
		TextView txt_name;
		TextView txt_time;
		TextView txt_content;
		TextView txt_tip;// 用于显示多少提问小箭头
		ImageView img_interviews;
		ImageView img_question;
		ImageView img_tip;// 提问中图片
		Button btn_answer;
		View ll_tip;
		View rl_detail;
		View ll_main;
		TextView txt_line;
	}

	/**
	 * Keeps the list reference passed at construction, so in-place changes need only
	 * notifyDataSetChanged, while replacing the activity's `list` field needs a new adapter.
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

			// An empty list still reports one row so the row-0 header can render; for example 0
			// items gives 1 row and 3 items gives 3 rows.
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
			holder.txt_tip = (TextView) view.findViewById(R.id.txt_tip);
			holder.ll_tip = view.findViewById(R.id.ll_tip);
			holder.rl_detail = view.findViewById(R.id.rl_detail);
			holder.ll_main = view.findViewById(R.id.ll_main);
			holder.txt_line = (TextView) view.findViewById(R.id.txt_line);
			holder.img_tip = (ImageView) view.findViewById(R.id.img_tip);
			view.setTag(holder);

			// 辅助信息
			if (position == 0) {
				// 显示或隐藏图片
				if (isNaming == 0) {
					// Only row 0 carries the header: isNaming 1 shows smallPic or a default
					// drawable, and 0 or any other value hides the image.
					holder.img_tip.setVisibility(View.GONE);
				} else if (isNaming == 1) {
					holder.img_tip.setVisibility(View.VISIBLE);
					if (smallPic != null && !"".equals(smallPic)) {
						holder.img_tip.setImageBitmap(smallPic);
					} else {
						holder.img_tip
								.setImageResource(R.drawable.ysindex00);
					}

				} else {
					holder.img_tip.setVisibility(View.GONE);
				}
				// On row 0 the tip bar is shown and the detail block hidden; the other rows keep
				// their layout defaults.
				holder.ll_tip.setVisibility(View.VISIBLE);
				holder.rl_detail.setVisibility(View.GONE);

				if (list != null && !"".equals(list) && list.size() > 0) {
					holder.txt_tip.setVisibility(View.VISIBLE);
				} else {
					holder.txt_tip.setVisibility(View.GONE);
				}

				// Overrides the visibility set just above: with returnCount present, for example
				// QuestionCount 12, the text "提问(12)" is shown even when the list is empty;
				// without it the tip is hidden.
				if (returnCount != null && !"".equals(returnCount)) {
					holder.txt_tip.setVisibility(View.VISIBLE);
					holder.txt_tip.setText("提问("
							+ returnCount.getQuestionCount() + ")");
				} else {
					holder.txt_tip.setVisibility(View.GONE);
					holder.txt_tip.setText("提问(0)");
				}
			}
			// For the placeholder row of an empty list, the question body and divider are hidden,
			// leaving only the header.
			if (list.size() == 0) {
				holder.ll_main.setVisibility(View.GONE);
				holder.txt_line.setVisibility(View.GONE);
			} else {
				holder.ll_main.setVisibility(View.VISIBLE);
				holder.txt_line.setVisibility(View.VISIBLE);
				// position indexes `list` directly, so row 0 is both the header and the first
				// question.
				final InterviewsQuestion item = list.get(position);
				holder.btn_answer.setVisibility(View.GONE);

				holder.txt_name.setText(item.getRealName());

				if (item.getQuestionContent() != null
						&& !"".equals(item.getQuestionContent())) {
					holder.txt_content.setVisibility(View.VISIBLE);
					holder.txt_content.setText(item.getQuestionContent());
				} else {
					holder.txt_content.setVisibility(View.GONE);
				}

				holder.txt_time.setText(item.getCreateTime());
				holder.img_question.setFocusable(false);// 使之失去焦点
				holder.img_interviews.setFocusable(false);// 使之失去焦点

				final String ImagPath = item.getQuestionMinPic();// 获得服务器的图片
				if (ImagPath != null && !ImagPath.equals("")) {
					// 获取对应的整个路径地址
					final String imgPath = GetPucUrl(ImagPath);
					holder.img_question.setVisibility(View.VISIBLE);
					// The URL tag lets the async callback find this ImageView through
					// findViewWithTag; if no view in lv carries the tag any more, the lookup
					// returns null and the image is not set.
					holder.img_question.setTag(imgPath);
					// A non-null return is drawn at once with corners rounded at radius 15; on
					// null, addpic is shown and the callback later sets the drawable as delivered,
					// without rounding.
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							mcontext, imgPath, new AsyncImageLoader.ImageCallback() {

								@Override
								public void imageLoaded(
										Drawable imageDrawable, String imageUrl) {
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
						// 获得Drawable对象
						BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
						// 获得Bitmap对象
						Bitmap bitmap = bitmapDrawable.getBitmap();
						imgToRoundCorner = new ImgToRoundCorner();
						// 对图片四个角进行处理
						BitmapDrawable drawableToRound = new BitmapDrawable(
								imgToRoundCorner.toRoundCorner(bitmap, 15));
						holder.img_question.setImageDrawable(drawableToRound);
					} else {
						holder.img_question.setImageResource(R.drawable.addpic);
					}

					holder.img_question.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 获得大图片地址
							String maxPath = item.getQuestionMaxPic();
							if (maxPath != null && !"".equals(maxPath)) {
								// 根据路径得到完整的路径
								final String path = GetPucUrl(maxPath);
								// The image is fetched on a worker thread, and the activity start
								// is posted to `handler` so it runs on the UI thread. It passes
								// the full-size path and the bitmap fetched from imgPath, which is
								// null if the load returned nothing.
								new Thread() {
									public void run() {
										Drawable db = asyncImageLoader
												.loadImageFromUrlRoot(mcontext, imgPath);
										BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
										// 获得Bitmap对象
										final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
										handler.post(new Runnable() {
											public void run() {
												// 跳转到新界面显示图片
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

				// Type 3 gets a sex-based stock avatar, where 1 is female and any other value
				// male; every other type loads the Face image the same way as the question
				// thumbnail.
				if (item.getQuestionUserTypeID() == 3) {// 判断是听众还是医生
					if (item.getSex() == 1) {// 听众为女，1为女
						holder.img_interviews.setImageResource(R.drawable.female);
					} else {
						holder.img_interviews.setImageResource(R.drawable.male);
					}

				} else {
					// 设置医生头像
					// 根据路径判断是否有图片
					final String PicPath = item.getFace();
					if (PicPath != null && !PicPath.equals("")) {
						// 获取对应的整个路径地址
						String imgPath = GetPucUrl(PicPath);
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
						if (cachedImage != null && !"".equals(cachedImage)) {
							BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
							// 获得Bitmap对象
							Bitmap bitmap = bitmapDrawable.getBitmap();
							imgToRoundCorner = new ImgToRoundCorner();
							// 对图片四个角进行处理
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

				// Opens UserAct for type 3 and DoccenterAct otherwise, passing the int UserID in
				// both cases.
				holder.img_interviews.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.getQuestionUserTypeID() == 3) {
							Intent intent = new Intent(mcontext, UserAct.class);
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

	/**
	 * 删除回复或者提问
	 */
	private void deleteMsg(final int QuestionId) {
		// Sends Deltype 1 with ReplyID 0 on a worker thread. A message always reaches
		// handler_deleteMsg, even after a JSONException, carrying IsSuccess false and the default
		// message.
		new Thread() {
			public void run() {
				boolean IsSuccess = false;
				String ReturnMessage = "操作失败！";

				try {
					JSONStringer vehicle = new JSONStringer().object().key("condition").object()
							.key("UserID").value(UserID).key("MicroInterviewID")
							.value(MicroInterviewID).key("QuestionId")
							.value(QuestionId).key("ReplyID").value(0).key("Deltype")
							.value(1).endObject().endObject();

					JSONObject res = jsonHelper.postLoading(
							"MicroInterviewServices/DeleteMicroIinterviewQuestionorReply",
							vehicle.toString());

					if (res != null && !"".equals(res)) {
						IsSuccess = res.getBoolean("IsSuccess");
						String rm = res.getString("ReturnMessage");
						// The server's message replaces the default only when it is non-empty.
						if (rm != null && !"".equals(rm)) {
							ReturnMessage = rm;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// handler_deleteMsg is created when the activity is constructed on the main
				// thread, so handleMessage runs on the UI thread.
				Message msg = handler_deleteMsg.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putBoolean("IsSuccess", IsSuccess);
				bundle.putString("ReturnMessage", ReturnMessage);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}.start();
	}

	private Handler handler_deleteMsg = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				// After the local removal the whole list is cleared and page 1 is fetched again.
				// The reply then builds a new adapter exactly as `runnable` does and resets
				// pageIndex to 1, so the next load-more asks for page 2.
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int count = list.size();
					list.clear();
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}

					new Thread() {
						public void run() {
							// 再请求一次
							final List<InterviewsQuestion> data = getInterviewsQuestion(1);
							handler_deleteMsg.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if (list.size() == 0) {// 如果集合长度为0
										lv.mFooterView.hide();
										MessShow("没有数据！");
										adapter = new InterviewsQuestionAdapter(
												InterviewsSoonCreateActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsSoonCreateActivity.this);
									} else {
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsQuestionAdapter(
												InterviewsSoonCreateActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsSoonCreateActivity.this);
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
		};
	};

	private Handler mHandler;

	@Override
	public void onRefresh() {
		// The refetch starts after a 2000 ms delay on a worker thread started by the posted
		// Runnable.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
								// A new adapter is required because `list` is replaced and the old
								// adapter still holds the previous reference. onLoad then stops
								// both indicators and resets the footer.
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new InterviewsQuestionAdapter(
										InterviewsSoonCreateActivity.this, list);
								lv.setAdapter(adapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	// 显示分页数量
	private int pageIndex = 1;

	@Override
	public void onLoadMore() {
		// pageIndex is incremented on the UI thread before the worker reads it, so after the first
		// load this requests page 2. The page is appended in place, so notifying the existing
		// adapter is enough. A failed fetch appends nothing but pageIndex stays advanced.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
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

	private SimpleDateFormat format;

	private void onLoad() {
		// Built anew on every call; the formatted time becomes the list's last-refresh label.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);

		// Uses the same 6-item rule on the total size, so after load-more grows the list to 12 the
		// footer stays shown even if the last page came back empty.
		if (list.size() == 0) {// 如果集合长度为0
			lv.mFooterView.hide();

		} else {
			if (list.size() < 6) {
				lv.mFooterView.hide();
			} else {
				lv.mFooterView.show();
			}
		}

	}
}
