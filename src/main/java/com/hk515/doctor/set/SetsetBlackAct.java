/*
 * Shows a paged, searchable list of the logged-in user's blacklisted users and lets each row be
 * removed after a confirmation dialog. Every load goes through getBlackList, which does a blocking
 * JSON request on a worker thread. The UI thread then swaps in the shared list field and a new
 * adapter, and shows the load-more footer only when the list holds at least six rows. Search, a
 * successful removal reported through handler, pull-to-refresh and load-more all reset or extend
 * the same list and pageIndex. mHandler is created in initControll, and the refresh and load-more
 * callbacks post through it.
 */
package com.hk515.doctor.set;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.hk515.entity.BlackInfo;
import com.hk515.http.HKRestClient;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The list's refresh and load-more callbacks reach this class only after a page with rows has
 * loaded, since that is the only point where it registers itself as the listener.
 */
public class SetsetBlackAct extends BaseActivity implements MyListView.IXListViewListener{
	private EditText et_search;
	private Button btn_search;
	private MyListView lv;
	/**
	 * This is the search text sent with every page request. It is empty until the search button
	 * copies the trimmed box text in, and refresh and load-more reuse the last searched value.
	 */
	private String searchName="";
	/**
	 * This is the 1-based page last requested. Load-more increments it before fetching, and a
	 * search or a successful removal resets it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * This row list is shared by all loaders. A full reload replaces it and load-more appends to
	 * it. The adapter keeps the reference it was built with.
	 */
	private List<BlackInfo> list;
	private BlackAdapter adapter; 
	private ImgToRoundCorner imgToRoundCorner;
	
	/**
	 * The user id is set only when logged in. Otherwise it is still null when the requests are
	 * built.
	 */
	private String  UserID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_black);
		initControll();
		initClick();
	}
	
	private void initControll() {
		setText(R.id.topMenuTitle, "黑名单");
		setGone(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		setClickBackListener(R.id.btn_back);
		setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		
		// isLogin and info are inherited from BaseActivity.
		if(isLogin){
			UserID = info.getId();
		}
        et_search = (EditText) findViewById(R.id.et_search);
        btn_search = (Button) findViewById(R.id.btn_search);
        lv = (MyListView) findViewById(R.id.lv);
        lv.setPullLoadEnable(true);
        
		// The first page is fetched off the main thread because getBlackList does network I/O. The
		// result is applied on the UI thread. An empty result only shows a message and leaves
		// adapter null, with no listener attached.
		new Thread() {
			public void run() {
				final List<BlackInfo> data = getBlackList(searchName, 1);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						if (list.size() == 0)
						{
							lv.mFooterView.hide();
							MessShow("没有数据！");
						}else{
							// The footer appears only when the page holds six or more rows. For
							// example, 5 rows hides it and 6 rows shows it.
							if (list.size()<6) {
								lv.mFooterView.hide();
							}else {
								lv.mFooterView.show();
							}
							adapter = new BlackAdapter(SetsetBlackAct.this,list);  
							lv.setAdapter(adapter);  
							lv.setXListViewListener(SetsetBlackAct.this);
						}
					}
				});
			}
		}.start();
		// This handler is created on the main thread, so the refresh and load-more runnables it
		// posts run there.
		mHandler = new Handler();
	}
	
	private void initClick() {
		// Reads the search box, hides the button until the text changes again, clears the visible
		// rows and reloads page 1 for the new term. It returns early while list is still null,
		// before the first load has finished.
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bind();
				btn_search.setVisibility(View.GONE);
				if (list == null|| list.size()< 0) {
					return;
				}
				list.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				new Thread() {
					public void run() {
						final List<BlackInfo> data = getBlackList(searchName, 1);
						runOnUiThread(new Runnable() {
							public void run() {
								list = data;
								pageIndex = 1;
								if (list.size() == 0)
								{
									lv.mFooterView.hide();
									MessShow("没有数据！");
								}else{
									if (list.size()<6) {
										lv.mFooterView.hide();
									}else {
										lv.mFooterView.show();
									}
									adapter = new BlackAdapter(SetsetBlackAct.this,list);  
									lv.setAdapter(adapter);  
									lv.setXListViewListener(SetsetBlackAct.this);
								}
							}
						});
					}
				}.start();
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit makes the search button visible again.
				btn_search.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	private void bind() {
		searchName = et_search.getText().toString().trim();
	}
	/**
	 * Receives RemoveBlack's result on the main thread. On success it shows the server message and
	 * reloads page 1 with the current search text. On failure it only shows the message.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				if (list == null|| list.size()< 0) {
					return;
				}
				// The adapter is notified only when there were rows to clear. With an empty list
				// the adapter may never have been created.
				int count = list.size();
				list.clear();
				if (count > 0) {
					adapter.notifyDataSetChanged();
				}
				new Thread() {
					public void run() {
						final List<BlackInfo> data = getBlackList(searchName, 1);
						runOnUiThread(new Runnable() {
							public void run() {
								list = data;
								pageIndex = 1;
								if (list.size() == 0)
								{
									lv.mFooterView.hide();
									MessShow("没有数据！");
								}else{
									if (list.size()<6) {
										lv.mFooterView.hide();
									}else {
										lv.mFooterView.show();
									}
									adapter = new BlackAdapter(SetsetBlackAct.this,list);  
									lv.setAdapter(adapter);  
									lv.setXListViewListener(SetsetBlackAct.this);
								}
							}
						});
					}
				}.start();
				
			}else {
				MessShow(ReturnMessage);
			}
		}
	};
	/**
	 *列表加载 
	 * @param searchName
	 * @param pageIndex
	 * @return
	 */
	private List<BlackInfo> getBlackList(String searchName, int pageIndex) {
		// This method blocks on the network, so it must run off the main thread. It maps each
		// ReturnData object to a BlackInfo. The result is empty when the response is null or
		// IsSuccess is false. If an object lacks a field, the JSONException ends the loop and the
		// rows parsed before it are still returned.
		boolean IsSuccess = false;
		List<BlackInfo> list = new ArrayList<BlackInfo>();
		
		IJsonLoading jsonHelper = new JsonLoading();
		try {
			JSONObject res = jsonHelper.postLoading("SetupManagementServices/GetBlacklistList", 
					new JSONStringer().object()
					.key("findCondition")
					.object()
					.key("SearchContent").value(searchName)
					.key("PageIndex").value(pageIndex)
					.key("UserId").value(UserID)
					.endObject()
					.endObject().toString());
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				JSONArray array = res.getJSONArray("ReturnData");
				Log.i("array----", String.valueOf(array));
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						
						BlackInfo item = new BlackInfo();
						
						item.setPicPath(obj.getString("PicPath"));
						item.setReName(obj.getString("ReName"));
						item.setTypeName(obj.getString("TypeName"));
						item.setUserID(obj.getInt("UserID"));
						item.setUserName(obj.getString("UserName"));
						item.setSexInfo(obj.getString("SexInfo"));
						item.setAreaName(obj.getString("AreaName"));
						item.setSex(obj.getInt("Sex"));
						
						item.setUserType(obj.getInt("UserType"));
						list.add(item);
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * blackUserId is the user id of the blacklisted row. IsSuccess stays false with the default failure
	 * text when the request or parsing throws, and a message is always posted, so the handler runs
	 * in every case.
	 */
	private void RemoveBlack(int blackUserId) {
		
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		// Both user ids are passed as query parameters on the URL.
		String Url = "DoctorCircleServices/AddOrRemoveBlacklist?userId="
				+ UserID + "&byBlackUserID=" + blackUserId;
		try {
			String str =client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (jObject !=null && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				ReturnMessage = jObject.getString("ReturnMessage");
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		// Posting through handler moves the result onto the main thread, where the list and views
		// may be touched.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * This handler is used only for the delayed list callbacks. It is null until initControll
	 * runs.
	 */
	private Handler mHandler;

	@Override
	public void onRefresh() {
		// Both list callbacks wait 2000 ms, then load on a worker thread and show the rows on the UI
		// thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final List<BlackInfo> data = getBlackList(searchName, 1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new BlackAdapter(SetsetBlackAct.this,list);  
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
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The page counter is advanced on the main thread and copied to page, so the
				// worker requests this call's page. After page 1, the first load-more asks for
				// page 2. An empty page still advances the counter.
				pageIndex += 1;
				final int page = pageIndex;
				new Thread() {
					public void run() {
						final List<BlackInfo> tempList = getBlackList(searchName, page);
						mHandler.post(new Runnable() {
							public void run() {
								// The new rows go into the list the current adapter already holds,
								// so notifying it is enough.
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
	private SimpleDateFormat format;
	/**
	 * Ends both pull animations, stamps the current local time as the refresh time and reapplies
	 * the six-row footer rule to the whole list.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0)
		{
			lv.mFooterView.hide();
		}else{
			if (list.size()<6) {
				lv.mFooterView.hide();
			}else {
				lv.mFooterView.show();
			}
		}
	}
	
	/**
	 * A holder is filled for each row and stored as the view tag.
	 */
	private class ViewHolder {
		private Button btn_question;
		private TextView txt_userName;
		private TextView txt_department;
		private TextView txt_jobTitle;
		private ImageView img_doc;
	}

	private class BlackAdapter extends BaseAdapter {
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;
		private List<BlackInfo> list;
		public BlackAdapter(Context context,List<BlackInfo> list) {
			super();
			this.mcontext = context;
			this.list = list;
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final BlackInfo item = list.get(position);
			// A fresh row view is inflated on every call, and convertView is not reused.
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.set_black_list, null);  
			ViewHolder holder = new ViewHolder();
			holder.txt_jobTitle = (TextView)convertView.findViewById(R.id.txt_jobTitle);
			holder.txt_department = (TextView)convertView.findViewById(R.id.txt_department);
			holder.txt_userName = (TextView)convertView.findViewById(R.id.txt_userName);
			holder.btn_question = (Button)convertView.findViewById(R.id.btn_question);
			holder.img_doc = (ImageView)convertView.findViewById(R.id.img_doc);
			convertView.setTag(holder);
			// UserType 3 rows show the user name, sex info and area. Other rows put ReName in the
			// department slot and TypeName in the title slot. The placeholder image follows the
			// same split: type 3 uses female when Sex is 1 and male otherwise, and other types use
			// defaultt.
			if (item.getUserType() == 3) {
				holder.txt_userName.setText(item.getUserName());
				holder.txt_jobTitle.setText(item.getSexInfo());
				holder.txt_department.setText(item.getAreaName());
			}else {
				holder.txt_department.setText(item.getReName());
				holder.txt_jobTitle.setText(item.getTypeName());
				holder.txt_userName.setText(item.getUserName());
			}
					
			String PicPath = item.getPicPath();
			holder.img_doc.setFocusable(false);
			holder.btn_question.setFocusable(false);
			Drawable cachedImage = null;
			if (PicPath == null || PicPath.equals("")) {
				if (item.getUserType() == 3) {
					if (item.getSex() == 1) {
						
						holder.img_doc.setImageResource(R.drawable.female);
					} else {
						
						holder.img_doc.setImageResource(R.drawable.male);
					}
				}else {
					holder.img_doc.setImageResource(R.drawable.defaultt);
				}
			}else {
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the async callback find the image view showing this row. If no
				// view in the list carries that URL any more, the loaded image is dropped.
				holder.img_doc.setTag(imgPath);
				cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
								
							}
						});
				// A null result means the image is still loading, so the placeholder stays until
				// the callback. That callback sets the loaded drawable as it arrives, while a
				// cached image is cut to rounded corners with radius 15.
				if (cachedImage == null) {
					if (item.getUserType() == 3) {
						
						if (item.getSex() ==1) {
							holder.img_doc.setImageResource(R.drawable.female);
						} else {
							holder.img_doc.setImageResource(R.drawable.male);
						}
					}else {
						
						holder.img_doc.setImageResource(R.drawable.defaultt);
					}
				}else {
					BitmapDrawable bitmapDrawable=(BitmapDrawable) cachedImage;
					Bitmap bitmap=bitmapDrawable.getBitmap();
					imgToRoundCorner= new ImgToRoundCorner();
					BitmapDrawable roundDrawable= new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap,15));
					holder.img_doc.setImageDrawable(roundDrawable);
				}
			}
			
			holder.btn_question.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder =  new AlertDialog.Builder(mcontext)
					.setMessage("确定解除？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								public void run() {
									// The removal runs on a worker thread. item is the final row
									// captured when this view was built, so the id matches the
									// tapped row.
									RemoveBlack(item.getUserID());
								}
							}.start();
							dialog.dismiss();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			return convertView;
		}
	}
}
