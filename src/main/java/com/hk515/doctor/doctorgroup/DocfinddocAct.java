/*
 * Shows the doctors of one department as a paged, pull-to-refresh list, with a search box, a city
 * button and a follow button on each row. The department, city id and labels come from the intent
 * or from the "mycity" preferences, which onPause writes back. Each doctor-list fetch goes through
 * getdata on a worker thread, and its result is applied on the main thread. initView, a search and
 * onRefresh load page 1 and replace the adapter, while onLoadMore appends the next page to the
 * current list. The shared fields list, pageIndex, searchContent and CID decide which page and
 * filter each request asks for.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.DocmainActInfo;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 按科室找医生
 */
public class DocfinddocAct extends BaseActivity implements
		MyListView.IXListViewListener {
	private Button btn_topleft, btn_topright, btn_search;
	private SharedPreferences mPerferences;
	/**
	 * SID is only read from and written back to preferences. CID is the city id parsed into each
	 * request, and it stays "0" unless a stored value replaces it.
	 */
	private String SID, CID = "0";
	/**
	 * Rows currently shown. A search or refresh replaces it with the new page on the main thread.
	 * onLoadMore appends to it, and the adapter sees those rows because it holds this same list
	 * object.
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();
	private AsktomePopupWindow menuWindow;
	public Context context;
	private String searchContent = "";
	/**
	 * Page last requested. Search and refresh reset it to 1, and onLoadMore raises it before
	 * fetching.
	 */
	private int pageIndex = 1;
	private Handler mHandler;
	private SimpleDateFormat format;
	/** 科室名称 **/
	private String departname;
	/** 科室id **/
	private String departid;
	private DocfindAdapter docmianadapter;
	private MyListView docgrouplist;
	private EditText docgroupedit;
	private String userid;
	/**
	 * Read from the intent. A value of 1 keeps the intent's department instead of the stored one.
	 */
	private int MyFlags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_finddoc);
		/** 初始化view **/
		initView();
		docgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DocmainActInfo docactinfo = (DocmainActInfo) docgrouplist
						.getItemAtPosition(position);
				int UserID = docactinfo.getUserID();
				Log.i("-----", "------" + UserID);

				// userid must be a numeric string here, or parseInt throws. Tapping one's own row
				// opens the settings screen instead of a doctor page.
				if (UserID == Integer.parseInt(userid)) {
					Intent intent = new Intent(DocfinddocAct.this,
							SetcenterAct.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(DocfinddocAct.this,
							DoccenterAct.class);
					intent.putExtra("UserID", UserID);
					startActivity(intent);
				}
			}
		});
	}

	private void initView() {
		btn_topleft = (Button) findViewById(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		btn_search = (Button) findViewById(R.id.btn_search);
		docgroupedit = (EditText) findViewById(R.id.et_search);
		docgrouplist = (MyListView) findViewById(R.id.docgroupfind_list);
		setText(R.id.btn_back, "返回");
		setText(R.id.btnTopMore, "按城市找");
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnDoctorGroup, R.drawable.ysq0);
		Intent intent = getIntent();
		departid = intent.getStringExtra("Id");
		departname = intent.getStringExtra("DepartmentsName");
		MyFlags = intent.getIntExtra("MyFlags", 0);

		// The logged-in user's id is sent with every list request and compared against tapped
		// rows.
		PropertiesManage mPropertiesManage = new PropertiesManage();
		UserLogin mUserLogin = mPropertiesManage.GetUser();
		userid = mUserLogin.getId();
		mPerferences = getSharedPreferences("mycity", MODE_PRIVATE);
		// Unless MyFlags is 1, the department, city id and city label saved in "mycity", those that
		// were saved, replace the values passed in the intent.
		if (MyFlags != 1) {
			mSharedPreference();
		}

		setText(R.id.topMenuTitle, departname);
		docgrouplist.setPullLoadEnable(true);
		// CID must be numeric; "0" is used when no city was stored. The first page is fetched on a
		// worker thread and shown on the main thread.
		new Thread() {
			public void run() {
				list = getdata(departid, Integer.parseInt(CID), searchContent, userid,
						1);// 获取医生信息
				runOnUiThread(new Runnable() {
					public void run() {
						if (list.isEmpty()) {
							docgrouplist.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// Fewer than six rows hides the load-more footer: 5 rows hide it, 6
							// show it.
							if (list.size() < 6) {
								docgrouplist.mFooterView.hide();
							} else {
								docgrouplist.mFooterView.show();
							}
							docmianadapter = new DocfindAdapter(DocfinddocAct.this, list);
							docgrouplist.setAdapter(docmianadapter);
						}
						// Set whatever the first page holds, so a pull or a later search can still page.
						docgrouplist.setXListViewListener(DocfinddocAct.this);
					}
				});
			}
		}.start();
		mHandler = new Handler();

		// 城市键监听
		btn_topright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DocfinddocAct.this,
						FindbyareaAct.class);
				startActivity(intent);
			}
		});

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is captured when the button is tapped. Refresh and load-more reuse it
				// until the next search, so paging keeps the same filter.
				searchContent = docgroupedit.getText().toString();
				// The search runs on a worker thread; the list is replaced on the main thread.
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(departid, Integer.parseInt(CID), searchContent,
								userid, 1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								// A new search starts paging over, so the next load-more asks for
								// page 2.
								pageIndex = 1;
								if (list.isEmpty()) {
									docgrouplist.mFooterView.hide();
								} else {
									if (list.size() < 6) {
										docgrouplist.mFooterView.hide();
									} else {
										docgrouplist.mFooterView.show();
									}
								}
								docmianadapter = new DocfindAdapter(DocfinddocAct.this, list);
								docgrouplist.setAdapter(docmianadapter);
							}
						});
					}
				}.start();
			}
		});
		docgroupedit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit makes the search button visible again.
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
	}

	/**
	 * Each stored key replaces its field only when present, so a missing department keeps the
	 * intent's values. CID falls back to "0", which parseInt accepts.
	 */
	private void mSharedPreference() {
		SID = mPerferences.getString("SID", "");
		Log.i("SID", SID + "SID");
		CID = mPerferences.getString("CID", "0");
		Log.i("CID", CID + "CID");
		if (mPerferences.getString("Departid", null) != null) {
			departid = mPerferences.getString("Departid", "");
		}
		if (mPerferences.getString("departname", null) != null) {
			departname = mPerferences.getString("departname", "");
		}
		if (mPerferences.getString("City", null) != null) {
			setText(R.id.btnTopMore, mPerferences.getString("City", ""));
		}
	}

	protected void onPause() {
		super.onPause();
		// Because this runs on every pause, the next creation without MyFlags 1 restores these
		// values, including ones that came from the intent.
		SharedPreferences.Editor mEditor = mPerferences.edit();
		mEditor.putString("SID", SID).putString("CID", CID)
				.putString("Departid", departid)
				.putString("departname", departname).commit();
	}

	/**
	 * 通过json提交后的返回数据,获取医生的有关信息
	 */
	public ArrayList<DocmainActInfo> getdata(String Departid, int Cid,
			String SearchContent, String Userid, int PageIndex) {
		// Starts empty, so every failure path returns an empty, non-null list that callers test
		// with isEmpty.
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();
		HKRestClient mClient = new HKRestClient();
		IJsonLoading mIJsonLoading = new JsonLoading();
		try {
			// A non-numeric department or user id throws here and is caught below, giving an empty
			// list.
			int depatid = Integer.parseInt(Departid);
			int uid = Integer.parseInt(Userid);
			// With department "12", city 0, no search text, page 1 and user "34", the body is
			// {"findDoctorCondition":{"DepartmentId":12,"Cid":0,"SearchContent":"","PageIndex":1,"UserId":34}}.
			JSONStringer condition = new JSONStringer().object()
					.key("findDoctorCondition").object()
					.key("DepartmentId").value(depatid).key("Cid").value(Cid)
					.key("SearchContent").value(SearchContent).key("PageIndex")
					.value(PageIndex).key("UserId").value(uid).endObject()
					.endObject();
			Log.i("compare---", condition + "----------");
			JSONObject res = mIJsonLoading.postLoading(
					getResource(R.string.FIND_DOC), condition.toString());
			Log.i("res---", res + "----------");
			if (res != null) {
				// getBoolean and getJSONArray throw when their key is missing, and the catch turns
				// that into an empty result too.
				boolean isSuccess = res.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = res.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						// The TypeToken keeps the element type, so Gson builds DocmainActInfo
						// objects rather than generic maps.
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
	 * Keeps the list it is given rather than a copy, so appending to that list and calling
	 * notifyDataSetChanged shows the new rows.
	 */
	private class DocfindAdapter extends BaseAdapter {

		private ArrayList<DocmainActInfo> listadapt;
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;

		public DocfindAdapter(Context context,
				ArrayList<DocmainActInfo> listadapter) {
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			// 初始化类中定义的ArrayList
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
			// A fresh row and holder are made on every call, and the holder is only stored as the
			// row's tag.
			final ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(DocfinddocAct.this).inflate(
					R.layout.docgroup_list, null);

			holder.pic_tou = (ImageView) view.findViewById(R.id.docgroup_image);
			holder.txtname = (TextView) view.findViewById(R.id.docgroup_name);
			holder.txtdoczc = (TextView) view
					.findViewById(R.id.docgroup_content);
			holder.txtdochos = (TextView) view
					.findViewById(R.id.docgoup_contentlast);
			holder.btn_gz = (Button) view.findViewById(R.id.docgroup_btn);

			view.setTag(holder);

			holder.txtname.setText(ToDBC(docactinfo.getUserName()));
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));
			String PicPath = docactinfo.getPicPath();

			// State 2 labels the button as already followed; every other state shows the follow
			// label.
			if (docactinfo.getFocusOnState() == 2) {
				holder.btn_gz.setText("已关注");
			} else {
				holder.btn_gz.setText("加关注");
			}
			holder.btn_gz.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Only states 3 and 4 send a follow request; other states ignore the tap.
					// The request runs on a worker thread; the popup and the reload start on the
					// main thread.
					if (docactinfo.getFocusOnState() == 3|| docactinfo.getFocusOnState() == 4) {
						new Thread() {
							public void run() {
								try {
									HKRestClient mClient = new HKRestClient();
									String data = mClient
											.getString("DoctorCircleServices/AddAttention?userId="
													+ userid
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
													// Of the two states that can reach here, only 4
													// passes this check. The invite popup therefore
													// shows for state 4, while both states reload the
													// list.
													if (docactinfo.getFocusOnState() == 2||docactinfo.getFocusOnState()==4) {
														menuWindow = new AsktomePopupWindow(
																DocfinddocAct.this,
																"关注成功！同时邀请TA关注我", userid,
																docactinfo.getUserID() + "");
														menuWindow.showAtLocation(
																holder.btn_gz, Gravity.CENTER_VERTICAL, 0, 0);
													}
													// Reloads page 1, so the rows and their follow
													// labels are rebuilt from a fresh response.
													onRefresh();
												}
											});
										} else
											MessShow(jObject.getString("ReturnMessage"));
									} else
										MessShow("关注失败");
								} catch (Exception e) {
									ErrorLog.W("IndexActivity", e);
								}
							}
						}.start();
					}
				}
			});
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the load callback find the view that still shows this URL. If
				// no view does, the drawable is not applied.
				holder.pic_tou.setTag(imgPath);
				// A null return means the image is still loading, and the callback below sets it
				// once it arrives.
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
				// 如果缓存中有图片，直接显示此图片，否则使用默认图片显示
				if (cachedImage == null)
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				else
					holder.pic_tou.setImageDrawable(cachedImage);
			} else {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			}
			return view;
		}
	}

	/**
	 * Holds one row's views and is kept as that row's tag.
	 */
	static class ViewHolder {
		ImageView pic_tou; // 医生头像
		TextView txtname; // 医生姓名
		TextView txtdoczc; // 医生职称
		TextView txtdochos; // 医生所在医院
		Button btn_gz;
	}

	/**
	 * 下拉刷新
	 */

	@Override
	public void onRefresh() {
		// Fetches on a worker thread 2000 ms after the pull and always starts again from page 1.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(departid, Integer.parseInt(CID), searchContent,
								userid, 1);// 获取医生信息
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								// Paging restarts, so a following load-more asks for page 2.
								pageIndex = 1;
								docmianadapter = new DocfindAdapter(DocfinddocAct.this, list);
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
	 * 上拉加载
	 */

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Raised on the main thread before the worker reads it, so with page 1 shown the
				// request asks for page 2.
				pageIndex++;
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(departid, Integer.parseInt(CID), searchContent,
								userid, pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								// An empty page adds nothing, and onLoad then sets the footer from
								// the total row count.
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
	 * Ends both the refresh and load-more animations and stamps the current time in a
	 * year-month-day hour:minute pattern. It then applies the six-row footer rule to the whole
	 * list.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		docgrouplist.stopRefresh();
		docgrouplist.stopLoadMore();
		docgrouplist.setRefreshTime(date);
		if (list.size() == 0)
			docgrouplist.mFooterView.hide();
		else if (list.size() < 6) {
			docgrouplist.mFooterView.hide();
		} else {
			docgrouplist.mFooterView.show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from another screen, such as the city picker, reloads page 1 after the usual
		// delay, using the current department, city and search text.
		onRefresh();
	}

}
