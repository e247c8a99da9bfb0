/*
 * Covers creating a micro-interview: filling the form, picking a date and times on a separate
 * screen, picking departments and submitting. It then checks the row written to the interviews
 * table. The form reads its fields from default shared preferences, as the second and third tests
 * show by seeding Title, StartTime, StartTimePick and related keys before opening it without the
 * pickers. Dates use next calendar year so the interview lies in the future whenever the tests
 * run.
 */
package com.hk515.interviews;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.CreateInterviewsActivity;
import com.hk515.doctor.workstation.InterviewsActivity;
import com.hk515.doctor.workstation.InterviewsDateWidget;
import com.hk515.doctor.workstation.InterviewsDepartmentActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class InterviewsCreateTest extends InterviewsScreens {

	@Test
	public void anInterviewForSomeDepartmentsShowsInMyFeed() throws Exception {
		logIn("zhangsan");
		InterviewsActivity feed = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 1));
		waitFor(() -> count((MyListView) feed.findViewById(R.id.lv)) == 6);
		feed.findViewById(R.id.btnTopMore).performClick();
		ActivityController<CreateInterviewsActivity> form = follow(feed, CreateInterviewsActivity.class);
		((EditText) form.get().findViewById(R.id.et_title)).setText("房颤的抗凝治疗");
		((EditText) form.get().findViewById(R.id.et_content)).setText("房颤患者抗凝药物的选择。");
		form.get().findViewById(R.id.rl_time).performClick();
		// The form is destroyed before the picker is followed, so the typed title must come back
		// when the form is created again. The title check after the picker proves it does.
		form.pause().stop().destroy();

		ActivityController<InterviewsDateWidget> picker = follow(form.get(), InterviewsDateWidget.class);
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((DatePicker) picker.get().findViewById(R.id.dp_date)).updateDate(year, 9, 20);
		TimePicker start = picker.get().findViewById(R.id.tp_start);
		start.setCurrentHour(10);
		start.setCurrentMinute(0);
		TimePicker end = picker.get().findViewById(R.id.tp_end);
		end.setCurrentHour(11);
		end.setCurrentMinute(30);
		picker.get().findViewById(R.id.btnTopMore).performClick();
		picker.pause().stop().destroy();

		form = follow(picker.get(), CreateInterviewsActivity.class);
		// The summary is month, day and start-end times, with hours left unpadded, as the 9:00 in
		// the next test shows.
		assertEquals("10月20日 10:00-11:30", ((TextView) form.get().findViewById(R.id.txt_date)).getText().toString());
		assertEquals("房颤的抗凝治疗", ((EditText) form.get().findViewById(R.id.et_title)).getText().toString());
		form.get().findViewById(R.id.rdo_doc).performClick();
		form.get().findViewById(R.id.btn_doc).performClick();
		form.pause().stop().destroy();

		InterviewsDepartmentActivity departments = next(form.get(), InterviewsDepartmentActivity.class);
		ListView lv = departments.findViewById(R.id.lv_lv);
		waitFor(() -> count(lv) > 2);
		// Row 2 of the department list is surgery; its ID is what is later stored as minSocpe "2".
		assertEquals("外科", text(row(lv, 2), R.id.txt_department));
		tapRow(lv, 2);
		departments.findViewById(R.id.btnTopMore).performClick();

		CreateInterviewsActivity last = next(departments, CreateInterviewsActivity.class);
		assertEquals("外科", ((Button) last.findViewById(R.id.btn_doc)).getText().toString());
		last.findViewById(R.id.btn_next).performClick();
		InterviewsActivity mine = next(last, InterviewsActivity.class);
		assertEquals("微访谈发起成功！", toast());
		MyListView list = mine.findViewById(R.id.lv);
		// The feed still shows one page of six, with the new interview first and marked as about
		// to start.
		waitFor(() -> count(list) == 6);
		assertEquals("房颤的抗凝治疗", text(row(list, 0), R.id.txt_title));
		assertEquals("即将开始", text(row(list, 0), R.id.txt_state));

		JsonObject sent = backend.find("interviews", "MicroInterviewTitle", "房颤的抗凝治疗");
		// StartTime and EndTime join the picked date and times as year-MM-dd HH:mm, so October 20
		// at 10:00 becomes year + "-10-20 10:00".
		assertEquals(year + "-10-20 10:00", sent.get("StartTime").getAsString());
		assertEquals(year + "-10-20 11:30", sent.get("EndTime").getAsString());
		// Scope 1 marks an interview limited to chosen departments, against Scope 0 for all
		// doctors in the next test. minSocpe holds the chosen department IDs as a string, under
		// the key spelled as the backend stores it.
		assertEquals(1, sent.get("Scope").getAsInt());
		assertEquals("2", sent.get("minSocpe").getAsString());
	}

	@Test
	public void allDoctorsChosenAfterSomeDepartmentsOpensItToAll() throws Exception {
		logIn("zhangsan");
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Title", "晕厥的鉴别诊断").putString("Content", "晕厥的常见原因。")
				.putString("StartTime", year + "-3-5").putString("EndTime", year + "-3-5")
				.putString("StartTimePick", "9:00").putString("EndTimePick", "10:00")
				.putInt("Scope", 1).putString("minSocpe", "2").putString("Department", "外科").commit();
		CreateInterviewsActivity form = open(CreateInterviewsActivity.class);
		assertEquals("3月5日 9:00-10:00", ((TextView) form.findViewById(R.id.txt_date)).getText().toString());
		// A department list is still saved in preferences, yet choosing all doctors stores Scope
		// 0.
		form.findViewById(R.id.rdo_all).performClick();
		form.findViewById(R.id.btn_next).performClick();
		next(form, InterviewsActivity.class);
		assertEquals(0, backend.find("interviews", "MicroInterviewTitle", "晕厥的鉴别诊断").get("Scope").getAsInt());
	}

	@Test
	public void aLaterDayStillNeedsTheEndAfterTheStartAndWithinFiveHours() throws Exception {
		logIn("zhangsan");
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// Each case gives a start, an end and the expected toast. An end before or equal to the
		// start is refused, and 9:00 to 15:00 spans six hours, over the five-hour limit.
		String[][] times = { { "10:00", "9:30", "结束时间必须大于开始时间！" }, { "10:00", "10:00", "结束时间必须大于开始时间！" },
				{ "9:00", "15:00", "微访谈时间段只能是5小时内！" } };
		for (String[] t : times) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("Title", "心衰的长期管理").putString("Content", "慢性心衰的随访与用药。")
					.putString("StartTime", year + "-4-8").putString("EndTime", year + "-4-8")
					.putString("StartTimePick", t[0]).putString("EndTimePick", t[1]).commit();
			CreateInterviewsActivity form = open(CreateInterviewsActivity.class);
			form.findViewById(R.id.btn_next).performClick();
			// The assertion message names the time pair, so a failure shows which case broke.
			assertEquals(t[0] + "-" + t[1], t[2], toast());
		}
		// None of the three refused attempts may reach the backend.
		assertEquals(null, backend.find("interviews", "MicroInterviewTitle", "心衰的长期管理"));
	}
}
