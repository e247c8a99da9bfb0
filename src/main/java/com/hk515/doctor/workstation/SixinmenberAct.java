/*
 * Shows the members of one private-message circle in a pull-to-refresh list that supports paging
 * and keyword search. The circle is identified by the "sendUserId" extra. Every load goes through
 * getdata, which posts the user id, circle id, search text and page number, then returns the
 * parsed members. Loads run on worker threads, and their results are applied on the main thread.
 * There the list field is replaced for a first page or appended to for a later page, and onLoad
 * stops the list's progress indicators and decides whether the footer shows. Tapping a row opens
 * that member's profile, and the row button can send a follow request, after which the list
 * reloads.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.AsktomePopupWindow;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.entity.DocmainActInfo;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The list's refresh and load-more callbacks land here, but the listener is attached only once the
 * first page has been handled.
 */
public class SixinmenberAct extends BaseActivity implements MyListView.IXListViewListener {
	private Button btn_topleft, btn_topright, btn_search;
	/**
	 * Starts empty and is replaced only when search is tapped; refresh and load-more reuse it, so
	 * they stay within the current search.
	 */
	private String searchname = "";
	public Context context;
	private EditText docgroupedit;
	private MyListView docgrouplist;
	/**
	 * Read from the "sendUserId" extra, sent as PrivateletteCircleID, and forwarded to the
	 * add-member screen as "circleId".
	 */
	private String circleId;
	/**
	 * 创建分页的时间
	 */
	private SimpleDateFormat format;
	/**
	 * Created in initView on the main thread; the worker threads in onRefresh and onLoadMore post
	 * their results through it.
	 */
	private Handler mHandler;
	/**
	 * SeaSons顶部按钮
	 */
	private View view_seasons;
	/**
	 * 保存数据
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();
	/**
	 * Parsed as an int in getdata, so a non-numeric id makes getdata return an empty list.
	 */
	private String UserID;
	/**
	 * 页数
	 */
	private int pageIndex = 1;
	/**
	 * 列表适配器
	 */
	private DocmainAdapter docmianadapter;
	/**
	 * 显示邀请关注的弹窗
	 */
	private AsktomePopupWindow menuWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_main);
		initView();
	}

	private void initView() {
		setnotsee(R.id.bottom_home);
		circleId = getIntent().getStringExtra("sendUserId");
		btn_topleft = (Button) findViewById(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		btn_search = (Button) findViewById(R.id.btn_search);
		docgroupedit = (EditText) findViewById(R.id.et_search);
		docgrouplist = (MyListView) findViewById(R.id.docgroupmain_list);
		view_seasons = findViewById(R.id.set_linear);
		setText(R.id.btn_back, "返回");
		setClickBackListener(R.id.btn_back);
		setText(R.id.topMenuTitle, "私信圈成员");
		setText(R.id.btnTopMore, "添加成员");

		// Must be set before the first load thread starts, because getdata reads it.
		UserID = info.getId();

		view_seasons.setVisibility(View.GONE);
		docgrouplist.setPullLoadEnable(true);
		/**
		 * 默认数据加载
		 */
		new Thread() {
			public void run() {
				// getdata makes a blocking network call, so the first page is fetched off the main
				// thread and applied through runOnUiThread.
				final ArrayList<DocmainActInfo> data = getdata(1, searchname);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						// With no rows no adapter is created, so docmianadapter stays null until a
						// search or refresh binds one.
						if (list.isEmpty()) {
							docgrouplist.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// The footer shows only when at least 6 rows came back: 5 rows hide
							// it, while 6 show it.
							if (list.size() < 6) {
								docgrouplist.mFooterView.hide();
							} else {
								docgrouplist.mFooterView.show();
							}
							docmianadapter = new DocmainAdapter(SixinmenberAct.this, list);
							docgrouplist.setAdapter(docmianadapter);
						}
						docgrouplist.setXListViewListener(SixinmenberAct.this);
					}
				});
			}
		}.start();
		mHandler = new Handler();
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The text is copied on the main thread, and runnableSearch then reads the
				// searchname field from its worker thread.
				searchname = docgroupedit.getText().toString();
				new Thread(runnableSearch).start();
			}
		});
		btn_topright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SixinmenberAct.this,
						SixinaddmenberAct.class);
				intent.putExtra("circleId", circleId);
				startActivity(intent);
			}
		});
		docgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked member's UserID is passed to the profile screen.
				DocmainActInfo docactinfolis = (DocmainActInfo) docgrouplist
						.getItemAtPosition(arg2);
				Intent intent = new Intent(SixinmenberAct.this,
						DoccenterAct.class);
				intent.putExtra("UserID", docactinfolis.getUserID());
				startActivity(intent);
			}
		});
	}

	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs on the main thread.
	 */
	private Handler handlerSearch = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The adapter still holds this list object, so clearing it empties the shown rows
			// until the new adapter is bound below.
			if (!list.isEmpty()) {
				list.clear();
			}
			list = (ArrayList<DocmainActInfo>) msg.obj;
			// Resetting to 1 makes the next load-more ask for page 2 of the new search.
			pageIndex = 1;
			if (msg.arg1 == 0) {
				MessShow("没有数据");
			}
			// list has been replaced by the search result, so bind a new adapter to it
			docmianadapter = new DocmainAdapter(SixinmenberAct.this, list);
			docgrouplist.setAdapter(docmianadapter);
			onLoad();
		}
	};
	Runnable runnableSearch = new Runnable() {
		@Override
		public void run() {
			// getdata returns a new list, which handlerSearch puts in place of the old one on the
			// main thread; arg1 carries the row count, and zero triggers the "没有数据" message.
			ArrayList<DocmainActInfo> data = getdata(1, searchname);
			Message msg = handlerSearch.obtainMessage();
			msg.arg1 = data.size();
			msg.obj = data;
			msg.sendToTarget();
		}
	};

	/**
	 * 获取数据
	 */
	public ArrayList<DocmainActInfo> getdata(int intpage, String searchname2) {
		// Starts empty, so the caller gets an empty list when the reply is null, IsSuccess is
		// false, ReturnData is empty, or any exception is thrown.
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();
		new HKRestClient();
		try {
			// Builds
			// {"circleparas":{"UserID":<int>,"PrivateletteCircleID":…,"SearchName":…,"PageIndex":n}};
			// for example, the first load sends PageIndex 1 with SearchName "".
			JSONStringer vehicle = new JSONStringer().object()
					.key("circleparas").object().key("UserID")
					.value(Integer.parseInt(UserID))
					.key("PrivateletteCircleID").value(circleId)
					.key("SearchName").value(searchname2).key("PageIndex")
					.value(intpage).endObject().endObject();
			JSONObject res = jsonHelper.postLoading(
					getResource(R.string.SIXIN_MENBER), vehicle.toString());
			if (res != null) {
				boolean isSuccess = res.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = res.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						// The anonymous TypeToken subclass keeps the generic type, so Gson builds
						// an ArrayList of DocmainActInfo rather than of plain maps.
						Type listType = new TypeToken<ArrayList<DocmainActInfo>>() {
						}.getType();
						Gson gson = new Gson();
						datalist = gson.fromJson(str, listType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datalist;
	}

	/**
	 * 刷新和加载操作
	 */
	@Override
	public void onRefresh() {
		// After a 2000 ms delay the reload runs on a worker thread, and the adapter rebinding
		// happens back on the main thread through mHandler.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1, searchname);
						mHandler.post(new Runnable() {
							public void run() {
								// Clearing before the swap empties the list object the old adapter
								// still holds; the new adapter is then bound to the fresh result.
								list.clear();
								list = data;
								// A refresh always returns to the first page, so paging restarts
								// from page 2.
								pageIndex = 1;
								docmianadapter = new DocmainAdapter(SixinmenberAct.this, list);
								docgrouplist.setAdapter(docmianadapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	/**
	 * After a 2000 ms delay, the next page is fetched and appended to the list the current adapter
	 * already holds, so notifyDataSetChanged is enough and no new adapter is bound.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Incremented on the main thread before the worker reads it, so after the first
				// page it requests page 2; it rises even if that page turns out empty.
				pageIndex += 1;
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(pageIndex,
								searchname);
						mHandler.post(new Runnable() {
							public void run() {
								list.addAll(tempList);
								docmianadapter.notifyDataSetChanged();
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	/**
	 * 刷新和加载的设置
	 */
	private void onLoad() {
		// Both indicators are stopped because onLoad ends either a refresh or a load-more, and the
		// refresh time uses a year-month-day hour:minute pattern.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		docgrouplist.stopRefresh();
		docgrouplist.stopLoadMore();
		docgrouplist.setRefreshTime(date);
		// The rule is applied to the total list size, so once 6 or more rows are loaded the footer
		// stays shown after further pages.
		if (list.size() == 0) {
			docgrouplist.mFooterView.hide();
		} else {
			if (list.size() < 6) {
				docgrouplist.mFooterView.hide();
			} else {
				docgrouplist.mFooterView.show();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads when the user returns from another screen, such as after adding members, with
		// the same 2000 ms delay as a pull.
		onRefresh();
	}

	/**
	 * Filled fresh for each row in getView and stored as the row view's tag.
	 */
	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname;
		TextView txtdoczc;
		TextView txtdochos;
		Button btn_gz;
		TextView txtbtn;
	}

	/**
	 * Adapter类
	 */
	@SuppressWarnings("unused")
	private class DocmainAdapter extends BaseAdapter {

		/**
		 * Keeps the list reference it is given rather than a copy, so rows appended to that list
		 * appear after notifyDataSetChanged.
		 */
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;
		private ArrayList<DocmainActInfo> listadapt;

		public DocmainAdapter(Context context,
				ArrayList<DocmainActInfo> listadapter) {
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			listadapt = listadapter;
		}

		@Override
		public int getCount() {
			return listadapt.size();
		}

		@Override
		public Object getItem(int position) {
			return listadapt.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DocmainActInfo docactinfo = listadapt.get(position);
			// convertView is not used, so each call inflates a new row and a new holder.
			final ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(SixinmenberAct.this).inflate(
					R.layout.docgroup_list, null);
			holder.pic_tou = (ImageView) view
					.findViewById(R.id.docgroup_image);
			holder.txtname = (TextView) view.findViewById(R.id.docgroup_name);
			holder.txtdoczc = (TextView) view
					.findViewById(R.id.docgroup_content);
			holder.txtdochos = (TextView) view
					.findViewById(R.id.docgoup_contentlast);
			holder.btn_gz = (Button) view.findViewById(R.id.docgroup_btn);
			holder.txtbtn = (TextView) view.findViewById(R.id.docgroup_txtbtn);
			view.setTag(holder);
			// 赋值
			holder.txtname.setText(ToDBC(docactinfo.getUserName()));
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));
			String PicPath = docactinfo.getPicPath();
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				// The image URL is the view's tag so the load callback can find the view with
				// findViewWithTag; if no view in the list carries that tag, the drawable is
				// dropped.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) docgrouplist
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				// A null result means the image is not available yet, so the default picture shows
				// until the callback sets it.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {
					holder.pic_tou.setImageDrawable(cachedImage);
				}
			} else {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			}
			// Value 2 shows "已关注", 1 hides the button, and 3 or 4 shows "加关注"; any other value
			// leaves the button as the layout defines it.
			final int ConcernCount = docactinfo.getConcernCount();
			if (ConcernCount == 2) {
				holder.btn_gz.setText("已关注");
			} else if (ConcernCount == 1) {
				holder.btn_gz.setVisibility(View.GONE);
			} else if (ConcernCount == 3 || ConcernCount == 4) {
				holder.btn_gz.setText("加关注");
			}
			holder.btn_gz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only values 3 and 4 send a follow request; clicks with any other value do
					// nothing.
					if (ConcernCount == 3 || ConcernCount == 4) {
						new Thread() {
							public void run() {
								try {
									HKRestClient client = new HKRestClient();
									// The request runs on a worker thread, and the success handling
									// on the main thread. A null reply shows "关注失败".
									String data = client
											.getString("DoctorCircleServices/AddAttention?userId="
													+ info.getId()
													+ "&wasUserId="
													+ docactinfo.getUserID());
									Log.i("data--", data + "----");
									if (data != null) {
										JSONObject jObject = new JSONObject(data);
										boolean isSuccess = jObject
												.getBoolean("IsSuccess");
										if (isSuccess) {
											mHandler.post(new Runnable() {
												public void run() {
													// 判断 关注状态
													if (docactinfo.getFocusOnState() == 2
															|| docactinfo.getFocusOnState() == 4) {
														menuWindow = new AsktomePopupWindow(
																SixinmenberAct.this,
																"关注成功！同时邀请TA关注我", info.getId(),
																docactinfo.getUserID() + "");
														menuWindow.showAtLocation(
																holder.btn_gz, Gravity.CENTER_VERTICAL,
																0, 0);
													}
													onRefresh();
												}
											});
										} else {
											MessShow(jObject.getString("ReturnMessage"));
										}
									} else {
										MessShow("关注失败");
									}
								} catch (Exception e) {
									// Network and JSON errors are only logged, and the user sees
									// no message.
									ErrorLog.W("IndexActivity", e);
								}
							}
						}.start();
					}
				}
			});
			return view;
		}
	}
}
