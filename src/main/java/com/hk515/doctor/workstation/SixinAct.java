/*
 * Shows a paged, searchable list of the signed-in user's private-letter conversations and circles,
 * fetched from the server as JSON and decoded with Gson. The first load, search, pull-to-refresh
 * and load-more each run getdata on a worker thread. Each then posts back to the main thread
 * through handler or mHandler, where it replaces or extends the shared list field and builds or
 * notifies an SxmainAdapter over it. The load-more footer is shown only while the list holds six
 * or more rows. Tapping a row opens the conversation screen with that row's id, title and kind,
 * and the two top buttons open the compose and create-circle screens.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.hk515.entity.SiximainInfo;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SixinAct extends BaseActivity implements
		com.hk515.common.MyListView.IXListViewListener {
	/**
	 * Rows the current adapter shows. Search and refresh point this field at a new list, and
	 * load-more appends to it. An adapter keeps the list object it was built with.
	 */
	private ArrayList<SiximainInfo> list = new ArrayList<SiximainInfo>();
	private Button btn_topleft;
	private Button btn_topright;
	private Button btn_search;
	private EditText sixinedit;
	private MyListView sixinlist;
	private SxmainAdapter sxmianadapter;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * Search term reused by refresh and load-more; it stays empty until the first search tap.
	 */
	private String searchname = "";
	/**
	 * 1-based number of the last page requested; search and refresh reset it to 1, load-more
	 * increments it.
	 */
	private int pageindex = 1;
	/**
	 * Created in initView on the main thread before any worker is started, so posts from the first
	 * load, the search and setpic run on the main thread.
	 */
	private Handler handler;

	private SimpleDateFormat format;
	/**
	 * Carries the delayed refresh and load-more work and their main-thread completions.
	 */
	private Handler mHandler;
	/**
	 * Id of the stored login user; getdata parses it as an int, so a non-numeric id makes every
	 * fetch return an empty list.
	 */
	private String UserID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinxin_main);
		initView();
	}

	/**
	 * Binds the views and wires the listeners, then starts the first load of page 1 with an empty
	 * search term behind a loading dialog that showFirstPage dismisses.
	 */
	private void initView() {
		btn_topleft = (Button) this.findViewById(R.id.btn_back);
		btn_topright = (Button) this.findViewById(R.id.btnTopMore);
		btn_search = (Button) this.findViewById(R.id.sixinmain_seach);
		sixinedit = (EditText) this.findViewById(R.id.sixinmain_edit);
		sixinlist = (MyListView) this.findViewById(R.id.sixinmain_list);

		this.setText(R.id.btn_back, "发私信");
		this.setText(R.id.btnTopMore, "创建私信圈");
		this.setText(R.id.topMenuTitle, "私信");
		this.initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		PropertiesManage prtManage = new PropertiesManage();
		UserLogin user = prtManage.GetUser();
		UserID = user.getId();
		sixinedit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit makes the search button visible; nothing in this class hides it again.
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

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read once on the main thread, so the worker searches with exactly
				// what was typed when the button was tapped.
				final String edtstr = sixinedit.getText().toString();
				searchname = edtstr;
				list.clear();
				// The clear above empties the old object, which the old adapter still references,
				// so that adapter is told before the search runs.
				if (sxmianadapter != null) {
					sxmianadapter.notifyDataSetChanged();
				}
				new Thread() {
					@Override
					public void run() {
						final ArrayList<SiximainInfo> data = getdata(edtstr, 1);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// getdata returns a new list, so this replaces the field.
								list = data;
								pageindex = 1;
								if (list.isEmpty()) {
									sixinlist.mFooterView.hide();

									MessShow("没有数据");
								} else {

									// A short result, for example 4 rows, is treated as the last
									// page and the footer is hidden; 6 or more rows show it so
									// page 2 can be requested.
									if (list.size() < 6) {
										sixinlist.mFooterView.hide();
									} else {
										sixinlist.mFooterView.show();

									}
									sxmianadapter = new SxmainAdapter(SixinAct.this, list);
									sixinlist.setAdapter(sxmianadapter);

								}
							}
						});
					}
				}.start();
			}
		});
		btn_topleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SixinAct.this,
						SixinfindtosxAct.class);
				startActivity(intent);

			}
		});
		btn_topright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SixinAct.this,
						SixincreateAct.class);
				startActivity(intent);
			}
		});

		sixinlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The item comes from the list view's adapter at the tapped position, so it
				// matches what the row displays.
				SiximainInfo conversation = (SiximainInfo) sixinlist
						.getItemAtPosition(position);
				Intent intent = new Intent(SixinAct.this,
						SixinsentAct.class);
				intent.putExtra("UserID", UserID);
				intent.putExtra("sendUserId", conversation.getID());
				intent.putExtra("sendName", conversation.getTitleName());
				intent.putExtra("CircleOrletter",
						conversation.getCircleOrletter());

				startActivity(intent);

			}
		});
		// Turns on the load-more footer, whose callbacks reach onLoadMore only after showFirstPage
		// registers this activity as the listener.
		sixinlist.setPullLoadEnable(true);

		handler = new Handler();
		this.showLoading("提示", "正在加载中！");
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Assigned on the worker thread; showFirstPage reads it only after this post, so
				// it sees the fetched list.
				list = getdata(searchname, pageindex);
				handler.post(showFirstPage);
			}
		}.start();

		mHandler = new Handler();

	}

	/**
	 * Posts {"circleparas":{UserID, PrivateletteCircleID:0, SearchName, PageIndex}} to the
	 * SIXINMAIN resource and decodes the "ReturnData" array into SiximainInfo objects. It returns
	 * a new list on every path. A null response, an empty array or any exception, such as a bad
	 * UserID or a missing "ReturnData" key, yields an empty list. It does network I/O, so every
	 * caller here runs it on a worker thread.
	 */
	public ArrayList<SiximainInfo> getdata(String SearchName, int PageIndex) {
		ArrayList<SiximainInfo> listdata = new ArrayList<SiximainInfo>();
		HKRestClient hk = new HKRestClient();
		IJsonLoading jsonHelper = new JsonLoading();
		try {
			JSONStringer vehicle = new JSONStringer().object()
					.key("circleparas").object().key("UserID")
					.value(Integer.parseInt(UserID)).key("PrivateletteCircleID")
					.value(0L).key("SearchName").value(SearchName)
					.key("PageIndex").value(PageIndex).endObject().endObject();
			JSONObject res = jsonHelper.postLoading(
					this.getResource(R.string.SIXINMAIN), vehicle.toString());
			if (res != null) {
				JSONArray jsonArray = res.getJSONArray("ReturnData");
				if (null != jsonArray) {
					if (jsonArray.length() > 0) {
						String str = jsonArray.toString();
						// The anonymous TypeToken subclass keeps the generic type
						// ArrayList<SiximainInfo>, so Gson builds typed elements rather than
						// generic maps.
						Type listType = new TypeToken<ArrayList<SiximainInfo>>() {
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
	 * Main-thread completion of the first load. The refresh and load-more listener is registered
	 * here whether or not that first load returned rows.
	 */
	private Runnable showFirstPage = new Runnable() {
		@Override
		public void run() {
			// Closes the dialog opened in initView before the first page is examined.
			pdDialog.dismiss();
			if (list.isEmpty()) {
				sixinlist.mFooterView.hide();

				MessShow("没有数据");
			} else {

				if (list.size() < 6) {
					sixinlist.mFooterView.hide();
				} else {
					sixinlist.mFooterView.show();

				}
				sxmianadapter = new SxmainAdapter(SixinAct.this, list);
				sixinlist.setAdapter(sxmianadapter);
			}
			sixinlist.setXListViewListener(SixinAct.this);

		}
	};

	/**
	 * Reads the list it was given on each call, so rows appended to that same object appear after
	 * notifyDataSetChanged.
	 */
	private class SxmainAdapter extends BaseAdapter {
		private Context mcontext;
		private ArrayList<SiximainInfo> listadapt;
		private com.hk515.common.AsyncImageLoader asyncImageLoader;

		public SxmainAdapter(Context context, ArrayList<SiximainInfo> listadapter) {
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
			SiximainInfo docactinfo = listadapt.get(position);
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(SixinAct.this).inflate(
					R.layout.sixinmian_list, null);
			holder.pic_tou = (ImageView) view
					.findViewById(R.id.sinxinlist_image);
			holder.txtname = (TextView) view.findViewById(R.id.sixinmain_name);
			holder.txttest = (TextView) view
					.findViewById(R.id.sixinmain_content);
			holder.txtTime = (TextView) view.findViewById(R.id.wb_sx_time);
			holder.pic_sixin = (ImageView) view.findViewById(R.id.img_sixin);
			holder.paopao = (TextView) view.findViewById(R.id.pao_sx);
			view.setTag(holder);

			// A CircleOrletter of 0 marks a circle and prefixes the title with a label; any other
			// value shows the title alone.
			if (docactinfo.getCircleOrletter() == 0) {
				holder.txtname.setText("[私信圈]" + docactinfo.getTitleName());

			} else {
				holder.txtname.setText(docactinfo.getTitleName());
			}

			// ContentType 1 shows text, 2 starts an asynchronous picture download through setpic,
			// and any other value sets a fixed background drawable on the picture view.
			if (docactinfo.getContentType() == 1) {
				holder.txttest.setText(docactinfo.getContent());
			} else if (docactinfo.getContentType() == 2) {
				setpic(docactinfo.getMinPathPic(), holder.pic_sixin);

			} else {
				holder.pic_sixin.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.yinliang3));

			}

			// A count of 0 hides the bubble; otherwise the number is shown as text, so 3 shows
			// "3".
			if (docactinfo.getNotReadCount() == 0) {
				holder.paopao.setVisibility(View.INVISIBLE);
			} else {
				holder.paopao.setText(docactinfo.getNotReadCount() + "");
			}

			holder.txtTime.setText(docactinfo.getCreateDate());
			String PicPath = docactinfo.getFace();
			if (PicPath == null || PicPath.equals("")) {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			} else {
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the load callback find the view that still shows this URL. If
				// that view is gone, findViewWithTag returns null and the picture is dropped.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) sixinlist
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});

				// loadDrawable returns a cached drawable at once, or null while the download runs.
				// Cached images are rounded with radius 15, while images delivered by the callback
				// are set without rounding.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {

					BitmapDrawable bd = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bd.getBitmap();

					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable roundDrawable = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(
									bitmap, 15));
					holder.pic_tou.setImageDrawable(roundDrawable);
				}

			}

			return view;
		}
	}

	/**
	 * Plain holder of one row's views, attached as the row's tag.
	 */
	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname;
		TextView txttest;
		TextView txtTime;
		ImageView pic_sixin;
		TextView paopao;
	}

	// Downloads the picture on a worker thread and shows it in the given view on the main thread.
	private void setpic(String PicPath, final ImageView imageview) {
		// A null or empty path starts no download and leaves the view as inflated.
		if (PicPath == null || PicPath.equals("")) {

		} else {
			final String picurl = GetPucUrl(PicPath);
			if (picurl != null) {
				new Thread() {
					@Override
					public void run() {
						Bitmap bitmap = null;
						try {
							URL url = new URL(picurl);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream is = conn.getInputStream();
							bitmap = BitmapFactory.decodeStream(is);
							is.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Copied to a final local so the posted Runnable can read it.
						final Bitmap shown = bitmap;
						// A failed download or decode leaves bitmap null, so nothing is posted and
						// the view is unchanged.
						if (null != bitmap) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageview.setImageBitmap(shown);
								}
							});
						}
					}
				}.start();
			}
		}
	}

	@Override
	public void onRefresh() {
		// 2000 ms later a worker thread reloads page 1 with the current search term; the list and
		// the adapter are replaced on mHandler's (main) thread.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				new Thread() {
					@Override
					public void run() {
						final ArrayList<SiximainInfo> data = getdata(searchname, 1);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Empties the list object the current adapter holds just before
								// the field moves to the new data and a new adapter replaces the
								// old one.
								list.clear();
								list = data;
								pageindex = 1;
								sxmianadapter = new SxmainAdapter(SixinAct.this, list);
								sixinlist.setAdapter(sxmianadapter);
								// Stops the pull header and applies the six-row footer rule to the
								// new list.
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
		// Uses the same 2000 ms delay as refresh before the next page is requested.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// The index advances before the fetch, so an empty or failed page still moves it
				// forward. The fetch runs on a worker thread; the rows are appended on the main
				// thread.
				pageindex++;
				new Thread() {
					@Override
					public void run() {
						// Reads pageindex after the increment above, so the first load-more after
						// a refresh asks for page 2.
						final ArrayList<SiximainInfo> tempList = getdata(searchname, pageindex);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The current adapter was built over this same list object, so
								// notifying it shows the appended rows.
								list.addAll(tempList);
								sxmianadapter.notifyDataSetChanged();
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}

	/**
	 * Stops both the refresh header and the load-more footer and stamps the current time as the
	 * refresh time. It then applies the footer rule: 0 to 5 rows hide the footer, and 6 or more
	 * show it.
	 */
	private void onLoad() {

		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		String str = format.format(curDate);
		sixinlist.stopRefresh();
		sixinlist.stopLoadMore();
		sixinlist.setRefreshTime(str);
		if (list.size() == 0) {
			sixinlist.mFooterView.hide();
		} else if (list.size() < 6) {
			sixinlist.mFooterView.hide();
		} else {
			sixinlist.mFooterView.show();

		}

	}

	/**
	 * On return to this screen, reloads page 1 with the current search term through the delayed
	 * refresh path.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		onRefresh();
	}

}
