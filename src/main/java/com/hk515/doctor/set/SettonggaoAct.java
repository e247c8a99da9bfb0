/*
 * Shows a paged list of notices fetched from the server, with actions to open a notice, mark it
 * read, clear all notices, pull to refresh and load more. initView starts a worker thread that
 * fetches page 1 through getdata, then on the UI thread installs a TonggaoAdapter over the list
 * field. Refresh and load-more are posted to mHandler with a 2000 ms delay, fetch on a worker
 * thread and post the result back. Clear-all runs deleteData on a worker thread, which reports to
 * handler; on success the handler empties the list and runs initView again. The adapter and
 * onLoad's footer rule both read the list field, so each time it is replaced a new adapter must be
 * set.
 */
package com.hk515.doctor.set;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.MyListView;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.TonggaoInfo;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 通告管理
 */
public class SettonggaoAct extends BaseActivity implements MyListView.IXListViewListener {

	private Button btn_back;
	private Button btn_topleft;
	private Button btn_topright;
	private TonggaoAdapter tgdapter;
	/**
	 * initView and onRefresh replace this list, and onLoadMore appends to it; the adapter keeps
	 * its own reference, so after a replacement it still shows the old object.
	 */
	private ArrayList<TonggaoInfo> list = new ArrayList<TonggaoInfo>();
	private MyListView lv;
	/**
	 * Last page loaded; onRefresh resets it to 1 and onLoadMore raises it before fetching.
	 */
	private int pageIndex = 1;
	/**
	 * Set by the item click listener before the markRead thread starts.
	 */
	private int NoticeID;
	SimpleDateFormat format;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_tonggao);

		initView();

	}

	private void initView() {

		setText(R.id.btn_back, "返回");
		setText(R.id.btnTopMore, "清空");
		setText(R.id.topMenuTitle, "通告");

		lv = (MyListView) findViewById(R.id.tonggao_list);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		this.initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		lv.setPullLoadEnable(true);

		// The fetch runs off the main thread because it does network I/O; UI changes are posted
		// back with runOnUiThread.
		new Thread() {
			public void run() {
				final ArrayList<TonggaoInfo> data = getdata(1);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						if (list.isEmpty()) {
							lv.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// Footer rule: fewer than 6 rows hides load-more, e.g. 4 rows hides it
							// and 6 shows it. The pull listener is attached only when page 1 has
							// rows.
							if (list.size() < 6) {
								lv.mFooterView.hide();
							} else {
								lv.mFooterView.show();
							}
							tgdapter = new TonggaoAdapter(SettonggaoAct.this, list);
							lv.setAdapter(tgdapter);
							lv.setXListViewListener(SettonggaoAct.this);
						}
					}
				});
			}
		}.start();
		// Created on the main thread (initView runs from onCreate or from handler), so its posted
		// runnables touch views safely.
		mHandler = new Handler();
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettonggaoAct.this, SetmainAct.class);
				startActivity(intent);
				finish();

			}
		});

		btn_topright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The loading dialog is dismissed in handler once deleteData reports back.
				showLoading("请稍候", " ");
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						deleteData();
					}
				});
				thread.start();

			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				TonggaoInfo notice = (TonggaoInfo) lv
						.getItemAtPosition(arg2);
				// markRead() reads NoticeID from this field, so the field must be set before that
				// call.
				NoticeID = notice.getNoticeID();
				// mark the notice as read on the server if it is still unread
				if (notice.getState() != 1) {
					new Thread() {
						public void run() {
							markRead();
						}
					}.start();
				}

				// SettonggaoallAct reads these four extras by the same keys.
				Intent intent = new Intent(SettonggaoAct.this,
						SettonggaoallAct.class);
				intent.putExtra("Content", notice.getContent());
				intent.putExtra("NoticeID", notice.getNoticeID());
				intent.putExtra("NoticeName", notice.getNoticeName());
				intent.putExtra("SendTime", notice.getSendTime());

				startActivity(intent);

			}
		});

	}

	/**
	 * Runs on the main thread and receives deleteData's result. On success it empties the list and
	 * sets an empty adapter, then calls initView, which re-fetches page 1 and re-registers every
	 * listener.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");

			if (IsSuccess) {
				MessShow(ReturnMessage);
				list.clear();
				tgdapter = new TonggaoAdapter(SettonggaoAct.this, list);
				lv.setAdapter(tgdapter);
				initView();
			}else{
				MessShow(ReturnMessage);
			}

		}
	};

	/**
	 * Sends the fixed query noticeId=1&type=2, while the detail screen sends one notice's id with
	 * type=1. IsSuccess starts false with a failure message, and the server's ReturnMessage is
	 * used only when it reports success. Any exception (network, null response, bad JSON) keeps
	 * these defaults.
	 */
	public void deleteData() {

		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";

		HKRestClient client = new HKRestClient();
		try {

			String data = client
					.getString("SetupManagementServices/DeleteNoticeInfoByUserID?noticeId=1&type=2");
			Log.i("data", data.toString());
			JSONObject jsonObject = new JSONObject(data);
			IsSuccess = jsonObject.getBoolean("IsSuccess");

			if (IsSuccess) {
				ReturnMessage = jsonObject.getString("ReturnMessage");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		// A message is always sent, even after an exception, so the loading dialog is always
		// dismissed.
		msg.sendToTarget();

	}

	/**
	 * Started on a worker thread as the detail screen opens. Any failure is only printed, and the
	 * caller carries on regardless.
	 */
	public void markRead() {

		HKRestClient client = new HKRestClient();
		try {

			// NoticeID is read from the field when this request is built, not when the thread was
			// started.
			String data = client
					.getString("SetupManagementServices/UpdateNoticeInfoState?noticeId="
							+ NoticeID);
			Log.i("data", data.toString());

			JSONObject json = new JSONObject(data);
			boolean isSuccess = json.getBoolean("IsSuccess");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns an empty list when the response is null, IsSuccess is false, ReturnData is empty or
	 * anything throws. Otherwise Gson maps the ReturnData array into TonggaoInfo objects.
	 */
	public ArrayList<TonggaoInfo> getdata(int intpage) {
		ArrayList<TonggaoInfo> listdata = new ArrayList<TonggaoInfo>();
		PropertiesManage doctorid = new PropertiesManage();
		HKRestClient client = new HKRestClient();
		try {
			String data = client
					.getString("SetupManagementServices/GetNoticeInfo?pageIndex="
							+ intpage);
			Log.i("data--", data + "---");
			if (data != null) {

				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");

				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					Log.i("jsonArray----", "------" + jsonArray.toString());
					// A missing ReturnData makes getJSONArray throw, which is caught below and
					// yields the empty list.
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
						Type listType = new TypeToken<ArrayList<TonggaoInfo>>() {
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

	@Override
	public void onRefresh() {

		// Runs after 2000 ms: the fetch on a worker thread, the rest on the main thread. The list
		// field is replaced with a new list, so a new adapter is needed, because the old one still
		// holds the old list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<TonggaoInfo> data = getdata(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								// clear() empties the list the old adapter still holds; the new
								// page then becomes the list and gets its own adapter.
								list = data;
								pageIndex = 1;
								tgdapter = new TonggaoAdapter(SettonggaoAct.this, list);
								lv.setAdapter(tgdapter);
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
				// Copied into page so the worker thread uses this value. The index advances even
				// if that page comes back empty.
				pageIndex = pageIndex + 1;
				final int page = pageIndex;
				new Thread() {
					public void run() {
						final ArrayList<TonggaoInfo> TempList = getdata(page);
						mHandler.post(new Runnable() {
							public void run() {
								// Appends to the same list object the adapter holds, so
								// notifyDataSetChanged is enough here.
								list.addAll(TempList);
								tgdapter.notifyDataSetChanged();

								onLoad();
							}
						});
					}
				}.start();

			}
		}, 2000);

	}

	/**
	 * Stops both the refresh and the load-more indicators and stamps the refresh time. The footer
	 * hides when the list is empty or has fewer than 6 rows, e.g. 12 rows shows it.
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

	@Override
	protected void onRestart() {
		super.onRestart();

		onRefresh();
		this.initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
	}

	/**
	 * Stored as the row's tag, but getView inflates a new row on every call and never reads the
	 * tag.
	 */
	static class ViewHolder {

		TextView pic_new;
		TextView txtname;
		TextView txttest;
		TextView txtTime;
	}

	/**
	 * Reads directly from the list it was given, so it reflects appends to that object but not
	 * replacement of the field.
	 */
	private class TonggaoAdapter extends BaseAdapter {
		private Context mcontext;
		private ArrayList<TonggaoInfo> listadapt;
		private AsyncImageLoader asyncImageLoader;

		public TonggaoAdapter(Context context,
				ArrayList<TonggaoInfo> listadapter) {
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

			TonggaoInfo item = listadapt.get(position);
			ViewHolder holder = new ViewHolder();
			// 获得当前的item
			convertView = LayoutInflater.from(SettonggaoAct.this).inflate(
					R.layout.set_tonggao_list, null);
			holder.pic_new = (TextView) convertView
					.findViewById(R.id.tonggao_paopao);
			holder.txtname = (TextView) convertView
					.findViewById(R.id.tonggao_txtname);
			holder.txttest = (TextView) convertView
					.findViewById(R.id.tonggao_txtcontent);
			holder.txtTime = (TextView) convertView
					.findViewById(R.id.tonggao_time);
			convertView.setTag(holder);
			holder.txtname.setText(item.getNoticeName());
			holder.txtTime.setText(item.getSendTime());
			holder.txttest.setText(item.getContent());
			// State 1 hides the new-notice marker; any other state leaves it as the layout sets
			// it.
			if (item.getState() == 1) {
				holder.pic_new.setVisibility(View.GONE);
			}

			return convertView;

		}

	}

}
