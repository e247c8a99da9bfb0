/*
 * Shows one interview question (asker name, time, text, avatar and thumbnail, all taken from the
 * launching intent) above a pull-to-refresh list of its replies, fetched page by page from
 * GetQuestionAndReplyList. Each fetch runs getInterviewsReply on a worker thread and hands the
 * result to a main-thread runnable, which sets the shared list field, builds a new
 * InterviewsAnswerAdapter around it and applies the six-row footer rule. Load-more appends to that
 * same list instance, so notifyDataSetChanged is enough until the next page-1 reload replaces both
 * list and adapter. When the Index extra is 1, a long-pressed reply can be deleted through
 * deleteMsg, whose result arrives in handler_deleteMsg and triggers a full page-1 reload.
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
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.InterviewsReply;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class InterviewsAnswerDetailActivity extends BaseActivity implements
		MyListView.IXListViewListener {
	private TextView txt_content;
	private ImageView img_interviews;
	private ImageView img_question;
	private MyListView lv;
	private Button btnTopMore;
	private ImageView img;
	private Handler handler;
	private Handler mHandler;
	/**
	 * Starts as an empty list in initControll. Each page-1 fetch replaces it with a new instance,
	 * and onLoadMore appends to it.
	 */
	private List<InterviewsReply> list;
	private InterviewsAnswerAdapter adapter;
	private AsyncImageLoader asyncImageLoader;
	private SimpleDateFormat format;
	/**
	 * Last page requested. It is reset to 1 by every page-1 reload and incremented on the main
	 * thread before a load-more fetch reads it.
	 */
	private int pageIndex = 1;
	/**
	 * This field and the question fields below are copied from intent extras in initControll; the
	 * int extras default to 0 when absent.
	 */
	private int questionId;
	private String QuestionContent;
	private String Face;
	private String RealName;
	private String CreateTime;
	private String QuestionMinPic;
	private String QuestionMaxPic;
	/**
	 * A value of 2 hides the answer button.
	 */
	private int Flags;
	/**
	 * Only a value of 1 registers the reply list for the delete context menu.
	 */
	private int Index;
	/**
	 * A value of 3 sends a tap on the question avatar to UserAct instead of the profile screens.
	 */
	private int qUserType;
	private int qUserID;
	private View ll_answer;
	/**
	 * Question thumbnail once loaded; it stays null until then, or if loading fails, and is sent
	 * as minImg to the large image screen.
	 */
	private Bitmap bitmap;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * Set by the long-click listener: the reply supplies the ReplyID to delete, and mPosition is
	 * the index removed from list on success.
	 */
	private InterviewsReply interviewsReply;
	private int mPosition;
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;
	/**
	 * Both come from the login info and stay null when no user is logged in; UserType "3" hides
	 * the answer button.
	 */
	private String UserType;
	private String UserID;
	private int MicroInterviewID;
	/**
	 * Built during construction on the main thread, so deleteMsg's worker can hand its result here
	 * and the view work runs on the main thread.
	 */
	private Handler handler_deleteMsg = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
				// After the local removal the list is emptied and page 1 is fetched again, so the
				// title count and paging restart from the server's data.
				if (list != null && !"".equals(list)
						&& list.size() >= 0) {
					int count = list.size();
					list.clear();
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}
					new Thread() {
						public void run() {
							// The blocking fetch runs off the main thread; the result is posted
							// back through this same handler so list and views change only on the
							// main thread.
							final List<InterviewsReply> data = getInterviewsReply(1);
							handler_deleteMsg.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if (list != null && !"".equals(list)
											&& list.size() > 0) {
										// The title uses the ReplyCount field of the first reply,
										// not the number of rows loaded.
										InterviewsReply item = list.get(0);
										setText(R.id.topMenuTitle, "回答(" + item.getReplyCount()
												+ ")");
									} else {
										setText(R.id.topMenuTitle, "回答(0)");
									}

									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
										ll_answer.setVisibility(View.GONE);
									} else {
										// Fewer than 6 replies hides the load-more footer, and 6 or
										// more shows it. The same rule is repeated in
										// reloadRunnable, runnable and onLoad.
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										ll_answer.setVisibility(View.VISIBLE);
										// A new adapter is needed because the old one still holds
										// the previous list object.
										adapter = new InterviewsAnswerAdapter(
												InterviewsAnswerDetailActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsAnswerDetailActivity.this);
									}
								}
							});
						}
					}.start();
				} else {
					MessShow("没有数据！");
					setText(R.id.topMenuTitle, "回答(0)");
					ll_answer.setVisibility(View.GONE);
				}
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initControll must run before the Index check, since it reads Index and looks up lv, and
		// before initClick, which attaches listeners to the views it found.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_answer_detail);
		initControll();
		if (Index == 1) {
			registerForContextMenu(lv);
		}
		initClick();
	}

	@Override
	protected void onRestart() {
		// Reloads page 1 whenever the activity returns to the foreground, for example after coming
		// back from the answer screen opened by the top button.
		super.onRestart();
		// A true result from isOffline() shows the no-network message and skips the reload.
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else {
			if(list!=null&&!"".equals(list)&&list.size()>=0){
				int count =list.size();
				list.clear();
				if(count>0){
					adapter.notifyDataSetChanged();
				}
				// A fresh main-thread Handler replaces the field; the adapter's reply-image click
				// also posts through this field.
				handler = new Handler();
				showLoading("提示", "正在加载中！");
				new Thread() {
					public void run() {
						super.run();
						list = getInterviewsReply(1);
						pageIndex =1;
						// Posts reloadRunnable to the main thread, which dismisses the loading
						// dialog and rebuilds the adapter.
						handler.post(reloadRunnable);
					};
				}.start();
			}else{
				MessShow("没有数据！");
				ll_answer.setVisibility(View.GONE);
				setText(R.id.topMenuTitle, "回答(0)");
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:
			deleteMsg(interviewsReply.getReplyID());
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The same two entries are built for every row. The menu only appears when
		// registerForContextMenu ran in onCreate.
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	/**
	 * Order matters here: extras are read before the views that depend on them, list exists before
	 * any callback checks it, and handler is created before the fetch thread posts runnable to it.
	 */
	private void initControll() {
		txt_content = (TextView) findViewById(R.id.txt_content);
		Intent intent = getIntent();
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		questionId = intent.getIntExtra("questionId", 0);
		QuestionContent = intent.getStringExtra("QuestionContent");
		Face = intent.getStringExtra("Face");
		RealName = intent.getStringExtra("RealName");
		CreateTime = intent.getStringExtra("CreateTime");
		QuestionMinPic = intent.getStringExtra("QuestionMinPic");
		QuestionMaxPic = intent.getStringExtra("QuestionMaxPic");
		Flags = intent.getIntExtra("Flags", 0);
		Index = intent.getIntExtra("Index", 0);
		qUserType = intent.getIntExtra("qUserType", 0);
		qUserID = intent.getIntExtra("qUserID", 0);
		img_question = (ImageView) findViewById(R.id.img_question);
		img_interviews = (ImageView) findViewById(R.id.img_interviews);
		ll_answer = findViewById(R.id.ll_answer);
		list = new ArrayList<InterviewsReply>();
		setText(R.id.txt_name, RealName);
		setText(R.id.txt_time, CreateTime);
		if (QuestionContent != null && !"".equals(QuestionContent)) {
			txt_content.setVisibility(View.VISIBLE);
			setText(R.id.txt_content, QuestionContent);
		} else {
			txt_content.setVisibility(View.GONE);
		}
		if (Face != null && !Face.equals("")) {
			asyncImageLoader = new AsyncImageLoader();
			final String picurl = GetPucUrl(Face);
			new Thread() {
				public void run() {
					// loadImageFromUrlRoot blocks, so it runs on its own thread and the result is
					// applied through runOnUiThread; a null drawable casts to null and falls back
					// to the default image.
					Drawable db = asyncImageLoader.loadImageFromUrlRoot(InterviewsAnswerDetailActivity.this, picurl);
					final BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
					runOnUiThread(new Runnable() {
						public void run() {
							// Only the question thumbnail below is kept in the field bitmap, which
							// is passed as "minImg" to the large image screen.
							Bitmap bitmap = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
							if (bitmap != null && !"".equals(bitmap)) {
								img_interviews.setImageBitmap(bitmap);
							} else {
								img_interviews.setBackgroundResource(R.drawable.defaultt);
							}
						}
					});
				}
			}.start();
		}
		if (QuestionMinPic != null && !QuestionMinPic.equals("")) {
			final String picurl = GetPucUrl(QuestionMinPic);
			asyncImageLoader = new AsyncImageLoader();
			new Thread() {
				public void run() {
					Drawable db = asyncImageLoader.loadImageFromUrlRoot(InterviewsAnswerDetailActivity.this, picurl);
					final BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
					runOnUiThread(new Runnable() {
						public void run() {
							bitmap = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
							if (bitmap != null && !"".equals(bitmap)) {
								img_question.setImageBitmap(bitmap);
							} else {
								img_question.setBackgroundResource(R.drawable.addpic);
							}
						}
					});
				}
			}.start();
		} else {
			// With no thumbnail path the image is hidden, so its click handler can't open the
			// large image.
			img_question.setVisibility(View.GONE);
		}
		// 返回按钮
		setClickBackListener(R.id.btn_back);
		// 底部菜单按钮
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation,
				R.drawable.gzz0);
		// isLogin and info come from BaseActivity.
		if (isLogin) {
			UserID = info.getId();
			UserType = info.getUserType();
		}
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		if (Flags == 2) {
			setGone(R.id.btnTopMore);
		}
		// The label is set even when one of the checks above has already hidden the button.
		setText(R.id.btnTopMore, "回答");
		if ("3".equals(UserType)) {
			setGone(R.id.btnTopMore);
		}
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		// Pull-load is enabled up front; whether the footer shows is decided after each fetch by
		// the six-row rule.
		lv.setPullLoadEnable(true);
		img.setVisibility(View.GONE);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		Thread thread = new Thread() {
			public void run() {
				super.run();
				// First load: runnable, posted back on handler, dismisses the loading dialog shown
				// just above.
				list = getInterviewsReply(1);
				handler.post(runnable);
			};
		};
		thread.start();
		// Created on the main thread, so the refresh and load-more runnables posted to it also run
		// there after 2000 ms; they fetch on a worker thread and post the result back to it.
		mHandler = new Handler();
	}

	private void initClick() {
		img_question.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens only when a large-image path exists; minImg is the thumbnail bitmap, which
				// is still null if it hasn't loaded yet.
				if (QuestionMaxPic != null && !"".equals(QuestionMaxPic)) {
					String path = GetPucUrl(QuestionMaxPic);
					Intent intent = new Intent(
							InterviewsAnswerDetailActivity.this,
							PatientServiceMaxImageActivity.class);
					intent.putExtra("ImgPath", path);
					intent.putExtra("minImg", bitmap);
					startActivity(intent);
				}
			}
		});
		img_interviews.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// guests have no user id
				int userID = UserID == null ? -1 : Integer.parseInt(UserID);
				// A qUserType of 3 opens UserAct with the asker's id. Otherwise, if the asker's id
				// matches the logged-in id the app's own settings screen opens, and anyone else
				// goes to DoccenterAct.
				if (qUserType == 3) {
					Intent intent = new Intent(
							InterviewsAnswerDetailActivity.this, UserAct.class);
					intent.putExtra("UserID", qUserID);
					startActivity(intent);
				} else {
					if (qUserID == userID) {
						Intent intent = new Intent(
								InterviewsAnswerDetailActivity.this,
								SetcenterAct.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(
								InterviewsAnswerDetailActivity.this,
								DoccenterAct.class);
						intent.putExtra("UserID", qUserID);
						startActivity(intent);
					}
				}
			}
		});
		btnTopMore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(InterviewsAnswerDetailActivity.this,
						InterviewsAnswerActivity.class);
				intent.putExtra("MicroInterviewID", MicroInterviewID);
				intent.putExtra("MicroIinterviewQuestionID", questionId);
				startActivity(intent);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The reply is read with the list view position, while mPosition is one less;
				// handler_deleteMsg uses that smaller value to remove from list. Returning false
				// leaves the long-press unconsumed, so the registered context menu still opens.
				interviewsReply = (InterviewsReply) lv.getItemAtPosition(arg2);
				mPosition = arg2 - 1;
				return false;
			}
		});
	}

	/**
	 * Filled for each row and stored as its tag. getView never reads it back because it inflates a
	 * fresh row on every call.
	 */
	private class ViewHolder {
		public TextView txt_name;
		public TextView txt_time;
		public TextView txt_content;
		public ImageView img_interviews;
		public ImageView img_question;
		public Button btn_answer;
	}

	/**
	 * Used by onRestart; unlike runnable it also sets ll_answer visible when replies exist.
	 */
	private Runnable reloadRunnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			if (list != null && !"".equals(list)
					&& list.size() > 0) {
				InterviewsReply item = list.get(0);
				setText(R.id.topMenuTitle, "回答(" + item.getReplyCount()
						+ ")");
			} else {
				setText(R.id.topMenuTitle, "回答(0)");
			}
			if (list.size() == 0) {
				ll_answer.setVisibility(View.GONE);
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				ll_answer.setVisibility(View.VISIBLE);
				adapter = new InterviewsAnswerAdapter(
						InterviewsAnswerDetailActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsAnswerDetailActivity.this);
			}
		};
	};
	/**
	 * Used by the first load; it hides ll_answer when there are no replies but never sets it
	 * visible.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsAnswerAdapter(
						InterviewsAnswerDetailActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsAnswerDetailActivity.this);
			}
			if (list != null && !"".equals(list)
					&& list.size() > 0) {
				InterviewsReply item = list.get(0);
				setText(R.id.topMenuTitle, "回答(" + item.getReplyCount()
						+ ")");
			} else {
				setText(R.id.topMenuTitle, "回答(0)");
				ll_answer.setVisibility(View.GONE);
			}
		};
	};

	private class InterviewsAnswerAdapter extends BaseAdapter {
		private Context mcontext;
		/**
		 * Same object the activity passed in, so appends made through the activity's list field
		 * show after notifyDataSetChanged.
		 */
		private List<InterviewsReply> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsAnswerAdapter(Context mcontext,
				List<InterviewsReply> list) {
			this.mcontext = mcontext;
			this.list = list;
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

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final InterviewsReply item = list.get(position);
			// convertView is ignored: every call inflates and fills a new row.
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_detail_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.img_interviews = (ImageView) view
					.findViewById(R.id.img_interviews);
			holder.img_question = (ImageView) view
					.findViewById(R.id.img_question);
			holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
			view.setTag(holder);
			holder.btn_answer.setVisibility(View.GONE);
			holder.txt_name.setText(item.getReplyName());
			if (item.getReplyContent() != null
					&& !"".equals(item.getReplyContent())) {
				holder.txt_content.setVisibility(View.VISIBLE);
				holder.txt_content.setText(item.getReplyContent());
			} else {
				holder.txt_content.setVisibility(View.GONE);
			}
			holder.txt_time.setText(item.getReplyDate());
			holder.img_question.setFocusable(false);
			holder.img_interviews.setFocusable(false);
			String ImagPath = item.getReplyMinPic();
			if (ImagPath != null && !ImagPath.equals("")) {
				final String imgPath = GetPucUrl(ImagPath);
				holder.img_question.setVisibility(View.VISIBLE);
				// Tagging the view with its URL lets the async callback find it later through
				// lv.findViewWithTag; if no view in the list carries that tag any more, the loaded
				// image is dropped.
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
				// A drawable returned right away (the cached case) gets corners of radius 15; the
				// callback path sets the drawable exactly as delivered.
				if (cachedImage != null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					bitmap = imgToRoundCorner.toRoundCorner(bitmap, 15);
					BitmapDrawable drawableToRound = new BitmapDrawable(bitmap);
					holder.img_question.setImageDrawable(drawableToRound);
				} else {
					holder.img_question.setImageResource(R.drawable.addpic);
				}
				holder.img_question.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						String maxPath = item.getReplyMaxPic();
						if (maxPath != null && !"".equals(maxPath)) {
							final String path = GetPucUrl(maxPath);
							new Thread() {
								public void run() {
									// The thumbnail URL imgPath is loaded again to pass as minImg,
									// while the large path goes as ImgPath; starting the activity
									// is posted back through the activity's handler.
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
			String PicPath = item.getReplyFace();
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				holder.img_interviews.setTag(imgPath);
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
					bitmap = imgToRoundCorner.toRoundCorner(bitmap, 15);
					BitmapDrawable drawableToRound = new BitmapDrawable(bitmap);
					holder.img_interviews.setImageDrawable(drawableToRound);
				} else {
					holder.img_interviews
							.setImageResource(R.drawable.defaultt);
				}
			} else {
				holder.img_interviews.setImageResource(R.drawable.defaultt);
			}
			holder.img_interviews.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Tapping a reply avatar opens the settings screen when the replier's id
					// equals the logged-in id, and DoccenterAct with the replier's id otherwise.
					int userID = UserID == null ? -1 : Integer.parseInt(UserID);
					if (item.getReplyUserID() == userID) {
						Intent intent = new Intent(mcontext, SetcenterAct.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(mcontext,
								DoccenterAct.class);
						intent.putExtra("UserID", item.getReplyUserID());
						startActivity(intent);
					}
				}
			});

			return view;
		}
	}

	/**
	 * Blocking network call, so call it only off the main thread. For questionId 42 and page 2 it
	 * requests GetQuestionAndReplyList?questionId=42&pageIndex=2. It never returns null: a false
	 * IsSuccess gives an empty list, and any exception is logged and ends parsing, returning the
	 * rows added before the failure. A reply missing any of the listed keys throws and stops the
	 * loop there.
	 */
	private List<InterviewsReply> getInterviewsReply(int pageIndex) {
		List<InterviewsReply> list = new ArrayList<InterviewsReply>();
		HKRestClient client = new HKRestClient();
		String Url = "MicroInterviewServices/GetQuestionAndReplyList?questionId="
				+ questionId + "&pageIndex=" + pageIndex;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			boolean isSuccess = false;
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						InterviewsReply item = new InterviewsReply();
						item.setReplyContent(obj.getString("ReplyContent"));
						item.setReplyCount(obj.getInt("ReplyCount"));
						item.setReplyDate(obj.getString("ReplyDate"));
						item.setReplyFace(obj.getString("ReplyFace"));
						item.setReplyMaxPic(obj.getString("ReplyMaxPic"));
						item.setReplyMinPic(obj.getString("ReplyMinPic"));
						item.setReplyName(obj.getString("ReplyName"));
						item.setReplyUserID(obj.getInt("ReplyUserID"));
						item.setReplyID(obj.getInt("ReplyID"));
						list.add(item);
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list;
	}

	private void deleteMsg(final int ReplyID) {
		new Thread() {
			public void run() {
				boolean IsSuccess = false;
				String ReturnMessage = "操作失败！";
				JSONStringer vehicle;
				try {
					// Body nests a condition object with the user id, interview id, QuestionId 0,
					// the reply id and Deltype 2.
					vehicle = new JSONStringer().object().key("condition").object()
							.key("UserID").value(UserID).key("MicroInterviewID")
							.value(MicroInterviewID).key("QuestionId").value(0)
							.key("ReplyID").value(ReplyID).key("Deltype").value(2)
							.endObject().endObject();
					JSONObject res = jsonHelper
							.postLoading(
									"MicroInterviewServices/DeleteMicroIinterviewQuestionorReply",
									vehicle.toString());

					// The default failure text is kept when the server returns no or empty
					// ReturnMessage; a JSONException leaves IsSuccess false.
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
				// The result is always sent to handler_deleteMsg, including on failure, so the
				// user sees a message either way.
				Message msg = handler_deleteMsg.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putBoolean("IsSuccess", IsSuccess);
				bundle.putString("ReturnMessage", ReturnMessage);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay the page-1 fetch runs on a worker thread; the main-thread step
		// swaps in the new list and adapter, then onLoad stops the refresh indicator.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsReply> data = getInterviewsReply(1);
						mHandler.post(new Runnable() {
							public void run() {
								// Empties the old instance before the swap, so the previous
								// adapter no longer has rows behind it.
								list.clear();
								list = data;
								pageIndex =1;
								adapter = new InterviewsAnswerAdapter(
										InterviewsAnswerDetailActivity.this, list);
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
				// Incremented on the main thread before the worker starts, so the worker reads the
				// new value: with page 1 shown, the first load-more asks for page 2. An empty
				// result adds nothing, but pageIndex stays advanced.
				pageIndex++;
				new Thread() {
					public void run() {
						final List<InterviewsReply> tempList = getInterviewsReply(pageIndex);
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

	private void onLoad() {
		// Stamps the refresh time in the pattern year年month月day日 hours:minutes, then stops both
		// indicators.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());

		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		// The footer rule uses the total rows loaded: 0 to 5 hide it, 6 or more show it, even if
		// the last page came back empty.
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else if (list.size() < 6) {
			lv.mFooterView.hide();
		} else {
			lv.mFooterView.show();
		}
	}
}
