/*
 * Fetches the logged-in user's GetUserFocusOnEachOtherList results through getdata, with search,
 * pull-to-refresh and paged load-more. Each fetch runs on a worker thread, and its result is
 * posted back to the main thread through handler or mHandler. There it replaces or extends the
 * shared list field, and a DocmainAdapter is built or notified. pageIndex holds the last page
 * requested and goes back to 1 whenever the list is replaced. The first load, search and onLoad
 * apply the same rule for the load-more footer: it is visible only when at least six rows are
 * held.
 */
package com.hk515.doctor.doctorgroup;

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
 * Shows the list from GetUserFocusOnEachOtherList for the current user, paged and filtered by
 * searchname. Once the first load returns, it is also the list's refresh and load-more listener.
 */
public class DocmainAct extends BaseActivity implements
		MyListView.IXListViewListener {
	private Button btn_topleft, btn_topright, btn_search;
	private EditText docgroupedit;
	public Context context;
	public View view_seasons;
	/**
	 * Sent as searchName with every fetch; it changes only when the search button is pressed, and
	 * refresh and load-more keep using it.
	 */
	public String searchname = "";
	/**
	 * Built on the first non-empty load, on each search and on each refresh; load-more only calls
	 * notifyDataSetChanged on it.
	 */
	private DocmainAdapter docmianadapter;
	private MyListView docgrouplist;
	private ImgToRoundCorner imgToRoundCorner;
	private Handler mHandler;
	private SimpleDateFormat format;
	private Handler handler;
	/**
	 * Last page requested; onLoadMore increments it before its fetch, and search and refresh reset
	 * it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * After the first load, this field is only changed inside runnables posted to the main thread,
	 * so the adapter never sees it change mid-draw.
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_main);
		initView();
		registerForContextMenu(docgrouplist);
	}

	private void initView() {
		setnotsee(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		btn_search = (Button) findViewById(R.id.btn_search);
		docgroupedit = (EditText) findViewById(R.id.et_search);
		docgrouplist = (MyListView) findViewById(R.id.docgroupmain_list);
		view_seasons = findViewById(R.id.set_linear);
		setText(R.id.btnTopMore, "找医生");
		setText(R.id.topMenuTitle, "医生圈");
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnDoctorGroup, R.drawable.ysq0);
		docgrouplist.setPullLoadEnable(true);
		handler = new Handler();
		// The dialog opened here is dismissed by runnable once the first page comes back, empty or
		// not.
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				// Assigned on the worker thread; runnable reads it only after this fetch has
				// returned, because it is posted afterwards.
				list = getdata(1, searchname);
				handler.post(runnable);
			}
		}.start();
		// Refresh and load-more work is posted on this handler, created on the main thread; their
		// fetches run on worker threads that post the results back through it.
		mHandler = new Handler();
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The key is read on the main thread before the worker starts, and stays in effect
				// for later refreshes and load-more pages.
				searchname = docgroupedit.getText().toString();
				// The search runs on a worker thread; the list is replaced on the main thread.
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1, searchname);
						handler.post(new Runnable() {
							public void run() {
								// Clearing the old list before repointing the field also empties
								// whatever the previous adapter still wraps.
								list.clear();
								list = data;
								pageIndex = 1;
								if (list.isEmpty()) {
									docgrouplist.mFooterView.hide();
								} else {
									// Fewer than six rows is treated as one short page, so the
									// footer is hidden: 5 rows hide it, 6 show it.
									if (list.size() < 6) {
										docgrouplist.mFooterView.hide();
									} else {
										docgrouplist.mFooterView.show();
									}
								}
								docmianadapter = new DocmainAdapter(DocmainAct.this, list);
								docgrouplist.setAdapter(docmianadapter);
							}
						});
					}
				}.start();
			}

		});
		docgroupedit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit reveals the search button; nothing in this class hides it again.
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
		view_seasons.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DocmainAct.this,
						DocseasonaAct.class);
				startActivity(intent);
			}
		});
		docgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				DocmainActInfo docactinfolis = (DocmainActInfo) docgrouplist
						.getItemAtPosition(arg2);
				Intent intent = new Intent(DocmainAct.this, DoccenterAct.class);
				intent.putExtra("UserID", docactinfolis.getUserID());
				startActivity(intent);
			}
		});

		btn_topright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DocmainAct.this, FindByDartAct.class);
				startActivity(intent);
			}
		});
	}

	// 获取数据
	public ArrayList<DocmainActInfo> getdata(int intpage, String searchKey) {
		// Blocks on the network, so it is called only from worker threads here. It returns an
		// empty list on a null response, an IsSuccess of false, an empty ReturnData array or any
		// exception; otherwise it returns the Gson-decoded rows.
		PropertiesManage manage = new PropertiesManage();
		UserLogin info = manage.GetUser();
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();
		HKRestClient client = new HKRestClient();
		try {
			Log.i("getId--", info.getId() + "---");
			// searchKey is URL-encoded as UTF-8 so spaces and non-ASCII names survive in the query
			// string.
			String data = client
					.getString("DoctorCircleServices/GetUserFocusOnEachOtherList?"
							+ "userId="
							+ info.getId()
							+ "&pageIndex="
							+ intpage
							+ "&searchName=" + URLEncoder.encode(searchKey, "UTF-8"));
			Log.i("data--", data + "---");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						// The anonymous TypeToken subclass keeps the generic element type, so Gson
						// builds DocmainActInfo objects rather than maps.
						Type listType = new TypeToken<ArrayList<DocmainActInfo>>() {
						}.getType();
						Gson gson = new Gson();
						datalist = gson.fromJson(str, listType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datalist;
	}

	@Override
	public void onRefresh() {// 下拉刷新
		// The fetch starts 2000 ms after the pull and runs on a worker thread.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				new Thread() {
					public void run() {
						// Always page 1 with the current search key, because the result replaces
						// the whole list.
						final ArrayList<DocmainActInfo> data = getdata(1, searchname);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								docmianadapter = new DocmainAdapter(DocmainAct.this, list);
								docgrouplist.setAdapter(docmianadapter);
								// Ends the pull animation and recomputes the footer for the new
								// list size.
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {// 加载更多
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Bumped on the main thread before the worker reads it; after a first page, the
				// first load-more asks for page 2. An empty page still leaves it advanced.
				pageIndex++;
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(pageIndex, searchname);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends to the same list object the adapter wraps, so notifying
								// is enough to redraw; an empty page adds nothing.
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
	 * 诺数据加载全部后，按键不能点击
	 */

	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		// Shared by refresh and load-more, so both animations are stopped whichever one finished.
		docgrouplist.stopRefresh();
		docgrouplist.stopLoadMore();
		docgrouplist.setRefreshTime(date);
		// The footer rule counts every row loaded so far, not just the last page, so once six rows
		// are held it stays visible.
		if (list.size() == 0) {
			docgrouplist.mFooterView.hide();
		} else {
			if (list.size() < 6) {
				docgrouplist.mFooterView.hide();
			} else {
				docgrouplist.mFooterView.show();
			}
		}
	}

	private Runnable runnable = new Runnable() {
		public void run() {
			// Closes the loading dialog opened in initView before anything else, so it goes away
			// even when no rows came back.
			pdDialog.dismiss();
			// With no rows, no adapter is attached and a message is shown instead.
			if (list.isEmpty()) {
				docgrouplist.mFooterView.hide();
				MessShow("没有数据");
			} else {
				if (list.size() < 6) {
					docgrouplist.mFooterView.hide();
				} else {
					docgrouplist.mFooterView.show();
				}
				docmianadapter = new DocmainAdapter(DocmainAct.this, list);
				docgrouplist.setAdapter(docmianadapter);
			}
			// Attached whatever the first load returns, so a pull on an empty circle still refreshes.
			docgrouplist.setXListViewListener(DocmainAct.this);
		}
	};

	/**
	 * Holds a row's views; DocmainAdapter only stores it as the row's tag and never reads it back.
	 */
	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname, txtdoczc, txtdochos;

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen reloads page 1 with the current search key, after the usual
		// 2000 ms delay.
		onRefresh();
	}

	/**
	 * Wraps the list it is given by reference, so changes to that list show once
	 * notifyDataSetChanged is called.
	 */
	private class DocmainAdapter extends BaseAdapter {

		private AsyncImageLoader asyncImageLoader;
		private ArrayList<DocmainActInfo> listadapt;
		private Context mcontext;

		public DocmainAdapter(Context c, ArrayList<DocmainActInfo> listadapter) {
			mcontext = c;
			asyncImageLoader = new AsyncImageLoader();
			this.listadapt = listadapter;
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
			DocmainActInfo docactinfo = listadapt.get(position);
			// Every call inflates a new row and ignores convertView, so rows are never reused.
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(DocmainAct.this).inflate(
					R.layout.docgroup_list, null);
			holder.pic_tou = (ImageView) view
					.findViewById(R.id.docgroup_image);
			holder.txtname = (TextView) view.findViewById(R.id.docgroup_name);
			holder.txtdoczc = (TextView) view
					.findViewById(R.id.docgroup_content);
			holder.txtdochos = (TextView) view
					.findViewById(R.id.docgoup_contentlast);
			Button btngz = (Button) view.findViewById(R.id.docgroup_btn);
			// The row layout's button is hidden here, so this list offers no per-row action.
			btngz.setVisibility(View.GONE);
			view.setTag(holder);

			holder.txtname.setText(ToDBC(docactinfo.getUserName()));// 医生名字
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));// 医生职称
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));// 医院

			/**
			 * 加载图片
			 */
			String PicPath = docactinfo.getPicPath();
			if (PicPath == null || PicPath.equals("")) {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			} else {
				String imgPath = GetPucUrl(PicPath);
				// Tagging the image with its URL lets the async callback find the row still
				// showing it; if that row is gone, findViewWithTag returns null and the image is
				// dropped.
				holder.pic_tou.setTag(imgPath);
				/** 这里是异步加载图片的调用 **/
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

				// Null means no cached copy yet, so the default image shows until imageLoaded
				// replaces it. A cached hit is cast to BitmapDrawable and cut to corners of radius
				// 15, while images that arrive through the callback are set without rounding.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {
					/** 将头像切成圆角 **/
					BitmapDrawable bd = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bd.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable bdround = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.pic_tou.setImageDrawable(bdround);

				}

			}
			return view;
		}

	}
}
