/*
 * Drives the settings home as two logged-in doctors: a verified one sees the unread-notice and
 * new-version badges and opens the about screen. A doctor still under review is stopped twice, at
 * the score entry and at the question-permission entry in privacy, each time with the same review
 * toast and no new screen.
 */
package com.hk515.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.hk515.doctor.R;
import com.hk515.doctor.set.SetaboutAct;
import com.hk515.doctor.set.SetmainAct;
import com.hk515.doctor.set.SetsetAct;

import org.junit.Test;

/** Issue 12, jobs 1 and 7: the settings home with its badges, about; an unverified doctor held at the gates. */
public class SetMainTest extends SetScreens {

	@Test
	public void settingsHomeShowsUnreadNoticesAndANewVersionThenAbout() throws Exception {
		logIn("zhangsan");
		// Setting the server's version to 1.1 is what the upgrade badge reacts to here.
		backend.db.addProperty("version", "1.1");
		SetmainAct main = open(SetmainAct.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.pao_notice).getVisibility());
		assertEquals("3", text(main.getWindow().getDecorView(), R.id.pao_notice));
		assertEquals("new", text(main.getWindow().getDecorView(), R.id.pao_upgroup));

		tap(main, R.id.rela_lineabout);
		assertTrue(texts(next(main, SetaboutAct.class)).contains("关于医生预约(医生版)"));
	}

	@Test
	public void anUnverifiedDoctorWaitsForTheReview() throws Exception {
		logIn("wangwu");
		SetmainAct main = open(SetmainAct.class);
		tap(main, R.id.rela_linejifen);
		assertEquals("请稍候，您的执业资质正在审核中！", toast());
		// No activity started shows the gate kept the doctor on the settings home.
		assertNull(shadowOf(main).getNextStartedActivity());

		tap(main, R.id.rela_lineyinsi);
		SetsetAct privacy = next(main, SetsetAct.class);
		assertTrue(texts(privacy).contains("审核中"));
		tap(privacy, R.id.set_setrelathree);
		assertEquals("请稍候，您的执业资质正在审核中！", toast());
		assertNull(shadowOf(privacy).getNextStartedActivity());
	}
}
