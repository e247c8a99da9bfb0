/*
 * Helpers for the micro-interview screen tests, built on Screens: returning a controller's
 * activity to the front, polling until a tapped row's background work has started another screen,
 * and reading the pull header's update time.
 */
package com.hk515.interviews;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hk515.Screens;
import com.hk515.common.MyListView;

import org.robolectric.android.controller.ActivityController;

/** The micro-interview tests: screens one comes back to, screens a row opens, list headers. */
public abstract class InterviewsScreens extends Screens {

	/** Back on a screen after the one it started has finished. */
	static <T extends Activity> T back(ActivityController<T> screen) {
		return screen.pause().stop().restart().resume().get();
	}

	/** The screen that a tapped row starts, once the row's worker thread has posted it. */
	static String opened(Activity from) throws Exception {
		String[] screen = { "" };
		// A lambda cannot assign a local, so the one-element array carries the started screen out;
		// each poll re-reads it.
		waitFor(() -> !(screen[0] = started(from)).isEmpty());
		return screen[0];
	}

	/** The last-update time in the list's pull header: set once a refresh or load-more has ended. */
	static String updated(MyListView lv) {
		// Adapter position 0 is the pull header; its first child group holds the time as its
		// second child.
		ViewGroup header = (ViewGroup) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
		return ((TextView) header.getChildAt(1)).getText().toString();
	}
}
