/*
 * Lets a doctor view and edit a bank account record. On creation, one worker thread first fetches
 * the saved record with getdata, which posts it to handler to fill the text fields and stores
 * TypeOfCertificate. The same thread then fetches the certificate types with getzjlx, which needs
 * that value to pick the spinner's preselected index. Back on the main thread the confirm button
 * and spinner are wired up. A confirm click validates the fields, then sendBank posts the form on
 * another worker thread, and handlersend shows the server message, closing the screen on success.
 */
package com.hk515.doctor.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.hk515.common.ControlManage;
import com.hk515.common.ErrorLog;
import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.AreaItem;
import com.hk515.http.HKRestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SetjifenbankAct extends BaseActivity{
	private EditText edite_one,edite_two,edite_three,edite_four,edite_five;
	private Button btn_sure;
	private Spinner Sp_zjlx;
	/**
	 * Certificate type ID as text. It is set from the saved record, replaced on each spinner
	 * selection, and parsed as an integer by sendBank.
	 */
	private String TypeOfCertificate;
	private List<AreaItem> listzjlx = new ArrayList<AreaItem>();
	/**
	 * zjlxid is the list position of the saved certificate type and is written by getzjlx.
	 * typeIndex is the selected item's ID, which the spinner listener uses as a position into
	 * listzjlx.
	 */
	private int typeIndex,zjlxid;
	private String typeName,bankName,accountName,accountNumber,documentNumber,phone;
	/**
	 * Receives the result of getdata. An arg1 of 401 marks a failed request, an exception or an
	 * unsuccessful response. Any other value fills the form from the bundle, whose keys are absent when
	 * ReturnData was empty.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.arg1 == 401) {
				MessShow("获取失败，请检测你的网络！");
			} else {
				setText(R.id.et_one, bundle.getString("NamOfbank"));
				setText(R.id.et_two, bundle.getString("AccountName"));
				setText(R.id.et_three, bundle.getString("AccountNumber"));
				setText(R.id.et_five, bundle.getString("DocumentNumber"));
				// The phone number comes from the logged-in user info, not from the fetched
				// record.
				setText(R.id.et_six,info.getPhone());
				Log.i("phone", info.getPhone()+"----");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jifen_bank);
		initView();
	}

	public void initView() {
		edite_one=(EditText)findViewById(R.id.et_one);
		edite_two=(EditText)findViewById(R.id.et_two);
		edite_three=(EditText)findViewById(R.id.et_three);
		// edite_four and edite_five are bound to et_five and et_six; no field is bound to et_four.
		edite_four=(EditText)findViewById(R.id.et_five);
		edite_five=(EditText)findViewById(R.id.et_six);
		Sp_zjlx=(Spinner)findViewById(R.id.sp_con);
		setText(R.id.topMenuTitle, "银行账户资料");
		setnotsee(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		// getdata must run before getzjlx, because it sets TypeOfCertificate, which getzjlx
		// compares with each card ID to find zjlxid.
		// Both fetches run on a worker thread; the button and the spinner are set up on the main
		// thread once the types are in.
		new Thread() {
			public void run() {
				getdata();
				final ArrayList<AreaItem> types = getzjlx();
				// handler was created on the main thread, so this Runnable runs there and can
				// touch views.
				handler.post(new Runnable() {
					public void run() {
						listzjlx = types;
						btn_sure=(Button)findViewById(R.id.bank_sure);
						btn_sure.setOnClickListener(new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								if (Validate()) {
									new Thread() {
										public void run() {
											sendBank();
										}
									}.start();
								}
							}
						});
		
						ArrayAdapter<AreaItem> typeAdapter = new ArrayAdapter<AreaItem>(
								SetjifenbankAct.this, android.R.layout.simple_spinner_item, listzjlx);
						typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						Sp_zjlx.setPrompt("请选择证件类型");
						Sp_zjlx.setAdapter(typeAdapter);
						// Only a non-empty saved type moves the selection; otherwise the spinner
						// keeps its first item. zjlxid stays 0 when no ID matched.
						if (TypeOfCertificate != null && TypeOfCertificate.equals("") == false) {
							Sp_zjlx.setSelection( zjlxid, true);
		
						}
						// 绑定监听器
						Sp_zjlx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
								// The selected item's ID is used as a position in listzjlx to read
								// back a certificate number into TypeOfCertificate, the value
								// sendBank submits.
								typeIndex = ((AreaItem) Sp_zjlx.getSelectedItem()).getID();
								typeName = ((AreaItem) Sp_zjlx.getSelectedItem()).getValue();
								TypeOfCertificate=listzjlx.get(typeIndex).getPnumber();
								Log.i("TypeOfCertificate", TypeOfCertificate + "----");
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}

						});
					}
				});
			}
		}.start();
		
	}
	/**
	 * Reads the five text fields into the fields that Validate checks and sendBank sends. It runs
	 * on the main thread before sendBank is started.
	 */
	private void bind() {
		final ControlManage manage = new ControlManage( this);
		bankName =manage.getControlValue(R.id.et_one);
		accountName =manage.getControlValue(R.id.et_two);
		accountNumber =manage.getControlValue(R.id.et_three);
		documentNumber =manage.getControlValue(R.id.et_five);
		phone =manage.getControlValue(R.id.et_six);
	}
	/**
	 * Checks the fields in form order and reports only the first empty one. For example, with bank
	 * name and account name both empty, only the bank name message appears. Returns true when none
	 * is empty; the certificate type is not checked here.
	 */
	private boolean Validate() {
		bind();
		String msgString = null;
		if (TextUtils.isEmpty(bankName)) {
			msgString = "开户行名称没有填写!";
		} else if (TextUtils.isEmpty(accountName)) {
			msgString = "户名没有填写!";
		} else if (TextUtils.isEmpty(accountNumber)) {
			msgString = "银行账号没有填写!";
		} else if (TextUtils.isEmpty(documentNumber)) {
			msgString = "证件号码没有填写!";
		} else if (TextUtils.isEmpty(phone)) {
			msgString = "手机号码没有填写!";
		}
		if (msgString != null) {
			MessShow(msgString);
		}
		return msgString == null;
	}
	
	/**
	 * Loads the certificate types as AreaItems built with the loop position as first argument. A
	 * null response, IsSuccess false or an empty array returns an empty list. An exception partway
	 * returns the items added before it.
	 */
	public ArrayList<AreaItem> getzjlx(){
		ArrayList<AreaItem> listget=new ArrayList<AreaItem>();
		String data;
		HKRestClient client=new HKRestClient();
		try{
			data = client
					.getString("SetupManagementServices/GetCardName?type=1");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				Log.i("data",data+"----");
				if(isSuccess){
					JSONArray zjlxArray=jObject.getJSONArray("ReturnData");
					if (zjlxArray.length() > 0) {
						for (int i = 0; i < zjlxArray.length(); i++) {
							JSONObject zjlxObject=zjlxArray.getJSONObject(i);
							AreaItem item=new AreaItem(i, zjlxObject.getString("CardName"),
									zjlxObject.getString("ID"));
							// Compared as text, so an empty or non-numeric TypeOfCertificate
							// matches no type and leaves zjlxid at 0.
							if(zjlxObject.getString("ID").equals(TypeOfCertificate)){
								// With IDs "1", "2", "3" and a saved type "2", zjlxid becomes 1.
								// On duplicate IDs the last match wins.
								zjlxid = i;
							}
							listget.add(item);

						}
						return listget;
					}
					
				}else{
					MessShow("获取证件类型失败！");
				}
				
			}else{
				MessShow("请求超时，请检测你的网络！");
			}
		}catch(Exception e){
			ErrorLog.W(
					"YyghSearchHospitalActivity", e);
		}
		return listget;
	}
	/**
	 * Fetches the saved bank details, sets TypeOfCertificate and posts the result to handler. The
	 * message is always sent; after an exception it carries arg1 401.
	 */
	public void getdata() {
		
		String data;

		PropertiesManage manage = new PropertiesManage();
		manage.GetUser();
		Bundle bundle = new Bundle();
		// obtainMessage leaves arg1 at 0, so any outcome that does not set 401 takes handler's
		// success branch.
		Message message = handler.obtainMessage();
		HKRestClient client=new HKRestClient();
		try {
			
			data = client.getString("SetupManagementServices/GetWFBankNumInfo");
			if (data != null) {
				JSONObject jObject = new JSONObject(data);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					// An empty ReturnData string means no saved record. The bundle stays empty and
					// TypeOfCertificate keeps its earlier value.
					if(jObject.getString("ReturnData")!=null && jObject.getString("ReturnData").equals("")==false){
					JSONObject returnData = jObject.getJSONObject("ReturnData");
					Log.i("jsonArray----", "------"
							+ returnData.toString());
					bundle.putString("UserID", returnData.getString("UserID"));
					bundle.putString("TypeOfCertificate", returnData.getString("TypeOfCertificate"));
					bundle.putString("NamOfbank", returnData.getString("NamOfbank"));
					bundle.putString("AccountName", returnData.getString("AccountName"));
					bundle.putString("AccountNumber", returnData.getString("AccountNumber"));
					bundle.putString("DocumentNumber", returnData.getString("DocumentNumber"));
					bundle.putString("CardName", returnData.getString("CardName"));
					TypeOfCertificate=returnData.getString("TypeOfCertificate");
					}
					message.setData(bundle);
				} else {
					message.arg1 = 401;
				}
			} else {
				message.arg1 = 401;
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			message.arg1 = 401;
		}
		message.sendToTarget();
	}
	/**
	 * Receives sendBank's result. It shows the server's message either way and closes the screen
	 * only when IsSuccess is true.
	 */
	private Handler handlersend = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			boolean boolsend = bundle.getBoolean("IsSuccess");
			if (boolsend) {
				MessShow(bundle.getString("ReturnMessage"));
				finish();
			} else {
				MessShow(bundle.getString("ReturnMessage"));
			}

		}
	};
	/**
	 * Posts the form as a bankNum object with user ID, certificate type, bank and account names,
	 * account number, document number and phone. Both IDs go through Integer.parseInt, so a null
	 * or non-numeric value throws. The exception is then logged and no message reaches
	 * handlersend; a null response likewise sends nothing.
	 */
	private void sendBank() {
		try {
			Message message = handlersend.obtainMessage();
			JSONStringer vehicle = new JSONStringer()
					.object().key("bankNum").object().key("UserID").value(Integer.parseInt(info.getId())).key("TypeOfCertificate").value(Integer.parseInt(TypeOfCertificate))
					.key("NamOfbank").value(bankName).key("AccountName").value(accountName).key("AccountNumber").value(accountNumber).key("DocumentNumber").value(documentNumber)
					.key("Phone").value(phone)
					.endObject()
					.endObject();
			JSONObject res = jsonHelper.postLoading(
					getResource(R.string.SEND_BANK),
					vehicle.toString());
			Log.i("vehicle----", "------"
					+ vehicle.toString());
			if (res != null) {
				Bundle bundle = new Bundle();
				bundle.putString("ReturnMessage", res.getString("ReturnMessage"));
				bundle.putBoolean("IsSuccess", res.getBoolean("IsSuccess"));
				message.setData(bundle);
				message.sendToTarget();
			}
		} catch (Exception ex) {
			ErrorLog.W(
					"UserDoctoRegisterAcitvity", ex);

		}
	}
}
