/*
 * Shows a full-screen popup of one to three questions, answered either by typing or by picking
 * radio choices, and posts the answers to earn points. The constructor inflates the layout and
 * hands the question list to the inner adapter. Each getView call fills a row, records its
 * question id in questionIds, and wires listeners that put typed text into answerContent and
 * chosen answer ids into answerId. The submit button, bound in getView, checks these against the
 * question count, joins them into one reply and calls questionAnswers on a new thread, which
 * reports to handler.
 */
package com.hk515.doctor.workstation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.hk515.doctor.R;
import com.hk515.entity.InformationAnswer;
import com.hk515.entity.InformationQuestion;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * It extends PopupWindow. The Activity passed in is used for inflation, for toasts and for
 * starting the detail screen.
 */
public class InformationQuestionActivity extends PopupWindow {
	private ImageView img;
	private Activity context;
	private View mMenuView;
	private int BusinessInfoID;
	private LinearLayoutForListView lv;
	/**
	 * Holds the selected answer ids as decimal strings. Radio clicks add them and unchecking
	 * removes them, so its size is the number of choices currently checked.
	 */
	private List<String> answerId = new ArrayList<String>();
	/**
	 * Holds typed answers keyed by question id as a string. Only non-empty text is stored and no
	 * entry is ever removed, so clearing a field keeps its last non-empty text.
	 */
	private Map<String,String> answerContent = new HashMap<String,String>();
	private Button btn_ok;
	private String UserID;
	private int ProfessionalPrideID;
	private int ProfessionalPrideType;
	/**
	 * Sized to the question count, but getView fills only indexes 0 to 2 as rows are drawn. Submit
	 * reads it to find each typed field and to order the reply.
	 */
	private int[] questionIds;
	private InformationQuestionAdapter adapter;
	/**
	 * Score appears only in the button label, and the ids are kept for the submit request and the
	 * follow-up screen. list must not be null, since its size sets the length of questionIds.
	 */
	public InformationQuestionActivity(Activity context,List<InformationQuestion> list,String Score,String UserID,int BusinessInfoID,int ProfessionalPrideID,int ProfessionalPrideType) {
		super(context);
		this.context=context;
		this.BusinessInfoID=BusinessInfoID;
		this.UserID = UserID;
		this.ProfessionalPrideID=ProfessionalPrideID;
		this.ProfessionalPrideType=ProfessionalPrideType;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.information_question, null);
		btn_ok = (Button) mMenuView.findViewById(R.id.btn_ok);
		lv = (LinearLayoutForListView) mMenuView.findViewById(R.id.lv_question);
		img=(ImageView) mMenuView.findViewById(R.id.img);
		questionIds = new int[list.size()];
		adapter = new InformationQuestionAdapter(context, list,btn_ok);
		lv.setAdapter(adapter);
		
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// With Score "10" the label reads "确认提交，10积分到手".
		btn_ok.setText("确认提交，"+Score+"积分到手");
		this.setContentView(mMenuView);
		// The popup is full-screen and focusable, so the EditText rows can take keyboard input.
		// Its background is the transparent drawable.
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
	}
	
	/**
	 * Runs on a worker thread because it makes a blocking post. After a JSONException it still
	 * sends one message to handler carrying the defaults.
	 */
	private void questionAnswers(String ReplayContent){
		// These defaults are reported when the server gives no usable answer: failure with the
		// generic failure text.
		boolean IsSuccess=false;
		String ReturnMessage="操作失败！";
		IJsonLoading jsonHelper = new JsonLoading();
		JSONObject res;
		try {
			// Sends
			// {"ProfessionalPrideAddScore":{"UserID","BusinessInfoID","ReplayContent","PlatformType":2}}.
			// All answers travel as one delimited string, for example "5$^@^$9".
			res = jsonHelper.postLoading("ProfessionalPrideService/AddBusinessInfoScore", new JSONStringer().object()
					.key("ProfessionalPrideAddScore")
					.object()
					.key("UserID")
					.value(UserID)
					.key("BusinessInfoID")
					.value(BusinessInfoID)
					.key("ReplayContent")
					.value(ReplayContent)
					.key("PlatformType")
					.value(2)
					.endObject().endObject().toString());
			if (res != null && !"".equals(res)) {
				IsSuccess=res.getBoolean("IsSuccess");
				String rm = res.getString("ReturnMessage");
				// An empty ReturnMessage keeps the default text.
				if (rm != null && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// obtainMessage binds the message to handler, so sendToTarget delivers the bundle on the
		// thread that owns handler's Looper, not on the worker thread.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	
	/**
	 * Built with the no-argument constructor during field initialisation, so it uses the Looper of
	 * the thread that constructs the popup. On success it shows the server text, opens
	 * InformationDetailActivity with the two pride values and dismisses the popup. On failure it
	 * only shows the text, leaving the popup open for another try.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess=bundle.getBoolean("IsSuccess");
			//return的信息
			String ReturnMessage=bundle.getString("ReturnMessage");
			if(IsSuccess){
				Toast.makeText(context, ReturnMessage, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context,InformationDetailActivity.class);
				intent.putExtra("ProfessionalPrideID", ProfessionalPrideID);
				intent.putExtra("ProfessionalPrideType", ProfessionalPrideType);
				context.startActivity(intent);
				dismiss();
			}else{
				Toast.makeText(context, ReturnMessage, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Builds one row per question. Besides returning views, it registers the listeners that fill
	 * answerId and answerContent, and it rebinds the submit button on every call.
	 */
	public class InformationQuestionAdapter extends BaseAdapter{
		private Activity mcontext;
		private List<InformationQuestion> list;
		private Button btn_ok;
		public InformationQuestionAdapter(Activity mcontext,List<InformationQuestion> list,Button btn_ok){
			this.mcontext=mcontext;
			this.list=list;
			this.btn_ok=btn_ok;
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
		 * These fields are shared by all rows, so they hold the values of the row drawn last.
		 * Submit branches on type as it stands when the button is clicked.
		 */
		private String text="";
		private int questionId = -1;
		private int type = 0;
		private List<InformationAnswer> answerList ;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final InformationQuestion item = list.get(position);
			type = item.getqType();
			// Only the first three positions are recorded, matching the three question counts the
			// submit logic handles.
			if(position == 0){
				questionIds[0] = item.getId();
			}
			else if(position == 1){
				questionIds[1] = item.getId();
			}
			else if(position == 2){
				questionIds[2] = item.getId();
			}
			// Inflates and caches the child views once, then reuses them through the view tag when
			// a row is recycled.
			if(convertView == null){
				convertView = LayoutInflater.from(mcontext).inflate(R.layout.information_question_item,null);
				holder = new ViewHolder();
				holder.txt_question_e = (TextView) convertView.findViewById(R.id.txt_question_e);
				holder.txt_question_r = (TextView) convertView.findViewById(R.id.txt_question_r);
				holder.rl_rdo = convertView.findViewById(R.id.rl_rdo);
				holder.rl_et = convertView.findViewById(R.id.rl_et);
				holder.et_question = (EditText) convertView.findViewById(R.id.et_question);
				holder.rdo_group = (RadioGroup) convertView.findViewById(R.id.rdo_group);
				holder.rdo_1 = (RadioButton) convertView.findViewById(R.id.rdo_1);
				holder.rdo_2 = (RadioButton) convertView.findViewById(R.id.rdo_2);
				holder.rdo_3 = (RadioButton) convertView.findViewById(R.id.rdo_3);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Type 1 is a free-text question: the text area is shown and the radio area is hidden.
			if(type == 1){
				holder.rl_et.setVisibility(View.VISIBLE);
				holder.rl_rdo.setVisibility(View.GONE);
				holder.txt_question_e.setText(item.getQuestionsContent());
				questionId = item.getId();
				// Stores the question id as an Integer tag on the field, so both the watcher and
				// the submit handler map the field to its question through it.
				holder.et_question.setTag(questionId);
				final ViewHolder itemHolder = holder;
				// Reads the id from the tag when the text changes instead of capturing it, so a
				// recycled field stores text under the question it currently shows.
				holder.et_question.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						text =s.toString();
                        if(text!=null&&!"".equals(text)){
                        	int id=(Integer) itemHolder.et_question.getTag();
     						answerContent.put(String.valueOf(id), text);
                        }

					}
				});
				
			}
			else if(type == 2){
				// Type 2 is a choice question with two or three options. answerList needs at least
				// two entries, since indexes 0 and 1 are read unconditionally.
				holder.rdo_group.setFocusable(false);
				holder.rl_et.setVisibility(View.GONE);
				holder.rl_rdo.setVisibility(View.VISIBLE);
				holder.txt_question_r.setText(item.getQuestionsContent());
				answerList = item.getInformationAnswerInfo();
				final InformationAnswer answer1 = answerList.get(0);
				holder.rdo_1.setText(answer1.getAnswerInfo());
				final InformationAnswer answer2 = answerList.get(1);
				holder.rdo_2.setText(answer2.getAnswerInfo());
				// With only two answers the third button is hidden and gets no listeners.
				if(answerList.size() < 3){
					holder.rdo_3.setVisibility(View.GONE);
				}
				else{
					final InformationAnswer answer3 = answerList.get(2);
					holder.rdo_3.setText(answer3.getAnswerInfo());
					final ViewHolder itemHolder = holder;
					// A click adds the id only if the button ends up checked and the id is not stored
					// yet (a second click on a checked button adds nothing). The matching check
					// listener removes it on uncheck, so switching choices inside the RadioGroup
					// swaps the stored id.
					holder.rdo_3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(itemHolder.rdo_3.isChecked() && !answerId.contains(String.valueOf(answer3.getAnswerID()))){
								answerId.add(String.valueOf(answer3.getAnswerID()));
							}
						}
					});
					holder.rdo_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked == false){
								answerId.remove(String.valueOf(answer3.getAnswerID()));
							}
							
						}
					});
				}
				// Uses the same pair as the third button, adding on click and removing on uncheck,
				// for the first two choices.
				final ViewHolder itemHolder = holder;
				holder.rdo_1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(itemHolder.rdo_1.isChecked() && !answerId.contains(String.valueOf(answer1.getAnswerID()))){
							answerId.add(String.valueOf(answer1.getAnswerID()));
						}
					}
				});
				holder.rdo_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked == false){
							answerId.remove(String.valueOf(answer1.getAnswerID()));
						}
						
					}
				});
				holder.rdo_2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(itemHolder.rdo_2.isChecked() && !answerId.contains(String.valueOf(answer2.getAnswerID()))){
							answerId.add(String.valueOf(answer2.getAnswerID()));
						}
					}
				});
				holder.rdo_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked == false){
							answerId.remove(String.valueOf(answer2.getAnswerID()));
						}
						
					}
				});
				
			}
			// Rebound on every getView call, so the listener from the last-drawn row handles the
			// click. It reads the shared type, questionIds, answerContent and answerId.
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String msgString="";
					String ReplayContent="";
					if(type == 1){
						// Reads the last question's field directly and stores its text if
						// non-empty, then requires the stored count to reach the question count.
						// For example, with texts a, b and c for positions 0 to 2, the reply is
						// "a$^@^$b$^@^$c", ordered by question position.
						if(questionIds.length == 3){
							EditText editText = (EditText) lv.findViewWithTag(questionIds[2]);
							String mStr=editText.getText().toString();
                            if(mStr!=null&&!"".equals(mStr)){
     						   answerContent.put(String.valueOf(questionIds[2]), editText.getText().toString());
                            }
                            if(answerContent.size()<3){
                            	msgString="请先回答问题再提交！";
                            }else{
                            	ReplayContent=answerContent.get(String.valueOf(questionIds[0]))+"$^@^$"+answerContent.get(String.valueOf(questionIds[1]))+"$^@^$"+answerContent.get(String.valueOf(questionIds[2]));
                            }
						}
						else if(questionIds.length == 2){
							EditText editText = (EditText) lv.findViewWithTag(questionIds[1]);
							String mStr=editText.getText().toString();
                            if(mStr!=null&&!"".equals(mStr)){
    						   answerContent.put(String.valueOf(questionIds[1]), editText.getText().toString());
                            }
                            if(answerContent.size()<2){
                            	msgString="请先回答问题再提交！";
                            }else{
                            	ReplayContent=answerContent.get(String.valueOf(questionIds[0]))+"$^@^$"+answerContent.get(String.valueOf(questionIds[1]));
                            }
						}
						else if(questionIds.length == 1){
							EditText editText = (EditText) lv.findViewWithTag(questionIds[0]);
							String mStr=editText.getText().toString();
                            if(mStr!=null&&!"".equals(mStr)){
     						   answerContent.put(String.valueOf(questionIds[0]), editText.getText().toString());
                            }
                            if(answerContent.size()<1){
                            	msgString="请先回答问题再提交！";
                            }else{
                            	ReplayContent=answerContent.get(String.valueOf(questionIds[0]));
                            }
						}
					}
					else if( type == 2){
						// Needs one checked id per question. The ids are parsed as ints and sorted
						// ascending, so checked ids "12", "5" and "9" give "5$^@^$9$^@^$12"
						// whatever the click order.
						if(questionIds.length == 3){
							if(answerId.size()<3){
								msgString="请先回答问题再提交！";
							}else{
								int[] compare = new int[3];
								compare[0]=Integer.valueOf(answerId.get(0));
								compare[1]=Integer.valueOf(answerId.get(1));
								compare[2]=Integer.valueOf(answerId.get(2));
								Arrays.sort(compare);
								ReplayContent=compare[0]+"$^@^$"+compare[1]+"$^@^$"+compare[2];
							}
						}
						else if(questionIds.length == 2){
							if(answerId.size()<2){
								msgString="请先回答问题再提交！";
							}else{
								int[] compare = new int[2];
								compare[0]=Integer.valueOf(answerId.get(0));
								compare[1]=Integer.valueOf(answerId.get(1));
								Arrays.sort(compare);
								ReplayContent=compare[0]+"$^@^$"+compare[1];
							}
						}
						else if(questionIds.length == 1){
							if(answerId.size()<1){
								msgString="请先回答问题再提交！";
							}else{
								// A single choice is sent as stored, without parsing or sorting.
								ReplayContent=answerId.get(0);
							}
						}
					}
					// A non-empty msgString means an answer is missing, so only a toast is shown
					// and nothing is posted.
					if(msgString!=null&&!"".equals(msgString)){
						Toast.makeText(mcontext, msgString, Toast.LENGTH_SHORT).show();
					}else{
						// The post runs on a worker thread; its result reaches handler.
						final String reply = ReplayContent;
						new Thread() {
							public void run() {
								questionAnswers(reply);
							}
						}.start();
					}
					
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's child views. One holder serves both layouts, and getView toggles rl_et and
	 * rl_rdo by question type.
	 */
	private class ViewHolder {
        TextView txt_question_e,txt_question_r;
        EditText et_question;
        RadioGroup rdo_group;
        RadioButton rdo_1;
        RadioButton rdo_2;
        RadioButton rdo_3;
        View rl_rdo;
        View rl_et;
    }
}
