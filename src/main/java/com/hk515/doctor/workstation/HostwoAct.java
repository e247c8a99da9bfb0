/*
 * Shows the medical community picture list as a pull-to-refresh, paged grid with two cells per
 * row, and each cell opens its item's detail screen. getdata fetches one page from the
 * MedicineCommunityService picture list endpoint on a worker thread and returns an empty list on
 * any failure. Results reach the main thread through Handlers. The first load ends in runnable,
 * refresh replaces the list with page 1, and load-more appends the next page; onLoad then closes
 * the indicators. The adapter pairs consecutive items into rows and loads their thumbnails
 * asynchronously, matching each finished image to its ImageView by a URL tag.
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

public class HostwoAct extends BaseActivity implements
		MyListView.IXListViewListener {
	private MyListView lv;
	private HosoneAdapter hosadapter;
	/**
	 * Written by the first-load worker thread and read on the main thread once runnable runs;
	 * refresh swaps in a new list and load-more appends to it.
	 */
	ArrayList<HosoneInfo> list = new ArrayList<HosoneInfo>();
	private Handler handler;

	private SimpleDateFormat format;
	/**
	 * Like handler, created on the main thread in initView, so the blocks posted to it update
	 * views on that thread.
	 */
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
		setBackgroundDrawableforblack(R.id.yy_two, R.drawable.tab1_active);
		// 设置是否加载更多
		lv.setPullLoadEnable(true);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		// The first page is fetched off the main thread and handed back through handler; the
		// loading dialog stays up until runnable dismisses it.
		new Thread() {
			public void run() {
				super.run();
				list = getdata(1);
				handler.post(runnable);
			}
		}.start();
		mHandler = new Handler();
	}

	/**
	 * 跳转到相应模块
	 */
	private void setclick() {
		setClickGoTo(R.id.yy_one, HosoneAct.class);
		setClickGoTo(R.id.yy_three, HosthreeAct.class);
		setClickGoTo(R.id.yy_four, HosfourAct.class);
	}

	/**
	 * Blocking fetch of one page. A response is used only when it is non-null, IsSuccess is true
	 * and ReturnData is a non-empty array, which Gson maps into HosoneInfo objects. Every other
	 * outcome, including an exception, returns the empty list created first, so callers never get
	 * null.
	 */
	public ArrayList<HosoneInfo> getdata(int PageIndex) {
		ArrayList<HosoneInfo> listdata = new ArrayList<HosoneInfo>();
		HKRestClient client = new HKRestClient();
		try {
			String data = client
					.getString("MedicineCommunityService/GetMedicinePrettyPicList?pageIndex="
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
		// After a 2000 ms delay, page 1 is fetched again. The posted block empties the old list,
		// points the field at the new data, resets Pageindex to 1 and installs a fresh adapter.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// The page is fetched on a worker thread; the list and views are updated back on
				// the main thread through mHandler.
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								Pageindex = 1;
								hosadapter = new HosoneAdapter(HostwoAct.this, list);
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
				// Raised on the main thread before the worker reads it, so the next page is
				// requested; it is raised even if that page comes back empty.
				Pageindex++;
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> tempList = getdata(Pageindex);
						mHandler.post(new Runnable() {
							public void run() {
								list.addAll(tempList);
								hosadapter.notifyDataSetChanged();
								// A page with fewer than six items, including an empty one, is
								// taken as the last and hides the footer; for example, a page of 3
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

	/**
	 * Stops both the refresh and load-more indicators, since one method ends whichever operation
	 * finished, and shows the current time as the last refresh.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		Date curDate = new Date();
		String time = format.format(curDate);
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(time);
	}

	/**
	 * Runs on the main thread after the first fetch. An empty result only shows the no-data
	 * message, so no adapter or setXListViewListener call is made then. Otherwise the six-item
	 * rule decides the footer.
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
				hosadapter = new HosoneAdapter(HostwoAct.this, list);
				lv.setAdapter(hosadapter);
				lv.setXListViewListener(HostwoAct.this);
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this screen from another activity reloads page 1 through the delayed
		// refresh path.
		onRefresh();
	}

	// 自定义的适配器
	private class HosoneAdapter extends BaseAdapter {
		private Context mcontext;
		/**
		 * One loader serves every row this adapter binds, for both cells.
		 */
		private AsyncImageLoader asyncImageLoader;
		private ArrayList<HosoneInfo> listadapt;

		public HosoneAdapter(Context context, ArrayList<HosoneInfo> listadapter) {
			super();
			// 传递Context过去
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			listadapt = listadapter;
		}

		// 每行显示两项
		@Override
		public int getCount() {
			// Rows are pairs, so the count is halved and rounded up. For example, 7 items give 4
			// rows and the item at index 6 shows alone in the last one.
			return (listadapt.size() + 1) / 2;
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
			final HosoneInfo docactinfo;
			final HosoneInfo docactinfotwo;
			// Row n binds items 2n and 2n+1, so row 0 takes items 0 and 1 and row 3 takes items 6
			// and 7. The position 0 branch yields the same indices as the general branch. A row
			// without item 2n+1 binds an empty item to its second cell and hides that cell below.
			if (position == 0) {
				docactinfo = listadapt.get(position);
				docactinfotwo = listadapt.size() > position + 1 ? listadapt.get(position + 1) : new HosoneInfo();
			} else {
				docactinfo = listadapt.get(position * 2);
				docactinfotwo = listadapt.size() > position * 2 + 1 ? listadapt.get(position * 2 + 1) : new HosoneInfo();
			}

			// A new holder is made on each call but is replaced by the tagged one when a row view
			// is recycled, so the view lookups run once per inflated row.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(HostwoAct.this).inflate(
						R.layout.hostwo_list, parent, false);
				holder.pic_img = (ImageView) convertView
						.findViewById(R.id.imag_hoslist);
				holder.txtsize = convertView
						.findViewById(R.id.ll_question);
				holder.txttest = (TextView) convertView
						.findViewById(R.id.txt_hoslist);
				holder.pic_imgtwo = (ImageView) convertView
						.findViewById(R.id.imag_hoslisttwo);
				holder.txtsizetwo = convertView
						.findViewById(R.id.ll_questiontwo);
				holder.txttesttwo = (TextView) convertView
						.findViewById(R.id.txt_hoslisttwo);
				// viewone and viewtwo are the clickable containers of the first and second cell.
				holder.viewone = convertView.findViewById(R.id.view_one);
				holder.viewtwo = convertView.findViewById(R.id.view_two);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			// INVISIBLE rather than GONE keeps the empty second cell's space, so the last row of
			// an odd-length list keeps the same layout as the others.
			holder.viewtwo.setVisibility(listadapt.size() > position * 2 + 1 ? View.VISIBLE : View.INVISIBLE);
			holder.txttest.setText(docactinfo.getTitle());
			// The per-cell views held in txtsize and txtsizetwo are hidden on every bind.
			holder.txtsize.setVisibility(View.GONE);

			String PicPath = docactinfo.getSmallPicPath();
			// A null or empty path skips the loader and shows the placeholder, which also clears
			// any image left on a recycled view.
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				// The ImageView is tagged with its URL so the callback can find it with
				// findViewWithTag. If the row was recycled for another image in the meantime, its
				// tag no longer matches and the late image is not applied to it.
				holder.pic_img.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				// A non-null return is shown at once. With null, the placeholder is shown until
				// the callback sets the image.
				if (cachedImage == null) {
					holder.pic_img.setImageResource(R.drawable.meitu);
				} else {
					holder.pic_img.setImageDrawable(cachedImage);
				}
			} else {
				holder.pic_img.setImageResource(R.drawable.meitu);
			}

			// For the last row of an odd-length list this is the empty HosoneInfo created above,
			// whose cell is made invisible.
			holder.txttesttwo.setText(docactinfotwo.getTitle());
			holder.txtsizetwo.setVisibility(View.GONE);
			String PicPathtwo = docactinfotwo.getSmallPicPath();
			if (PicPathtwo != null && !PicPathtwo.equals("")) {
				String imgPath = GetPucUrl(PicPathtwo);
				holder.pic_imgtwo.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage == null) {
					holder.pic_imgtwo.setImageResource(R.drawable.meitu);
				} else {
					holder.pic_imgtwo.setImageDrawable(cachedImage);
				}
			} else {
				holder.pic_imgtwo.setImageResource(R.drawable.meitu);
			}

			// Listeners are attached again on every bind because they capture this row's items; a
			// recycled view would otherwise open the item it showed before.
			holder.viewone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HostwoAct.this,
							HoscenterAct.class);
					intent.putExtra("medicineContentId",
							docactinfo.getMedicineContentId());
					// WHEREFROM is 2 here, while the topic list screen sends 1.
					intent.putExtra("WHEREFROM", 2);
					startActivity(intent);
				}
			});

			holder.viewtwo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HostwoAct.this,
							HoscenterAct.class);
					intent.putExtra("medicineContentId",
							docactinfotwo.getMedicineContentId());
					intent.putExtra("WHEREFROM", 2);
					startActivity(intent);
				}
			});
			return convertView;

		}
	}

	/**
	 * Caches one row's views: an image, a hidden view and a title for each cell, plus the two
	 * clickable cell containers.
	 */
	static class ViewHolder {
		ImageView pic_img; // 图标
		View txtsize;// 回复
		TextView txttest; // 具体内容
		ImageView pic_imgtwo; // 图标
		View txtsizetwo;// 回复
		TextView txttesttwo; // 具体内容
		View viewone;
		View viewtwo;
	}

}
