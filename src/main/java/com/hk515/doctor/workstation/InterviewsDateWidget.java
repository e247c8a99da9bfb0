/*
 * Picks one day plus a start and an end time for a micro-interview and stores them in the default
 * shared preferences. It returns to CreateInterviewsActivity by starting that activity again and
 * then finishing itself. Both time pickers use the 24-hour view, so the stored hours run from 0 to
 * 23. No check is made that the end time comes after the start time.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;

/**
 * 微访谈-选择日期和开始、结束时间
 *
 */
public class InterviewsDateWidget extends BaseActivity {
	private DatePicker dp_date;
	private TimePicker tp_start;
	private TimePicker tp_end;
	private Button btnOK;// 确定按钮
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interviews_date);
		initControll();
		initClick();
	}

	private void initControll() {
		setText(R.id.topMenuTitle, "微访谈时间");
		dp_date = (DatePicker) findViewById(R.id.dp_date);
		tp_start = (TimePicker) findViewById(R.id.tp_start);
		tp_end = (TimePicker) findViewById(R.id.tp_end);
		tp_start.setIs24HourView(true);
		tp_end.setIs24HourView(true);
		btnOK = (Button) findViewById(R.id.btnTopMore);
		btn_back = (Button) findViewById(R.id.btn_back);
	}

	private void initClick() {
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CreateInterviewsActivity reads these keys: the date as "yyyy-M-d" (the end
				// is on the same day) and the times as "H:mm".
				String date = dp_date.getYear() + "-" + (dp_date.getMonth() + 1) + "-"
						+ dp_date.getDayOfMonth();
				SharedPreferences mPreference = PreferenceManager
						.getDefaultSharedPreferences(InterviewsDateWidget.this);
				// commit writes synchronously, so the values are stored before the create screen
				// starts and reads them.
				mPreference.edit().putString("StartTime", date)
						.putString("EndTime", date)
						.putString("StartTimePick", time(tp_start))
						.putString("EndTimePick", time(tp_end)).commit();
				Intent intent = new Intent(InterviewsDateWidget.this,
						CreateInterviewsActivity.class);
				startActivity(intent);
				InterviewsDateWidget.this.finish();
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back reopens the create screen without storing the picked time.
				Intent intent = new Intent(InterviewsDateWidget.this,
						CreateInterviewsActivity.class);
				startActivity(intent);
				InterviewsDateWidget.this.finish();
			}
		});
	}

	/**
	 * Only the minute is padded: hour 9 and minute 5 give "9:05", and hour 14 and minute 30 give
	 * "14:30".
	 */
	private String time(TimePicker tp) {
		int minute = tp.getCurrentMinute();
		return tp.getCurrentHour() + ":" + (minute < 10 ? "0" + minute : "" + minute);
	}
}
