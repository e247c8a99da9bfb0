/*
 * Shows a paged list of question-verification records fetched through HKRestClient from
 * QuestionService, and lets the user pass or delete them. Each network call runs on a plain worker
 * thread. Results come back to the main thread through runOnUiThread, mHandler or one of the two
 * Handler fields, which then replace or edit the shared list and rebuild or notify the adapter. A
 * long press records the row before the context menu starts a delete, and handler_deleteMsg
 * removes that row on success. Passing a request and pull-down refresh both reload page 1, while
 * pull-up appends the next page, the last two after a 2-second delay.
 */
package com.hk515.doctor.patientservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.entity.QuestionValidationInfo;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing MyListView's listener lets pull-down and pull-up gestures call onRefresh and
 * onLoadMore. The listener is attached only once a loaded page has rows.
 */
public class PatientServiceValidatorActivity extends BaseActivity implements
		MyListView.IXListViewListener {
	/**
	 * Item ids for the two context menu entries; onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_MENU_DEL = 0;
	private static final int CONTEXT_MENU_CANCEL = 1;
	private Button btn_message;
	private Button btn_validator;
	private Button btn_question;
	private MyListView lv;
	/**
	 * Row chosen by the latest long press; the delete entry reads its VerificationID.
	 */
	private QuestionValidationInfo pressedInfo;
	/** 已加载的验证信息 */
	private List<QuestionValidationInfo> list;
	/** 当前页码 */
	private int pageIndex = 1;
	/** 当前条目的position */
	private int mPosition;
	private ValidatorAdapter adapter;

	private SimpleDateFormat format;
	/**
	 * Posts work back to the main thread for refresh, load more and the reload after a pass; it is
	 * created at the end of initControll.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initControll must run first because it assigns lv and the buttons that
		// registerForContextMenu and initClickListener use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patientservice);
		initControll();
		registerForContextMenu(lv);
		initClickListener();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Delete sends its request on a worker thread because deleteMsg blocks on the network, and
		// the result reaches the main thread through handler_deleteMsg. Returning true marks
		// either entry handled, including cancel, which does nothing.
		switch (item.getItemId()) {
		// 删除
		case CONTEXT_MENU_DEL:
			new Thread() {
				public void run() {
					deleteMsg(pressedInfo.getVerificationID());
				}
			}.start();
			break;
		// 取消
		case CONTEXT_MENU_CANCEL:
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Every long press on lv builds the same two-entry menu, whatever row was pressed.
		menu.setHeaderTitle("提示");
		menu.add(0, CONTEXT_MENU_DEL, 1, "删除");
		menu.add(0, CONTEXT_MENU_CANCEL, 2, "取消");
	}

	/**
	 * Sets up the title bar and tabs, drawing the validator tab as active and the message tab as
	 * inactive, then starts the page-1 load.
	 */
	private void initControll() {
		setText(R.id.topMenuTitle, "患者服务");
		setGone(R.id.btn_back);
		setText(R.id.btnTopMore, "@提问");
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnPatientService, R.drawable.hzfw0);
		btn_message = (Button) findViewById(R.id.btn_message);
		btn_validator = (Button) findViewById(R.id.btn_validator);
		btn_question = (Button) findViewById(R.id.btnTopMore);
		lv = (MyListView) findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		btn_message.setTextColor(Color.rgb(66, 66, 66));
		btn_message.setBackgroundResource(R.drawable.tab1);
		btn_validator.setTextColor(Color.rgb(77, 77, 77));
		btn_validator.setBackgroundResource(R.drawable.tab2_active);
		// The first page is fetched on a worker thread and shown on the main thread.
		new Thread() {
			public void run() {
				final List<QuestionValidationInfo> data = getValidatorList(1);
				runOnUiThread(new Runnable() {
					public void run() {
						list = data;
						// An empty first page shows a notice and leaves lv without an adapter or
						// listener, so no refresh or load-more callbacks are wired up. Fewer than
						// 6 rows hide the load-more footer; for example, 4 rows hide it and 6 show
						// it.
						if (list.size() == 0) {
							lv.mFooterView.hide();
							MessShow("没有数据！");
						} else {
							if (list.size() < 6) {
								lv.mFooterView.hide();
							} else {
								lv.mFooterView.show();
							}
							adapter = new ValidatorAdapter(PatientServiceValidatorActivity.this, list);
							lv.setAdapter(adapter);
							lv.setXListViewListener(PatientServiceValidatorActivity.this);
						}
					}
				});
			}
		}.start();
		// The first load doesn't need mHandler because it posts through runOnUiThread. onRefresh
		// and onLoadMore, which do use it, can only fire after the listener is attached on the
		// main thread.
		mHandler = new Handler();
	}

	private void initClickListener() {
		btn_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatientServiceValidatorActivity.this,
						PatientServiceMessageActivity.class);
				PatientServiceValidatorActivity.this.startActivity(intent);
				// The message tab replaces this screen, and finish() removes it from the back
				// stack. The question button below opens its screen on top and keeps this one.
				PatientServiceValidatorActivity.this.finish();
			}
		});

		btn_question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PatientServiceValidatorActivity.this,
						PatientServiceATDocActivity.class);
				PatientServiceValidatorActivity.this.startActivity(intent);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				pressedInfo = (QuestionValidationInfo) lv
						.getItemAtPosition(position);
				// lv's positions count one row before the data, so subtracting 1 gives the index
				// into list; for example, pressing the first record gives position 1 and mPosition
				// 0.
				mPosition = position - 1;
				// Returning false lets the long press go on to open the context menu registered on
				// lv, so pressedInfo and mPosition are always set before onContextItemSelected runs.
				return false;
			}
		});
	}

	/** 获取验证信息 */
	private List<QuestionValidationInfo> getValidatorList(int pageIndex) {
		// Blocking fetch of one page, so it must run off the main thread. It returns an empty list
		// when the request throws, the JSON can't be parsed, IsSuccess is false or ReturnData is
		// empty, so callers cannot tell a failure from an empty page. A missing or mistyped field
		// in a record stops parsing there, and the rows read so far are returned.
		List<QuestionValidationInfo> list = new ArrayList<QuestionValidationInfo>();
		HKRestClient client = new HKRestClient();
		String Url = "QuestionService/GetValidationInfoView?pageIndex=" + pageIndex;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			boolean isSuccess = false;
			if (null != jObject && !"".equals(jObject)) {
				isSuccess = jObject.getBoolean("IsSuccess");
			}
			if (isSuccess) {
				JSONArray array = jObject.getJSONArray("ReturnData");
				int arrayLength = array.length();
				if (arrayLength > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						QuestionValidationInfo item = new QuestionValidationInfo();
						item.setAreaName(obj.getString("AreaName"));
						item.setByUserID(obj.getInt("ByUserID"));
						item.setByUserName(obj.getString("ByUserName"));
						item.setCreateTime(obj.getString("CreateTime"));
						item.setIsValidation(obj.getInt("IsValidation"));
						item.setSendValidationType(obj
								.getInt("SendValidationType"));
						item.setSexInfo(obj.getString("SexInfo"));
						item.setUserID(obj.getInt("UserID"));
						item.setVerificationID(obj.getInt("VerificationID"));
						item.setByUserTypeID(obj.getInt("ByUserTypeID"));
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
	 * Keeps a reference to the list passed in, so remove, addAll and clear on the activity's list
	 * show after notifyDataSetChanged. Whenever the activity assigns a new list, it also builds a
	 * new adapter.
	 */
	private class ValidatorAdapter extends BaseAdapter {
		private Context mcontext;
		private List<QuestionValidationInfo> list;

		public ValidatorAdapter(Context mcontext,
				List<QuestionValidationInfo> list) {
			this.mcontext = mcontext;
			this.list = list;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call rather than reusing convertView, so each row
			// starts from the layout's default text, visibility and buttons, and no listener
			// carries over between records.
			final QuestionValidationInfo item = list.get(position);
			View view = LayoutInflater.from(mcontext).inflate(
					R.layout.patientservice_validator_item, null);
			ViewHolder holder = new ViewHolder();
			holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
			holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
			holder.txt_userInfo = (TextView) view.findViewById(R.id.txt_userInfo);
			holder.btn_question = (Button) view.findViewById(R.id.btn_question);
			holder.btn_validator = (Button) view.findViewById(R.id.btn_validator);
			view.setTag(holder);
			holder.txt_time.setText(item.getCreateTime());
			// When ByUserTypeID is 3, the line shows name, sex and area, and a tap opens UserAct
			// with UserID. Any other value shows only the name and opens DoccenterAct.
			if (item.getByUserTypeID() == 3) {
				holder.txt_userInfo.setText(item.getByUserName() + "," +item.getSexInfo() + ",来自"+item.getAreaName());
				holder.txt_userInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mcontext,
								UserAct.class);
						intent.putExtra("UserID",
								item.getUserID());
						PatientServiceValidatorActivity.this
								.startActivity(intent);
					}

				});
			} else {
				holder.txt_userInfo.setText(item.getByUserName());
				holder.txt_userInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mcontext,
								DoccenterAct.class);
						// For SendValidationType 1 the profile opened is UserID; for any other
						// type it is ByUserID.
						if (item.getSendValidationType() == 1) {
							intent.putExtra("UserID",
									item.getUserID());
						} else {
							intent.putExtra("UserID",
									item.getByUserID());
						}
						PatientServiceValidatorActivity.this
								.startActivity(intent);
					}

				});
			}

			// 申请验证
			if (item.getSendValidationType() == 1) {
				// Rows with SendValidationType 1 hide the question button and show the verify
				// button. Only a row with IsValidation 0 gets a click action, which calls
				// sendValidator on a worker thread; its reply goes to handler.
				holder.txt_content.setText("：向我申请@提问验证");
				holder.btn_question.setVisibility(View.GONE);
				holder.btn_validator.setVisibility(View.VISIBLE);
				// 未验证
				if (item.getIsValidation() == 0) {
					holder.btn_validator
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									new Thread() {
										public void run() {
											sendValidator(item.getVerificationID());
										}
									}.start();
								}
							});
				}
				// 已验证
				else if (item.getIsValidation() == 1) {
					// A row with IsValidation 1 gets a different background and fixed text, and no
					// click action.
					holder.btn_validator.setBackgroundResource(R.drawable.bt3);
					holder.btn_validator.setText("已验证");
				}
			}
			// 验证通过
			else if (item.getSendValidationType() == 2) {
				// With SendValidationType 2, the question button is set up only when IsValidation
				// is 1. Otherwise, and for any other SendValidationType, the row keeps the
				// layout's defaults.
				if (item.getIsValidation() == 1) {
					holder.txt_content.setText("：@提问验证通过");
					holder.btn_question.setVisibility(View.VISIBLE);
					holder.btn_validator.setVisibility(View.GONE);
					holder.btn_question.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mcontext,
									PatientServiceQuestionActivity.class);
							// Opens the question screen for the doctor ByUserID, passing Flags 2.
							intent.putExtra("DoctorUserID",
									item.getByUserID());
							intent.putExtra("Flags", 2);
							PatientServiceValidatorActivity.this
									.startActivity(intent);
						}
					});
				}
			}
			return view;
		}
	}

	/**
	 * Holds one row's views; getView fills it and stores it as the row's tag.
	 */
	private class ViewHolder {
		TextView txt_content;
		Button btn_question;
		Button btn_validator;
		TextView txt_time;
		TextView txt_userInfo;
	}
	/**
	 * Created while the activity is constructed on the main thread, so its replies run there. On
	 * success it removes the entry at mPosition, the index saved by the last long press, and
	 * redraws. On failure it only shows the message.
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
	/**
	 * Runs on a worker thread. IsSuccess starts false and the message starts as a generic failure
	 * text, so a thrown request still sends a reply. A non-empty ReturnMessage replaces that text,
	 * and an exception keeps whatever was read before it.
	 */
	private void deleteMsg(int VerificationID) {
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		String Url = "QuestionService/DeleteValidationInfo?"
				+ "VerificationID=" + VerificationID;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (null != jObject && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				if (null != rm && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}
		// obtainMessage binds the message to handler_deleteMsg, so sendToTarget delivers the
		// result on the main thread.
		Message msg = handler_deleteMsg.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Handles the reply from sendValidator. On success it empties the list and notifies the
	 * current adapter so old rows vanish at once, then reloads page 1 and resets pageIndex. On
	 * failure it only shows the message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				if (null != list && list.size() >= 0) {
					list.clear();
					adapter.notifyDataSetChanged();
					// After a successful pass, the view restarts from page 1 so the row shows its
					// new verified state; the page is fetched on a worker thread.
					new Thread() {
						public void run() {
							final List<QuestionValidationInfo> data = getValidatorList(1);
							mHandler.post(new Runnable() {
								public void run() {
									list = data;
									pageIndex = 1;
									if (list.size() == 0) {
										lv.mFooterView.hide();
										MessShow("没有数据！");
									} else {
										if (list.size() < 6) {
											lv.mFooterView.hide();
										} else {
											lv.mFooterView.show();
										}
										adapter = new ValidatorAdapter(PatientServiceValidatorActivity.this, list);
										lv.setAdapter(adapter);
										lv.setXListViewListener(PatientServiceValidatorActivity.this);
									}
								}
							});
						}
					}.start();
				}
			} else {
				MessShow(ReturnMessage);
			}
		}
	};

	/**
	 * Follows the same reply pattern as deleteMsg, but calls PassVerified and reports to handler,
	 * whose success path reloads page 1.
	 */
	private void sendValidator(int verificationID) {
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		String Url = "QuestionService/PassVerified?"
				+ "verificationID=" + verificationID;
		try {
			String str = client.getString(Url);
			JSONObject jObject = new JSONObject(str);
			if (null != jObject && !"".equals(jObject)) {
				IsSuccess = jObject.getBoolean("IsSuccess");
				String rm = jObject.getString("ReturnMessage");
				if (null != rm && !"".equals(rm)) {
					ReturnMessage = rm;
				}
			}
		} catch (Exception e) {
			ErrorLog.W("Activity", e);
		}

		Message msg = handler.obtainMessage();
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
					public void run() {
						final List<QuestionValidationInfo> data = getValidatorList(1);
						mHandler.post(new Runnable() {
							public void run() {
								list.clear();
								list = data;
								pageIndex = 1;
								adapter = new ValidatorAdapter(PatientServiceValidatorActivity.this,
										list);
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
		// 加载
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex++;
				new Thread() {
					public void run() {
						final List<QuestionValidationInfo> tempList = getValidatorList(pageIndex);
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
	 * Ends both the refresh and load-more indicators and stamps the header with the current local
	 * time. The footer follows the same 6-row rule as the first load, but counts every loaded row;
	 * for example, 6 plus 3 rows still shows it.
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
}
