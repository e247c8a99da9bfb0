/*
 * Shows a pull-to-refresh, page-by-page list of users fetched from the DoctorCircleServices fans
 * endpoint for the user id passed in the "Userid" extra. initView loads page 1 on a worker thread.
 * Only if that page is non-empty does it install the adapter, register this activity as the list's
 * refresh and load-more listener, and create mHandler on the main thread. onRefresh and onLoadMore
 * both wait 2000 ms on mHandler, fetch through getdata on a new thread, then post back to mHandler
 * to change list and call onLoad. Tapping a row opens a profile screen chosen by user id and user
 * type.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.DocgzInfo;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoccenterfsAct extends BaseActivity implements MyListView.IXListViewListener{

	/**
	 * The current rows. The first load and refresh replace the list wholesale, while load-more
	 * extends it in place so the adapter built over it sees the new items.
	 */
	private ArrayList<DocgzInfo> list = new ArrayList<DocgzInfo>();
	private DocfindAdapter docmianadapter;
	private SimpleDateFormat format;
	private Button btn_back;
	private MyListView lv;
	private String userid;
	private String myid;
	/**
	 * Last page requested, counting from 1. It is reset to 1 on refresh and advanced before each
	 * load-more fetch.
	 */
	private int Pageindex=1;
	private Handler handlerMore;
	/**
	 * Created in the same main-thread step that registers this activity as the list listener, so
	 * the refresh and load-more callbacks that use it only run once it exists.
	 */
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doccenter_gz);
		initView();
	}
	private void initView() {
		btn_back=(Button) findViewById(R.id.btn_back);
		setClickBackListener(R.id.btn_back);
		lv=(MyListView) findViewById(R.id.doccentergz_list);
		setnotsee(R.id.btnTopMore);
		setText(R.id.topMenuTitle, "粉丝");
		userid=getIntent().getStringExtra("Userid");
		// myid is parsed as an int on each row tap to recognise the viewer's own row.
		myid=info.getId();
		lv.setPullLoadEnable(true);
		// The first page is fetched on a worker thread and shown on the main thread.
		new Thread() {
			public void run() {
				list=getdata(Pageindex);
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty first page shows a message and installs no adapter, listener or
						// mHandler, so onRefresh and onLoadMore are never wired up on this screen.
						if(list.isEmpty())
						{
							lv.mFooterView.hide();
							MessShow("没有数据");	
						}
						else
						{
							// The load-more footer shows only when the first page has at least 6
							// rows: 5 rows hide it, 6 show it.
							if(list.size()< 6)
							{
								lv.mFooterView.hide();
							}
							else
							{
								lv.mFooterView.show();			
							}
							docmianadapter=new DocfindAdapter(DoccenterfsAct.this,list);
							lv.setAdapter(docmianadapter);
			
							lv.setXListViewListener(DoccenterfsAct.this);
							mHandler = new Handler();
						}			
					}
				});
			}
		}.start();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				DocgzInfo docactinfolis = (DocgzInfo) lv.getItemAtPosition(arg2);
				int buserid = docactinfolis.getUserID();
				// Tapping your own row opens the settings screen. Other rows open UserAct when
				// UserType is 3, otherwise DoccenterAct, each with the tapped id as the "UserID"
				// int extra. Integer.parseInt throws if myid is null or not numeric.
				if(buserid==Integer.parseInt(myid))
				{
					Intent intent = new Intent(DoccenterfsAct.this,SetcenterAct.class);
					startActivity(intent);
				}
				else 
				{
					if(docactinfolis.getUserType()==3)
					{
						Intent intent = new Intent(DoccenterfsAct.this, UserAct.class);
						intent.putExtra("UserID", docactinfolis.getUserID());
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(DoccenterfsAct.this, DoccenterAct.class);
						intent.putExtra("UserID", docactinfolis.getUserID());
						startActivity(intent);
					}
				}
			}
		});
	}
	//数据获取
	public  ArrayList<DocgzInfo> getdata(int pageindex)
	{
		// Blocking network call, so callers run it off the main thread. The query sends an empty
		// searchName and the given page index. A null response, IsSuccess false, an empty
		// ReturnData array or any exception (printed) all yield an empty list rather than null.
		ArrayList<DocgzInfo> listdata=new ArrayList<DocgzInfo>();
		HKRestClient client = new HKRestClient();
		try {
			String data = client.getString("DoctorCircleServices/GetDoctorFansList?userId="+userid+"&searchName=&pageIndex="+pageindex);
			if (data != null) 
			{
				JSONObject jsonObject=new JSONObject(data);
				boolean isSuccess = jsonObject.getBoolean("IsSuccess");
				if(isSuccess)
				{				
				    JSONArray array = jsonObject.getJSONArray("ReturnData");  
				    if(array.length()>0)
				    {
					    String str=array.toString();
					    // The TypeToken keeps the generic element type, so Gson builds DocgzInfo
					    // objects rather than generic maps.
					    Type listType = new TypeToken<ArrayList<DocgzInfo>>() {}.getType();
					    Gson gson = new Gson();
					    listdata=gson.fromJson(str, listType);
				    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listdata;
	}
	/**
	 * After a 2000 ms delay page 1 is refetched and a fresh adapter replaces the old one.
	 * Pageindex returns to 1 so the next load-more asks for page 2.
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fetch runs on a worker thread; the list is replaced on the main thread.
				new Thread() {
					public void run() {
						final ArrayList<DocgzInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								// Clearing first empties the list the old adapter still holds,
								// before list is pointed at the new data.
								list.clear();
							    list=data;
							    Pageindex=1;
							    docmianadapter= new DocfindAdapter(DoccenterfsAct.this, list);	
							    lv.setAdapter(docmianadapter);
								onLoad();				
							}
						});
					}
				}.start();
			}
		}, 2000);
	}
	/**
	 * The counter is advanced on the main thread before the worker reads it, so after page 1 the
	 * worker fetches page 2. The results are appended to list, the same object the current adapter
	 * wraps, so notifyDataSetChanged is enough.
	 */
	@Override
	public void onLoadMore() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Pageindex=Pageindex+1;
						new Thread() {
							public void run() {
								final ArrayList<DocgzInfo> tempList = getdata(Pageindex);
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
	 * Ends both pull states and stamps the current time as the refresh time. The footer follows
	 * the total row count: fewer than 6 rows (including 0) hide it, 6 or more show it.
	 */
	private void onLoad() {
		format= new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);	
		if(list.size()==0)
		{
			lv.mFooterView.hide();
		}
		else if (list.size()<6) 
		{
			
			lv.mFooterView.hide();
		}
		else
		{
			lv.mFooterView.show();
		}
	}
	/**
	 * Holds the caller's list by reference, so rows added to that list appear after
	 * notifyDataSetChanged.
	 */
	private class DocfindAdapter extends BaseAdapter {
		private Context mcontext;//上下文
		private ArrayList<DocgzInfo> listadapt;
		private AsyncImageLoader asyncImageLoader;
		//适配器构造
		public DocfindAdapter(Context context,ArrayList<DocgzInfo> listadapter) {
			mcontext = context;
			asyncImageLoader=new AsyncImageLoader();
			listadapt=listadapter;
		}
		public int getCount() 
		{
			return listadapt.size();
		}
		
		public Object getItem(int position) 
		{
			return listadapt.get(position);
		}
		public long getItemId(int position) 
		{
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			DocgzInfo docgzInfo = listadapt.get(position);
			ViewHolder holder = new ViewHolder();  
			// A recycled row reuses the holder stored in its tag; the holder created above is only
			// kept for a freshly inflated row.
			if(convertView==null)
			{
				convertView=LayoutInflater.from(DoccenterfsAct.this).inflate(R.layout.docgroup_list, null);	
				holder.pic_tou=(ImageView) convertView.findViewById(R.id.docgroup_image);
				holder.txtname=(TextView) convertView.findViewById(R.id.docgroup_name);
				holder.txtdoczc=(TextView) convertView.findViewById(R.id.docgroup_content);
				holder.txtdochos=(TextView) convertView.findViewById(R.id.docgoup_contentlast);
				holder.btn_gz=(Button) convertView.findViewById(R.id.docgroup_btn);
				convertView.setTag(holder);  
			}
			else
			{
				holder = (ViewHolder)convertView.getTag(); 	
				convertView.setTag(holder);  
			}
			//内容设置
			holder.txtname.setText(ToDBC(docgzInfo.getUserName()));
			holder.txtdoczc.setText(ToDBC(docgzInfo.getTypeName()));
			holder.txtdochos.setText(ToDBC(docgzInfo.getReName()));	
			String PicPath = docgzInfo.getPicPath();
			// The button in the shared row layout is always hidden in this list.
			holder.btn_gz.setVisibility(View.INVISIBLE);
			if(PicPath!=null&&!PicPath.equals(""))
			{
				String imgPath=GetPucUrl(PicPath);
				// Tagging the image view with its URL lets the async callback find the view by
				// tag. A row recycled for another URL before the image arrives is therefore not
				// overwritten.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,imgPath,new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
						    imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				// A non-null return is shown at once; null leaves the placeholder until the
				// callback sets the image.
				if(cachedImage==null)
				{
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				}
				else
				{
					holder.pic_tou.setImageDrawable(cachedImage);
				}
			}			
			else
			{
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			}
			return convertView;
		}
	}
	static class ViewHolder {  
		ImageView pic_tou;
		TextView txtname;
		TextView txtdoczc;
		TextView txtdochos;
		Button btn_gz;
    }	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage may touch
	 * views. It drops the current adapter and, for any positive count, builds a new one over list.
	 */
	private Handler listHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			lv.setAdapter(null);
			// arg1 carries the row count fetched by loadListRunnable; zero leaves the list with no
			// adapter.
			if(msg.arg1==0)
			{
				MessShow("没有数据");
			}
			else if(msg.arg1>0&&msg.arg1<6)
			{
				docmianadapter=new DocfindAdapter(DoccenterfsAct.this, list);
				lv.setAdapter(docmianadapter);
			}
			else
			{
				docmianadapter=new DocfindAdapter(DoccenterfsAct.this, list);
				lv.setAdapter(docmianadapter);
			}	
		}
	};
	 /**
	  * Fetches page Pageindex synchronously into list and reports its size to listHandler in arg1,
	  * so it must run off the main thread.
	  */
	 Runnable loadListRunnable = new Runnable()
	 {
		 public void run()
		 {		
				list = getdata(Pageindex);
				Message msg = listHandler.obtainMessage();
				msg.arg1=list.size();
				msg.sendToTarget();	
		 }
	 };
}
