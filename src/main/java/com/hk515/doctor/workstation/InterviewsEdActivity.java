/*
 * Shows one micro-interview's questions and their replies as a paged list with refresh and
 * load-more, and lets the user delete a question or a reply. getInterviewsQuestion fetches a page
 * on a worker thread; the result is handed back to the main thread through handler or mHandler,
 * stored in the field list and drawn by InterviewsQuestionAdapter, which holds that same list
 * object. A question is deleted from the list's context menu, whose target the row long-click
 * listener records, and a reply by a long press on its area. deleteMsg and deleteReply post their
 * request off the main thread and report to a Handler that reloads page 1. list, pageIndex,
 * returnCount and adapter are shared by all these paths, and initControll must run before the
 * context menu and click setup because it finds the views they use.
 */
package com.hk515.doctor.workstation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.AsyncImageLoader.ImageCallback;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.InterviewsQuestion;
import com.hk515.entity.InterviewsQuestionAndReply;
import com.hk515.entity.InterviewsReturnCount;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*  
 *  微访谈历史进行中页面
 */
public class InterviewsEdActivity extends BaseActivity implements MyListView.IXListViewListener {
	/**
	 * Reassigned a new instance before each rounding in getView.
	 */
	private ImgToRoundCorner imgToRoundCorner;
	private String MicroInterviewTitle;
	/**
	 * Set by getInterviewsQuestion on a worker thread whenever a page's returnCount object has
	 * fields, and read by the adapter for the tip on row 0; null until such a fetch succeeds.
	 */
	private InterviewsReturnCount returnCount;
	/**
	 * Entry chosen by the last long press; the delete item of the context menu sends its ID.
	 */
	private InterviewsQuestion interviewsQuestion;
	private static final int CONTEXT_MENU_DEL=0;
	private static final int CONTEXT_MENU_CANCEL=1;
	private Bitmap smallPic;
	/**
	 * isNaming is 5 when the extra is missing, which the adapter treats like 0 (no tip image);
	 * MicroInterviewID is 0 when missing and goes into every request; mPosition is the
	 * long-pressed list position minus one, the index handler_deleteMsg removes from list.
	 */
	private int isNaming, MicroInterviewID, mPosition;
	private Button btnTopMore;
	private MyListView lv;
	private InterviewsQuestionAdapter adapter;
	/**
	 * Each adapter is built on this same object, so clear and addAll through this field reach the
	 * adapter, while assigning a new list needs a new adapter, which is why every full reload
	 * builds one.
	 */
	private List<InterviewsQuestionAndReply> list;
	/** 顶部头像ImageView */
	private ImageView img;
	/**
	 * Both Handlers are created in initControll on the main thread, so runnables posted to them
	 * from worker threads touch views there.
	 */
	private Handler handler;
	private Handler mHandler;
	private SimpleDateFormat format;
	/**
	 * Last page requested; reset to 1 by every full reload and incremented before each load-more
	 * fetch.
	 */
	private int pageIndex = 1;
	/**
	 * Null when not logged in; org.json then writes it as JSON null in the delete requests.
	 */
	private String UserID;
	/**
	 * initControll must run first: it finds lv and btnTopMore, which registerForContextMenu and
	 * initClick use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_detail);
		initControll();
		registerForContextMenu(lv);
		initClick();
	}

	/**
	 * Only the delete item acts: it runs deleteMsg with the ID of interviewsQuestion, set by the
	 * row's long press, on a worker thread, and the result comes back through handler_deleteMsg.
	 * Cancel and any other item only close the menu; returning true marks the selection handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) { 
		switch (item.getItemId()) {    
		case CONTEXT_MENU_DEL://删除
			new Thread() {
				public void run() {
					deleteMsg(interviewsQuestion.getID());
				}
			}.start();
			break;
		default:
			break;    
		}    
		return true;    
	}    

	/**
	 * Every long press on the registered list builds the same two items, whose IDs match the
	 * constants onContextItemSelected switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");    
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");   
	}
	/**
	 * Reads the intent extras, sets up the title and bottom bars, finds the views and starts the
	 * first page-1 fetch on a worker thread behind a loading dialog; runnable, posted to handler
	 * when the fetch ends, dismisses that dialog and builds the adapter.
	 */
	private void initControll() {
		Intent intent = getIntent();
		// smallPic may be null; the adapter then uses a drawable resource for the tip image.
		smallPic = intent.getParcelableExtra("smallPic");
		isNaming = intent.getIntExtra("isNaming", 5);
		MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
		MicroInterviewTitle = intent.getStringExtra("MicroInterviewTitle");
		list = new ArrayList<InterviewsQuestionAndReply>();
		// 设置标题内容
		setText(R.id.topMenuTitle, MicroInterviewTitle);
		setText(R.id.btnTopMore,"详细介绍");
		setClickBackListener(R.id.btn_back);
		if (isLogin) {
			UserID = info.getId();
		}
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		btnTopMore = (Button) findViewById(R.id.btnTopMore);
		img = (ImageView) findViewById(R.id.img);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		img.setVisibility(View.GONE);
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				// list is assigned on the worker thread, and runnable reads it only after this
				// post, so it sees the fetched rows.
				list = getInterviewsQuestion(1);
				handler.post(runnable);
			};
		}.start();
		// mHandler is created after the fetch starts, but only onRefresh and onLoadMore use it,
		// and the list can call those only after runnable has registered this activity as its
		// listener.
		mHandler = new Handler();
	}
	/**
	 * The top button opens the introduction screen for the same MicroInterviewID; the list's
	 * long-click listener records which entry the context menu will act on.
	 */
	private void initClick(){
		btnTopMore.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(InterviewsEdActivity.this, InterviewsIntroduceActivity.class);
                intent.putExtra("MicroInterviewID", MicroInterviewID);
                startActivity(intent);
            }
        });
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				interviewsQuestion = (InterviewsQuestion) lv.getItemAtPosition(position);
				// The position is reduced by one before handler_deleteMsg uses it as an index into
				// list; a long press on position 3 removes list element 2.
				mPosition = position-1;
				// Returning false leaves the long press unconsumed, so the context menu registered
				// in onCreate still opens. interviewsQuestion and mPosition are therefore set
				// before onContextItemSelected runs. A row with no question behind it (the
				// placeholder row of an empty list) consumes the press, so no menu opens.
				return interviewsQuestion == null;
			}
		});
	}
	/**
	 * 获取微访谈详情和问题和回复
	 */
	private List<InterviewsQuestionAndReply> getInterviewsQuestion(int index){
		// Fetches page index of this interview with a GET and maps each element of
		// ReturnData.microIinterViewQuestionAndReply to an entry. Any exception is only logged, so
		// a failure before the first row, IsSuccess false or an empty array yields an empty list,
		// while a failure at a later row returns the rows already added. A missing returnCount
		// object throws too, so that page yields no rows.
		List<InterviewsQuestionAndReply> list = new ArrayList<InterviewsQuestionAndReply>();
		HKRestClient client = new HKRestClient();
		String Url="MicroInterviewServices/GetMicroIinterViewDetailAndQuestionReply?microInterId="+MicroInterviewID+"&pageIndex="+index;
		String str;
		try {
			str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			boolean isSuccess = false;
			if (jObject!=null&&!"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONObject object = jObject.getJSONObject("ReturnData");
				JSONObject objectC = object.getJSONObject("returnCount");
				// returnCount is replaced only when the object has fields, so an empty object
				// keeps the previous counts.
				if (objectC!=null&&!"".equals(objectC)&&objectC.length()>0) {
					returnCount = new InterviewsReturnCount();
					returnCount.setMyQuestionCount(objectC.getInt("MyQuestionCount"));
					returnCount.setQuestionCount(objectC.getInt("QuestionCount"));
					returnCount.setReplyQuestionCount(objectC.getInt("ReplyQuestionCount"));
				}
				JSONArray array = object.getJSONArray("microIinterViewQuestionAndReply");
				int arrayLength = array.length();
				if (arrayLength>0) {
					InterviewsQuestionAndReply item;
					for (int i = 0; i < array.length(); i++) {
						// Every key is required: getString and getInt throw on a missing key, so
						// one element lacking, say, ReplyID ends the loop and only the rows before
						// it are returned.
						JSONObject obj = array.getJSONObject(i);
						item = new InterviewsQuestionAndReply();
						item.setCreateTime(obj.getString("CreateTime"));
						item.setFace(obj.getString("Face"));
						item.setID(obj.getInt("ID"));
						item.setQuestionContent(obj.getString("QuestionContent"));
						item.setRealName(obj.getString("RealName"));
						item.setReplyCount(obj.getInt("ReplyCount"));
						item.setUserID(obj.getInt("UserID"));
						item.setReplyContent(obj.getString("ReplyContent"));
						item.setReplyDate(obj.getString("ReplyDate"));
						item.setReplyFace(obj.getString("ReplyFace"));
						item.setReplyName(obj.getString("ReplyName"));
						item.setReplyUserID(obj.getInt("ReplyUserID"));
						item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
						item.setQuestionMinPic(obj.getString("QuestionMinPic"));
						item.setReplyMaxPic(obj.getString("ReplyMaxPic"));
						item.setReplyMinPic(obj.getString("ReplyMinPic"));
						item.setReplyID(obj.getInt("ReplyID"));
						item.setQuestionUserTypeID(obj.getInt("QuestionUserTypeID"));//用户类型
						item.setSex(obj.getInt("Sex"));//用户性别
						list.add(item);
					}
					return list;
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		return list;
	}
	/**
	 * 删除数据
	 */
	private void deleteMsg(int QuestionId) {
		// Asks for question QuestionId to be deleted by posting a condition object with UserID,
		// MicroInterviewID, QuestionId, ReplyID 0 and Deltype 1, then always reports to
		// handler_deleteMsg, even after a JSON error. ReturnMessage keeps its default text unless
		// the response carries a non-empty one; if IsSuccess reads true but ReturnMessage is
		// missing, the handler gets success with the default text.
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		JSONObject res;
		try {
			JSONStringer vehicle = new JSONStringer().object().key("condition").object().key("UserID").value(UserID).key("MicroInterviewID").value(MicroInterviewID).key("QuestionId").value(QuestionId).key("ReplyID").value(0).key("Deltype").value(1).endObject().endObject();
			res = jsonHelper.postLoading("MicroInterviewServices/DeleteMicroIinterviewQuestionorReply", vehicle.toString());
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
		// obtainMessage binds the message to handler_deleteMsg, which was created with the
		// activity on the main thread, so sendToTarget delivers it there.
		Message msg = handler_deleteMsg.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	/**
	 * 删除回复数据
	 */
	private void deleteReply(int ReplyID) {
		// Same request and reporting as deleteMsg, except that QuestionId is 0, ReplyID carries
		// the reply and Deltype is 2; the result goes to handler_reply.
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		JSONObject res;
		try {
			JSONStringer vehicle = new JSONStringer().object().key("condition").object().key("UserID").value(UserID).key("MicroInterviewID").value(MicroInterviewID).key("QuestionId").value(0).key("ReplyID").value(ReplyID).key("Deltype").value(2).endObject().endObject();
			res = jsonHelper.postLoading("MicroInterviewServices/DeleteMicroIinterviewQuestionorReply", vehicle.toString());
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
		Message msg = handler_reply.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * On success it first removes the row at mPosition from list so it disappears at once, shows
	 * ReturnMessage, then reloads; on failure it only shows ReturnMessage.
	 */
	private Handler handler_deleteMsg = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {//删除成功
				MessShow(ReturnMessage);
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
				if (list != null && !"".equals(list) && list.size() >= 0) {
					// Clearing also empties the adapter's list, so until the reload lands the
					// adapter shows its single placeholder row.
					list.clear();
					adapter.notifyDataSetChanged();
					// After a delete, the list is reloaded from page 1 on a worker thread and the
					// adapter is rebuilt back on handler, so rows from earlier load-more pages are
					// dropped.
					new Thread() {
						public void run() {
							final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
							handler.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if(list.size()==0){
										lv.mFooterView.hide();
										MessShow("没有数据！");
										adapter = new InterviewsQuestionAdapter(InterviewsEdActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsEdActivity.this);
									}else{
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsQuestionAdapter(InterviewsEdActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsEdActivity.this);
									}
								}
							});
						}
					}.start();
				} else{
					MessShow("没有数据！");
				}
			}else{//删除失败
				MessShow(ReturnMessage);
			}
		};
	};
	/**
	 * Like handler_deleteMsg but removes nothing locally, since a reply is part of a question's
	 * entry; the entry changes only through the page-1 reload.
	 */
	private Handler handler_reply = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				if (list != null && !"".equals(list) && list.size() >= 0) {
					list.clear();
					adapter.notifyDataSetChanged();
					// As after a question delete, the reload keeps only page 1 and resets
					// pageIndex.
					new Thread() {
						public void run() {
							final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
							handler.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if(list.size()==0){
										lv.mFooterView.hide();
										MessShow("没有数据！");
										adapter = new InterviewsQuestionAdapter(InterviewsEdActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsEdActivity.this);
									}else{
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new InterviewsQuestionAdapter(InterviewsEdActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(InterviewsEdActivity.this);
									}
								}
							});
						}
					}.start();
				} else{
					lv.mFooterView.hide();
					MessShow("没有数据！");
				}
			}else{//删除失败
				MessShow(ReturnMessage);
			}
		};
	};
	/**
	 * Runs on the main thread after the first fetch. An empty page still gets an adapter, so the
	 * placeholder row with the tip image appears, and the activity becomes the list's refresh and
	 * load-more listener in both branches.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			pdDialog.dismiss();
			if(list.size()==0){
				lv.mFooterView.hide();
				MessShow("没有数据！");
				adapter = new InterviewsQuestionAdapter(InterviewsEdActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsEdActivity.this);
			}else{
				// The footer view shows only with 6 or more rows: 5 rows hide it, 6 show it.
				// onLoad and both delete handlers apply the same rule.
				if (list.size() < 6) {
					lv.mFooterView.hide();
				} else {
					lv.mFooterView.show();
				}
				adapter = new InterviewsQuestionAdapter(InterviewsEdActivity.this, list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(InterviewsEdActivity.this);
			}
		}
	};
	/**
	 * Replaces the shown rows with a fresh page 1 and resets pageIndex, so rows from earlier
	 * load-more pages disappear; a new adapter is needed because list is reassigned.
	 */
	@Override
	public void onRefresh() {
		// 2000 ms later on mHandler's thread, which is the main thread, the fetch starts on a
		// worker thread, and its page goes back to mHandler.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						final List<InterviewsQuestionAndReply> data = getInterviewsQuestion(1);
						mHandler.post(new Runnable() {
							public void run() {
								// If the fetch failed, data is empty and the list shows only the
								// placeholder row.
								list.clear();
								list = data;
								pageIndex=1;
								adapter=new InterviewsQuestionAdapter(InterviewsEdActivity.this,list);
								lv.setAdapter(adapter);
								onLoad();
							}
						});
					}
				}.start();
			}
		}, 2000);
	}
	/**
	 * After 2000 ms on the main thread, pageIndex is incremented and a worker fetches that page;
	 * its rows are appended to the list object the adapter holds, so notifyDataSetChanged is
	 * enough. From page 1 the first call fetches page 2. An empty or failed page appends nothing
	 * but pageIndex stays incremented, so the next call asks for the page after it.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				pageIndex++;
				new Thread() {
					public void run() {
						// pageIndex is read on the worker thread; the increment ran on the main
						// thread before this thread was started, so the new value is seen.
						final List<InterviewsQuestionAndReply> tempList=getInterviewsQuestion(pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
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
	 * Ends both the refresh and the load-more state of lv, stamps the current time as the refresh
	 * time and sets the footer by the same size rule as runnable.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date=format.format(new Date());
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
	 * Draws the activity's own list object as one row per entry, or a single placeholder row when
	 * it is empty. Each adapter creates its own AsyncImageLoader, so each reload also starts with
	 * a new loader.
	 */
	private class InterviewsQuestionAdapter extends BaseAdapter{
		private Context mcontext;
		private List<InterviewsQuestionAndReply> list;
		private AsyncImageLoader asyncImageLoader;
		public InterviewsQuestionAdapter(Context context,List<InterviewsQuestionAndReply> list) {
			this.mcontext = context;
			this.list = list;
			asyncImageLoader=new AsyncImageLoader();
		}
		/**
		 * An empty list still reports one row, so row 0 can show the tip; 0 entries give 1 row, 4
		 * entries give 4.
		 */
		public int getCount() {
			return list.size()==0?1:list.size();
		}
		public Object getItem(int position) {
			// The placeholder row of an empty list has no item.
			return list.size()==0?null:list.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * A new view is inflated on every call and convertView is ignored, so no earlier binding
		 * carries into a row. Row 0 always shows the tip header; with an empty list it shows only
		 * the tip image, otherwise the entry at position fills the question and reply parts.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mcontext).inflate(R.layout.interviews_ing_item, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_name = (TextView)view.findViewById(R.id.txt_name);
			holder.txt_time = (TextView)view.findViewById(R.id.txt_time);
			holder.txt_content = (TextView)view.findViewById(R.id.txt_content);
			holder.img_interviews = (ImageView)view.findViewById(R.id.img_interviews);
			holder.btn_answer=(Button)view.findViewById(R.id.btn_answer);
			holder.txt_content_a = (TextView)view.findViewById(R.id.txt_content_a);
			holder.txt_name_a = (TextView)view.findViewById(R.id.txt_name_a);
			holder.txt_time_a = (TextView)view.findViewById(R.id.txt_time_a);
			holder.img_interviews_a = (ImageView)view.findViewById(R.id.img_interviews_a);
			holder.img_answer = (ImageView)view.findViewById(R.id.img_answer);
			holder.img_question = (ImageView)view.findViewById(R.id.img_question);
			holder.ll_answer=view.findViewById(R.id.ll_answer);
			holder.rl_detail=view.findViewById(R.id.rl_detail);
			holder.ll_tip=view.findViewById(R.id.ll_tip);
			holder.txt_tip=(TextView)view.findViewById(R.id.txt_tip);
			holder.ll_main=view.findViewById(R.id.ll_main);
			holder.txt_line=(TextView)view.findViewById(R.id.txt_line);
			holder.img_tip=(ImageView)view.findViewById(R.id.img_tip);
			view.setTag(holder);
			// Row 0 hides rl_detail and shows the reply count in txt_tip. txt_tip ends up visible
			// only when list has entries and returnCount is set; with an empty list setText leaves
			// it hidden, because it was already set to GONE.
			if (position == 0) {
				holder.ll_tip.setVisibility(View.VISIBLE);
				holder.rl_detail.setVisibility(View.GONE);
				if (list!=null&&!"".equals(list)&&list.size()>0) {
					holder.txt_tip.setVisibility(View.VISIBLE);
				}else{
					holder.txt_tip.setVisibility(View.GONE);
				}
				if (returnCount!=null&&!"".equals(returnCount)) {
					holder.txt_tip.setText("回答("+returnCount.getReplyQuestionCount()+")");
				}else{
					holder.txt_tip.setVisibility(View.GONE);
				}
			}
			// The tip image shows only when isNaming is 1, using smallPic or the ysindex00
			// drawable when smallPic is null; 0, the default 5 and any other value hide it. The
			// question and reply block and the divider are hidden since no entry exists.
			if(list.size()==0){
				if(isNaming==0){
					holder.img_tip.setVisibility(View.GONE);
				}else if(isNaming==1){
					holder.img_tip.setVisibility(View.VISIBLE);
					if (smallPic!=null&&!"".equals(smallPic)) {
						holder.img_tip.setImageBitmap(smallPic);
					}else{
						holder.img_tip.setImageResource(R.drawable.ysindex00);
					}
				}else{
					holder.img_tip.setVisibility(View.GONE);
				}
				holder.ll_main.setVisibility(View.GONE);
				holder.txt_line.setVisibility(View.GONE);
			}else{
				holder.ll_main.setVisibility(View.VISIBLE);
				holder.txt_line.setVisibility(View.VISIBLE);
				// position indexes list directly because getCount equals list.size() whenever list
				// has entries.
				final InterviewsQuestionAndReply item =list.get(position);
				holder.txt_name.setText(item.getRealName());
				if(item.getQuestionContent()!=null&&!"".equals(item.getQuestionContent())){
					holder.txt_content.setVisibility(View.VISIBLE);
					holder.txt_content.setText(item.getQuestionContent());
				}else{
					holder.txt_content.setVisibility(View.GONE);
				}
				holder.txt_time.setText(item.getCreateTime());
				holder.btn_answer.setText("回答("+item.getReplyCount()+")");
				if(item.getReplyContent()!=null&&!"".equals(item.getReplyContent())){
					holder.txt_content_a.setVisibility(View.VISIBLE);
					holder.txt_content_a.setText(item.getReplyContent());
				}else{
					holder.txt_content_a.setVisibility(View.GONE);
				}
				holder.txt_name_a.setText(item.getReplyName());
				holder.txt_time_a.setText(item.getReplyDate());
				// Clickable children are made non-focusable; a focusable child in a ListView row
				// keeps the row from getting item clicks and long presses, which the context menu
				// relies on.
				holder.img_answer.setFocusable(false);
				holder.img_question.setFocusable(false);
				holder.img_interviews.setFocusable(false);
				holder.img_interviews_a.setFocusable(false);
				holder.btn_answer.setFocusable(false);
				holder.ll_answer.setFocusable(false);
				//判断是普通用户还是医生用户(3普通用户)
				if(item.getQuestionUserTypeID()==3){
					//性别判断(0男；1女)
					if(item.getSex()==1){
						holder.img_interviews.setImageResource(R.drawable.female);
					}else{
						holder.img_interviews.setImageResource(R.drawable.male);
					}
				}else{
					// Askers of any type but 3 use the Face picture: a drawable returned at once
					// is shown rounded with radius 15, otherwise defaultt is shown, and any
					// drawable the callback delivers later is set without rounding.
					String PicPath=item.getFace();
					if(PicPath!=null&&!PicPath.equals("")){
						final String imgPath=GetPucUrl(PicPath);
						// The URL becomes the view's tag so the callback can find this row's
						// ImageView in lv; findViewWithTag returns the first match, so when
						// several views share a URL only one is updated, and a view no longer in
						// lv gets nothing.
						holder.img_interviews.setTag(imgPath); 
						Drawable cachedImage=asyncImageLoader.loadDrawable(mcontext, imgPath, new ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag=(ImageView)lv.findViewWithTag(imageUrl);
								if(imageViewByTag!=null&&!"".equals(imageViewByTag)){
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						});
						if (cachedImage!=null&&!"".equals(cachedImage)) {
							//从缓存中得到Bitmap 
							BitmapDrawable bitmapDrawable= (BitmapDrawable) cachedImage ;
							Bitmap bitmap = bitmapDrawable.getBitmap();
							//转换成圆角图片
							imgToRoundCorner=new ImgToRoundCorner();
							BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15)); 
							holder.img_interviews.setImageDrawable(drawableToRound);
						}else{
							holder.img_interviews.setImageResource(R.drawable.defaultt);
						}
					}else{
						holder.img_interviews.setImageResource(R.drawable.defaultt);
					}
				}
				// The reply avatar follows the same tag, rounding and default rules as the
				// question avatar, without the user-type check.
				String PicPathA=item.getReplyFace();
				if(PicPathA!=null&&!PicPathA.equals("")){
					final String imgPath=GetPucUrl(PicPathA);
					holder.img_interviews_a.setTag(imgPath); 
					Drawable cachedImage=asyncImageLoader.loadDrawable(mcontext, imgPath, new ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag=(ImageView)lv.findViewWithTag(imageUrl);
							if(imageViewByTag!=null&&!"".equals(imageViewByTag)){
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
					//如果缓存过就会从缓存中取出图像，否则就会开辟一个线程从网络上取图像
					if (cachedImage!=null&&!"".equals(cachedImage)) {
						//从缓存中得到Bitmap 
						BitmapDrawable bitmapDrawable= (BitmapDrawable) cachedImage ;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						//转换成圆角图片
						imgToRoundCorner=new ImgToRoundCorner();
						BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15)); 
						holder.img_interviews_a.setImageDrawable(drawableToRound);
					}else{
						holder.img_interviews_a.setImageResource(R.drawable.defaultt);
					}
				}else{
					holder.img_interviews_a.setImageResource(R.drawable.defaultt);
				}
				// The question picture shows only when QuestionMinPic is set, with addpic as the
				// fallback image; a tap opens the large-image screen only when QuestionMaxPic is
				// also set.
				String ImagPath=item.getQuestionMinPic();
				if(ImagPath!=null&&!ImagPath.equals("")){
					final String imgPath=GetPucUrl(ImagPath);
					holder.img_question.setVisibility(View.VISIBLE);
					holder.img_question.setTag(imgPath); 
					Drawable cachedImage=asyncImageLoader.loadDrawable(mcontext, imgPath, new ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag=(ImageView)lv.findViewWithTag(imageUrl);
							if(imageViewByTag!=null&&!"".equals(imageViewByTag)){
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
					//如果缓存过就会从缓存中取出图像，否则就会开辟一个线程从网络上取图像
					if (cachedImage!=null&&!"".equals(cachedImage)) {
						//从缓存中得到Bitmap 
						BitmapDrawable bitmapDrawable= (BitmapDrawable) cachedImage ;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						//转换成圆角图片
						imgToRoundCorner=new ImgToRoundCorner();
						BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15)); 
						holder.img_question.setImageDrawable(drawableToRound);
					}else{
						holder.img_question.setImageResource(R.drawable.addpic);
					}
					holder.img_question.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final String maxPath = item.getQuestionMaxPic();
							if(maxPath!=null&&!"".equals(maxPath)){
								final String path = GetPucUrl(maxPath);
								// The preview Bitmap passed as minImg is loaded on a worker thread
								// from the small image's URL (imgPath), null if that fails. The
								// large picture is passed only as a path in ImgPath.
								new Thread() {
									public void run() {
										Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
										BitmapDrawable bitmapDrawable= (BitmapDrawable) db ;
										final Bitmap image = db==null?null:bitmapDrawable.getBitmap();
										handler.post(new Runnable() {
											public void run() {
												Intent intent = new Intent(mcontext,
														PatientServiceMaxImageActivity.class);
												intent.putExtra("ImgPath", path);
												intent.putExtra("minImg", image);
												startActivity(intent);
											}
										});
									}
								}.start();
							}
						}
					});
				}else{
					holder.img_question.setVisibility(View.GONE);
				}
				// Reply picture: same rules as the question picture, using ReplyMinPic and
				// ReplyMaxPic.
				String ImagPathA=item.getReplyMinPic();
				if(ImagPathA!=null&&!ImagPathA.equals("")){
					final String imgPath=GetPucUrl(ImagPathA);
					holder.img_answer.setVisibility(View.VISIBLE);
					holder.img_answer.setTag(imgPath); 
					Drawable cachedImage=asyncImageLoader.loadDrawable(mcontext, imgPath, new ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag=(ImageView)lv.findViewWithTag(imageUrl);
							if(imageViewByTag!=null&&!"".equals(imageViewByTag)){
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
					//如果缓存过就会从缓存中取出图像，否则就会开辟一个线程从网络上取图像
					if (cachedImage!=null&&!"".equals(cachedImage)) {
						//从缓存中得到Bitmap 
						BitmapDrawable bitmapDrawable= (BitmapDrawable) cachedImage ;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						//转换成圆角图片
						imgToRoundCorner=new ImgToRoundCorner();
						BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15)); 
						holder.img_answer.setImageDrawable(drawableToRound);
					}else{
						holder.img_answer.setImageResource(R.drawable.addpic);
					}
					holder.img_answer.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final String maxPath = item.getReplyMaxPic();
							if(maxPath!=null&&!"".equals(maxPath)){
								final String path = GetPucUrl(maxPath);
								new Thread() {
									public void run() {
										Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
										BitmapDrawable bitmapDrawable= (BitmapDrawable) db ;
										final Bitmap image = db==null?null:bitmapDrawable.getBitmap();
										handler.post(new Runnable() {
											public void run() {
												Intent intent = new Intent(mcontext,
														PatientServiceMaxImageActivity.class);
												intent.putExtra("ImgPath", path);
												intent.putExtra("minImg", image);
												startActivity(intent);
											}
										});
									}
								}.start();
							}
						}
					});
				}else{
					holder.img_answer.setVisibility(View.GONE);
				}
				// Long-pressing the reply area asks for confirmation and then runs deleteReply for
				// this entry's ReplyID on a worker thread; returning true marks the press handled.
				holder.ll_answer.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {//删除回复
						String message = "是否删除该条回复";
						new AlertDialog.Builder(mcontext)
						.setMessage(message)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {
									public void run() {
										deleteReply(item.getReplyID());
									}
								}.start();
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
						return true;
					}
				});
				// Opens the answer screen with this question's fields; questionId is the entry's
				// ID and qUserID the asker's UserID.
				holder.btn_answer.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mcontext,InterviewsAnswerDetailActivity.class);
						intent.putExtra("MicroInterviewID", MicroInterviewID);
						intent.putExtra("questionId", item.getID());
						intent.putExtra("QuestionContent", item.getQuestionContent());
						intent.putExtra("QuestionMinPic", item.getQuestionMinPic());
						intent.putExtra("QuestionMaxPic", item.getQuestionMaxPic());
						intent.putExtra("Face", item.getFace());
						intent.putExtra("CreateTime", item.getCreateTime());
						intent.putExtra("RealName", item.getRealName());
						intent.putExtra("Flags", 2);//判断是回答界面还是问题
						intent.putExtra("Index", 1);//0问题界面；1回复界面
						intent.putExtra("qUserType", item.getQuestionUserTypeID());
						intent.putExtra("qUserID", item.getUserID());
						startActivity(intent);
					}
				});
				// Askers of type 3 open UserAct, every other type DoccenterAct, both with the
				// asker's UserID.
				holder.img_interviews.setOnClickListener(new OnClickListener() {//问题头像
					public void onClick(View v) {
						if (item.getQuestionUserTypeID()==3) {//普通用户
							Intent intent = new Intent(mcontext,UserAct.class);
							intent.putExtra("UserID", item.getUserID());
							startActivity(intent);
						}else{//专家
							Intent intent = new Intent(mcontext,DoccenterAct.class);
							intent.putExtra("UserID", item.getUserID());
							startActivity(intent);
						}
					}
				});
				// The reply avatar always opens SetcenterAct with no extras, whichever user
				// replied.
				holder.img_interviews_a.setOnClickListener(new OnClickListener() {//回答头像
					public void onClick(View v) {
						Intent intent = new Intent(mcontext,SetcenterAct.class);
						startActivity(intent);
					}
				});
			}
			return view;
		}
	}
	/**
	 * Views found in one row; getView stores it as the row's tag but builds a new one per call and
	 * never reads the tag back.
	 */
	private class ViewHolder{
		/**问题*/
		TextView txt_name,txt_time,txt_content;
		/**问题头像*/
		ImageView img_interviews;
		/**点击回答Button*/
		Button btn_answer;
		/**回答*/
		TextView txt_name_a,txt_time_a,txt_content_a;
		/**回答头像及图片*/
		ImageView img_interviews_a,img_answer,img_question,img_tip;
		/**布局*/
		View rl_detail,ll_answer,ll_tip,ll_main;
		/**提示文字和分割线*/
		TextView txt_tip,txt_line;
	}
}
