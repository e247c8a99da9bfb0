/*
 * Checks that the splash screen leads to the workstation and that the workstation shows both 我的工作站
 * and 登录.
 */
package com.hk515.doctor;

import static org.junit.Assert.assertTrue;

import com.hk515.Screens;
import com.hk515.doctor.workstation.WorkStationActivity;

import android.app.Activity;

import org.junit.Test;

public class StartTest extends Screens {

	@Test
	public void splashThenWorkstationWithLogin() throws Exception {
		Activity splash = open(InitActivity.class);
		Activity station = next(splash, WorkStationActivity.class);
		String shown = texts(station);
		// The whole text serves as the failure message, so a failed run shows what the screen
		// held.
		assertTrue(shown, shown.contains("我的工作站") && shown.contains("登录"));
	}
}
