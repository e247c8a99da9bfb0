/*
 * Shows the micro-interviews of one department, whose ID and name arrive as intent extras, in a
 * pull-to-refresh list with search, paging and a subscribe toggle. Every network call runs on a
 * new worker thread. Results come back to the main thread through handler, mHandler or the two
 * subscribe handlers, which share the fields list, pageIndex, searchName and Subscibe. The first
 * load fills list directly. Search, refresh and load-more fetch into a fresh list, and the main
 * thread merges it. Tapping a row compares the interview's start and end times with the current
 * time and checks whether the user is the host doctor, then opens one of five screens.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
 * Implementing IXListViewListener lets MyListView call onRefresh and onLoadMore. This activity
 * registers itself as that listener only after a non-empty list has been shown.
 */
public class InterviewsMoreActivity extends BaseActivity implements
		IXListViewListener {
	private Button btnTopMore;
	private Button btn_back;
	private EditText et_search;
	private ImageView img;
	private Button btn_search;
	private MyListView lv;
	private InterviewsAdapter adapter;
	/**
	 * The adapter stores this same list object, so appending to it and calling
	 * notifyDataSetChanged is enough to show new rows. Only the first load writes to it from a
	 * worker thread; all later changes happen on the main thread.
	 */
	private List<Interviews> list;
	/**
	 * Both handlers are created on the main thread, so the Runnables posted to them run on the UI
	 * thread and may touch views.
	 */
	private Handler handler;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * Rebuilt on each row tap from a fresh Calendar, then parsed for the time comparison.
	 */
	private String curTime;
	private String DepartmentsID;// 科室ID
	private String DepartmentsName;// 科室名称
	private Calendar c;

	private String UserID;// 用户ID

	private Handler mHandler;
	private SimpleDateFormat format;
	/**
	 * The page most recently requested. Search and refresh reset it to 1, and each load-more adds
	 * 1 before fetching.
	 */
	private int pageIndex = 1;
	/**
	 * Taken from ReturnData.Subscibe by getInterviewsList. It sets the top button text and decides
	 * whether a tap on that button subscribes or asks to cancel.
	 */
	private boolean Subscibe;

	/**
	 * Trimmed search text copied in by bind(). It starts empty and is sent as SearchName with
	 * every list request.
	 */
	private String searchName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews);
		initControll();
		initClick();

	}

	/**
	 * UserID is set only when logged in. While it stays null, row taps and avatar taps do nothing.
	 * The loading dialog shown here is dismissed by runnable once the first fetch ends.
	 */
	private void initControll() {
		Intent intent = getIntent();
		DepartmentsID = intent.getStringExtra("DepartmentsID");
		DepartmentsName = intent.getStringExtra("DepartmentsName");
		c = Calendar.getInstance();
		list = new ArrayList<Interviews>();
		this.setText(R.id.topMenuTitle, DepartmentsName);
		this.initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		if (this.isLogin) {
			UserID = this.info.getId();
		}

		btn_back = (Button) findViewById(R.id.btn_back);
		et_search = (EditText) findViewById(R.id.et_search);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		img = (ImageView) findViewById(R.id.img);
		btn_search = (Button) findViewById(R.id.btn_search);
		lv = (MyListView) findViewById(R.id.lv);
		// Paging is enabled, but the footer that triggers it is hidden later whenever fewer than 6
		// rows are loaded.
		lv.setPullLoadEnable(true);
		img.setVisibility(View.GONE);
		handler = new Handler();

		showLoading("提示", "正在加载中！");

		new Thread() {
			@Override
			public void run() {
				super.run();
				// index 2 parses the rows and appends them to list; index 1 would only refresh
				// Subscibe. runnable is posted after the fetch, so it always sees the finished
				// list.
				getInterviewsList(searchName, 1, 2);
				handler.post(runnable);
			}
		}.start();

		// mHandler is created only after the first load thread starts; that thread posts through
		// handler instead.
		mHandler = new Handler();
	}

	private void initClick() {

		// Back returns to InterviewsCategoryActivity explicitly and finishes this screen rather
		// than relying on the back stack.
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InterviewsMoreActivity.this,
						InterviewsCategoryActivity.class);
				InterviewsMoreActivity.this.startActivity(intent);
				InterviewsMoreActivity.this.finish();
			}
		});

		// Cancelling needs a confirmation dialog but subscribing does not. Both requests run off
		// the main thread and report back through handler_subscribe or handler_cancelSubscribe.
		btnTopMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Subscibe) {
					new AlertDialog.Builder(InterviewsMoreActivity.this)
							.setMessage("取消订阅？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											new Thread() {
												@Override
												public void run() {
													cancelSubscribe(DepartmentsID);
												}
											}.start();
											dialog.dismiss();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					new Thread() {
						@Override
						public void run() {
							subscribe(DepartmentsID);
						}
					}.start();
				}
			}
		});

		// The search button hides after use and reappears only when the TextWatcher below sees an
		// edit.
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bind();
				btn_search.setVisibility(View.GONE);
				// A size is never negative, so this test passes for any non-null list.
				if (list != null && list.size() >= 0) {
					int count = list.size();
					list.clear();
					// The list is cleared before fetching because the rows found are appended to
					// it. The adapter is notified only if rows were actually removed.
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}

					// The same request as getInterviewsList runs on a worker thread into a new
					// list, so the list the adapter shows changes only on the main thread.
					new Thread() {
						@Override
						public void run() {
							final List<Interviews> data = getInterviewsListMore(searchName, 1);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									list.addAll(data);
									pageIndex = 1;
									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
									} else {
										// The load-more footer is shown only from 6 rows up: with
										// 5 rows it is hidden, with 6 it is shown. onLoad and
										// runnable apply the same rule.
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										// A new adapter is bound and the refresh listener is
										// registered only when the search found rows. An empty
										// result leaves the list cleared.
										adapter = new InterviewsAdapter(
												InterviewsMoreActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsMoreActivity.this);
									}
								}
							});
						}
					}.start();
				}

			}
		});

		// Any edit to the search text makes the search button visible again.
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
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

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position is passed straight to getItemAtPosition, so the list view itself
				// maps positions past its pull header to rows.
				final Interviews item = (Interviews) lv.getItemAtPosition(arg2);
				// A null row (the pull header or the footer) opens nothing; only the value 1 makes
				// the small picture load below.
				final int isNaming;

				if (item == null || "".equals(item)) {
					return;
				} else {
					isNaming = item.getIsNamingPic();
				}
				// Everything from here runs on a worker thread first, because the picture download
				// must finish before the intent can be built.
				new Thread() {
					@Override
					public void run() {
						Bitmap picture = null;
						if (isNaming == 1) {
							String PicPath = item.getSmallPIcPath();
							if (PicPath != null && !PicPath.equals("")) {
								// The picture is loaded on this worker thread so it can travel as
								// the "smallPic" Bitmap extra. bm stays null for any other
								// isNaming value, an empty path or a failed download.
								AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
								String imgPath = GetPucUrl(PicPath);
								Drawable cachedImage = asyncImageLoader
										.loadImageFromUrlRoot(
												InterviewsMoreActivity.this, imgPath);
								BitmapDrawable bmpDraw = (BitmapDrawable) cachedImage;
								picture = bmpDraw == null ? null : bmpDraw.getBitmap();
							}
						}
						final Bitmap bm = picture;
						// The decision and startActivity run back on the main thread through
						// mHandler.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Start and end times are expected without seconds, for example
								// "10:00", because ":00" is appended before parsing with the
								// seconds pattern below.
								String startTime = item.getStartTime();
								String endTime = item.getEndTime();
								// c is obtained again here, so this is the time of the tap. Fields
								// are not zero-padded, so 9:05 becomes "9:5"; the default lenient
								// parse still reads it.
								c = Calendar.getInstance();
								curTime = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
										+ "-" + c.get(Calendar.DAY_OF_MONTH) + " "
										+ c.get(Calendar.HOUR_OF_DAY) + ":"
										+ c.get(Calendar.MINUTE);

								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								Date startDate = null;
								Date endDate = null;
								Date now = null;
								try {
									startDate = sdf.parse(startTime + ":00");
									endDate = sdf.parse(endTime + ":00");
									now = sdf.parse(curTime + ":00");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// sinceStart is now minus start and sinceEnd is now minus end.
								// With start 10:00, end 11:00 and now 10:30, sinceStart is +30 min
								// and sinceEnd is −30 min, which selects the in-progress branch.
								// sinceStart < 0 means not started, and sinceEnd >= 0 means ended.
								long sinceEnd = now.getTime() - endDate.getTime();
								long sinceStart = now.getTime() - startDate.getTime();

								// 学术微访谈只对部分医生开放
								if (item.getPermission() == 2 || item.getPermission() == 3) {
									MessShow("此学术微访谈只对部分医生开放，请参与其它学术微访谈！");
								} else {
									// 即将开始
									if (sinceStart < 0) {
										if (UserID == null || "".equals(UserID)) {

										} else {
											// UserID must hold digits; Integer.parseInt throws
											// NumberFormatException for any other text.
											int userID = Integer.parseInt(UserID);
											if (userID == item.getDoctorUserID()) {
												Intent intent = new Intent(
														InterviewsMoreActivity.this,
														InterviewsSoonCreateActivity.class);
												intent.putExtra("MicroInterviewID",
														item.getMicroInterviewID());
												intent.putExtra("MicroInterviewTitle",
														item.getMicroInterviewTitle());
												intent.putExtra("isNaming", isNaming);
												intent.putExtra("smallPic", bm);
												startActivity(intent);
											} else {
												Intent intent = new Intent(
														InterviewsMoreActivity.this,
														InterviewsSoonPartakeActivity.class);
												intent.putExtra("MicroInterviewID",
														item.getMicroInterviewID());
												intent.putExtra("MicroInterviewTitle",
														item.getMicroInterviewTitle());
												intent.putExtra("DoctorName", item.getDoctorName());
												intent.putExtra("SendDate", item.getSendDate());
												intent.putExtra("State", "即将开始");
												intent.putExtra("isNaming", isNaming);
												intent.putExtra("smallPic", bm);
												startActivity(intent);

											}
										}
									} else {
										// 进行中
										if (sinceStart >= 0 && sinceEnd < 0) {
											if (UserID == null || "".equals(UserID)) {

											} else {

												int userID = Integer.parseInt(UserID);
												if (userID == item.getDoctorUserID()) {
													Intent intent = new Intent(
															InterviewsMoreActivity.this,
															InterviewsingCreateActivity.class);
													intent.putExtra("MicroInterviewID",
															item.getMicroInterviewID());
													intent.putExtra("MicroInterviewTitle",
															item.getMicroInterviewTitle());
													intent.putExtra("isNaming", isNaming);
													intent.putExtra("smallPic", bm);
													startActivity(intent);
												} else {
													Intent intent = new Intent(
															InterviewsMoreActivity.this,
															InterviewsingPartakeActivity.class);
													intent.putExtra("MicroInterviewID",
															item.getMicroInterviewID());
													intent.putExtra("MicroInterviewTitle",
															item.getMicroInterviewTitle());
													intent.putExtra("DoctorName",
															item.getDoctorName());
													intent.putExtra("SendDate", item.getSendDate());
													intent.putExtra("Flags", 1);// 1进行中2结束时
													intent.putExtra("State", "进行中");
													intent.putExtra("isNaming", isNaming);
													intent.putExtra("smallPic", bm);
													startActivity(intent);
												}
											}

										} else {
											// 已经结束
											if (sinceEnd >= 0) {
												if (UserID == null || "".equals(UserID)) {

												} else {
													int userID = Integer.parseInt(UserID);
													if (userID == item.getDoctorUserID()) {
														Intent intent = new Intent(
																InterviewsMoreActivity.this,
																InterviewsEdActivity.class);
														intent.putExtra("MicroInterviewID",
																item.getMicroInterviewID());
														intent.putExtra("MicroInterviewTitle",
																item.getMicroInterviewTitle());
														intent.putExtra("isNaming", isNaming);
														intent.putExtra("smallPic", bm);
														startActivity(intent);
													} else {
														Intent intent = new Intent(
																InterviewsMoreActivity.this,
																InterviewsingPartakeActivity.class);
														intent.putExtra("MicroInterviewID",
																item.getMicroInterviewID());
														intent.putExtra("MicroInterviewTitle",
																item.getMicroInterviewTitle());
														intent.putExtra("DoctorName",
																item.getDoctorName());
														intent.putExtra("SendDate",
																item.getSendDate());
														intent.putExtra("Flags", 2);// 1进行中2结束时
														intent.putExtra("State", "已结束");
														intent.putExtra("isNaming", isNaming);
														intent.putExtra("smallPic", bm);
														startActivity(intent);
													}
												}
											}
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

	/**
	 * Must run before any fetch that should use the new text, because every list request reads
	 * searchName.
	 */
	private void bind() {
		searchName = et_search.getText().toString().trim();
	}

	/**
	 * Runs on the main thread with the outcome of subscribe(). On success it refetches with index
	 * 1, which changes only Subscibe and not the rows, and then relabels the top button from that
	 * value. On failure ReturnMessage is the server's text or the default failure text.
	 */
	private Handler handler_subscribe = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			boolean IsSuccess = data.getBoolean("IsSuccess");
			String ReturnMessage = data.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				new Thread() {
					@Override
					public void run() {
						getInterviewsList("", 1, 1);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (Subscibe) {
									setText(R.id.btnTopMore, "已订阅");
								} else {
									setText(R.id.btnTopMore, "订阅");
								}
							}
						});
					}
				}.start();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	/**
	 * Mirrors handler_subscribe for cancelSubscribe: on success Subscibe is refetched and the top
	 * button relabelled; on failure only the message is shown.
	 */
	private Handler handler_cancelSubscribe = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			boolean IsSuccess = data.getBoolean("IsSuccess");
			String ReturnMessage = data.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				new Thread() {
					@Override
					public void run() {
						getInterviewsList("", 1, 1);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (Subscibe) {
									setText(R.id.btnTopMore, "已订阅");
								} else {
									setText(R.id.btnTopMore, "订阅");
								}
							}
						});
					}
				}.start();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	/**
	 * Posts {"microIinterViewCondition":{UserID, DepartmentsID, SearchName, PageIndex}} to the
	 * department list service. A null response leaves IsSuccess false, so nothing changes. Any
	 * missing key raises JSONException, which is caught and printed; rows appended before that
	 * point stay in list. It writes Subscibe and the shared list, so it must not run while the
	 * main thread changes list.
	 */
	private void getInterviewsList(String searchName, int PageIndex, int index) {

		boolean IsSuccess = false;
		try {
			JSONStringer cond = new JSONStringer().object()
					.key("microIinterViewCondition").object().key("UserID")
					.value(UserID).key("DepartmentsID").value(DepartmentsID)
					.key("SearchName").value(searchName).key("PageIndex")
					.value(PageIndex).endObject().endObject();

			String Url = "MicroInterviewServices/GetDepartmentsMicroInterview";
			JSONObject res;
			res = jsonHelper.postLoading(Url, cond.toString());
			if (res == null || "".equals(res)) {
			} else {
				IsSuccess = res.getBoolean("IsSuccess");
			}

			if (IsSuccess) {
				JSONObject returnData = res.getJSONObject("ReturnData");
				Subscibe = returnData.getBoolean("Subscibe");
				// Only index 2 reads ListDepartment. With index 1 the call just refreshes Subscibe
				// from ReturnData.
				if (index == 2) {
					JSONArray jsonArray = returnData
							.getJSONArray("ListDepartment");

					Interviews item;
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							item = new Interviews();
							item.setDoctorName(obj.getString("DoctorName"));
							item.setDoctorUserID(obj.getInt("DoctorUserID"));
							item.setFace(obj.getString("Face"));
							item.setMicroInterviewID(obj
									.getInt("MicroInterviewID"));
							item.setMicroInterviewTitle(obj
									.getString("MicroInterviewTitle"));
							item.setMicroIinterViewRead(obj
									.getBoolean("MicroIinterViewRead"));
							item.setSendDate(obj.getString("SendDate"));
							item.setState(obj.getInt("State"));
							item.setStateName(obj.getString("StateName"));
							item.setDepartmentsName(obj
									.getString("DepartmentsName"));
							item.setSubscibe(obj.getBoolean("Subscibe"));
							item.setPermission(obj.getInt("Permission"));
							item.setStartTime(obj.getString("StartTime"));
							item.setEndTime(obj.getString("EndTime"));
							item.setSmallPIcPath(obj.getString("SmallPIcPath"));
							item.setIsNamingPic(obj.getInt("IsNamingPic"));

							list.add(item);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same request as getInterviewsList but builds and returns a new list, and leaves
	 * both Subscibe and the field list untouched. Failure, a null response or a JSON error each
	 * yield an empty list. The local list hides the field of the same name.
	 */
	private List<Interviews> getInterviewsListMore(String searchName,
			int PageIndex) {
		boolean IsSuccess = false;
		List<Interviews> list = new ArrayList<Interviews>();
		try {
			JSONStringer cond = new JSONStringer().object()
					.key("microIinterViewCondition").object().key("UserID")
					.value(UserID).key("DepartmentsID").value(DepartmentsID)
					.key("SearchName").value(searchName).key("PageIndex")
					.value(PageIndex).endObject().endObject();
			String Url = "MicroInterviewServices/GetDepartmentsMicroInterview";
			JSONObject res;
			res = jsonHelper.postLoading(Url, cond.toString());
			if (res == null || "".equals(res)) {
			} else {
				IsSuccess = res.getBoolean("IsSuccess");

			}

			if (IsSuccess) {
				JSONObject returnData = res.getJSONObject("ReturnData");
				JSONArray jsonArray = returnData
						.getJSONArray("ListDepartment");

				Interviews item;
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						item = new Interviews();
						item.setDoctorName(obj.getString("DoctorName"));
						item.setDoctorUserID(obj.getInt("DoctorUserID"));
						item.setFace(obj.getString("Face"));
						item.setMicroInterviewID(obj.getInt("MicroInterviewID"));
						item.setMicroInterviewTitle(obj
								.getString("MicroInterviewTitle"));
						item.setMicroIinterViewRead(obj
								.getBoolean("MicroIinterViewRead"));
						item.setSendDate(obj.getString("SendDate"));
						item.setState(obj.getInt("State"));
						item.setStateName(obj.getString("StateName"));
						item.setDepartmentsName(obj.getString("DepartmentsName"));
						item.setSubscibe(obj.getBoolean("Subscibe"));
						item.setPermission(obj.getInt("Permission"));
						item.setStartTime(obj.getString("StartTime"));
						item.setEndTime(obj.getString("EndTime"));
						item.setSmallPIcPath(obj.getString("SmallPIcPath"));
						item.setIsNamingPic(obj.getInt("IsNamingPic"));
						list.add(item);
					}
					// Returns the same list as the final return; an empty array skips the loop and
					// reaches that return with no rows.
					return list;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	// 订阅返回实体
	/*
	 * 1、IsSuccess(是否成功)
	 * 2、ReturnMessage(提示信息)
	 */
	private void subscribe(String departmentsID) {
		boolean IsSuccess = false;// 是否成功
		String ReturnMessage = "操作失败！";// 提示信息

		HKRestClient client = new HKRestClient();
		String Url = "MicroInterviewServices/SubscriptionByDepartmentId?"
				+ "departmentId=" + departmentsID;
		String response;
		try {
			response = client.getString(Url);
			JSONObject jObject = new JSONObject(response);
			if (jObject == null || "".equals(jObject)) {

			} else {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				if (rm == null || "".equals(rm)) {

				} else
					ReturnMessage = rm;
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}

		// obtainMessage sets handler_subscribe as the target, so sendToTarget delivers the result
		// to the main thread. A reply is sent on success and on failure.
		Message msg = handler_subscribe.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("IsSuccess", IsSuccess);
		data.putString("ReturnMessage", ReturnMessage);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Same as subscribe but calls RemoveSubscriptionByDepartmentId with pageIndex=1, and answers
	 * through handler_cancelSubscribe.
	 */
	private void cancelSubscribe(String departmentsID) {
		boolean IsSuccess = false;// 是否成功
		String ReturnMessage = "操作失败！";// 提示信息

		HKRestClient client = new HKRestClient();
		String Url = "MicroInterviewServices/RemoveSubscriptionByDepartmentId?"
				+ "departmentId=" + departmentsID + "&pageIndex=1";
		String response;
		try {
			response = client.getString(Url);
			JSONObject jObject = new JSONObject(response);
			if (jObject == null || "".equals(jObject)) {

			} else {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				if (rm == null || "".equals(rm)) {

				} else
					ReturnMessage = rm;
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}

		Message msg = handler_cancelSubscribe.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("IsSuccess", IsSuccess);
		data.putString("ReturnMessage", ReturnMessage);
		msg.setData(data);
		msg.sendToTarget();

	}

	/**
	 * Posted once, after the first load. It closes the dialog opened by showLoading, labels the
	 * top button from Subscibe, and either binds the rows or shows the no-data message.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();

			if (Subscibe)
				setText(R.id.btnTopMore, "已订阅");
			else
				setText(R.id.btnTopMore, "订阅");

			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsAdapter(InterviewsMoreActivity.this,
						list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsMoreActivity.this);
			}
		}
	};

	@Override
	public void onRefresh() {
		// Runs after a 2000 ms delay on the main-thread mHandler. A worker thread refetches page 1
		// with the current searchName; back on mHandler the list is cleared and refilled and paging
		// is reset.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						final List<Interviews> data = getInterviewsListMore(searchName, 1);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing happens on the main thread right before the refill, so
								// the list is never seen empty while the fetch is running.
								list.clear();
								list.addAll(data);
								pageIndex = 1;
								adapter = new InterviewsAdapter(InterviewsMoreActivity.this,
										list);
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
	 * After the same 2000 ms delay, pageIndex is raised on the main thread before the worker reads
	 * it, so from 1 it requests page 2. New rows are appended to the list the adapter already
	 * holds, so notifying is enough. An empty page still leaves pageIndex raised.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				pageIndex = pageIndex + 1;
				new Thread() {
					@Override
					public void run() {
						final List<Interviews> tempList = getInterviewsListMore(searchName,
								pageIndex);
						mHandler.post(new Runnable() {
							@Override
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
	 * time, and then applies the 6-row footer rule again.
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
	 * Renders the rows of the list given to its constructor, which is the activity's own list, and
	 * loads doctor avatars asynchronously.
	 */
	private class InterviewsAdapter extends BaseAdapter {
		private List<Interviews> list;
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;

		public InterviewsAdapter(Context context, List<Interviews> list) {
			super();
			this.mcontext = context;
			this.list = list;
			this.asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The item ID is simply the position.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row view is inflated on every call, so nothing from an earlier row carries
			// over.
			final Interviews item = list.get(position);
			View v = LayoutInflater.from(mcontext).inflate(
					R.layout.interviews_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_doctor = (TextView) v.findViewById(R.id.txt_doctor);
			holder.txt_time = (TextView) v.findViewById(R.id.txt_time);
			holder.txt_title = (TextView) v.findViewById(R.id.txt_title);
			holder.pao_interviews = (TextView) v
					.findViewById(R.id.pao_interviews);
			holder.txt_state = (TextView) v.findViewById(R.id.txt_state);
			holder.img_interviews = (ImageView) v
					.findViewById(R.id.img_interviews);
			v.setTag(holder);
			holder.txt_doctor.setText(item.getDoctorName());
			holder.txt_title.setText(item.getMicroInterviewTitle());
			holder.txt_time.setText(item.getSendDate());
			holder.img_interviews.setFocusable(false);

			// State 1 is in progress, 2 is ended and 5 is upcoming. Any other code shows the
			// server's StateName on the in-progress background.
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

			String PicPath = item.getFace();

			// Unread interviews show a "new" badge; read ones hide it.
			if (item.isMicroIinterViewRead()) {
				holder.pao_interviews.setVisibility(View.GONE);
			} else {
				holder.pao_interviews.setVisibility(View.VISIBLE);
				holder.pao_interviews.setText("new");
			}
			// The ImageView is tagged with its URL so the async callback can find the matching
			// view through lv.findViewWithTag. If that view is gone, the callback does nothing. A
			// drawable returned at once is rounded with radius 15. Otherwise the default image
			// shows until the callback sets the loaded drawable, which is not rounded.
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				holder.img_interviews.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag == null
										|| "".equals(imageViewByTag)) {

								} else {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage == null || "".equals(cachedImage)) {
					holder.img_interviews
							.setImageResource(R.drawable.defaultt);
				} else {
					BitmapDrawable bmpDraw = (BitmapDrawable) cachedImage;
					Bitmap bm = bmpDraw.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable bmpRoundDraw = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bm, 15));
					holder.img_interviews.setImageDrawable(bmpRoundDraw);
				}
			} else {
				holder.img_interviews.setImageResource(R.drawable.defaultt);
			}

			// Tapping the avatar opens the user's own centre if the user is the doctor, or that
			// doctor's page with the UserID extra if not. A user who is not logged in gets
			// nothing.
			holder.img_interviews.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (UserID == null || "".equals(UserID)) {

					} else {

						int userID = Integer.parseInt(UserID);
						if (item.getDoctorUserID() == userID) {
							Intent intent = new Intent(mcontext,
									SetcenterAct.class);
							InterviewsMoreActivity.this.startActivity(intent);
						} else {
							Intent intent = new Intent(mcontext,
									DoccenterAct.class);
							intent.putExtra("UserID", item.getDoctorUserID());
							InterviewsMoreActivity.this.startActivity(intent);
						}
					}
				}
			});

			return v;
		}
	}

	/**
	 * Holds the row's views; getView stores it as the row tag.
	 */
	private class ViewHolder {
		TextView txt_time, txt_state, txt_doctor, txt_title, pao_interviews;
		ImageView img_interviews;
	}

}
