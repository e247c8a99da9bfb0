/*
 * Tests the complaints and suggestions screens: a paged list of the user's own entries with any
 * answers, and the form that writes one, optionally with a picture. The list activity is kept in a
 * controller and stopped while the form runs. It is then restarted, so it reloads and shows the
 * new entry first. The picture comes from two results in order: a gallery pick returning a content
 * URI, then a second activity returning a bitmap under the data extra.
 */
package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.set.SetideaAct;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.set.SetsendideaAct;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Issue 12, job 6 (and issue 5's SetsendideaAct): my complaints with the answers; write one with a picture, then another. */
public class SetIdeaTest extends SetScreens {

	@Test
	public void myComplaintsWithTheAnswersThenASuggestionWithAPicture() throws Exception {
		logIn("zhangsan");
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_linetoushu);
		ActivityController<SetideaAct> screen = Robolectric.buildActivity(SetideaAct.class, shadowOf(main).getNextStartedActivity()).setup();
		SetideaAct ideas = screen.get();
		ListView list = (ListView) ideas.findViewById(R.id.idea_list);
		waitFor(() -> count(list) == 6);
		assertEquals("通告能否按类别筛选？", text(row(list, 0), R.id.txt_content));
		// An entry with no answer hides its whole answer block as GONE.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.ll_answer).getVisibility());
		assertEquals("在隐私设置的手机绑定中修改。", text(row(list, 1), R.id.txt_content_a));
		// A tap on a complaint's picture opens it large, the small one downloaded on a worker thread.
		assertEquals("微访谈页面加载很慢。", text(row(list, 5), R.id.txt_content));
		row(list, 5).findViewById(R.id.img_question).performClick();
		// The large-picture screen is started only after the background download, so the test
		// waits for the intent instead of reading it at once.
		waitFor(() -> shadowOf(ideas).peekNextStartedActivity() != null);
		assertEquals(PatientServiceMaxImageActivity.class.getName(), shadowOf(ideas).getNextStartedActivity().getComponent().getClassName());

		tap(ideas, R.id.idea_btntwo);
		screen.pause().stop();
		SetsendideaAct write = next(ideas, SetsendideaAct.class);
		assertTrue(texts(write).contains("建议"));
		type(write, R.id.et_content, "希望能按地区查找医生。");
		tap(write, R.id.btn_uploading);
		// The upload button opens a popup, and its pick-photo button starts the gallery for a
		// result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity shadow = shadowOf(write);
		// The URI result comes first, and the form then starts a second activity, answered with a
		// 30 by 30 bitmap.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		tap(write, R.id.btnTopMore);
		toasted("提交成功，感谢您的反馈！");
		assertTrue(write.isFinishing());

		screen.restart().resume();
		later();
		waitFor(() -> "希望能按地区查找医生。".equals(text(row(list, 0), R.id.txt_content)));
		// The new entry shows first, with its picture thumbnail visible.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_question).getVisibility());
		JsonObject sent = backend.find("complaints", "ComplaintsContent", "希望能按地区查找医生。");
		// The form's default type is saved as 2, and the thumbnail name must be a file the backend
		// now holds.
		assertEquals(2, sent.get("ComplaintsType").getAsInt());
		assertTrue(backend.files.containsKey(sent.get("MinImage").getAsString()));

		tap(ideas, R.id.idea_btntwo);
		screen.pause().stop();
		SetsendideaAct again = next(ideas, SetsendideaAct.class);
		type(again, R.id.et_content, "希望增加用药提醒。");
		tap(again, R.id.btnTopMore);
		waitFor(again::isFinishing);
		// Both written in the same minute, the backend's stamp.
		sent.addProperty("CreateDate", backend.find("complaints", "ComplaintsContent", "希望增加用药提醒。").get("CreateDate").getAsString());
		screen.restart().resume();
		later();
		waitFor(() -> column(list, R.id.txt_content).startsWith("希望增加用药提醒。\n希望能按地区查找医生。\n"));
	}

	@Test
	public void anEmptyFirstPageFilledOnReturnStillLoadsMore() throws Exception {
		logIn("zhangsan");
		// Only user 1's complaints are removed, so the first load finds none; they are added back
		// before the restart.
		List<JsonObject> mine = backend.rows("complaints", r -> r.get("UserID").getAsInt() == 1);
		backend.remove("complaints", r -> r.get("UserID").getAsInt() == 1);
		ActivityController<SetideaAct> screen = start(SetideaAct.class, intent(SetideaAct.class));
		MyListView list = (MyListView) screen.get().findViewById(R.id.idea_list);
		toasted("没有数据");
		mine.forEach(backend.table("complaints")::add);
		screen.pause().stop().restart().resume();
		later();
		waitFor(() -> count(list) == 6);
		list.mFooterView.performClick();
		later();
		// After a first load that came back empty, the footer must still fetch past page one, up
		// to all of this user's entries.
		waitFor(() -> count(list) == mine.size());
	}
}
