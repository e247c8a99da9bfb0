package com.hk515.doctorgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.DocmainAct;
import com.hk515.doctor.doctorgroup.DocseasonaAct;

import org.junit.Test;

/** Jobs 1 and 2: my circle (mutual follows) and the invitations to me. */
public class DoctorCircleListsTest extends CircleScreens {

	/** A row on screen shows an avatar that the loader delivered (not the placeholder). */
	static boolean avatarArrived(ListView list) {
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
		DocmainAct main = open(DocmainAct.class);
		ListView list = (ListView) main.findViewById(R.id.docgroupmain_list);
		waitFor(() -> count(list) == 6);
		waitFor(() -> avatarArrived(list));
		main.onLoadMore();
		later();
		assertEquals(7, count(list));
		assertTrue(column(list, R.id.docgroup_name).contains("陈一"));

		((EditText) main.findViewById(R.id.et_search)).setText("李四 ");
		main.findViewById(R.id.btn_search).performClick();
		assertEquals("李四\n", column(list, R.id.docgroup_name));

		tapRow(list, 0);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(DoccenterAct.class.getName(), profile.getComponent().getClassName());
		assertEquals(2, profile.getIntExtra("UserID", 0));
	}

	@Test
	public void followAnInviterBackThenClearTheRest() throws Exception {
		logIn("lisi");
		DocmainAct main = open(DocmainAct.class);
		main.findViewById(R.id.set_linear).performClick();
		DocseasonaAct invites = next(main, DocseasonaAct.class);
		ListView list = (ListView) invites.findViewById(R.id.docgroupseasons_list);
		assertEquals(6, count(list));
		assertEquals("陈一", text(row(list, 0), R.id.docgroup_name));

		row(list, 0).findViewById(R.id.docgroup_btn).performClick();
		assertEquals("关注成功", toast());
		assertEquals(5, count(list));
		assertFalse(backend.rows("follows", r -> r.get("UserID").getAsInt() == 2 && r.get("FocusUserID").getAsInt() == 9).isEmpty());

		invites.findViewById(R.id.btnTopMore).performClick();
		assertEquals("清空成功", toast());
		assertEquals(0, count(list));
		assertTrue(backend.rows("invites", r -> r.get("ToUserID").getAsInt() == 2).isEmpty());
	}
}
