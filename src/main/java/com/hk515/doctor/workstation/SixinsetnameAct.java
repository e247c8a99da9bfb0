/*
 * Edits the name of a private-letter circle. The field is prefilled from the sendName extra and a
 * text watcher keeps it to maxLength characters. On confirm, renameCircle sends the cleaned name
 * on a worker thread. renameCircle always posts a result bundle to handler, which shows the
 * message. On success it also saves the new name as newCircleName in the Circlename preferences
 * and closes the screen.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SixinsetnameAct extends BaseActivity {

	private int UserID;
	private EditText et_content;
	private Button btn_word;
	private ImageView img;
	private Button btn_send;
	private String circleName;
	/**
	 * Taken from the "medicineContentId" extra; 0 when the extra is absent.
	 */
	private int circleId;
	private int WHEREFROM;
	/**
	 * Maximum name length. The counter button shows maxLength minus the current length.
	 */
	private int maxLength = 20;
	
	private SharedPreferences mPerferences;
	
	/**
	 * Created as a field on the main thread, so the toast, the preference write and finish run
	 * there; mPerferences is already set by initControll.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean IsSuccess = bundle.getBoolean("IsSuccess");
			String ReturnMessage = bundle.getString("ReturnMessage");
			if (IsSuccess) {
				MessShow(ReturnMessage);
				
				SharedPreferences.Editor mEditor = mPerferences.edit();
				mEditor.putString("newCircleName",circleName);
				mEditor.commit();

				finish();
			} else {
				MessShow(ReturnMessage);
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_editbox);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "私信圈名称");
		setText(R.id.btn_back, "返回");
		setText(R.id.btnTopMore, "确定");
		setClickBackListener(R.id.btn_back);
		Intent intent = getIntent();
		circleId = intent.getIntExtra("medicineContentId", 0);
		String sendName = intent.getStringExtra("sendName");
		setText(R.id.et_content, sendName);
		et_content = (EditText) findViewById(R.id.et_content);
		setGone(R.id.img);
		btn_word = (Button) findViewById(R.id.btn_word);
		btn_send = (Button) findViewById(R.id.btnTopMore);

		// Starts at maxLength. The watcher is only added later in initClick, so a prefilled name
		// does not change the counter until the first edit.
		btn_word.setText(maxLength + "");
		UserID = Integer.parseInt(info.getId());
		
		mPerferences = this.getSharedPreferences("Circlename", Context.MODE_PRIVATE);
	}

	private void initClick() {
		et_content.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the latest text so afterTextChanged can compare its length with maxLength.
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 可输入字数
				int number = maxLength - s.length();
				// Typing a 21st character shows -1 briefly; after the trim the re-entered watcher
				// shows 0.
				btn_word.setText("" + number);
				selectionStart = et_content.getSelectionStart();
				selectionEnd = et_content.getSelectionEnd();
				// Each deletion and setText re-enters this watcher, so trimming one character
				// before the cursor repeats until the text fits in maxLength.
				if (temp.length() > maxLength) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		});
		
		btn_word.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once tapped, the counter stays hidden for the rest of this screen.
				btn_word.setVisibility(View.GONE);
			}
		});
		
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every space is removed, not just the ends, so " a b " becomes "ab"; a name of
				// only spaces ends up empty and is rejected.
				circleName = et_content.getText().toString().trim()
						.replaceAll(" ", "");
				boolean hasName = false;
				if (circleName == null
						|| "".equals(circleName)) {
					hasName = false;
				} else {
					hasName = true;
				}
				if (hasName) {
					// The network call runs off the main thread, and its result comes back through
					// handler.
					new Thread() {
						public void run() {
							renameCircle(circleId, circleName);
						}
					}.start();
				} else {
					MessShow("私信圈名称不能为空，长度为1-10！");
				}
			}
		});
	}
	
	/**
	 * Starts from failure with "操作失败！". A null response, bad JSON or a missing key is caught and
	 * leaves those defaults, and the server's ReturnMessage is used only when IsSuccess is true. A
	 * bundle is always sent, so the screen always gets an answer.
	 */
	private void renameCircle(int circleId,String name){
		Message msg = handler.obtainMessage();
		boolean IsSuccess = false;
		String ReturnMessage = "操作失败！";
		HKRestClient client = new HKRestClient();
		try{
			String data = client.getString("PrivateLetterService/UpdatePriLetCircleName?circleId="+circleId
					+"&newPrivateLetCircleName="+URLEncoder.encode(name, "UTF-8"));
			Log.i("data", data.toString());
			JSONObject jsonObject = new JSONObject(data);
			IsSuccess = jsonObject.getBoolean("IsSuccess");
			if (IsSuccess) {
				ReturnMessage = jsonObject.getString("ReturnMessage");
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsSuccess", IsSuccess);
		bundle.putString("ReturnMessage", ReturnMessage);
		msg.setData(bundle);
		msg.sendToTarget();
	}

}
