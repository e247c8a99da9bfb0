/*
 * Shows a paged list of score-source records from one of two endpoints, chosen by the "where"
 * intent extra. The first page is fetched on a worker thread and handed to the UI thread, which
 * builds the adapter and registers this activity as the list's pull listener. Pull-to-refresh and
 * load-more each wait 2000 ms on mHandler, fetch on a new thread, then update the list back
 * through mHandler. Both finish in onLoad, which stops the progress states and sets footer
 * visibility. pageIndex is shared between them: refresh resets it and load-more raises it.
 */
package com.hk515.doctor.set;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.LaiyuanInfo;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetjifenlaiyuanAct  extends BaseActivity  implements MyListView.IXListViewListener {
	 
	
	/**
	 * Holds the rows the adapter shows. Load-more appends to this same object, while the first
	 * load and refresh replace the reference, which is why they build a new adapter.
	 */
	private ArrayList<LaiyuanInfo> list = new ArrayList<LaiyuanInfo>();
   private MyListView lv;
   private Handler mHandler;	
   /**
    * Starts at 1. Refresh resets it to 1, and load-more raises it by one before each request.
    */
   private int pageIndex = 1;  // 获取那一页数据
   private SimpleDateFormat format;
   private Laiyuanadapter laiyuanadpter;
   /**
    * Intent extra "where". The value "shangye" selects the business score endpoint and title, and
    * any other value selects the platform ones.
    */
   private String where;
	
	
	
	
   @Override
   protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.set_jifen_laiyuan);
	   initView();
   }

   public void initView(){
	   
	   setText(R.id.btn_back, "返回");
	   setnotsee(R.id.btnTopMore);
	   setClickBackListener(R.id.btn_back);
	   lv = (MyListView) findViewById(R.id.laiyuan_mylist);
	   where = getIntent().getStringExtra("where");
	   if(where.equals("shangye")){
			setText(R.id.topMenuTitle, "商业积分来源");
		}else{
			setText(R.id.topMenuTitle,"平台积分来源");
		}
	   lv.setPullLoadEnable(true);
	   
	   // Fetches page 1 off the main thread, then hands the list to the UI thread, where views may
	   // be touched.
	   new Thread() {
		   public void run() {
			   final ArrayList<LaiyuanInfo> data = getdata(1);
			   runOnUiThread(new Runnable() {
				   public void run() {
					   list = data;
					   // An empty first page shows a message and never registers the pull
					   // listener, so neither refresh nor load-more can start.
					   if(list .isEmpty()){
						   lv.mFooterView.hide();
						   MessShow("没有数据");
					   }else{
						   // Fewer than 6 rows hides the load-more footer; for example, 4 rows
						   // hide it and 10 show it.
						   if(list.size()<6){
							   lv.mFooterView.hide();
						   }else{
							   lv.mFooterView.show();
						   }
						   laiyuanadpter = new Laiyuanadapter(SetjifenlaiyuanAct.this,list);
						   lv.setAdapter(laiyuanadpter);
						   lv.setXListViewListener(SetjifenlaiyuanAct.this);
					   }
				   }
			   });
		   }
	   }.start();
	
	// Created after the thread starts. The listener that uses it is set only inside the posted
	// runnable, which runs after initView returns, so mHandler exists before any refresh or
	// load-more.
	mHandler = new Handler();
	
   }
   
   
   //  Adapter
	private class Laiyuanadapter extends BaseAdapter{
		 
		private Context mcontext;
		private ArrayList<LaiyuanInfo> listadapt ;	
	    private AsyncImageLoader asyncImageLoader;
	    
		
		public Laiyuanadapter(Context context, ArrayList<LaiyuanInfo> listadapter){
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
			
			final LaiyuanInfo item =  listadapt.get(position);
			// A holder is made on each call but kept only when a new row is inflated. Recycled
			// rows reuse the holder stored in their tag.
			ViewHolder holder = new  ViewHolder();
			if(convertView == null){
				convertView = LayoutInflater.from(SetjifenlaiyuanAct.this).inflate(R.layout.laiyuan_list, null);
				holder.txt_jifen =(TextView) convertView.findViewById(R.id.laiyuanlist_jifen);
				holder.txt_rq =(TextView) convertView.findViewById(R.id.laiyuanlist_rq);
				holder.txt_ly =(TextView) convertView.findViewById(R.id.laiyuanlist_ly);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			// Concatenating with "" turns any field type, including null, into text.
			holder.txt_jifen.setText(item.getScore()+"");
			holder.txt_rq.setText(item.getCreateDate()+"");
			holder.txt_ly.setText(item.getSource()+"");
			return convertView;
		}
	}
	
	
	static class ViewHolder{
		TextView txt_jifen;
		TextView txt_rq;
		TextView txt_ly;
	}
   
	/*
	 * 获取数据
	 * page页数
	 * */
	  public  ArrayList<LaiyuanInfo> getdata(int intpage){
		 
		  // Stays empty, and is returned that way, when the response is null, IsSuccess is false,
		  // ReturnData is empty, or any exception is thrown, such as a missing key.
		  ArrayList<LaiyuanInfo> listdata = new ArrayList<LaiyuanInfo>();
		  
		  HKRestClient client = new HKRestClient();
			try {
				
				
				Log.i("getId--", info.getId()+"---");
				String data = null;
				if(where.equals("shangye")){
					data = client.getString("SetupManagementServices/BusinessScoreDetail?pageIndex="+intpage);
				}else{
					data = client.getString("SetupManagementServices/ScoreDetails?pageIndex="+intpage);
				}
				
				Log.i("data--", data+"---");
				
				if (data!=null) {
					JSONObject jObject = new JSONObject(data);
					boolean IsSuccess = jObject.getBoolean("IsSuccess");
					
					if (IsSuccess) {
					JSONArray  jsonarray  = jObject.getJSONArray("ReturnData");
					if(jsonarray != null && jsonarray.length() > 0){
						String json = jsonarray.toString();
						// Gson needs the full generic type through TypeToken to build LaiyuanInfo
						// elements rather than untyped maps.
						Type type = new TypeToken<ArrayList<LaiyuanInfo>>(){}.getType();
						Gson gson = new Gson();
						listdata = gson.fromJson(json, type);
					}
				}}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		  
		  return listdata;
	  }
	  
	 /*
	  * 下拉刷新
	  * 
	  * */
	@Override
	public void onRefresh() {
		
		    // Waits 2000 ms, then fetches page 1 on a new thread. The result is applied through
		    // mHandler, which was created on the main thread.
		    mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			 
				//   从顶刷新
				new Thread() {
					public void run() {
						final ArrayList<LaiyuanInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								// Clears the old list the previous adapter held, then swaps in the
								// new one, so a fresh adapter is needed.
								list.clear();
								list = data;
								pageIndex = 1;
								laiyuanadpter = new Laiyuanadapter(SetjifenlaiyuanAct.this,list);
								lv.setAdapter(laiyuanadpter);
								onLoad();
							}
						});
					}
				}.start();
				
			}
		}, 2000);
		
	}
	
	/*
	 *  上拉加载更多
	 * 
	 * */

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				// 分页加载
				
				pageIndex++;
				// Copied into a final local so the worker thread requests the page chosen now,
				// even if pageIndex changes before the thread runs.
				final int page = pageIndex;
				new Thread() {
					public void run() {
						final ArrayList<LaiyuanInfo> list2 = getdata(page);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends to the list object the current adapter already holds, so
								// notifying that adapter is enough.
								list.addAll(list2);	
								laiyuanadpter.notifyDataSetChanged();
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
		
	}
	
	/*
	 * 停止刷新
	 * */
	private void onLoad() {
		
			format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
			String date=format.format( new Date() );
	 
		 // Ends both the refresh and load-more progress states, whichever action called this. It
		 // then stamps the header with the current time as year-month-day hour:minute.
		 lv.stopRefresh();
		 lv.stopLoadMore();
		 lv.setRefreshTime(date);
		
		if(list .size() == 0){
			lv.mFooterView.hide();
		}else{
			if(list.size() < 6){
			 lv.mFooterView.hide();
			}else{
				lv.mFooterView.show();
			}
		}
		
	}
	 
	
	
}
