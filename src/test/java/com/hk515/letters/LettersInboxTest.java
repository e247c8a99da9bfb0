package com.hk515.letters;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.workstation.SixinAct;
import com.hk515.doctor.workstation.SixinsentAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LettersInboxTest extends LetterScreens {

	@Test
	public void theInboxListsConversationsAndCirclesWithTheirUnreadPagedAndSearchable() throws Exception {
		logIn("zhangsan");
		ActivityController<SixinAct> c = start(SixinAct.class, new Intent(RuntimeEnvironment.getApplication(), SixinAct.class));
		SixinAct inbox = c.get();
		MyListView lv = inbox.findViewById(R.id.sixinmain_list);
		waitFor(() -> count(lv) == 6);
		assertEquals("李四\n[私信圈]心内科讨论组\n赵六\n孙七\n周八\n吴九\n", column(lv, R.id.sixinmain_name));
		assertEquals("复查结果正常", text(row(lv, 0), R.id.sixinmain_content));
		assertEquals("2", text(row(lv, 0), R.id.pao_sx));
		assertEquals(View.INVISIBLE, row(lv, 2).findViewById(R.id.pao_sx).getVisibility());

		// Reading a conversation clears its count, as the inbox shows when it comes back.
		tapRow(lv, 0);
		c.pause().stop();
		next(inbox, SixinsentAct.class);
		c.restart().resume();
		later();
		assertEquals(View.INVISIBLE, row(lv, 0).findViewById(R.id.pao_sx).getVisibility());

		lv.mFooterView.performClick();
		later();
		assertEquals(7, count(lv));
		assertEquals("[私信圈]病例交流", text(row(lv, 6), R.id.sixinmain_name));
		assertEquals("1", text(row(lv, 6), R.id.pao_sx));

		((EditText) inbox.findViewById(R.id.sixinmain_edit)).setText("病例");
		inbox.findViewById(R.id.sixinmain_seach).performClick();
		assertEquals("[私信圈]病例交流\n", column(lv, R.id.sixinmain_name));
	}
}
