package com.hk515.interviews;

import android.app.Activity;

import com.hk515.Screens;

import org.robolectric.android.controller.ActivityController;

/** The micro-interview tests: screens one comes back to. */
public abstract class InterviewsScreens extends Screens {

	/** Back on a screen after the one it started has finished. */
	static <T extends Activity> T back(ActivityController<T> screen) {
		return screen.pause().stop().restart().resume().get();
	}
}
