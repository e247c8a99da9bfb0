/*
 * Shows a paged, searchable list of users with checkboxes, keeps the ticked users as a selection,
 * and creates a group for them through a JSON POST. Rows come from getdata on worker threads, and
 * results are applied on the main thread through runOnUiThread or mHandler. list_id and list_pic
 * are parallel lists that hold the selection: the row checkboxes add to them and the picture
 * gallery removes from them. selectedCount counts the same selection for the button label. The
 * confirm button joins the current user's id and the selected ids into one string, posts it, and
 * on success opens SixinsentAct with the id the server returns.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.GoodsDetailGalleryAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Implements IXListViewListener so that the list's pull-to-refresh and load-more gestures call
 * onRefresh and onLoadMore.
 */
public class SixincreateAct extends BaseActivity implements MyListView.IXListViewListener {
	
	private EditText edit_search;
	private EditText edit_name;
	private Button btn_sure;
	private Button btn_search;
	private MyListView lv; 
	/**
	 * Search and refresh replace this list, while load-more appends to it in place; the adapter
	 * holds the same object, so appended rows appear after notifyDataSetChanged.
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();// 页面数据
	private DocmainAdapter docmianadapter;//页面适配器
	private Handler mHandler;
	private SimpleDateFormat format;
	/**
	 * Holds the text from the last search, not the live text in the box, so refresh and later
	 * pages keep the same filter.
	 */
	private String searchname = "";
	/**
	 * Pages start at 1. Search and refresh reset it, and each load-more raises it before its
	 * request.
	 */
	private int pageIndex = 1;
	private Gallery gallry_pic;
	private Map map = new HashMap();
	/**
	 * Parallel to list_pic: index i in each list refers to the same user, and gallery position i
	 * shows that user, which the gallery click handler relies on.
	 */
	private List<String> list_id = new ArrayList<String>();
	private List<String> list_pic = new ArrayList<String>();
	private int selectedCount = 0;
	private String sixincreatename;
	private String UserID;
	private String memberIds;
	private GoodsDetailGalleryAdapter adapter;
	/**
	 * Rebuilt as an array copy of list_pic whenever the selection changes, then handed to a new
	 * gallery adapter.
	 */
	private String[] imageUrls;
	private ImgToRoundCorner imgToRoundCorner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixin_create);
		initView();
	}
	public void initView() {
		setClickBackListener(R.id.btn_back);
		
		setnotsee(R.id.btnTopMore);
		setText(R.id.topMenuTitle, "创建私信圈");
		edit_search = (EditText) findViewById(R.id.sixincreat_edit);
		edit_name = (EditText) findViewById(R.id.sixincreat_editname);
		btn_sure=(Button)findViewById(R.id.galary_sure);
		btn_search=(Button)findViewById(R.id.sixincreat_seach);
		gallry_pic=(Gallery)findViewById(R.id.user_gallery);
		lv = (MyListView) findViewById(R.id.sixincreat_list);
		PropertiesManage propertiesmanage = new PropertiesManage();
		UserLogin user = propertiesmanage.GetUser();
		UserID=user.getId();
		// Turns on the load-more gesture.
		lv.setPullLoadEnable(true);
		new Thread() {
			public void run() {
				//获得互相关注的用户列表数据
				final ArrayList<DocmainActInfo> data = getdata(1,searchname);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						//将数据显示出明到页面上
						if (list.isEmpty()) {
							lv.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// A page with fewer than six rows is treated as the last one: five
							// rows hide the load-more footer, six show it.
							if (list.size()< 6) {
								lv.mFooterView.hide();
							} else {
								lv.mFooterView.show();
							}
							docmianadapter = new DocmainAdapter(SixincreateAct.this, list);
							lv.setAdapter(docmianadapter);
						}
						// The listener is attached only after the first result is applied, so
						// refresh and load-more cannot run before list is set.
						lv.setXListViewListener(SixincreateAct.this);
					}
				});
			}
		}.start();
		// Created on the main thread, so the Runnables that onRefresh and onLoadMore post to it
		// run there.
		mHandler = new Handler();
		gallry_pic.setSelection(gallry_pic.getCount()/2); 
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchname = edit_search.getText().toString();
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1,searchname);
						runOnUiThread(new Runnable() {
							public void run() {
								// Empties the previous list object before list is pointed at the
								// new result.
								list.clear();
								list = data;
								// Reset so that the next load-more requests page 2 of this search.
								pageIndex = 1;
								//将数据显示出明到页面上
								docmianadapter = new DocmainAdapter(SixincreateAct.this, list);
								lv.setAdapter(docmianadapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		});
		//按钮监听
		btn_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 sixincreatename=edit_name.getText().toString();
				 if(sixincreatename==null||sixincreatename.equals("")){
					MessShow("请输入私信圈主题名字");
				}else{
					if (list_id.size()==0) {
						MessShow("请至少选择一位用户创建私信圈！");
					} else {
						// Builds memberIds with the current user first and no trailing comma.
						// Example: UserID "7" and list_id ["3","5"] give "7,3," at i=0 and "7,3,5"
						// at the last i. A single id "3" gives "7,3".
						for (int i = 0; i < list_id.size(); i++) {
							if (list_id.size()-i==1) {
								if (list_id.size()==1) {
									memberIds=UserID+","+
										list_id.get(i);
								} else {
									memberIds=memberIds+
									list_id.get(i);
								}
								
							} else {
								if (i==0) {
									memberIds=UserID+","+list_id.get(i)+",";
								} else {
								memberIds=memberIds+list_id.get(i)+",";
								}
								
							}
						}
						new Thread() {
							public void run() {
								new HKRestClient();
								try {
									// Request body: a nested privateLetterCircle object. UserID is
									// sent as an int, so a non-numeric id throws
									// NumberFormatException, which the catch below absorbs.
									JSONStringer vehicle = new JSONStringer().object()
											.key("privateLetterCircle").object()
											.key("UserID").value(Integer.parseInt(UserID)).
											key("PLCircleName").value(sixincreatename).
											key("CircleIds").value(memberIds).
											key("PlatformTtype").value(2).endObject()
											.endObject();
									JSONObject result = jsonHelper.postLoading(
											getResource(R.string.SIXIN_CREATE),
											vehicle.toString());
									Log.i("vehicle", vehicle.toString());
									Log.i("res", result.toString());
									boolean isSuccess = result.getBoolean("IsSuccess");
									if (isSuccess) {
										MessShow(result.getString("ReturnMessage"));
										final Intent intent = new Intent(SixincreateAct.this, SixinsentAct.class);
										// ReturnData is parsed as an int; a non-numeric value
										// throws, and no navigation happens.
										intent.putExtra("sendUserId", Integer.parseInt(result.getString("ReturnData")));
										intent.putExtra("sendName", sixincreatename);		
										intent.putExtra(
												"CircleOrletter",
												0);
										// Starting the activity and calling finish run on the UI
										// thread; finish takes this screen off the back stack.
										runOnUiThread(new Runnable() {
											public void run() {
												startActivity(intent);
												finish();
											}
										});
									} else {
										MessShow(result.getString("ReturnMessage"));
									}
								} catch (Exception e) {
									// Failures are only printed; the user sees no message from
									// this path.
									e.printStackTrace();
								}
							}
						}.start();
						
					}
				
				}
			}
		});
		//输入监听
		edit_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Any edit to the search box shows the search button.
				btn_search.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		//点击头像移除已选用户
		gallry_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The gallery position is the index into both lists, so the same user is removed
				// from each.
				list_pic.remove(arg2);
				list_id.remove(arg2);
				imageUrls = new String[list_pic.size()];
	    		for(int i=0;i<list_pic.size();i++)
	    		{
	    			imageUrls[i]=list_pic.get(i);
	    		}
				adapter = new GoodsDetailGalleryAdapter(
						SixincreateAct.this, imageUrls,gallry_pic);
				gallry_pic.setAdapter(adapter);
				gallry_pic.setSelection(gallry_pic.getCount()/2); 
				selectedCount=selectedCount-1;
				if (selectedCount==0) {
					setText(R.id.galary_sure, "确定");
				} else {
					setText(R.id.galary_sure, "确定("+selectedCount+")");
				}
				
				// Re-setting the adapter rebuilds every row. getView ticks a checkbox only for ids
				// still in list_id, so the removed user's row redraws unchecked.
				lv.setAdapter(docmianadapter);
			}
		});
	}
	/**
	 * Returns an empty list, never null, when the request fails, the response is null, IsSuccess
	 * is false or ReturnData is empty. The request finishes before this method returns, so it is
	 * called on a worker thread.
	 */
	public ArrayList<DocmainActInfo> getdata(int intpage, String searchname) {
		PropertiesManage propertiesmanage = new PropertiesManage();
		UserLogin user = propertiesmanage.GetUser();
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();
		HKRestClient client = new HKRestClient();
		try {
			Log.i("getId--", String.valueOf(user.getId()) + "---");
			// The search term is URL-encoded as UTF-8, so spaces and non-ASCII characters reach
			// the service intact.
			String data = client
					.getString("DoctorCircleServices/GetUserFocusOnEachOtherList?userId="
							+ user.getId()
							+ "&pageIndex="
							+ intpage
							+ "&searchName=" + URLEncoder.encode(searchname, "UTF-8"));
			Log.i("data--", String.valueOf(data) + "---");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					// Gson runs only on a non-empty array, so an empty ReturnData keeps the empty
					// datalist.
					if (jsonArray != null && jsonArray.length() > 0) {
						String jsonString = jsonArray.toString();
						Type listType = new TypeToken<ArrayList<DocmainActInfo>>() {
						}.getType();
						Gson gson = new Gson();
						datalist = gson.fromJson(jsonString, listType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datalist;
	}
	@Override
	public void onRefresh() {
		// Waits 2000 ms before fetching page 1 again, with the current searchname.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1,searchname);
						// Posting to mHandler moves the result back to the main thread before it
						// touches list or the ListView.
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								//将数据显示出明到页面上
								docmianadapter = new DocmainAdapter(SixincreateAct.this, list);
								lv.setAdapter(docmianadapter);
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
				// Incremented on the main thread before the worker reads it. After a search or
				// refresh, the first load-more asks for page 2.
				pageIndex += 1;
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(pageIndex,searchname);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends to the object the adapter holds. An empty page adds
								// nothing, but onLoad still stops the loading indicator.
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
	 * Ends both the refresh and load-more indicators, stamps the current time, and reapplies the
	 * six-row footer rule to the whole list.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else if (list.size() < 6) {
			lv.mFooterView.hide();
		} else {
			lv.mFooterView.show();
		}
	}
	// 页面布局
	static class ViewHolder {
		ImageView pic_tou;// 头像
		TextView txtname;// 姓名
		TextView txtdoczc;// 职称
		TextView txtdochos;// 医院
		CheckBox btn_gz;// 选择按钮
	}
	// 自定义适配器
	private class DocmainAdapter extends BaseAdapter {
		private AsyncImageLoader asyncImageLoader;
		private Context mcontext;
		private ArrayList<DocmainActInfo> listadapt;

		public DocmainAdapter(Context context, ArrayList<DocmainActInfo> listadapter) {
			this.mcontext = context;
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
			final DocmainActInfo docactinfo = listadapt.get(position);
			final ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(SixincreateAct.this).inflate(R.layout.sixin_create_list, null);
			holder.pic_tou = (ImageView) view.findViewById(R.id.createlist_image);
			holder.txtname = (TextView) view.findViewById(R.id.createlist_name);
			holder.txtdoczc = (TextView) view.findViewById(R.id.createlist_content);
			holder.txtdochos = (TextView) view.findViewById(R.id.createlist_contentlast);
			holder.btn_gz = (CheckBox) view.findViewById(R.id.createlist_btn);
			view.setTag(holder);
			holder.txtname.setText(ToDBC(docactinfo.getUserName()));
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));
			String PicPath = docactinfo.getPicPath();
			if (PicPath != null && !PicPath.equals("")) {
				String imgPath = GetPucUrl(PicPath);
				holder.pic_tou.setTag(imgPath);
				// loadDrawable returns a drawable at once or null. Its callback finds the
				// ImageView inside lv by its tag, the image URL, so only a row still showing that
				// URL receives the image; if no such row exists, the image is dropped.
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									// ===图片显示方式
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				// A drawable returned at once gets corners of radius 15. Images delivered later
				// through the callback are set as they are.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {
					BitmapDrawable imageDrawable = (BitmapDrawable) cachedImage;
					Bitmap bitmap = imageDrawable.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable drawable = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.pic_tou.setImageDrawable(drawable);
				}
			} else {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			}
			// Rows are rebuilt on every getView, so the tick is restored from list_id; a new
			// CheckBox starts unchecked.
			if (isHave(list_id, String.valueOf(docactinfo.getUserID()))) {
				holder.btn_gz.setChecked(true);
			}
			
			// A click listener, not a change listener, so the setChecked(true) above does not add
			// the user a second time.
			holder.btn_gz.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// By the time onClick runs, isChecked already holds the state after the tap.
					if (holder.btn_gz.isChecked()) {
						// Both branches add the picture and then the id. Only the non-empty branch
						// recentres the gallery.
						if (list_pic.isEmpty()) {
							list_pic.add(docactinfo.getPicPath());
							imageUrls = new String[list_pic.size()];
		            		for(int i=0;i<list_pic.size();i++)
		            		{
		            			imageUrls[i]=list_pic.get(i);
		            		}
							adapter = new GoodsDetailGalleryAdapter(
									SixincreateAct.this, imageUrls,gallry_pic);
							gallry_pic.setAdapter(adapter);
							// The id is added at the same index as its picture, keeping the two
							// lists aligned.
							list_id.add(String.valueOf(docactinfo.getUserID()));
							
						} else {
							list_pic.add(docactinfo.getPicPath());
							imageUrls = new String[list_pic.size()];
		            		for(int i=0;i<list_pic.size();i++)
		            		{
		            			imageUrls[i]=list_pic.get(i);
		            		}
							adapter = new GoodsDetailGalleryAdapter(
									SixincreateAct.this, imageUrls,gallry_pic);
							gallry_pic.setAdapter(adapter);
							gallry_pic.setSelection(gallry_pic.getCount()/2); 
							list_id.add(String.valueOf(docactinfo.getUserID()));
							
						}
						// selectedCount tracks the number of selected users and is shown on the confirm
						// button, so it must change in step with every add to or removal from
						// list_id.
						selectedCount=selectedCount+1;
						setText(R.id.galary_sure, "确定("+selectedCount+")");
					} else {
						// Unchecking removes this row's id and the picture at the same position,
						// so both lists stay in step.
						list_pic.remove(list_id.indexOf(String.valueOf(docactinfo.getUserID())));
						list_id.remove(String.valueOf(docactinfo.getUserID()));
						// The gallery is rebuilt from the shortened list_pic and then recentred.
						imageUrls = new String[list_pic.size()];
	            		for(int i=0;i<list_pic.size();i++)
	            		{
	            			imageUrls[i]=list_pic.get(i);
	            		}
						adapter = new GoodsDetailGalleryAdapter(
								SixincreateAct.this, imageUrls,gallry_pic);
						gallry_pic.setAdapter(adapter);
						gallry_pic.setSelection(gallry_pic.getCount()/2); 
						selectedCount=selectedCount-1;
						if (selectedCount==0) {
							setText(R.id.galary_sure, "确定");
						} else {
							setText(R.id.galary_sure, "确定("+selectedCount+")");
						}
					
					}

				}
			});
			
			return view;
		}

	}
	
}
