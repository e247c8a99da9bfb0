/*
 * Shows the doctors the logged-in user follows, with a name search and pull-to-refresh and
 * load-more paging through MyListView. Every load calls getAttentionList() on a worker thread and
 * hands the result to the UI thread. There, list and a new AttentionAdapter over that same list
 * are set, so later appends to list show through notifyDataSetChanged(). pageIndex and searchName
 * are shared state: a search or refresh restarts at page 1 with the current searchName, and
 * load-more advances one page and appends it. The load-more footer is hidden below 6 rows.
 */
package com.hk515.doctor.set;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.entity.DocgzInfo;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 设置中心关注
 */
public class SetAttentionActivity extends BaseActivity implements MyListView.IXListViewListener{
	private Button btn_search;
	private EditText et_search;
	private MyListView lv;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * 存储医生信息的list
	 */
	private List<DocgzInfo> list;
	private AttentionAdapter adapter;
	private SimpleDateFormat format;
	
	/**
	 * A main-thread Handler made in initControll(); onRefresh and onLoadMore delay on it and post
	 * their results back through it.
	 */
	private Handler mHandler;
	// 分页index
	private int pageIndex = 1;
	
	/**
	 * Current search text, set by bind() from the search box; every load uses it, including
	 * refresh and load-more.
	 */
	private String searchName = "";
	
	/**
	 * Set only when isLogin; it goes into the request URL as it stands.
	 */
	private String UserID;
	
	/**
	 * A successful message shows ReturnMessage, empties the list and reloads page 1 with the
	 * current searchName; a failed one only shows ReturnMessage.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				// list is null until the first load finishes, so nothing reloads before then.
				if (list != null && list.size() >= 0) {
					int count = list.size();
					list.clear();
					// Notifies only when there were rows, so the view drops them before the reload
					// arrives.
					if (count > 0) {
						adapter.notifyDataSetChanged();
					}
					new Thread() {
						public void run() {
							final List<DocgzInfo> data = getAttentionList(searchName, 1);
							runOnUiThread(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if(list.size() == 0){
										lv.mFooterView.hide();
										MessShow("没有数据！");
									}else{
										// Footer rule: 4 rows hide load-more, while 6 or more show
										// it.
										if(list.size() < 6){
											lv.mFooterView.hide();
										}else{
											lv.mFooterView.show();
										}
										// A new adapter over the new list keeps the adapter and
										// list pointing at the same object.
										adapter = new AttentionAdapter(SetAttentionActivity.this,list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(SetAttentionActivity.this);
									}
								}
							});
						}
					}.start();
				} else {
					MessShow("没有数据！");
				}
			} else {
				MessShow(ReturnMessage);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice_at_question);
		initControll();
		initClick();
		
	}
	
	private void initControll() {
		setText(R.id.topMenuTitle, "关注");
		setGone(R.id.btnTopMore);// 右上角隐藏
		setClickBackListener(R.id.btn_back);
		setGone(R.id.bottom_home);
		if(isLogin){
			UserID = info.getId();
		}
		et_search = (EditText) findViewById(R.id.et_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		// The first page is fetched on a worker thread and shown on the UI thread.
		new Thread() {
			public void run() {
				final List<DocgzInfo> data = getAttentionList(searchName, 1);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						if(list.size() == 0){
							lv.mFooterView.hide();
							MessShow("没有数据！");
						}else{
							if(list.size() < 6){
								lv.mFooterView.hide();
							}else{
								lv.mFooterView.show();
							}
							adapter = new AttentionAdapter(SetAttentionActivity.this,list);
							lv.setAdapter(adapter);
							lv.setXListViewListener(SetAttentionActivity.this);
						}
					}
				});
			}
		}.start();
		mHandler = new Handler();
	}
	
    private void initClick() {
    	btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bind();
				// The search button hides after a search and comes back through the TextWatcher as
				// soon as the text changes.
				btn_search.setVisibility(View.GONE);
				// Runs only once list exists, that is, after the first load has finished.
				if (list != null && list.size() >= 0) {
					list.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					new Thread() {
						public void run() {
							final List<DocgzInfo> data = getAttentionList(searchName, 1);
							runOnUiThread(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if(list.size() == 0){
										lv.mFooterView.hide();
										MessShow("没有数据！");
									}else{
										if(list.size() < 6){
											lv.mFooterView.hide();
										}else{
											lv.mFooterView.show();
										}
										adapter = new AttentionAdapter(SetAttentionActivity.this,list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(SetAttentionActivity.this);
									}
								}
							});
						}
					}.start();
				}
			}
		});
    	et_search.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_search.setVisibility(View.VISIBLE);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
    
    private void bind() {
    	// Trimmed, so a search of only spaces becomes empty.
    	searchName = et_search.getText().toString().trim();
    }
    /**
     * 获取关注列表
     */
	private List<DocgzInfo> getAttentionList(String searchName, int pageIndex) {
		// Never returns null. It returns an empty list when the request fails, IsSuccess is false
		// or the array is empty. An exception partway through the array leaves the items parsed
		// before it.
		List<DocgzInfo> list = new ArrayList<DocgzInfo>();
		HKRestClient client = new HKRestClient();
		try {
			// Only searchName is URL-encoded, as UTF-8; UserID and pageIndex go in as they stand,
			// so the second page ends with pageIndex=2.
			String Url = "DoctorCircleServices/GetDoctorFocusList?userId=" + UserID + "&searchName=" + URLEncoder.encode(searchName, "UTF-8") + "&pageIndex=" + pageIndex;
			String str = client.getString(Url);
			JSONObject jObject;
			jObject = new JSONObject(str);
			Log.i("jObject-----",jObject.toString()+"----");
			boolean isSuccess = false;
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			// A missing IsSuccess key makes getBoolean throw, which the catch below turns into an
			// empty list.
			if (!isSuccess) {
				return list;
			}
			JSONArray array = jObject.getJSONArray("ReturnData");
			int arrayLength=array.length();
			if(arrayLength>0)
			{
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject obj = array.getJSONObject(i);
					DocgzInfo docgzInfo = new DocgzInfo();
					docgzInfo.setPicPath(obj.getString("PicPath"));
					docgzInfo.setReName(obj.getString("ReName"));
					docgzInfo.setTypeName(obj.getString("TypeName"));
					// UserID, UserType, FocusOnState and IsValidation must be ints; a non-numeric
					// value throws and stops the loop.
					docgzInfo.setUserID(obj.getInt("UserID"));
					docgzInfo.setUserName(obj.getString("UserName"));
					docgzInfo.setUserType(obj.getInt("UserType"));
					docgzInfo.setFocusOnState(obj.getInt("FocusOnState"));
					docgzInfo.setIsValidation(obj.getInt("IsValidation"));
					list.add(docgzInfo);
				}
				return list;
				
			}
		} catch (Exception e) {
			// Any failure, network or JSON, is logged here and the list built so far is returned.
			ErrorLog.W("Activity", e);
		}
		return list;
		
	}
	
	@Override
	public void onRefresh()
	{
		// Reloads page 1 after a 2000 ms delay, fetched on a worker thread and shown on the UI
		// thread. It replaces both list and adapter so the two refer to the same list again.
		mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					new Thread() {
						public void run() {
							final List<DocgzInfo> data = getAttentionList(searchName, 1);
							mHandler.post(new Runnable() {
								public void run() {
									list.clear();
									list = data;
									pageIndex = 1;
									adapter = new AttentionAdapter(SetAttentionActivity.this,list);
									lv.setAdapter(adapter);
									onLoad();
								}
							});
						}
					}.start();
				}
			}, 2000);
	}
	
	@Override
	public void onLoadMore()
	{
		mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The page number is advanced on the main thread and copied to page, so the
					// worker uses this value even if pageIndex changes while it runs.
					pageIndex = pageIndex + 1;
					final int page = pageIndex;
					new Thread() {
						public void run() {
							final List<DocgzInfo> tempList = getAttentionList(searchName, page);
							mHandler.post(new Runnable() {
								public void run() {
									// Appends into list, which the current adapter also holds, so
									// notifyDataSetChanged() shows the new rows.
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
	
	private void onLoad()
	{
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		// Ends whichever refresh or load-more animation is running, stamps the time and applies
		// the same footer rule as the other loads.
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		// Empty and fewer than 6 rows are treated alike: both hide the footer.
		if(list.size() == 0){
			lv.mFooterView.hide();
		}else if(list.size() < 6){
			lv.mFooterView.hide();
		}else{
			lv.mFooterView.show();
		}
	}
	
	private class ViewHolder {
		private TextView txt_jobTitle;
		private TextView txt_department;
		private TextView txt_userName;
		private Button btn_question;
		private ImageView img_doc;
	}
	
	/**
	 * Reads the list it is given, not a copy, so changes to that list followed by
	 * notifyDataSetChanged() show up.
	 */
	private class AttentionAdapter extends BaseAdapter
	{
		private Context mcontext;
		private List<DocgzInfo> list;
		/**
		 * 图片的异步加载
		 */
		private AsyncImageLoader asyncImageLoader;
		public AttentionAdapter(Context mcontext, List<DocgzInfo> list)
		{
			this.mcontext = mcontext;
			this.list = list;
			asyncImageLoader = new AsyncImageLoader();
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final DocgzInfo item = list.get(position);
			// Inflates a fresh row on every call without using convertView, so the holder set as
			// tag is never read back.
			View view = LayoutInflater.from(mcontext).inflate(R.layout.doc_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.txt_jobTitle = (TextView)view.findViewById(R.id.txt_jobTitle);
			holder.txt_department = (TextView)view.findViewById(R.id.txt_department);
			holder.txt_userName = (TextView)view.findViewById(R.id.txt_userName);
			holder.btn_question = (Button) view.findViewById(R.id.btn_question);
			holder.img_doc = (ImageView) view.findViewById(R.id.img_doc);
			view.setTag(holder);
			
			holder.txt_department.setText(item.getReName());
			holder.txt_jobTitle.setText(item.getTypeName());
			holder.txt_userName.setText(item.getUserName());
			String PicPath = item.getPicPath();
			/* 解决listView里边有Button等控件导致的item点击事件不能响应的问题 */
			holder.img_doc.setFocusable(false);
			holder.btn_question.setFocusable(false);
			//相互关注：1   已关注：2
			if(item.getFocusOnState() == 1){
				// FocusOnState 1 shows mutual follow, 2 also swaps the background, and any other
				// value leaves the button as inflated.
				holder.btn_question.setText("相互关注");
			}else if(item.getFocusOnState() == 2){
				holder.btn_question.setBackgroundResource(R.drawable.bt3);
				holder.btn_question.setText("已关注");
			}
			// The image loads only for a non-empty path; otherwise the image view keeps its layout
			// default.
			if (PicPath!=null&&!(PicPath.equals("")))
			{
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the callback find the row still showing this URL through
				// lv.findViewWithTag; if no row has that tag, the image is dropped.
				holder.img_doc.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback()
				{
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl)
					{
						ImageView imageViewByTag = (ImageView)lv.findViewWithTag(imageUrl);
						if (imageViewByTag != null)
						{
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				// loadDrawable returns a cached drawable at once or null; null shows the default
				// picture until the callback fills the row in.
				if (cachedImage == null)
				{
					holder.img_doc.setImageResource(R.drawable.defaultt);
				}
				else
				{
					BitmapDrawable bitmapDrawable = (BitmapDrawable)cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					// Cached images are shown with corners rounded at radius 15.
					BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.img_doc.setImageDrawable(drawableToRound);
				}
				
			}
			holder.img_doc.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// UserType 3 only shows a message; other types open DoccenterAct with the
					// doctor's int UserID as the "UserID" extra.
					if(item.getUserType() == 3){
						MessShow("暂时未写界面");
					}else{
						Intent intent = new Intent(mcontext, DoccenterAct.class);
						intent.putExtra("UserID", item.getUserID());
						startActivity(intent);
					}
				}
			});
			return view;
		}
	}
}
