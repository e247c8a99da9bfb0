/*
 * Shows a searchable, paged list of the users returned by the server's mutual-follow service, and
 * each row's button opens SixinsentAct to write a private message to that user. The first load,
 * search, pull-to-refresh and load more all call getdata on a worker thread and then apply the
 * result on the main thread. Those paths share list, pageIndex, searchname and docmianadapter.
 * After each replacement, list and the adapter's list are the same object. The footer (load more)
 * is shown only when at least 6 rows are present.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.DocmainActInfo;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查找医生   页面
 *
 */
public class SixinfindtosxAct extends BaseActivity implements MyListView.IXListViewListener {
	private Button btn_topleft,btn_topright;
	private View view_seasons;
	private SimpleDateFormat format;
	private Handler mHandler;
	private EditText docgroupedit;
	private Button btn_search;
	private MyListView docgrouplist;
	/**
	 * Last submitted search text. Refresh and load more reuse it so that paging stays within the
	 * same search, and the first load sends its empty default.
	 */
	private String searchname = "";
	/**
	 * Page last requested from the server. Search and refresh reset it to 1, and load more
	 * increments it before fetching.
	 */
	private int pageIndex = 1;
	private DocmainAdapter docmianadapter;
	/**
	 * Rows on screen. Because the current adapter wraps this very object, in-place changes such as
	 * addAll in onLoadMore show up after notifyDataSetChanged.
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();
	private ImgToRoundCorner imgToRoundCorner;
	public Context context;

	/**
	 * Id of the signed-in user, passed on to the message screen as the "UserID" extra.
	 */
	private String UserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_main);
		initView();
	}

	private void initView() {
		btn_topleft = (Button) findViewById(R.id.btn_back);
		btn_topright = (Button)findViewById(R.id.btnTopMore);
		btn_search = (Button)findViewById(R.id.btn_search);
		docgroupedit = (EditText)findViewById(R.id.et_search);
		docgrouplist = (MyListView) findViewById(R.id.docgroupmain_list);
		view_seasons = findViewById(R.id.set_linear);
		
		setText(R.id.btn_back, "返回");
		setClickBackListener(R.id.btn_back);
		setText(R.id.topMenuTitle, "发私信");
		initBottomHomeButtonClickListener();
		// 首页按钮颜色变化
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		// 首页更多按钮不显示
		setnotsee(R.id.btnTopMore);
		//获取用户ID
		UserID=info.getId();
		//隐藏该栏
		view_seasons.setVisibility(View.GONE);
		//获取数据,返回ArrayList<DocmainActInfo>
		new Thread() {
			@Override
			public void run() {
				// Only the network call runs on this thread. The result is handed to runOnUiThread
				// because views may be changed only on the main thread.
				final ArrayList<DocmainActInfo> data = getdata(1, searchname);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list = data;
						if (list.isEmpty()) {
							docgrouplist.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// Footer rule used throughout: 4 rows hide the load-more footer, while
							// 10 rows show it.
							if (list.size() < 6) {
								docgrouplist.mFooterView.hide();
							} else {
								docgrouplist.mFooterView.show();
							}
							//新建adapter
							docmianadapter = new DocmainAdapter(SixinfindtosxAct.this, list);
							docgrouplist.setAdapter(docmianadapter);
						}
						// The refresh/load-more listener is registered in both branches, once the
						// first result has been applied.
						docgrouplist.setXListViewListener(SixinfindtosxAct.this);
					}
				});
			}
		}.start();
		// Posts from the worker threads in search, refresh and load more run on the main thread
		// through this handler. The first load above does not use it, since its thread starts
		// before this assignment.
		mHandler = new Handler();
		//搜索按钮点击事件
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The text is captured at click time, so the worker thread searches what was typed
				// when the button was pressed.
				final String edtstr = docgroupedit.getText().toString();
				// This empties the list the current adapter holds before list is pointed at the
				// new result, so that adapter is told.
				list.clear();
				if (docmianadapter != null) {
					docmianadapter.notifyDataSetChanged();
				}
				//记住搜索内容，供刷新和加载更多使用
				searchname = edtstr;
				new Thread() {
					@Override
					public void run() {
						//根据搜索内容重新获取数据集合
						final ArrayList<DocmainActInfo> data = getdata(1, edtstr);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								list = data;
								// Resetting the page means the next load more asks for page 2 of
								// this search.
								pageIndex = 1;
								if (list.isEmpty()) {
									docgrouplist.mFooterView.hide();
									MessShow("没有数据");
								} else {
									if (list.size() < 6) {
										docgrouplist.mFooterView.hide();
									} else {
										docgrouplist.mFooterView.show();
									}
									//重新赋值
									docmianadapter = new DocmainAdapter(SixinfindtosxAct.this,
											list);
									docgrouplist.setAdapter(docmianadapter);
								}
							}
						});
					}
				}.start();
			}
		});
		//监听内容改变
		docgroupedit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 按钮显示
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
		// Row taps do nothing. Messaging starts only from the button inside each row.
		docgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
			}
		});
	}

	/**
	 * 获取数据数据
	 * 
	 * @param intpage
	 * @param searchname2
	 * @return
	 */
	public ArrayList<DocmainActInfo> getdata(int intpage, String searchname2) {
		// The user id is read from PropertiesManage here, not from the activity's info. The method
		// returns an empty list when the response is null, IsSuccess is false, the array is empty,
		// or anything throws.
		PropertiesManage manage = new PropertiesManage();
		UserLogin info = manage.GetUser();
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();
		HKRestClient client = new HKRestClient();
		try {
			Log.i("getId--", info.getId() + "---");
			// The search text is URL-encoded as UTF-8 so spaces and non-ASCII names survive in the
			// query string. For example, page 2 of a search sends pageIndex=2 with the encoded
			// name.
			String data = client.getString("DoctorCircleServices/GetUserFocusOnEachOtherList?userId="
					+ info.getId() + "&pageIndex=" + intpage + "&searchName=" + URLEncoder.encode(searchname2, "UTF-8"));
			Log.i("data--", data + "---");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				Boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess == true) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if(jsonArray!=null&&jsonArray.length()>0){
						String str = jsonArray.toString();
						// The TypeToken keeps the generic element type, so Gson builds each array
						// element as a DocmainActInfo.
						Type listType = new TypeToken<ArrayList<DocmainActInfo>>() {
						}.getType();
						Gson gson = new Gson();
						datalist = gson.fromJson(str, listType);
					}
				}
			}
		} catch (Exception e) {
			// Network errors, malformed JSON or missing keys end here. The caller then gets the
			// empty list, which the screens show as "没有数据" or as no new rows.
			e.printStackTrace();		
		}
		return datalist;
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// The reload waits 2000 ms, fetches on a worker thread and then updates the list on the
		// thread that created mHandler (the main thread, in initView).
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1, searchname);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The old list is emptied before list switches to the fresh page-1
								// result, which the new adapter then wraps.
								list.clear();
								list = data;
								pageIndex = 1;
								docmianadapter = new DocmainAdapter(SixinfindtosxAct.this, list);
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
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The increment happens on the main thread before the worker starts, so the worker
				// reads the new value. After the first load, the first load more fetches page 2.
				pageIndex += 1;
				new Thread() {
					@Override
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(pageIndex,searchname);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// New rows are appended to the same object the adapter holds, so a
								// notify is enough and no new adapter is needed.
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
	 * 停止刷新
	 */
	private void onLoad() {
		// Ends both the refresh and load-more indicators, stamps the current time as the refresh
		// time, and reapplies the footer rule to the final list size.
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());

		docgrouplist.stopRefresh();
		docgrouplist.stopLoadMore();
		docgrouplist.setRefreshTime(date);

		// An empty list and fewer than 6 rows both hide the footer. Only 6 or more show it.
		if (list.size() == 0) {
			docgrouplist.mFooterView.hide();
		} else if (list.size() < 6) {
			docgrouplist.mFooterView.hide();
		} else {
			docgrouplist.mFooterView.show();
		}
	}

	/**
	 * 自定义适配器
	 *
	 */
	private class DocmainAdapter extends BaseAdapter {
		private AsyncImageLoader asyncImageLoader;
		private Context mcontext;
		private ArrayList<DocmainActInfo> listadapt;

		public DocmainAdapter(Context context,
							  ArrayList<DocmainActInfo> listadapter) {
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			listadapt = listadapter;
		}

		@Override
		public int getCount() {
			// The count follows the shared list, so rows appended by onLoadMore are counted after
			// the notify.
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
			// Child views are looked up only when a row is inflated and are stored as the row's
			// tag. A recycled row takes them back from that tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(SixinfindtosxAct.this)
						.inflate(R.layout.docgroup_list, null);
				holder.pic_tou = (ImageView) convertView
						.findViewById(R.id.docgroup_image);
				holder.txtname = (TextView) convertView
						.findViewById(R.id.docgroup_name);
				holder.txtdoczc = (TextView) convertView
						.findViewById(R.id.docgroup_content);
				holder.txtdochos = (TextView) convertView
						.findViewById(R.id.docgoup_contentlast);
				holder.btn_gz = (Button) convertView
						.findViewById(R.id.docgroup_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			//设置医生姓名
			holder.txtname.setText(ToDBC(docactinfo.getUserName()));
			//设置医生类别
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));
			//设置医院名称
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));
			//设置按钮名称
			holder.btn_gz.setText("发私信");
			String PicPath = docactinfo.getPicPath();
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				// The row's image view is tagged with its URL so the load callback can find the
				// view still showing that URL. A recycled row retagged with another URL is not
				// matched by findViewWithTag.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) docgrouplist
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				// A null result means the image is not ready yet, so the placeholder is shown
				// until the callback fills it in. A ready image is drawn with corners rounded at
				// radius 15.
				if (cachedImage == null) {
					// 默认头像
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawableToRound = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.pic_tou.setImageDrawable(drawableToRound);
				}
			} else {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			}
			// The listener is set on every bind so it captures this row's docactinfo, not the user
			// of whichever row previously used the recycled view.
			holder.btn_gz.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//跳转至发送私信页面 并携带相关数据
					Intent intent = new Intent(SixinfindtosxAct.this,
							SixinsentAct.class);
					intent.putExtra("UserID", UserID);
					intent.putExtra("sendUserId", docactinfo.getUserID());
					intent.putExtra("sendName", docactinfo.getUserName());
					// This screen always sends CircleOrletter as 1, along with the target user's
					// id and name.
					intent.putExtra("CircleOrletter", 1);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one row's child views so that getView can reuse them without calling findViewById
	 * again.
	 */
	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname;
		TextView txtdoczc;
		TextView txtdochos;
		Button btn_gz;
	}
}
