/*
 * Console run that opens the splash screen, follows it to the workstation, and prints each
 * screen's class name and its texts.
 */
package com.hk515.doctor;

import com.hk515.Screens;
import com.hk515.doctor.workstation.WorkStationActivity;

import android.app.Activity;

import org.junit.Test;

/**
 * Starts the app as Android does (InitActivity, the launcher) under Robolectric, against the
 * backend replacement on 127.0.0.1, and prints what each screen shows. Run it with the README's
 * start command; no test pattern picks it up.
 */
public class AppStart extends Screens {

	@Test
	public void start() throws Exception {
		// The URL is printed so the output shows which local server the app is talking to.
		System.out.println("backend replacement at " + backend.url());
		Activity splash = open(InitActivity.class);
		show(splash);
		show(next(splash, WorkStationActivity.class));
	}

	/**
	 * Prints a heading with the screen's class name and then its texts.
	 */
	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(texts(screen));
	}
}
