/*
 * Shows a paged, searchable list of interviews fetched from the MicroInterviewServices endpoint
 * for the doctor passed in the "docUserID" extra, and opens a detail screen for a tapped row by
 * comparing its start and end times with the time of the tap. Each fetch runs getInterviewsList on
 * a new worker thread and posts the result back to the main thread through handler/runnable or
 * mHandler, where it replaces the shared list field and a new InterviewsAdapter is bound.
 * Pull-to-refresh and load-more arrive through MyListView's listener callbacks. A long press
 * stores the row in the interviews and mPosition fields, which the context menu's delete then
 * reads. When docUserID equals the logged-in user's ID the screen shows the home bar, the create
 * button and a drop-down menu; otherwise it shows only a back button.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.Interviews;
import com.hk515.http.HKRestClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Registers itself as the list's listener (setXListViewListener) after each bind, so onRefresh and
 * onLoadMore run only once at least one page with rows has been shown.
 */
public class InterviewsActivity extends BaseActivity implements
		MyListView.IXListViewListener {

	private Calendar c;

	/**
	 * Page number of the last request, sent as PageIndex; each full reload sets it back to 1 and
	 * onLoadMore adds one before fetching.
	 */
	private int pageIndex = 1;

	private SimpleDateFormat format;

	private EditText et_search;
	private Button btn_search;
	private View ll_title;
	// 更多菜单
	private Button btnTopMore;
	private View bottom_home;

	private String curTime;
	/**
	 * Sent as SearchName in every list request; only bind() changes it, so refresh and load-more
	 * reuse the last submitted search rather than whatever is typed in the box now.
	 */
	private String searchName = "";

	// 微访谈的List
	private List<Interviews> list;

	private View view;
	private View btn_subscriptionsManager;
	private View btn_interviews_more;

	/**
	 * Logged-in user's ID parsed from info.getId(); stays 0 when not logged in or when the ID is
	 * empty.
	 */
	private int userID = 0;
	/**
	 * Whose interviews are listed (sent as UserID) and, compared with userID, picks owner or
	 * visitor mode; with no extra and no login both are 0, so the screen opens in owner mode.
	 */
	private int docUserID = 0;
	private MyListView lv;
	private InterviewsAdapter adapter;

	/**
	 * Both handlers are created on the main thread, so anything posted to them runs there; handler
	 * serves the loading-dialog loads and mHandler everything else.
	 */
	private Handler mHandler;
	private Handler handler;

	/**
	 * Row last long-pressed; the delete menu item reads its author and ID.
	 */
	private Interviews interviews;
	private PopupWindow popupWindow;
	private ImgToRoundCorner imgToRoundCorner;
	private ImageView img;
	private String UserID;

	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews);

		// initControll assigns lv, so it must run before registerForContextMenu, which would
		// otherwise get null.
		initControll();
		registerForContextMenu(lv);
		initClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When isOffline() returns true, the reload is skipped and the current list stays on
		// screen.
		if (isOffline()) {
			MessShow("无法连接网络,请检查您的手机网络设置!");
			return;
		}

		// Only reloads once a previous load has assigned list; a null list falls to the no-data
		// message.
		if (list != null && !"".equals(list) && list.size() >= 0) {
			int count = list.size();
			// Clearing empties the object the current adapter holds, and notifying only when rows
			// existed skips the case where an empty first load never created an adapter.
			list.clear();
			if (count > 0) {
				adapter.notifyDataSetChanged();
			}
			pageIndex = 1;
			// A fresh Handler made here on the main thread receives the shared runnable, which
			// dismisses the loading dialog shown next.
			handler = new Handler();
			showLoading("提示", "正在加载中！");
			new Thread() {
				@Override
				public void run() {
					super.run();

					// list is replaced from the worker thread and only read by runnable after the
					// post.
					list = getInterviewsList(searchName, 1);

					handler.post(runnable);
				}
			}.start();
		} else {
			MessShow("没有数据！");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:
			// Rows written by the logged-in doctor are refused with a message; others are deleted
			// from a worker thread, and the result comes back through handler_deleteMsg.
			if (interviews.getDoctorUserID() == userID) {
				MessShow("不能删除自己创建的微访谈！");
			} else {
				new Thread() {
					@Override
					public void run() {
						deleteMsg(interviews.getMicroInterviewID());
					}
				}.start();
			}
			break;
		case CONTEXT_MENU_CANCEL:
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		// Item IDs match CONTEXT_MENU_DEL and CONTEXT_MENU_CANCEL, which onContextItemSelected
		// switches on; cancel just closes the menu.
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "学术微访谈");
		setText(R.id.btnTopMore, "发起微访谈");
		et_search = (EditText) this.findViewById(R.id.et_search);
		btnTopMore = (Button) this.findViewById(R.id.btnTopMore);
		bottom_home = findViewById(R.id.bottom_home);
		ll_title = findViewById(R.id.ll_title);
		img = (ImageView) findViewById(R.id.img);
		btn_search = (Button) this.findViewById(R.id.btn_search);

		lv = (MyListView) this.findViewById(R.id.lv);
		lv.setPullLoadEnable(true);

		// The down arrow marks the drop-down as closed; showWindow flips it up and its dismiss
		// listener flips it back.
		img.setBackgroundResource(R.drawable.sanjiao_xia);

		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);

		c = Calendar.getInstance();

		// isLogin and info come from BaseActivity.
		if (isLogin) {
			UserID = info.getId();
		}

		if (UserID != null && !"".equals(UserID)) {
			userID = Integer.parseInt(UserID);
		}

		docUserID = getIntent().getIntExtra("docUserID", 0);
		// Visitor mode hides the create button, home bar and arrow and shows a back button; owner
		// mode keeps the home bar and hides back.
		if (docUserID != userID) {
			setGone(R.id.btnTopMore);
			bottom_home.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
			setClickBackListener(R.id.btn_back);
		} else {
			bottom_home.setVisibility(View.VISIBLE);
			setGone(R.id.btn_back);
		}

		handler = new Handler();
		// The dialog opened here is closed by runnable once the first page has been posted back.
		showLoading("提示", "正在加载中！");
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();

				list = getInterviewsList(searchName, 1);

				handler.post(runnable);
			}
		};
		thread.start();

		mHandler = new Handler();
	}

	private void initClick() {
		ll_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The drop-down menu only opens in owner mode; in visitor mode a tap on the title
				// does nothing.
				if (docUserID == userID) {
					img.setBackgroundResource(R.drawable.sanjiao_shang);
					showWindow(v);
				}
			}
		});

		btnTopMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InterviewsActivity.this,
						CreateInterviewsActivity.class);
				// Tells the create screen it was opened from this list with the value 1.
				intent.putExtra("flags", 1);
				startActivity(intent);
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// searchName is captured before the thread starts, so the worker reads the new
				// search text; the button stays hidden until the text changes again.
				bind();
				btn_search.setVisibility(View.GONE);
				// A search only runs once list has been assigned by an earlier load.
				if (list != null && !"".equals(list) && list.size() >= 0) {
					int count = list.size();
					list.clear();
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}

					// The fetch runs on a worker thread and the result is shown back on mHandler;
					// pageIndex goes back to 1 for the new search.
					new Thread() {
						@Override
						public void run() {
							final List<Interviews> data = getInterviewsList(searchName, 1);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Same bind steps as runnable, but without dismissing a
									// dialog, since a search shows none.
									list = data;
									pageIndex = 1;
									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
									} else {
										// Fewer than six rows hides the load-more footer: 5 rows
										// hide it, 6 or more show it.
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsAdapter(InterviewsActivity.this,
												list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsActivity.this);
									}
								}
							});
						}
					}.start();
				}
			}
		});

		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit to the search box brings the search button back.
				btn_search.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The raw position is passed to lv, which counts the header, so the row object
				// matches what was pressed.
				interviews = (Interviews) lv.getItemAtPosition(arg2);
				// 列表带有头部视图，数据下标比位置小一
				mPosition = arg2 - 1;
				// Returning false lets the long press go on to open the context menu registered in
				// onCreate.
				return false;
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// This local shadows the interviews field, so tapping a row never changes which
				// row delete would act on.
				final Interviews interviews = (Interviews) lv
						.getItemAtPosition(arg2);
				// The pull header has no row behind it, so a tap there opens nothing. Only
				// IsNamingPic == 1 loads the small picture, fetched on a worker thread before the
				// screen opens and passed along as a Bitmap (null if the download fails).
				final int isNaming;
				if (interviews != null && !"".equals(interviews)) {
					isNaming = interviews.getIsNamingPic();
				} else {
					return;
				}
				new Thread() {
					@Override
					public void run() {
						android.graphics.Bitmap picture = null;
						if (isNaming == 1) {
							String PicPath = interviews.getSmallPIcPath();
							if (PicPath != null && !PicPath.equals("")) {
								AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
								String picurl = GetPucUrl(PicPath);
								Drawable db = asyncImageLoader.loadImageFromUrlRoot(
										InterviewsActivity.this, picurl);
								// Casting a null Drawable is allowed in Java, and the ternary then
								// leaves picture null.
								BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
								picture = db == null ? null : bitmapDrawable.getBitmap();
							}
						}
						// Copied into a final local so the posted Runnable can capture it.
						final android.graphics.Bitmap bitmap = picture;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Start and end times are stored without seconds; ":00" is
								// appended below so every string matches the seconds field of the
								// pattern.
								String startTime = interviews.getStartTime();
								String endTime = interviews.getEndTime();

								// c is taken again here, so "now" is the moment of the click.
								// Calendar.MONTH counts from zero, so March (2) is written as 3.
								// Fields are not zero-padded, so a time like 9:05 becomes "9:5".
								c = Calendar.getInstance();
								curTime = c.get(c.YEAR) + "-" + (c.get(c.MONTH) + 1) + "-"
										+ c.get(c.DAY_OF_MONTH) + " " + c.get(c.HOUR_OF_DAY)
										+ ":" + c.get(c.MINUTE);

								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date startDate = null;
								Date endDate = null;
								Date now = null;
								try {
									startDate = df.parse(startTime + ":00");
									endDate = df.parse(endTime + ":00");
									now = df.parse(curTime + ":00");
								} catch (ParseException e) {
									e.printStackTrace();
								}

								// sinceEnd is now minus end and sinceStart is now minus start.
								// sinceStart < 0 means not started, sinceStart >= 0 with
								// sinceEnd < 0 means in progress, and sinceEnd >= 0 means ended.
								long sinceEnd = now.getTime() - endDate.getTime();
								long sinceStart = now.getTime() - startDate.getTime();

								// Permission 2 or 3 blocks opening the interview before any time
								// check.
								if (interviews.getPermission() == 2
										|| interviews.getPermission() == 3) {
									MessShow("此学术微访谈只对部分医生开放，请参与其它学术微访谈！");
								} else {
									// Branches are tested in order, so a row whose start is still
									// ahead counts as not started even if its end has passed.
									// Worked example: start 10:00, end 11:00, tap at 10:30 gives
									// sinceStart +30 min and sinceEnd -30 min, which is the
									// in-progress branch.
									if (sinceStart < 0) {
										// Visitor mode always opens the participant screen; in
										// owner mode only the row's own author gets the creator
										// screen, and everyone else gets the same participant
										// screen as a visitor.
										if (docUserID != userID) {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsSoonPartakeActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("DoctorName",
													interviews.getDoctorName());
											intent.putExtra("SendDate",
													interviews.getSendDate());
											intent.putExtra("State", "即将开始");
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											// bitmap is null when the row has no picture or the
											// download returned nothing, and is passed as is.
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										} else if (userID == interviews.getDoctorUserID()) {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsSoonCreateActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										} else {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsSoonPartakeActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("DoctorName",
													interviews.getDoctorName());
											intent.putExtra("SendDate",
													interviews.getSendDate());
											intent.putExtra("State", "即将开始");
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										}
									} else if (sinceStart >= 0 && sinceEnd < 0) {
										if (docUserID != userID) {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsingPartakeActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("DoctorName",
													interviews.getDoctorName());
											intent.putExtra("SendDate",
													interviews.getSendDate());
											// Flags 1 marks in progress for the participant screen
											// and Flags 2 marks ended; the not-started branch
											// sends no Flags.
											intent.putExtra("Flags", 1);
											intent.putExtra("State", "进行中");
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										} else if (userID == interviews.getDoctorUserID()) {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsingCreateActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										} else {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsingPartakeActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("DoctorName",
													interviews.getDoctorName());
											intent.putExtra("SendDate",
													interviews.getSendDate());
											intent.putExtra("Flags", 1);
											intent.putExtra("State", "进行中");
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										}
									} else if (sinceEnd >= 0) {
										if (docUserID != userID) {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsingPartakeActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("DoctorName",
													interviews.getDoctorName());
											intent.putExtra("SendDate",
													interviews.getSendDate());
											intent.putExtra("Flags", 2);
											intent.putExtra("State", "已结束");
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										} else if (userID == interviews.getDoctorUserID()) {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsEdActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										} else {
											Intent intent = new Intent(InterviewsActivity.this,
													InterviewsingPartakeActivity.class);
											intent.putExtra("MicroInterviewID",
													interviews.getMicroInterviewID());
											intent.putExtra("MicroInterviewTitle",
													interviews.getMicroInterviewTitle());
											intent.putExtra("DoctorName",
													interviews.getDoctorName());
											intent.putExtra("SendDate",
													interviews.getSendDate());
											intent.putExtra("Flags", 2);
											intent.putExtra("State", "已结束");
											intent.putExtra("docUserID", docUserID);
											intent.putExtra("isNaming", isNaming);
											intent.putExtra("smallPic", bitmap);
											startActivity(intent);
										}
									}
								}
							}
						});
					}
				}.start();

			}
		});
	}

	private void bind() {
		// Leading and trailing spaces are dropped, so a search of only spaces becomes the empty
		// search.
		searchName = et_search.getText().toString().trim();
	}

	/**
	 * Posts {"microIinterViewCondition":{"UserID":docUserID,"SearchName":..,"PageIndex":..}}
	 * through BaseActivity's jsonHelper and turns each ReturnData object into an Interviews. The
	 * parameters shadow the fields of the same names. A null response or IsSuccess false gives an
	 * empty list; a JSONException stops parsing, keeping only the rows already added, so a missing
	 * key in the third object returns the first two.
	 */
	private List<Interviews> getInterviewsList(String searchName, int pageIndex) {
		List<Interviews> list = new ArrayList<Interviews>();

		try {
			boolean IsSuccess = false;

			JSONStringer vehicle = new JSONStringer()
					.object()
					.key("microIinterViewCondition")
					.object()
					.key("UserID")
					.value(docUserID)
					.key("SearchName")
					.value(searchName)
					.key("PageIndex")
					.value(pageIndex)
					.endObject()
					.endObject();
			JSONObject res = jsonHelper.postLoading(
					"MicroInterviewServices/SearchMicroInterView",
					vehicle.toString());

			if (res != null && !"".equals(res)) {
				// IsSuccess stays false unless a response came back and says otherwise.
				IsSuccess = res.getBoolean("IsSuccess");
			}
			
			if(IsSuccess) {
				JSONArray array = res.getJSONArray("ReturnData");

				int arrayLength = array.length();

				if (arrayLength > 0) {
					for (int i = 0; i < arrayLength; i++) {
						JSONObject obj = array.getJSONObject(i);
	
						Interviews item = new Interviews();
						// Every key is read with a throwing getter, so one missing or mistyped
						// field ends the loop at that object.
						item.setDoctorName(obj.getString("DoctorName"));
						item.setDoctorUserID(obj.getInt("DoctorUserID"));
						item.setFace(obj.getString("Face"));
						item.setMicroInterviewID(obj.getInt("MicroInterviewID"));
						item.setMicroInterviewTitle(obj
								.getString("MicroInterviewTitle"));
						item.setSendDate(obj.getString("SendDate"));
						item.setState(obj.getInt("State"));
						item.setStateName(obj.getString("StateName"));
						item.setStartTime(obj.getString("StartTime"));
						item.setEndTime(obj.getString("EndTime"));
						item.setMicroIinterViewRead(obj.getBoolean("MicroIinterViewRead"));
						item.setSmallPIcPath(obj.getString("SmallPIcPath"));
						item.setIsNamingPic(obj.getInt("IsNamingPic"));
						item.setPermission(obj.getInt("Permission"));

						list.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch list and adapter.
	 */
	private Handler handler_deleteMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// 处理删除是否完成后的消息处理
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");

			if (IsSuccess) {
				MessShow(ReturnMessage);
				// mPosition comes from the last long press, and the adapter holds this same list
				// object, so notifying redraws without the removed row.
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	// 删除消息
	private void deleteMsg(int microInterId) {
		// These defaults are reported unless the server answers with its own values; an empty
		// ReturnMessage keeps the fallback text.
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";

		HKRestClient client = new HKRestClient();

		String Url = "MicroInterviewServices/DeleteMicroInterView?microInterId="
				+ microInterId;
		try {
			// Sends the delete as a GET with the ID in the query string.
			String str = client.getString(Url);

			JSONObject jObject = new JSONObject(str);

			if (jObject != null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");

				String rm = jObject.getString("ReturnMessage");

				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (Exception e) {
			// Any failure in the request or parsing is logged, and the failure defaults are still
			// sent back.
			ErrorLog.W("Activity", e);
		}

		// obtainMessage targets handler_deleteMsg, so sendToTarget delivers the bundle on the main
		// thread.
		Message msg = handler_deleteMsg.obtainMessage();
		Bundle bundle = new Bundle();

		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);

		msg.sendToTarget();
	}

	/**
	 * Posted by both the first load and onRestart; it dismisses the loading dialog before binding.
	 * An empty page binds no adapter, so refresh and load-more stay off.
	 */
	private Runnable runnable = new Runnable() {

		@Override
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
				adapter = new InterviewsAdapter(InterviewsActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsActivity.this);
			}
		}
	};

	// 下拉菜单——订阅管理和更多
	private void showWindow(View parent) {

		// The popup, its view and both button listeners are built once and reused on later opens.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.interviews_pulldown, null);
			popupWindow = new PopupWindow(view,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			btn_subscriptionsManager = view
					.findViewById(R.id.btn_subscriptionsManager);
			btn_interviews_more = view.findViewById(R.id.btn_interviews_more);
			btn_subscriptionsManager.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InterviewsActivity.this,
							InterviewsSubscribeActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			btn_interviews_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InterviewsActivity.this,
							InterviewsCategoryActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
		}
		// 使其聚集
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		/**
		 * OnTouch先获取焦点的，处理后并不继续向下传递， 所以设置为true后，外部无法获得触摸事件 默认为false 外部可获得触摸事件
		 */
		popupWindow.setOutsideTouchable(true);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置好参数之后再show
		popupWindow.showAsDropDown(parent, 0, 0);
		// Set on each open; restores the down arrow whenever the popup closes, by tapping outside,
		// Back, or either button.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				img.setBackgroundResource(R.drawable.sanjiao_xia);
			}
		});
	};

	@Override
	public void onRefresh() {
		// The 2000 ms delay runs on mHandler, the main thread; the fetch then runs on a worker
		// thread and its page goes back to mHandler. A refresh replaces list with page 1 and a new
		// adapter.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						final List<Interviews> data = getInterviewsList(searchName, 1);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing empties the object the old adapter held before list
								// points at the new page.
								list.clear();
								list = data;
								// Resetting to 1 makes the next load-more ask for page 2.
								pageIndex = 1;
								adapter = new InterviewsAdapter(InterviewsActivity.this, list);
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
				// new value: after the first page, pageIndex 1 becomes 2 and page 2 is requested.
				pageIndex = pageIndex + 1;
				new Thread() {
					@Override
					public void run() {
						final List<Interviews> tempList = getInterviewsList(searchName,
								pageIndex);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Appends to the same object the adapter holds, so
								// notifyDataSetChanged is enough to show the new rows.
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
	 * Closes both the refresh header and the load-more footer, stamps the refresh time, and
	 * applies the same six-row footer rule used after the first load and search.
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

	/**
	 * Holds the row's views looked up in getView; each row stores its holder as its tag.
	 */
	private class ViewHolder {
		public TextView txt_doctor;
		public TextView txt_time;
		public TextView txt_title;
		public ImageView img_interviews;
		public TextView pao_interviews;
		public TextView txt_state;
	}

	/**
	 * Keeps the list it is given rather than a copy, so clear, addAll and remove on the activity's
	 * list field followed by notifyDataSetChanged change the rows shown. Item IDs are the
	 * positions.
	 */
	private class InterviewsAdapter extends BaseAdapter {
		private Context mcontext;
		private List<Interviews> list;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsAdapter(Context mcontext, List<Interviews> list) {
			this.mcontext = mcontext;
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
			final Interviews item = list.get(position);
			// Each call inflates and fills a new row.
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_doctor = (TextView) view.findViewById(R.id.txt_doctor);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
			holder.pao_interviews = (TextView) view
					.findViewById(R.id.pao_interviews);
			holder.txt_state = (TextView) view.findViewById(R.id.txt_state);
			holder.img_interviews = (ImageView) view
					.findViewById(R.id.img_interviews);
			view.setTag(holder);

			holder.txt_doctor.setText(item.getDoctorName());
			holder.txt_title.setText(item.getMicroInterviewTitle());
			holder.txt_time.setText(item.getSendDate());
			holder.img_interviews.setFocusable(false);

			// The badge follows the server's State code: 1, 2 and 5 have fixed text and drawables,
			// and any other code shows the server's StateName on the in-progress drawable. Tap
			// routing uses the times instead, so badge and opened screen can differ.
			if (item.getState() == 1) {
				holder.txt_state.setBackgroundResource(R.drawable.ing);
				holder.txt_state.setText("进行中");
				holder.txt_state.setTextColor(Color.WHITE);
			} else if (item.getState() == 2) {
				holder.txt_state.setBackgroundResource(R.drawable.ed);
				holder.txt_state.setText("已结束");
				holder.txt_state.setTextColor(Color.BLACK);
			} else if (item.getState() == 5) {
				holder.txt_state.setBackgroundResource(R.drawable.willdo);
				holder.txt_state.setText("即将开始");
				holder.txt_state.setTextColor(Color.WHITE);
			} else {
				holder.txt_state.setBackgroundResource(R.drawable.ing);
				holder.txt_state.setText(item.getStateName());
				holder.txt_state.setTextColor(Color.WHITE);
			}

			final String PicPath = item.getFace();

			// Unread interviews show a "new" marker.
			if (item.isMicroIinterViewRead()) {
				holder.pao_interviews.setVisibility(View.GONE);
			} else {
				holder.pao_interviews.setVisibility(View.VISIBLE);
				holder.pao_interviews.setText("new");
			}

			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the load callback find this same ImageView with
				// findViewWithTag; if the row has left the screen, the lookup gives null and the
				// image is dropped.
				holder.img_interviews.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& !"".equals(imageViewByTag)) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				// A drawable returned at once is shown with corners rounded at radius 15;
				// otherwise the default picture stays until the callback sets the loaded drawable,
				// which is not rounded.
				if (cachedImage != null && !"".equals(cachedImage)) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					android.graphics.Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawableToRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.img_interviews.setImageDrawable(drawableToRound);
				} else {
					holder.img_interviews.setImageResource(R.drawable.defaultt);
				}
			} else {
				holder.img_interviews.setImageResource(R.drawable.defaultt);
			}
			holder.img_interviews.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ID parsed in initControll is used, 0 when not logged in. Tapping one's
					// own avatar opens the settings center; any other doctor's avatar opens that
					// doctor's center with their ID.
					if (item.getDoctorUserID() == userID) {
						Intent intent = new Intent(mcontext,
								SetcenterAct.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(mcontext, DoccenterAct.class);
						intent.putExtra("UserID", item.getDoctorUserID());
						startActivity(intent);
					}
				}
			});

			return view;

		}

	}
}
