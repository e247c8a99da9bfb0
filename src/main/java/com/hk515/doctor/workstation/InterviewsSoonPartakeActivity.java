/*
 * Shows one upcoming micro-interview as a pull-to-refresh list: a header row with the interview's
 * title, doctor, send date and state, followed by the questions asked so far. Intent extras fill
 * the header, and question pages are fetched from the REST service on worker threads and handed
 * back to the UI thread through a Handler. The fetch also stores the question counts in a shared
 * field, which the header row and the drop-down "my questions" popup both read. Page 1 is loaded
 * on create, again on restart and on pull-down; pull-up appends the next page.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.AsyncImageLoader.ImageCallback;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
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

/*
 * 即将参加微访详情列表
 */
public class InterviewsSoonPartakeActivity extends BaseActivity implements MyListView.IXListViewListener {
	/**
	 * Backing list for the adapter; it is replaced wholesale on refresh and restart, and appended
	 * to on load-more.
	 */
	private List<InterviewsQuestion> list;
	private MyListView lv;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * Drives the delayed refresh and load-more work; the separate handler field below serves the
	 * initial and restart loads and the full-image jump.
	 */
	private Handler mHandler;
	private SimpleDateFormat format;
	private View ll_title;
	private ImageView img;
	private PopupWindow popupWindow;
	private View view;
	private InterviewsQuestionAdapter adapter;
	private View btn_myQuestion;
	private Button btnTopMore;
	/**
	 * One-based page number last requested from the service; reset to 1 whenever page 1 is
	 * reloaded.
	 */
	private int pageIndex = 1;
	private Handler handler;
	/**
	 * Counts from the most recent successful fetch; stays null until a response carries a
	 * non-empty returnCount object.
	 */
	private InterviewsReturnCount returnCount;
	private TextView txt_mqQuestion;
	private String MicroInterviewTitle;
	private String DoctorName;
	private String SendDate;
	private String UserID;
	private Bitmap smallPic;
	/**
	 * Controls the header's small picture: 1 shows it, and any other value hides it, including the
	 * default of 5 when the extra is absent.
	 */
	private int isNaming;
	private String State;
	private int MicroInterviewID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_detail);
		initControll();
		initClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
		} else {
			// A non-null list is always present after onCreate, so this branch reloads page 1
			// after clearing the old rows and telling the adapter before the new data arrives.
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
						handler.post(restartRunnable);
					};
				}.start();
			} else {
				MessShow("没有数据！");
			}
		}
	}

	/**
	 * Reads the header data from the launching intent, wires the title bar and bottom bar, and
	 * starts the first background load of page 1, whose result is shown by initRunnable.
	 */
	private void initControll() {
		// 接收数据
		Intent intent = getIntent();
		smallPic = intent.getParcelableExtra("smallPic");
		// MicroInterviewID defaults to 0 when absent, and that value is still sent as microInterId
		// in every request.
		isNaming = intent.getIntExtra("isNaming", 5);
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		MicroInterviewTitle = intent.getStringExtra("MicroInterviewTitle");
		DoctorName = intent.getStringExtra("DoctorName");
		SendDate = intent.getStringExtra("SendDate");
		State = intent.getStringExtra("State");
		list = new ArrayList<InterviewsQuestion>();
		// 标题栏
		setText(R.id.topMenuTitle, MicroInterviewTitle);
		setText(R.id.btnTopMore, "我要提问");
		// 底部按钮
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		// 获取用户ID
		if (isLogin) {
			UserID = info.getId();
		}
		// 左上角按钮
		 setClickBackListener(R.id.btn_back);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		ll_title = findViewById(R.id.ll_title);
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		//设置可以可拉加载更多数据
		lv.setPullLoadEnable(true);
		img.setBackgroundResource(R.drawable.sanjiao_xia);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				// 获取数据
				list = getInterviewsQuestion(1);
				// 数据加载完后回到主线程
				handler.post(initRunnable);
			};
		}.start();
		// Created after the loading thread starts; it is only used by onRefresh and onLoadMore,
		// which run after the list listener is set in the Runnables.
		mHandler = new Handler();
	}

	/**
	 * Runs on the UI thread after the restart reload: it closes the dialog and builds a new
	 * adapter over the fresh list, so rows always reflect the replaced list object.
	 */
	private Runnable restartRunnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			if (list.size() == 0) {
				// 当数据为0时隐藏脚页
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(InterviewsSoonPartakeActivity.this, list);
				lv.setAdapter(adapter);
				// 设置监听器
				lv.setXListViewListener(InterviewsSoonPartakeActivity.this);
			} else {
				// Footer threshold example: a first page of 4 questions hides load-more, while 6
				// or more shows it.
				if (list.size() < 6) {
					// 当listView中的item条数小于6时隐藏底部脚页
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(InterviewsSoonPartakeActivity.this, list);
				lv.setAdapter(adapter);
				// 设置监听器
				lv.setXListViewListener(InterviewsSoonPartakeActivity.this);
			}
		};
	};
	/**
	 * Same UI-thread completion as restartRunnable, used after the first load; the adapter and
	 * listener are only attached here, so pull gestures do nothing until page 1 has returned.
	 */
	private Runnable initRunnable = new Runnable() {
		public void run() {
			// 关闭加载提示
			pdDialog.dismiss();
			if (list.size() == 0) {
				// 当数据为0时隐藏底部脚页
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(InterviewsSoonPartakeActivity.this, list);
				lv.setAdapter(adapter);
				// 设置监听器
				lv.setXListViewListener(InterviewsSoonPartakeActivity.this);
			} else {
				if (list.size() < 6) {
					// 当listView中的item条数小于6时隐藏底部脚页
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(InterviewsSoonPartakeActivity.this, list);
				lv.setAdapter(adapter);
				// 设置监听器
				lv.setXListViewListener(InterviewsSoonPartakeActivity.this);
			}
		};
	};

	private void initClick() {
		// Tapping the title area flips the arrow upward and opens the popup; the popup's dismiss
		// listener flips it back down.
		ll_title.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				img.setBackgroundResource(R.drawable.sanjiao_shang);
				showWindow(v);
			}
		});
		btnTopMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(InterviewsSoonPartakeActivity.this, InterviewsQuestionActivity.class);
				intent.putExtra("MicroInterviewID", MicroInterviewID);
				startActivity(intent);
			}
		});

	}

	/**
	 * Builds the request URL from MicroInterviewID, qtype=1 and the page number, then reads
	 * IsSuccess, ReturnData.returnCount and the MicroIinterViewQuestion array. As a side effect it
	 * overwrites the shared returnCount field. Any exception, such as a network error or a missing
	 * key, is logged, and the items parsed before the failure are returned, so the result is empty
	 * rather than null when nothing could be read.
	 */
	private List<InterviewsQuestion> getInterviewsQuestion(int pageIndex) {
		List<InterviewsQuestion> list = new ArrayList<InterviewsQuestion>();
		HKRestClient client = new HKRestClient();
		String Url = "MicroInterviewServices/GetMicroIinterViewDetailAndQuestion?microInterId=" + MicroInterviewID + "&qtype=1&pageIndex=" + pageIndex;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			boolean isSuccess = false;
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");
				JSONObject objectC = object.getJSONObject("returnCount");
				// returnCount is only replaced when the object has keys, so an empty object keeps
				// the counts from an earlier page.
				if (objectC != null && !"".equals(objectC) && objectC.length() > 0) {
					returnCount = new InterviewsReturnCount();
					returnCount.setMyQuestionCount(objectC.getInt("MyQuestionCount"));
					returnCount.setQuestionCount(objectC.getInt("QuestionCount"));
					returnCount.setReplyQuestionCount(objectC.getInt("ReplyQuestionCount"));
				}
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
						item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
						item.setQuestionMinPic(obj.getString("QuestionMinPic"));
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
	 * Inflates a new popup on every open, so the "my questions" label always shows the current
	 * returnCount, or 0 when no counts have been fetched yet.
	 */
	private void showWindow(View parent) {
		popupWindow = null;
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// 引入窗口配置文件
			view = inflater.inflate(R.layout.interviews_soon_pulldown, null);
			// 创建PopupWindow对象
			popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			btn_myQuestion = view.findViewById(R.id.btn_myQuestion);
			txt_mqQuestion = (TextView) view.findViewById(R.id.txt_mqQuestion);
			if (returnCount != null && !"".equals(returnCount)) {
				txt_mqQuestion.setText("我的提问(" + returnCount.getMyQuestionCount() + ")");
			} else {
				txt_mqQuestion.setText("我的提问(0)");
			}
			btn_myQuestion.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(InterviewsSoonPartakeActivity.this, InterviewsMyQuestionDetailActivity.class);
					intent.putExtra("MicroInterviewID", MicroInterviewID);
					startActivity(intent);
					// The popup is dismissed after starting the activity, which also fires the
					// dismiss listener that restores the downward arrow.
					popupWindow.dismiss();
				}
			});
		}
		// 设置此参数获得焦点，否则无法点击
		popupWindow.setFocusable(true);
		// Together with the focus and background settings, this lets a touch outside the popup
		// close it.
		popupWindow.setOutsideTouchable(true);
		// 必须要给调用这个方法，否则点击popWindow以外部分，popWindow不会消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 在标题下方显示
		popupWindow.showAsDropDown(parent, 0, 0);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				img.setBackgroundResource(R.drawable.sanjiao_xia);
			}
		});
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Waits 2000 ms, fetches page 1 off the UI thread, then on the UI thread swaps in the new
		// list with a new adapter and resets pageIndex.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
								// 清空列表
								list.clear();
								// 获取最新数据
								list = data;
								pageIndex = 1;
								// 更新界面
								adapter = new InterviewsQuestionAdapter(InterviewsSoonPartakeActivity.this, list);
								lv.setAdapter(adapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {
		// Advances pageIndex before fetching, for example from 1 to 2, and appends the returned
		// rows to the existing list; the page number advances even when the page comes back empty.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// 页数自增
				pageIndex = pageIndex + 1;
				new Thread() {
					public void run() {
						final List<InterviewsQuestion> tempList = getInterviewsQuestion(pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								list.addAll(tempList);
								// 更新界面
								adapter.notifyDataSetChanged();
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	// 设置刷新的时间
	private void onLoad() {
		// 设置时间的格式
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		// 获取当前时间
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		// 更新刷新时间
		lv.setRefreshTime(date);
		if (list.size() == 0) {
			// 当数据为0时隐藏底部脚页
			lv.mFooterView.hide();
		} else if (list.size() < 6) {
			// 当数据少于6条时隐藏底部脚页
			lv.mFooterView.hide();
		} else {
			// 否则显示底部脚页
			lv.mFooterView.show();
		}
	}

	/**
	 * Wraps a list reference, so rows added to that same list object by load-more appear after
	 * notifyDataSetChanged, while refresh and restart supply a new list and a new adapter.
	 */
	private class InterviewsQuestionAdapter extends BaseAdapter {
		private Context mcontext;
		private List<InterviewsQuestion> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsQuestionAdapter(Context mcontext, List<InterviewsQuestion> list) {
			this.mcontext = mcontext;
			this.list = list;
			this.asyncImageLoader = new AsyncImageLoader();
		}

		public int getCount() {
			// Reports one row when the list is empty so that position 0 still renders the
			// interview header; getView then hides that row's question part.
			return list.size() == 0 ? 1 : list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row and a new ViewHolder on every call instead of reusing convertView.
		 * Position 0 also carries the interview header, and every position with data shows its
		 * question.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mcontext).inflate(R.layout.interviews_detail_item, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.img_interviews = (ImageView) view.findViewById(R.id.img_interviews);
			holder.img_question = (ImageView) view.findViewById(R.id.img_question);
			holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
			holder.rl_detail = view.findViewById(R.id.rl_detail);
			holder.ll_tip = view.findViewById(R.id.ll_tip);
			holder.txt_state = (TextView) view.findViewById(R.id.txt_state);
			holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
			holder.txt_doctor = (TextView) view.findViewById(R.id.txt_doctor);
			holder.txt_time1 = (TextView) view.findViewById(R.id.txt_time1);
			holder.txt_tip = (TextView) view.findViewById(R.id.txt_tip);
			holder.ll_main = view.findViewById(R.id.ll_main);
			holder.txt_line = (TextView) view.findViewById(R.id.txt_line);
			holder.img_tip = (ImageView) view.findViewById(R.id.img_tip);
			view.setTag(holder);
			// Header block: isNaming 0 or any value other than 1 hides the tip image, while 1
			// shows smallPic or a default drawable.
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
				// 即将参加微访
				holder.txt_state.setBackgroundResource(R.drawable.willdo);
				holder.txt_title.setText(MicroInterviewTitle);
				holder.txt_doctor.setText(DoctorName);
				holder.txt_time1.setText("发起时间：" + SendDate);
				holder.txt_state.setText(State);
				// The text comes from returnCount, but the list check that follows sets the final
				// visibility: the tip is hidden whenever the list is empty.
				if (returnCount != null && !"".equals(returnCount)) {
					holder.txt_tip.setVisibility(View.VISIBLE);
					holder.txt_tip.setText("提问(" + returnCount.getQuestionCount() + ")");
				} else {
					holder.txt_tip.setVisibility(View.GONE);
				}
				if (list == null || "".equals(list) || list.size() <= 0) {
					holder.txt_tip.setVisibility(View.GONE);
				} else {
					holder.txt_tip.setVisibility(View.VISIBLE);
				}
				holder.rl_detail.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(InterviewsSoonPartakeActivity.this, InterviewsIntroduceActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						startActivity(intent);
					}
				});
			}
			// When the list is empty, the single placeholder row keeps only the header and hides
			// the question body and separator.
			if (list.size() == 0) {
				holder.txt_line.setVisibility(View.GONE);
				holder.ll_main.setVisibility(View.GONE);
			} else {
				holder.ll_main.setVisibility(View.VISIBLE);
				holder.txt_line.setVisibility(View.VISIBLE);
				final InterviewsQuestion item = list.get(position);
				holder.btn_answer.setVisibility(View.GONE);
				holder.txt_name.setText(item.getRealName());
				if (item.getQuestionContent() != null && !"".equals(item.getQuestionContent())) {
					holder.txt_content.setVisibility(View.VISIBLE);
					holder.txt_content.setText(item.getQuestionContent());
				} else {
					holder.txt_content.setVisibility(View.GONE);
				}
				holder.txt_time.setText(item.getCreateTime());
				holder.img_question.setFocusable(false);
				holder.img_interviews.setFocusable(false);
				//提问图片
				final String ImagPath = item.getQuestionMinPic();
				if (ImagPath != null && !ImagPath.equals("")) {
					final String imgPath = GetPucUrl(ImagPath);
					holder.img_question.setVisibility(View.VISIBLE);
					// The URL tag lets the async callback find the view with findViewWithTag; if
					// no view in the list still carries that URL, the loaded image is dropped.
					holder.img_question.setTag(imgPath);
					Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
							if (imageViewByTag != null && !"".equals(imageViewByTag)) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
					// A cached image is returned at once and shown with corners rounded to radius
					// 15; otherwise the placeholder stays until the callback sets the unrounded
					// drawable.
					if (cachedImage != null && !"".equals(cachedImage)) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						imgToRoundCorner = new ImgToRoundCorner();
						BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));
						holder.img_question.setImageDrawable(drawableToRound);
					} else {
						holder.img_question.setImageResource(R.drawable.addpic);
					}
					holder.img_question.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// 跳转到大图界面
							final String maxPath = item.getQuestionMaxPic();
							if (maxPath != null && !"".equals(maxPath)) {
								final String path = GetPucUrl(maxPath);
								new Thread() {
									public void run() {
										// Loads the thumbnail URL rather than the full image in
										// the background and passes it with the full-size URL, so
										// the viewer has a preview; a null drawable gives a null
										// minImg.
										Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
										BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
										final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
										handler.post(new Runnable() {
											public void run() {
												Intent intent = new Intent(mcontext, PatientServiceMaxImageActivity.class);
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
				//头像
				if (item.getQuestionUserTypeID() == 3) {
					if (item.getSex() == 1) {
						holder.img_interviews.setImageResource(R.drawable.female);
					} else {
						holder.img_interviews.setImageResource(R.drawable.male);
					}
				} else {
					final String PicPath = item.getFace();
					if (PicPath != null && !PicPath.equals("")) {
						final String imgPath = GetPucUrl(PicPath);
						holder.img_interviews.setTag(imgPath);
						Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
								if (imageViewByTag != null && !"".equals(imageViewByTag)) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
						if (cachedImage != null && !"".equals(cachedImage)) {
							BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
							Bitmap bitmap = bitmapDrawable.getBitmap();
							imgToRoundCorner = new ImgToRoundCorner();
							BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));
							holder.img_interviews.setImageDrawable(drawableToRound);
						} else {
							holder.img_interviews.setImageResource(R.drawable.defaultt);
						}
					} else {
						holder.img_interviews.setImageResource(R.drawable.defaultt);
					}
				}
				// Navigation needs a logged-in UserID: type 3 askers open the user page, the
				// current user opens the settings center, and any other doctor opens the doctor
				// center with that ID.
				holder.img_interviews.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (UserID != null && !"".equals(UserID)) {
							int userID = Integer.parseInt(UserID);
							// 游客
							if (item.getQuestionUserTypeID() == 3) {
								Intent intent = new Intent(mcontext, UserAct.class);
								intent.putExtra("UserID", item.getUserID());
								startActivity(intent);
							}
							// 医生
							else {
								if (item.getUserID() == userID) {
									Intent intent = new Intent(mcontext, SetcenterAct.class);
									startActivity(intent);
								} else {
									Intent intent = new Intent(mcontext, DoccenterAct.class);
									intent.putExtra("UserID", item.getUserID());
									startActivity(intent);
								}
							}
						}
					}
				});
			}
			return view;
		}

	}

	/**
	 * Holds the row's views; it is attached as the row tag but getView always builds a new one
	 * rather than reading it back.
	 */
	private class ViewHolder {
		TextView txt_name;
		TextView txt_time;
		TextView txt_content;
		ImageView img_interviews;
		ImageView img_question;
		ImageView img_tip;
		Button btn_answer;
		View rl_detail;
		View ll_tip;
		TextView txt_state;
		TextView txt_title;
		TextView txt_doctor;
		TextView txt_time1;
		TextView txt_tip;
		View ll_main;
		TextView txt_line;
	}

}
