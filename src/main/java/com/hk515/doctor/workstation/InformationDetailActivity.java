/*
 * Shows the detail of one professional-pride item and lets the user answer its questions to earn
 * points. A worker thread posts a JSON request to fill item, IsSuccess and ReturnMessage, then
 * hands off through handler to updateRunnable, which renders the HTML content in the WebView and
 * sets up the score button. For a not-yet-obtained, unexpired item, tapping the score button
 * fetches a question list on another thread and shows it in an InformationQuestionActivity popup
 * anchored on the button. Both the back key and the back button start InformationActivity.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.hk515.common.ErrorLog;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.Information;
import com.hk515.entity.InformationAnswer;
import com.hk515.entity.InformationQuestion;
import com.hk515.http.HKRestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class InformationDetailActivity extends BaseActivity {
	/**
	 * Read from the launching intent, defaulting to 0; only type 1 keeps the score button visible.
	 */
	private int ProfessionalPrideID;
	private int ProfessionalPrideType;
	private String UserID;
	/**
	 * Filled in updateRunnable from the item's integral and passed on to the question popup.
	 */
	private String Score;
	private Information item;
	/**
	 * Written by getInformation on the worker thread and read by updateRunnable on the main
	 * thread; ReturnMessage is what the user sees when loading fails.
	 */
	private boolean IsSuccess = false;
	private  String ReturnMessage="操作失败！";
	private Handler handler;
	private Button btn_back;
	private Button btn_score;
	private WebView wv_content;
	private InformationQuestionActivity menuWindow;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The new InformationActivity is started here. Passing the key on to super keeps the
		// default back handling, which then finishes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(InformationDetailActivity.this, InformationActivity.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_detail);
		// Must run before the loading thread, because getInformation sends UserID and the ID and
		// type fields read here.
		initControll();
		// Created on the main thread, so runnables posted from worker threads run there and may
		// touch views.
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				item = getInformation();
				handler.post(updateRunnable);
			};
		}.start();
		initClick();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Repeats the onCreate load with a fresh Handler; the views and listeners set up in
		// onCreate stay in place.
		handler = new Handler();
		showLoading("提示", "正在加载中！");
		new Thread() {
			public void run() {
				super.run();
				item = getInformation();
				handler.post(updateRunnable);
			};
		}.start();

	}

	private void initControll() {

		setText(R.id.topMenuTitle, "资讯详细");
		setGone(R.id.btnTopMore);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		Intent intent = getIntent();
		ProfessionalPrideID = intent.getIntExtra("ProfessionalPrideID", 0);
		ProfessionalPrideType = intent.getIntExtra("ProfessionalPrideType", 0);
		// When not logged in, UserID stays null and is written as JSON null in the request.
		if(this.isLogin){
			UserID = this.info.getId();
		}
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_score = (Button) findViewById(R.id.btn_score);
		wv_content = (WebView) findViewById(R.id.wv_content);
	}

	private void initClick() {
		btn_score.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only state 0 reacts to a tap; for any other state the click does nothing.
				if (item.getIsObtainState() == 0) {
					// The server's Btnflag marks an item past its validity window, so only a
					// message is shown and nothing is fetched.
					if (item.isBtnflag()) {
						MessShow("已超过7天有效期，不能获取本次积分");
					} else {
						// The questions are fetched on a worker thread and shown on the main
						// thread through handler.
						new Thread() {
							public void run() {
								final List<InformationQuestion> question = getQuestionList(ProfessionalPrideID);
								handler.post(new Runnable() {
									public void run() {
										// getQuestionList never returns null, so the size check is
										// what catches a failed or empty fetch.
										if (question != null && !"".equals(question)
												&& question.size() > 0) {
											// ProfessionalPrideID is passed for two of the popup's
											// parameters.
											menuWindow = new InformationQuestionActivity(
													InformationDetailActivity.this, question,
													Score, UserID, ProfessionalPrideID,
													ProfessionalPrideID, ProfessionalPrideType);
											menuWindow.showAtLocation(btn_score,
													Gravity.CENTER_VERTICAL, 0, 0);
										} else {
											MessShow("没有提问列表！");
										}
									}
								});
							};
						}.start();
					}
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InformationDetailActivity.this, InformationActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	// 在主线程上显示加载到的资讯详情
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			// Dismissed first, so the loading dialog closes on both success and failure.
			pdDialog.dismiss();
			// getInformation never returns null, so in practice IsSuccess decides the branch.
			if (item != null&&IsSuccess) {
				if (ProfessionalPrideType != 1) {
					btn_score.setVisibility(View.GONE);
				} else {
					Score = String.valueOf(item.getIntegral());
					// State 0 shows the reward; for example, Integral 5 gives "获取5积分". State 1
					// changes the background and shows that points were already obtained. Other
					// values leave the button as the layout defines it.
					if (item.getIsObtainState() == 0) {
						btn_score.setText("获取" + Score + "积分");
					} else if (item.getIsObtainState() == 1) {
						btn_score.setBackgroundResource(R.drawable.button2);
						btn_score.setText("已获取积分");
					}
				}
				// The content is wrapped in a minimal page with a UTF-8 meta tag, and the data is
				// loaded as UTF-8 with no base URL.
				wv_content
						.loadDataWithBaseURL(
								null,
								"<html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'></head><body>"
										+ item.getContent() + "</body></html>",
								"text/html", "utf-8", null);
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	private Information getInformation() {
		Information item = new Information();
		// A reload starts as failed, so one that gets no reply does not keep the last one's result.
		IsSuccess = false;
		ReturnMessage = "操作失败！";
		try {
			JSONStringer vehicle = new JSONStringer()
					.object()
					.key("pridePara")
					.object()
					.key("UserID")
					.value(UserID)
					.key("ProfessionalPrideID")
					.value(ProfessionalPrideID)
					.key("ProfessionalPrideType")
					.value(ProfessionalPrideType)
					.key("PageIndex").value(1L).endObject().endObject();
			// If res is null, IsSuccess stays false and the default message remains.
			JSONObject res = jsonHelper.postLoading("ProfessionalPrideService/GetProfessionalPrideDetail", vehicle.toString());
			if(res != null && !"".equals(res)){
				// A missing key throws JSONException, which is caught below; the empty item is
				// then returned.
				IsSuccess = res.getBoolean("IsSuccess");
				String rm = res.getString("ReturnMessage");
				// An empty server message keeps the default failure text.
				if(rm!=null&&!"".equals(rm))
				ReturnMessage = rm;
			}
			// Fields are copied in order; if one is missing, the exception leaves the earlier ones
			// set, and IsSuccess is still true.
			if (IsSuccess) {
				JSONObject obj = res.getJSONObject("ReturnData");
				item.setContent(obj.getString("Content"));
				item.setCreateDate(obj.getString("CreateDate"));
				item.setId(obj.getInt("Id"));
				item.setIntegral(obj.getInt("Integral"));
				item.setMinPic(obj.getString("MinPic"));
				item.setPridedType(obj.getInt("PridedType"));
				item.setState(obj.getBoolean("State"));
				item.setTitle(obj.getString("Title"));
				item.setIsObtainState(obj.getInt("IsObtainState"));
				item.setIsQuestionType(obj.getInt("IsQuestionType"));
				item.setQuestionsTitle(obj.getString("QuestionsTitle"));
				item.setBtnflag(obj.getBoolean("Btnflag"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * 获取试题
	 */
	private List<InformationQuestion> getQuestionList(int professionalPrideID) {
		List<InformationQuestion> list = new ArrayList<InformationQuestion>();
		HKRestClient client = new HKRestClient();
		boolean isSuccess = false;
		// The ID travels as a query parameter on a GET request.
		String Url = "ProfessionalPrideService/GetQuestionsAndAnswerList?professionalPrideId="
				+ professionalPrideID;
		try {
			String json = client.getString(Url);
			// A null or malformed reply throws here and falls to the catch, which returns the
			// empty list.
			JSONObject jObject = new JSONObject(json);
			if (jObject != null && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						InformationQuestion question = new InformationQuestion();
						question.setBusinessInfoID(obj
								.getInt("BusinessInfoID"));
						question.setId(obj.getInt("Id"));
						question.setqType(obj.getInt("QType"));
						question.setQuestionsContent(obj
								.getString("QuestionsContent"));
						// Each question gets its own answer list, which stays empty when
						// AnswerInfo has no entries.
						List<InformationAnswer> answerList = new ArrayList<InformationAnswer>();
						JSONArray Aarray = obj.getJSONArray("AnswerInfo");
						int AarryLength = Aarray.length();
						if (AarryLength > 0) {
							for (int j = 0; j < Aarray.length(); j++) {
								JSONObject Aobj = Aarray.getJSONObject(j);
								InformationAnswer answer = new InformationAnswer();
								answer.setAnswerID(Aobj.getInt("AnswerID"));
								answer.setAnswerInfo(Aobj
										.getString("AnswerInfo"));
								answer.setbIQuestionID(Aobj
										.getInt("BIQuestionID"));
								answerList.add(answer);
							}
						}
						question.setInformationAnswerInfo(answerList);
						list.add(question);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the list is returned with whatever questions were fully
			// added before the error.
			ErrorLog.W("Activity", e);
		}
		return list;
	}
}
