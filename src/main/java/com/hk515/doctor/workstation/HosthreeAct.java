/*
 * Shows a pull-to-refresh, paged list of medical community topics and opens a topic's detail
 * screen when one is tapped. getdata fetches one page from the MedicineCommunityService subject
 * list endpoint on a worker thread and returns an empty list on any failure. Results come back to
 * the main thread through Handlers. The first load ends in runnable, refresh replaces the list
 * with page 1, and load-more appends the next page. onLoad then closes the indicators and stamps
 * the refresh time, and returning to the screen triggers a refresh.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.HosoneInfo;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HosthreeAct extends BaseActivity implements
		MyListView.IXListViewListener {
	private MyListView lv;
	private HosoneAdapter hosadapter;
	/**
	 * Written by the first-load worker thread and read on the main thread once runnable runs;
	 * refresh swaps in a new list and load-more appends to it.
	 */
	private ArrayList<HosoneInfo> list = new ArrayList<HosoneInfo>();
	/**
	 * Both handlers are created on the main thread in initView, so everything posted to them runs
	 * there.
	 */
	private Handler handler;

	private SimpleDateFormat format;
	private Handler mHandler;
	/**
	 * Number of the last page fetched: 1 after the first load or a refresh, and raised by one
	 * before each load-more fetch.
	 */
	private int Pageindex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_one);
		initView();
	}

	private void initView() {
		setclick();
		lv = (MyListView) findViewById(R.id.hosone_list);
		setText(R.id.topMenuTitle, "医学社区");
		initBottomHomeButtonClickListener();
		// 设置顶部和底部背景的图片
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		setBackgroundDrawableforblack(R.id.yy_three, R.drawable.tab1_active);
		// 设置是否加载更多
		lv.setPullLoadEnable(true);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		// The network call must stay off the main thread, so the first page is fetched here and
		// handed back through handler; the loading dialog stays up until runnable dismisses it.
		new Thread() {
			public void run() {
				super.run();
				list = getdata(1);
				handler.post(runnable);
			}
		}.start();
		mHandler = new Handler();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked topic's medicineContentId is sent with WHEREFROM set to 1, while the
				// picture list screen sends 2.
				HosoneInfo docactinfolis = (HosoneInfo) lv
						.getItemAtPosition(arg2);
				Intent intent = new Intent(HosthreeAct.this,
						HoscenterAct.class);
				intent.putExtra("medicineContentId",
						docactinfolis.getMedicineContentId());
				intent.putExtra("WHEREFROM", 1);
				startActivity(intent);
				Log.i("HosoneInfo--", docactinfolis.getMedicineContentId()
						+ "---");
			}
		});
	}

	/**
	 * 跳转到相应模块
	 */
	private void setclick() {
		setClickGoTo(R.id.yy_one, HosoneAct.class);
		setClickGoTo(R.id.yy_two, HostwoAct.class);
		setClickGoTo(R.id.yy_four, HosfourAct.class);
	}

	/**
	 * Blocking fetch of one page. A response is used only when it is non-null, its IsSuccess flag
	 * is true and ReturnData is a non-empty array, which Gson maps into HosoneInfo objects. Every
	 * other outcome, including an exception while fetching or parsing, returns the empty list
	 * created first, so callers never get null.
	 */
	public ArrayList<HosoneInfo> getdata(int PageIndex) {
		ArrayList<HosoneInfo> listdata = new ArrayList<HosoneInfo>();
		HKRestClient client = new HKRestClient();
		try {
			String data = client
					.getString("MedicineCommunityService/GetMedicineSubjectList?pageIndex="
							+ PageIndex);
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						Type listType = new TypeToken<ArrayList<HosoneInfo>>() {
						}.getType();
						Gson gson = new Gson();
						listdata = gson.fromJson(str, listType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listdata;
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay, page 1 is fetched again off the main thread. The posted block
		// then empties the old list, points the field at the new data, resets Pageindex to 1 and
		// installs a fresh adapter.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								Pageindex = 1;
								hosadapter = new HosoneAdapter(HosthreeAct.this, list);
								lv.setAdapter(hosadapter);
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
			public void run() {
				// Pageindex is raised on the main thread before the worker starts, so the worker
				// requests the following page; it is raised even if that fetch comes back empty.
				Pageindex++;
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> tempList = getdata(Pageindex);
						mHandler.post(new Runnable() {
							public void run() {
								list.addAll(tempList);
								hosadapter.notifyDataSetChanged();

								// A page with fewer than six items, including an empty one, is
								// taken as the last and hides the footer; for example, a page of 4
								// hides it and a page of 6 keeps it shown.
								if (tempList.size() == 0) {
									lv.mFooterView.hide();
								} else if (tempList.size() < 6) {
									lv.mFooterView.hide();
								} else {
									lv.mFooterView.show();
								}
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	private void onLoad() {
		// Stops both the refresh and load-more indicators, because this one method ends whichever
		// operation just finished, and shows the current time as the last refresh.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		Date curDate = new Date();
		String time = format.format(curDate);
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(time);
	}

	/**
	 * Runs on the main thread after the first fetch. An empty result only shows the no-data
	 * message, so no adapter is set and setXListViewListener is not called in that case. Otherwise
	 * the same six-item rule as load-more decides the footer.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			if (list.isEmpty()) {
				lv.mFooterView.hide();
				MessShow("没有数据");
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				hosadapter = new HosoneAdapter(HosthreeAct.this, list);
				lv.setAdapter(hosadapter);
				lv.setXListViewListener(HosthreeAct.this);
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen from another activity reloads page 1 through the same delayed
		// refresh path.
		onRefresh();
	}

	// 自定义的适配器
	private class HosoneAdapter extends BaseAdapter {
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;
		private ArrayList<HosoneInfo> listadapt;

		public HosoneAdapter(Context context, ArrayList<HosoneInfo> listadapter) {
			super();
			// 传递Context过去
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
			HosoneInfo docactinfo = listadapt.get(position);
			// A new holder is made on each call but is replaced by the one stored in the tag when
			// a row view is recycled, so the findViewById lookups run once per inflated row.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(HosthreeAct.this).inflate(
						R.layout.hosthree_list, parent, false);
				holder.txtsize = (TextView) convertView
						.findViewById(R.id.size_hoslist);
				holder.txttest = (TextView) convertView
						.findViewById(R.id.hosthree_content);
				holder.txtname = (TextView) convertView
						.findViewById(R.id.hosthree_name);
				holder.txttime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txtname.setText(docactinfo.getTitle());
			holder.txttest.setText(docactinfo.getShortContent());
			holder.txttime.setText(docactinfo.getCeateDate());
			holder.txtsize.setText("评论：" + docactinfo.getCommentCount());
			return convertView;
		}
	}

	static class ViewHolder {
		TextView txtname; // 标题

		TextView txttest; // 具体内容
		TextView txttime;// 时间
		TextView txtsize;// 评论数量

	}

}
