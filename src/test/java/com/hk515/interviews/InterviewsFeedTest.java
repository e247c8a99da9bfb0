/*
 * Exercises the interview feed and the ended-interview screen: paging six rows at a time, search,
 * hiding an interview from the context menu, and which screen a tapped row opens. The screen a row
 * opens depends both on the interview's state and on whether the logged-in doctor created it.
 * Several tests point picture paths at a file that cannot load, to show that a failed image does
 * not block the flow. They set those paths back at the end because later tests read the same
 * backend rows.
 */
package com.hk515.interviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.workstation.InterviewsActivity;
import com.hk515.doctor.workstation.InterviewsEdActivity;
import com.hk515.doctor.workstation.InterviewsSoonCreateActivity;
import com.hk515.doctor.workstation.InterviewsSoonPartakeActivity;
import com.hk515.doctor.workstation.InterviewsingCreateActivity;
import com.hk515.doctor.workstation.InterviewsingPartakeActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class InterviewsFeedTest extends InterviewsScreens {

	@Test
	public void myFeedPagesSearchesAndHidesAnInterview() throws Exception {
		logIn("zhangsan");
		InterviewsActivity feed = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 1));
		MyListView lv = feed.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		assertEquals("心律失常的识别", text(row(lv, 0), R.id.txt_title));
		lv.mFooterView.performClick();
		later();
		// The footer adds a second page of six, giving 12 rows, and a refresh goes back to the
		// first six.
		waitFor(() -> count(lv) == 12);
		feed.onRefresh();
		later();
		waitFor(() -> count(lv) == 6);

		EditText search = feed.findViewById(R.id.et_search);
		search.setText("术后");
		feed.findViewById(R.id.btn_search).performClick();
		waitFor(() -> count(lv) == 2);
		assertEquals("骨折术后的康复训练", text(row(lv, 0), R.id.txt_title));

		// Item 0 of the row's context menu deletes. For another doctor's interview, that records
		// it as hidden for user 1 in interviewHidden, under ID 6, the interview found by the
		// search.
		pressRow(lv, 0);
		feed.onContextItemSelected(new RoboMenuItem(0));
		waitFor(() -> count(lv) == 1);
		assertEquals("删除成功！", toast());
		assertEquals(6, backend.find("interviewHidden", "UserID", 1).get("MicroInterviewID").getAsInt());
	}

	@Test
	public void myOwnInterviewStaysInMyFeed() throws Exception {
		logIn("zhangsan");
		InterviewsActivity feed = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 1));
		MyListView lv = feed.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		pressRow(lv, 0);
		// Row 0 is user 1's own interview, so deleting is refused and all six rows stay.
		feed.onContextItemSelected(new RoboMenuItem(0));
		assertEquals("不能删除自己创建的微访谈！", toast());
		assertEquals(6, count(lv));
	}

	@Test
	public void aRowOpensTheScreenOfItsStateAndOfItsCreator() throws Exception {
		logIn("zhangsan");
		InterviewsActivity feed = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 1));
		MyListView lv = feed.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 6);
		// Each pair gives a title and the screen expected: about to start and running, each seen
		// by its creator and by a participant.
		String[][] expected = {
				{ "心律失常的识别", InterviewsSoonCreateActivity.class.getName() },
				{ "甲状腺结节的手术指征", InterviewsSoonPartakeActivity.class.getName() },
				{ "冠心病的二级预防", InterviewsingCreateActivity.class.getName() },
				{ "小儿发热的家庭处理", InterviewsingPartakeActivity.class.getName() } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], text(row(lv, i), R.id.txt_title));
			tapRow(lv, i);
			assertEquals(expected[i][0], expected[i][1], opened(feed));
		}
		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 12);
		// The ended interview sits somewhere on the second page, so it is found by title. If it is
		// missing, ended stays -1 and tapRow fails.
		int ended = -1;
		for (int i = 0; i < count(lv); i++) {
			if (text(row(lv, i), R.id.txt_title).equals("高血压用药误区")) {
				ended = i;
			}
		}
		tapRow(lv, ended);
		assertEquals(InterviewsEdActivity.class.getName(), opened(feed));
	}

	@Test
	public void aRowWhosePictureIsMissingStillOpens() throws Exception {
		logIn("zhangsan");
		backend.find("interviews", "MicroInterviewID", 6).addProperty("SmallPIcPath", "pic/missing.png");
		InterviewsActivity his = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 2));
		MyListView lv = his.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 3);
		tapRow(lv, 2);
		assertEquals(InterviewsingPartakeActivity.class.getName(), opened(his));
		backend.find("interviews", "MicroInterviewID", 6).addProperty("SmallPIcPath", "");
	}

	@Test
	public void myEndedInterviewHasNoMenuWhenEmptyReloadsPagesShowsAPictureAndDeletesAReply() throws Exception {
		logIn("zhangsan");
		// An ended interview with no questions still shows one summary row. Its long-click
		// listener returns true, which consumes the press, so no menu opens.
		InterviewsEdActivity none = open(InterviewsEdActivity.class, intent(InterviewsEdActivity.class,
				"MicroInterviewID", 16, "MicroInterviewTitle", "烧伤创面的处理", "isNaming", 0));
		MyListView empty = none.findViewById(R.id.lv);
		waitFor(() -> count(empty) == 1);
		assertTrue("no menu on the empty list's row",
				empty.getOnItemLongClickListener().onItemLongClick(empty, row(empty, 0), 1, 0));

		// Questions 18 to 20 get picture paths that cannot load. The screen must still list, page
		// and open them.
		for (int id = 18; id <= 20; id++) {
			backend.find("interviewQuestions", "ID", id).addProperty("QuestionMinPic", "pic/missing.png");
			backend.find("interviewQuestions", "ID", id).addProperty("QuestionMaxPic", "pic/missing.png");
		}
		InterviewsEdActivity ended = open(InterviewsEdActivity.class, intent(InterviewsEdActivity.class,
				"MicroInterviewID", 5, "MicroInterviewTitle", "高血压用药误区", "isNaming", 0));
		MyListView lv = ended.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 3);
		// There is no second page, so loading more only sets the updated text. The refresh is
		// detected by a new adapter that again holds three rows.
		ended.onLoadMore();
		later();
		waitFor(() -> updated(lv).length() > 0);
		ListAdapter before = rows(lv);
		ended.onRefresh();
		later();
		waitFor(() -> rows(lv) != before && count(lv) == 3);
		// Tapping the question's picture opens the full-size image screen even though the file
		// cannot load.
		row(lv, 0).findViewById(R.id.img_question).performClick();
		assertEquals(PatientServiceMaxImageActivity.class.getName(), opened(ended));

		// Long-pressing an answer asks for confirmation, and deleting it drops one row.
		row(lv, 0).findViewById(R.id.ll_answer).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(lv) == 2);
		assertEquals("删除成功！", toast());
		for (int id = 18; id <= 20; id++) {
			backend.find("interviewQuestions", "ID", id).addProperty("QuestionMinPic", "");
			backend.find("interviewQuestions", "ID", id).addProperty("QuestionMaxPic", "");
		}
	}

	@Test
	public void anotherDoctorsInterviewsFromHisProfile() throws Exception {
		logIn("zhangsan");
		InterviewsActivity his = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 2));
		MyListView lv = his.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 3);
		assertEquals("甲状腺结节的手术指征", text(row(lv, 0), R.id.txt_title));
		assertEquals("运动损伤的诊治", text(row(lv, 1), R.id.txt_title));
		assertEquals("骨折术后的康复训练", text(row(lv, 2), R.id.txt_title));
		// The top button is hidden on another doctor's feed.
		assertFalse(his.findViewById(R.id.btnTopMore).getVisibility() == View.VISIBLE);
		tapRow(lv, 2);
		InterviewsingPartakeActivity ended = next(his, InterviewsingPartakeActivity.class);
		// Flags 2 is what the partake screen gets for an ended interview, and the screen then
		// shows the ended state.
		assertEquals(2, ended.getIntent().getIntExtra("Flags", 0));
		waitFor(() -> texts(ended).contains("已结束"));
	}

	@Test
	public void anInterviewForOtherDepartmentsIsClosed() throws Exception {
		logIn("wujiu");
		InterviewsActivity his = open(InterviewsActivity.class, intent(InterviewsActivity.class, "docUserID", 4));
		MyListView lv = his.findViewById(R.id.lv);
		waitFor(() -> count(lv) == 2);
		assertEquals("产后出血的处理", text(row(lv, 0), R.id.txt_title));
		tapRow(lv, 0);
		// The first interview is open only to other departments than user wujiu's. Tapping it
		// shows a toast and starts nothing, which started reports as an empty string. The second
		// row still opens.
		waitFor(() -> "此学术微访谈只对部分医生开放，请参与其它学术微访谈！".equals(toast()));
		assertEquals("", started(his));
		tapRow(lv, 1);
		assertEquals(InterviewsingPartakeActivity.class.getName(), opened(his));
	}
}
