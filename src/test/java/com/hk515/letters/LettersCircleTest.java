/*
 * End-to-end tests of letter circles: creating one with picked mutual followers, the creator's
 * settings (rename, add members, empty the talk), a plain member leaving, and following from the
 * member list. Screens run through ActivityController, so a parent is paused and stopped while its
 * child runs and is restarted afterwards, as the platform would do. Each step that leaves a screen
 * stops it first and restarts it on return, and titles and lists are checked after the restart.
 * Results are checked in the test backend's circles, circleMembers, circleLetters and follows
 * rows.
 */
package com.hk515.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.workstation.SixinAct;
import com.hk515.doctor.workstation.SixinSetquanAct;
import com.hk515.doctor.workstation.SixinaddmenberAct;
import com.hk515.doctor.workstation.SixincreateAct;
import com.hk515.doctor.workstation.SixinmenberAct;
import com.hk515.doctor.workstation.SixinsentAct;
import com.hk515.doctor.workstation.SixinsetnameAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LettersCircleTest extends LetterScreens {

	static MyListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	static boolean member(int circle, int user) {
		// True when the backend lists the user in that circle.
		return !backend.rows("circleMembers", r -> r.get("CircleID").getAsInt() == circle && r.get("UserID").getAsInt() == user).isEmpty();
	}

	static int circleLetters(int circle) {
		// Counts every stored letter of the circle, however many members have emptied their own
		// view of the talk.
		return backend.rows("circleLetters", r -> r.get("CircleID").getAsInt() == circle).size();
	}

	@Test
	public void aCircleIsCreatedWithMutualFollowersAndTalkedIn() throws Exception {
		logIn("zhangsan");
		SixinAct inbox = open(SixinAct.class);
		inbox.findViewById(R.id.btnTopMore).performClick();
		SixincreateAct create = next(inbox, SixincreateAct.class);
		MyListView people = list(create, R.id.sixincreat_list);
		// The first page has six people, and the footer loads the seventh.
		waitFor(() -> count(people) == 6);
		people.mFooterView.performClick();
		later();
		waitFor(() -> count(people) == 7);
		assertEquals("陈一", text(row(people, 6), R.id.createlist_name));
		((EditText) create.findViewById(R.id.sixincreat_editname)).setText("周末义诊");
		((CheckBox) row(people, index(people, R.id.createlist_name, "李四")).findViewById(R.id.createlist_btn)).performClick();
		// A search for a name: the pick made before stays picked.
		((EditText) create.findViewById(R.id.sixincreat_edit)).setText("孙");
		create.findViewById(R.id.sixincreat_seach).performClick();
		// The search narrows the list to one row. Its box makes the second pick, as the button
		// label counts.
		waitFor(() -> count(people) == 1);
		((CheckBox) row(people, 0).findViewById(R.id.createlist_btn)).performClick();
		assertEquals("确定(2)", ((Button) create.findViewById(R.id.galary_sure)).getText().toString());
		create.findViewById(R.id.galary_sure).performClick();
		SixinsentAct talk = next(create, SixinsentAct.class);
		assertEquals("周末义诊", ((TextView) talk.findViewById(R.id.topMenuTitle)).getText().toString());
		// The circle is looked up by name. The creator, id 1, and the two picked doctors, ids 2
		// and 5, must all be members.
		JsonObject circle = backend.find("circles", "PLCircleName", "周末义诊");
		int id = circle.get("CircleID").getAsInt();
		assertTrue(member(id, 1) && member(id, 2) && member(id, 5));

		((EditText) talk.findViewById(R.id.et_input)).setText("大家周六见");
		talk.findViewById(R.id.ib_send).performClick();
		// A new circle's talk starts empty, so the first letter makes one row.
		waitFor(() -> count(list(talk, R.id.sixinsent_list)) == 1);

		logIn("lisi");
		MyListView his = list(open(SixinAct.class), R.id.sixinmain_list);
		waitFor(() -> count(his) > 0);
		// In a member's inbox, the circle shows with a prefix, the last letter as preview and one
		// unread.
		assertEquals("[私信圈]周末义诊", text(row(his, 0), R.id.sixinmain_name));
		assertEquals("大家周六见", text(row(his, 0), R.id.sixinmain_content));
		assertEquals("1", text(row(his, 0), R.id.pao_sx));
	}

	@Test
	public void theCreatorRenamesAddsMembersAndEmptiesTheTalk() throws Exception {
		logIn("zhangsan");
		// circleOrLetter 0 opens circle 1's talk, which holds three letters.
		ActivityController<SixinsentAct> talk = chat(1, "心内科讨论组", 0);
		assertEquals(3, count(list(talk.get(), R.id.sixinsent_list)));
		// A member's avatar, his profile, a letter to him and back: the talk keeps the circle's name.
		row(list(talk.get(), R.id.sixinsent_list), 0).findViewById(R.id.img_left).performClick();
		DoccenterAct profile = next(talk.get(), DoccenterAct.class);
		talk.pause().stop();
		waitFor(() -> ((TextView) profile.findViewById(R.id.doccenter_name)).getText().length() > 0);
		profile.findViewById(R.id.centerbtn_sx).performClick();
		follow(profile, SixinsentAct.class).pause().stop();
		talk.restart().resume();
		assertEquals("心内科讨论组", ((TextView) talk.get().findViewById(R.id.topMenuTitle)).getText().toString());
		talk.get().findViewById(R.id.btnTopMore).performClick();
		Intent toSettings = shadowOf(talk.get()).getNextStartedActivity();
		talk.pause().stop();
		// Settings starts from the very intent the talk fired, while the talk is stopped beneath
		// it.
		ActivityController<SixinSetquanAct> settings = start(SixinSetquanAct.class, toSettings);
		SixinSetquanAct set = settings.get();

		// The name row opens the renaming once the screen knows that the doctor created the circle.
		Intent[] toName = new Intent[1];
		// Clicks repeat until one starts a screen, because the creator check answers
		// asynchronously; for a non-creator the click starts nothing.
		waitFor(() -> {
			set.findViewById(R.id.re_name).performClick();
			return (toName[0] = shadowOf(set).getNextStartedActivity()) != null;
		});
		// goods_img is visible for the creator; the member test waits for it to turn GONE.
		assertEquals(View.VISIBLE, set.findViewById(R.id.goods_img).getVisibility());
		settings.pause().stop();
		SixinsetnameAct name = open(SixinsetnameAct.class, toName[0]);
		((EditText) name.findViewById(R.id.et_content)).setText("心内科 病例组");
		name.findViewById(R.id.btnTopMore).performClick();
		waitFor(name::isFinishing);
		// The space typed into the new name is absent from the stored name.
		assertEquals("心内科病例组", backend.find("circles", "CircleID", 1).get("PLCircleName").getAsString());
		settings.restart().resume();
		assertEquals("心内科病例组", ((TextView) set.findViewById(R.id.sixinsetquan_name)).getText().toString());

		set.findViewById(R.id.setquan_menber).performClick();
		Intent toMembers = shadowOf(set).getNextStartedActivity();
		settings.pause().stop();
		ActivityController<SixinmenberAct> members = start(SixinmenberAct.class, toMembers);
		MyListView lv = list(members.get(), R.id.docgroupmain_list);
		waitFor(() -> count(lv) == 3);
		assertEquals("张三\n李四\n赵六\n", column(lv, R.id.docgroup_name));
		// The logged-in doctor's own row has no follow button; the others show their follow state.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.docgroup_btn).getVisibility());
		assertEquals("已关注", text(row(lv, 1), R.id.docgroup_btn));
		members.get().findViewById(R.id.btnTopMore).performClick();
		Intent toAdd = shadowOf(members.get()).getNextStartedActivity();
		members.pause().stop();
		SixinaddmenberAct add = open(SixinaddmenberAct.class, toAdd);
		MyListView others = list(add, R.id.sixincreat_list);
		// The add screen lists the five mutual followers who are not yet members.
		waitFor(() -> count(others) == 5);
		assertEquals("孙七\n周八\n吴九\n郑十\n陈一\n", column(others, R.id.createlist_name));
		// 孙七 and 郑十 have the same picture: unpicking 郑十 leaves 孙七's and 周八's pictures in the
		// order picked, and a tap on 周八's picture unpicks 周八.
		for (int i : new int[] { 0, 1, 3, 3 }) {
			((CheckBox) row(others, i).findViewById(R.id.createlist_btn)).performClick();
		}
		Gallery picked = add.findViewById(R.id.user_gallery);
		assertEquals("pic/face3.png", picked.getAdapter().getItem(1));
		// Tapping gallery item 1 unpicks that pick, so only row 0's doctor, id 5, is invited.
		picked.performItemClick(null, 1, 1);
		add.findViewById(R.id.galary_sure).performClick();
		waitFor(add::isFinishing);
		assertEquals("邀请成功！", toast());
		assertTrue(member(1, 5) && !member(1, 6) && !member(1, 8));
		members.restart().resume();
		later();
		// Back on the member list, a reload shows four members.
		waitFor(() -> count(lv) == 4);
		assertEquals("张三\n李四\n赵六\n孙七\n", column(lv, R.id.docgroup_name));
		members.pause().stop().destroy();
		settings.restart().resume();

		set.findViewById(R.id.setquan_clean).performClick();
		// Emptying the talk affects only this doctor: the backend keeps the three letters, and
		// another member still sees them.
		waitFor(() -> "清空成功！".equals(toast()));
		settings.pause().stop().destroy();
		talk.restart().resume();
		assertEquals("心内科病例组", ((TextView) talk.get().findViewById(R.id.topMenuTitle)).getText().toString());
		waitFor(() -> count(list(talk.get(), R.id.sixinsent_list)) == 0);
		assertEquals(3, circleLetters(1));
		logIn("lisi");
		assertEquals(3, count(list(chat(1, "心内科病例组", 0).get(), R.id.sixinsent_list)));
	}

	@Test
	public void aMemberWhoDidNotCreateTheCircleLeavesIt() throws Exception {
		logIn("zhangsan");
		SixinSetquanAct set = open(SixinSetquanAct.class, new Intent(RuntimeEnvironment.getApplication(), SixinSetquanAct.class)
				.putExtra("ID", 2).putExtra("sendName", "病例交流"));
		// GONE means the creator check has answered no; only then does the silent name row prove
		// anything.
		waitFor(() -> set.findViewById(R.id.goods_img).getVisibility() == View.GONE);
		set.findViewById(R.id.re_name).performClick();
		assertNull(shadowOf(set).getNextStartedActivity());

		set.findViewById(R.id.setquan_cant).performClick();
		// Leaving goes to the inbox, toasts and finishes settings.
		next(set, SixinAct.class);
		assertEquals("退出成功", toast());
		assertFalse(member(2, 1));
		assertTrue(set.isFinishing());
	}

	@Test
	public void aMemberFollowsAnotherFromTheMemberList() throws Exception {
		logIn("sunqi");
		SixinmenberAct members = open(SixinmenberAct.class, new Intent(RuntimeEnvironment.getApplication(), SixinmenberAct.class)
				.putExtra("sendUserId", "2"));
		MyListView lv = list(members, R.id.docgroupmain_list);
		waitFor(() -> count(lv) == 2);
		int li = index(lv, R.id.docgroup_name, "李四");
		assertEquals("加关注", text(row(lv, li), R.id.docgroup_btn));
		// The click goes to the view laid out in the list, reached through shown.
		shown(lv, li).findViewById(R.id.docgroup_btn).performClick();
		// Followed: the screen offers to invite her to follow back, then shows the list anew.
		waitFor(() -> popup() != null && popup().isShowing());
		// Exactly one follow row, doctor 5 following doctor 2, must exist.
		assertEquals(1, backend.rows("follows", r -> r.get("UserID").getAsInt() == 5 && r.get("FocusUserID").getAsInt() == 2).size());
		later();
		// The row is looked up again by name because the list has been rebuilt.
		waitFor(() -> "已关注".equals(text(row(lv, index(lv, R.id.docgroup_name, "李四")), R.id.docgroup_btn)));
	}
}
