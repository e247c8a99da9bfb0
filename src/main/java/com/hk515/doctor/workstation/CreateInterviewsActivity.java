/*
 * Builds a new micro-interview from a title, description, time slot and audience scope, keeps it
 * as a draft in the default SharedPreferences, and posts it to the server. The item object is the
 * shared draft: bind copies the typed text into it, onPause writes its fields to preferences, and
 * getPreference reads them back into item and the views when the screen opens with any flags value
 * other than 1. The date and department pickers are separate activities, and this one finishes
 * when it opens them, so the saved preferences are what carry the draft across. Submitting goes
 * from Validate to registerInterviews to the handler.
 */
package com.hk515.doctor.workstation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.common.Validator;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.InterviewsCreate;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 微访谈-创建微访谈
 *
 */
public class CreateInterviewsActivity extends BaseActivity {
    private RadioButton rdo_all;
    private RadioButton rdo_doc;
    private Button btn_back;
    private Button btn_doc;
    private Button btn_next;
    private View rl_time;
    private EditText et_title;
    private TextView txt_date;
    private EditText et_content;
    /**
     * Draft being edited, created in initControll; its fields are saved and restored under
     * preference keys named after its getters.
     */
    private InterviewsCreate item;
    private SharedPreferences mPerferences;
    /**
     * Intent extra "flags", default 0; a value of 1 skips restoring the draft in onCreate, and a
     * failed submit sets it back to 0.
     */
    private int flags;
    /**
     * Text of the department button, saved with the draft and put back on that button when the
     * restored scope is 1.
     */
    private String Department;
    /**
     * Logged-in account id as text, sent as both doctor ids in the request; null when not logged
     * in.
     */
    private String UserID;
    /**
     * Parsed form of UserID, left at 0 when not logged in or the id is empty, and passed as
     * docUserID when going back to the interview list.
     */
    private int userID = 0;
    /**
     * Set by Validate from the calendar without zero padding, so a time of 9:07 becomes "9:7";
     * curTime is then completed with ":00" before Time.valueOf parses it.
     */
    private String curDate;
    private String curTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interviews_create);
        initControll();
        bind();
        if (flags != 1) {
            getPreference();
        }
        initClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(CreateInterviewsActivity.this);
        SharedPreferences.Editor mEditor = settings.edit();
        mEditor.putString("Content", item.getContent())
                .putString("EndTime", item.getEndTime())
                .putString("EndTimePick", item.getEndTimePick())
                .putString("minSocpe", item.getMinSocpe())
                .putString("PromptContent", item.getPromptContent())
                .putInt("Scope", item.getScope())
                .putString("StartTime", item.getStartTime())
                .putString("StartTimePick", item.getStartTimePick())
                .putString("Title", item.getTitle())
                .putString("Department", Department)
                .putInt("State", item.getState())
                .commit();
    }

    /**
     * 初始化控件
     */
    private void initControll() {
        setText(R.id.topMenuTitle, "发起微访谈");
        setGone(R.id.btnTopMore);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_doc = (Button) findViewById(R.id.btn_doc);
        btn_next = (Button) findViewById(R.id.btn_next);
        rl_time = findViewById(R.id.rl_time);
        et_title = (EditText) findViewById(R.id.et_title);
        et_content = (EditText) findViewById(R.id.et_content);
        txt_date = (TextView) findViewById(R.id.txt_date);
        rdo_all = (RadioButton) findViewById(R.id.rdo_all);
        rdo_doc = (RadioButton) findViewById(R.id.rdo_doc);
        item = new InterviewsCreate();
        // Read here, before onCreate tests it to decide whether getPreference runs.
        flags = getIntent().getIntExtra("flags", 0);
        if (isLogin) {
            UserID = info.getId();
            // The empty check only avoids parsing an empty string; otherwise the text is parsed
            // with Integer.parseInt.
            if (UserID != null && !"".equals(UserID)) {
                userID = Integer.parseInt(UserID);
            }
        }
    }

    /**
     * 设置控件的点击事件
     */
    private void initClick() {
        // Returns to the interview list for the current user and finishes this screen.
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateInterviewsActivity.this,
                        InterviewsActivity.class);
                intent.putExtra("docUserID", userID);
                startActivity(intent);
                CreateInterviewsActivity.this.finish();
            }

        });
        rl_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // bind copies the typed title and content into item first, so the onPause save
                // that follows finishing includes them.
                bind();
                Intent i = new Intent(CreateInterviewsActivity.this,
                        InterviewsDateWidget.class);
                startActivity(i);
                CreateInterviewsActivity.this.finish();
            }
        });

        // The two radio buttons are kept exclusive by hand: "all" sets scope 0 and hides the
        // department button.
        rdo_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rdo_all.setChecked(true);
                item.setScope(0);
                if (rdo_all.isChecked()) {
                    rdo_doc.setChecked(false);
                }
                btn_doc.setVisibility(View.GONE);
            }
        });

        // "Doctor" sets scope 1 and shows the department button, which opens the department
        // picker.
        rdo_doc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rdo_doc.setChecked(true);
                item.setScope(1);
                if (rdo_doc.isChecked()) {
                    rdo_all.setChecked(false);
                }
                btn_doc.setVisibility(View.VISIBLE);
            }
        });

        btn_doc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as the time row: bind first so the draft saved in onPause has the current
                // text.
                bind();
                Intent intent = new Intent(CreateInterviewsActivity.this,
                        InterviewsDepartmentActivity.class);
                startActivity(intent);
                CreateInterviewsActivity.this.finish();
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation runs on the UI thread and the request runs on a worker. The outcome
                // comes back through handler. clearDraft runs after the request returns, whether or
                // not it succeeded.
                if (Validate()) {
                    showLoading("提示", "正在创建微访谈请稍候！");
                    final Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            registerInterviews();
                            clearDraft();
                        }
                    });
                    thread.start();
                }
            }

        });
    }

    /**
     * 从偏好设置中加载已保存的数据
     */
    private void getPreference() {
        // The field is set only here, so it is null whenever flags is 1.
        mPerferences = PreferenceManager
                .getDefaultSharedPreferences(CreateInterviewsActivity.this);
        item.setContent(mPerferences.getString("Content", ""));
        item.setEndTime(mPerferences.getString("EndTime", ""));
        item.setEndTimePick(mPerferences.getString("EndTimePick", ""));
        item.setPromptContent(mPerferences.getString("PromptContent", ""));
        item.setScope(mPerferences.getInt("Scope", 0));
        item.setStartTime(mPerferences.getString("StartTime", ""));
        item.setStartTimePick(mPerferences.getString("StartTimePick", ""));
        item.setTitle(mPerferences.getString("Title", ""));
        item.setState(mPerferences.getInt("State", 0));
        Department = mPerferences.getString("Department", "");
        et_title.setText(item.getTitle());
        // The date line is rebuilt only when the start date and both times are present; otherwise
        // txt_date keeps its layout text, which Validate later checks for emptiness.
        if (item.getStartTime() != null && !"".equals(item.getStartTime())
                && item.getStartTimePick() != null
                && !"".equals(item.getStartTimePick())
                && item.getEndTimePick() != null
                && !"".equals(item.getEndTimePick())) {
            // "-" is replaced with "/" so Date.parse accepts the stored date. Month and day are
            // written without leading zeros, e.g. "3月5日".
            SimpleDateFormat myFmt = new SimpleDateFormat("M月d日");
            String date1 = item.getStartTime().replace("-", "/");
            String str = myFmt.format(Date.parse(date1));
            txt_date.setText(str + " "
                    + item.getStartTimePick() + "-" + item.getEndTimePick());
        }
        et_content.setText(item.getContent());
        // Scope 0 stores a single space as minSocpe; scope 1 restores the saved minSocpe and shows
        // the saved department on the button. Other scope values leave the views unchanged.
        if (item.getScope() == 0) {
            item.setMinSocpe(" ");
            rdo_all.setChecked(true);
            rdo_doc.setChecked(false);
            btn_doc.setVisibility(View.GONE);
        } else if (item.getScope() == 1) {
            rdo_all.setChecked(false);
            rdo_doc.setChecked(true);
            btn_doc.setVisibility(View.VISIBLE);
            item.setMinSocpe(mPerferences.getString("minSocpe", ""));
            btn_doc.setText(Department);
        }

    }

    /**
     * 提交前的数据验证
     *
     * @return 验证通过时为 true
     */
    @SuppressLint("SimpleDateFormat")
    private boolean Validate() {
        boolean result = true;
        bind();
        String msgString = null;
        Calendar c=Calendar.getInstance();
        // Today's date as year-month-day, with the month shifted by 1 because Calendar months
        // start at 0.
        curDate=c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DAY_OF_MONTH);
        curTime = c.get(Calendar.HOUR_OF_DAY) + ":"
                + c.get(Calendar.MINUTE);
        if (TextUtils.isEmpty(item.getTitle())) {
            msgString = "微访谈名称没有填写！";
        } else if (Validator.isLength(item.getTitle(), 1, 30)) {
            msgString = "微访谈名称输入的长度1-30个字符！";
        } else if (TextUtils.isEmpty(item.getContent())) {
            msgString = "微访谈简介没有填写！";
        } else if (Validator.isLength(item.getContent(), 1, 300)) {
            msgString = "微访谈简介输入的长度1-300个字符！";
        } else if (TextUtils.isEmpty(txt_date.getText().toString())) {
            msgString = "微访谈时间没有填写！";
        } else if (java.sql.Date.valueOf(curDate).after(java.sql.Date
                .valueOf(item.getStartTime()))) {
            msgString="开始日期必须大于当前日期！";
        }else{
            boolean today = java.sql.Date.valueOf(curDate).equals(java.sql.Date
                    .valueOf(item.getStartTime()));
            // On today's date the equal and after checks together require the start to be
            // strictly later than now at minute precision. On any start date the next two checks
            // require the end to be strictly later than the start, and the last one limits the
            // length.
            if (today && Time.valueOf(item.getStartTimePick() + ":00").equals(Time
                    .valueOf(curTime + ":00"))) {
                msgString = "开始时间必须大于当前时间！";
            } else if (today && Time.valueOf(curTime + ":00").after(Time.valueOf(item.getStartTimePick()+":00"))) {
                msgString = "开始时间必须大于当前时间！";
            } else if(Time.valueOf(item.getStartTimePick() + ":00").equals(Time
                    .valueOf(item.getEndTimePick() + ":00"))){
                msgString = "结束时间必须大于开始时间！";
            }else if(Time.valueOf(item.getStartTimePick()+":00").after(Time.valueOf(item.getEndTimePick()+":00"))){
                msgString = "结束时间必须大于开始时间！";
            }else if (item.getStartTimePick() != null && !"".equals(item.getStartTimePick())
                    && item.getEndTimePick() != null
                    && !"".equals(item.getEndTimePick())) {
                // Both start and end are parsed on the start date, so the slot is measured within
                // that one day.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date bt = null;
                Date et = null;
                try {
                    bt = df.parse(item.getStartTime() + " " + item.getStartTimePick() + ":00");
                    et = df.parse(item.getStartTime() + " " + item.getEndTimePick() + ":00");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Integer division of the millisecond gap by 3,600,000 drops partial hours: 09:00
                // to 14:30 is 5 and passes, 09:00 to 15:00 is 6 and fails, and 5 hours 59 minutes
                // still yields 5.
                long cha = (et.getTime() - bt.getTime()) / (1000 * 60 * 60);
                if (cha > 5) {
                    msgString = "微访谈时间段只能是5小时内！";
                }
            }
        }
        if (msgString != null) {
            MessShow(msgString);
        }
        // False whenever a message was shown, else the initial true.
        return msgString != null ? false : result;
    }

    /**
     * Copies the two text fields and the department button text into the draft; the department
     * keeps whatever the button shows, including its layout text when no department was restored.
     */
    private void bind() {
        item.setTitle(et_title.getText().toString().trim());
        Department = btn_doc.getText().toString();
        item.setContent(et_content.getText().toString().trim());
    }

    /**
     * clear() removes every key in the default preferences, not only the draft keys. They are
     * looked up here, since getPreference (which sets mPerferences) is skipped when flags is 1.
     */
    private void clearDraft() {
        PreferenceManager.getDefaultSharedPreferences(CreateInterviewsActivity.this).edit().clear().commit();
    }

    /**
     * Built when the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread and can dismiss the loading dialog opened by showLoading.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pdDialog.dismiss();
            Bundle bundle = msg.getData();
            boolean IsSuccess = bundle.getBoolean("IsSuccess");
            String ReturnMessage = bundle.getString("ReturnMessage");
            // On success it opens the list for this user, clears the saved draft and closes; on
            // failure it only shows the server or default message.
            if (IsSuccess) {
                MessShow(ReturnMessage);
                Intent intent = new Intent(CreateInterviewsActivity.this,
                        InterviewsActivity.class);
                intent.putExtra("docUserID", userID);
                startActivity(intent);
                clearDraft();
                finish();
            } else {
                flags = 0;
                MessShow(ReturnMessage);
            }
        }
    };

    /**
     * Runs on the worker thread. It fills in the values still missing, builds the request body,
     * and always sends one message to the handler; IsSuccess stays false and the message stays
     * "操作失败！" when there is no response or the JSON work throws.
     */
    private void registerInterviews() {
        boolean IsSuccess = false;
        String ReturnMessage = "操作失败！";
        JSONStringer vehicle;
        // For scope 1 an empty or null minSocpe is sent as "0".
        if (item.getScope() == 1) {
            if (item.getMinSocpe() == null || "".equals(item.getMinSocpe())) {
                item.setMinSocpe("0");
            }
        }
        try {
            // The prompt text shown to others is assembled from the title, start date and both
            // times.
            item.setPromptContent("我发起了(" + item.getTitle() + ")微访谈" + ","
                    + "时间:" + item.getStartTime() + " "
                    + item.getStartTimePick() + "-" + item.getEndTimePick()
                    + ",欢迎参与讨论。");
            // State is always sent as 1 and Source as 2, whatever the draft holds; EndTime is sent
            // as stored in the draft.
            vehicle = new JSONStringer()
                    .object()
                    .key("microIinterview")
                    .object()
                    .key("Content")
                    .value(item.getContent())
                    .key("DoctorID")
                    .value(UserID)
                    .key("DoctorUserID")
                    .value(UserID)
                    .key("EndTime")
                    .value(item.getEndTime())
                    .key("EndTimePick")
                    .value(item.getEndTimePick())
                    .key("minSocpe")
                    .value(item.getMinSocpe())
                    .key("PromptContent")
                    .value(item.getPromptContent())
                    .key("Scope")
                    .value(item.getScope())
                    .key("StartTime")
                    .value(item.getStartTime())
                    .key("StartTimePick")
                    .value(item.getStartTimePick())
                    .key("State")
                    .value(1)
                    .key("Title")
                    .value(item.getTitle())
                    .key("Source")
                    .value(2)
                    .endObject()
                    .endObject();
            // The request body goes with the service path to jsonHelper.postLoading, whose
            // JSONObject result is read below.
            final JSONObject res = jsonHelper.postLoading(
                    "MicroInterviewServices/SendMicroInter",
                    vehicle.toString());

            if (res != null && !"".equals(res)) {
                IsSuccess = res.getBoolean("IsSuccess");
                ReturnMessage = res.getString("ReturnMessage");
            }
        } catch (JSONException e) {
            ErrorLog.W("WBwftCAcitvity", e);
        }
        // Sent after both success and failure, so the handler always dismisses the loading dialog.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsSuccess", IsSuccess);
        bundle.putString("ReturnMessage", ReturnMessage);
        msg.setData(bundle);
        msg.sendToTarget();
    }

}
