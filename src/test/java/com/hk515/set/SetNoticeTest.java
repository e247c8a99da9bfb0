/*
 * Exercises the zhangsan account's notice list: paging and refresh, opening a notice, which the
 * backend then marks read, deleting it from its detail screen, and clearing every notice at once.
 * Badge counts on the settings home are checked afterwards to show that list and badge agree.
 */
package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hk515.doctor.R;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.set.SettonggaoAct;
import com.hk515.doctor.set.SettonggaoallAct;

import org.junit.Test;

/** Issue 12, job 3: my notices, paged; open one (read), delete it; clear them all. */
public class SetNoticeTest extends SetScreens {

	@Test
	public void noticesPagedOpenOneThenDeleteIt() throws Exception {
		logIn("zhangsan");
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_linetonggao);
		SettonggaoAct notices = next(main, SettonggaoAct.class);
		ListView list = (ListView) notices.findViewById(R.id.tonggao_list);
		waitFor(() -> count(list) == 6);
		// The first page shows six notices, and loading more brings the list to eight.
		notices.onLoadMore();
		later();
		waitFor(() -> count(list) == 8);
		ListAdapter shown = rows(list);
		notices.onRefresh();
		later();
		// Comparing adapter instances shows the refresh replaced the rows instead of keeping the
		// paged list, which is back to one page of six.
		waitFor(() -> rows(list) != shown && count(list) == 6);
		assertEquals("新版本发布", text(row(list, 0), R.id.tonggao_txtname));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tonggao_paopao).getVisibility());

		tapRow(list, 0);
		waitFor(() -> backend.find("notices", "NoticeID", 8).get("State").getAsInt() == 1);
		SettonggaoallAct one = next(notices, SettonggaoallAct.class);
		assertTrue(texts(one).contains("新版本优化了私信和医生圈，请及时更新。"));
		tap(one, R.id.btntg_delete);
		toasted("删除成功");
		assertTrue(one.isFinishing());
		assertNull(backend.find("notices", "NoticeID", 8));
		// There were three unread notices; one was read and then deleted, so the badge drops to 2.
		assertEquals("2", text(open(SetmainAct.class).getWindow().getDecorView(), R.id.pao_notice));
	}

	@Test
	public void clearAllMyNotices() throws Exception {
		logIn("zhangsan");
		SettonggaoAct notices = open(SettonggaoAct.class);
		ListView list = (ListView) notices.findViewById(R.id.tonggao_list);
		waitFor(() -> count(list) > 0);
		tap(notices, R.id.btnTopMore);
		toasted("清空成功");
		toasted("没有数据");
		assertEquals(0, count(list));
		assertTrue(backend.rows("notices", r -> r.get("UserID").getAsInt() == 1).isEmpty());
		// Clearing touches only this doctor's rows: the other user's single notice remains.
		assertEquals(1, backend.rows("notices", r -> r.get("UserID").getAsInt() == 2).size());
		assertEquals(View.GONE, open(SetmainAct.class).findViewById(R.id.pao_notice).getVisibility());
	}
}
