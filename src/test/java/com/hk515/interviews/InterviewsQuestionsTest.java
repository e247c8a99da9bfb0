/*
 * Tests the question and answer screens of an interview in each phase: before it starts, while it
 * runs and after it ends. Each phase is seen by the creator, by a participant and, once, by a
 * guest who never logs in. Most lists page six rows at a time, so write, refresh and pages hold
 * the recurring steps, and asked seeds seven questions to force a second page. The counts in the
 * first row (asked, answered, unanswered) must follow every add and delete. Steps within a test
 * depend on each other, because each one changes the backend rows that the next one reads.
 */
package com.hk515.interviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;

import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.workstation.InterviewsAnswerActivity;
import com.hk515.doctor.workstation.InterviewsAnswerDetailActivity;
import com.hk515.doctor.workstation.InterviewsEdActivity;
import com.hk515.doctor.workstation.InterviewsIntroduceActivity;
import com.hk515.doctor.workstation.InterviewsMyQuestionDetailActivity;
import com.hk515.doctor.workstation.InterviewsQuestionActivity;
import com.hk515.doctor.workstation.InterviewsQuestionDetailActivity;
import com.hk515.doctor.workstation.InterviewsSoonCreateActivity;
import com.hk515.doctor.workstation.InterviewsSoonPartakeActivity;
import com.hk515.doctor.workstation.InterviewsingAnsweredActivity;
import com.hk515.doctor.workstation.InterviewsingCreateActivity;
import com.hk515.doctor.workstation.InterviewsingPartakeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class InterviewsQuestionsTest extends InterviewsScreens {

	/** Writes into the question or answer screen that from opened, sends it and waits until it closes. */
	static void write(Activity from, Class<? extends Activity> screen, String text, String done) throws Exception {
		// The click before this call started the form. Waiting for isFinishing means the form has
		// closed itself after sending, and only then is the latest toast its result.
		Activity form = next(from, screen);
		((EditText) form.findViewById(R.id.et_content)).setText(text);
		form.findViewById(R.id.btnTopMore).performClick();
		waitFor(form::isFinishing);
		assertEquals(done, toast());
	}

	/** Pulls the screen's list down and waits until it shows the first page anew. */
	static void refresh(Activity screen) throws Exception {
		MyListView lv = screen.findViewById(R.id.lv);
		// A pull is seen as done once a different adapter object is installed, because the row
		// count alone may not change.
		ListAdapter shown = rows(lv);
		pull(lv);
		waitFor(() -> rows(lv) != shown);
	}

	/** A list of seven: six on the first page, the seventh from the footer, six again after a pull. */
	static MyListView pages(Activity screen) throws Exception {
		// Needs exactly seven rows. Six come from page 1 and seven after the footer, then six
		// after refresh, because a refresh reloads only page 1.
		MyListView lv = screen.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 7);
		refresh(screen);
		assertEquals(6, count(lv));
		return lv;
	}

	/** Seven questions of user in the interview, one more than a page, each answered by doctor unless 0. */
	static void asked(int interview, int user, int doctor) {
		// IDs come from nextId on each table so seeded rows do not clash with the fixtures, and
		// each reply points at its question through QuestionID. Passing 0 as doctor leaves all
		// seven questions unanswered.
		for (int i = 0; i < 7; i++) {
			JsonObject q = new JsonObject();
			q.addProperty("ID", backend.nextId("interviewQuestions", "ID"));
			q.addProperty("MicroInterviewID", interview);
			q.addProperty("UserID", user);
			q.addProperty("QuestionContent", "问题" + i);
			backend.table("interviewQuestions").add(q);
			if (doctor != 0) {
				JsonObject r = new JsonObject();
				r.addProperty("ReplyID", backend.nextId("interviewReplies", "ReplyID"));
				r.addProperty("QuestionID", q.get("ID").getAsInt());
				r.addProperty("UserID", doctor);
				r.addProperty("ReplyContent", "回答" + i);
				backend.table("interviewReplies").add(r);
			}
		}
	}

	@Test
	public void beforeTheStartItsCreatorSeesAndDeletesQuestions() throws Exception {
		logIn("zhangsan");
		InterviewsSoonCreateActivity soon = open(InterviewsSoonCreateActivity.class, intent(InterviewsSoonCreateActivity.class,
				"MicroInterviewID", 14, "MicroInterviewTitle", "心律失常的识别", "isNaming", 0));
		MyListView lv = soon.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		assertEquals("提问(7)", text(row(lv, 0), R.id.txt_tip));
		assertEquals("陈一", text(row(lv, 0), R.id.txt_name));
		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 7);

		// Deleting the first question (ID 7) lowers the header count from 7 to 6. The list reloads
		// from page 1, so it shows six rows and the next asker moves to the top.
		pressRow(lv, 0);
		soon.onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> text(row(lv, 0), R.id.txt_tip).equals("提问(6)") && count(lv) == 6);
		assertEquals("郑十", text(row(lv, 0), R.id.txt_name));
		assertNull(backend.find("interviewQuestions", "ID", 7));
		refresh(soon);
		assertEquals(6, count(lv));
	}

	@Test
	public void beforeTheStartAParticipantAsksAndSeesHisQuestions() throws Exception {
		logIn("zhangsan");
		// start keeps the controller so that back can bring the screen back after the question
		// form closes. The list then reloads with three rows, the new question first.
		ActivityController<InterviewsSoonPartakeActivity> soon = start(InterviewsSoonPartakeActivity.class, intent(InterviewsSoonPartakeActivity.class,
				"MicroInterviewID", 13, "MicroInterviewTitle", "甲状腺结节的手术指征", "DoctorName", "李四", "SendDate", "", "State", "即将开始", "isNaming", 0));
		MyListView lv = soon.get().findViewById(R.id.lv);
		waitFor(() -> count(lv) == 2);
		assertEquals("提问(2)", text(row(lv, 0), R.id.txt_tip));

		soon.get().findViewById(R.id.btnTopMore).performClick();
		write(soon.get(), InterviewsQuestionActivity.class, "结节多大需要穿刺？", "提问成功！");
		back(soon);
		waitFor(() -> count(lv) == 3);
		assertEquals("结节多大需要穿刺？", text(row(lv, 0), R.id.txt_content));
		assertEquals("提问(3)", text(row(lv, 0), R.id.txt_tip));
		refresh(soon.get());
		assertEquals(3, count(lv));

		// User 1 has two questions in interview 13: one that was already there and the one just
		// asked.
		InterviewsMyQuestionDetailActivity mine = open(InterviewsMyQuestionDetailActivity.class,
				intent(InterviewsMyQuestionDetailActivity.class, "MicroInterviewID", 13));
		MyListView my = mine.findViewById(R.id.lv);
		waitFor(() -> count(my) == 2);
		assertTrue(texts(mine).contains("我的提问(2)"));
		refresh(mine);
		assertEquals(2, count(my));
	}

	@Test
	public void whileItRunsItsCreatorAnswersAndDeletes() throws Exception {
		logIn("zhangsan");
		ActivityController<InterviewsingCreateActivity> open = start(InterviewsingCreateActivity.class, intent(InterviewsingCreateActivity.class,
				"MicroInterviewID", 12, "MicroInterviewTitle", "冠心病的二级预防", "isNaming", 0));
		MyListView lv = open.get().findViewById(R.id.lv);
		waitFor(() -> count(lv) == 3);
		assertEquals("未回答(3)", text(row(lv, 0), R.id.btn_unanswered));
		assertEquals("周八", text(row(lv, 0), R.id.txt_name));
		row(lv, 0).findViewById(R.id.btn_answer).performClick();
		// Answering row 0 moves that question to answered. Unanswered rows drop from 3 to 2 and
		// the answered count rises from 7 to 8.
		write(open.get(), InterviewsAnswerActivity.class, "建议长期服用阿司匹林。", "回答成功！");
		back(open);
		waitFor(() -> count(lv) == 2);
		assertEquals("已回答(8)", text(row(lv, 0), R.id.btn_answered));
		refresh(open.get());
		assertEquals(2, count(lv));

		row(lv, 0).findViewById(R.id.btn_answered).performClick();
		InterviewsingAnsweredActivity answered = next(open.get(), InterviewsingAnsweredActivity.class);
		MyListView done = answered.findViewById(R.id.lv);
		// Eight answered questions: six on page 1 and the other two from the footer.
		waitFor(() -> count(done) == 6);
		assertEquals("建议长期服用阿司匹林。", text(row(done, 0), R.id.txt_content_a));
		done.mFooterView.performClick();
		later();
		waitFor(() -> count(done) == 8);

		// A question deleted from the second page: the list starts again from page 1, and the
		// next page is page 2.
		pressRow(done, 6);
		answered.onContextItemSelected(new RoboMenuItem(0));
		// Eight minus one leaves seven, so after the reload the footer brings back exactly one
		// more row.
		waitFor(() -> count(done) == 6);
		done.mFooterView.performClick();
		later();
		waitFor(() -> count(done) == 7);

		// Deleting the reply on row 0 moves its question back to unanswered. The answered list
		// drops to six, the unanswered count returns to three and the reply row leaves the
		// backend.
		row(done, 0).findViewById(R.id.ll_answer).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(done) == 6 && text(row(done, 0), R.id.btn_unanswered).equals("未回答(3)"));
		assertTrue(backend.rows("interviewReplies", r -> r.get("ReplyContent").getAsString().equals("建议长期服用阿司匹林。")).isEmpty());
		refresh(answered);
		assertEquals(6, count(done));
	}

	@Test
	public void whileItRunsAParticipantReadsTheAnswersAndAsks() throws Exception {
		logIn("zhangsan");
		InterviewsingPartakeActivity running = open(InterviewsingPartakeActivity.class, intent(InterviewsingPartakeActivity.class,
				"MicroInterviewID", 10, "MicroInterviewTitle", "运动损伤的诊治", "DoctorName", "李四", "SendDate", "", "State", "进行中", "Flags", 1, "isNaming", 0));
		MyListView lv = running.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 2);
		assertEquals("回答(2)", text(row(lv, 0), R.id.txt_tip));
		assertEquals("李四", text(row(lv, 1), R.id.txt_name_a));
		refresh(running);
		assertEquals(2, count(lv));

		running.findViewById(R.id.btnTopMore).performClick();
		write(running, InterviewsQuestionActivity.class, "跟腱断裂多久可以负重？", "提问成功！");

		// All three questions in interview 10 belong to user 1, so both the full question list and
		// the user's own list count three.
		InterviewsQuestionDetailActivity all = open(InterviewsQuestionDetailActivity.class,
				intent(InterviewsQuestionDetailActivity.class, "MicroInterviewID", 10, "Flags", 1));
		MyListView open = all.findViewById(R.id.lv);
		waitFor(() -> count(open) == 3);
		assertEquals("跟腱断裂多久可以负重？", text(row(open, 0), R.id.txt_content));
		assertTrue(texts(all).contains("提问(3)"));
		refresh(all);
		assertEquals(3, count(open));

		InterviewsMyQuestionDetailActivity mine = open(InterviewsMyQuestionDetailActivity.class,
				intent(InterviewsMyQuestionDetailActivity.class, "MicroInterviewID", 10, "Flags", 1));
		MyListView my = mine.findViewById(R.id.lv);
		waitFor(() -> count(my) == 3);
		assertTrue(texts(mine).contains("我的提问(3)"));
	}

	@Test
	public void afterTheEndItsCreatorReadsAndDeletesAndNobodyAsks() throws Exception {
		logIn("zhangsan");
		InterviewsEdActivity ended = open(InterviewsEdActivity.class, intent(InterviewsEdActivity.class,
				"MicroInterviewID", 5, "MicroInterviewTitle", "高血压用药误区", "isNaming", 0));
		MyListView lv = ended.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 3);
		assertEquals("回答(3)", text(row(lv, 0), R.id.txt_tip));
		pressRow(lv, 2);
		ended.onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> count(lv) == 2);
		assertEquals("回答(2)", text(row(lv, 0), R.id.txt_tip));

		InterviewsingPartakeActivity over = open(InterviewsingPartakeActivity.class, intent(InterviewsingPartakeActivity.class,
				"MicroInterviewID", 6, "MicroInterviewTitle", "骨折术后的康复训练", "DoctorName", "李四", "SendDate", "", "State", "已结束", "Flags", 2, "isNaming", 0));
		MyListView answers = over.findViewById(R.id.lv);
		waitFor(() -> count(answers) == 1);
		assertFalse(over.findViewById(R.id.btnTopMore).getVisibility() == View.VISIBLE);
	}

	@Test
	public void allRepliesToAQuestionAddOneAndDeleteOne() throws Exception {
		logIn("zhangsan");
		// Question 8 has seven replies, six on page 1 and one from the footer. Adding a reply
		// reloads page 1 with a count of eight, and deleting it brings the count back to seven,
		// which the backend rows confirm.
		ActivityController<InterviewsAnswerDetailActivity> replies = start(InterviewsAnswerDetailActivity.class, intent(InterviewsAnswerDetailActivity.class,
				"MicroInterviewID", 12, "questionId", 8, "QuestionContent", "基层医院应该怎样开展？", "Face", "", "RealName", "李四",
				"CreateTime", "", "QuestionMinPic", "", "QuestionMaxPic", "", "Flags", 1, "Index", 1, "qUserType", 1, "qUserID", 2));
		MyListView lv = replies.get().findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		assertTrue(texts(replies.get()).contains("回答(7)"));
		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 7);

		replies.get().findViewById(R.id.btnTopMore).performClick();
		write(replies.get(), InterviewsAnswerActivity.class, "先从高血压、糖尿病患者的随访做起。", "回答成功！");
		back(replies);
		waitFor(() -> count(lv) == 6 && texts(replies.get()).contains("回答(8)"));
		assertEquals("先从高血压、糖尿病患者的随访做起。", text(row(lv, 0), R.id.txt_content));

		pressRow(lv, 0);
		replies.get().onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> texts(replies.get()).contains("回答(7)"));
		assertEquals(7, backend.rows("interviewReplies", r -> r.get("QuestionID").getAsInt() == 8).size());
		refresh(replies.get());
		assertEquals(6, count(lv));
	}

	@Test
	public void aGuestReadsTheRepliesToAQuestionAndOpensTheirDoctors() throws Exception {
		// No login comes first, so this screen is seen as a guest. Both the question's picture and
		// the reply's picture open the doctor profile.
		InterviewsAnswerDetailActivity replies = open(InterviewsAnswerDetailActivity.class, intent(InterviewsAnswerDetailActivity.class,
				"MicroInterviewID", 10, "questionId", 23, "QuestionContent", "基层医院应该怎样开展？", "Face", "pic/face2.png", "RealName", "孙七",
				"CreateTime", "", "QuestionMinPic", "", "QuestionMaxPic", "", "Flags", 1, "qUserType", 1, "qUserID", 5));
		MyListView lv = replies.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 1);
		replies.findViewById(R.id.img_interviews).performClick();
		assertEquals(DoccenterAct.class.getName(), started(replies));
		row(lv, 0).findViewById(R.id.img_interviews).performClick();
		assertEquals(DoccenterAct.class.getName(), started(replies));
	}

	@Test
	public void longQuestionListsLoadTheirSecondPageAndRefresh() throws Exception {
		// Interview 9 gets seven unanswered questions from user 1. Interview 11 gets fourteen:
		// seven from user 1 unanswered, and seven from user 5 answered by user 7. pages then
		// requires each screen below to list exactly seven rows.
		asked(9, 1, 0);
		asked(11, 1, 0);
		asked(11, 5, 7);
		logIn("zhangsan");
		pages(open(InterviewsSoonPartakeActivity.class, intent(InterviewsSoonPartakeActivity.class, "MicroInterviewID", 9,
				"MicroInterviewTitle", "疝气手术的新进展", "DoctorName", "周八", "SendDate", "", "State", "即将开始", "isNaming", 0)));
		pages(open(InterviewsMyQuestionDetailActivity.class, intent(InterviewsMyQuestionDetailActivity.class, "MicroInterviewID", 11, "Flags", 1)));
		pages(open(InterviewsQuestionDetailActivity.class, intent(InterviewsQuestionDetailActivity.class, "MicroInterviewID", 11, "Flags", 1)));
		pages(open(InterviewsingPartakeActivity.class, intent(InterviewsingPartakeActivity.class, "MicroInterviewID", 11,
				"MicroInterviewTitle", "小儿发热的家庭处理", "DoctorName", "吴九", "SendDate", "", "State", "进行中", "Flags", 1, "isNaming", 0)));

		logIn("wujiu");
		InterviewsingCreateActivity open = open(InterviewsingCreateActivity.class, intent(InterviewsingCreateActivity.class,
				"MicroInterviewID", 11, "MicroInterviewTitle", "小儿发热的家庭处理", "isNaming", 0));
		MyListView lv = pages(open);
		pressRow(lv, 0);
		open.onContextItemSelected(new RoboMenuItem(0));
		// Deleting one of the creator's unanswered questions leaves six, both in the count and in
		// the rows.
		waitFor(() -> text(row(lv, 0), R.id.btn_unanswered).equals("未回答(6)") && count(lv) == 6);
	}

	@Test
	public void whileItRunsWithoutQuestionsItsCreatorLongPressesTheSummaryRow() throws Exception {
		logIn("zhaoliu");
		InterviewsingCreateActivity open = open(InterviewsingCreateActivity.class, intent(InterviewsingCreateActivity.class,
				"MicroInterviewID", 7, "MicroInterviewTitle", "新生儿窒息复苏", "isNaming", 0));
		MyListView lv = open.findViewById(R.id.lv);
		// With no questions, each list holds only its summary row. Choosing the delete item on it
		// must leave the counts at zero.
		waitFor(() -> count(lv) == 1);
		pressRow(lv, 0);
		open.onContextItemSelected(new RoboMenuItem(0));
		assertEquals("未回答(0)", text(row(lv, 0), R.id.btn_unanswered));

		row(lv, 0).findViewById(R.id.btn_answered).performClick();
		InterviewsingAnsweredActivity answered = next(open, InterviewsingAnsweredActivity.class);
		MyListView done = answered.findViewById(R.id.lv);
		waitFor(() -> count(done) == 1);
		pressRow(done, 0);
		answered.onContextItemSelected(new RoboMenuItem(0));
		assertEquals("已回答(0)", text(row(done, 0), R.id.btn_answered));
	}

	@Test
	public void anInterviewsIntroductionAndItsDoctor() throws Exception {
		logIn("zhangsan");
		InterviewsIntroduceActivity intro = open(InterviewsIntroduceActivity.class,
				intent(InterviewsIntroduceActivity.class, "MicroInterviewID", 10));
		waitFor(() -> texts(intro).contains("运动损伤的诊治"));
		String shown = texts(intro);
		// The introduction shows title, description, state, doctor with rank, hospital and the
		// time label. Tapping the doctor's picture opens that doctor's profile with UserID 2.
		assertTrue(shown, shown.contains("常见运动损伤的诊断与治疗。") && shown.contains("进行中") && shown.contains("李四 副主任医师")
				&& shown.contains("第2人民医院") && shown.contains("时间："));
		intro.findViewById(R.id.ll_img).performClick();
		assertEquals(2, next(intro, DoccenterAct.class).getIntent().getIntExtra("UserID", 0));
	}
}
