/*
 * Covers my circle and my invitations. On DocmainAct it checks paging, refresh, search and opening
 * a profile. On DocseasonaAct it checks following an inviter back and clearing invitations. It
 * also checks pulls on empty lists and a follow refused because of a blacklist. Each test logs in
 * as a fixture user and checks both the screen and the backend tables, adding rows by hand where a
 * case needs data and removing them when later steps rely on the fixture data.
 */
package com.hk515.doctorgroup;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.DocmainAct;
import com.hk515.doctor.doctorgroup.DocseasonaAct;
import com.hk515.doctor.workstation.WorkStationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My circle (mutual follows) and the invitations to me. */
public class DoctorCircleListsTest extends CircleScreens {

	/** A row on screen shows an avatar that the loader delivered (not the placeholder). */
	static boolean avatarArrived(ListView list) {
		// Only children currently on screen are checked; a null drawable or one created from
		// defaultt means the avatar has not arrived.
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView avatar = (ImageView) list.getChildAt(i).findViewById(R.id.docgroup_image);
			if (avatar != null && avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.defaultt) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void myCirclePagesSearchesByChineseNameAndOpensAProfile() throws Exception {
		logIn("zhangsan");
		WorkStationActivity station = open(WorkStationActivity.class);
		station.findViewById(R.id.btnDoctorGroup).performClick();
		DocmainAct main = next(station, DocmainAct.class);
		ListView list = (ListView) main.findViewById(R.id.docgroupmain_list);
		waitFor(() -> count(list) == 6);
		// At least one loaded avatar must be showing before the test pages on.
		waitFor(() -> avatarArrived(list));
		// onLoadMore is called directly rather than through the footer; later() then lets the
		// second page arrive as a seventh row.
		main.onLoadMore();
		later();
		waitFor(() -> count(list) == 7);
		assertTrue(column(list, R.id.docgroup_name).contains("陈一"));
		pull(list);
		// A pull reloads from the first page and drops the paged row, so the count goes back to
		// six.
		waitFor(() -> count(list) == 6);

		((EditText) main.findViewById(R.id.et_search)).setText("李四 ");
		main.findViewById(R.id.btn_search).performClick();
		waitFor(() -> count(list) == 1);
		assertEquals("李四\n", column(list, R.id.docgroup_name));

		tapRow(list, 0);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(DoccenterAct.class.getName(), profile.getComponent().getClassName());
		// UserID travels as an int extra, and 2 is the tapped doctor's ID.
		assertEquals(2, profile.getIntExtra("UserID", 0));
	}

	@Test
	public void followAnInviterBackThenClearTheRest() throws Exception {
		logIn("lisi");
		DocmainAct main = open(DocmainAct.class);
		ListView circle = (ListView) main.findViewById(R.id.docgroupmain_list);
		waitFor(() -> count(circle) == 1);
		main.findViewById(R.id.set_linear).performClick();
		DocseasonaAct invites = next(main, DocseasonaAct.class);
		ListView list = (ListView) invites.findViewById(R.id.docgroupseasons_list);
		waitFor(() -> count(list) == 6);
		assertEquals("陈一", text(row(list, 0), R.id.docgroup_name));

		row(list, 0).findViewById(R.id.docgroup_btn).performClick();
		// Following back removes that invitation from the list, taking it from six rows to five.
		waitFor(() -> count(list) == 5);
		assertEquals("关注成功", toast());
		// Restarting the circle screen makes it reload, and after later() the new mutual follow
		// shows as a second row.
		getInstrumentation().callActivityOnRestart(main);
		later();
		waitFor(() -> count(circle) == 2);
		assertEquals("张三\n陈一\n", column(circle, R.id.docgroup_name));

		invites.findViewById(R.id.btnTopMore).performClick();
		waitFor(() -> count(list) == 0);
		assertEquals("清空成功", toast());
		// Clearing must remove every invitation addressed to user 2 from the backend, not only
		// from the list.
		assertTrue(backend.rows("invites", r -> r.get("ToUserID").getAsInt() == 2).isEmpty());
	}

	@Test
	public void anEmptyCircleOrInviteListFindsNewRowsOnAPull() throws Exception {
		logIn("wangwu");
		DocmainAct main = open(DocmainAct.class);
		ListView circle = (ListView) main.findViewById(R.id.docgroupmain_list);
		waitFor(() -> "没有数据".equals(toast()));
		JsonObject back = new JsonObject();
		back.addProperty("UserID", 1);
		back.addProperty("FocusUserID", 3);
		// With this row user 1 follows user 3 back, making the follow mutual, so the pulled circle
		// shows one row.
		backend.table("follows").add(back);
		pull(circle);
		waitFor(() -> count(circle) == 1);
		assertEquals("张三\n", column(circle, R.id.docgroup_name));
		// Removed so the follows table is back to its fixture rows.
		backend.table("follows").remove(back);

		logIn("zhouba");
		// Reset so that the earlier 没有数据 toast cannot satisfy the next wait.
		ShadowToast.reset();
		DocseasonaAct invites = open(DocseasonaAct.class);
		ListView list = (ListView) invites.findViewById(R.id.docgroupseasons_list);
		waitFor(() -> "没有数据".equals(toast()) && count(list) == 0);
		JsonObject invite = new JsonObject();
		invite.addProperty("InviteID", 98);
		invite.addProperty("UserID", 3);
		invite.addProperty("ToUserID", 6);
		invite.addProperty("InviteContent", "请关注王五");
		backend.table("invites").add(invite);
		pull(list);
		waitFor(() -> count(list) == 1);
		assertEquals("王五", text(row(list, 0), R.id.docgroup_name));
	}

	@Test
	public void anInviterWhoBlacklistedMeCannotBeFollowedBack() throws Exception {
		logIn("wangwu");
		JsonObject black = new JsonObject();
		black.addProperty("UserID", 9);
		// User 9 has blacklisted user 3, the logged-in user.
		black.addProperty("BlackUserID", 3);
		backend.table("blacklist").add(black);
		JsonObject invite = new JsonObject();
		invite.addProperty("InviteID", 99);
		invite.addProperty("UserID", 9);
		invite.addProperty("ToUserID", 3);
		invite.addProperty("InviteContent", "求关注");
		backend.table("invites").add(invite);

		DocseasonaAct invites = open(DocseasonaAct.class);
		ListView list = (ListView) invites.findViewById(R.id.docgroupseasons_list);
		waitFor(() -> count(list) == 1);
		row(list, 0).findViewById(R.id.docgroup_btn).performClick();
		waitFor(() -> "您可能已被(将)该用户列入黑名单！".equals(toast()));
		// The invitation row stays in the list when the follow is refused.
		assertEquals(1, count(list));
	}
}
