/*
 * Shows the doctor's level page. A header is built from the Face, LevelDcr and ScoreSum intent
 * extras plus the doctor's name, and a list of levels is fetched from the server. initView starts
 * a worker thread that calls getdata and then, on the main thread, either reports no data or binds
 * a DengjiAdapter to the MyListView and registers the activity as its listener. The header picture
 * is downloaded separately by setpic on its own thread, so the two loads may finish in either
 * order.
 */
package com.hk515.doctor.set;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.DengjiInfo;
import com.hk515.http.HKRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetjifendengjiAct extends BaseActivity implements
		MyListView.IXListViewListener {
	private String Face, LevelDcr, ScoreSum;
	private ImageView img_pic;
	private ArrayList<DengjiInfo> list = new ArrayList<DengjiInfo>();
	private DengjiAdapter dengjiAdapter;
	private MyListView lv;
	private Handler mHandler;
	private int pageIndex = 1;
	private SimpleDateFormat format;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_jifen_dengji);
		initView();
	}

	public void initView() {
		setText(R.id.btn_back, "返回");
		setText(R.id.topMenuTitle, "我的等级");
		setnotsee(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		Intent intent = getIntent();
		Face = intent.getStringExtra("Face");
		LevelDcr = intent.getStringExtra("LevelDcr");
		ScoreSum = intent.getStringExtra("ScoreSum");
		img_pic = (ImageView) findViewById(R.id.dengji_image);
		setText(R.id.dengji_name, "您好！"+info.getDoctorName());
		setText(R.id.dengji_content, "平台总积分："+ScoreSum);
		setText(R.id.dengji_contentlast, "等级："+LevelDcr);
		// An empty or missing Face shows the default picture at once instead of downloading.
		if (Face != null && Face.equals("") == false) {
			setpic(Face, img_pic);
		} else {
			img_pic.setImageResource(R.drawable.defaultt);
		}

		lv = (MyListView) findViewById(R.id.dengji_mylist);
		lv.setPullLoadEnable(true);
		new Thread() {
			public void run() {
				final ArrayList<DengjiInfo> data = getdata(1);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;

						// When the list is empty the adapter and listener are never set, so the
						// list view stays empty.
						if (list.isEmpty()) {
							lv.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// The footer shows only when at least 6 levels arrived; for example, 5
							// items hide it and 6 show it.
							if (list.size() < 6) {
								lv.mFooterView.hide();
							} else {
								lv.mFooterView.show();
							}
							dengjiAdapter = new DengjiAdapter(SetjifendengjiAct.this, list);
							lv.setAdapter(dengjiAdapter);
							lv.setXListViewListener(SetjifendengjiAct.this);
						}
					}
				});
			}
		}.start();
		mHandler = new Handler();
	}

	/**
	 * Returns the server's level list, parsed by Gson into DengjiInfo objects. A null response,
	 * IsSuccess false, an empty array or any exception leaves the empty list created here.
	 */
	public ArrayList<DengjiInfo> getdata(int intpage) {
		ArrayList<DengjiInfo> listdata = new ArrayList<DengjiInfo>();
		HKRestClient client=new HKRestClient();
		String data;
		try {
			data = client
					.getString("SetupManagementServices/GetScoreLevel");
			// This log runs before the null check, so a null response is logged as "null---".
			Log.i("data--", data + "---");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String jsonString = jsonArray.toString();
						// The anonymous TypeToken subclass keeps the generic ArrayList<DengjiInfo>
						// type that Gson needs to build DengjiInfo items rather than plain maps.
						Type listType = new TypeToken<ArrayList<DengjiInfo>>() {
						}.getType();
						Gson gson = new Gson();
						listdata = gson.fromJson(jsonString, listType);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return listdata;
	}

	/**
	 * Downloads the picture on a worker thread and sets it on the main thread. A download or decode
	 * failure shows the default picture. When GetPucUrl returns null the view is left as it was.
	 */
	private void setpic(String PicPath, final ImageView imageview) {
		if (PicPath != null && PicPath.equals("") == false) {
			final String picurl = GetPucUrl(PicPath);
			if (picurl != null) {
				new Thread() {
					public void run() {
						Bitmap bitmap = null;
						try {

							URL url = new URL(picurl);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							conn.setDoInput(true);
							conn.connect();
							InputStream inputStream = conn.getInputStream();
							// 创建Bitmap，把网络资源图片加载出来
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The bitmap is copied to a final local so the main-thread Runnable can
						// read it. It stays null after a failed connection or when decodeStream
						// cannot decode the data.
						final Bitmap pic = bitmap;
						runOnUiThread(new Runnable() {
							public void run() {
								if (pic != null) {
									imageview.setImageBitmap(pic);
								} else {
									imageview.setImageResource(R.drawable.defaultt);
								}
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {

	}

	/**
	 * 上拉刷新
	 */
	@Override
	public void onLoadMore() {

	}

	/**
	 * Adapter over the fetched list; each row shows a level string and a level description.
	 */
	private class DengjiAdapter extends BaseAdapter {
		private ArrayList<DengjiInfo> listadapt;
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;

		public DengjiAdapter(Context context,
				ArrayList<DengjiInfo> listadapter) {
			mcontext = context;
			asyncImageLoader = new AsyncImageLoader();
			listadapt = listadapter;
		}

		public int getCount() {
			return listadapt.size();
		}

		public Object getItem(int position) {
			return listadapt.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DengjiInfo item = listadapt.get(position);
			// A new holder is made on each call but is replaced by the tagged one when a row view
			// is reused, so the views are looked up only once per inflated row.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(SetjifendengjiAct.this)
						.inflate(R.layout.laiyuan_list, null);
				holder.txt_jifen = (TextView) convertView
						.findViewById(R.id.laiyuanlist_jifen);
				holder.txt_rq = (TextView) convertView
						.findViewById(R.id.laiyuanlist_rq);
				holder.txt_ly = (TextView) convertView
						.findViewById(R.id.laiyuanlist_ly);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txt_jifen.setText(item.getLevelSting());

			holder.txt_ly.setText(item.getLevelDcr());
			return convertView;
		}

	}

	static class ViewHolder {
		TextView txt_jifen;
		TextView txt_rq;
		TextView txt_ly;

	}

}
