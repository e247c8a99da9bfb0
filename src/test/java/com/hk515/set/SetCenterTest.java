/*
 * Tests the doctor's own centre: reading the profile, editing it with the city and title pickers,
 * a save that cannot reach the server, and the follows and fans lists with search and follow-back.
 * The edit form runs in a controller because each picker is its own activity. The form is stopped
 * while a picker runs and restarted after it, and the picked values must then show on the form.
 * Saved values are checked on the centre screen and in the backend's user row.
 */
package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.set.ModifyDocCenterActivity;
import com.hk515.doctor.set.SetAttentionActivity;
import com.hk515.doctor.set.SetFanActivity;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.user.UserAreaActivity;
import com.hk515.doctor.user.UserChoiceCityActivity;
import com.hk515.doctor.user.UserChoiceJobActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 12, job 2: my centre; editing my profile with the city and title pickers; my follows and fans. */
public class SetCenterTest extends SetScreens {

	@Test
	public void editMyProfileWithThePickers() throws Exception {
		logIn("zhangsan");
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_lineziliao);
		SetcenterAct centre = next(main, SetcenterAct.class);
		waitFor(() -> texts(centre).contains("张三"));
		assertTrue(texts(centre), texts(centre).contains("主任医师\n第1人民医院\n擅于疾病:高血压、冠心病"));

		tap(centre, R.id.btnTopMore);
		// Built from the intent the centre started, so the form gets the extras it would get in
		// the app.
		ActivityController<ModifyDocCenterActivity> edit = Robolectric.buildActivity(ModifyDocCenterActivity.class,
				shadowOf(centre).getNextStartedActivity()).setup();
		ModifyDocCenterActivity form = edit.get();
		assertTrue(texts(form), texts(form).contains("广州市") && texts(form).contains("内科") && texts(form).contains("主任医师"));

		tap(form, R.id.rl_city);
		edit.pause().stop();
		UserAreaActivity area = next(form, UserAreaActivity.class);
		// Area row 0 leads to its city list; city row 1 and title row 2 are then picked.
		loaded(area).performItemClick(null, 0, 0);
		UserChoiceCityActivity city = next(area, UserChoiceCityActivity.class);
		choose(loaded(city), 1);
		tap(city, R.id.btnTopMore);
		edit.restart().resume();
		tap(form, R.id.rl_job);
		edit.pause().stop();
		UserChoiceJobActivity job = next(form, UserChoiceJobActivity.class);
		choose(loaded(job), 2);
		tap(job, R.id.btnTopMore);
		edit.restart().resume();
		// After the restart, the form must show the picked city and title in place of the old
		// ones.
		assertTrue(texts(form), texts(form).contains("深圳市") && texts(form).contains("主治医师"));
		type(form, R.id.et_goodIllness, "糖尿病");
		tap(form, R.id.btn_next);
		toasted("资料修改成功");

		SetcenterAct again = next(form, SetcenterAct.class);
		waitFor(() -> texts(again).contains("主治医师\n第1人民医院\n擅于疾病:糖尿病"));
		JsonObject me = user("zhangsan");
		// The picks are stored as ids in the user row: city 2, title 3.
		assertEquals("2", me.get("CID").getAsString());
		assertEquals("3", me.get("ZcID").getAsString());
	}

	@Test
	public void aSaveThatCannotReachTheServerSaysSo() throws Exception {
		logIn("zhangsan");
		SetcenterAct centre = open(SetcenterAct.class);
		waitFor(() -> texts(centre).contains("张三"));
		tap(centre, R.id.btnTopMore);
		ModifyDocCenterActivity form = next(centre, ModifyDocCenterActivity.class);
		// Port 1 on the loopback address refuses the connection, so the save fails; the finally
		// puts the backend address back for the calls that follow.
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			tap(form, R.id.btn_next);
			toasted("操作失败！");
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
		// A failed save leaves the form open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void myFollowsAndFansSearchedByChineseNameAndAFanFollowedBack() throws Exception {
		logIn("zhangsan");
		SetcenterAct centre = open(SetcenterAct.class);
		waitFor(() -> texts(centre).contains("张三"));
		tap(centre, R.id.center_reone);
		SetAttentionActivity follows = next(centre, SetAttentionActivity.class);
		ListView list = (ListView) follows.findViewById(R.id.lv);
		waitFor(() -> count(list) == 6);
		((MyListView) list).mFooterView.performClick();
		later();
		// Six follows fill page one, and the footer brings the seventh.
		waitFor(() -> count(list) == 7);
		type(follows, R.id.et_search, "赵六");
		tap(follows, R.id.btn_search);
		waitFor(() -> count(list) == 1);
		assertEquals("赵六\n", column(list, R.id.txt_userName));
		// A follow that is returned shows the mutual-follow label on its button.
		assertEquals("相互关注\n", column(list, R.id.btn_question));

		tap(centre, R.id.center_retwo);
		SetFanActivity fans = next(centre, SetFanActivity.class);
		ListView fanList = (ListView) fans.findViewById(R.id.lv);
		waitFor(() -> count(fanList) > 0);
		type(fans, R.id.et_search, "王五");
		tap(fans, R.id.btn_search);
		waitFor(() -> count(fanList) == 1);
		assertEquals("王五\n", column(fanList, R.id.txt_userName));
		assertEquals("加关注\n", column(fanList, R.id.btn_question));
		// Following a fan back turns its label to mutual follow and adds a follow row from user 1
		// to user 3.
		row(fanList, 0).findViewById(R.id.btn_question).performClick();
		toasted("关注成功");
		waitFor(() -> "相互关注\n".equals(column(fanList, R.id.btn_question)));
		ListAdapter shown = rows(fanList);
		fans.onRefresh();
		later();
		// The refresh installs a new adapter, and the search still matches only that fan.
		waitFor(() -> rows(fanList) != shown);
		assertEquals("王五\n", column(fanList, R.id.txt_userName));
		assertFalse(backend.rows("follows", r -> r.get("UserID").getAsInt() == 1 && r.get("FocusUserID").getAsInt() == 3).isEmpty());
	}
}
