/*
 * Fetches pages of medical community entries from the REST service and shows them two to a row in
 * a pull-to-refresh list, where tapping either half opens the entry's detail screen. For the first
 * load, a worker thread calls getdata(1) and then posts runnable to the main thread, which closes
 * the loading dialog, sets the footer, builds the adapter and registers this activity as the list
 * listener. Refresh and load-more each wait 2000 ms on mHandler, fetch on a worker thread and
 * apply the result on the main thread, then call onLoad to stop the list indicators. The code
 * shares list, Pageindex and hosadapter across these paths.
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

/**
 * 医学社区列表，每行显示两条内容
 */
public class HosoneAct extends BaseActivity implements MyListView.IXListViewListener {
	
	/**
	 * The initial load and each refresh replace this adapter, while load-more changes the list it
	 * wraps in place and notifies it.
	 */
	private HosoneAdapter hosadapter;
	private MyListView lv;
	private SimpleDateFormat format;
	private Handler mHandler;
	/**
	 * This handler serves only the first load, and mHandler serves refresh and load-more. Both are
	 * created in initView on the main thread, so anything posted to them runs there.
	 */
	private Handler handler;
	/**
	 * This field is written on a worker thread during the first load and read on the main thread
	 * after the post. Refresh reassigns it, and load-more appends to it.
	 */
	ArrayList<HosoneInfo> list=new ArrayList<HosoneInfo>();
	/**
	 * Holds the last page requested. Refresh resets it to 1, and each load-more adds 1 before
	 * fetching.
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
		lv=(MyListView) findViewById(R.id.hosone_list);
		
		setText(R.id.topMenuTitle, "医学社区");
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		
		setBackgroundDrawableforblack(R.id.yy_one, R.drawable.tab1_active);
		lv.setPullLoadEnable(true);
		handler=new Handler();
		// The dialog opens before the thread starts, and runnable dismisses pdDialog whether or
		// not data arrived.
		showLoading("提示", "正在加载中！");
		new Thread(){
			public void run() {
				super.run();
				list = getdata(1);
				handler.post(runnable);
			};
		}.start();
		mHandler = new Handler();
	}
	/**
	 * 跳转
	 */
	private void setclick() {
		setClickGoTo(R.id.yy_two, HostwoAct.class);
		setClickGoTo(R.id.yy_three, HosthreeAct.class);
		setClickGoTo(R.id.yy_four, HosfourAct.class);
	}
	/**
	 * Runs the network call on the caller's thread, so it is only called from worker threads here.
	 * It returns an empty list when the response is null, IsSuccess is false, ReturnData is empty,
	 * or any exception is thrown, because the exception is caught and printed.
	 */
	public ArrayList<HosoneInfo> getdata(int PageIndex){
		ArrayList<HosoneInfo> listdata = new ArrayList<HosoneInfo>();
		HKRestClient client = new HKRestClient();
		try {
			String data = client
					.getString("MedicineCommunityService/GetMedicineAssembleList?pageIndex="+PageIndex);
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						// The anonymous TypeToken subclass keeps the generic type, so Gson builds
						// HosoneInfo elements instead of plain maps.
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
	/**
	 * 在主線程中設置內容
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
				if(list.isEmpty()){
					lv.mFooterView.hide();
					MessShow("没有数据");
				}else {
						// A page with fewer than 6 entries is treated as the last page. For
						// example, 4 entries hide the load-more footer and 6 show it.
						if(list.size()<6){
							lv.mFooterView.hide();
						}else{
							lv.mFooterView.show();
						}
					hosadapter=new HosoneAdapter(HosoneAct.this, list);
					lv.setAdapter(hosadapter);
					// The listener is registered only here, after a non-empty first page, which is
					// also where hosadapter is first created for load-more to notify.
					lv.setXListViewListener(HosoneAct.this);
				}
		};
		};
		
	private class HosoneAdapter extends BaseAdapter{

		private ArrayList<HosoneInfo> listadapt;
		private AsyncImageLoader asyncImageLoader;
		private Context mcontext;
		public HosoneAdapter(Context context,ArrayList<HosoneInfo> listadapter){
			mcontext = context;
			// Each adapter gets its own image loader, so a refresh that builds a new adapter also
			// starts a new loader.
			asyncImageLoader = new AsyncImageLoader();
			listadapt=listadapter;
		}
		@Override
		public int getCount() {
			// There is one row per pair of entries, rounded up, so an odd last entry gets a row
			// of its own. For example, 7 entries give 4 rows and entry 6 shows alone.
			return (listadapt.size()+1)/2;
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
			// Row p shows entries 2p and 2p+1, so row 2 shows entries 4 and 5. The position 0
			// branch gives the same result as the general one. A row without entry 2p+1 binds an
			// empty entry to its second half and hides that half below.
			if(position==0){
				docactinfo=listadapt.get(position);
				docactinfotwo=listadapt.size()>position+1?listadapt.get(position+1):new HosoneInfo();
			}else{
				docactinfo=listadapt.get(position*2);
				docactinfotwo=listadapt.size()>position*2+1?listadapt.get(position*2+1):new HosoneInfo();
			}
			// A fresh holder is made on every call, but when a row is reused it is replaced by the
			// holder stored in the view's tag.
			ViewHolder holder=new ViewHolder();
			if(convertView==null){
				convertView=LayoutInflater.from(HosoneAct.this).inflate(R.layout.hosone_list, parent, false);
				holder.pic_img=(ImageView) convertView.findViewById(R.id.imag_hoslist);
				holder.txtsize=(TextView) convertView.findViewById(R.id.size_hoslist);
				holder.txttest=(TextView) convertView.findViewById(R.id.txt_hoslist);
				holder.pic_imgtwo=(ImageView) convertView.findViewById(R.id.imag_hoslisttwo);
				holder.txtsizetwo=(TextView) convertView.findViewById(R.id.size_hoslisttwo);
				holder.txttesttwo=(TextView) convertView.findViewById(R.id.txt_hoslisttwo);
				holder.viewone=convertView.findViewById(R.id.view_one);
				holder.viewtwo=convertView.findViewById(R.id.view_two);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			// INVISIBLE keeps the space the missing half would fill and stops it from taking
			// clicks. For example, with 7 entries row 3 checks 7>7, which is false, so its second
			// half is hidden.
			holder.viewtwo.setVisibility(listadapt.size()>position*2+1?View.VISIBLE:View.INVISIBLE);
			holder.txttest.setText(docactinfo.getTitle());
			holder.txtsize.setText("评论："+docactinfo.getCommentCount());
			String PicPath=docactinfo.getSmallPicPath();
			if(PicPath!=null && !PicPath.equals("")){
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the callback find this ImageView with findViewWithTag. If the
				// row has since been reused for another URL, the lookup fails and the late image
				// is dropped.
				holder.pic_img.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				// A null result means the image is still loading, so the placeholder shows until
				// the callback replaces it.
				if (cachedImage == null) { //没有缓存图片
					holder.pic_img.setImageResource(R.drawable.meitu);
				}else
				{ //有缓存图片
					holder.pic_img.setImageDrawable(cachedImage);
				}
			}else{
				holder.pic_img.setImageResource(R.drawable.meitu);
			}
			holder.txttesttwo.setText(docactinfotwo.getTitle());
			holder.txtsizetwo.setText("评论："+docactinfotwo.getCommentCount());
			String PicPathtwo=docactinfotwo.getSmallPicPath();
			if(PicPathtwo!=null && !PicPathtwo.equals("")){
				String imgPath = GetPucUrl(PicPathtwo);
				holder.pic_imgtwo.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				if (cachedImage == null) { //没有缓存图片
					holder.pic_imgtwo.setImageResource(R.drawable.meitu);
				}else
				{ //有缓存图片
					holder.pic_imgtwo.setImageDrawable(cachedImage);
				}
			}else{
				holder.pic_imgtwo.setImageResource(R.drawable.meitu);
			}
			
			// The click handler captures the final entry for this row, so each tap opens
			// HoscenterAct with that entry's id and WHEREFROM 1.
			holder.viewone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(HosoneAct.this,HoscenterAct.class);
					intent.putExtra("medicineContentId", docactinfo.getMedicineContentId());
					intent.putExtra("WHEREFROM", 1);
					startActivity(intent);
				}
			});
			holder.viewtwo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(HosoneAct.this,HoscenterAct.class);
					intent.putExtra("medicineContentId", docactinfotwo.getMedicineContentId());
					intent.putExtra("WHEREFROM", 1);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
	/**
	 * Caches the views of both halves of one two-entry row so that reused rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView pic_img;
		TextView txttest;
		TextView txtsize;
		ImageView pic_imgtwo;
		TextView txttesttwo;
		TextView txtsizetwo;
		
		View viewone;
		View viewtwo;
	}
	@Override
	public void onRefresh() {
		// After a 2000 ms delay the fetch runs on a worker thread; the list and views are then
		// updated on the main thread through mHandler.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(){
					public void run() {
						final ArrayList<HosoneInfo> data=getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								// The new adapter built below wraps this fresh list, because the
								// old adapter still points at the list that was just cleared.
								list=data;
								Pageindex=1;
								hosadapter=new HosoneAdapter(HosoneAct.this, list);
								lv.setAdapter(hosadapter);
								onLoad();
							}
						});
					};
				}.start();
			}
		}, 2000);
	}
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The page number goes up on the main thread before the worker reads it. After the
				// first load it moves from 1 to 2.
				Pageindex=Pageindex+1;
				new Thread(){
					public void run() {
						final ArrayList<HosoneInfo> listdata=getdata(Pageindex);
						mHandler.post(new Runnable() {
							public void run() {
								// Uses the same fewer-than-6 footer rule as the first load, but
								// only the size of the newly fetched page counts.
								list.addAll(listdata);
								hosadapter.notifyDataSetChanged();//动态刷新ListView 
								if(listdata.size()==0){
									lv.mFooterView.hide();
								}else
								{
									if(listdata.size()<6){
										lv.mFooterView.hide();
									}else
										{lv.mFooterView.show();}
								}
								onLoad();
							}
						});
					};
				}.start();
			}
		}, 2000);
	}
	/**
	 * Stops both the refresh and load-more indicators no matter which one started, and stamps the
	 * list with the current time in the given pattern.
	 */
	private void onLoad() {
		format=new SimpleDateFormat("yyyy年MM月dd日  HH:mm"); 
		String date=format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen, for example from the detail screen, reloads the first page
		// after the 2000 ms delay.
		onRefresh();
	}
}
