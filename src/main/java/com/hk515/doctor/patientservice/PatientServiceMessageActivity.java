/*
 * Shows the logged-in user's patient questions and any replies as a paged, pull-to-refresh list,
 * with each page fetched as JSON from the question service. Every network call runs on a plain
 * Thread, and its result comes back to the main thread through handler, mHandler,
 * handler_deleteMsg or runOnUiThread; only there are list, pageIndex and the adapter changed. Each
 * QuizAdapter is built from the current list object, so appending to list and calling
 * notifyDataSetChanged shows new rows. A long press records the row and opens a context menu;
 * choosing delete calls the service and then reloads page 1. MyListView's refresh and load-more
 * callbacks wait two seconds, fetch a page, and end in onLoad.
 */
package com.hk515.doctor.patientservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.entity.QuestionOrReply;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientServiceMessageActivity extends BaseActivity implements MyListView.IXListViewListener{
	
	/**
	 * Rows on screen. It is replaced wholesale on refresh and on the post-delete reload, and
	 * appended to on load-more.
	 */
	private List<QuestionOrReply> list;
	private QuizAdapter adapter;
	private MyListView lv;
	/**
	 * Last page requested. onLoadMore raises it and the refresh and post-delete paths set it back
	 * to 1.
	 */
	private int pageIndex = 1;
	private String UserID;
	/**
	 * Created in initControll on the main thread, so runnables posted from worker threads run on
	 * the UI thread. It serves the first load and the post-delete reload.
	 */
	private Handler handler;
	private View ll_noDate;
	/**
	 * Main-thread handler that schedules the delayed refresh and load-more work and receives their
	 * results.
	 */
	private Handler mHandler;
	/**
	 * Set by the long-click listener and read by the delete menu item. They describe the most
	 * recently long-pressed row.
	 */
	private QuestionOrReply questionOrReply;
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;
	private SimpleDateFormat format;
	private int mPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice);
		initControll();
		// lv is assigned inside initControll, so registering the context menu has to come after
		// it.
		registerForContextMenu(lv);  
		initClickListener();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DEL:
			// Acts on the row recorded by the long-click listener, which runs before the menu is
			// shown. deleteMsg makes its request on this worker thread.
			new Thread() {
				public void run() {
					deleteMsg(questionOrReply.getQuestionID(),questionOrReply.getQuestiontype());
				}
			}.start();
			break;
		default:
			break;
		}
		// Both items return true. Cancel only closes the menu.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
		
	}
	private void initControll() {
		this.setText(R.id.topMenuTitle, "患者服务");
		this.setGone(R.id.btn_back);
		this.setGone(R.id.btnTopMore);
		// UserID is set only for a logged-in user and goes into every list request.
		if(isLogin)
			UserID = info.getId();
		
		ll_noDate = findViewById(R.id.ll_noDate);
		lv = (MyListView)findViewById(R.id.lv);
		// Turns the load-more footer on. The first-page and onLoad logic then hide it again for
		// short lists.
		lv.setPullLoadEnable(true);
		
		
		handler = new Handler();
		
		// The loading dialog stays up until showFirstPage dismisses it on the main thread.
		this.showLoading("提示", "正在加载中！");//加载数据提示框
		new Thread(){
			public void run() {
				super.run();
				
				// Runs the network call off the main thread. The result goes back through handler,
				// created on the main thread, to showFirstPage.
				list = getQuizList(1);
				handler.post(showFirstPage);
				
			}
		}.start();
		initBottomHomeButtonClickListener();
		this.setBackgroundDrawable(R.id.btnPatientService, R.drawable.hzfw0);
		mHandler = new Handler();
		
	}
	private void initClickListener() {
		this.lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				questionOrReply = (QuestionOrReply) lv.getItemAtPosition(position);
				// Converts the list-view position to an index into list, one lower. For example,
				// long-pressing position 3 records index 2, which handler_deleteMsg later removes.
				mPosition = position - 1;
				// Returning false leaves the long press unconsumed, so the context menu registered
				// on lv still opens.
				return false;
			}
		});
		findViewById(R.id.btn_validator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatientServiceMessageActivity.this,
						PatientServiceValidatorActivity.class);
				PatientServiceMessageActivity.this.startActivity(intent);
				// Finishing means Back from the validator screen does not return to this list.
				PatientServiceMessageActivity.this.finish();
			}
		});
		
	}
	/**
	 * Runs on worker threads only, because client.getString performs the network request. A failed
	 * or unsuccessful response gives an empty list rather than null.
	 */
	private List<QuestionOrReply> getQuizList(int pageIndex){
		List<QuestionOrReply> list = new ArrayList<QuestionOrReply>();
		JSONObject jObject;
		String url;
		String returnData;
		boolean isSuccess = false;
		
		HKRestClient client = new HKRestClient();
		// Pages start at 1. The first load, refresh and post-delete reload all ask for page 1.
		url = "QuestionService/GetQuestionsOrReply?userId=" + UserID  + "&pageIndex=" + pageIndex;
		try {
			returnData =  client.getString(url);
			jObject = new JSONObject(returnData);
			if(jObject!=null&&!"".equals(jObject)){
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			
			// When IsSuccess is false or missing, no rows are read and the empty list is returned.
			if(isSuccess){
				JSONArray arr = jObject.getJSONArray("ReturnData");
				
				int arrayLength = arr.length();
				if(arrayLength > 0){
					for(int i=0;i<arr.length();i++){
						JSONObject obj = arr.getJSONObject(i);
						QuestionOrReply item = new QuestionOrReply();
						// Every key is read with getString or getInt, which throw if the key is
						// absent. The catch below then stops the loop.
						item.setAreaName(obj.getString("AreaName"));
						item.setIsReply(obj.getInt("IsReply"));
						item.setQuestionContent(obj.getString("QuestionContent"));
						item.setQuestionCreateDate(obj.getString("QuestionCreateDate"));
						item.setQuestionID(obj.getInt("QuestionID"));
						item.setQuestionSexInfo(obj.getString("QuestionSexInfo"));
						item.setQuestiontype(obj.getInt("Questiontype"));
						item.setQuestionUserID(obj.getInt("QuestionUserID"));
						item.setQuestionUserName(obj.getString("QuestionUserName"));
						item.setReplyContent(obj.getString("ReplyContent"));
						item.setReplyUserName(obj.getString("ReplyUserName"));
						item.setReplyMaxPic(obj.getString("ReplyMaxPic"));
						item.setReplyMinPic(obj.getString("ReplyMinPic"));
						item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
						item.setQuestionMinPic(obj.getString("QuestionMinPic"));
						item.setQuestionUserTypeID(obj.getInt("QuestionUserTypeID"));
						item.setReplyUserTypeID(obj.getInt("ReplyUserTypeID"));
						item.setReplyUserID(obj.getInt("ReplyUserID"));
						item.setReplyCreateDate(obj.getString("ReplyCreateDate"));
						list.add(item);
					}
				}
			}
			
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		
		
		
		return list;
	}
	
	/**
	 * Called on a worker thread from the context menu. It always ends by sending one message to
	 * handler_deleteMsg, even when the request or parsing fails.
	 */
	private void deleteMsg(int qid,int questionType){
		JSONObject jObject;
		String url;
		String returnData;
		boolean IsSuccess = false;
		// Default text shown when the request fails or the response carries no non-empty
		// ReturnMessage.
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		url = "QuestionService/DeletePatientsQuestion?questionId=" + qid  + "&questionType=" + questionType;
		
		try {
			returnData =  client.getString(url);
			jObject = new JSONObject(returnData);
			if(jObject!=null&&!"".equals(jObject)){
				 IsSuccess = jObject.getBoolean("IsSuccess");
				 String rm = jObject.getString("ReturnMessage");
				 if(rm!=null&&!"".equals(rm))
					 ReturnMessage = rm;
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		
		 // obtainMessage ties the message to handler_deleteMsg, so the result is handled on the
		 // main thread, not on this worker.
		 Message msg = handler_deleteMsg.obtainMessage();
		 Bundle bundle = new Bundle();
		 bundle.putBoolean("IsSuccess", IsSuccess);
		 bundle.putString("ReturnMessage", ReturnMessage);
		 msg.setData(bundle);
		 msg.sendToTarget();
	}
	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread.
	 */
	private Handler handler_deleteMsg = new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			
			if(IsSuccess){
				MessShow(ReturnMessage);
				// mPosition comes from the last long press. The row is removed at once so the list
				// changes before the reload below finishes.
				list.remove(mPosition);
				adapter.notifyDataSetChanged();
				if(list!=null&&!"".equals(list)&&list.size()>=0){
					int count = list.size();
					// Clears the rows shown and notifies only if there were any. Page 1 is then
					// fetched again so the list matches the server after the deletion.
					list.clear();
					if(count>0)
						adapter.notifyDataSetChanged();
					new Thread(){
						public void run() {
							final List<QuestionOrReply> data = getQuizList(1);//重新加载数据
							handler.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									// An empty reload shows the no-data view and installs an
									// adapter over the empty list. A later refresh or load-more
									// then still works with a valid adapter.
									if(list.size()==0){
										lv.mFooterView.hide();
										MessShow("没有数据！");
										ll_noDate.setVisibility(View.VISIBLE);
										adapter = new QuizAdapter(PatientServiceMessageActivity.this,list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(PatientServiceMessageActivity.this);
									}
									else{
										// Fewer than 6 rows means no further page is offered. For
										// example, 5 rows hide the footer and 8 show it.
										if(list.size()<6)
											lv.mFooterView.hide();
										else
											lv.mFooterView.show();
										adapter = new QuizAdapter(PatientServiceMessageActivity.this,list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(PatientServiceMessageActivity.this);
									}
								}
							});
						}
					}.start();
					
				}else{
					ll_noDate.setVisibility(View.VISIBLE);
					MessShow("没有数据！");
				}
			}else{
				MessShow(ReturnMessage);
			}
		}
	};

	/**
	 * Posted by the initial load thread once list holds page 1. It always dismisses the loading
	 * dialog first, then shows either the empty view or the rows.
	 */
	private Runnable showFirstPage = new Runnable() {
		@Override
		public void run() {
			pdDialog.dismiss();//取消加载数据提示框
			if(list.size()==0){
				ll_noDate.setVisibility(View.VISIBLE);
				lv.mFooterView.hide();
				MessShow("没有数据！");
			}
			else{
				// The no-data view is hidden only here. The post-delete reload does not hide it
				// again when rows come back.
				ll_noDate.setVisibility(View.GONE);
				if(list.size()<6)
					lv.mFooterView.hide();
				else
					lv.mFooterView.show();
				adapter = new QuizAdapter(PatientServiceMessageActivity.this,list);
				lv.setAdapter(adapter);
				lv.setXListViewListener(PatientServiceMessageActivity.this);
			}
		}	
	};
	
	@Override
	public void onRefresh() {//下拉刷新调用
		// After a 2-second delay page 1 is fetched on a worker thread and shown through mHandler,
		// which belongs to the main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(){
					public void run() {
						final List<QuestionOrReply> data = getQuizList(1);
						mHandler.post(new Runnable() {
							public void run() {
								// The old list is cleared before list is reassigned. A new adapter
								// is then built on the fetched data instead of notifying the old
								// one.
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new QuizAdapter(PatientServiceMessageActivity.this,list);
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
	public void onLoadMore() {//滚动到底部加载数据
		// Uses the same delay-then-thread pattern as onRefresh, but adds the next page to the
		// existing list.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Raised on the main thread before the fetch. With page 1 on screen, the first
				// load-more asks for page 2. A failed fetch adds nothing, and the next attempt
				// asks for page 3.
				pageIndex = pageIndex + 1;
				new Thread(){
					public void run() {
						final List<QuestionOrReply> templist = getQuizList(pageIndex);
						mHandler.post(new Runnable() {
							public void run() {
								// The adapter holds this same list object, so addAll followed by
								// notifyDataSetChanged is enough to show the new rows.
								list.addAll(templist);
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
	 * Ends both refresh and load-more, because either callback may have started the fetch. It
	 * stamps the header with the current time and applies the same footer rule as the first page.
	 */
	private void onLoad() {
		format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");//获取刷新时间显示时间格式
		String date = format.format(new Date());
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(date);//提示上一次刷新的时间
		if(list.size()==0)
			lv.mFooterView.hide();
		else if(list.size()<6)
			lv.mFooterView.hide();
		else
			lv.mFooterView.show();
	}
	/**
	 * Renders one QuestionOrReply per row from the list it was built with. It also wires the row's
	 * clicks to the profile, answer and large-image screens.
	 */
	private class QuizAdapter extends BaseAdapter {
		private Activity mcontext;
		
		private List<QuestionOrReply> list;
		private AsyncImageLoader asyncImageLoader;
		public QuizAdapter(Activity mcontext,List<QuestionOrReply> list) {
			this.mcontext = mcontext;
			this.list = list;
			// Each new adapter gets its own image loader, and an adapter is rebuilt on every
			// refresh and reload.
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
			// Row ids are positions, not question IDs.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final QuestionOrReply item = list.get(position);
			
			// A new row view and holder are inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(mcontext).inflate(R.layout.patientservice_item, null);
			
			ViewHolder holder = new ViewHolder();
			
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.txt_answer = (TextView) view.findViewById(R.id.txt_answer);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_userInfo = (TextView) view.findViewById(R.id.txt_userInfo);
			holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
			holder.ll_question = view.findViewById(R.id.ll_question);
			holder.img_answer = (ImageView)view.findViewById(R.id.img_answer);
			holder.img_question = (ImageView)view.findViewById(R.id.img_question);
			holder.txt_answerTime = (TextView) view.findViewById(R.id.txt_answerTime);
		
			view.setTag(holder);
			
			holder.txt_time.setText(item.getQuestionCreateDate());
			
			holder.txt_userInfo.setText(item.getQuestionUserName() + "," + item.getQuestionSexInfo()
					+ ",来自" + item.getAreaName());
			holder.txt_userInfo.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// A question user type ID of 3 opens UserAct and any other value opens
					// DoccenterAct. Either way the user ID goes in as the UserID extra.
					Intent intent = new Intent(mcontext,item.getQuestionUserTypeID() == 3 ? UserAct.class : DoccenterAct.class);
					intent.putExtra("UserID",item.getQuestionUserID());
					startActivity(intent);
				}
			});
			
			holder.txt_content.setText(ToDBC("问题：" + item.getQuestionContent()));
			
			// IsReply 0 shows the answer button and hides the reply block. For 1 it is the other
			// way round. Other values leave both as the layout sets them.
			if(item.getIsReply() == 0){
				holder.btn_answer.setVisibility(View.VISIBLE);
				
				holder.ll_question.setVisibility(View.GONE);
				holder.btn_answer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//启动答复
						Intent intent = new Intent(mcontext,PatientServiceAnswerActivity.class);
						intent.putExtra("QuestionID", item.getQuestionID());
						startActivity(intent);
					}
				});
			}else if(item.getIsReply() == 1){
				holder.btn_answer.setVisibility(View.GONE);
				holder.ll_question.setVisibility(View.VISIBLE);
				holder.txt_answerTime.setText(item.getReplyCreateDate());
				// Html.fromHtml renders the replier's name in bold, followed by the reply text.
				String str = "<b>"+item.getReplyUserName()+"：</b>"+item.getReplyContent();//改变分段文本字体样式
				holder.txt_answer.setText(Html.fromHtml(str));//回复内容
				
				String ImagPath = item.getReplyMinPic();
				if(ImagPath!=null&&!ImagPath.equals("")){
					final String imgPath = GetPucUrl(ImagPath);
					holder.img_answer.setVisibility(View.VISIBLE);
					// The URL is stored as the view tag so the loader callback can find this
					// ImageView later by URL.
					holder.img_answer.setTag(imgPath);
					// loadDrawable returns the image if it is already available, or else loads it
					// later and calls back with the drawable and its URL.
					Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,imgPath, new AsyncImageLoader.ImageCallback() {
			                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
			                    // The view is looked up by tag inside lv rather than captured, so
			                    // a late image only lands on a row that still carries that URL.
			                    ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
			                    if(imageViewByTag!=null&&!"".equals(imageViewByTag)){
			                    	imageViewByTag.setImageDrawable(imageDrawable);
			                    }
			                }
			            });
					 // An image available at once gets 15-pixel rounded corners, and one delivered
					 // by the callback is set unrounded. Until then the addpic placeholder is
					 // shown.
					 if(cachedImage!=null&&!"".equals(cachedImage)){
						 BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
			    			Bitmap bitmap = bitmapDrawable.getBitmap();
			    			imgToRoundCorner = new ImgToRoundCorner();
			    			BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap,15));
			    			holder.img_answer.setImageDrawable(drawableToRound);
					 }else
						 holder.img_answer.setImageResource(R.drawable.addpic);
					 holder.img_answer.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								String maxPath = item.getReplyMaxPic();
								if(maxPath!=null&&!"".equals(maxPath)){
									final String path = GetPucUrl(maxPath);
									// Fetches the thumbnail on a worker thread and passes it as a
									// Bitmap extra (null if the download failed). The full-size path
									// goes separately as ImgPath.
									new Thread(){
										public void run() {
											// Reloads the thumbnail URL on this worker thread and
											// passes it as the minImg Bitmap extra, or null if
											// loading failed. The full-size URL goes in separately
											// as ImgPath.
											Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
											BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
											final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
											mcontext.runOnUiThread(new Runnable() {
												public void run() {
													Intent intent = new Intent(mcontext,PatientServiceMaxImageActivity.class);
													intent.putExtra("minImg", image);
													intent.putExtra("ImgPath",path);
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
			}
			// The question picture is handled whatever the reply state, so it shows for both
			// answered and unanswered questions.
			String PicPath = item.getQuestionMinPic();
			if(PicPath!=null&&!PicPath.equals("")){
				holder.img_question.setVisibility(View.VISIBLE);
				final String imgPath = GetPucUrl(PicPath);
				holder.img_question.setTag(imgPath);
				Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext,imgPath, new AsyncImageLoader.ImageCallback() {
		                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
		                    ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
		                    if(imageViewByTag!=null&&!"".equals(imageViewByTag)){
		                    	imageViewByTag.setImageDrawable(imageDrawable);
		                    }
		                }
		            });
				 if(cachedImage!=null&&!"".equals(cachedImage)){
					 BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
		    			Bitmap bitmap = bitmapDrawable.getBitmap();
		    			imgToRoundCorner = new ImgToRoundCorner();
		    			BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap,15));
		    			holder.img_question.setImageDrawable(drawableToRound);
				 }else
					 holder.img_question.setImageResource(R.drawable.addpic);
				 // Same large-image flow as the reply picture, using the question's thumbnail and
				 // full-size URLs.
				 holder.img_question.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							String maxPath = item.getQuestionMaxPic();
						 	if(maxPath!=null&&!"".equals(maxPath)){
						 		final String path = GetPucUrl(maxPath);
								new Thread(){
									public void run() {
										Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
										BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
										final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
										mcontext.runOnUiThread(new Runnable() {
											public void run() {
												Intent intent = new Intent(mcontext,PatientServiceMaxImageActivity.class);
												intent.putExtra("minImg", image);
												intent.putExtra("ImgPath",path);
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
		
				
			
			return view;
		}
	}
	/**
	 * Shared by both picture branches in getView, and replaced with a new instance each time an
	 * already-available image is rounded.
	 */
	private ImgToRoundCorner imgToRoundCorner; 
	/**
	 * Holds the row's child views. getView fills a new holder for each inflated row and stores it
	 * as the row's tag.
	 */
	private class ViewHolder{
		TextView txt_userInfo,txt_content,txt_time, txt_answer,txt_answerTime;
		Button btn_answer;
		View ll_question;
		ImageView img_answer,img_question;
	}
}
