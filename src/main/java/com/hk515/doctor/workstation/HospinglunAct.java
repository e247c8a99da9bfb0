/*
 * Shows the paged comments for one content item, whose id and source type (WHEREFROM) come from
 * the launching Intent. A button passes both values on to a compose screen. For the first load, a
 * worker thread fetches page 1 and posts runnable to the main thread to set the footer and
 * adapter. Refresh and load-more fetch on worker threads after a 2000 ms delay on mHandler and
 * apply results on the main thread, sharing list and Pageindex. Returning to the screen triggers a
 * refresh, so new comments show up.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
 * 評論列表  GetMedicinePrettyPicComment  GetMedicineCommunityComment
 */
public class HospinglunAct extends BaseActivity implements MyListView.IXListViewListener {
	
	private HosoneAdapter hosadapter;
	private MyListView lv;
	private SimpleDateFormat format;
	private Handler mHandler;
	private Handler handler;
	private int Pageindex = 1;
	private int medicineContentId;
	/**
	 * Selects the endpoint in getdata. The value 2 picks picture comments, and any other value
	 * picks discussion comments.
	 */
	private int WHEREFROM;
	private Button btn_pinglun;
	ArrayList<HosoneInfo> list=new ArrayList<HosoneInfo>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_pinglun);
		initView();
	}
	private void initView() {
		//传过来的讨论Id
		Intent intent=getIntent();
		// Both extras default to 1 when the Intent does not carry them.
		medicineContentId=intent.getIntExtra("medicineContentId", 1);
		WHEREFROM=intent.getIntExtra("WHEREFROM", 1);
		lv=(MyListView) findViewById(R.id.pinglun_list);
		setText(R.id.topMenuTitle, "评论列表");
		setText(R.id.btnTopMore, "评论");
		setClickBackListener(R.id.btn_back);//返回
		// The top-right button, relabeled above, is the entry point for posting a comment.
		btn_pinglun=(Button) findViewById(R.id.btnTopMore);//评论
		
		lv.setPullLoadEnable(true);
		handler=new Handler();
		showLoading("提示", "正在加载中！");
		new Thread(){
			public void run() {
				super.run();
				list = getdata(1);
				handler.post(runnable);
			};
		}.start();
		mHandler = new Handler();
		
		//发表评论
		btn_pinglun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HospinglunAct.this, HosanswerAct.class);
				intent.putExtra("medicineContentId", medicineContentId);
				// Forwards the same id and source type, so a new comment goes to the same item
				// this list shows.
				intent.putExtra("WHEREFROM", WHEREFROM);
				startActivity(intent);
			}
		});
	}
	/**
	 * Builds the URL from medicineContentId, WHEREFROM and the page number. It returns an empty
	 * list on a null response, IsSuccess false, empty ReturnData or any caught exception.
	 */
	public ArrayList<HosoneInfo> getdata(int PageIndex){
		ArrayList<HosoneInfo> listdata = new ArrayList<HosoneInfo>();
		HKRestClient client = new HKRestClient();
		try {
			Log.i("getId--", info.getId()+"---");
			String data="";
			if(WHEREFROM==2)//美图秀
				{ data = client.getString("MedicineCommunityService/GetMedicinePrettyPicComment?medicineContentId="+medicineContentId+ "&pageIndex=" + PageIndex); }
			else{ //讨论
				data = client.getString("MedicineCommunityService/GetMedicineCommunityComment?medicineContentId="+medicineContentId+ "&pageIndex=" + PageIndex); }
			
			Log.i("data--", data+"---");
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
	/**
	 * 在主線程中設置內容
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
				// An empty first page hides the footer without a message and never registers the
				// listener, so pulling the list does nothing until the screen restarts.
				if(list.isEmpty()){
					lv.mFooterView.hide();
				}else {
						// Fewer than 6 comments means no further page, so the load-more footer is
						// hidden. For example, 5 comments hide it.
						if(list.size()<6){
							lv.mFooterView.hide();
						}else{
							lv.mFooterView.show();
						}
					hosadapter=new HosoneAdapter(HospinglunAct.this, list);
					lv.setAdapter(hosadapter);
					lv.setXListViewListener(HospinglunAct.this);
				}
		};
		};
		
	private class HosoneAdapter extends BaseAdapter{

		private ArrayList<HosoneInfo> listadapt;
		private AsyncImageLoader asyncImageLoader;
		private Context mcontext;
		public HosoneAdapter(Context context,ArrayList<HosoneInfo> listadapter){
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			listadapt=listadapter;
		}
		@Override
		public int getCount() {
			// Comments show one per row, so the row count equals the list size.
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
			
			
			final HosoneInfo docactinfo;
			docactinfo=listadapt.get(position);
			ViewHolder holder=new ViewHolder();
			// A new row is inflated on every call and convertView is ignored, so the stored holder
			// tag is never read back.
			convertView=LayoutInflater.from(HospinglunAct.this).inflate(R.layout.hoscenter_list, parent, false);
			holder.pic_img=(ImageView) convertView.findViewById(R.id.hoscenlist_image);
			holder.txttest=(TextView) convertView.findViewById(R.id.hoscenlist_content);
			holder.txtname=(TextView) convertView.findViewById(R.id.hoscenlist_name);
			holder.txttime=(TextView) convertView.findViewById(R.id.wb_sx_time);
			convertView.setTag(holder);
			holder.txtname.setText(docactinfo.getUserName());
			holder.txttest.setText(docactinfo.getCommunityContent());
			holder.txttime.setText(docactinfo.getCeateDate());
			
			// Uses getPicPath as the avatar source, with defaultt shown when it is empty or still
			// loading.
			String PicPathtwo=docactinfo.getPicPath();
			if(PicPathtwo!=null && !PicPathtwo.equals("")){
				String imgPath = GetPucUrl(PicPathtwo);
				// The callback finds the view by this URL tag and does nothing if the view is no
				// longer on screen.
				holder.pic_img.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				if (cachedImage == null) { //没有缓存图片
					holder.pic_img.setImageResource(R.drawable.defaultt);
				}else
				{ //有缓存图片
					holder.pic_img.setImageDrawable(cachedImage);
				}
			}else{
				holder.pic_img.setImageResource(R.drawable.defaultt);
			}
			return convertView;
		}
		
	}
	static class ViewHolder{
		ImageView pic_img;
		TextView txttest;
		TextView txtname;
		TextView txttime;
	}
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								// Refresh replaces the list with page 1 and resets the page
								// counter, so the next load-more asks for page 2.
								list=data;
								Pageindex=1;
								hosadapter=new HosoneAdapter(HospinglunAct.this, list);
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
			@Override
			public void run() {
				// Page numbers rise by one per load-more, even when the previous page came back
				// empty.
				Pageindex=Pageindex+1;
				new Thread() {
					public void run() {
						final ArrayList<HosoneInfo> listdata = getdata(Pageindex);
						mHandler.post(new Runnable() {
							public void run() {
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
					}
				}.start();
			}
		}, 2000);
	}
	/**
	 * Called at the end of both refresh and load-more, it ends both indicators and shows the time
	 * of the update.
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
		// Returning from the compose screen reloads the first page after 2000 ms.
		onRefresh();
	}
}
