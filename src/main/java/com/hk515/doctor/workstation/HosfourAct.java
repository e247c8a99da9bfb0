/*
 * Shows live medicine-community posts in a paged pull-to-refresh list, and tapping a row opens
 * HoscenterAct with that post's id and WHEREFROM 1. getdata does the blocking request and Gson
 * parsing on worker threads and returns a list that is empty on any failure. Results are applied
 * on the main thread through handler or mHandler. The shared list is replaced on first load and on
 * refresh, and load-more appends to it. The footer is shown only when a page returned at least 6
 * items, so a shorter page is treated as the last.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class HosfourAct extends BaseActivity implements MyListView.IXListViewListener {
	private MyListView lv;
	private SimpleDateFormat format;// 系统时间格式
	private HosoneAdapter hosadapter;
	/**
	 * The adapter holds this same object, so the addAll in onLoadMore appears after
	 * notifyDataSetChanged, while a refresh swaps in a new object and therefore builds a new
	 * adapter.
	 */
	ArrayList<HosoneInfo> list = new ArrayList<HosoneInfo>();
	private Handler handler, mHandler;
	/**
	 * Number of the last page fetched; it starts at 1 because the first load requests page 1.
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
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		setBackgroundDrawableforblack(R.id.yy_four, R.drawable.tab1_active);

		lv.setPullLoadEnable(true);
		// Created on the main thread so that runnable, posted from the worker, runs on the UI
		// thread.
		handler = new Handler();
		// 获取列表数据
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				// Assigned on the worker before the post, so runnable reads the fetched list.
				list = getdata(1);
				handler.post(runnable);
			};
		}.start();

		mHandler = new Handler();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				HosoneInfo docactinfolis = (HosoneInfo) lv.getItemAtPosition(arg2);
				
				Intent intent = new Intent(HosfourAct.this, HoscenterAct.class);
				intent.putExtra("medicineContentId", docactinfolis.getMedicineContentId());
				intent.putExtra("WHEREFROM", 1);
				HosfourAct.this.startActivity(intent);
			}
		});
	}

	private Runnable runnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			// An empty list also covers a failed request, because getdata returns an empty list on
			// any error.
			if (list.isEmpty()) {
				lv.mFooterView.hide();
				MessShow("没有数据");
			} else {
				// 如果数据列表小于6，就隐藏footview
				if (list.size() < 6) {
					// For example, a first page of 5 items hides the footer, while 6 or more items
					// show it and allow loading more.
					lv.mFooterView.hide();
				}
				// 反之就显示
				else {
					lv.mFooterView.show();
				}
				// The listener is set only in this branch, so an empty first result leaves pull
				// gestures with no refresh or load-more callbacks.
				hosadapter = new HosoneAdapter(HosfourAct.this, list);
				lv.setAdapter(hosadapter);
				// 设置监听器
				lv.setXListViewListener(HosfourAct.this);
			}
		}
	};

	private void setclick(){
		// Wires the other three community tabs; this screen is the fourth.
		setClickGoTo(R.id.yy_one, HosoneAct.class);
		setClickGoTo(R.id.yy_two, HostwoAct.class);
	    setClickGoTo(R.id.yy_three, HosthreeAct.class);
	}
	
	
	private class HosoneAdapter extends BaseAdapter 
	{
		private Context mcontext;
		private ArrayList<HosoneInfo> listadapt;
		private AsyncImageLoader asyncImageLoader;
		
		public HosoneAdapter(Context context, ArrayList<HosoneInfo> listadapter) {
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
			
			// A new holder is built on every call, but it is replaced by the tagged one whenever a
			// recycled convertView is passed in.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(HosfourAct.this).inflate(
						R.layout.hosfour_list, parent, false);
				holder.txtsize = (TextView) convertView
						.findViewById(R.id.size_hoslist);
				holder.txttest = (TextView) convertView
						.findViewById(R.id.hosfour_txtcontent);
				holder.txtname = (TextView) convertView
						.findViewById(R.id.hosfour_txtname);
				holder.txttime = (TextView) convertView
						.findViewById(R.id.hosfour_txttime);
				holder.pic_tou = (ImageView) convertView
						.findViewById(R.id.hosfour_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txtname.setText(docactinfo.getUserName());
			holder.txttest.setText(docactinfo.getShortContent());
			holder.txttime.setText(docactinfo.getCeateDate());
			holder.txtsize.setText("评论："+docactinfo.getCommentCount());

			String PicPath = docactinfo.getPicPath();
			if (PicPath != null && !PicPath.equals("")) {
				// The resulting URL serves both as the cache key for the loader and as the tag
				// used to find the row later.
				String imgPath = GetPucUrl(PicPath);
				
				// 给ImageView设置一个Tag,保证异步加载图片时不会错位
				holder.pic_tou.setTag(imgPath);
				// The callback looks the view up through lv by URL, so the image is dropped if no
				// visible row still carries that tag.
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
				
				// 如果本地已缓存该图片，则直接设置ImageView显示该图片，否则显示预设图片
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.addpic);
				}
				else {
					holder.pic_tou.setImageDrawable(cachedImage); 
				}	
			}
			else {
				holder.pic_tou.setImageResource(R.drawable.addpic);
			}
			return convertView;
		}
	}

	// 下面对获取到的json数据进行相应解析
	public ArrayList<HosoneInfo> getdata(int PageIndex) {
		// Starts empty, so a null response, IsSuccess false, an empty array or any exception all
		// return an empty list, never null.
		ArrayList<HosoneInfo> listdata = new ArrayList<HosoneInfo>();
		HKRestClient rc = new HKRestClient();
		try {
			String data = rc.getString("MedicineCommunityService/GetMedicineLiveList?pageIndex="+PageIndex);
			if (null != data) {

				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");

				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String jsonArr = jsonArray.toString();
						Type listType = new TypeToken<ArrayList<HosoneInfo>>() {
						}.getType();
						Gson gson = new Gson();
						// Gson maps each array element onto a HosoneInfo by matching JSON keys to
						// field names.
						listdata = gson.fromJson(jsonArr, listType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listdata;
	}

	// 下拉刷新接口
	@Override
	public void onRefresh() {
		// Runs after a 2000 ms delay on a handler created on the main thread. The fetch then runs
		// on a worker thread, and the list and views are updated back on the main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								// Clears the old list object before the reference is replaced;
								// that old object is what the previous adapter was showing.
								list.clear();
								list = data;
								Pageindex = 1;
								hosadapter = new HosoneAdapter(HosfourAct.this, list);
								lv.setAdapter(hosadapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);

	}

	// 上拉加载更多接口
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Incremented on the main thread before the worker reads it. For example, after
				// the first load the value 1 becomes 2 and page 2 is requested. The index stays
				// advanced even if that page comes back empty.
				Pageindex++;
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> tempList = getdata(Pageindex);
						mHandler.post(new Runnable() {
							public void run() {
								list.addAll(tempList);
								hosadapter.notifyDataSetChanged();

								// Both an empty page and a short page hide the footer, which ends
								// further load-more requests.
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

	// 停止刷新或者是更多数据
	private void onLoad() {
		// Builds the timestamp shown as the last refresh time in the list header.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String time = format.format(new Date());

		lv.stopRefresh();
		lv.stopLoadMore();

		lv.setRefreshTime(time);
	}


	static class ViewHolder {
		TextView txtname;
		TextView txttest;
		TextView txttime;
		TextView txtsize;
		ImageView pic_tou;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Restart reuses the refresh path, so after the 2000 ms delay page 1 is reloaded and any
		// pages loaded beyond it are discarded.
		onRefresh();
	}
}
