package com.hk515.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.HosanswerAct;
import com.hk515.doctor.workstation.HoscenterAct;
import com.hk515.doctor.workstation.HosfourAct;
import com.hk515.doctor.workstation.HosoneAct;
import com.hk515.doctor.workstation.HospinglunAct;
import com.hk515.doctor.workstation.HosthreeAct;
import com.hk515.doctor.workstation.HostwoAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CommunityTest extends StationScreens {

	@Test
	public void theFourTabsListTheirItemsPaged() throws Exception {
		logIn("zhangsan");
		HosoneAct one = open(HosoneAct.class);
		MyListView lv = one.findViewById(R.id.hosone_list);
		waitFor(() -> count(lv) == 3);
		assertEquals("冬季呼吸道疾病防治专题", text(row(lv, 0), R.id.txt_hoslist));
		assertEquals("评论：7", text(row(lv, 0), R.id.size_hoslist));
		lv.mFooterView.performClick();
		later();
		waitFor(() -> count(lv) == 4);
		assertEquals("甲状腺结节的随访", text(row(lv, 3), R.id.txt_hoslisttwo));
		// A pull reloads page 1 alone.
		one.onRefresh();
		later();
		waitFor(() -> count(lv) == 3);

		one.findViewById(R.id.yy_two).performClick();
		HostwoAct two = next(one, HostwoAct.class);
		MyListView pics = two.findViewById(R.id.hosone_list);
		waitFor(() -> count(pics) == 3);
		assertEquals("义诊现场", text(row(pics, 0), R.id.txt_hoslisttwo));

		two.findViewById(R.id.yy_three).performClick();
		HosthreeAct three = next(two, HosthreeAct.class);
		MyListView topics = three.findViewById(R.id.hosone_list);
		waitFor(() -> count(topics) == 6);
		assertEquals("话题：基层首诊如何落实", text(row(topics, 0), R.id.hosthree_name));
		topics.mFooterView.performClick();
		later();
		waitFor(() -> count(topics) == 7);
		three.onRefresh();
		later();
		waitFor(() -> count(topics) == 6);

		three.findViewById(R.id.yy_four).performClick();
		HosfourAct four = next(three, HosfourAct.class);
		MyListView posts = four.findViewById(R.id.hosone_list);
		waitFor(() -> count(posts) == 6);
		assertEquals("李四", text(row(posts, 0), R.id.hosfour_txtname));
		posts.mFooterView.performClick();
		later();
		waitFor(() -> count(posts) == 7);
		four.onRefresh();
		later();
		waitFor(() -> count(posts) == 6);
	}

	@Test
	public void anOddLastItemShowsAloneInItsRow() throws Exception {
		logIn("zhangsan");
		backend.table("communityContents").add(older(backend.find("communityContents", "MedicineContentId", 8), 100, "痛风的饮食"));
		backend.table("communityPics").add(older(backend.find("communityPics", "MedicineContentId", 8), 9, "值班室"));
		HosoneAct one = open(HosoneAct.class);
		HostwoAct two = open(HostwoAct.class);
		for (MyListView lv : new MyListView[] { one.findViewById(R.id.hosone_list), two.findViewById(R.id.hosone_list) }) {
			waitFor(() -> count(lv) == 3);
			lv.mFooterView.performClick();
			later();
			waitFor(() -> count(lv) == 5);
			assertEquals(View.VISIBLE, row(lv, 3).findViewById(R.id.view_two).getVisibility());
			assertEquals(View.INVISIBLE, row(lv, 4).findViewById(R.id.view_two).getVisibility());
		}
		assertEquals("痛风的饮食", text(row(one.findViewById(R.id.hosone_list), 4), R.id.txt_hoslist));
		assertEquals("值班室", text(row(two.findViewById(R.id.hosone_list), 4), R.id.txt_hoslist));
		backend.remove("communityContents", r -> r.get("MedicineContentId").getAsInt() == 100);
		backend.remove("communityPics", r -> r.get("MedicineContentId").getAsInt() == 9);
	}

	/** A copy of an item, as the oldest one, with its own id and title. */
	private static JsonObject older(JsonObject item, int id, String title) {
		JsonObject o = item.deepCopy();
		o.addProperty("MedicineContentId", id);
		o.addProperty("Title", title);
		o.addProperty("CeateDate", "2000-01-01 08:00");
		return o;
	}

	@Test
	public void anItemThatCannotBeFetchedSaysSo() throws Exception {
		logIn("zhangsan");
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			HoscenterAct item = open(HoscenterAct.class, intent(HoscenterAct.class).putExtra("medicineContentId", 21).putExtra("WHEREFROM", 1));
			waitFor(() -> !item.pdDialog.isShowing());
			assertEquals("获取失败，请检测你的网络！", toast());
			assertEquals(null, shadowOf((WebView) item.findViewById(R.id.hoscenter_txtcontent)).getLastLoadDataWithBaseURL());
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
	}

	@Test
	public void anItemOpensWithItsContent() throws Exception {
		logIn("zhangsan");
		HosoneAct one = open(HosoneAct.class);
		MyListView lv = one.findViewById(R.id.hosone_list);
		waitFor(() -> count(lv) == 3);
		row(lv, 0).findViewById(R.id.view_one).performClick();
		assertTrue(content(next(one, HoscenterAct.class)).contains("冬季是呼吸道疾病高发季节"));

		HostwoAct two = open(HostwoAct.class);
		MyListView pics = two.findViewById(R.id.hosone_list);
		waitFor(() -> count(pics) == 3);
		row(pics, 0).findViewById(R.id.view_two).performClick();
		assertTrue(content(next(two, HoscenterAct.class)).contains("义诊现场。"));
	}

	@Test
	public void aNewCommentShowsInTheList() throws Exception {
		logIn("zhangsan");
		HoscenterAct item = open(HoscenterAct.class, intent(HoscenterAct.class).putExtra("medicineContentId", 21).putExtra("WHEREFROM", 1));
		item.findViewById(R.id.re_pinglun).performClick();
		ActivityController<HospinglunAct> list = Robolectric.buildActivity(HospinglunAct.class, shadowOf(item).getNextStartedActivity()).setup();
		MyListView lv = list.get().findViewById(R.id.pinglun_list);
		waitFor(() -> count(lv) == 1);
		assertEquals("学习了。", text(row(lv, 0), R.id.hoscenlist_content));

		list.get().findViewById(R.id.btnTopMore).performClick();
		HosanswerAct answer = next(list.get(), HosanswerAct.class);
		list.pause().stop();
		((EditText) answer.findViewById(R.id.et_content)).setText("赞同，基层确实需要。");
		answer.findViewById(R.id.btnTopMore).performClick();
		waitFor(() -> answer.isFinishing());
		assertEquals("评论成功！", toast());

		list.restart().resume();
		later();
		waitFor(() -> count(lv) == 2);
		assertEquals("赞同，基层确实需要。", text(row(lv, 0), R.id.hoscenlist_content));
		assertEquals("张三", text(row(lv, 0), R.id.hoscenlist_name));

		// A picture's comments go to the picture's own list.
		Intent pic = intent(HosanswerAct.class).putExtra("medicineContentId", 1).putExtra("WHEREFROM", 2);
		HosanswerAct picAnswer = open(HosanswerAct.class, pic);
		((EditText) picAnswer.findViewById(R.id.et_content)).setText("光线很好。");
		picAnswer.findViewById(R.id.btnTopMore).performClick();
		waitFor(() -> picAnswer.isFinishing());
		HospinglunAct picComments = open(HospinglunAct.class, new Intent(pic).setClass(picAnswer, HospinglunAct.class));
		MyListView picList = picComments.findViewById(R.id.pinglun_list);
		waitFor(() -> count(picList) == 2);
		assertEquals("光线很好。", text(row(picList, 0), R.id.hoscenlist_content));
	}

	/** The HTML a detail screen shows once loaded. */
	private static String content(Activity detail) throws Exception {
		WebView web = detail.findViewById(R.id.hoscenter_txtcontent);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
