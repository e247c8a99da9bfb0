/*
 * Shows a paged list of items fetched as JSON from the GetProfessionalPride service, with
 * pull-to-refresh, load-more, tap-to-open and long-press deletion. Each network call runs on a
 * plain worker thread, and its result returns to the main thread through handler, mHandler or
 * handler_deleteMsg, which alone touch list and the adapter. The activity and InformationAdapter
 * hold the same list object, so items appended to list appear after notifyDataSetChanged, while a
 * refresh swaps in a new list and a new adapter. A long press records the chosen item and its
 * index, and the context menu's delete item later reads both.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.Information;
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

public class InformationActivity extends BaseActivity implements
		MyListView.IXListViewListener {
	private MyListView lv;
	/**
	 * Loaded rows in display order; the same object is handed to the adapter, so it must only be
	 * changed on the main thread.
	 */
	private List<Information> list;
	private InformationAdapter adapter;
	private ImgToRoundCorner imgToRoundCorner;
	/**
	 * Stays null unless isLogin was true during initControll; it is sent as-is in every request.
	 */
	private String UserID;
	private Handler handler;
	/**
	 * Both handlers are created on the main thread in initControll, so work posted to them runs
	 * there; mHandler also delays refresh and load-more by two seconds.
	 */
	private Handler mHandler;
	private SimpleDateFormat format;
	/**
	 * Last page requested; reset to 1 by onRefresh and raised by onLoadMore before its fetch.
	 */
	private int pageIndex = 1;
	/**
	 * Item and list index captured by the last long press, read later by the delete path.
	 */
	private Information information;

	private final static int CONTEXT_MENU_DEL = 0;
	private final static int CONTEXT_MENU_CANCEL = 1;
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);

		initControll();

		// Registering here lets a long press that the listener below does not consume open the
		// menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		initClickListener();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:
			// Acts on the row remembered by the last long press; only the delete item does
			// anything, and cancel just lets the menu close. The request runs on a worker thread
			// and its result reaches handler_deleteMsg.
			new Thread() {
				@Override
				public void run() {
					deleteMsg(information.getId(), information.getPridedType());
				}
			}.start();
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		// The item ids are the constants that onContextItemSelected switches on.
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除本条资讯");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	private void initControll() {
		this.setText(R.id.topMenuTitle, "专业资讯");
		initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);

		// UserID must be set before the worker thread below builds its first request.
		if (isLogin) {
			UserID = info.getId();
		}
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);

		handler = new Handler();
		// The dialog opened here is dismissed by runnable once page 1 arrives.
		showLoading("提示", "正在加载中！");
		new Thread() {
			@Override
			public void run() {
				super.run();
				// The fetch runs off the main thread; handler.post moves the UI update back onto
				// it.
				list = getInformationList(1);
				handler.post(runnable);
			}
		}.start();

		mHandler = new Handler();
	}

	private void initClickListener() {
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning false leaves the event unconsumed, so the context menu still opens.
				// The stored index is one less than the view position: a press on position 3 marks
				// list entry 2 for removal.
				information = (Information) lv.getItemAtPosition(arg2);
				mPosition = arg2 - 1;
				return false;
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Information information = (Information) lv
						.getItemAtPosition(arg2);
				Intent intent = new Intent(InformationActivity.this,
						InformationDetailActivity.class);
				intent.putExtra("ProfessionalPrideID", information.getId());
				intent.putExtra("ProfessionalPrideType",
						information.getPridedType());
				startActivity(intent);
			}
		});
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// The footer for loading more is shown only when the first page has at least 6 items;
			// with 4 it is hidden. The adapter and the pull listener are attached only when data
			// came back.
			pdDialog.dismiss();
			if (list.size() == 0) {
				lv.mFooterView.hide();
				MessShow("没有数据！");
			} else {
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InformationAdapter(InformationActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InformationActivity.this);
			}
		}
	};

	/**
	 * Posts pridePara with id and type 0 and the given page number, then maps each ReturnData
	 * object to an Information. The result is empty when the reply is missing, IsSuccess is false
	 * or the array is empty. A JSONException stops parsing but keeps the items already added.
	 */
	private List<Information> getInformationList(int pageIndex) {

		List<Information> list = new ArrayList<Information>();
		try {
			boolean IsSuccess = false;
			JSONStringer strJson = new JSONStringer().object().key("pridePara")
					.object().key("UserID").value(UserID)
					.key("ProfessionalPrideID").value(0)
					.key("ProfessionalPrideType").value(0).key("PageIndex")
					.value(pageIndex).endObject().endObject();
			JSONObject res = jsonHelper.postLoading(
					"ProfessionalPrideService/GetProfessionalPride",
					strJson.toString());
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
			}
			if (IsSuccess) {
				JSONArray array = res.getJSONArray("ReturnData");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < arrayLength; i++) {
						JSONObject obj = array.getJSONObject(i);
						Information information = new Information();
						information.setContent(obj.getString("Content"));
						information.setCreateDate(obj.getString("CreateDate"));
						information.setId(obj.getInt("Id"));
						information.setIntegral(obj.getInt("Integral"));
						information.setMinPic(obj.getString("MinPic"));
						information.setPridedType(obj.getInt("PridedType"));
						information.setState(obj.getBoolean("State"));
						information.setTitle(obj.getString("Title"));
						information.setIsObtainState(obj
								.getInt("IsObtainState"));
						list.add(information);
					}
					return list;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Runs on a worker thread and always reports back through handler_deleteMsg, even on failure.
	 * The message defaults to the generic failure text and is replaced only by a non-empty
	 * ReturnMessage from the server.
	 */
	private void deleteMsg(final int ProfessionalPrideID,
			final int ProfessionalPrideType) {
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		IJsonLoading jsonHelper = new JsonLoading();
		try {
			JSONStringer strJson = new JSONStringer().object().key("pridePara")
					.object().key("UserID").value(UserID)
					.key("ProfessionalPrideID").value(ProfessionalPrideID)
					.key("ProfessionalPrideType").value(ProfessionalPrideType)
					.key("PageIndex").value(0).endObject().endObject();
			JSONObject res = jsonHelper
					.postLoading(
							"ProfessionalPrideService/DeleteProfessionalPride",
							strJson.toString());
			if (res != null && !"".equals(res)) {
				IsSuccess = res.getBoolean("IsSuccess");
				String rm = res.getString("ReturnMessage");
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Message msg = handler_deleteMsg.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onRefresh() {
		// 刷新
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						final List<Information> data = getInformationList(1);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new InformationAdapter(InformationActivity.this, list);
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
		// 获取更多数据列表
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The counter is raised on the main thread before the worker reads it. It goes up
				// even when the page comes back empty, so three load-mores after a refresh request
				// page 4.
				pageIndex = pageIndex + 1;
				new Thread() {
					@Override
					public void run() {
						final List<Information> tempList = getInformationList(pageIndex);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The adapter holds this same list, so appending and notifying is
								// enough; no new adapter is needed.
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

	/**
	 * Ends both pull animations and stamps the refresh time. The footer rule matches runnable but
	 * counts every loaded row, so two pages of 3 items show the footer.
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

	/**
	 * Created with the activity on the main thread. On success it removes the row at mPosition
	 * from the shared list; either way it shows the returned message.
	 */
	private Handler handler_deleteMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	private class InformationAdapter extends BaseAdapter {

		private Context mcontext;
		private List<Information> list;
		private AsyncImageLoader asyncImageLoader;

		public InformationAdapter(Context context, List<Information> list) {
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

		/**
		 * Inflates a fresh row on every call. Score, buttons and the "new" badge appear only for
		 * items whose type is 1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Information item = list.get(position);
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.information_listitem, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.txt_score = (TextView) view.findViewById(R.id.txt_score);
			holder.txt_title = (TextView) view.findViewById(R.id.txt_title);
			holder.img_information = (ImageView) view
					.findViewById(R.id.img_information);
			holder.btn_socre = (Button) view.findViewById(R.id.btn_socre);
			holder.btn_socre_access = (Button) view
					.findViewById(R.id.btn_socre_access);
			holder.pao_information = (TextView) view
					.findViewById(R.id.pao_information);
			view.setTag(holder);

			holder.txt_title.setText(item.getTitle());
			holder.txt_content.setText(item.getContent());
			// Non-focusable buttons let a tap on the rest of the row still reach the list's item
			// click listener.
			holder.btn_socre.setFocusable(false);
			holder.btn_socre_access.setFocusable(false);

			if (item.getPridedType() == 1) {
				holder.txt_score.setVisibility(View.VISIBLE);
				holder.txt_score.setText(String.valueOf(item.getIntegral())
						+ "积分");
				// An obtain state of 1 shows the second button instead of the first; both open the
				// same detail screen.
				if (item.getIsObtainState() == 1) {
					holder.btn_socre.setVisibility(View.GONE);
					holder.btn_socre_access.setVisibility(View.VISIBLE);
				} else {
					holder.btn_socre.setVisibility(View.VISIBLE);
					holder.btn_socre_access.setVisibility(View.GONE);
				}
				if (item.isState()) {
					holder.pao_information.setVisibility(View.GONE);
				} else {
					holder.pao_information.setVisibility(View.VISIBLE);
					holder.pao_information.setText("new");
				}
				holder.btn_socre.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(InformationActivity.this,
								InformationDetailActivity.class);
						intent.putExtra("ProfessionalPrideID", item.getId());
						intent.putExtra("ProfessionalPrideType",
								item.getPridedType());
						startActivity(intent);
					}
				});
				holder.btn_socre_access.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(InformationActivity.this,
								InformationDetailActivity.class);
						intent.putExtra("ProfessionalPrideID", item.getId());
						intent.putExtra("ProfessionalPrideType",
								item.getPridedType());
						startActivity(intent);
					}
				});
			} else {
				holder.txt_score.setVisibility(View.GONE);
				holder.btn_socre_access.setVisibility(View.GONE);
				holder.btn_socre.setVisibility(View.GONE);
				holder.pao_information.setVisibility(View.GONE);
			}

			final String PicPath = item.getMinPic();
			if (PicPath != null && !PicPath.equals("")) {
				final String imgPath = GetPucUrl(PicPath);
				// Tagging the view with its URL lets the callback find the row through
				// lv.findViewWithTag. If no view carries that tag any longer, the image is not
				// set.
				holder.img_information.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,
						imgPath, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) lv
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& !"".equals(imageViewByTag))
									imageViewByTag.setImageDrawable(imageDrawable);
							}
						});
				// When the loader returns nothing yet, the placeholder shows until the callback
				// fires. A returned image is cast to BitmapDrawable and given corners of radius
				// 15.
				if (cachedImage == null || "".equals(cachedImage)) {
					holder.img_information.setImageResource(R.drawable.zxload);
				} else {
					BitmapDrawable bd = (BitmapDrawable) cachedImage;
					Bitmap bitmap = bd.getBitmap();
					imgToRoundCorner = new ImgToRoundCorner();
					BitmapDrawable bmapD = new BitmapDrawable(
							imgToRoundCorner.toRoundCorner(bitmap, 15));
					holder.img_information.setImageDrawable(bmapD);
				}
			} else {
				holder.img_information.setImageResource(R.drawable.zxload);
			}
			return view;
		}
	}

	/**
	 * Holds the row widgets looked up in getView and stored as the row view's tag.
	 */
	private class ViewHolder {
		TextView txt_title;
		TextView txt_content;
		ImageView img_information;
		TextView txt_score;
		Button btn_socre;
		Button btn_socre_access;
		TextView pao_information;
	}
}
