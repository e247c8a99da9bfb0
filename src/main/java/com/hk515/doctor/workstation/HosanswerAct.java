/*
 * Lets the user write a comment of at most 300 characters on an item from the medical community,
 * with a live count of the characters left, and posts it. The content id and the WHEREFROM value
 * come from the intent; WHEREFROM chooses which of two comment services receives the post. The
 * send button starts a worker thread that posts the JSON body, and the handler, on the UI thread,
 * shows the result and closes the screen on success.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.IJsonLoading;
import com.hk515.http.JsonLoading;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 对医学社区内容进行评论
 *
 */
public class HosanswerAct extends BaseActivity {
    /**
     * Parsed from the logged-in id with Integer.parseInt in initControll, with no check for an
     * empty value.
     */
    private int UserID;
    private int medicineContentId;
    /**
     * 1 selects the community comment service; any other value, including the default 0, selects
     * the picture comment service.
     */
    private int WHEREFROM;
    private String QuestionCentent;
    private EditText et_content;
    private Button btn_word;
    private Button btn_send;
    private ImageView img;
    /**
     * Character limit, also used as the starting value of the counter button.
     */
    private int num = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_editbox);
        initControll();
        initClick();
    }

    private void initControll() {
        setText(R.id.topMenuTitle, "评论");
        setText(R.id.btn_back, "返回");
        setText(R.id.btnTopMore, "发送");
        setClickBackListener(R.id.btn_back);
        Intent intent = getIntent();
        medicineContentId = intent.getIntExtra("medicineContentId", 0);
        WHEREFROM = intent.getIntExtra("WHEREFROM", 0);
        et_content = (EditText) findViewById(R.id.et_content);
        setGone(R.id.img);
        btn_word = (Button) findViewById(R.id.btn_word);
        btn_send = (Button) findViewById(R.id.btnTopMore);
        btn_word.setText(num + "");
        UserID = Integer.parseInt(info.getId());

    }

    private void initClick() {
        et_content.addTextChangedListener(new TextWatcher() {
            private int selectionStart;

            private int selectionEnd;
            private CharSequence temp;

            // Shows num minus the current length, so 280 characters shows "20". onTextChanged runs
            // before this method and stores the text in temp. When temp is over the limit, the
            // character just before the cursor is deleted and the cursor is restored; the edit
            // fires the watcher again, which shows the count for the shortened text.
            public void afterTextChanged(Editable s) {
                int number = num - s.length();
                btn_word.setText("" + number);
                selectionStart = et_content.getSelectionStart();
                selectionEnd = et_content.getSelectionEnd();
                if (temp.length() > num) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    et_content.setText(s);
                    et_content.setSelection(tempSelection);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                temp = s;
            }
        });
        btn_word.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the counter hides it for the rest of the screen's life.
                btn_word.setVisibility(View.GONE);
            }
        });
        btn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QuestionCentent = et_content.getText().toString().trim();
                boolean flag = false;
                // The text is trimmed first, so input made only of spaces counts as empty and is
                // rejected with a message.
                if (QuestionCentent != null && !"".equals(QuestionCentent)) {
                    flag = true;
                }
                if (flag) {
                    // The post runs on a worker thread; its result reaches the handler below.
                    new Thread() {
                        public void run() {
                            sendAnswer(medicineContentId, QuestionCentent);
                        }
                    }.start();
                } else {
                    MessShow("回复内容不能为空！");
                }
            }
        });

    }

    /**
     * Created on the main thread with the activity, so the result is shown on the UI thread; only
     * a success closes the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            boolean IsSuccess = bundle.getBoolean("IsSuccess");
            String ReturnMessage = bundle.getString("ReturnMessage");
            if (IsSuccess) {
                MessShow(ReturnMessage);
                finish();
            } else {
                MessShow(ReturnMessage);
            }
        }
    };

    /**
     * Creates its own JsonLoading, posts the comment body with the user id, content id and Source
     * 2, and always sends one message. IsSuccess stays false and the message stays "操作失败！" when
     * there is no response or any exception is thrown.
     */
    private void sendAnswer(int QuestionID, String ReplyContent) {
        Message msg = handler.obtainMessage();
        boolean IsSuccess = false;
        String ReturnMessage = "操作失败！";
        JSONStringer vehicle;
        IJsonLoading jsonHelper = new JsonLoading();
        try {
            vehicle = new JSONStringer()
                    .object()
                    .key("comment")
                    .object()
                    .key("UserID")
                    .value(UserID)
                    .key("MedicineContentId")
                    .value(QuestionID)
                    .key("CommunityContent")
                    .value(ReplyContent)
                    .key("Source")
                    .value(2)
                    .endObject()
                    .endObject();
            JSONObject res;
            if (WHEREFROM == 1) {
                res = jsonHelper.postLoading("MedicineCommunityService/SendMedicineCommunityComment", vehicle.toString());
            } else {
                res = jsonHelper.postLoading("MedicineCommunityService/SendMedicinePrettyPicComment", vehicle.toString());
            }

            if (res != null && !"".equals(res)) {
                IsSuccess = res.getBoolean("IsSuccess");
                ReturnMessage = res.getString("ReturnMessage");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsSuccess", IsSuccess);
        bundle.putString("ReturnMessage", ReturnMessage);
        msg.setData(bundle);
        msg.sendToTarget();

    }

}
