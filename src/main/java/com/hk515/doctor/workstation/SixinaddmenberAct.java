/*
 * Lets the user pick people from a paged, searchable server list and add them as members of the
 * circle named by the "circleId" intent extra. getdata fetches one page by a blocking call on
 * worker threads, and each result is applied on the UI thread, either through runOnUiThread or
 * through mHandler. It is shown by DocmainAdapter over the shared `list` field. Checking a row
 * appends that user's id and picture path to the parallel lists list_id and list_pic and rebuilds
 * the gallery of chosen pictures. Tapping a gallery picture removes the entry at that position.
 * The confirm button joins the current user id with the chosen ids and sends them to the
 * AddCircleMember service, closing the screen on success.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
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

public class SixinaddmenberAct extends BaseActivity implements MyListView.IXListViewListener {
	/**
	 * Rows currently shown. Reloads replace the reference and build a new adapter on it. Load-more
	 * appends to it in place, which the current adapter sees because it holds the same list
	 * object.
	 */
	private ArrayList<DocmainActInfo> list = new ArrayList<DocmainActInfo>();
	private String UserID, memberIds, sixincreatename, circleId;
	private MyListView lv;
	private Handler mHandler;
	private SimpleDateFormat format;
	private String searchname = "";
	/**
	 * Last page fetched. Search and refresh reset it to 1, and each load-more increments it before
	 * fetching.
	 */
	private int pageIndex = 1;
	private Map map = new HashMap();
	/**
	 * list_id and list_pic are parallel: index i of each belongs to the same chosen user, so every
	 * add and remove touches both.
	 */
	private List<String> list_id = new ArrayList<String>();
	private List<String> list_pic = new ArrayList<String>();
	private GoodsDetailGalleryAdapter adapter;
	/**
	 * Array copy of list_pic handed to the gallery adapter, rebuilt after every change to the
	 * selection.
	 */
	private String[] imageUrls;
	private EditText edit_search, edit_name;
	private Button btn_search, btn_sure;
	private Gallery gallry_pic;
	private int selectedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixin_create);
		initView();

	}

	/**
	 * Reads circleId, binds the views, starts the first page load and wires the confirm, search,
	 * text and gallery listeners.
	 */
	public void initView() {
		Intent in = getIntent();
		circleId = in.getStringExtra("circleId");

		setClickBackListener(R.id.btn_back);
		setnotsee(R.id.btnTopMore);
		setText(R.id.topMenuTitle, "添加成员");
		// 搜索框
		edit_search = (EditText) findViewById(R.id.sixincreat_edit);
		edit_name = (EditText) findViewById(R.id.sixincreat_editname);
		btn_sure = (Button) findViewById(R.id.galary_sure);
		btn_search = (Button) findViewById(R.id.sixincreat_seach);
		gallry_pic = (Gallery) findViewById(R.id.user_gallery);
		// 查询结果列表
		lv = (MyListView) findViewById(R.id.sixincreat_list);
		// 系統參數
		PropertiesManage propertiesManage = new PropertiesManage();
		UserLogin user = propertiesManage.GetUser();
		UserID = user.getId();
		setGone(R.id.re_createdite);

		lv.setPullLoadEnable(true);
		// onRefresh and onLoadMore use mHandler.
		mHandler = new Handler();
		// getdata blocks on the network, so the first fetch (page 1, empty search) runs on a new
		// thread and posts its result back with runOnUiThread.
		new Thread() {
			public void run() {
				final ArrayList<DocmainActInfo> data = getdata(1, searchname);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						if (list.isEmpty()) {
							lv.mFooterView.hide();
							MessShow("没有数据");
						} else {
							// The load-more footer appears only when at least 6 rows came back.
							// For example, 5 rows hide it and 6 rows show it.
							if (list.size() < 6) {
								lv.mFooterView.hide();
							} else {
								lv.mFooterView.show();
							}
							docmianadapter = new DocmainAdapter(SixinaddmenberAct.this, list);
							lv.setAdapter(docmianadapter);
						}
						// The pull callbacks are registered only after the first result is
						// applied, in both the empty and non-empty branches.
						lv.setXListViewListener(SixinaddmenberAct.this);
					}
				});
			}
		}.start();
		// The gallery has no adapter yet at this point, so this selects position 0.
		gallry_pic.setSelection(gallry_pic.getCount() / 2);
		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (list_id.size() != 0) {
					// current user id followed by all selected ids, comma-separated
					for (int i = 0; i < list_id.size(); i++) {
						if (list_id.size() - i == 1) {
							if (list_id.size() == 1) {
								memberIds = UserID + "," + list_id.get(i);

							} else {
								memberIds += list_id.get(i);
							}
						} else {
							if (i == 0) {
								memberIds = UserID + "," + list_id.get(i) + ",";
							} else {
								memberIds = memberIds + list_id.get(i) + ",";
							}
						}
					}
					// The request runs off the UI thread, and finish() is posted back to it.
					new Thread() {
						public void run() {
							HKRestClient client = new HKRestClient();
							try {
								Log.i("DOCUserID", memberIds.toString());
								Log.i("circleId", circleId.toString());
								String data = client.getString("PrivateLetterService/AddCircleMember?userId="
										+ memberIds + "&priLetCircleId=" + circleId);
								Log.i("data", data.toString());
								JSONObject jObject = new JSONObject(data);
								boolean IsSuccess = jObject.getBoolean("IsSuccess");
								if (IsSuccess) {
									MessShow("邀请成功！");
									runOnUiThread(new Runnable() {
										public void run() {
											finish();
										}
									});
								} else {
									MessShow(jObject.getString("ReturnMessage"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

				} else {
					MessShow("请至少选择一位用户创建私信圈！");
				}

			}

		});
		// 搜索按钮
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The search text is read on the UI thread before the worker starts, and the
				// worker uses the searchname field.
				searchname = edit_search.getText().toString();
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1, searchname);
						runOnUiThread(new Runnable() {
							public void run() {
								// Empties the previous list object before the field is pointed at
								// the new result. The new adapter is then built on the new list.
								list.clear();
								list = data;
								pageIndex = 1;
								docmianadapter = new DocmainAdapter(SixinaddmenberAct.this, list);
								lv.setAdapter(docmianadapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		});
		// Typing only reveals the search button. The search itself runs when that button is
		// clicked.
		edit_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btn_search.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		gallry_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// The gallery position indexes both parallel lists, so removing the same position
				// from each keeps them aligned.
				list_pic.remove(position);
				list_id.remove(position);
				imageUrls = new String[list_pic.size()];
				for (int i = 0; i < list_pic.size(); i++) {
					imageUrls[i] = list_pic.get(i);
				}
				adapter = new GoodsDetailGalleryAdapter(SixinaddmenberAct.this, imageUrls, gallry_pic);
				gallry_pic.setAdapter(adapter);
				gallry_pic.setSelection(gallry_pic.getCount() / 2);
				// selectedCount counts the current selections and is mirrored in the confirm button
				// label, with no count shown at zero.
				selectedCount--;
				if (selectedCount == 0) {
					setText(R.id.galary_sure, "确定");
				} else {
					setText(R.id.galary_sure, "确定(" + selectedCount + ")");
				}
				// Re-setting the same adapter makes every row rebind, so the removed user's
				// checkbox is recomputed from list_id and shows unchecked.
				lv.setAdapter(docmianadapter);
			}
		});
	}

	/**
	 * The request is synchronous on the calling thread, which is a worker thread. A null response,
	 * IsSuccess false, an empty ReturnData or any exception all yield an empty list.
	 */
	public ArrayList<DocmainActInfo> getdata(int page, String searchname) {

		PropertiesManage propertiesManage = new PropertiesManage();
		UserLogin user = propertiesManage.GetUser();
		ArrayList<DocmainActInfo> datalist = new ArrayList<DocmainActInfo>();
		HKRestClient hkRestClient = new HKRestClient();
		try {
			Log.i("getId--", user.getId() + "---");
			// Only searchName is URL-encoded. userId, circleId and the page number are inserted as
			// they are.
			String url = "PrivateLetterService/GetDoctorUserFocusOnEachOtherList?userId=" + user.getId()
					+ "&circleId=" + circleId + "&searchName=" + URLEncoder.encode(searchname, "UTF-8") + "&pageIndex=" + page;

			String data = hkRestClient.getString(url);
			Log.i("data--", data + "---");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean IsSuccess = jObject.getBoolean("IsSuccess");
				if (IsSuccess) {
					// A missing ReturnData key throws and lands in the catch block. An empty array
					// leaves datalist empty.
					JSONArray array = jObject.getJSONArray("ReturnData");
					if (array != null && array.length() > 0) {
						String arraystr = array.toString();
						Gson gson = new Gson();
						// The TypeToken keeps the generic element type, so Gson builds
						// DocmainActInfo objects instead of plain maps.
						Type listType = new TypeToken<ArrayList<DocmainActInfo>>() {
						}.getType();
						datalist = gson.fromJson(arraystr, listType);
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
		// The reload starts after 2000 ms on a worker thread, and its result is shown on the
		// handler's thread.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> data = getdata(1, searchname);
						// mHandler was created on the UI thread in initView, so this update runs
						// there.
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								docmianadapter = new DocmainAdapter(SixinaddmenberAct.this, list);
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
				// The increment happens on the handler thread before the worker reads pageIndex.
				// If that page is empty, nothing is appended but the index stays advanced.
				pageIndex++;
				new Thread() {
					public void run() {
						final ArrayList<DocmainActInfo> tempList = getdata(pageIndex, searchname);
						mHandler.post(new Runnable() {
							public void run() {
								// Appending to the list the current adapter already holds means
								// notifyDataSetChanged is enough, with no new adapter.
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
	 * Stops both pull indicators and stamps the current time. The footer rule matches the first
	 * load but uses the whole list size, not the size of the last page.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);
		if (list.size() == 0) {
			lv.mFooterView.hide();
		} else {
			if (list.size() < 6) {
				lv.mFooterView.hide();
			} else {
				lv.mFooterView.show();
			}
		}
	}

	/**
	 * Replaced on every search and refresh. The gallery click re-sets it to force a redraw.
	 */
	private DocmainAdapter docmianadapter;

	/**
	 * Renders one row per DocmainActInfo. Checkbox state is derived from list_id on every bind, so
	 * recycled rows never carry another row's check.
	 */
	private class DocmainAdapter extends BaseAdapter {

		private ArrayList<DocmainActInfo> listadapt;
		private Context mcontext;
		private AsyncImageLoader asyncImageLoader;

		public DocmainAdapter(Context context, ArrayList<DocmainActInfo> listadapter) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DocmainActInfo docactinfo = listadapt.get(position);
			ViewHolder holder = null;
			// Inflates and caches the child views only for a new row. Recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(SixinaddmenberAct.this).inflate(R.layout.sixin_create_list, null);
				holder.pic_tou = (ImageView) convertView.findViewById(R.id.createlist_image);
				holder.txtname = (TextView) convertView.findViewById(R.id.createlist_name);
				holder.txtdoczc = (TextView) convertView.findViewById(R.id.createlist_content);
				holder.txtdochos = (TextView) convertView.findViewById(R.id.createlist_contentlast);
				holder.btn_gz = (CheckBox) convertView.findViewById(R.id.createlist_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}

			holder.txtname.setText(ToDBC(docactinfo.getUserName()));
			holder.txtdoczc.setText(ToDBC(docactinfo.getTypeName()));
			holder.txtdochos.setText(ToDBC(docactinfo.getReName()));
			String PicPath = docactinfo.getPicPath();
			if (PicPath == null || PicPath.equals("")) {
				holder.pic_tou.setImageResource(R.drawable.defaultt);
			} else {
				String imgPath = GetPucUrl(PicPath);
				// Tagging the ImageView with its URL lets the async callback find only a view
				// still showing that URL. If the row was recycled for another user,
				// findViewWithTag returns null or that user's view.
				holder.pic_tou.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {

								ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}

							}

						});
				// A null result means the image is not cached yet, so the default image is shown
				// until imageLoaded replaces it.
				if (cachedImage == null) {
					holder.pic_tou.setImageResource(R.drawable.defaultt);
				} else {
					holder.pic_tou.setImageDrawable(cachedImage);
				}

			}
			if (isHave(list_id, docactinfo.getUserID() + "")) {
				holder.btn_gz.setChecked(true);
			} else {
				holder.btn_gz.setChecked(false);
			}
			// A final copy is needed so the anonymous click listener can reach this row's holder.
			final ViewHolder holder1 = holder;
			holder.btn_gz.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// A CheckBox toggles before its click listener runs, so not checked here means
					// the user has just cleared it.
					if (!holder1.btn_gz.isChecked()) {
						// The picture is removed at the id's index before the id itself is
						// removed. Reversing the order would lose the index and misalign the
						// parallel lists.
						list_pic.remove(list_id.indexOf(docactinfo.getUserID() + ""));
						list_id.remove(docactinfo.getUserID() + "");
						imageUrls = new String[list_pic.size()];
						for (int i = 0; i < list_pic.size(); i++) {
							imageUrls[i] = list_pic.get(i);
						}
						adapter = new GoodsDetailGalleryAdapter(SixinaddmenberAct.this, imageUrls, gallry_pic);
						gallry_pic.setAdapter(adapter);
						gallry_pic.setSelection(gallry_pic.getCount() / 2);
						selectedCount--;
						if (selectedCount == 0) {
							setText(R.id.galary_sure, "确定");
						} else {
							setText(R.id.galary_sure, "确定(" + selectedCount + ")");
						}
					} else {
						// Both branches append the picture and then the id. Only the non-empty
						// branch re-centres the gallery, and the first selection builds a
						// one-element array directly.
						if (!list_pic.isEmpty()) {
							list_pic.add(docactinfo.getPicPath());
							imageUrls = new String[list_pic.size()];
							for (int i = 0; i < list_pic.size(); i++) {
								imageUrls[i] = list_pic.get(i);
							}
							adapter = new GoodsDetailGalleryAdapter(SixinaddmenberAct.this, imageUrls, gallry_pic);
							gallry_pic.setAdapter(adapter);
							gallry_pic.setSelection(gallry_pic.getCount() / 2);
							list_id.add(docactinfo.getUserID() + "");

						} else {
							list_pic.add(docactinfo.getPicPath());
							imageUrls = new String[] { docactinfo.getPicPath() };
							adapter = new GoodsDetailGalleryAdapter(SixinaddmenberAct.this, imageUrls, gallry_pic);
							gallry_pic.setAdapter(adapter);
							list_id.add(docactinfo.getUserID() + "");
						}

						// The count shown on the confirm button after a selection, for example
						// "(2)" after two checks.
						selectedCount++;
						setText(R.id.galary_sure, "确定(" + selectedCount + ")");
					}
				}
			});

			return convertView;

		}

	}

	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView pic_tou;
		TextView txtname;
		TextView txtdoczc;
		TextView txtdochos;
		CheckBox btn_gz;
	}
}
