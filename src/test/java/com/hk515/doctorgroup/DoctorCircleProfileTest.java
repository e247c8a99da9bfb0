/*
 * Drives the doctor profile screen and checks both what it shows and the rows it changes in the
 * backend's follows, invites, blacklist and verifications tables. Each test logs in as a fixture
 * user and opens a profile by user ID through profile. It then clicks the profile's buttons and
 * reads the follow label, the latest toast, the next started intent or backend rows. The follow
 * button's label is the visible follow state, so follow reads it, while follows checks the table
 * directly. Results depend on the follow relations the backend already holds between user IDs 1 to
 * 9.
 */
package com.hk515.doctorgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.DoccenterfsAct;
import com.hk515.doctor.doctorgroup.DoccentergoodAct;
import com.hk515.doctor.doctorgroup.DoccentergzAct;
import com.hk515.doctor.doctorgroup.DoccentertwAct;
import com.hk515.doctor.patientservice.PatientServiceQuestionActivity;
import com.hk515.doctor.workstation.InterviewsActivity;
import com.hk515.doctor.workstation.SixinsentAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A doctor's profile and what it leads to. */
public class DoctorCircleProfileTest extends CircleScreens {

	/**
	 * Returns only once the name view has text, taken as the sign that the profile has loaded.
	 * Without this wait, the first read of the follow label could see the layout's initial text
	 * rather than the state loaded for this user.
	 */
	static DoccenterAct profile(int userId) throws Exception {
		DoccenterAct a = open(DoccenterAct.class, new Intent(RuntimeEnvironment.getApplication(), DoccenterAct.class).putExtra("UserID", userId));
		waitFor(() -> ((TextView) a.findViewById(R.id.doccenter_name)).getText().length() > 0);
		return a;
	}

	/**
	 * Tests compare this label with three states: not following, following one way, and following
	 * each other.
	 */
	static String follow(Activity a) {
		return ((TextView) a.findViewById(R.id.centerbtn_gz)).getText().toString();
	}

	/**
	 * The relation is directional: follows(1, 3) looks for a row with UserID 1 and FocusUserID 3,
	 * and follows(3, 1) looks for a different row.
	 */
	static boolean follows(int who, int whom) {
		return !backend.rows("follows", r -> r.get("UserID").getAsInt() == who && r.get("FocusUserID").getAsInt() == whom).isEmpty();
	}

	@Test
	public void followBackThenUnfollow() throws Exception {
		// After user 1 follows user 3, the label goes straight to the mutual state rather than to
		// one-way following. So the backend must already hold user 3 following user 1.
		logIn("zhangsan");
		DoccenterAct a = profile(3);
		assertTrue(texts(a).contains("王五"));
		assertEquals("加关注", follow(a));
		a.findViewById(R.id.centerbtn_gz).performClick();
		waitFor(() -> follow(a).equals("相互关注"));
		assertEquals("关注成功", toast());
		assertTrue(follows(1, 3));

		// The same button toggles. Clicked in the mutual state, it unfollows and the label falls
		// back to the unfollowed text, not to one-way following.
		a.findViewById(R.id.centerbtn_gz).performClick();
		waitFor(() -> follow(a).equals("加关注"));
		assertEquals("取消关注成功", toast());
		assertFalse(follows(1, 3));
	}

	@Test
	public void aNewFollowInvitesHimToFollowMe() throws Exception {
		logIn("wangwu");
		DoccenterAct a = profile(5);
		a.findViewById(R.id.centerbtn_gz).performClick();
		waitFor(() -> follow(a).equals("已关注"));
		// Following someone who does not follow back opens a popup inviting them to follow in
		// return. The stored invite has the logged-in user (ID 3 here) as UserID and the profile
		// owner, 5, as ToUserID.
		PopupWindow invite = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(invite.isShowing());
		((EditText) invite.getContentView().findViewById(R.id.asktome_edit)).setText("孙医生 您好，请关注我");
		invite.getContentView().findViewById(R.id.asktome_btnsure).performClick();
		waitFor(() -> "发送成功！".equals(toast()));
		assertEquals("孙医生 您好，请关注我", backend.rows("invites", r -> r.get("UserID").getAsInt() == 3 && r.get("ToUserID").getAsInt() == 5).get(0).get("InviteContent").getAsString());

		// A second invite to the same user, sent through the separate ask button, is turned down.
		// The toast is matched exactly as the screen shows it.
		a.findViewById(R.id.centerbtn_askgz).performClick();
		invite = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) invite.getContentView().findViewById(R.id.asktome_edit)).setText("再请一次");
		invite.getContentView().findViewById(R.id.asktome_btnsure).performClick();
		waitFor(() -> "您已经发送过求关注信息了功！".equals(toast()));
	}

	@Test
	public void blacklistHimThenNoFollowNorLetter() throws Exception {
		logIn("zhangsan");
		DoccenterAct a = profile(9);
		// Blacklisting asks for confirmation first. Afterwards the label reads unfollowed and the
		// test checks that no follow row is left in either direction.
		a.findViewById(R.id.centerbtn_black).performClick();
		confirm();
		waitFor(() -> follow(a).equals("加关注"));
		assertEquals("加黑名单成功", toast());
		assertFalse(follows(1, 9) || follows(9, 1));
		assertEquals(1, backend.rows("blacklist", r -> r.get("UserID").getAsInt() == 1 && r.get("BlackUserID").getAsInt() == 9).size());
		// Both refusals are asserted right after the click with no wait, so the refusal toast must
		// appear during the click itself. The previous toast was the blacklist success message.
		a.findViewById(R.id.centerbtn_gz).performClick();
		assertEquals("您可能已被(将)该用户列入黑名单！", toast());
		a.findViewById(R.id.centerbtn_sx).performClick();
		assertEquals("您可能已被(将)该用户列入黑名单！", toast());
	}

	@Test
	public void askHimDirectlyOrAfterAVerification() throws Exception {
		logIn("zhangsan");
		DoccenterAct open = profile(4);
		open.findViewById(R.id.centerbtn_tw).performClick();
		Intent ask = shadowOf(open).getNextStartedActivity();
		assertEquals(PatientServiceQuestionActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(4, ask.getIntExtra("DoctorUserID", 0));

		// User 4 has no QuestionPowerSet, so asking opens the question screen directly with
		// DoctorUserID. With QuestionPowerSet set to "1" on user 5, asking goes through a
		// confirmation and stores a verification row with IsValidation 0.
		backend.find("users", "UserID", 5).addProperty("QuestionPowerSet", "1");
		DoccenterAct checked = profile(5);
		checked.findViewById(R.id.centerbtn_tw).performClick();
		confirm();
		waitFor(() -> "验证消息已发送".equals(toast()));
		assertEquals(0, backend.rows("verifications", r -> r.get("UserID").getAsInt() == 1 && r.get("ByUserID").getAsInt() == 5).get(0).get("IsValidation").getAsInt());
		// A repeat request is refused; only the toast's prefix is matched.
		checked.findViewById(R.id.centerbtn_tw).performClick();
		confirm();
		waitFor(() -> toast().startsWith("您已经发送过验证消息"));
	}

	@Test
	public void writeToAMutualFollowerAndOpenHisListsAndInterviews() throws Exception {
		logIn("zhangsan");
		DoccenterAct a = profile(2);
		assertEquals("相互关注", follow(a));
		a.findViewById(R.id.centerbtn_sx).performClick();
		Intent letter = shadowOf(a).getNextStartedActivity();
		assertEquals(SixinsentAct.class.getName(), letter.getComponent().getClassName());
		// The letter screen gets the recipient's ID and display name as sendUserId and sendName.
		assertEquals(2, letter.getIntExtra("sendUserId", 0));
		assertEquals("李四", letter.getStringExtra("sendName"));

		a.findViewById(R.id.table_reone).performClick();
		DoccentergzAct focus = next(a, DoccentergzAct.class);
		ListView focusList = (ListView) focus.findViewById(R.id.doccentergz_list);
		waitFor(() -> count(focusList) == 2);
		// column joins the name view's text over all rows, and each name is followed by a newline.
		// Names are matched with a trailing \n so that one name cannot match inside a longer one.
		String followed = column(focusList, R.id.docgroup_name);
		assertTrue(followed, followed.contains("张三\n") && followed.contains("赵六\n"));
		// A follows row added straight to the backend only shows after a pull on the list, so the
		// count goes from 2 to 3 only after pull.
		JsonObject sun = new JsonObject();
		sun.addProperty("UserID", 2);
		sun.addProperty("FocusUserID", 5);
		backend.table("follows").add(sun);
		pull(focusList);
		waitFor(() -> count(focusList) == 3);
		assertTrue(column(focusList, R.id.docgroup_name).contains("孙七\n"));

		a.findViewById(R.id.table_retwo).performClick();
		DoccenterfsAct fans = next(a, DoccenterfsAct.class);
		MyListView fanList = (MyListView) fans.findViewById(R.id.doccentergz_list);
		// The fans list's first page holds six rows and the seventh comes only from the footer.
		// User 2 therefore needs seven followers in the fixtures.
		waitFor(() -> count(fanList) == 6);
		fanList.mFooterView.performClick();
		later();
		waitFor(() -> count(fanList) == 7);
		assertTrue(column(fanList, R.id.docgroup_name).contains("王五"));

		a.findViewById(R.id.table_rethree).performClick();
		DoccentertwAct answers = next(a, DoccentertwAct.class);
		ListView answerList = (ListView) answers.findViewById(R.id.doccentertw_list);
		waitFor(() -> count(answerList) == 2);
		assertTrue(texts(answers).contains("回答(2)"));
		String replies = column(answerList, R.id.txt_contenttwo);
		// Replies are checked in list order: the first row's text begins the joined string and the
		// second follows a newline.
		assertTrue(replies, replies.startsWith("一般术后第二天") && replies.contains("\n可能是髌骨软化"));

		a.findViewById(R.id.center_regood).performClick();
		DoccentergoodAct good = next(a, DoccentergoodAct.class);
		assertTrue(texts(good), texts(good).contains("骨折、关节损伤") && texts(good).contains("擅长创伤骨科"));

		a.findViewById(R.id.table_refour).performClick();
		Intent interviews = shadowOf(a).getNextStartedActivity();
		assertEquals(InterviewsActivity.class.getName(), interviews.getComponent().getClassName());
		// The interviews row starts the interviews screen for this doctor, passing the profile's
		// user ID as docUserID.
		assertEquals(2, interviews.getIntExtra("docUserID", 0));
	}
}
