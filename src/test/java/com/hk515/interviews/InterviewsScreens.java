package com.hk515.interviews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hk515.Screens;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The micro-interview tests: list rows, the screens' 2 s delayed loads, screens one comes back to. */
public abstract class InterviewsScreens extends Screens {

	/** The list's rows without the pull header and load-more footer; null before the first page. */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int count(ListView list) {
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the screen's adapter draws it. */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** A long press on row i, before the screen's context menu item is chosen. */
	static void pressRow(ListView list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i + list.getHeaderViewsCount(), i);
	}

	/** Lets the screens' delayed (2 s) refresh and load-more run. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** An intent with extras given as name, value pairs (int or String). */
	static Intent intent(Class<?> screen, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Integer) {
				i.putExtra((String) extras[k], (Integer) extras[k + 1]);
			} else {
				i.putExtra((String) extras[k], (String) extras[k + 1]);
			}
		}
		return i;
	}

	/** Starts a screen that the test comes back to later (see back). */
	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** As next, for a screen that the test comes back to later. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue("expected " + expected.getSimpleName() + ", got " + intent[0].getComponent(),
				intent[0].getComponent().getClassName().equals(expected.getName()));
		return start(expected, intent[0]);
	}

	/** Back on a screen after the one it started has finished. */
	static <T extends Activity> T back(ActivityController<T> screen) {
		return screen.pause().stop().restart().resume().get();
	}

	/** The class of the screen that from started last, without opening it. */
	static String started(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		return i == null ? "" : i.getComponent().getClassName();
	}
}
