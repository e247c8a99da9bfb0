/*
 * Drives the letters inbox under Robolectric against the test backend, logged in as a seeded user
 * whose first page holds six rows. The first test keeps one inbox through its whole lifecycle: it
 * loads, opens a conversation, comes back through restart and resume, loads a page from the
 * footer, then filters by keyword. The other tests cover a search with no match, and an inbox
 * whose backend tables are emptied before the first load and refilled before the return.
 */
package com.hk515.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.SixinAct;
import com.hk515.doctor.workstation.SixinsentAct;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LettersInboxTest extends LetterScreens {

	@Test
	public void theInboxListsConversationsAndCirclesWithTheirUnreadPagedAndSearchable() throws Exception {
		logIn("zhangsan");
		// Built through a controller rather than opened, so the same instance can later be paused,
		// stopped, restarted and resumed.
		ActivityController<SixinAct> c = start(SixinAct.class, new Intent(RuntimeEnvironment.getApplication(), SixinAct.class));
		SixinAct inbox = c.get();
		MyListView lv = inbox.findViewById(R.id.sixinmain_list);
		waitFor(() -> count(lv) == 6);
		assertEquals("李四\n[私信圈]心内科讨论组\n赵六\n孙七\n周八\n吴九\n", column(lv, R.id.sixinmain_name));
		assertEquals("复查结果正常", text(row(lv, 0), R.id.sixinmain_content));
		assertEquals("2", text(row(lv, 0), R.id.pao_sx));
		// A row with no unread letters keeps its bubble INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, row(lv, 2).findViewById(R.id.pao_sx).getVisibility());
		// 周八's last letter is a picture: its thumbnail comes.
		ImageView thumb = row(lv, 4).findViewById(R.id.img_sixin);
		waitFor(() -> thumb.getDrawable() != null);

		// Reading a conversation clears its count, as the inbox shows when it comes back.
		tapRow(lv, 0);
		// The inbox is stopped before the conversation screen is taken up, and it is restarted
		// after that, as when the app leaves and returns to it.
		c.pause().stop();
		next(inbox, SixinsentAct.class);
		c.restart().resume();
		later();
		waitFor(() -> row(lv, 0).findViewById(R.id.pao_sx).getVisibility() == View.INVISIBLE);

		lv.mFooterView.performClick();
		later();
		// Page one holds six rows, so the footer's page adds one circle row, making seven.
		waitFor(() -> count(lv) == 7);
		assertEquals("[私信圈]病例交流", text(row(lv, 6), R.id.sixinmain_name));
		assertEquals("1", text(row(lv, 6), R.id.pao_sx));

		((EditText) inbox.findViewById(R.id.sixinmain_edit)).setText("病例");
		inbox.findViewById(R.id.sixinmain_seach).performClick();
		// Only one name contains the keyword, so the column is that name and its trailing newline.
		waitFor(() -> column(lv, R.id.sixinmain_name).equals("[私信圈]病例交流\n"));
	}

	@Test
	public void aSearchThatFindsNothingEmptiesTheShownList() throws Exception {
		logIn("zhangsan");
		SixinAct inbox = open(SixinAct.class);
		MyListView lv = inbox.findViewById(R.id.sixinmain_list);
		waitFor(() -> count(lv) == 6);
		((EditText) inbox.findViewById(R.id.sixinmain_edit)).setText("没有这个人");
		inbox.findViewById(R.id.sixinmain_seach).performClick();
		// Rows are still present right after the click, and the list empties later.
		assertNotNull(lv.findViewById(R.id.sixinmain_name));
		waitFor(() -> "没有数据".equals(toast()));
		// Runs 100 ms of delayed main-looper work so the emptying has happened before the counts
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, count(lv));
		assertNull("a row still shown", lv.findViewById(R.id.sixinmain_name));
	}

	@Test
	public void anEmptyInboxFilledOnReturnStillRefreshesByAPull() throws Exception {
		logIn("zhangsan");
		List<JsonObject> letters = backend.rows("letters", r -> true);
		backend.remove("letters", r -> true);
		List<JsonObject> circles = backend.rows("circleMembers", r -> true);
		backend.remove("circleMembers", r -> true);
		ActivityController<SixinAct> c = start(SixinAct.class, new Intent(RuntimeEnvironment.getApplication(), SixinAct.class));
		MyListView lv = c.get().findViewById(R.id.sixinmain_list);
		waitFor(() -> "没有数据".equals(toast()));
		letters.forEach(backend.table("letters")::add);
		circles.forEach(backend.table("circleMembers")::add);
		c.pause().stop().restart().resume();
		later();
		waitFor(() -> count(lv) == 6);
		ListAdapter shown = rows(lv);
		pull(lv);
		// Compares adapter identity: the pull must install a new adapter even though the first
		// load found nothing.
		waitFor(() -> rows(lv) != shown);
	}
}
