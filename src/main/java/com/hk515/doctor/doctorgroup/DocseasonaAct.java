/*
 * Shows the invitations that GetInviteDoctors returns for the logged-in user, with pull-to-refresh
 * and paged load-more. A top button clears them all through EmptyInviteDoctors, and a button on
 * each row follows that inviter through AddAttention. initView reads the user id once into UserID,
 * and every request sends it. Fetches run on worker threads, and their results return to the main
 * thread through runOnUiThread or mHandler, where they replace, extend or shrink the shared list.
 * Refresh and load-more can fire only after the first page arrives, and onRestart reloads page 1.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Context;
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
import com.hk515.common.ErrorLog;
import com.hk515.common.MyListView;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.DocseasonsActInfo;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocseasonaAct extends BaseActivity implements
		MyListView.IXListViewListener {
	/**
	 * The adapter wraps this same list object, so each clear, addAll or remove is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<DocseasonsActInfo> list = new ArrayList<DocseasonsActInfo>();
	private Button btn_topleft, btn_topright;
	private DocseasonsAdapter docseasonsadapter;
	private MyListView docseasonslist;
	public Context context;
	/**
	 * Id of the logged-in user, read once in initView and sent as userId with every request.
	 */
	private String UserID;
	private Handler mHandler;
	private SimpleDateFormat format;
	/**
	 * Last page requested; onLoadMore increments it before fetching, and refresh resets it to 1.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_seasons);
		initView();
	}

	private void initView() {
		btn_topleft = (Button) findViewById(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		docseasonslist = (MyListView) findViewById(R.id.docgroupseasons_list);
		setClickBackListener(R.id.btn_back);
		setText(R.id.btn_back, "返回");
		setText(R.id.btnTopMore, "清空");
		setText(R.id.topMenuTitle, "TA邀请我加关注");
		PropertiesManage manage = new PropertiesManage();
		UserLogin info = manage.GetUser();
		// info is dereferenced without a check, so a logged-in user must exist when this screen
		// opens.
		UserID = info.getId();
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnDoctorGroup, R.drawable.ysq0);
		btn_topright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no rows, pressing the clear button sends no request.
				if (list.size() == 0) {

				} else {
					// The request runs on a worker thread; the rows are dropped on the main thread.
					new Thread() {
						public void run() {
							HKRestClient client = new HKRestClient();
							try {
								// Clears every invitation on the server; the local list is emptied
								// only when IsSuccess is true, and otherwise it is left as it was.
								String data = client
										.getString("DoctorCircleServices/EmptyInviteDoctors?"
												+ "userId=" + UserID);
								if (data != null) {
									JSONObject jObject = new JSONObject(data);
									boolean isSuccess = jObject
											.getBoolean("IsSuccess");
									if (isSuccess) {
										mHandler.post(new Runnable() {
											public void run() {
												// A non-empty list has always come with an adapter
												// from the first load or a refresh, so the adapter
												// is set here.
												list.clear();
												docseasonsadapter.notifyDataSetChanged();
												MessShow("清空成功");
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		});

		docseasonslist.setPullLoadEnable(true);
		// The first page is fetched on a worker thread and shown on the main thread. mHandler is
		// assigned at the end and is only needed later, by refresh, load-more and the buttons.
		new Thread() {
			public void run() {
				// Assigned on the worker thread; the runnable below reads it only after this fetch
				// has returned.
				list = getdata(1);
				runOnUiThread(new Runnable() {
					public void run() {
						if (list.isEmpty()) {
							docseasonslist.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// Fewer than six rows counts as one short page, so the footer is
							// hidden: 5 rows hide it, 6 show it.
							if (list.size() < 6) {
								docseasonslist.mFooterView.hide();
							} else {
								docseasonslist.mFooterView.show();
							}
							docseasonsadapter = new DocseasonsAdapter(DocseasonaAct.this, list);
							docseasonslist.setAdapter(docseasonsadapter);
						}
						// Attached whatever the first page holds, so a pull on an empty list still refreshes.
						docseasonslist.setXListViewListener(DocseasonaAct.this);
					}
				});
			}
		}.start();
		mHandler = new Handler();
	}

	// 获取数据
	public ArrayList<DocseasonsActInfo> getdata(int intpage) {
		ArrayList<DocseasonsActInfo> datalist = new ArrayList<DocseasonsActInfo>();
		HKRestClient client = new HKRestClient();
		try {
			// Same parsing as the other list, but with no search key: it returns an empty list on
			// a null response, an IsSuccess of false, an empty ReturnData array or any exception.
			// It blocks, so it is called only from worker threads.
			String data = client.getString("DoctorCircleServices/GetInviteDoctors?"
					+ "userId=" + UserID + "&pageIndex=" + intpage);
			Log.i("data", data + "------");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						Type listType = new TypeToken<ArrayList<DocseasonsActInfo>>() {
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
	public void onRefresh() {
		// The fetch starts 2000 ms after the pull and runs on a worker thread.
		mHandler.postDelayed(new Runnable() {
			// 下拉刷新
			@Override
			public void run() {
				new Thread() {
					public void run() {
						// Page 1 replaces the list, and pageIndex is reset so the next load-more
						// asks for page 2.
						final ArrayList<DocseasonsActInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								docseasonsadapter = new DocseasonsAdapter(DocseasonaAct.this,
										list);
								docseasonslist.setAdapter(docseasonsadapter);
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
			// 加载更多
			@Override
			public void run() {
				// Incremented on the main thread before the worker reads it; an empty page still
				// leaves it advanced.
				pageIndex++;
				new Thread() {
					public void run() {
						final ArrayList<DocseasonsActInfo> tempList = getdata(pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends to the list the adapter already wraps, so notifying is
								// enough to redraw.
								list.addAll(tempList);
								docseasonsadapter.notifyDataSetChanged();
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
		// Shared by refresh and load-more, so both animations are stopped and the current time is
		// stamped.
		docseasonslist.stopRefresh();
		docseasonslist.stopLoadMore();
		docseasonslist.setRefreshTime(date);
		// The footer is shown only for six or more rows, counted over all pages loaded so far.
		if (list.size() == 0) {
			docseasonslist.mFooterView.hide();
		} else {
			if (list.size() < 6) {
				docseasonslist.mFooterView.hide();
			} else {
				docseasonslist.mFooterView.show();
			}
		}
	}

	/**
	 * Keeps a row's views on its tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname, txtdoczc;
		Button btngz;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen reloads page 1 after the 2000 ms delay.
		onRefresh();
	}

	private class DocseasonsAdapter extends BaseAdapter {

		private AsyncImageLoader asyncImageLoader;
		private ArrayList<DocseasonsActInfo> listadapt;
		private Context mcontext;

		public DocseasonsAdapter(Context c,
				ArrayList<DocseasonsActInfo> listadapter) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DocseasonsActInfo docactinfo = listadapt.get(position);
			final ViewHolder holder;
			// A layout and holder are created only when convertView is null; otherwise the holder
			// is read back from the recycled row's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(DocseasonaAct.this).inflate(
						R.layout.docgroup_list, null);
				holder = new ViewHolder();
				holder.pic_tou = (ImageView) convertView
						.findViewById(R.id.docgroup_image);
				holder.txtname = (TextView) convertView
						.findViewById(R.id.docgroup_name);
				holder.txtdoczc = (TextView) convertView
						.findViewById(R.id.docgroup_content);
				holder.btngz = (Button) convertView
						.findViewById(R.id.docgroup_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txtname.setText(ToDBC(docactinfo.getUserName()));// 医生名字
			holder.txtdoczc.setText(ToDBC(docactinfo.getInviteContent()));// 邀请内容

			String PicPath = docactinfo.getPicPath();
			// Text, image and listener are all set on every call, since a recycled row may still
			// show another invitation.
			holder.btngz.setText("加关注");
			if (PicPath == null || PicPath.equals("")) {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			} else {
				String imgPath = GetPucUrl(PicPath);
				// The URL tag lets the async callback find the row still showing this image;
				// unlike the main list, images here are never rounded.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {

								ImageView imageViewByTag = (ImageView) docseasonslist
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});

				// Null means not cached yet, so the default image stays until the callback sets
				// the loaded drawable.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {
					holder.pic_tou.setImageDrawable(cachedImage);
				}
			}

			// Each bind replaces the previous listener, so the click uses the position and item
			// captured in this call.
			holder.btngz.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The request runs on a worker thread; the row is removed on the main thread.
					new Thread() {
						public void run() {
							try {
								HKRestClient client = new HKRestClient();
								String data = client.getString("DoctorCircleServices/AddAttention?"
										+ "userId="
										+ UserID
										+ "&wasUserId="
										+ docactinfo.getUserID());
								if (data != null) {
									JSONObject jObject = new JSONObject(data);
									boolean isSuccess = jObject
											.getBoolean("IsSuccess");
									if (isSuccess) {
										mHandler.post(new Runnable() {
											public void run() {
												MessShow("关注成功");
												// Removes the row at the position captured when it
												// was bound, then notifies so the list redraws
												// without it.
												list.remove(position);
												docseasonsadapter.notifyDataSetChanged();
											}
										});
									} else {
										// When IsSuccess is false, the server's ReturnMessage is
										// shown; a null response shows a fixed failure message
										// instead.
										String msg = jObject.getString("ReturnMessage");
										MessShow(msg);
									}
								} else {
									MessShow("关注失败");
								}
							} catch (Exception e) {
								// Request and parsing exceptions go to ErrorLog.W rather than
								// printStackTrace as elsewhere in this class.
								ErrorLog.W("IndexActivity", e);
							}
						}
					}.start();
				}
			});
			return convertView;
		}
	}
}
