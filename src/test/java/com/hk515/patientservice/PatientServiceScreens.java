package com.hk515.patientservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hk515.Screens;
import com.hk515.doctor.R;

import java.time.Duration;

import org.robolectric.shadows.ShadowToast;

/** The patient service's tests: the rows of a screen's list, the 2 s delayed reloads, the last toast. */
public abstract class PatientServiceScreens extends Screens {

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.lv);
	}

	/** The list's rows (the pull header and the footer left out). */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int count(ListView list) {
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the screen's adapter draws it (its buttons wired). */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses row i (the list counts its pull header first), as the context menu's delete needs. */
	static void press(ListView list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i + 1, i);
	}

	/** One finger's touch on a view at (x, y). */
	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Lets the screens' delayed (2 s) refresh and load-more run. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
