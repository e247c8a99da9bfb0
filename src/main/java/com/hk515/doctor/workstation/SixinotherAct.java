/*
 * Lists the current user's contacts from the server page by page, lets the user search them by
 * name, and forwards the copied text or image from the launching intent as a private letter to the
 * tapped contact. Each fetch goes through getdata on a worker thread. Its rows return to the main
 * thread through runOnUiThread, handlerSearch or mHandler.post, and only there are list, pageIndex
 * and the adapter changed. A row tap stores sendUserId and then asks for confirmation. sentdata
 * then posts the letter on a worker thread, and handler_sent shows the server's message, closing
 * the screen on success.
 */
package com.hk515.doctor.workstation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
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
import com.hk515.common.MyListView;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.DocmainActInfo;
import com.hk515.entity.UserLogin;
import com.hk515.http.HKRestClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SixinotherAct extends BaseActivity implements MyListView.IXListViewListener {
	private Button btn_search;
	public Context context;
	private EditText docgroupedit;
	private Button btn_topleft, btn_topright;
	/**
	 * Set only in the image branch of sentdata when setpic returns a bitmap; otherwise it keeps
	 * its earlier value, null at first.
	 */
	private String SourceStream;
	private String UserID;
	private String searchname = "";
	private MyListView docgrouplist;
	/**
	 * Last page requested; search and refresh reset it to 1 and load-more raises it by one before
	 * fetching, so after two load-mores it is 3.
	 */
	private int pageIndex = 1;
	/**
	 * Backs the current adapter. The first load, search and refresh each replace this reference,
	 * which is why each of them builds a new adapter, while load-more appends to the same object.
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();
	private SimpleDateFormat format;
	private Handler mHandler;
	private DocmainAdapter docmianadapter;
	/**
	 * Read from the "copyString" extra; stringtype 1 sends it as text, and any other value hands
	 * it to setpic to get the image to send.
	 */
	private String sendString;
	private int stringtype;
	/**
	 * Set by the row tap before the confirmation dialog opens, and read later by sentdata on the
	 * worker thread.
	 */
	private int sendUserId;
	private View view_seasons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docgroup_main);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		sendString = intent.getStringExtra("copyString");
		// A missing extra defaults to 1, so the send goes out as text.
		stringtype = intent.getIntExtra("stringtype", 1);

		btn_topleft = (Button) findViewById(R.id.btn_back);
		btn_topright = (Button) findViewById(R.id.btnTopMore);
		btn_search = (Button) findViewById(R.id.btn_search);

		docgroupedit = (EditText) findViewById(R.id.et_search);
		docgrouplist = (MyListView) findViewById(R.id.docgroupmain_list);
		view_seasons = findViewById(R.id.set_linear);

		setText(R.id.btn_back, "返回");
		setClickBackListener(R.id.btn_back);
		setText(R.id.topMenuTitle, "转发私信");
		setGone(R.id.bottom_home);
		setnotsee(R.id.btnTopMore);

		// sentdata parses UserID with Integer.parseInt, so it must be a numeric string, or the
		// send throws and is shown as failed.
		UserID = info.getId();

		view_seasons.setVisibility(View.GONE);

		docgrouplist.setPullLoadEnable(true);
		// The first page is fetched on a worker thread; the list is filled on the main thread
		// before any adapter exists.
		new Thread() {
			@Override
			public void run() {
				final ArrayList<DocmainActInfo> data = getdata(1, searchname);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list = data;
						if (list.isEmpty()) {
							docgrouplist.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// Rule shared with onLoad: fewer than six rows hides the load-more
							// footer, six or more shows it; for example 4 rows hide it and 10 rows
							// show it.
							if (list.size() < 6) {
								docgrouplist.mFooterView.hide();
							} else {
								docgrouplist.mFooterView.show();
							}
							docmianadapter = new DocmainAdapter(SixinotherAct.this, list);
							docgrouplist.setAdapter(docmianadapter);
						}
						// Refresh and load-more callbacks are registered whether or not the
						// first page returned rows.
						docgrouplist.setXListViewListener(SixinotherAct.this);
					}
				});
			}
		}.start();
		// Assigned before the queued first-page runnable can run, because that runnable waits on
		// this same main thread; the listener that leads to mHandler is only registered inside it.
		mHandler = new Handler();
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyword is read here on the main thread; the worker and later refreshes and
				// load-mores reuse it through searchname.
				searchname = docgroupedit.getText().toString();
				new Thread(runnableSearch).start();
			}
		});

		docgrouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DocmainActInfo docactinfolis = (DocmainActInfo) docgrouplist
						.getItemAtPosition(position);
				sendUserId = docactinfolis.getUserID();
				new AlertDialog.Builder(SixinotherAct.this).setTitle("提示")
						.setMessage("确定转发给TA？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The send runs off the main thread, and the dialog is dismissed
								// at once without waiting for the result.
								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										sentdata();
									}
								});
								thread.start();
								dialog.dismiss();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
	}

	/**
	 * Created on the main thread, so finish and the toast run there; a failure leaves the screen
	 * open so another contact can be tried.
	 */
	private Handler handler_sent = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle.getBoolean("isSuccess")) {
				MessShow(bundle.getString("ReturnMessage"));
				finish();
			} else {
				MessShow(bundle.getString("ReturnMessage"));
			}
		}
	};

	/**
	 * Uses the user id from PropertiesManage and URL-encodes the keyword, so "a b" becomes "a+b".
	 * Returns an empty list on a null response, IsSuccess false, empty ReturnData or any
	 * exception, such as a missing key, so callers can call size and addAll on the result.
	 */
	public ArrayList<DocmainActInfo> getdata(int intpage, String keyword) {
		PropertiesManage manage = new PropertiesManage();
		UserLogin info = manage.GetUser();
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();

		HKRestClient client = new HKRestClient();
		try {
			Log.i("getId--", info.getId() + "---");
			String data = client.getString("DoctorCircleServices/GetUserFocusOnEachOtherList?userId=" + info.getId()
					+ "&pageIndex=" + intpage + "&searchName=" + URLEncoder.encode(keyword, "UTF-8"));
			Log.i("data--", data + "---");

			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					JSONArray jsonArray = jObject.getJSONArray("ReturnData");
					if (jsonArray != null && jsonArray.length() > 0) {
						String str = jsonArray.toString();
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

	Runnable runnableSearch = new Runnable() {
		@Override
		public void run() {
			// The new rows go to the handler in obj; arg1 carries their count so the handler can
			// show the empty message.
			ArrayList<DocmainActInfo> data = getdata(1, searchname);
			Message msg = handlerSearch.obtainMessage();
			msg.arg1 = data.size();
			msg.obj = data;
			msg.sendToTarget();
		}
	};

	/**
	 * Built as a field on the main thread, so handleMessage may touch the views and the list.
	 */
	private Handler handlerSearch = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (!list.isEmpty()) {
				list.clear();
			}
			// list now points to a new object, and refresh and load-more continue from page 1 of
			// the search.
			list = (ArrayList<DocmainActInfo>) msg.obj;
			pageIndex = 1;
			if (msg.arg1 == 0) {
				MessShow("没有数据");
			}
			// the search replaced the list, so the adapter must be bound to the new one
			docmianadapter = new DocmainAdapter(SixinotherAct.this, list);
			docgrouplist.setAdapter(docmianadapter);
		}
	};

	/**
	 * Keeps the list it is given rather than a copy, so rows appended to that list appear after
	 * notifyDataSetChanged without rebuilding the adapter.
	 */
	private class DocmainAdapter extends BaseAdapter {
		private Context mcontext;
		private ArrayList<DocmainActInfo> listadapt;
		private AsyncImageLoader asyncImageLoader;

		public DocmainAdapter(Context context,
				ArrayList<DocmainActInfo> listadapter) {
			this.mcontext = context;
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
			final DocmainActInfo docactinfo = listadapt.get(position);
			// On reuse this fresh holder is replaced by the one stored in the recycled row's tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(SixinotherAct.this).inflate(R.layout.docgroup_list, null);
				holder.pic_tou = (ImageView) convertView.findViewById(R.id.docgroup_image);
				holder.txtname = (TextView) convertView.findViewById(R.id.docgroup_name);
				holder.txtdoczc = (TextView) convertView.findViewById(R.id.docgroup_content);
				holder.txtdochos = (TextView) convertView.findViewById(R.id.docgoup_contentlast);
				holder.btn_gz = (Button) convertView.findViewById(R.id.docgroup_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}
			holder.txtname.setText(ToDBC(docactinfo.getUserName()));
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));
			holder.btn_gz.setText("相互关注");

			String PicPath = docactinfo.getPicPath();
			if (PicPath == null || PicPath.equals("")) {
				holder.pic_tou.setImageResource(R.drawable.addpic);
			} else {
				final String imgPath = GetPucUrl(PicPath);
				// The image view is tagged with its URL so the callback can find it. If the row
				// has been reused for another URL by the time the image arrives, findViewWithTag
				// finds no match and the late image is dropped.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag = (ImageView) docgrouplist.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});

				// Null means the image is not cached yet: the placeholder shows until imageLoaded
				// swaps in the drawable.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.addpic);
				} else {
					holder.pic_tou.setImageDrawable(cachedImage);
				}
			}

			return convertView;
		}
	}

	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname;
		TextView txtdoczc;
		TextView txtdochos;
		Button btn_gz;
	}

	@Override
	public void onRefresh() {
		// Fetches on a worker thread after a 2000 ms delay. The list reference is replaced on the
		// main thread, so the adapter is rebuilt and pageIndex restarts at 1.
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
								// The old list object is emptied before the reference moves to the
								// fetched rows.
								list.clear();
								list = data;
								pageIndex = 1;
								docmianadapter = new DocmainAdapter(SixinotherAct.this, list);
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
	 * After 2000 ms pageIndex is raised on the main thread and that page is fetched on a worker;
	 * from page 1 the next request is page 2. The rows are appended to the list the adapter
	 * already holds, and an empty page adds nothing.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
				new Thread() {
					@Override
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(pageIndex, searchname);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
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
	 * Ends both the refresh and the load-more indicators and stamps the current time. The footer
	 * rule uses the total size, so after load-more with 12 rows in all the footer stays visible.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		docgrouplist.stopRefresh();
		docgrouplist.stopLoadMore();
		docgrouplist.setRefreshTime(date);
		if (list.size() == 0) {
			docgrouplist.mFooterView.hide();
		} else if (list.size() < 6) {
			docgrouplist.mFooterView.hide();
		} else {
			docgrouplist.mFooterView.show();
		}
	}

	/**
	 * Runs on a worker thread. A message reaches handler_sent only when res is non-null; an
	 * exception or null response is shown as a failed send.
	 */
	public void sentdata() {
		HKRestClient client = new HKRestClient();
		Message msg = handler_sent.obtainMessage();
		try {
			JSONStringer vehicle;
			// Text branch: sendString is the content and ContentType is 1, with no UploadInfo
			// object.
			if (stringtype == 1) {
				vehicle = new JSONStringer().object().
						key("phonePrivateLetter").object()
						.key("UserID").value(Integer.parseInt(UserID))
						.key("ReceiveUserID").value(sendUserId)
						.key("SendContent").value(sendString)
						.key("ContentType").value(1)
						.key("IsPd").value(1)
						.key("CircleID").value(0)
						.key("PlatformTtype").value(2)
						.key("CircleOrletter").value(1)
						.endObject().endObject();

			} else {
				Log.i("sendString", sendString + "-----");
				// Image branch: the bitmap is PNG-compressed, Base64-encoded into SourceStream and
				// nested under UploadInfo, with empty SendContent and ContentType 2.
				Bitmap bitmap = setpic(sendString);
				if (bitmap != null) {
					ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 20, bStream);
					byte[] bytes = bStream.toByteArray();
					SourceStream = Base64.encodeToString(bytes, Base64.DEFAULT);
				}
				vehicle = new JSONStringer().object().
						key("phonePrivateLetter").object()
						.key("UserID").value(Integer.parseInt(UserID))
						.key("ReceiveUserID").value(sendUserId)
						.key("IsPd").value(1)
						.key("CircleID").value(sendUserId)
						.key("PlatformTtype").value(2)
						.key("CircleOrletter").value(1)
						.key("SendContent").value("")
						.key("ContentType").value(2)
						.key("UploadInfo").object()
						.key("ActionType").value(4)
						.key("FileType").value(1)
						.key("SourceStream").value(SourceStream)
						.key("ExtendName").value(".jpg")
						.endObject()
						.endObject().endObject();
			}
			// Posts to the URL held in the SENT_SIXIN string resource.
			JSONObject res = jsonHelper.postLoading(getResource(R.string.SENT_SIXIN), vehicle.toString());
			Log.i("vehicle", vehicle + "-----");
			Log.i("res", vehicle + "-----");
			// Both a success and a server-side failure reach handler_sent, which shows
			// ReturnMessage either way.
			if (res != null) {
				boolean isSuccess = res.getBoolean("IsSuccess");
				Bundle bundle = new Bundle();
				bundle.putBoolean("isSuccess", isSuccess);
				bundle.putString("ReturnMessage", res.getString("ReturnMessage"));
				msg.setData(bundle);
				msg.sendToTarget();
			} else {
				MessShow("发送失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessShow("发送失败！");
		}
	}
}
