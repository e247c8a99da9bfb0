/*
 * Covers one conversation's settings screen: the partner's name and hospital, the follow button,
 * the partner's profile, and emptying the history. The emptying is checked from both sides. The
 * user who emptied it sees no letters, while the partner, logged in afterwards, still sees one.
 */
package com.hk515.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.workstation.SixinSetAct;
import com.hk515.doctor.workstation.SixinsentAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LettersSettingsTest extends LetterScreens {

	@Test
	public void aConversationsSettingsShowThePartnerAndEmptyTheHistory() throws Exception {
		logIn("zhangsan");
		// Opens the conversation with user 7; its top-right button leads to the settings screen.
		SixinsentAct chat = chat(7, "吴九", 1).get();
		chat.findViewById(R.id.btnTopMore).performClick();
		SixinSetAct set = next(chat, SixinSetAct.class);
		waitFor(() -> texts(set).contains("吴九\n"));
		assertTrue(texts(set).contains("第7人民医院"));
		assertEquals(View.VISIBLE, set.findViewById(R.id.sixinset_btn).getVisibility());

		set.findViewById(R.id.setlinearLayout).performClick();
		Intent profile = shadowOf(set).getNextStartedActivity();
		assertEquals(DoccenterAct.class.getName(), profile.getComponent().getClassName());
		// The profile screen gets the partner's id under UserID.
		assertEquals(7, profile.getIntExtra("UserID", 0));

		set.findViewById(R.id.set_linear).performClick();
		waitFor(() -> "删除成功！".equals(toast()));
		assertEquals(0, count((MyListView) chat(7, "吴九", 1).get().findViewById(R.id.sixinsent_list)));
		logIn("wujiu");
		// Emptying removes only this user's copy, so the partner's view of the conversation still
		// holds one letter.
		assertEquals(1, count((MyListView) chat(1, "张三", 1).get().findViewById(R.id.sixinsent_list)));
	}

	@Test
	public void onlyAMutualFollowerShowsAsSuch() throws Exception {
		logIn("zhangsan");
		SixinSetAct set = open(SixinSetAct.class, new Intent(RuntimeEnvironment.getApplication(), SixinSetAct.class).putExtra("sendUserID", 3));
		waitFor(() -> texts(set).contains("王五\n"));
		// User 3 is not a mutual follower, so the button stays INVISIBLE.
		assertEquals(View.INVISIBLE, set.findViewById(R.id.sixinset_btn).getVisibility());
	}
}
