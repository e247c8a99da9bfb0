/*
 * Shows a paged list of complaint entries from the REST endpoint
 * "SetupManagementServices/GetComplaintsInfo" in a MyListView that supports pull-to-refresh and
 * pull-to-load-more. initView fetches page 1 on a worker thread and hands the result to the UI
 * thread. onRefresh and onLoadMore also fetch through getdata on worker threads and post the
 * result back through mHandler, then call onLoad to stop the header and footer animations. The
 * field list is the same object IdeasAdapter renders, so appends show after notifyDataSetChanged.
 * Each row shows an entry, its optional avatar and picture, and an optional reply. The three
 * buttons open SetsendideaAct with ComplaintsType 1, 2 or 3.
 */
package com.hk515.doctor.set;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.hk515.common.IdeasInfo;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetideaAct extends BaseActivity implements MyListView.IXListViewListener{
	
	private MyListView lv;/**意见列表*/
	private Button btn_one;/**按钮1*/
	private Button btn_two;/**按钮2*/
	private Button btn_three;/**按钮3*/
	private IdeasAdapter adapter;	
	private ImgToRoundCorner  imgToRoundCorner;//圆角	
	private SimpleDateFormat format;
	private Handler mHandler;
	/**
	 * The page most recently requested by load-more. onRefresh resets it to 1, so the next
	 * load-more asks for page 2.
	 */
	private int  pageIndex=1;/**页码*/
	/**
	 * Starts empty and is replaced by the fetched page. IdeasAdapter keeps a reference to this
	 * same object, not a copy.
	 */
	private ArrayList<IdeasInfo> list = new ArrayList<IdeasInfo>();
	private String btn_idone;
	private String btn_idtwo;
	private String btn_idthree;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_ideas);
		initView();
	}
	
	public void initView(){
		
		setnotsee(R.id.btnTopMore);
		this.setText(R.id.topMenuTitle,"医生工作站管理员");
		this.setClickBackListener(R.id.btn_back);
		lv = (MyListView)super.findViewById(R.id.idea_list);
		btn_one=(Button)super.findViewById(R.id.idea_btnone);
		btn_two=(Button)super.findViewById(R.id.idea_btntwo);
		btn_three=(Button)super.findViewById(R.id.idea_btnthree);
		
		new Thread() {
			public void run() {
				// getdata blocks on the network, so it runs here and only the result crosses to
				// the UI thread.
				final ArrayList<IdeasInfo> data = getdata(1);
				runOnUiThread(new Runnable() {
					public void run() {
						list=data;
						//设置可上拉刷新
						lv.setPullLoadEnable(true);
						// The pull listener is attached whether or not the first page had data, so a later
						// refresh (for example on returning to the screen) can fill an empty list.
						lv.setXListViewListener(SetideaAct.this);
						//判断是否有数据
						if(list.isEmpty()){
							lv.mFooterView.hide();
							MessShow("没有数据");
						}else{			
							// A first page with fewer than 6 entries hides the load-more footer.
							// For example, 4 entries hide it and 10 show it.
							if(list.size()<6){
								//设置不可上拉刷新
								lv.mFooterView.hide();
							}else{
								//显示可上拉刷新
								lv.mFooterView.show();
							}
							// The adapter is only built when the first page has entries, so it
							// stays null until onRefresh builds one.
							adapter = new IdeasAdapter(SetideaAct.this, list);
							lv.setAdapter(adapter);
						}		
					}
				});
			}
		}.start();
		// initView runs from onCreate, so this Handler binds to the main looper. onRefresh,
		// onLoadMore and the picture clicks post their UI work through it.
		mHandler = new Handler();
		/**按钮1点击事件*/
		btn_one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The three buttons open the same screen and differ only in the ComplaintsType
				// extra: 1, 2 or 3.
				Intent intent_one=new Intent(SetideaAct.this,SetsendideaAct.class);
				intent_one.putExtra("ComplaintsType", 1);
				startActivity(intent_one);
			}
		});
		/**按钮2点击事件*/
		btn_two.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent_one=new Intent(SetideaAct.this,SetsendideaAct.class);
				intent_one.putExtra("ComplaintsType", 2);
				startActivity(intent_one);
			}
		});
		/**按钮3点击事件*/
		btn_three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent_one=new Intent(SetideaAct.this,SetsendideaAct.class);
				intent_one.putExtra("ComplaintsType", 3);
				startActivity(intent_one);
			}
		});
	}

	/**获取数据*/
	public ArrayList<IdeasInfo> getdata(int intpage) {
		// Starts empty, so a null response, IsSuccess false, an empty complaintsInfo array or any
		// swallowed exception all return an empty list, never null.
		ArrayList<IdeasInfo> listdata=new ArrayList<IdeasInfo>();
		// rest方式，通常查询放在URL中进行
		HKRestClient client = new HKRestClient();	
		try {
			// The page goes into the query string. For example, intpage 3 requests
			// "SetupManagementServices/GetComplaintsInfo?pageIndex=3".
			String data = client.getString("SetupManagementServices/GetComplaintsInfo?pageIndex="+intpage);
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONObject jsonobj=jObject.getJSONObject("ReturnData");
					JSONArray jsonArray = jsonobj.getJSONArray("complaintsInfo");
					if(jsonArray!=null&&jsonArray.length()>0){
						String str = jsonArray.toString();
						// The anonymous TypeToken subclass keeps the generic type
						// ArrayList<IdeasInfo>, so Gson builds IdeasInfo elements rather than
						// plain maps.
						Type listType = new TypeToken<ArrayList<IdeasInfo>>(){}.getType();
						Gson gson = new Gson();
						listdata = gson.fromJson(str, listType);
					}
				}
			} else {
				MessShow("您的网络不太给力，请检测下您的网络！");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return listdata;
	}
	
	/**下拉刷新*/
	@Override
	public void onRefresh() {
		// The reload starts 2000 ms later; the fetch runs on a worker thread and the list is
		// replaced on mHandler's thread, which is the thread that created it in initView.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<IdeasInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								// clear() empties the old list object, which the current adapter
								// still holds. Then list points at the new data and a fresh
								// adapter is built around it.
								list.clear();
								list=data;
								pageIndex = 1;
								adapter = new IdeasAdapter(SetideaAct.this, list);
								lv.setAdapter(adapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}
	/**上拉查看更多*/
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// The page counter advances on the handler thread before the worker starts, and
				// the final copy fixes the page that worker requests. After a refresh, the first
				// load-more fetches page 2. An empty page still advances the counter.
				pageIndex++;
				final int page = pageIndex;
				new Thread() {
					public void run() {
						final ArrayList<IdeasInfo> tempList=getdata(page);	
						mHandler.post(new Runnable() {
							public void run() {
								// Appends into the object the adapter already holds, so notifying
								// is enough and no new adapter is needed.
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
	/**刷新后通知*/
	private void onLoad() {
		// Called after both refresh and load-more, so it stops both animations and stamps the
		// current time as the last refresh time.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);	
		// The footer rule uses the total list size, not the last page. Sizes 0 to 5 hide it, so 12
		// accumulated entries show it.
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else if (list.size() < 6) {
			lv.mFooterView.hide();
		} else {
			lv.mFooterView.show();
		}
	}
	/**重启Activity时调用刷新数据方法*/
	@Override
	protected void onRestart() {
		// Coming back to this screen from another activity reloads page 1, after onRefresh's
		// delay.
		super.onRestart();
		onRefresh();
	}
	/**适配器*/
	private class IdeasAdapter extends BaseAdapter {

		private Context mcontext;	
		private List<IdeasInfo> list;
		private AsyncImageLoader  asyncImageLoader;
		
		public IdeasAdapter(Context context,
				List<IdeasInfo> interviewlist) {
			// Each adapter creates its own AsyncImageLoader, so the loader is replaced each time
			// onRefresh builds a new adapter.
			mcontext = context;
			list = interviewlist;		
			asyncImageLoader = new AsyncImageLoader();
		}

		/*
		 * 获得行数
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		/*
		 * 根据ID获得对应数据
		 */
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		/*
		 * 获得对应ID
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * 设置每个Item的View界面
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the ViewHolder is
			// attached but never reused. Each call requests its images again.
			final IdeasInfo item = list.get(position);
	        View view = LayoutInflater.from(mcontext).inflate(R.layout.ideas_item, null);
	        ViewHolder holder=new ViewHolder();
			holder.txt_name=(TextView)view.findViewById(R.id.txt_name);
			holder.txt_time=(TextView)view.findViewById(R.id.txt_time);
			holder.txt_content=(TextView)view.findViewById(R.id.txt_content);
			holder.img_interviews=(ImageView)view.findViewById(R.id.img_interviews);
			holder.btn_answer=(Button)view.findViewById(R.id.btn_answer);
			holder.txt_content_a=(TextView)view.findViewById(R.id.txt_content_a);
			holder.txt_name_a=(TextView)view.findViewById(R.id.txt_name_a);
			holder.txt_time_a=(TextView)view.findViewById(R.id.txt_time_a);
			holder.img_interviews_a=(ImageView)view.findViewById(R.id.img_interviews_a);
			holder.img_answer=(ImageView)view.findViewById(R.id.img_answer);
			holder.img_question=(ImageView)view.findViewById(R.id.img_question);
			holder.ll_answer=view.findViewById(R.id.ll_answer);
			/**设置问题信息*/
			view.setTag(holder);
			holder.txt_name.setText(item.getUserName());
			holder.txt_content.setText(item.getComplaintsContent());
			holder.txt_time.setText(item.getCreateDate());	
			holder.btn_answer.setVisibility(View.GONE);
			holder.img_answer.setFocusable(false);// 取消设置ListView的响应
			holder.img_question.setFocusable(false);// 取消设置ListView的响应
			//设置问题头像
			final String PicPath = item.getMinFace();
			if (PicPath != null && !PicPath.equals("")) {		
				final String imgPath = GetPucUrl(PicPath);
				// The URL is stored as the view's tag so the async callback can find the view with
				// lv.findViewWithTag. If no view in the list carries that tag, the loaded image is
				// dropped. With duplicate URLs, only the first match is updated.
				holder.img_interviews.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				// A null result means the image is not cached yet, so a placeholder shows until
				// the callback fires. Only a cached avatar is rounded, with a radius of 15; an
				// image delivered later by the callback is set as is.
				if (cachedImage == null) {
					holder.img_interviews
							.setImageResource(R.drawable.defaultt);					
				} else {
					BitmapDrawable bd = (BitmapDrawable) cachedImage;
					Bitmap btm = bd.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawablee = new BitmapDrawable(imgToRoundCorner.toRoundCorner(btm,15));
					holder.img_interviews.setImageDrawable(drawablee);
				}
			}  
			//设置问题图片
			final String ImagPath = item.getMinImage();
			if (ImagPath != null && !ImagPath.equals("")) {		
				final String imgPath = GetPucUrl(ImagPath);
				// The question picture is shown only when MinImage is non-empty and is set to GONE
				// otherwise.
				holder.img_question.setVisibility(View.VISIBLE);
				holder.img_question.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage == null) {
					holder.img_question
							.setImageResource(R.drawable.addpic);					
				} else {
					holder.img_question.setImageDrawable(cachedImage);
				}     
				//点击问题图片放大
				holder.img_question.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The enlarge action needs a non-empty MaxImage URL. Its URL goes as
						// "ImgPath" and the small picture's bitmap goes as "minImg".
						String MaxImage=item.getMaxImage();
						if(MaxImage!=null&&!"".equals(MaxImage)){
							final String str=GetPucUrl(MaxImage);
							// The small picture is downloaded on a worker thread; a failed download sends no bitmap.
							new Thread() {
								public void run() {
									Drawable cachedImage = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
									final BitmapDrawable bd = (BitmapDrawable) cachedImage;
									mHandler.post(new Runnable() {
										public void run() {
											Bitmap btm=bd == null ? null : bd.getBitmap();
											// This runs on mHandler's thread, so the activity is
											// started from there once the small bitmap (or null)
											// is ready.
											Intent intent_getimg=new Intent(mcontext,PatientServiceMaxImageActivity.class);
											intent_getimg.putExtra("ImgPath", str);
											intent_getimg.putExtra("minImg", btm);
											startActivity(intent_getimg);
										}
									});
								}
							}.start();
						}
					}
				});
			} else {
				holder.img_question.setVisibility(View.GONE);
			}    	
			//设置回复信息
			if(item.getInfo()!=null){
				//设置回复头像
				holder.img_interviews_a.setImageResource(R.drawable.logo1);
				//设置回复姓名
				holder.txt_name_a.setText(item.getInfo().getUserName());
				//设置回复时间
				holder.txt_time_a.setText((item.getInfo().getCreateDate()));
				//设置内容
				holder.txt_content_a.setText(item.getInfo().getComplaintsContent());
				//设置回复图片
				final String ImagPath1 = item.getInfo().getMinImage();
				if (ImagPath1 != null && !ImagPath1.equals("")) {
					final String imgPath = GetPucUrl(ImagPath1);
					holder.img_answer.setVisibility(View.VISIBLE);
					holder.img_answer.setTag(imgPath);
					Drawable cachedImage = asyncImageLoader.loadDrawable(
							mcontext, imgPath, new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									}
								}
							});
					if (cachedImage == null) {
						holder.img_answer.setImageResource(R.drawable.addpic);
					} else {
						holder.img_answer.setImageDrawable(cachedImage);
					}
					holder.img_answer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Same enlarge flow as the question picture, but it uses the reply's
							// MaxImage and MinImage.
							String MaxImage=item.getInfo().getMaxImage();
							if(MaxImage!=null&&!"".equals(MaxImage)){
								final String str=GetPucUrl(MaxImage);
								// The small picture is downloaded on a worker thread; a failed download sends no bitmap.
								new Thread() {
									public void run() {
										Drawable cachedImage = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
										final BitmapDrawable bd = (BitmapDrawable) cachedImage;
										mHandler.post(new Runnable() {
											public void run() {
												Bitmap btm=bd == null ? null : bd.getBitmap();
												Intent intent_getimg=new Intent(mcontext,PatientServiceMaxImageActivity.class);
												intent_getimg.putExtra("ImgPath", str);
												intent_getimg.putExtra("minImg", btm);
												startActivity(intent_getimg);
											}
										});
									}
								}.start();
							}
						}
					});										
				} else {
					holder.img_answer.setVisibility(View.GONE);
				}
			}else {
				holder.ll_answer.setVisibility(View.GONE);
			}
	        return view;
		}
			
	}
	/**ViewHolder用来标记Item*/
	private class ViewHolder{
		/**
		 * Holds the views of one inflated ideas_item row. getView fills it once and sets it as the
		 * row's tag.
		 */
		TextView txt_name;//问题名字
		TextView txt_time;//问题时间
		TextView txt_content;//问题提问	 
		ImageView img_interviews;//问题头像
		Button btn_answer;//回答
		ImageView img_question;//问题图片
		TextView txt_content_a;//回复提问
		TextView txt_name_a;//回复名字
		TextView txt_time_a;//回复时间
		ImageView img_interviews_a;//回复头像
		ImageView img_answer;//回复图片
		View ll_answer;//回复整行
	}
}
