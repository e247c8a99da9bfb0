/*
 * Shows the answered-questions tab of one ongoing micro interview as a paged, pull-to-refresh list
 * of questions with their replies, and lets the doctor delete a question or a reply. Each load
 * runs getInterviewsQuestion on a worker thread, which fetches one page, parses it and records the
 * tab counts in returnCount. A Runnable posted to a main-thread Handler then builds a new
 * InterviewsQuestionAdapter over the shared list field. Row 0 of the adapter also carries the
 * answered/unanswered tabs, so an empty result still shows one row. Deletions post a JSON request
 * off the main thread, report back through a Handler message, and on success reload page 1.
 */
package com.hk515.doctor.workstation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.AsyncImageLoader.ImageCallback;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.common.MyListView.IXListViewListener;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * @类描述：进行中微访谈问答列表
 */
public class InterviewsingAnsweredActivity extends BaseActivity implements
		IXListViewListener {

	/**
	 * Created on the main thread in initControll and again in onRestart; worker threads post their
	 * results to it, including the full-size image clicks.
	 */
	private Handler handler;
	/**
	 * Main-thread handler that delays the pull-to-refresh and load-more work by 2000 ms and
	 * receives their results from the worker threads.
	 */
	private Handler mHandler;
	private Button btnTopMore;
	private MyListView lv;
	private ImageView img;
	/**
	 * Rows currently shown; page-1 loads replace the reference, and load-more appends with addAll,
	 * so a new adapter must be built whenever the reference changes.
	 */
	private List<InterviewsQuestionAndReply> list;
	/**
	 * Defaults to 0 when the starting intent lacks the extra; it goes into every request URL and
	 * both delete bodies.
	 */
	private int MicroInterviewID;
	private String MicroInterviewTitle;
	/**
	 * Tab counts from the last response whose count object was non-empty; it stays null until
	 * then, and row 0 shows zero counts meanwhile.
	 */
	private InterviewsReturnCount returnCount;
	/**
	 * Last page requested; onLoadMore raises it before fetching, and page-1 reloads set it back to
	 * 1.
	 */
	private int pageIndex = 1;
	/**
	 * Read from the intent with a default of 5; only the value 1 makes row 0 show the tip image.
	 */
	private int isNaming;
	private ImgToRoundCorner imgToRoundCorner;
	private Bitmap smallPic;
	private SimpleDateFormat format;
	/**
	 * Data index of the long-pressed row, one less than its list view position; handler_deleteMsg
	 * removes that index on success.
	 */
	private int mPosition;
	/**
	 * Row picked by the latest long press, or null when the press landed on the empty-list
	 * placeholder row.
	 */
	private InterviewsQuestionAndReply interviewsQuestionAndReply;
	/**
	 * Set only when the user is logged in, otherwise null; sent as-is in both delete requests.
	 */
	private String UserID;

	/**
	 * registerForContextMenu needs lv, so it must follow initControll; initClick then adds the
	 * long-press listener that records which row the menu will act on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviewsing);
		initControll();
		registerForContextMenu(lv);
		initClick();
	}

	/**
	 * Reloads page 1 whenever the screen comes back, so answers or deletions made on the screens
	 * it opened show up. The current rows are cleared first, so the old adapter shows only its
	 * placeholder row while the worker fetches; reloadRunnable then rebuilds the adapter.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// A true result from isOffline() is handled as having no network, and nothing is
		// reloaded.
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else {
			if (list != null && !"".equals(list) && list.size() >= 0) {
				int count = list.size();
				list.clear();
				if (count > 0) {
					adapter.notifyDataSetChanged();
				}
				handler = new Handler();
				showLoading("提示", "正在加载中！");
				new Thread() {
					public void run() {
						super.run();
						list = getInterviewsQuestion(1);
						pageIndex = 1;
						handler.post(reloadRunnable);
					}
				}.start();
			} else {
				MessShow("没有数据！");
			}
		}
	}

	/**
	 * Item ids for the two context menu entries, matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;

	/**
	 * Cancel does nothing; returning true marks either entry as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:
			// Deletes the question picked by the most recent long press; the placeholder row of
			// an empty list has none.
			if (interviewsQuestionAndReply == null) {
				break;
			}
			deleteMsg(interviewsQuestionAndReply.getID());
			break;
		case CONTEXT_MENU_CANCEL:

			break;
		}
		return true;
	}

	/**
	 * Built on every long press of lv, including row 0, because the menu was registered on the
	 * whole list; the title and both entries are fixed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	/**
	 * 初始化界面控件
	 */
	private void initControll() {
		Intent intent = getIntent();
		smallPic = intent.getParcelableExtra("smallPic");
		isNaming = intent.getIntExtra("isNaming", 5);
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		MicroInterviewTitle = intent.getStringExtra("MicroInterviewTitle");
		list = new ArrayList<InterviewsQuestionAndReply>();
		setText(R.id.topMenuTitle, MicroInterviewTitle);
		setText(R.id.btnTopMore, "详细介绍");
		initBottomHomeButtonClickListener();
		if (isLogin) {
			UserID = info.getId();
		}
		setClickBackListener(R.id.btn_back);
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		// Turns on the load-more footer; runnable and onLoad hide it again when fewer than six
		// rows are loaded.
		lv.setPullLoadEnable(true);
		img.setVisibility(View.GONE);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				list = getInterviewsQuestion(1);
				handler.post(runnable);
			}
		}.start();
		// Created here on the main thread, before any pull can call onRefresh or onLoadMore.
		mHandler = new Handler();
	}

	/**
	 * 系列按钮点击事件
	 */
	private void initClick() {
		btnTopMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InterviewsingAnsweredActivity.this,
						InterviewsIntroduceActivity.class);
				intent.putExtra("MicroInterviewID", MicroInterviewID);
				startActivity(intent);
			}
		});
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition goes through the adapter's getItem, which gives null for the
				// empty-list placeholder row.
				interviewsQuestionAndReply = (InterviewsQuestionAndReply) lv.getItemAtPosition(position);
				// For example, a long press at position 3 stores list index 2, which
				// handler_deleteMsg later removes.
				mPosition = position-1;
				return false;
			}
		});
	}

	/**
	 * 问答列表适配器
	 */
	private class InterviewsQuestionAdapter extends BaseAdapter {
		private Context mcontext;
		/**
		 * Same object as the activity's list at construction time; reassigning the activity field
		 * does not update it.
		 */
		private List<InterviewsQuestionAndReply> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsQuestionAdapter(Context mcontext,
				List<InterviewsQuestionAndReply> list) {
			super();
			this.mcontext = mcontext;
			this.list = list;
			this.asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			// An empty list still reports one row so the tab header in row 0 stays visible; with 3
			// items it reports 3.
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

		/**
		 * Inflates a new row on every call without reusing convertView, so each row's tags and
		 * listeners belong to that row alone. Row 0 also shows the tab header, and the data part
		 * is hidden when the list is empty.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_ing_create, null);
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
			holder.ll_answer = view.findViewById(R.id.ll_answer);
			holder.ll_tip = view.findViewById(R.id.ll_tip);
			holder.btn_answered = (Button) view.findViewById(R.id.btn_answered);
			holder.btn_unanswered = (Button) view
					.findViewById(R.id.btn_unanswered);
			holder.ll_main = view.findViewById(R.id.ll_main);
			holder.img_tip = (ImageView) view.findViewById(R.id.img_tip);
			view.setTag(holder);
			// Only the first row carries the tip image and the tab header, with the answered tab
			// drawn as the active one.
			if (position == 0) {
				// 0 and any value other than 1, such as the default 5, hide the tip image; 1 shows
				// the passed thumbnail or a default picture.
				if (isNaming == 0) {
					holder.img_tip.setVisibility(View.GONE);
				} else if (isNaming == 1) {// 实名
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
				holder.btn_unanswered.setTextColor(Color.rgb(66, 66, 66));
				holder.btn_unanswered.setBackgroundResource(R.drawable.tab1);
				holder.btn_answered.setTextColor(Color.rgb(77, 77, 77));
				holder.btn_answered
						.setBackgroundResource(R.drawable.tab2_active);
				// Counts come from returnCount as set by the last fetch; before any counts arrive,
				// both tabs show (0).
				if (returnCount != null && !"".equals(returnCount)) {
					holder.btn_unanswered.setText("未回答("
							+ returnCount.getQuestionCount() + ")");
					holder.btn_answered.setText("已回答("
							+ returnCount.getReplyQuestionCount() + ")");
				} else {
					holder.btn_unanswered.setText("未回答(0)");
					holder.btn_answered.setText("已回答(0)");
				}
				// The unanswered tab opens the companion list screen with the same extras and
				// finishes this one, so the two tabs replace each other instead of stacking.
				holder.btn_unanswered.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								InterviewsingAnsweredActivity.this,
								InterviewsingCreateActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						intent.putExtra("MicroInterviewTitle",
								MicroInterviewTitle);
						intent.putExtra("isNaming",isNaming);
						intent.putExtra("smallPic", smallPic);
						startActivity(intent);
						finish();
					}
				});
			}
			// With no data, the placeholder row keeps only the tab header visible.
			if (list.size() == 0) {
				holder.ll_main.setVisibility(View.GONE);
			} else {
				holder.ll_main.setVisibility(View.VISIBLE);
				final InterviewsQuestionAndReply item = list.get(position);
				holder.txt_name.setText(item.getRealName());
				if (item.getQuestionContent() == null
						|| "".equals(item.getQuestionContent())) {
					holder.txt_content.setVisibility(View.GONE);
				} else {
					holder.txt_content.setVisibility(View.VISIBLE);
					holder.txt_content.setText(item.getQuestionContent());
				}
				holder.txt_time.setText(item.getCreateTime());
				holder.btn_answer.setText("回答(" + item.getReplyCount() + ")");
				if (item.getReplyContent() == null
						|| "".equals(item.getReplyContent())) {
					holder.txt_content_a.setVisibility(View.GONE);
				} else {
					holder.txt_content_a.setVisibility(View.VISIBLE);
					holder.txt_content_a.setText(item.getReplyContent());
				}
				holder.txt_name_a.setText(item.getReplyName());
				holder.txt_time_a.setText(item.getReplyDate());
				// Keeps these children from taking focus, so the row itself still gets the list's
				// long press.
				holder.img_answer.setFocusable(false);
				holder.img_question.setFocusable(false);
				holder.img_interviews.setFocusable(false);
				holder.img_interviews_a.setFocusable(false);
				holder.btn_answer.setFocusable(false);
				holder.ll_answer.setFocusable(false);
				// Type 3 marks a question from a user, shown with a gender icon (1 female,
				// anything else male); any other type shows the asker's face image.
				if (item.getQuestionUserTypeID() == 3) {// 用户
					if (item.getSex() == 1) {
						holder.img_interviews
								.setImageResource(R.drawable.female);
					} else {
						holder.img_interviews.setImageResource(R.drawable.male);
					}
				} else {// 医生
					String PicPath = item.getFace();
					if (PicPath == null || PicPath.equals("")) {
						holder.img_interviews
								.setImageResource(R.drawable.defaultt);
					} else {
						// The tag lets the async callback find this ImageView by URL once the
						// image arrives.
						final String imgPath = GetPucUrl(PicPath);
						holder.img_interviews.setTag(imgPath);
						// A non-null return is already available and is drawn at once with corners
						// rounded to 15; otherwise a placeholder shows until the callback sets the
						// loaded drawable, which is not rounded.
						Drawable cachedImage = asyncImageLoader.loadDrawable(
								mcontext, imgPath, new ImageCallback() {
									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										ImageView imageViewByTag = (ImageView) lv
												.findViewWithTag(imageUrl);
										if (imageViewByTag != null && !"".equals(imageViewByTag)) {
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
							holder.img_interviews
									.setImageDrawable(drawableToRound);
						} else {
							holder.img_interviews
									.setImageResource(R.drawable.defaultt);
						}
					}
				}
				// The reply author's face follows the same cache, tag and rounding steps as the
				// asker's face.
				String PicPathA = item.getReplyFace();
				if (PicPathA == null || PicPathA.equals("")) {
					holder.img_interviews_a
							.setImageResource(R.drawable.defaultt);
				} else {
					final String imgPath = GetPucUrl(PicPathA);
					holder.img_interviews_a.setTag(imgPath);
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							mcontext, imgPath, new ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) lv
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null && !"".equals(imageViewByTag)) {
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
						holder.img_interviews_a
								.setImageDrawable(drawableToRound);
					} else {
						holder.img_interviews_a
								.setImageResource(R.drawable.defaultt);
					}
				}
				// The question thumbnail is hidden when it has no path; otherwise it uses the same
				// loading steps, with the add-picture drawable as placeholder.
				String ImagPath = item.getQuestionMinPic();
				if (ImagPath == null || ImagPath.equals("")) {
					holder.img_question.setVisibility(View.GONE);
				} else {
					final String imgPath = GetPucUrl(ImagPath);
					holder.img_question.setVisibility(View.VISIBLE);
					holder.img_question.setTag(imgPath);
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							mcontext, imgPath, new ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) lv
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null && !"".equals(imageViewByTag)) {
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
						holder.img_question
								.setImageResource(R.drawable.addpic);
					}

					// Tapping does nothing without a full-size path. Otherwise a worker loads the
					// drawable at the thumbnail URL, and handler then opens the full-size viewer
					// with the full-size URL and that bitmap, which may be null.
					holder.img_question.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String maxPath = item.getQuestionMaxPic();
							if (maxPath == null || "".equals(maxPath)) {

							} else {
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
				}
				// The reply thumbnail mirrors the question thumbnail, using the reply's small and
				// full-size paths.
				String ImagPathA = item.getReplyMinPic();
				if (ImagPathA == null || ImagPathA.equals("")) {
					holder.img_answer.setVisibility(View.GONE);
				} else {
					final String imgPath = GetPucUrl(ImagPathA);
					holder.img_answer.setVisibility(View.VISIBLE);
					holder.img_answer.setTag(imgPath);
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							mcontext, imgPath, new ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) lv
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null && !"".equals(imageViewByTag)) {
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
					holder.img_answer.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String maxPath = item.getReplyMaxPic();
							if (maxPath == null || "".equals(maxPath)) {

							} else {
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
				}
				// A long press on the reply area asks for confirmation before deleting that reply
				// by its id; returning true consumes the press.
				holder.ll_answer.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						String message = "是否删除该条回复";
						new AlertDialog.Builder(mcontext)
						.setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteReply(item.getReplyID());
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
						return true;
					}
				});
				// Passes the question's id, text, pictures, author fields and user type to the
				// answer detail screen, with Index fixed at 1.
				holder.btn_answer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mcontext,
								InterviewsAnswerDetailActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						intent.putExtra("questionId", item.getID());
						intent.putExtra("QuestionContent",
								item.getQuestionContent());
						intent.putExtra("QuestionMinPic",
								item.getQuestionMinPic());
						intent.putExtra("QuestionMaxPic",
								item.getQuestionMaxPic());
						intent.putExtra("Face", item.getFace());
						intent.putExtra("CreateTime", item.getCreateTime());
						intent.putExtra("RealName", item.getRealName());
						intent.putExtra("Index", 1);
						intent.putExtra("qUserType",
								item.getQuestionUserTypeID());
						intent.putExtra("qUserID",item.getUserID());
						startActivity(intent);
					}
				});
				// The asker's avatar opens the user profile for type 3 and the doctor page for any
				// other type, both keyed by the asker's UserID.
				holder.img_interviews.setOnClickListener(new OnClickListener() {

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
				// The reply avatar opens the settings center screen with no extras.
				holder.img_interviews_a.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mcontext, SetcenterAct.class);
						startActivity(intent);
					}
				});
			}
			return view;
		}
	}

	/**
	 * 控件集合
	 */
	private class ViewHolder {
		TextView txt_name;
		TextView txt_time;
		TextView txt_content;
		ImageView img_interviews;
		Button btn_answer;
		TextView txt_content_a;
		TextView txt_name_a;
		TextView txt_time_a;
		ImageView img_interviews_a;
		ImageView img_answer;
		ImageView img_question;
		View ll_answer;
		View ll_tip;
		Button btn_answered;
		Button btn_unanswered;
		View ll_main;
		ImageView img_tip;

	}

	/**
	 * 获取问答列表
	 * 
	 * @param pageIndex
	 *            页数
	 * @return List<InterviewsQuestionAndReply>
	 */
	private List<InterviewsQuestionAndReply> getInterviewsQuestion(int pageIndex) {
		List<InterviewsQuestionAndReply> list = new ArrayList<InterviewsQuestionAndReply>();
		HKRestClient client = new HKRestClient();
		// Page numbers start at 1; for interview 12 and page 2, the path ends with
		// microInterId=12&pageIndex=2.
		String Url = "MicroInterviewServices/" +
				"GetMicroIinterViewDetailAndQuestionReply?microInterId="
				+ MicroInterviewID + "&pageIndex=" + pageIndex;
		try {
			boolean isSuccess = false;
			String response = client.getString(Url);
			JSONObject jObject = new JSONObject(response);
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			// An IsSuccess of false yields the empty list; a missing key throws instead and is
			// caught below.
			if (isSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");
				JSONObject objectC=object.getJSONObject("returnCount");
				// An empty count object leaves the previous returnCount in place.
				if (objectC != null && !"".equals(objectC) && objectC.length()>0) {
					returnCount=new InterviewsReturnCount();
					returnCount.setMyQuestionCount(objectC.getInt("MyQuestionCount"));
					returnCount.setQuestionCount(objectC.getInt("QuestionCount"));
					returnCount.setReplyQuestionCount(objectC.getInt("ReplyQuestionCount"));
				}
				JSONArray array = object
						.getJSONArray("microIinterViewQuestionAndReply");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					// Every field read here is required: a missing key or wrong type throws and
					// ends the loop at that item.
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
				}

			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}

		return list;
	}

	/**
	 * Runs on the main thread after onRestart's fetch. It dismisses the loading dialog, builds a
	 * new adapter over the newly assigned list and registers the pull listener again; for an empty
	 * result it also shows the no-data message.
	 */
	private Runnable reloadRunnable = new Runnable() {

		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsingAnsweredActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingAnsweredActivity.this);
			} else {
				// Fewer than six rows hides the load-more footer: 5 rows hide it, 6 show it.
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsingAnsweredActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingAnsweredActivity.this);
			}
		}
	};
	/**
	 * Does the same work as reloadRunnable for the first load started in initControll.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(
						InterviewsingAnsweredActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingAnsweredActivity.this);
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(
						InterviewsingAnsweredActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsingAnsweredActivity.this);
			}
		}
	};
	/**
	 * Replaced whenever the list reference changes; onLoadMore and the delete handlers rely on it
	 * wrapping the current list.
	 */
	private InterviewsQuestionAdapter adapter;

	/**
	 * Receives the result of deleteMsg on the main thread. On success it shows the server's
	 * message, drops the recorded row, then clears the list and reloads page 1 on a worker,
	 * rebuilding the adapter when the data returns. On failure it only shows the message.
	 */
	private Handler handler_deleteMsg = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				// Removes the index recorded by the latest long press.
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
							final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
							// Posting back through this handler applies the new page on the main
							// thread and resets pageIndex to 1.
							handler_deleteMsg.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;

									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
										adapter = new InterviewsQuestionAdapter(
												InterviewsingAnsweredActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsingAnsweredActivity.this);
									} else {
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsQuestionAdapter(
												InterviewsingAnsweredActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsingAnsweredActivity.this);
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
	 * Sends a delete for a whole question on a worker thread and always sends exactly one message
	 * to handler_deleteMsg. The result starts as false with the default failure text. Each value
	 * is replaced only by what a non-null response holds, and a JSONException keeps whatever had
	 * been read up to that point.
	 */
	private void deleteMsg(final int QuestionId) {
		new Thread() {
			public void run() {
				boolean IsSuccess = false;
				String ReturnMessage = "操作失败！";
				try {
					// For question 42 the body is
					// {"condition":{"UserID":…,"MicroInterviewID":…,"QuestionId":42,"ReplyID":0,"Deltype":1}}.
					JSONStringer vehicle = new JSONStringer().object().key("condition")
							.object().key("UserID").value(UserID).key("MicroInterviewID")
							.value(MicroInterviewID).key("QuestionId")
							.value(QuestionId).key("ReplyID").value(0).key("Deltype")
							.value(1).endObject().endObject();
					JSONObject res = jsonHelper.postLoading(
							"MicroInterviewServices/DeleteMicroIinterviewQuestionorReply",
							vehicle.toString());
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
	 * Handles deleteReply's result like handler_deleteMsg, except that no row is removed by index
	 * first: the list is cleared and page 1 reloaded.
	 */
	private Handler handler_reply = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				if (list != null && !"".equals(list) && list.size() >= 0) {
					list.clear();
					adapter.notifyDataSetChanged();
					new Thread() {
						public void run() {
							final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
							handler_reply.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;

									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
										adapter = new InterviewsQuestionAdapter(
												InterviewsingAnsweredActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsingAnsweredActivity.this);
									} else {
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsQuestionAdapter(
												InterviewsingAnsweredActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsingAnsweredActivity.this);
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
	 * Builds the same request as deleteMsg but aims it at one reply: QuestionId is 0, ReplyID
	 * carries the id and Deltype is 2. The result goes to handler_reply.
	 */
	private void deleteReply(final int ReplyID) {
		new Thread() {
			public void run() {
				boolean IsSuccess = false;
				String ReturnMessage = "操作失败！";
				try {
					JSONStringer vehicle = new JSONStringer().object().key("condition")
							.object().key("UserID").value(UserID).key("MicroInterviewID")
							.value(MicroInterviewID).key("QuestionId")
							.value(0).key("ReplyID").value(ReplyID).key("Deltype")
							.value(2).endObject().endObject();
					JSONObject res = jsonHelper.postLoading(
							"MicroInterviewServices/DeleteMicroIinterviewQuestionorReply",
							vehicle.toString());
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
				Message msg = handler_reply.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putBoolean("IsSuccess", IsSuccess);
				bundle.putString("ReturnMessage", ReturnMessage);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}.start();
	}

	/**
	 * Reloads page 1 for a pull-down and builds a new adapter, because the list reference is
	 * replaced; onLoad then stops the indicators.
	 */
	@Override
	public void onRefresh() {
		// Runs 2000 ms after the pull, on mHandler's thread, which gets the page back from a worker
		// thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new InterviewsQuestionAdapter(
										InterviewsingAnsweredActivity.this, list);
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
	 * Fetches the next page 2000 ms after the pull-up and appends it to the current list. The
	 * adapter is kept because the list object stays the same. pageIndex is raised on the main
	 * thread before the worker reads it, and it stays raised even when the page comes back empty.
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
	 * Stops both the refresh and load-more indicators, stamps the refresh time in the given date
	 * pattern, and applies the six-row footer rule to the whole list; for example, 4 rows hide the
	 * footer and 12 show it.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0) {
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
