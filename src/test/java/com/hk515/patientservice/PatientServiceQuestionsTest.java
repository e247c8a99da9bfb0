/*
 * Exercises the list of questions put to the logged-in doctor, each with its reply, on the
 * backend's seeded rows. Pages come six rows at a time. The tests call onLoadMore and onRefresh
 * directly, and later then lets the queued work run before the count is awaited. Other tests
 * answer a question, open question and reply pictures full screen, delete a question through the
 * context menu, and open the asker's profile. That profile is a patient screen or a doctor screen
 * depending on who asked.
 */
package com.hk515.patientservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.doctor.patientservice.PatientServiceAnswerActivity;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.patientservice.PatientServiceMessageActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Issue 11, job 1: the questions put to me, with my replies: page, answer, pictures, delete, the asker. */
public class PatientServiceQuestionsTest extends PatientServiceScreens {

	@Test
	public void questionsPutToMePagedThenAnswerOne() throws Exception {
		logIn("zhangsan");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		ListView lv = list(msg);
		waitFor(() -> count(lv) > 0);
		// Six is a full first page; the next page adds two, so the count reaches eight.
		assertEquals(6, count(lv));
		assertTrue(text(row(lv, 0), R.id.txt_content).contains("最近总是头晕"));
		msg.onLoadMore();
		later();
		waitFor(() -> count(lv) == 8);
		assertTrue(text(row(lv, 6), R.id.txt_answer).contains("像是接触性皮炎"));

		row(lv, 0).findViewById(R.id.btn_answer).performClick();
		PatientServiceAnswerActivity answer = next(msg, PatientServiceAnswerActivity.class);
		type(answer, R.id.et_content, "先查一下血糖和颈椎。");
		tap(answer, R.id.btnTopMore);
		// The answer screen closes itself after the reply is saved, and only then is the toast
		// read.
		waitFor(answer::isFinishing);
		assertEquals("回复成功", toast());
		msg.onRefresh();
		later();
		// Refresh reloads page one, so the count goes from eight back to six.
		waitFor(() -> count(lv) == 6);
		View first = row(lv, 0);
		assertEquals("张三：先查一下血糖和颈椎。", text(first, R.id.txt_answer));
		// Once answered, the row shows the reply prefixed with the doctor's name and hides the
		// answer button.
		assertEquals(View.GONE, first.findViewById(R.id.btn_answer).getVisibility());
	}

	@Test
	public void seeAQuestionsPictureFullScreenThenTapItAway() throws Exception {
		logIn("zhangsan");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		ListView lv = list(msg);
		waitFor(() -> count(lv) > 0);
		row(lv, 2).findViewById(R.id.img_question).performClick();
		PatientServiceMaxImageActivity image = next(msg, PatientServiceMaxImageActivity.class);
		View pic = image.findViewById(R.id.pic);
		waitFor(() -> image.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// A down then an up at the same point makes a tap, and the full-screen image closes on it.
		touch(pic, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pic, MotionEvent.ACTION_UP, 50, 50);
		assertTrue(image.isFinishing());
	}

	@Test
	public void aReplysPictureOpensFullScreenEvenIfItsThumbnailIsMissing() throws Exception {
		// Points question 2's reply thumbnail at a file the backend lacks, so the image screen
		// gets no minImg and must load the large picture alone.
		backend.find("questions", "QuestionID", 2).addProperty("ReplyMinPic", "pic/gone.png");
		logIn("zhangsan");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		ListView lv = list(msg);
		waitFor(() -> count(lv) > 0);
		msg.onLoadMore();
		later();
		waitFor(() -> count(lv) == 8);
		row(lv, 6).findViewById(R.id.img_answer).performClick();
		PatientServiceMaxImageActivity image = next(msg, PatientServiceMaxImageActivity.class);
		assertNull(image.getIntent().getParcelableExtra("minImg"));
		waitFor(() -> image.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// Sets the reply thumbnail back to pic/news.png once the check is done.
		backend.find("questions", "QuestionID", 2).addProperty("ReplyMinPic", "pic/news.png");
	}

	@Test
	public void deleteAQuestion() throws Exception {
		logIn("lisi");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		ListView lv = list(msg);
		waitFor(() -> count(lv) > 0);
		assertEquals(2, count(lv));
		// Long-pressing row 0 makes it the context menu's target; menu item 0 deletes it.
		pressRow(lv, 0);
		msg.onContextItemSelected(new RoboMenuItem(0));
		// the pressed row goes, then page 1 comes again
		waitFor(() -> "删除成功".equals(toast()) && count(lv) == 1);
		// Row 0 was question 10, and after the reload only this user's other question is left.
		assertNull(backend.find("questions", "QuestionID", 10));
		assertTrue(text(row(lv, 0), R.id.txt_content).contains("膝盖疼上下楼更明显"));
	}

	@Test
	public void openTheAskersProfile() throws Exception {
		logIn("zhangsan");
		PatientServiceMessageActivity msg = open(PatientServiceMessageActivity.class);
		ListView lv = list(msg);
		waitFor(() -> count(lv) > 0);
		// a patient's question, then a doctor's
		row(lv, 0).findViewById(R.id.txt_userInfo).performClick();
		UserAct asker = next(msg, UserAct.class);
		// A patient asker opens UserAct with the asker's id, while a doctor asker opens
		// DoccenterAct instead.
		assertEquals(103, asker.getIntent().getIntExtra("UserID", 0));
		waitFor(() -> texts(asker).contains("黄女士"));
		row(lv, 1).findViewById(R.id.txt_userInfo).performClick();
		assertEquals(4, next(msg, DoccenterAct.class).getIntent().getIntExtra("UserID", 0));
	}
}
